/*
 * Loads one group from the server and fills a RangeView with its header fields, group counts and
 * device totals. loadGroup clears the view and then either reports an offline or missing-id error
 * at once or sends a request whose answer arrives in onSuccess or onFailure. onSuccess turns a
 * failed result into text through getErrorMessage and sends a 401 result to the login screen
 * instead of showing it. On success it hands the body to three bind methods in turn. The
 * permission ids from the last successful load are kept in childIds for callers of getChildIds.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.GroupListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.DeviceCountSummary;
import com.galmerio.kfs.client.model.GroupCount;
import com.galmerio.kfs.client.model.GroupInfo;
import com.galmerio.kfs.client.model.GroupResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.RangeView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

public class GroupDetailsPresenter extends SessionHandler implements GroupListener {

    private RangeView view;

    private ApiClient2 requester;

    private ApiClient service;

    private Context context;

    /**
     * Null until a successful response arrives, replaced on each later success and left as it was
     * by loadGroup and by every failure path.
     */
    private int[] childIds;

    public GroupDetailsPresenter(RangeView view, Context context) {
        this.view = view;
        this.context = context;
        initServices();
    }

    /**
     * Builds the requester on the ApiClient that getInstance returns for the base URL read from
     * AppPreferences; it runs once from the constructor, so the URL is read only at construction.
     */
    private void initServices() {
        service = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context),
                context);
        requester = new ApiClient2(service.getService());
    }

    /**
     * A null groupId is handled locally as a 404, without any request. Offline shows the 701 text.
     * Both cases call hideProgress themselves because no callback follows.
     */
    public void loadGroup(String groupId) {
        AccessLogger.getInstance().logServer("Getting Group Details...", "INFO: ");
        // The view is cleared before any branch, so an error text replaces earlier group details
        // instead of showing beside them.
        view.clear();
        if (SessionHelper.checkNetworkConnected(context)) {
            if (null != groupId) {
                // The progress state stays on until onSuccess or onFailure calls hideProgress.
                requester.fetchItemById(groupId, this);
            } else {
                // The local 404 goes through the same getErrorMessage mapping as server codes, so
                // it shows the group-details not-found text.
                int errorCode = 404;
                ResponseStatus status = new ResponseStatus();
                status.setCode(errorCode);
                view.hideProgress();
                view.showName(getErrorMessage(status));
            }
        } else {
            view.hideProgress();
            view.showName(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Returns the field's array reference, not a copy, and null before the first successful load.
     */
    public int[] getChildIds() {
        return childIds;
    }

    @Override
    public void onSuccess(retrofit2.Response<GroupResponse> response) {
        int httpCode = response.code();
        String errorMessage;
        GroupResponse body = response.body();
        // 710 marks a response without a body
        int result = 710;
        // resolveErrorCode runs only when a body exists, and its result, not the HTTP code,
        // decides whether the load counts as a success.
        if (body != null){
            result = resolveErrorCode(response.body().getStatus());
        }
        if (result == 200) {
            AccessLogger.getInstance().logServer("Received Group Details.", "INFO: ");
            GroupInfo group = body.getGroup();
            bindGroupInfo(group);
            childIds = group.getPermissions();
            bindSummary(body.getGroupCount());
            bindDetails(body.getDeviceCount());
        } else {
            // Example: HTTP 403 maps from the HTTP code to the 403 text, and HTTP 200 without a
            // body maps code 200 to the 701 text; HTTP 200 with a body whose status resolves to
            // 404 takes the else branch and maps from the body status instead.
            if (httpCode != 200 || body == null){
                ResponseStatus resp = new ResponseStatus();
                resp.setCode(httpCode);
                resp.setMessageResource(response.message());
                errorMessage = getErrorMessage(resp);
                AccessLogger.getInstance()
                        .logServer(
                                "Failed to get Group Details: "
                                        + errorMessage, "ERROR: ");
            }else{
                errorMessage = getErrorMessage(response.body().getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage,
                        "ERROR: ");
            }
            // getErrorMessage here returns GET_USER_ERROR_RESPONSE_MESSAGE_401 for 401.
            if(errorMessage.equals(context.getString(
                    R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))){
                redirectToLogin(context);
            }else{
                view.showName(errorMessage);
            }
        }
        // Runs on every branch of this method, including after redirectToLogin.
        view.hideProgress();
    }

    /**
     * Puts the group's fields into the view's slots, whose names differ from the data they get:
     * the name goes to showPath and the country to showHeader. The label feeds both the icon and
     * the size text, and the type feeds both the colour and the date text.
     */
    private void bindGroupInfo(GroupInfo group) {
        view.setRange(GroupPrefs.getGroupIcon(group.getGroupLabel()),
                GroupPrefs.getGroupTypeColor(group.getGroupType()));
        view.showPath(group.getGroupName());
        view.showSize(GroupPrefs.getGroupLabel(group.getGroupLabel(),
                context));
        view.showDate(GroupPrefs.getGroupTypeLabel(group.getGroupType(),
                context));
        view.showType(group.getGroupDesc());
        view.showOwner(group.getAccessCode());
        view.showTag(group.getCustomerName());
        view.showNote(group.getCustomerId());

        view.showSource(group.getEmailAddress());
        view.showTarget(group.getPhoneNumber());
        view.showResult(group.getStreet1());
        view.showDetail(group.getStreet2());
        view.showSummary(group.getCity());
        view.showExtra(group.getStateProvince());
        view.showFooter(group.getZipCode());
        view.showHeader(group.getCountry());
    }

    /**
     * Each call passes three group totals; setColor gets a fixed 0 first and the deleted-group
     * totals after it.
     */
    private void bindSummary(GroupCount summary) {
        view.setRangeStep(summary.getGroupTotalWithoutDelGroup(),
                summary.getGroupTotal(), summary.getGroupDirect());
        view.setColor(0, summary.getDelGroupTotal(), summary.getDelGroupDirect());
    }

    /**
     * Each device state (total, managed, unmanaged, suspended, pending, not migrated) goes to its
     * own setter as direct, with-child-group and without-deleted-group counts, always in that
     * order.
     */
    private void bindDetails(DeviceCountSummary summary) {
        view.setTint(summary.getTotalDirect(), summary.getTotalWithChildGroup(),
                summary.getTotalWithoutDelGroup());
        view.setOffset(summary.getManagedDirect(), summary.getManagedWithChildGroup(),
                summary.getManagedWithoutDelGroup());
        view.setPadding(summary.getUnmanagedDirect(), summary.getUnmanagedWithChildGroup(),
                summary.getUnmanagedWithoutDelGroup());
        view.setMargin(summary.getSuspendedDirect(), summary.getSuspendedWithChildGroup(),
                summary.getSuspendedWithoutDelGroup());
        view.setBounds(summary.getPendingDirect(), summary.getPendingWithChildGroup(),
                summary.getPendingWithoutDelGroup());
        view.setCenter(summary.getNotMigratedDirect(), summary.getNotMigratedWithChildGroup(),
                summary.getNotMigratedWithoutDelGroup());
    }

    /**
     * A transport failure shows the 701 text whatever the message says; the message is only
     * logged.
     */
    @Override
    public void onFailure(String message) {
        view.hideProgress();
        view.showName(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(message, "ERROR: ");
    }

    /**
     * Maps an HTTP or body status code to a user message: 400, 401, 403, 404 and 500 have their
     * own strings, and any other code, such as 200 from a response without a body, gets the 701
     * text.
     */
    private String getErrorMessage(ResponseStatus status) {
        int code = status.getCode();
        String errorMessage;
        switch (code) {
            case 400:
                errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
                break;
            case 401:
                errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
                break;
            case 403:
                errorMessage = context.getString(R.string.GET_GROUP_DETAILS_ERROR_403_MESSAGE);
                break;
            case 404:
                errorMessage = context.getString(R.string.GET_GROUP_DETAILS_ERROR_404_MESSAGE);
                break;
            case 500:
                errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                break;
            default:
                errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }
}
