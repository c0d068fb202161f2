/*
 * Drives the automated daily-retrieval settings screen: it loads a device's settings by serial
 * number, saves the daily flag and snapshot types, and shows the results on a FlaggedListView.
 * Both calls go through the ApiClient2 built in the constructor, with this presenter passed as the
 * callback. Loads answer in onSuccess or onRequestError, and saves answer in
 * onRetrieveStatusResponse or onFailure. Each of these callbacks hides the progress that the
 * request showed. Error replies share one scheme, and an error whose text equals the 401 message
 * sends the user to login instead of the title.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.SnapshotSettingsListener;
import com.galmerio.kfs.client.api.callbacks.RetrieveStatusListener;
import com.galmerio.kfs.client.model2.SnapshotSetting;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model.SettingsHolder;
import com.galmerio.kfs.client.model.SnapshotSettingsRequest;
import com.galmerio.kfs.client.model.SnapshotSettingsResponse;
import com.galmerio.kfs.client.model.RetrieveStatusResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AutomatedRetrievalPresenter extends com.galmerio.kfs.client.base.SessionHandler implements SnapshotSettingsListener, RetrieveStatusListener {
    private com.galmerio.kfs.client.view.FlaggedListView view;
    /**
     * Set once by initService in the constructor, so it exists before any load or save is called.
     */
    private ApiClient2 service;
    private Context context;
    
    public AutomatedRetrievalPresenter(Context ctx, com.galmerio.kfs.client.view.FlaggedListView viewParam) {
        context = ctx;
        view = viewParam;
        initService();
    }
    
    /**
     * Initialize RestService
     */
    private void initService() {
        ApiClient remoteClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        service = new ApiClient2(remoteClient.getService());
    }
    
    /**
     * Shows progress, then asks for this serial number's settings when the device is online; the
     * reply is handled in onSuccess or onRequestError. Offline, it hides the progress at once and
     * shows the no-connection message.
     */
    public void loadAutomatedSettings(String serialNumber) {
        AccessLogger.getInstance().logServer("Getting Automated Retrieval Settings...", "INFO: ");
        view.showProgress();
        if (com.galmerio.kfs.app.state.SessionHelper.checkNetworkConnected(context)) {
            service.fetchLog(serialNumber, this);
        } else {
            view.hideProgress();
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }
    
    /**
     * Sends the daily flag and the chosen snapshot type codes; the offline case is handled the
     * same way as in loading.
     */
    public void saveAutomatedSettings(String serialNumber, boolean isRetrieveDaily, List<Integer> snapshotTypes) {
        AccessLogger.getInstance().logServer("Saving Automated Retrieval Settings...", "INFO: ");
        view.showProgress();
        if (com.galmerio.kfs.app.state.SessionHelper.checkNetworkConnected(context)) {
            SnapshotSettingsRequest request = new SnapshotSettingsRequest();
            request.setRetrieveDaily(isRetrieveDaily);
            request.setSnapshotType(snapshotTypes);
            // The settings are saved through deleteBatch; the reply comes back in onRetrieveStatusResponse
            // or onFailure.
            service.deleteBatch(serialNumber, request, this);
        } else {
            view.hideProgress();
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }
    
    /**
     * Enabled shows who scheduled the retrieval, taken from the session account's first and last
     * name, and the daily label with the current time, such as "(14:05)". Disabled shows only the
     * plain daily label and then calls onClose on the view.
     */
    public void showRetrievalStatus(boolean isEnabled) {
        if (isEnabled) {
            UserInfo info = SessionHelper.getInstance().getSessionAccount(context);
            view.showHint(context.getString(R.string.RETRIEVE_SNAPSHOT_SETTINGS_AUTOMATIC_SCHEDULED_BY) + " " +
                    info.getFirstName() + " " + info.getLastName());
            view.showSubtitle(context.getString(R.string.RETRIEVE_SNAPSHOT_SETTINGS_AUTOMATIC_DAILY) + " (" + currentTime() + ")");
        } else {
            view.showSubtitle(context.getString(R.string.RETRIEVE_SNAPSHOT_SETTINGS_AUTOMATIC_DAILY));
            view.onClose();
        }
    }
    
    /**
     * Automated Retrieval Settings Fetch Success Callback
     * @param response SnapshotSettingsResponse
     */
    @Override
    public void onSuccess(retrofit2.Response<SnapshotSettingsResponse> response) {
        int code = response.code();
        SnapshotSettingsResponse data = response.body();
        // A missing body counts as status 710, which is not 200, so it falls into the error
        // branch; with a body, resolveErrorCode turns its status into a number.
        int status = data != null ? resolveErrorCode(data.getStatus()) : 710;
        if (status == 200) {
            AccessLogger.getInstance().logServer("Received Automated Retrieval Settings.", "INFO: ");
            boolean isRetrieveDaily = data.isRetrieveDaily();
            view.setEnabled(isRetrieveDaily);
            // Without a type list, the items on the view are left as they were.
            if (data.getSnapshotType() != null) {
                view.showItemsWithFlag(isRetrieveDaily, buildItemSettings(data.getSnapshotType()));
            }
            String time = "(" + formatTime(data.getRetrievalTime()) + ")";
            // A time of 0 leaves the time off the subtitle; otherwise 930 shows as "(9:30)".
            if (data.getRetrievalTime() == 0) {
                view.showSubtitle(context.getString(R.string.RETRIEVE_SNAPSHOT_SETTINGS_AUTOMATIC_DAILY));
            } else {
                view.showSubtitle(context.getString(R.string.RETRIEVE_SNAPSHOT_SETTINGS_AUTOMATIC_DAILY) + " " + time);
            }
            // The "scheduled by" hint appears only for daily retrieval with a non-null setBy.
            if (isRetrieveDaily) {
                String setBy = data.getSetBy();
                if (setBy != null) {
                    view.showHint(context.getString(R.string.RETRIEVE_SNAPSHOT_SETTINGS_AUTOMATIC_SCHEDULED_BY) + " " + setBy);
                }
            }
        } else {
            String message;
            // An HTTP 200 here means the body arrived but reported an error, so the message comes
            // from the body's status; otherwise it is built from the HTTP code and response.message().
            if (code == 200 && data != null) {
                message = com.galmerio.kfs.client.display.SnapshotHelper.getSnapshotErrorMessage(context, data.getStatus());
                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            } else {
                ResponseStatus errorStatus = new ResponseStatus();
                errorStatus.setCode(code);
                errorStatus.setMessageResource(response.message());
                message = com.galmerio.kfs.client.display.SnapshotHelper.getSnapshotErrorMessage(context, errorStatus);
                AccessLogger.getInstance().logServer("Failed to get Automated Retrieval Settings:" + message, "ERROR: ");
            }
            // The match is on the rendered message text, so the string resource and the helper's
            // output must stay identical for the login redirect to happen.
            if (message.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showTitle(message);
            }
        }
        // This runs after both branches, so the progress shown by loadAutomatedSettings is hidden
        // whatever the outcome.
        view.hideProgress();
    }
    
    /**
     * Automated Retrieval Settings Fetch Failure Callback
     * @param error the error message
     */
    @Override
    public void onRequestError(String error) {
        // Whatever the error text, the user sees the no-connection message; the text itself only
        // goes to the log.
        AccessLogger.getInstance().logServer("onErrorSnapshotList method: " + error, "ERROR: ");
        view.hideProgress();
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }
    
    /**
     * Builds one setting item per snapshot setting, except image, system setting list and
     * on-demand USB log, enabling those whose code is in the given list.
     */
    private List<SettingsHolder> buildItemSettings(List<Integer> types) {
        List<SettingsHolder> items = new ArrayList<SettingsHolder>();
        for (SnapshotSetting item : SnapshotSetting.values()) {
            if (item != SnapshotSetting.IMAGE &&
                    item != SnapshotSetting.SYSTEM_SETTING_LIST &&
                    item != SnapshotSetting.ON_DEMAND_USB_LOG) {
                SettingsHolder setting = new SettingsHolder();
                // The first matching code enables the setting; reaching the last code without a
                // match disables it. For example, with types [1, 5], a setting with code 5 is
                // enabled at i=1, and one with code 3 is disabled at i=1.
                for (int i = 0; i < types.size(); i++) {
                    if (types.get(i) == item.getCode()) {
                        setting.setEnabled(true);
                        break;
                    } else if (i == types.size() - 1 && types.get(i) != item.getCode()) {
                        setting.setEnabled(false);
                        break;
                    }
                }
                setting.setSettings(item);
                items.add(setting);
            }
        }
        return items;
    }
    
    /**
     * Automated Retrieval Settings Save Success Callback
     * @param response RetrieveStatusResponse
     */
    @Override
    public void onRetrieveStatusResponse(retrofit2.Response<RetrieveStatusResponse> response) {
        // Uses the same status and error handling as onSuccess; on status 200 the view is told
        // through onSettingsSaved.
        int code = response.code();
        RetrieveStatusResponse data = response.body();
        int status = data != null ? resolveErrorCode(data.getStatus()) : 710;
        if (status == 200) {
            AccessLogger.getInstance().logServer("Saved Automated Retrieval Settings.", "INFO: ");
            view.onSettingsSaved();
        } else {
            String message;
            if (code == 200 && data != null){
                message = com.galmerio.kfs.client.display.SnapshotHelper.getSnapshotErrorMessage(context,data.getStatus());
                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            } else {
                ResponseStatus errorStatus = new ResponseStatus();
                errorStatus.setCode(code);
                errorStatus.setMessageResource(response.message());
                message = com.galmerio.kfs.client.display.SnapshotHelper.getSnapshotErrorMessage(context, errorStatus);
                AccessLogger.getInstance().logServer("Failed to save Automated Retrieval Settings:" + message, "ERROR: ");
            }
            if (message.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showTitle(message);
            }
        }
        view.hideProgress();
    }
    
    /**
     * Automated Retrieval Settings Save Failure Callback
     * @param error the error message
     */
    @Override
    public void onFailure(String error) {
        // As with loading, any save failure shows the no-connection message and logs the error
        // text.
        AccessLogger.getInstance().logServer("onErrorSnapshotList method: " + error, "ERROR: ");
        view.hideProgress();
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }
    
    /**
     * Puts a colon before the last two digits of a three- or four-digit number: 930 becomes "9:30"
     * and 1415 becomes "14:15". Other lengths come back unchanged, so 45 stays "45".
     */
    private String formatTime(int time) {
        String val = Integer.toString(time);
        if (val.length() == 3) {
            val = val.substring(0, 1) + ":" + val.substring(1, val.length());
        } else if (val.length() == 4) {
            val = val.substring(0, 2) + ":" + val.substring(2, val.length());
        }
        return val;
    }
    
    private String currentTime() {
        // Calendar and SimpleDateFormat both use the device's default time zone and locale.
        Date currentTime = Calendar.getInstance().getTime();
        // "HH" is the 24-hour clock, so 14:05 shows as "14:05".
        DateFormat formatter = new SimpleDateFormat("HH:mm");
        return String.valueOf(formatter.format(currentTime));
    }

}
