/*
 * Adds a note to a device and reports the outcome in a file dialog view. addNote checks the
 * network and the category, builds a CategoryInfo from the view's category and subtitle, and sends
 * it through noteService with this presenter as the listener. The reply comes back through
 * onSuccess or onError, which log it, turn status codes into localized messages, show them or
 * redirect to login, and dismiss the view.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.FwStatusListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.model.CategoryInfo;
import com.galmerio.kfs.client.model.FwStatusResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.FileDialogView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.net.HttpURLConnection;

public class NotePresenter extends SessionHandler implements FwStatusListener {

    private FileDialogView view;
    private Context context;

    private ApiClient apiClient;
    private ApiClient2 noteService;
    /**
     * Null is allowed here and addNote checks for it, but an empty string passes that check.
     */
    private String deviceId = "";

    public NotePresenter(String deviceId, FileDialogView view, Context context) {
        this.view = view;
        this.context = context;
        this.deviceId = deviceId;
        initialize();
    }

    private void initialize() {
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        noteService = new ApiClient2(apiClient.getService());
    }

    public void addNote() {
        view.refresh();

        AccessLogger.getInstance().logServer("Adding new note...", "INFO: ");

        if (SessionHelper.checkNetworkConnected(context)) {

            // Sending needs both a non-empty category and a non-null device id. Otherwise the view
            // is dismissed, and a message or a title shows which one was missing.
            if (!view.getCategory().isEmpty() && deviceId != null) {
                view.setBusy(false);

                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.setCategory(view.getCategory());
                categoryInfo.setDescription(view.getSubtitle());

                noteService.fetchDocumentsByFilter(deviceId, categoryInfo, this);

            } else {
                // A missing category shows the required-category message and disables the view. A
                // null device id only logs the problem and shows the generic title.
                if (deviceId != null) {
                    view.dismiss();
                    view.showMessage(context.getString(R.string.CATEGORY_ERROR_REQUIRED));
                    view.setBusy(true);
                    view.setEnabled(false);
                } else {
                    view.dismiss();
                    AccessLogger.getInstance().logServer("No Device ID", "ERROR: ");
                    view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
                }
            }

        } else {
            view.dismiss();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Applies addNote's category rule on its own. An empty category disables the view with the
     * required message; any other value enables it.
     */
    public void validateTitle() {
        if (view.getCategory().isEmpty()) {
            view.setBusy(true);
            view.showMessage(context.getString(R.string.CATEGORY_ERROR_REQUIRED));
            view.setEnabled(false);
        } else {
            view.setBusy(false);
            view.setEnabled(true);
        }
    }

    @Override
    public void onSuccess(retrofit2.Response<FwStatusResponse> response) {

        int statusCode = response.code();
        FwStatusResponse responseBody = response.body();

        // 710 is used when the response carries no body
        int httpStatusCode = 710;

        if (responseBody != null) {
            httpStatusCode = resolveErrorCode(responseBody.getStatus());
        }

        // Reaching this branch means the body was present, because a null body keeps the value at
        // 710. A null status is still checked and reported as an internal server error.
        if (httpStatusCode == HttpURLConnection.HTTP_OK) {
            AccessLogger.getInstance().logServer("Add new note.", "INFO: ");

            ResponseStatus responseStatus = responseBody.getStatus();
            String message;
            if (responseStatus == null) {
                view.dismiss();

                AccessLogger.getInstance().logServer("Status on response is null", "ERROR: ");

                message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                view.showTitle(message);

                // The view was dismissed just above, so this return keeps it from being dismissed
                // a second time at the end.
                return;
            } else {
                view.showProgress();
            }

        } else {

            String message;

            // A non-200 HTTP code becomes a ResponseStatus carrying that code and the reason
            // phrase. getErrorMessage reads only the code, so HTTP 403 yields the 403 message
            // whatever the phrase says.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(statusCode);
                status.setMessageResource(response.message());
                message = getErrorMessage(status);

                AccessLogger.getInstance().logServer("Failed to Add Note: " + message, "ERROR: ");
            } else {

                // Here the HTTP code was 200, so the body's own status, when present, explains the
                // error.
                ResponseStatus rStatus = responseBody != null ? responseBody.getStatus() : null;
                message = rStatus != null ? getErrorMessage(rStatus)
                        : context.getString(R.string.HTTP_STATUS_CODE_701);

                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            }

            // The login redirect is chosen by comparing message text. It happens only for a code
            // that getErrorMessage maps to the 401 string, and in that case no title is shown.
            if (message.equals(context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showTitle(message);
            }
        }

        // Every path except the null-status return ends here, so the view is dismissed after a
        // success, an error title or a redirect.
        view.dismiss();
    }

    /**
     * Maps 400, 401, 403, 404 and 500 to their own strings. Any other code, such as 409, falls
     * back to the generic 701 string.
     */
    private String getErrorMessage(ResponseStatus status) {
        int code = status.getCode();
        String message;

        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            message = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
            message = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            message = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
        } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            message = context.getString(R.string.HTTP_STATUS_CODE_701);
        }

        return message;
    }

    /**
     * A failed call logs the raw error text but shows the user only the generic 701 title.
     */
    @Override
    public void onError(String errorMessage) {
        view.dismiss();

        AccessLogger.getInstance().logServer(errorMessage, "ERROR: ");
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }
}
