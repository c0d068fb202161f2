/*
 * Presents the sign-in form: server URL, user name and password fields, plus a region spinner,
 * with a LoginPresenter doing the checks and requests. One shared text watcher sends all three
 * field values to the presenter after every edit. The presenter answers through IndexedTitleView
 * callbacks that enable the login button, show or hide the URL input, fill in the URL, report
 * messages, and move on to the splash or change-password screen. A region chosen by the user, or
 * picked at start from the saved base URL, is forwarded as its display text. A password assistance
 * dialog is built once and reused.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.IdentifierRequest;
import com.galmerio.kfs.client.model.LoginRequest;
import com.galmerio.kfs.client.presenter.LoginPresenter;
import com.galmerio.kfs.client.view.IndexedTitleView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.util.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends PermissionActivity
        implements
        AdapterView.OnItemSelectedListener,
        IndexedTitleView {

    /**
     * Created in initViews, so it stays null when permissions are missing.
     */
    private LoginPresenter presenter;

    private EditText serverUrlField;
    private EditText userNameField;
    private EditText passwordField;

    /**
     * These are the last values read from the three fields. The watcher, onResume, loginUser and
     * the assistance dialog refresh them before use.
     */
    private String serverUrl;
    private String userName;
    private String password;
    /**
     * Built once by createPasswordAssistanceDialog and reused for every show.
     */
    private AlertDialog passwordAssistanceDialog;
    private AppCompatSpinner regionSpinner;
    /**
     * Region names from the list_region string array, kept in array order; spinner positions index
     * into this list.
     */
    private List<String> regions;
    private ImageView towerIcon;
    private Button loginButton;
    private TextInputLayout urlInputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the required permissions initViews is skipped, leaving every view field and the
        // presenter null.
        initPermissionHelperWithLayout(this, R.layout.client_layout_user_login);

        if (hasRequiredPermissions()) {
            initViews();
        }

    }

    public void initViews() {
        urlInputLayout = (TextInputLayout) findViewById(R.id.input_layout_txtUrl);
        towerIcon = (ImageView) findViewById(R.id.iv_desktop_tower);
        serverUrlField = (EditText) findViewById(R.id.editTextServerUrl);
        userNameField = (EditText) findViewById(R.id.editTextUserName);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        ImageView personContent = (ImageView) findViewById(R.id.iv_person);
        ImageView lockContent = (ImageView) findViewById(R.id.iv_lock);
        loginButton = (Button) findViewById(R.id.buttonLogin);
        // The presenter gets the application context rather than the activity, alongside this
        // view.
        presenter = new LoginPresenter(this, getApplicationContext());


        regionSpinner = (AppCompatSpinner) findViewById(R.id.spinner_region);
        // Regions must be loaded before the adapter is built, since createRegionAdapter wraps this
        // list.
        loadRegions();

        ArrayAdapter<String> spinnerArrayAdapter = createRegionAdapter();
        regionSpinner.setAdapter(spinnerArrayAdapter);
        regionSpinner.setOnItemSelectedListener(this);

        // A single watcher instance is shared by all three fields. Whichever field changes, it
        // re-reads all of them, so the presenter always checks the complete current form.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                serverUrl = serverUrlField.getText().toString();
                userName = userNameField.getText().toString();
                password = passwordField.getText().toString();
                presenter.checkFieldsFilled(serverUrl, userName, password);
            }
        };

        // Runs before the watchers are attached, so text put into the fields during this call does
        // not reach checkFieldsFilled. onResume, which follows onCreate, performs that check.
        selectRegionFromSavedUrl();

        serverUrlField.addTextChangedListener(watcher);
        userNameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);

        // Each field tints only its own icon, through the presenter, when it gains or loses focus.
        bindFocusIcon(serverUrlField, towerIcon);
        bindFocusIcon(userNameField, personContent);
        bindFocusIcon(passwordField, lockContent);


        // Built here because showPasswordAssistanceDialog calls show() with no null check.
        createPasswordAssistanceDialog();
    }

    private void selectRegionFromSavedUrl() {
        String urlFromFile = AppPreferences.getKfsBaseUrl(this);

        // An empty saved URL, or the registration default, leaves the spinner at its initial
        // position and skips applyRegion.
        if (urlFromFile.isEmpty() || urlFromFile.equals(getString(R.string.AGENT_REGISTRATION_SERVER_URL_DEFAULT))) {
            return;
        }

        String baseUrl = AppPreferences.getKfsBaseUrl(this);
        String apacBaseUrl = "https://www.service.example";
        String emeaBaseUrl = "https://eu.service.example";
        String naBaseUrl = "https://us.service.example";
        // Exact string matches map the saved URL to a spinner position: the three known URLs give
        // 0, 1 and 2, and anything else gives 3. For example, the second URL selects position 1.
        // This relies on list_region holding at least four entries in that order.
        if (baseUrl.equals(apacBaseUrl)) {
            regionSpinner.setSelection(0);
        } else if (baseUrl.equals(emeaBaseUrl)) {
            regionSpinner.setSelection(1);
        } else if (baseUrl.equals(naBaseUrl)) {
            regionSpinner.setSelection(2);
        } else {
            regionSpinner.setSelection(3);
        }

        // The presenter receives the region's display text, not its position or the URL.
        presenter.applyRegion(regionSpinner.getSelectedItem().toString());

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This guard mirrors onCreate, because the fields exist only if initViews ran. The check
        // runs on every return to the foreground, after the cookie store is cleared.
        if (hasRequiredPermissions()) {
            serverUrl = serverUrlField.getText().toString();
            userName = userNameField.getText().toString();
            password = passwordField.getText().toString();

            AppPreferences.getKfsCookies(getApplicationContext()).clear();

            presenter.checkFieldsFilled(serverUrl, userName, password);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also ends the activities below this one in the task that share its
        // affinity, so back from login leaves the app's screens.
        finishAffinity();
    }

    public ArrayAdapter<String> createRegionAdapter() {
        // The closed spinner uses the app's item layout and the drop-down uses the platform's
        // standard one. Both show the region strings as they are.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.client_layout_tv_spinner_item, regions);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return spinnerArrayAdapter;
    }

    private void loadRegions() {
        regions = new ArrayList<>();
        String[] regionArray = getResources().getStringArray(R.array.list_region);
        regions.addAll(Arrays.asList(regionArray));
    }

    /**
     * contentDrawable is final so the anonymous listener can capture it. Each call installs one
     * listener on one field.
     */
    private void bindFocusIcon(EditText inputField, final ImageView contentDrawable) {
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view,
                                      boolean isFocused) {
                presenter.setAccentTint(contentDrawable, isFocused);
            }
        });
    }

    /**
     * This has the signature of a layout click handler. The fields are read fresh at tap time
     * rather than relying on the cached copies.
     */
    public void loginUser(View view) {

        serverUrl = serverUrlField.getText().toString();
        userName = userNameField.getText().toString();
        password = passwordField.getText().toString();

        AppState.password = userName;
        AppState.authToken = password;

        // Only the user name and password go into the request. The server URL is passed separately
        // to the presenter.
        LoginRequest request = new LoginRequest(userName, password);
        presenter.login(request, serverUrl);
    }

    public void loginPasswordAssistance(View view) {
        showPasswordAssistanceDialog();
    }

    public void createPasswordAssistanceDialog() {
        // The null check makes repeat calls do nothing, so the dialog and its input view are built
        // only once.
        if (passwordAssistanceDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.client_layout_password_assistance,
                    null);
            final EditText assistanceInput = (EditText) dialogView
                    .findViewById(R.id.edit_text_pwd_assistance_value);

            passwordAssistanceDialog = Dialog.createDialogForView(
                    this,
                    dialogView,
                    null,
                    getString(R.string.BUTTON_SUBMIT),
                    getString(R.string.CANCEL_BUTTON),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Submit reads the server URL at that moment, so a URL changed after
                            // the dialog was built is still used. The input is then cleared, so
                            // the next opening starts empty.
                            String identifier = assistanceInput.getText().toString();
                            serverUrl = serverUrlField.getText().toString();
                            IdentifierRequest request = new IdentifierRequest(identifier);
                            presenter.requestPasswordAssistance(request, serverUrl);
                            assistanceInput.setText("");
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel clears the input as well, then dismisses the dialog
                            // explicitly.
                            assistanceInput.setText("");
                            passwordAssistanceDialog.dismiss();
                        }
                    }
            );
        }
    }

    @Override
    public void showProgress() {
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void dismissProgress() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void setTitle(String title) {
        // Presenter messages appear in a snackbar whose OK action has a listener with an empty
        // body.
        SnackBar.createSnackBar(this, title, getString(R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },
                ContextCompat.getColor(this, R.color.app_accent_color), -2).show();
    }

    @Override
    public void setEnabled(boolean state) {
        // Whether login is allowed is decided by the presenter; this method only applies the flag.
        loginButton.setEnabled(state);
    }

    @Override
    public void onRefresh() {
        // Hands off to the splash screen and finishes, so back will not return to login.
        Intent intent = new Intent(this, SplashScreenActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClose() {
        Intent intent = new Intent(this, ChangeUserPasswordActivity.class);
        // The change-password screen receives KEY_LOGIN_TEMPORARY set to true. Login then
        // finishes, so it is not left underneath.
        intent.putExtra("KEY_LOGIN_TEMPORARY", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void setIndex(int visible) {
        // Takes a View visibility constant, such as View.GONE, and applies it to the whole URL
        // input layout.
        urlInputLayout.setVisibility(visible);
    }

    @Override
    public void setCount(int visible) {
        towerIcon.setVisibility(visible);
    }

    @Override
    public void setSubtitle(String subtitle) {
        // Once the watchers are attached, setting this text fires afterTextChanged, so the form is
        // re-checked.
        serverUrlField.setText(subtitle);
    }

    @Override
    public String getServerUrl() {
        // Reads the field directly rather than the cached serverUrl, which may be stale.
        return serverUrlField.getText().toString();
    }

    public void showPasswordAssistanceDialog() {
        passwordAssistanceDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Fires for user choices and for setSelection changes, forwarding the selected item's
        // text.
        String region = parent.getItemAtPosition(position).toString();
        presenter.applyRegion(region);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
