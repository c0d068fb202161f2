/*
 * Lets the signed-in user change their password. Three fields feed ChangePasswordPresenter through
 * the ControlPanelView getters, and every edit in any of them asks the presenter to re-check
 * whether the change button may be enabled. The button's click handler changePassword submits the
 * change. The presenter then drives the progress dialog, messages and navigation through the
 * callbacks below. Whether the login is temporary comes from the launching intent and is fixed
 * when the presenter is built.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.ChangePasswordPresenter;
import com.galmerio.kfs.client.view.ControlPanelView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

/**
 *
 * Allows user to update password associated with their service credentials
 *
 */

public class ChangeUserPasswordActivity extends PermissionActivity implements ControlPanelView {

    private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;

    private Button changeButton;

    private ChangePasswordPresenter presenter;

    /**
     * Stays false when the intent carries no extras; it must be set before initViews, which passes
     * it into the presenter.
     */
    boolean isTemporaryLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermissionHelperWithLayout(this, R.layout.client_layout_change_user_password);
        if (hasRequiredPermissions()) {
            final Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                isTemporaryLogin = bundle.getBoolean("KEY_LOGIN_TEMPORARY");
            }

            initViews();
        }
    }

    public void initViews() {
        oldPasswordEdit = findViewById(R.id.edit_text_old_pwd);
        newPasswordEdit = findViewById(R.id.edit_text_new_pwd);
        confirmPasswordEdit = findViewById(R.id.edit_text_confirm_pwd);
        changeButton = findViewById(R.id.button_change_pwd);

        this.presenter = new ChangePasswordPresenter(this, getApplicationContext(), isTemporaryLogin);

        // One watcher is shared by all three fields, so editing any of them triggers the same
        // re-check.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                presenter.updateSubmitEnabled();
            }
        };
        oldPasswordEdit.addTextChangedListener(textWatcher);
        newPasswordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);
    }

    public void changePassword(View v) {
        presenter.submitPasswordChange();
    }

    @Override
    public void showTitle(String title) {
        SnackBar.createSnackBar(this, title, getString(R.string.OK_BUTTON), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }, ContextCompat.getColor(this, R.color.app_accent_color), Snackbar.LENGTH_INDEFINITE).show();
    }

    @Override
    public void dismiss() {
        // Shows the progress dialog; showLoading below hides it.
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void showLoading() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public String getNewPassword() {
        // Returned untrimmed, as are the old and confirmation values, so spaces count as password
        // characters.
        return newPasswordEdit.getText().toString();
    }

    @Override
    public String getSubtitle() {
        // Supplies the current (old) password to the presenter.
        return oldPasswordEdit.getText().toString();
    }

    @Override
    public String getHint() {
        // Supplies the confirmation entry that the presenter compares against.
        return confirmPasswordEdit.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        changeButton.setEnabled(enabled);
    }

    @Override
    public void openIntent(Intent intent) {
        // The screen closes right after starting the next activity, so it is not left on the back
        // stack.
        startActivity(intent);
        refresh();
    }

    @Override
    public void refresh() {
        finish();
    }
}
