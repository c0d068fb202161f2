/*
 * Loads a device's log entries over the network, keeps the last loaded list in memory and shows it
 * in the view, either whole or filtered by notification type. requestLogs checks connectivity and
 * then calls deviceApi.fetchRecord with this presenter as listener, so the result arrives in
 * onSuccess or onFailure. onSuccess stores the entries in logs and shows them, or turns the
 * failure into a message and sends the user to login when that message is the 401 text.
 * applyFilter works only after a successful load has filled logs; before that it just records the
 * chosen filter.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.LogListener;
import com.galmerio.kfs.client.model2.NotificationType;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.EventLogStore;
import com.galmerio.kfs.client.model.LogEntry;
import com.galmerio.kfs.client.model.LogResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.ItemPageView;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.util.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceLogPresenter extends SessionHandler implements LogListener {
    private ItemPageView view;
    private Context context;
    private ApiClient2 deviceApi;
    private ApiClient apiClient;
    /**
     * Stays null until the first successful response; each later success replaces it with a new
     * list rather than adding to it.
     */
    private List<LogEntry> logs;
    /**
     * Last key given to applyFilter, stored even when nothing could be shown; starts at 0, the
     * "all entries" case.
     */
    private int filterType;

    public DeviceLogPresenter(ItemPageView view, Context context) {
        this.view = view;
        this.context = context;
        // deviceApi is only set here, so requestLogs depends on the constructor having run
        // initServices.
        initServices();
    }

    private void initServices() {
        // Takes the shared client built for the base URL in preferences; deviceApi wraps that
        // client's service.
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        deviceApi = new ApiClient2(apiClient.getService());
    }

    public void requestLogs(String key) {
        // Progress is dismissed on every path: here in the offline branch, otherwise in onSuccess
        // or onFailure once the request answers.
        view.showProgress();
        AccessLogger.getInstance().logServer("Getting Device Logs...", "INFO: ");

        boolean connected = SessionHelper.checkNetworkConnected(context);

        if (connected) {
            deviceApi.fetchRecord(key, this);


        } else {

            view.dismissProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            // The same HTTP_STATUS_CODE_701 text is shown for no connection, for onFailure and for
            // unmapped status codes.
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
            view.onRefresh();


        }

    }


    public void reapplyFilter() {
       // Only restores the view's selected index; the list shown is not rebuilt here.
       view.setSelectedIndex(filterType);
    }

    /**
     * Key 0 shows every entry, 1 online/offline events, 2 system errors, 3 notes; any other key
     * appends nothing. The view is not cleared here, so the result is added to whatever it already
     * holds.
     */
    public void applyFilter(int key) {
        filterType = key;
        if(logs!=null) {

            // The filtered list is appended once, and only when at least one log entry is loaded.
            if (!logs.isEmpty()) {
                switch (key) {

                    case 0:
                        view.appendItems(logs);
                        break;

                    case 1:
                        view.appendItems(
                                filterLogsByTypes(new int[]{NotificationType.EVENT_ONLINE.code, NotificationType.EVENT_OFFLINE.code}));
                        break;

                    case 2:
                        view.appendItems(
                                filterLogsByTypes(new int[]{NotificationType.SYSTEM_ERROR_OFFLINE.code, NotificationType.SYSTEM_ERROR_ONLINE.code}));
                        break;

                    case 3:
                        view.appendItems(
                                filterLogsByType(NotificationType.NOTE.code));
                        break;

                }
            }
        }

    }

    public int getFilterType(){
        return this.filterType;
    }

    /**
     * Saves the given items through EventLogStore before clearing the view, so the items are
     * stored before the view drops them.
     */
    public void saveLogs(List<LogEntry> items) {
        EventLogStore.getInstance().saveEvents(context, items);
        view.clearItems();
    }

    //  ================================================================= LOGS ================================================================
    @Override
    public void onSuccess(retrofit2.Response<LogResponse> response) {

        // statusCode comes from the body's status via resolveErrorCode; a missing body gives 710,
        // which always takes the error branch.
        int code = response.code();
        LogResponse body = response.body();
        int statusCode = body != null?resolveErrorCode(body.getStatus()):710;
        String error="";

        if (statusCode == 200) {

            AccessLogger.getInstance().logServer("Received Device Logs.", "INFO: ");

            List<LogEntry> items = new ArrayList<>();
            // Copies the response entries into a new list so logs and the view both get this list
            // rather than the body's.
            items.addAll(body.getLogs());
            this.logs = items;

            view.showItems(items);

        } else {

            // A non-200 HTTP code or a missing body builds the status from the HTTP code;
            // otherwise the body's own status is used. Example: HTTP 404 with no body gives
            // statusCode 710, then code 404 maps to the GET_USER 404 text.
            if (code != 200 || body == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(code);
                status.setMessageResource(response.message());
                String message = toErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to get Device Logs: " + message, "ERROR: ");
                error = message;
            }else {

                ResponseStatus status = body.getStatus();
               error = toErrorMessage(status);

                AccessLogger.getInstance().logServer("Error: " + error, "ERROR: ");
            }



            // Detects an expired session by comparing texts: it matches only when toErrorMessage
            // returned its case-401 text, which is this same UPDATE_USER 401 string.
            if (error.equals(context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);

            } else {
                view.onRefresh();
                view.showTitle(error);
            }
        }
        // Runs after both branches, including the login redirect.
        view.dismissProgress();

    }

    @Override
    public void onFailure(String message) {

        // Unlike the offline branch of requestLogs, this does not call view.onRefresh.
        view.dismissProgress();
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(message, "ERROR: ");

    }

    /**
     * Maps 400, 401, 403, 404 and 500 to their texts; any other code, such as 502, falls to the
     * HTTP_STATUS_CODE_701 text.
     */
    private String toErrorMessage(ResponseStatus status) {
        String error;
        switch (status.getCode()) {

            case 400:
                error = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
                break;

            case 401:
                error = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
                break;

            case 403:
                error = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
                break;

            case 404:
                error = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
                break;

            case 500:
                error = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                break;

            default:
                error = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return error;
    }



    /**
     * Keeps the order of logs; the break adds an entry at most once even if a code is repeated in
     * logTypes. Needs logs to be non-null, which applyFilter checks first.
     */
    private List<LogEntry> filterLogsByTypes( int[] logTypes) {
        List<LogEntry> result = new ArrayList<>();
        Iterator<LogEntry> it = logs.iterator();

        while (it.hasNext()) {
            LogEntry entry = it.next();

            for (int code : logTypes){
                if(entry.getLogType() == code ){
                    result.add(entry);
                    break;
                }
            }

        }
        return result;

    }

    private List<LogEntry> filterLogsByType(int logType) {
        return filterLogsByTypes( new int[]{logType});
    }

}
