/*
 * Reads and saves which snapshot types are turned on, and shows them as a list of enabled flags in
 * a list-footer view. loadSettings requests the stored types, and onSuccess turns the returned
 * codes into one SettingsHolder per listed SnapshotSetting. saveSettings sends the chosen codes in
 * a SnapshotTypeRequest, and onRetrieveStatusResponse asks the view to refresh when a status reply
 * succeeds. Both reply handlers resolve failures through SnapshotHelper, preferring the HTTP
 * status, and redirect to login when the message equals the user 401 text.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.RetrieveStatusListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotTypeListener;
import com.galmerio.kfs.client.model2.SnapshotSetting;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.RetrieveStatusResponse;
import com.galmerio.kfs.client.model.SettingsHolder;
import com.galmerio.kfs.client.model.SnapshotTypeRequest;
import com.galmerio.kfs.client.model.SnapshotTypeResponse;
import com.galmerio.kfs.client.view.ListFooterView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;

public class SnapshotSettingsPresenter extends SessionHandler implements SnapshotTypeListener, RetrieveStatusListener {

    private Context context;
    private ApiClient apiClient;
    private ListFooterView view;

    /**
     * Built in initServices; it serves both the load and the save requests.
     */
    private ApiClient2 snapshotApi;

    public SnapshotSettingsPresenter(Context context, ListFooterView view) {
        this.context = context;
        this.view = view;
        initServices();
    }

    public void loadSettings() {
        AccessLogger.getInstance().logServer("Getting Snapshot Settings...", "INFO: ");

        // Progress is shown here and hidden by every offline, reply and failure path below.
        view.showProgress();

        if (SessionHelper.checkNetworkConnected(context)) {
            snapshotApi.fetchAllRecords(this);
        } else {
            view.hideProgress();

            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Builds one holder per SnapshotSetting in declaration order. A code found in types sets
     * enabled to true and stops the scan; with types [3, 7], a setting coded 7 matches at index 1.
     * When no code matches, this loop does not call setEnabled, and the holder keeps the value it
     * was created with.
     */
    private List<SettingsHolder> buildTypeList(List<Integer> types) {
        List<SettingsHolder> items = new ArrayList<>();

        for(SnapshotSetting setting : SnapshotSetting.values()) {
            // These three settings are left out of the list.
            if (setting == SnapshotSetting.IMAGE || setting == SnapshotSetting.SYSTEM_SETTING_LIST
                    || setting == SnapshotSetting.ON_DEMAND_USB_LOG) continue;

            SettingsHolder holder = new SettingsHolder();

            for(int i=0; i<types.size(); i++) {
                int value = types.get(i);

                if (value == setting.getCode()) {
                    holder.setEnabled(true);
                    break;
                } else {
                    if (i == types.size() && value != setting.getCode()) {
                        holder.setEnabled(false);
                        break;
                    }
                }
            }

            holder.setSettings(setting);

            items.add(holder);
        }

        return items;
    }

    /**
     * Public and called from the constructor; it builds snapshotApi from ApiClient.getInstance
     * with the current base URL preference.
     */
    public void initServices() {
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        snapshotApi = new ApiClient2(apiClient.getService());
    }

    /**
     * types is the full list of codes to store, sent as the request's snapshot type list.
     */
    public void saveSettings(List<Integer> types) {
        AccessLogger.getInstance().logServer("Saving Snapshot Settings...", "INFO: ");

        view.showProgress();

        if (SessionHelper.checkNetworkConnected(context)) {
            SnapshotTypeRequest request = new SnapshotTypeRequest();
            request.setSnapshotType(types);
            snapshotApi.deleteItem(request, this);
        } else {
            // Offline, nothing is sent; progress is hidden and the 701 text is shown.
            view.hideProgress();
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onSuccess(retrofit2.Response<SnapshotTypeResponse> response) {
        String message;

        int statusCode = response.code();
        SnapshotTypeResponse entity = response.body();
        // 710 marks a response without a body
        int errorCode = (entity != null) ? resolveErrorCode(entity.getStatus()) : 710;

        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received Snapshot Settings.", "INFO: ");

            // A successful reply without a type list leaves the current items untouched.
            if (entity.getSnapshotType() != null) {
                view.showItems(buildTypeList(entity.getSnapshotType()));
            }

        } else {
            // A missing body with HTTP 200 still goes through SnapshotHelper, carrying code 710
            // from errorCode, while a non-200 HTTP code is used as is; HTTP 200 without a body
            // thus builds a status with code 710.
            if (statusCode != 200 || entity == null)  {
                ResponseStatus error = new ResponseStatus();
                error.setCode(statusCode != 200 ? statusCode : errorCode);
                error.setMessageResource(response.message());
                message = SnapshotHelper.getSnapshotErrorMessage(context, error);
                AccessLogger.getInstance().logServer("Failed to get Snapshot Settings: " + message, "ERROR: ");
            } else {
                message = SnapshotHelper.getSnapshotErrorMessage(context, entity.getStatus());
                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            }

            // The redirect happens only if SnapshotHelper returns exactly this 401 text; any other
            // message becomes the title.
            if (message.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else view.showTitle(message);
        }

        view.hideProgress();
    }

    @Override
    public void onError(String message) {
        // Failure without a usable response: the detail is only logged, and the user sees the 701
        // text.
        AccessLogger.getInstance().logServer("onErrorRetrieveSnapshotSettings method: " + message, "ERROR: ");

        view.hideProgress();
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    @Override
    public void onRetrieveStatusResponse(retrofit2.Response<RetrieveStatusResponse> response) {
        String message;

        int statusCode = response.code();
        RetrieveStatusResponse entity = response.body();
        // 710 marks a response without a body
        int errorCode = (entity != null) ? resolveErrorCode(entity.getStatus()) : 710;

        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Saved Snapshot Settings.", "INFO: ");
            view.onRefresh();
        } else {
            if (statusCode != 200 || entity == null)  {
                ResponseStatus error = new ResponseStatus();
                error.setCode(statusCode != 200 ? statusCode : errorCode);
                error.setMessageResource(response.message());
                message = SnapshotHelper.getSnapshotErrorMessage(context, error);
                AccessLogger.getInstance().logServer("Failed to Save Snapshot Settings: " + message, "ERROR: ");
            } else {
                message = SnapshotHelper.getSnapshotErrorMessage(context, entity.getStatus());
                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            }

            if (message.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else view.showTitle(message);
        }

        view.hideProgress();
    }

    @Override
    public void onFailure(String message) {
        // Failure without a usable response: the detail is logged, progress is hidden and the 701
        // text is shown.
        AccessLogger.getInstance().logServer("onErrorSnapshotList method: " + message, "ERROR: ");

        view.hideProgress();
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }
}
