/*
 * Shows the signed-in user's profile in a CheckableView and saves changes to it. The constructor
 * reads the session account once. populateView copies it into the view, and saveProfile writes the
 * view's values into that same object, sends them as a UserProfile request and waits for onSuccess
 * or onError. On success the stored session is re-read, given the edited user and saved again.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ApplyStatusListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model.ApplyStatusResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.model.UserProfile;
import com.galmerio.kfs.client.model.UserResponse;
import com.galmerio.kfs.client.view.CheckableView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

public class UserProfilePresenter2 extends SessionHandler implements ApplyStatusListener {

    private CheckableView view;

    private ApiClient2 requester;

    private ApiClient service;

    /**
     * Read once in the constructor from the session; when it is null, populateView shows nothing.
     */
    private UserInfo storedProfile;

    /**
     * Set in saveProfile to the same object as storedProfile, not a copy, so the edits made there
     * change storedProfile too, whether or not the request later succeeds.
     */
    private UserInfo editedProfile;

    private Context context;

    public UserProfilePresenter2(CheckableView view, Context context) {
        this.view = view;
        this.context = context;
        this.storedProfile = SessionHelper.getInstance().getSessionAccount(this.context);
        initServices();
    }

    private void initServices() {
        service = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context),
                context);
        requester = new ApiClient2(service.getService());
    }

    public void populateView() {
        if (null != storedProfile) {
            // joinWords combines first and last name for the header, while the separate name
            // fields each get their own part.
            String fullName = SessionHelper.joinWords(storedProfile.getFirstName(),
                    storedProfile.getLastName());
            view.setFullName(fullName);
            view.setUserRole(SessionHelper.getUserRoleLabel(storedProfile.getRoleSetting(),
                    context));
            view.setChecked(storedProfile.isEmailReceptionSetting());
            view.setFirstName(storedProfile.getFirstName());
            view.setLastName(storedProfile.getLastName());
            view.setEmail(storedProfile.getEmailAddress());
            view.setDescription(storedProfile.getUserDescription());
        }
    }

    public void saveProfile() {
        AccessLogger.getInstance().logServer("Updating User Profile...", "INFO: ");
        view.showProgress();
        // The full name is needed because the imported SessionHelper is the class from the display
        // package, not this one.
        if (com.galmerio.kfs.app.state.SessionHelper.checkNetworkConnected(context)) {
            editedProfile = storedProfile;
            editedProfile.setEmailReceptionSetting(view.isChecked());
            editedProfile.setFirstName(view.getFirstName());
            editedProfile.setLastName(view.getLastName());
            editedProfile.setEmailAddress(view.getEmail());
            editedProfile.setUserDescription(view.getDescription());

            final UserProfile request = new UserProfile();
            request.setEmailAddress(editedProfile.getEmailAddress());
            request.setFirstName(editedProfile.getFirstName());
            request.setLastName(editedProfile.getLastName());
            // organizationName and rowVersion have no fields in the view and are carried over from
            // the stored profile.
            request.setOrganizationName(editedProfile.getOrganizationName());
            request.setUserDescription(editedProfile.getUserDescription());
            request.setEmailReceptionSetting(editedProfile.isEmailReceptionSetting());
            request.setRowVersion(editedProfile.getRowVersion());

            requester.fetchByRequest(request, this);
        } else {
            view.hideProgress();
            view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onSuccess(retrofit2.Response<ApplyStatusResponse> response) {
        int httpCode = response.code();
        String errorMessage;
        ApplyStatusResponse body = response.body();
        // 710 marks a response without a body
        int result = 710;
        if (body != null){
            result = resolveErrorCode(response.body().getStatus());
        }
        if (result == 200) {
            AccessLogger.getInstance().logServer("Finished updating User Profile.", "INFO: ");
            // The session is re-parsed from the key stored in preferences, given editedProfile and
            // saved back, so its other contents are kept.
            String sessionKey = AppPreferences.getKfsUser(context);
            UserResponse session = SessionHelper.getInstance().parseSession(context,
                    sessionKey);
            session.setUser(editedProfile);
            SessionHelper.getInstance().saveSession(context, session);
            view.onProfileSaved();
        } else {
            // Example: HTTP 400 passes the HTTP reason phrase to getEditErrorMessage, while HTTP
            // 200 with a body status of 400 uses that status's own message resource instead.
            if (httpCode != 200 || body == null){
                ResponseStatus resp = new ResponseStatus();
                resp.setCode(httpCode);
                resp.setMessageResource(response.message());
                errorMessage = getErrorMessage(resp);
                AccessLogger.getInstance().logServer(
                        "Failed to update User Profile: "
                                + errorMessage, "ERROR: ");
            }else{
                errorMessage = getErrorMessage(response.body().getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage,
                        "ERROR: ");
            }
            // A 401 result redirects without showing a message; hideProgress still runs below.
            if(errorMessage.equals(context.getString(
                    R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))){
                redirectToLogin(context);
            }else{
                view.showMessage(errorMessage);
            }
        }
        view.hideProgress();
    }

    @Override
    public void onError(String message) {
        view.hideProgress();
        view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(message, "ERROR: ");
    }

    /**
     * Only code 400 looks at the message resource; the other listed codes map to fixed texts, and
     * unknown codes map to the 701 text.
     */
    private String getErrorMessage(ResponseStatus status) {
        int code = status.getCode();
        String messageResource = status.getMessageResource();
        String errorMessage;
        switch (code) {
            case 400:
                errorMessage = getEditErrorMessage(messageResource);
                break;
            case 401:
                errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
                break;
            case 403:
                errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
                break;
            case 404:
                errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
                break;
            case 500:
                errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                break;
            default:
                errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }

    /**
     * The message must match the whole literal exactly, case included; any other text, even the
     * same words in another case, gets the general 400 text.
     */
    private String getEditErrorMessage(String messageResource) {
        String message;
        if (messageResource.equals("Last admin cannot be edited")) {
            message = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_400_EDIT);
        } else {
            message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        }

        return message;
    }
}
