/*
 * Loads one notification by id and fills an IconDetailView with its fields. The constructor builds
 * the API client from the base URL stored in AppPreferences. loadNotificationDetail sends
 * fetchMedia with this presenter as the callback, and onSuccess or onError then fills the view or
 * shows a note. An error whose text is the 401 list message sends the user to login through the
 * inherited redirectToLogin instead of showing a note.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.NotificationListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.NotificationHelper;
import com.galmerio.kfs.client.model.NotificationInfo;
import com.galmerio.kfs.client.model.NotificationResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.IconDetailView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

import java.util.List;

import retrofit2.Response;

public class NotificationDetailPresenter extends SessionHandler implements NotificationListener {

    private ApiClient apiClient;
    private ApiClient2 api;
    private Context context;
    private IconDetailView view;
    /**
     * Fixed for the presenter's life, so each loadNotificationDetail call fetches the same id
     * again.
     */
    private String notificationId;
    private String title;

    public NotificationDetailPresenter(Context context, IconDetailView view,
                                       String notificationId, String title) {
        this.context = context;
        this.view = view;
        this.notificationId = notificationId;
        this.title = title;
        initApi();
    }

    /**
     * Uses ApiClient.getInstance with the base URL that LoginPresenter saved on a successful
     * login, so that value decides the server.
     */
    private void initApi() {
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        api = new ApiClient2(apiClient.getService());
    }

    /**
     * The view is cleared first so earlier values do not remain on screen. When offline, no
     * request is sent and only the 701 note is shown.
     */
    public void loadNotificationDetail() {
        AccessLogger.getInstance().logServer("Getting Notification Details...", "INFO: ");
        view.clear();
        if (SessionHelper.checkNetworkConnected(context)) {
            api.fetchMedia(notificationId, this);
        } else {
            view.hideProgress();
            view.setNote(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onSuccess(Response<NotificationResponse> response) {
        int checkCode = response.code();
        NotificationResponse notificationResponse = response.body();
        int code;
        // A null body gives 710, which is not 200, so the error branch runs. Otherwise the code
        // comes from the inherited resolveErrorCode applied to the body status.
        code = notificationResponse != null ? resolveErrorCode(notificationResponse.getStatus()) : 710;
        String errMsg;
        if (code == 200) {
            AccessLogger.getInstance().logServer("Received Notification Details.", "INFO: ");
            NotificationInfo notice = notificationResponse.getNotification();
            // A success without a notification leaves the cleared view empty, and only
            // hideProgress follows.
            if (notice != null) {
                String msg = notice.getMessage();
                // Joins the two names with " > ", so group Sales and device D1 give "Sales > D1".
                // A null name appears as the text null through string concatenation.
                String group = notice.getGroupName() + " > " + notice.getDeviceName();
                String path = NotificationHelper.getNotificationDetail(context, notice);
                String type = notice.getSettingName();
                String date = DeviceInfo.formatMillis(notice.getDate());
                List<String> to = notice.getRecipients();

                view.setName(NotificationHelper.getNotificationTypeTitle(context, notice));
                view.setPath((path == null) ? "" : path);
                view.setTag((msg == null) ? "" : msg);
                view.setSize(group);
                // joinList flattens the recipients list into one string separated by "; ".
                view.setDate(joinList(to));
                view.setOwner(type);
                view.setType(date);
                view.showIcon(NotificationHelper.getNotificationIconAlt(notice, context));
            }
        } else {
            // A non-200 transport code or a missing body builds a status from the transport code
            // and reason phrase. Only a transport 200 with a body uses the server's own status.
            if (checkCode != 200 || notificationResponse == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(checkCode);
                status.setMessageResource(response.message());
                errMsg = NotificationHelper.getErrorMessage(context, status);
                AccessLogger.getInstance().logServer("Failed to get Notification Details: " + errMsg,
                        "ERROR: ");
            } else {
                errMsg = NotificationHelper.getErrorMessage(context, notificationResponse.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errMsg, "ERROR: ");
            }
            // The 401 case is recognised by comparing the produced text to the 401 list string.
            // The redirect therefore depends on getErrorMessage returning exactly that text.
            if (errMsg.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.setNote(errMsg);
            }
        }
        // hideProgress runs on every outcome, including the redirect.
        view.hideProgress();
    }

    @Override
    public void onError(String error) {
        AccessLogger.getInstance().logServer("onErrorNotificationDetail method: " + error, "ERROR: ");
        view.hideProgress();
        view.setNote(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Puts "; " before every item except the first, so [a, b, c] gives "a; b; c". A null or empty
     * list gives an empty string. The size passed to StringBuilder only sets its starting
     * capacity.
     */
    private String joinList(List<String> list) {
        if (list != null) {
            int count = 0;
            StringBuilder stringBuilder = new StringBuilder(list.size());
            for (String item : list) {
                if (count != list.size() && count != 0) {
                    stringBuilder.append("; ");
                }
                stringBuilder.append(item);
                ++count;
            }
            return stringBuilder.toString();
        }
        return "";
    }

}
