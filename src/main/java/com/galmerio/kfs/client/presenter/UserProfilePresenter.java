/*
 * Shows the logged-in user's profile, refreshing it from the server when a connection is
 * available. loadProfile clears the view and sends getStatus with this presenter as the
 * UserListener. A successful reply is saved through SessionHelper.saveSession and then drawn by
 * populateProfile, which reads the saved session account back. On an error status, a failed
 * request or no connection, the profile from the saved session is still drawn under a status
 * message. The exception is when that message is the GET 401 string, which leads to login instead.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.UserListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.model.UserResponse;
import com.galmerio.kfs.client.view.FileInfoView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

/**
 * Loads and shows the profile of the logged in user.
 */
public class UserProfilePresenter extends SessionHandler
            implements UserListener {

    private Context context;
    /**
     * Built by initServices from the ApiClient instance for the configured base URL, and used only
     * for the profile request.
     */
    private ApiClient2 taskRequester;

    private ApiClient serviceClient;
    private FileInfoView view;

    /**
     * Class constructor
     * @param delegate  callback handler
     * @param context   context
     */
    public UserProfilePresenter(final FileInfoView delegate, final Context context) {
        this.view = delegate;
        this.context = context;

        this.initServices();
    }

    /**
     * Initializes services.
     */
    private void initServices() {
        this.serviceClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        this.taskRequester = new ApiClient2(this.serviceClient.getService());
    }

    /**
     * Populates the login user information to the UI.
     */
    public void populateProfile() {
        // Reads the session account saved earlier, so it shows whatever the last successful load
        // stored. Role and email reception are turned into labels by SessionHelper before display.
        final UserInfo user = SessionHelper.getInstance().getSessionAccount(context);
        view.showName(SessionHelper.joinWords(user.getFirstName(), user.getLastName()));
        final String role = SessionHelper.getUserRoleLabel(user.getRoleSetting(), context);
        view.showSize(role);
        final String emailReception = SessionHelper.getYesNoLabel(user.isEmailReceptionSetting(),
                context);
        view.showDate(emailReception);
        view.showOwner(user.getFirstName());
        view.showType(user.getLastName());
        view.showPath(user.getEmailAddress());
        view.showHint(user.getUserDescription());
    }

    /**
     * Sends a request to the kfs server to get the login user information.
     */
    public void loadProfile() {
        AccessLogger.getInstance().logServer("Getting User Profile...", "INFO: ");
        view.clear();

        // Offline, the cached profile is shown with the no-connection message and no request is
        // sent.
        if (com.galmerio.kfs.app.state.SessionHelper.checkNetworkConnected(context)) {
            // The reply arrives in onUserResponse or onRequestError.
            taskRequester.getStatus(this);
        } else {
            view.showEmpty();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION",
                    "ERROR: ");
            view.showStatus(context.getString(R.string.HTTP_STATUS_CODE_701));
            this.populateProfile();
        }
    }

    @Override
    public void onUserResponse(retrofit2.Response<UserResponse> response) {
        final int codeRetrofit = response.code();
        // A missing body gives 710, which getErrorMessage maps to the no-connection string.
        final int errorCode = (response.body() != null)
                ? resolveErrorCode(response.body().getStatus()) : 710;

        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received User Profile.",
                    "INFO: ");
            SessionHelper.getInstance().saveSession(context, response.body());
            this.populateProfile();
        } else {
            String statusMsg;

            // A non-200 HTTP code takes precedence over the body status. HTTP 401 yields the GET
            // 401 string and a login redirect even though errorCode is 710.
            if (response.code() != 200) {
                final ResponseStatus mRespStatus = new ResponseStatus();
                mRespStatus.setCode(codeRetrofit);
                mRespStatus.setMessageResource(response.message());
                statusMsg = getErrorMessage(mRespStatus.getCode());
                AccessLogger.getInstance().logServer("Failed to Get User Profile: ",
                        "ERROR: ");
            } else {
                statusMsg = getErrorMessage(errorCode);
                AccessLogger.getInstance().logServer("Error: " + statusMsg,
                        "ERROR: ");
            }

            // Redirects only if the chosen message text equals the GET_USER 401 string; otherwise
            // the error is shown over the cached profile.
            if (statusMsg.equals(context.
                    getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showStatus(statusMsg);
                this.populateProfile();
            }
        }

        // Runs after success, error and redirect alike.
        view.showEmpty();
    }

    @Override
    public void onRequestError(String error) {
        view.showEmpty();
        this.populateProfile();
        view.showStatus(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(error, "ERROR: ");
    }

    /**
     * Resolves the error message in the error code.
     * @param errorCode error code
     * @return error message
     */
    private String getErrorMessage(final int errorCode) {

        // There is no 404 branch here, so a 404 falls through to the no-connection string.
        if (errorCode == 400) {
            return context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        }

        if (errorCode == 401) {
            return context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
        }

        if (errorCode == 403) {
            return context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_403);
        }

        if (errorCode == 500) {
            return context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        }

        return context.getString(R.string.HTTP_STATUS_CODE_701);
    }
}
