package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ConfigStatusListener;
import com.galmerio.kfs.client.api.callbacks.PasswordPolicyListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model.ConfigStatusResponse;
import com.galmerio.kfs.client.model.PasswordChangeRequest;
import com.galmerio.kfs.client.model.PasswordPolicy;
import com.galmerio.kfs.client.model.PasswordPolicyResponse;
import com.galmerio.kfs.client.ui.activities.SplashScreenActivity;
import com.galmerio.kfs.client.view.ControlPanelView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates and submits password changes of the current user.
 */
public class ChangePasswordPresenter extends SessionHandler
        implements PasswordPolicyListener, ConfigStatusListener {

    private Context context;
    private ApiClient serviceClient;
    private ApiClient2 requester;
    private ControlPanelView view;
    /**
     * Chooses between the renewal and update endpoints in changePassword.
     */
    private boolean isRenewal = false;

    /**
     * Class Constructor
     *
     * @param delegate  Callback delegate
     * @param context   Context
     * @param isRenewal boolean value
     */
    public ChangePasswordPresenter(final ControlPanelView delegate,
                                   final Context context, final boolean isRenewal) {
        this.view = delegate;
        this.context = context;
        this.isRenewal = isRenewal;

        this.initServices();
    }

    /**
     * Initializes the ApiClient instance and the requester.
     */
    private void initServices() {
        this.serviceClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        this.requester = new ApiClient2(this.serviceClient.getService());
    }

    /**
     * Validates the password fields and requests the password policy
     * when they are valid.
     */
    public void submitPasswordChange() {
        // The view's subtitle, title and hint hold the old, new and confirmation passwords.
        final String oldPassword = view.getSubtitle();
        final String newPassword = view.getNewPassword();
        final String confirmation = view.getHint();

        // Both checks run before either early return, so each can show its own message. Only the
        // last one shown stays visible.
        boolean isDifferent = isNewPasswordDifferent(oldPassword, newPassword);
        boolean isMatching = isConfirmationMatching(newPassword, confirmation);

        AccessLogger.getInstance().logServer("Getting Password Policy...",
                "INFO: ");

        // If the original and new passwords are the same,
        // cancels the current continuation.
        if (!isDifferent) {
            return;
        }

        // If the new password and password confirmation do not match,
        // cancels the current continuation.
        if (!isMatching) {
            return;
        }

        // Always true at this point, because of the returns above.
        if (isDifferent && isMatching) {
            view.dismiss();
            // Fetches the password policy first. The actual change is made from onSuccess, only
            // after the policy check passes.
            requester.getSessionInfo(this);
        }
    }

    /**
     * Enables the submit action only when all password fields are filled in.
     */
    public void updateSubmitEnabled() {
        final String oldPassword = view.getSubtitle();
        final String newPassword = view.getNewPassword();
        final String confirmation = view.getHint();

        // All three fields must be non-empty to enable submitting.
        if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmation.isEmpty()) {
            view.setEnabled(true);
        } else {
            view.setEnabled(false);
        }
    }

    /**
     * Calls API Client to renew or update the current user password
     */
    public void changePassword() {
        // Requires a stored session account.
        final String username = SessionHelper.getInstance().getSessionAccount(context).getUserId();
        final String currentPassword = view.getSubtitle();
        final String newPassword = view.getNewPassword();

        // Renew the password if requested, otherwise update it
        if (isRenewal) {
            renewPassword(username, currentPassword, newPassword);
        } else {
            updatePassword(username, currentPassword, newPassword);
        }
    }

    /**
     * Send for renewal of current user password
     *
     * @param username        Username
     * @param currentPassword Current Password
     * @param newPassword     New Password
     */
    private void renewPassword(String username, String currentPassword,
                               String newPassword) {

        if (com.galmerio.kfs.app.state.SessionHelper.checkNetworkConnected(context)) {
            AccessLogger.getInstance().logServer("Requesting Renew Password...",
                    "INFO: ");
            final PasswordChangeRequest request = new PasswordChangeRequest(
                    currentPassword, newPassword);
            this.requester.authenticateWithCredentials(
                    username, request, ChangePasswordPresenter.this);

        } else {
            view.showLoading();
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
            AccessLogger.getInstance().logServer("No internet connection...",
                    "ERROR: ");
        }
    }

    /**
     * Send for updating of current user password
     *
     * @param username        Username
     * @param currentPassword Current Password
     * @param newPassword     New Password
     */
    private void updatePassword(String username, String currentPassword,
                                String newPassword) {

        if (com.galmerio.kfs.app.state.SessionHelper.checkNetworkConnected(context)) {
            AccessLogger.getInstance().logServer("Requesting Update Password...",
                    "INFO: ");
            final PasswordChangeRequest request = new PasswordChangeRequest(
                    currentPassword, newPassword);
            this.requester.registerWithCredentials(
                    username, request, ChangePasswordPresenter.this);

        } else {
            view.showLoading();
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
            AccessLogger.getInstance().logServer("No internet connection...",
                    "ERROR: ");
        }
    }

    /**
     * Verifies the current and new passwords if both are the same. If the
     * new password and old password match, it fails the verification.
     *
     * @param currentPasswordInput Old Password
     * @param newPasswordInput     New Password
     * @return boolean value
     */
    private boolean isNewPasswordDifferent(final String currentPasswordInput,
                                           final String newPasswordInput) {
        // An empty old password fails silently, without a message.
        if (!currentPasswordInput.isEmpty() && !newPasswordInput.equals(currentPasswordInput)) {
            return true;
        }

        if (!currentPasswordInput.isEmpty() && newPasswordInput.equals(currentPasswordInput)) {
            view.showTitle(context.getString(R.string.USER_CHANGEPWD_UNCHANGED_OLDPWD));
        }

        return false;
    }

    /**
     * Verifies the new password and confirmation if both match.
     * Otherwise, if the new password and confirmation do not,
     * it fails the verification.
     *
     * @param passwordInput     Password field
     * @param confirmationInput Confirmation field
     * @return boolean value
     */
    private boolean isConfirmationMatching(final String passwordInput,
                                           final String confirmationInput) {
        // An empty confirmation fails. A message is shown only when both fields are filled and
        // differ.
        if (!confirmationInput.isEmpty() && confirmationInput.equals(passwordInput)) {
            return true;
        }

        if (!passwordInput.isEmpty() && !confirmationInput.isEmpty()
                && !confirmationInput.equals(passwordInput)) {
            view.showTitle(context.getString(R.string.CHANGE_PASSWORD_400_NOT_MATCH));
        }

        return false;
    }

    /**
     * Verifies if the password complies with the password policy.
     *
     * @param password by the user
     * @param policy   Password Policy
     * @return boolean value
     */
    private boolean checkPasswordPolicy(
            final String password, final PasswordPolicy policy) {
        // Compares password input against the server parameters
        if (password.length() < policy.getMinimumLength()) {
            view.showTitle(String.format(context.
                    getString(R.string.RESULT_PASSWORD_POLICY_MIN_CHARACTERS),
                    String.valueOf(policy.getMinimumLength())));
            return false;
        }

        if (policy.isRequiredUppercase()) {
            final Pattern pattern = Pattern.compile("[A-Z]");
            final Matcher matcher = pattern.matcher(password);
            if (!matcher.find()) {
                view.showTitle(context.getString(
                        R.string.RESULT_PASSWORD_POLICY_UPPERCASE_LETTER));
                return false;
            }
        }

        if (policy.isRequiredLowercase()) {
            final Pattern pattern = Pattern.compile("[a-z]");
            final Matcher matcher = pattern.matcher(password);
            if (!matcher.find()) {
                view.showTitle(context.getString(
                        R.string.RESULT_PASSWORD_POLICY_LOWERCASE_LETTER));
                return false;
            }
        }

        if (policy.isRequiredNumbers()) {
            final Pattern pattern = Pattern.compile("[0-9]");
            final Matcher matcher = pattern.matcher(password);
            if (!matcher.find()) {
                view.showTitle(context.getString(
                        R.string.RESULT_PASSWORD_POLICY_ONE_NUMBER));
                return false;
            }
        }

        if (policy.isRequiredSpecialCharacter()) {
            final Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
            final Matcher matcher = pattern.matcher(password);
            if (!matcher.find()) {
                view.showTitle(context.getString(
                        R.string.RESULT_PASSWORD_POLICY_ONE_SYMBOL));
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the new password against the received password policy
     * and proceeds with the password change when it complies.
     *
     * @param result PasswordPolicyResponse object
     */
    @Override
    public void onSuccess(retrofit2.Response<PasswordPolicyResponse> result) {

        int errorCode;
        // Unlike the other presenters, a non-200 transport code is turned straight into 710 here.
        if (result.code() == 200 && result.body() != null) {
            errorCode = resolveErrorCode(result.body().getStatus());
        } else {
            errorCode = 710;
        }

        if (errorCode == 200) {
            final String password = view.getNewPassword();

            // Checks password input against the parameters
            if (checkPasswordPolicy(password, result.body().getPasswordPolicies())) {
                AccessLogger.getInstance().logServer(
                        "Proceed to request change password...",
                        "INFO: ");
                changePassword();
            } else {
                AccessLogger.getInstance().logServer(
                        "Password policy was not met.",
                        "ERROR: ");
                // Called on failure paths to end the loading state, so it is not a start of
                // loading.
                view.showLoading();
            }
        } else {
            String statusMsg;
            if (errorCode == 400) {
                statusMsg = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
            } else if (errorCode == 401) {
                statusMsg = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
            } else if (errorCode == 500) {
                statusMsg = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
            } else {
                statusMsg = context.getString(R.string.HTTP_STATUS_CODE_701);
            }

            // The error message is compared to the GET 401 string that the 401 branch above
            // produces.
            if (statusMsg.equals(context.
                    getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showTitle(statusMsg);
            }

            view.showLoading();
        }
    }

    /**
     * Displays an error message if fails to connect to the server.
     *
     * @param message Error Message
     */
    @Override
    public void onError(String message) {
        view.showLoading();
        AccessLogger.getInstance().logServer(message, "ERROR: ");
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Handles the next step after the user requests
     * for password renewal or update.
     *
     * @param result ConfigStatusResponse object
     */
    @Override
    public void onConfigStatusResponse(retrofit2.Response<ConfigStatusResponse> result) {
        // Called first so the view leaves its busy state on every outcome.
        view.showLoading();

        int errorCode;
        if (result.code() == 200 && result.body() != null) {
            errorCode = resolveErrorCode(result.body().getStatus());
        } else {
            errorCode = 710;
        }

        if (errorCode == 200) {
            AccessLogger.getInstance().logServer(
                    "Change password complete.", "INFO: ");
            // The splash signs the agent in with AppState.authToken, as LoginActivity set it.
            AppState.authToken = view.getNewPassword();

            // On first boot the app goes on to the splash screen; otherwise the current view is
            // refreshed.
            if (AppPreferences.isFirstBoot(context)) {
                AccessLogger.getInstance().logServer(
                        "Proceed to Splash Screen...",
                        "INFO: ");

                final Intent intent = new Intent(context, SplashScreenActivity.class);
                view.openIntent(intent);
            } else {
                view.refresh();
            }

            // Cleared only after a successful change.
            PreferenceReset.setFlag(context, false);

        } else if (errorCode == 400) {
            handleChangeError(result);
        } else if (errorCode == 401) {
            view.showTitle(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401));
        } else if (errorCode == 403) {
            view.showTitle(context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403));
        } else if (errorCode == 404) {
            view.showTitle(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404));
        } else if (errorCode == 500) {
            view.showTitle(context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR));
        } else {
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Specifies the error for the API caller to differentiate which specific 400
     * error occurred.
     *
     * @param response ConfigStatusResponse object
     */
    private void handleChangeError(final retrofit2.Response<ConfigStatusResponse> response) {
        // Expects a body with a status; any message resource not listed here shows nothing.
        final String messageRes = response.body().getStatus().getMessageResource();

        if (messageRes.equals("string-bad_request")) {
            view.showTitle(context.getString(R.string.ERROR_RESPONSE_MESSAGE_400));
        } else if (messageRes.equals("string-newpassword_not_accepted")) {
            view.showTitle(context.getString(R.string.CHANGE_PASSWORD_400_NOT_ACCEPTED));
        } else if (messageRes.equals("string-password_did_not_match")) {
            view.showTitle(context.getString(R.string.RESULT_PASSWORD_POLICY_INCORRECT_OLDPASSWORD));
        }
    }

    @Override
    public void onFailure(String message) {
        view.showLoading();
        AccessLogger.getInstance().logServer(message, "ERROR: ");
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }
}
