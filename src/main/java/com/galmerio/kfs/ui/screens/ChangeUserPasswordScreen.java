/*
 * Forces the user to choose a new password and then finishes sign-in. A watcher enables the button
 * only when all three fields are filled. changePassword checks locally that the new password
 * differs from the old one and matches the confirmation, stores both in AppState, and sends
 * HttpService.authenticatePassword with this screen as listener. Results reach netConnectionEvent:
 * request 101 completes the change or chooses an error message (a 707 status runs
 * checkPasswordPolicy to pick the policy message), and request 103 carries the agent registration
 * result. completePasswordChange saves the user and token, then uses passwordChangeInProgress and
 * agentRegistrationPending to refresh the session first and register the agent on the next call.
 */
package com.galmerio.kfs.ui.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.PasswordPolicyHandler;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

public class ChangeUserPasswordScreen extends BaseScreen implements NetworkEventListener {
    // Response codes that indicate that the old password entered was incorrect.
    private static final Set<Integer> incorrectPasswordErrorCodes =
            new HashSet<>(Arrays.asList(703, 704, 705, 401));
    /**
     * Always true in the code here. With passwordChangeInProgress true, it sends
     * completePasswordChange down the agent registration branch.
     */
    private boolean agentRegistrationPending = true;
    /**
     * Set to false just before the password request is sent, and back to true once the session
     * refresh starts. completePasswordChange reads false as the first completion, which refreshes
     * the session, and true as the second, which registers the agent.
     */
    private boolean passwordChangeInProgress = true;
    /**
     * Loaded from the policy handler by checkPasswordPolicy and shown in the minimum-length
     * dialog. It stays 0 until the first check.
     */
    private int minPasswordLength = 0;
    Button changePasswordButton;
    /**
     * Copied from AppState.appContext in onCreate. Used for the serial number, password policy,
     * key database and session calls.
     */
    Context context;
    EditText oldPasswordField;
    EditText newPasswordField;
    EditText confirmPasswordField;
    /**
     * Overwritten with the message of every network event. completePasswordChange stores it as
     * deviceId and as the access token.
     */
    String agentToken = "";
    PasswordPolicyHandler passwordPolicyChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the base layout that super.onCreate set. setPermissionManager must follow
        // before the permission check below.
        setContentView(R.layout.layout_change_user_password);
        setPermissionManager(this);
        // When permissions are missing but appContext is set, neither branch runs. The layout
        // stays without field setup, and BaseScreen.onResume handles the prompts.
        if (allRequiredPermissionsGranted()) {
            getSupportActionBar().hide();

            // May be null only on paths that skip this branch. Every later use of context relies
            // on this assignment.
            context = AppState.appContext;

            // Initialize screen variables.
            oldPasswordField = (EditText) findViewById(R.id.edit_text_old_pwd);
            newPasswordField = (EditText) findViewById(R.id.edit_text_new_pwd);
            confirmPasswordField = (EditText) findViewById(R.id.edit_text_confirm_pwd);
            changePasswordButton = (Button) findViewById(R.id.button_change_pwd);

            // Grey out the Change Password button to prevent early attempts.
            changePasswordButton.setEnabled(false);

            // Inform the user that a new password must be provided.
            SnackBar.createSnackBar(this,
                    getString(R.string.USER_LOGIN_NEW_PASSWORD_REQUIRED),
                    getString(R.string.EMPTY_STRING),
                    null,
                    0,
                    0)
                    .show();

            // One watcher is shared by all three fields. Any edit rechecks all of them, so the
            // button is enabled only while none is empty. A field containing only spaces counts as
            // filled.
            TextWatcher fieldObserver = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    String oldPassword = oldPasswordField.getText().toString();
                    String newPassword = newPasswordField.getText().toString();
                    String confirmPassword = confirmPasswordField.getText().toString();

                    if (!oldPassword.isEmpty() && !newPassword.isEmpty() && ! confirmPassword.isEmpty()) {
                        changePasswordButton.setEnabled(true);
                    } else {
                        changePasswordButton.setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            };

            oldPasswordField.addTextChangedListener(fieldObserver);
            newPasswordField.addTextChangedListener(fieldObserver);
            confirmPasswordField.addTextChangedListener(fieldObserver);
        } else if (AppState.appContext == null) {
            // Without an app context, the user goes back to the login screen with the activity
            // stack above it cleared.
            Intent redirectIntent = new Intent(ChangeUserPasswordScreen.this, UserLoginScreen.class);
            redirectIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(redirectIntent);
            finish();
        }
    }

    // This should only be accessible through the button in the changepwd form, and it should be disabled unless all fields have strings of nonzero length.
    public void changePassword(View view) {
        // Points AppState.appContext at this screen so that the later Dialog.promptMe call in
        // netConnectionEvent attaches here.
        AppState.appContext = this;

        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        // AppState.username serves as the server URL and AppState.password as the token string
        // parsed into the password pair.
        String serverURL = AppState.username;
        String currToken = AppState.password;

        boolean newPasswordDiffers;
        boolean passwordsMatch = true;

        // Holds only when the old password is filled and the new one is different. For example,
        // old "abc" and new "abc" gives false and shows the unchanged-password snack bar.
        if ((!oldPassword.isEmpty() && !newPassword.equals(oldPassword))) {
            newPasswordDiffers = true;
        } else {
            newPasswordDiffers = false;
            if (!oldPassword.isEmpty() && newPassword.equals(oldPassword)) {
                SnackBar.createSnackBar(this,
                        getString(R.string.USER_CHANGEPWD_UNCHANGED_OLDPWD),
                        getString(R.string.OK_BUTTON),
                        new View.OnClickListener() {
                            public void onClick(View v) {

                            }
                        },
                        ContextCompat.getColor(this, R.color.app_accent_color),
                        -2)
                        .show();
            }
        }

        // Requires a filled confirmation equal to the new password, and this always overwrites the
        // initial true. The mismatch message appears only when both fields are filled.
        if (!confirmPassword.isEmpty() && confirmPassword.equals(newPassword)) {
            passwordsMatch = true;
        } else {
            passwordsMatch = false;
            if (!newPassword.isEmpty() && !confirmPassword.isEmpty() && !confirmPassword.equals(newPassword)) {
                SnackBar.createSnackBar(this,
                        getString(R.string.USER_CHANGEPWD_MISMATCH),
                        getString(R.string.OK_BUTTON),
                        new View.OnClickListener() {
                            public void onClick(View v) {

                            }
                        },
                        ContextCompat.getColor(this, R.color.app_accent_color),
                        -2)
                        .show();
            }
        }

        // When either check fails, no request is sent and only the snack bars above are shown.
        if (newPasswordDiffers && passwordsMatch) {
            // Keep the old and new passwords for completing the change.
            AppState.authToken = oldPassword;
            AppState.title = newPassword;

            // The server URL and the device serial number form the request target.
            ServerConfig serverConfig = new ServerConfig();
            serverConfig.setServerUrl(serverURL);
            serverConfig.setDeviceId(DeviceInfo.getSerialNumber(context));
            SeparatedPair passwordPair = new SeparatedPair();
            // The pair is the user and access code, then its label and address are replaced
            // by the old and new passwords.
            passwordPair.setPair(currToken, AppState.filePath);

            passwordPair.setLabel(oldPassword);
            passwordPair.setAddress(newPassword);

            Dialog.showProgressDialog(ChangeUserPasswordScreen.this, "");
            // The listener is registered before sending, so the response reaches
            // netConnectionEvent.
            HttpInternalService.setNetConnectionListener(ChangeUserPasswordScreen.this);
            // Set before the request, so it is already false when the response leads to
            // completePasswordChange.
            passwordChangeInProgress = false;
            HttpService.authenticatePassword(serverConfig, passwordPair, ChangeUserPasswordScreen.this, 3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Close this screen.
    protected void progressCompleted() {
        finish();
        this.finishActivity(RESULT_OK);
    }

    private void showErrorMessage(final int errorResId) {
        // Dismisses the progress dialog, then posts the snack bar to the UI thread, so this works
        // from whichever thread delivers netConnectionEvent.
        Dialog.dismissProgressDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                SnackBar.createSnackBar(ChangeUserPasswordScreen.this,
                        getString(errorResId),
                        getString(R.string.OK_BUTTON),
                        new View.OnClickListener() {
                            public void onClick(View v) {

                            }
                        },
                        ContextCompat.getColor(ChangeUserPasswordScreen.this, R.color.app_accent_color),
                        -2)
                        .show();
            }
        });
    } // End of showErrorMessage().

    @Override
    public void netConnectionEvent(NetworkEvent event) {
        int connEvent = event.getRequestId();
        int statusCode = event.getStatusCode();

        // Updated for every event, including errors and the registration result.
        agentToken = event.getMessage();

        // Only request ids 101 and 103 are handled. Other events change nothing except agentToken.
        if (connEvent == 101) {
            if (statusCode == 200) {
                completePasswordChange();
            } else if (incorrectPasswordErrorCodes.contains(statusCode)) {
                showErrorMessage(R.string.RESULT_PASSWORD_POLICY_INCORRECT_OLDPASSWORD);
            } else if (statusCode == 707) {
                // On 707, the policy is checked again locally to choose the message. The check
                // reads the new password field as it is now, not as it was when submitted.
                switch (checkPasswordPolicy()) {
                    // The new password is shorter than the minimum length.
                    case 1:
                        // This case uses a dialog instead of a snack bar. It is formatted with
                        // minPasswordLength from the check that just ran, so a minimum of 8 puts
                        // "8" in the text.
                        Dialog.dismissProgressDialog();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Dialog.promptMe(AppState.appContext,
                                        getResources().getString(R.string.RESULT_PASSWORD_POLICY_MIN_CHARACTERS,
                                                String.valueOf(minPasswordLength)),
                                        R.string.STATUS_OK_BUTTON, null);
                            }
                        });
                        break;
                    // The new password repeats a character consecutively.
                    case 2:
                        showErrorMessage(R.string.RESULT_PASSWORD_POLICY_CONSECUTIVE_CHARS);
                        break;
                    // The new password lacks an uppercase letter.
                    case 4:
                        showErrorMessage(R.string.RESULT_PASSWORD_POLICY_UPPERCASE_LETTER);
                        break;
                    // The new password lacks a lowercase letter.
                    case 8:
                        showErrorMessage(R.string.RESULT_PASSWORD_POLICY_LOWERCASE_LETTER);
                        break;
                    case 16:
                        showErrorMessage(R.string.RESULT_PASSWORD_POLICY_ONE_NUMBER);
                        break;
                    case 32:
                        showErrorMessage(R.string.RESULT_PASSWORD_POLICY_ONE_SYMBOL);
                        break;
                    // Also covers 0, when the new password passes every local check that is
                    // enabled.
                    default:
                        showErrorMessage(R.string.RESULT_PASSWORD_POLICY_DEFAULT);
                }
            } else if (statusCode == 400) {
                showErrorMessage(R.string.HTTP_STATUS_CODE_400);
            } else if (statusCode == 500) {
                showErrorMessage(R.string.HTTP_STATUS_CODE_500);
            } else if (statusCode == 708) {
                // 708 goes through handleSessionExpiry: an expired session shows PASSWORD_EXPIRED,
                // and otherwise the change completes as on 200.
                handleSessionExpiry();
            } else if (statusCode == 702) {
                // 702 shows the 403 message, 709 the bad-code message, and any other status the
                // 701 message.
                showErrorMessage(R.string.HTTP_STATUS_CODE_403);
            } else if (statusCode == 709){
                showErrorMessage(R.string.USER_LOGIN_BAD_CODE);
            } else {
                showErrorMessage(R.string.HTTP_STATUS_CODE_701);
            }
        } else if (connEvent == 103) {
            // 103 is the agent registration response, sent after completePasswordChange calls
            // registerAgent.
            handleRegistrationResult(statusCode);
        }
    } // End of netConnectionEvent().

    private void handleSessionExpiry() {
        // Uses the context field set in onCreate.
        if (SessionHelper.isSessionExpired(context)) {
            showErrorMessage(R.string.PASSWORD_EXPIRED);
        } else {
            completePasswordChange();
        }
    }

    /*  Returns the first policy check the new password fails, or 0 if it passes all of them.
    |   1:  the password is shorter than the minimum length.
    |   Otherwise the enabled policy flags are checked in their configured order:
    |   2:  the password repeats the same character three times in a row.
    |   4:  the password has no uppercase letter.
    |   8:  the password has no lowercase letter.
    |   16: the password has no numeric digit.
    |   32: the password has no symbol.
    */
    private int checkPasswordPolicy() {
        // Reads the live field, so text edited after submitting is what gets checked.
        String tempKey = newPasswordField.getText().toString();
        passwordPolicyChecker = PasswordPolicyHandler.getInstance(context);
        // The order of these flags decides which failure is reported. With flags [4, 8] and
        // minimum 6, "abcdef" returns 4, while "abc" returns 1 before any flag is tested.
        Vector<Integer> passwordOptions = passwordPolicyChecker.getRandomnessFlags();

        minPasswordLength = passwordPolicyChecker.getPasswordLength();
        // A length equal to the minimum passes. Flag values other than 2, 4, 8, 16 and 32 are
        // skipped.
        if (tempKey.length() >= minPasswordLength) {
            for (int option : passwordOptions) {
                if (option == 2) {
                    // Matches any character followed by two copies of itself, so "xaaay" fails and
                    // "xaay" passes.
                    if (Pattern.compile("(.)\\1{2}").matcher(tempKey).find()) {
                        return 2;
                    }
                } else if (option == 4) {
                    if (!Pattern.compile("[A-Z]").matcher(tempKey).find()) {
                        return 4;
                    }
                } else if (option == 8) {
                    if (!Pattern.compile("[a-z]").matcher(tempKey).find()) {
                        return 8;
                    }
                } else if (option == 16) {
                    if (!Pattern.compile("[0-9]").matcher(tempKey).find()) {
                        return 16;
                    }
                } else if (option == 32) {
                    // Any character that is not an ASCII letter or digit counts as a symbol,
                    // including a space or "é".
                    if (!Pattern.compile("[^a-zA-Z0-9]").matcher(tempKey).find()) {
                        return 32;
                    }
                }
            }
        } else {
            return 1;
        }
        return 0;
    } // End of checkPasswordPolicy().

    private void completePasswordChange() {
        // UserStore receives an Encryption built from the KeyDatabase key.
        Encryption encr = new Encryption(KeyDatabase.getInstance(context).getKey());

        // Save the user with the new password.
        SeparatedPair user = new SeparatedPair();
        // The pair comes from AppState.password and AppState.filePath. Its label and address are
        // then both set to the new password kept in AppState.title.
        user.setPair(AppState.password, AppState.filePath);
        user.setLabel(AppState.title);
        user.setAddress(AppState.title);
        UserStore.getInstance(context, encr).saveUser(user);

        // Replaces the old password that changePassword stored in authToken.
        AppState.authToken = AppState.title;
        // BaseScreen.onCreate reloads deviceId only when it is empty, so this token is kept across
        // screens.
        AppState.deviceId = agentToken;

        // Save the new access token to the shared preferences.
        AppPreferences.setAccessToken(this, agentToken);

        // After a password change request, refresh the session; otherwise register the agent.
        if (!passwordChangeInProgress) {
            // First completion: re-register as listener, refresh the session, then set both flags
            // true so the next completePasswordChange call takes the registration branch.
            HttpInternalService.setNetConnectionListener(this);
            SessionHelper.refreshToken(context);
            passwordChangeInProgress = true;
            agentRegistrationPending = true;
        } else if (agentRegistrationPending) {
            AccessLogger.getInstance().logServer("Registering mobile agent...", "DEBUG: ");
            HttpInternalService.setNetConnectionListener(this);
            // Registration reports back as request 103, which handleRegistrationResult then
            // handles.
            SessionHelper.registerAgent(AppState.deviceId, context);
        }
    }

    // End of completePasswordChange().

    private void handleRegistrationResult(int status) {
        // Success opens the main activity in a new, cleared task, so back does not return to this
        // screen.
        if (status == 200) {
            // Create a new Activity.
            Intent userInitScreen = new Intent(this, NavDrawerMainActivity.class);
            userInitScreen.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(userInitScreen);
        } else {
            // Logs the failure, then maps 400, 401, 403 and 500 to their messages. Any other
            // status shows the 701 message.
            AccessLogger.getInstance().logServer("Failed in registering agent.", "INFO: ");
            if (status == 400) {
                showErrorMessage(R.string.HTTP_STATUS_CODE_400);
            } else if (status == 401) {
                showErrorMessage(R.string.HTTP_STATUS_CODE_401);
            } else if (status == 403) {
                showErrorMessage(R.string.HTTP_STATUS_CODE_403);
            } else if (status == 500) {
                showErrorMessage(R.string.HTTP_STATUS_CODE_500);
            } else {
                showErrorMessage(R.string.HTTP_STATUS_CODE_701);
            }
        }
    } // End of handleRegistrationResult().

}
