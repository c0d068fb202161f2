/*
 * Loads the report history for one group into a paged list view, and lets callers cache or filter
 * report items. loadReportList first resolves the group from the fragment's arguments or from
 * saved group preferences, then, when online, sends a request with the group id and child-group
 * scope. onSuccess or onError ends the load, and both finish by calling view.onRefresh. Errors are
 * handled as on the detail screen: the HTTP status comes before the body status, transport
 * failures show the generic 701 text, and a message equal to the list 401 text redirects to login.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.os.Bundle;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ReportListListener;
import com.galmerio.kfs.client.model2.ChildGroupScope;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.display.ReportHelper;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.GroupTreeRequest;
import com.galmerio.kfs.client.model.ReportItem;
import com.galmerio.kfs.client.model.ReportListResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.ui.device.ReportListFragment;
import com.galmerio.kfs.client.view.PagedListView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;

public class ReportListPresenter extends SessionHandler implements ReportListListener {

    private Context context;
    private PagedListView view;
    private ReportListFragment fragment;

    private ApiClient apiClient;
    private ApiClient2 reportApi;
    /**
     * Group id, name and scope code are overwritten by restoreArguments on every load; the scope
     * code goes into the GroupTreeRequest.
     */
    private String groupId;
    private String groupName;
    private int groupTreeState;

    public ReportListPresenter(Context context, PagedListView view, ReportListFragment fragment) {
        this.context = context;
        this.view = view;
        this.fragment = fragment;
        initServices();
    }

    private void initServices() {
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        reportApi = new ApiClient2(apiClient.getService());
    }

    public void loadReportList() {
        AccessLogger.getInstance().logServer("Getting Report List History...", "INFO: ");

        view.showLoading();

        // Arguments are read again on each load, so a refresh picks up whatever group the fragment
        // currently carries.
        restoreArguments(fragment.getArguments());

        if (SessionHelper.checkNetworkConnected(context)) {
            // A null or empty group id sends no request; the fragment gets an empty list and the
            // refresh state is ended.
            if (groupId != null && !groupId.isEmpty()) {
                GroupTreeRequest request = new GroupTreeRequest(groupTreeState);
                // Replies to this request come back to onSuccess or onError on this presenter.
                reportApi.uploadBatch(groupId, request, this);
            } else {
                AccessLogger.getInstance().logServer("Group ID is null or empty maybe incomplete procedure for moving user to other group...", "INFO: ");
                view.onRefresh();
                fragment.showItems(new ArrayList<ReportItem>());
            }
        } else {
            // Offline, the refresh state is ended, the 701 text is shown as subtitle and the list
            // is hidden.
            view.onRefresh();

            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showSubtitle(context.getString(R.string.HTTP_STATUS_CODE_701));
            view.hideList();
        }
    }

    /**
     * The group comes from the fragment arguments first, then the saved group, then the last
     * group. Missing argument keys give null strings and a scope of 0, the Bundle defaults. Both
     * fallbacks use the include-all-child-groups scope, so with no arguments and no saved group,
     * key and label come from loadLastGroup.
     */
    private void restoreArguments(Bundle arguments) {
        GroupNode group = GroupPrefs.getInstance().loadGroup(context);

        if (arguments != null) {
            groupId = arguments.getString("KEY_ID");
            groupName = arguments.getString("KEY_NAME");
            groupTreeState = arguments.getInt("KEY_GROUP_TREE_STATE");
        } else {
            if (group != null) {
                groupId = group.getKey();
                groupName = group.getLabel();
                groupTreeState = ChildGroupScope.INCLUDE_ALL_CHILD_GROUP.getCode();
            } else {
                GroupNode lastRegisteredGroup = GroupPrefs.getInstance().loadLastGroup(context);
                groupId = lastRegisteredGroup.getKey();
                groupName = lastRegisteredGroup.getLabel();
                groupTreeState = ChildGroupScope.INCLUDE_ALL_CHILD_GROUP.getCode();
            }
        }

        // The title is replaced only when a name was found.
        if (groupName != null) view.showTitle(groupName);
    }

    @Override
    public void onSuccess(retrofit2.Response<ReportListResponse> response) {
        String message;

        int statusCode = response.code();
        ReportListResponse entity = response.body();
        // 710 marks a response without a body
        int errorCode = (entity != null) ? resolveErrorCode(entity.getStatus()) : 710;

        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received Report List History.", "INFO: ");
            List<ReportItem> items = new ArrayList<>();

            // A null report list is treated as empty, so showItems always gets a list.
            if (entity.getReports() != null) {
                items.addAll(entity.getReports());
            }

            view.showItems(items);

        } else {
            // HTTP 200 with no body reaches the else branch with entity null and shows the 701
            // text.
            if (statusCode != 200)  {
                ResponseStatus error = new ResponseStatus();
                error.setCode(statusCode);
                error.setMessageResource(response.message());
                message = getErrorMessage(error);
                AccessLogger.getInstance().logServer("Failed to get Report List History: " + message, "ERROR: ");
            } else {
                message = (entity != null) ? getErrorMessage(entity.getStatus()) : context.getString(R.string.HTTP_STATUS_CODE_701);
                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            }

            // A 401 message redirects to login and leaves the list as it was; any other failure
            // shows the message and hides the list.
            if (message.equals(context.getString(R.string.LIST_REPORT_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showSubtitle(message);
                view.hideList();
            }
        }

        // Runs after both outcomes so the view's refresh state is reset.
        view.onRefresh();
    }

    /**
     * Uses the same code mapping as the detail screen, but with the list texts; codes not listed
     * give the 701 text.
     */
    private String getErrorMessage(ResponseStatus error) {
        int code = error.getCode();
        String message;

        switch (code) {
            case 401: message = context.getString(R.string.LIST_REPORT_ERROR_RESPONSE_MESSAGE_401); break;
            case 403: message = context.getString(R.string.LIST_REPORT_ERROR_RESPONSE_MESSAGE_403); break;
            case 404: message = context.getString(R.string.LIST_REPORT_ERROR_RESPONSE_MESSAGE_404); break;
            case 400: message = context.getString(R.string.LIST_REPORT_ERROR_RESPONSE_MESSAGE_400); break;
            case 500: message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR); break;
            default: message = context.getString(R.string.HTTP_STATUS_CODE_701); break;
        }

        return message;
    }

    @Override
    public void onError(String message) {
        // The detail message is only logged; the user sees the generic 701 text and the list is
        // hidden.
        AccessLogger.getInstance().logServer("onErrorReportListHistory method: " + message, "ERROR: ");

        view.onRefresh();
        view.showSubtitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.hideList();
    }

    /**
     * Stores the given items through ReportHelper, then calls the view's onClose.
     */
    public void cacheReportList(List<ReportItem> items) {
        ReportHelper.getInstance().saveNotificationList(context, items);
        view.onClose();
    }

    /**
     * Keeps items whose priority flag equals priorityType exactly and whose target type equals
     * targetType, where 0 means any target type. With targetType 0 and priorityType 1, every
     * priority-1 item is kept; with targetType 2, only those also targeting type 2 are kept. The
     * result is appended to the view, not substituted for its items.
     */
    public void filterReports(List<ReportItem> items, int targetType, int priorityType) {
        List<ReportItem> lightItems = new ArrayList<>();

        for(ReportItem item : items) {
            if (item.getPriorityFlag() == priorityType &&
                (item.getTarget().getTargetType() == targetType || targetType == 0)) {
                lightItems.add(item);
            }
        }

        view.appendItems(lightItems);
    }
}
