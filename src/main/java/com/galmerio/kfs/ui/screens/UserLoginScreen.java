/*
 * Collects a server URL, user name, password and access code, and enables the register button only
 * when all four are non-blank. Pressing it stores the values in AppState and raises a wait event.
 * onCreate skips all setup until permissions are granted; onResume then either recomputes the
 * button state or restarts the activity when AppState has no context. The outcome returns through
 * taskEvent, which for two codes replaces this screen with NavDrawerMainActivity in a fresh task.
 * Focus changes on three of the fields tint the matching icon.
 */
package com.galmerio.kfs.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskListener;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.util.AppPreferences;

public class UserLoginScreen extends BaseScreen implements TaskListener {

    protected Context context;
    ImageView towerIcon;
    ImageView personIcon;
    ImageView lockIcon;
    EditText urlField;
    EditText usernameField;
    EditText passwordField;
    EditText accessCodeField;
    Button registerButton;
    String separator = ":";

    static {
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the check below, so it happens even when the rest of setup stops early.
        setPermissionManager(this);

        // Nothing more to set up until all required permissions are granted
        if (!allRequiredPermissionsGranted()) {
            // Returning here leaves every view field null; onResume repeats the permission check
            // before touching them.
            return;
        }

        setContentView(R.layout.layout_agent_registration);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        context = this;
        // Must come before the KeyDatabase and ConnectionDataDatabase lookups below, which are
        // given AppState.appContext.
        AppState.appContext = this;

        urlField = (EditText) findViewById(R.id.txtUrl);
        usernameField = (EditText) findViewById(R.id.txtUsername);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        accessCodeField = (EditText) findViewById(R.id.txtAccessCode);

        towerIcon = (ImageView) findViewById(R.id.iv_desktop_tower);
        personIcon = (ImageView) findViewById(R.id.iv_person);
        lockIcon = (ImageView) findViewById(R.id.iv_lock);

        registerButton = (Button) findViewById(R.id.btnRegister);

        // One watcher shared by all four fields rechecks every field whichever one changed. Each
        // value is trimmed, so a password of only spaces keeps the button disabled.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String url = urlField.getText().toString();
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                String registrationCode = accessCodeField.getText().toString();

                if (url.trim().length() > 0
                        && username.trim().length() > 0
                        && password.trim().length() > 0
                        && registrationCode.trim().length() > 0)
                    registerButton.setEnabled(true);
                else
                    registerButton.setEnabled(false);
            }
        };

        urlField.addTextChangedListener(textWatcher);
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        accessCodeField.addTextChangedListener(textWatcher);

        // Indexes 1, 2 and 3 select the tower, person and lock icons in tintIcon; the access code
        // field has no icon.
        bindFocusListener(urlField, 1);
        bindFocusListener(usernameField, 2);
        bindFocusListener(passwordField, 3);

        // The key from KeyDatabase builds the Encryption handed to the connection store. A stored
        // server URL takes precedence over the default resource string.
        Encryption encryption = new Encryption(KeyDatabase.getInstance(AppState.appContext).getKey());

        ServerConfig configData = ConnectionDataDatabase.getInstance(AppState.appContext, encryption).load();

        if (configData != null) {
            urlField.setText(configData.getServerUrl());
        } else {
            urlField.setText(R.string.AGENT_REGISTRATION_SERVER_URL_DEFAULT);
        }

        // Any non-null extras bundle triggers the prefill, after which focus moves to the access
        // code field.
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            usernameField.setText(AppState.password);
            passwordField.setText(b.getString("password"));
            urlField.setText(AppState.username);
            accessCodeField.requestFocus();
        }

        // Focus listeners fire only on changes, so the starting tint is set from the current focus
        // state.
        tintIcon(urlField.hasFocus(), 1);
        tintIcon(usernameField.hasFocus(), 2);
        tintIcon(passwordField.hasFocus(), 3);

        setTitle("");

    }

    private void bindFocusListener(EditText field, final int index) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                tintIcon(hasFocus, index);
            }
        });
    }

    /**
     * An index outside 1 to 3 changes no icon.
     */
    private void tintIcon(boolean hasFocus, int index) {
        if (hasFocus) {
            if (index == 1) {
                towerIcon.setColorFilter(ContextCompat.getColor(context, R.color.app_accent_color));
            } else if (index == 2) {
                personIcon.setColorFilter(ContextCompat.getColor(context, R.color.app_accent_color));
            } else if (index == 3) {
                lockIcon.setColorFilter(ContextCompat.getColor(context, R.color.app_accent_color));
            }
        } else {
            if (index == 1) {
                towerIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_600));
            } else if (index == 2) {
                personIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_600));
            } else if (index == 3) {
                lockIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_600));
            }
        }
    }

    public void registerAgent(View view) {
        // Returns at once while the button is disabled, that is, while any field is blank by the
        // watcher's rule.
        if (!registerButton.isEnabled()) return;
        AppState.appContext = this;
        AppState.setCurrentDialog(this);
        AppState.setDialogListener((TaskResultListener) MainScreenController.refreshDeviceStatus());
        AppState.updateAvailable = true;
        AppState.username = ((EditText) findViewById(R.id.txtUrl))
                .getText().toString();
        AppState.password = ((EditText) findViewById(R.id.txtUsername))
                .getText().toString();
        AppState.filePath = ((EditText) findViewById(R.id.txtAccessCode))
                .getText().toString();
        AppState.authToken = ((EditText) findViewById(R.id.txtPassword))
                .getText().toString();
        AppState.syncEnabled = true;
        // Raises a TaskEvent with code 6 and the logging-in wait message; the result arrives later
        // through taskEvent.
        notifyPopupEvent(new TaskEvent(6, getString(R.string.USER_LOGIN_MESSAGE_WAIT_LOGGING_IN)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the button state with the same trimmed non-blank rule, since field contents
        // may have changed while the activity was away.
        if (allRequiredPermissionsGranted() && AppState.appContext != null && urlField != null) {

            AppState.appContext = this;
            AppState.firstRun = false;
            // Resets the isGetServerInfoCalled flag to false on every resume.
            AppPreferences.setStateServerEnvironment(this, "isGetServerInfoCalled", false);
            String urlText = urlField.getText().toString();
            String usernameText = usernameField.getText().toString();
            String passwordText = passwordField.getText().toString();
            String accessCodeText = accessCodeField.getText().toString();

            if (urlText.trim().length() > 0
                    && usernameText.trim().length() > 0
                    && passwordText.trim().length() > 0
                    && accessCodeText.trim().length() > 0)
                registerButton.setEnabled(true);
            else
                registerButton.setEnabled(false);
        } else if (allRequiredPermissionsGranted() && (AppState.appContext == null || urlField == null)) {
            // With permissions granted but no AppState context or no views set up, the activity
            // finishes and restarts with its own intent so that onCreate runs in full.
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (MainScreenController.passwordExpiredDialog != null
                    && MainScreenController.passwordExpiredDialog.isShowing()) {
                // The dialog's context is unwrapped to its base context to reach the owning
                // activity. Dismissal is skipped when that activity is finishing or, where the
                // check exists, destroyed.
                Context context = ((ContextWrapper) MainScreenController.passwordExpiredDialog
                        .getContext()).getBaseContext();
                if (context instanceof Activity) {
                    // Activity.isDestroyed exists only from API 17, so older versions check
                    // isFinishing alone.
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (!((Activity) context).isFinishing()
                                && !((Activity) context).isDestroyed()) {
                            MainScreenController.passwordExpiredDialog.dismiss();
                        }
                    } else {
                        if (!((Activity) context).isFinishing()) {
                            MainScreenController.passwordExpiredDialog.dismiss();
                        }
                    }
                } else
                    MainScreenController.passwordExpiredDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The static reference is cleared in every case, even when dismissal threw.
            MainScreenController.passwordExpiredDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the wait popup through MainScreenController before the activity goes away.
        MainScreenController.refreshDeviceStatus().dismissWaitPopup();
        super.onDestroy();
    }

    @Override
    public void taskEvent(TaskEvent event) {
        int code = event.getCode();

        switch (code) {
            case 46:
            // Codes 46 and 7 are handled identically; any other code is ignored.
            case 7: {
                try {
                    // Blocks the calling thread for one second before switching screens.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
                Intent intent = new Intent(this, NavDrawerMainActivity.class);
                // NEW_TASK with CLEAR_TASK starts NavDrawerMainActivity as the only activity in a
                // fresh task, so going back does not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;

            }
        }
    }
}
