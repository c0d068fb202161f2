/*
 * Shows the user's profile in an editable form and serves as the view for UserProfilePresenter2.
 * The presenter is given this activity and fills the header labels, the notification switch and
 * four text fields through the setters. The getters return the current field contents. The layout,
 * views and presenter are created only when the permission check in onCreate passes. A finished
 * save closes the screen with RESULT_FIRST_USER, while the close button finishes with the default
 * result.
 */
package com.galmerio.kfs.client.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.UserProfilePresenter2;
import com.galmerio.kfs.client.view.CheckableView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

public class EditProfileActivity extends PermissionActivity implements CheckableView {

    /**
     * Created only inside the permission branch of onCreate, so it stays null when
     * hasRequiredPermissions returns false.
     */
    private UserProfilePresenter2 profileController;
    private ToolbarHelper activityPresenter;
    private TextView fullNameView;
    private TextView roleView;
    private SwitchCompat notificationsSwitch;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText descriptionField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission helper receives the same layout before the check. The content view, views
        // and presenter below are built only when the check succeeds.
        this.initPermissionHelperWithLayout(this, R.layout.client_layout_edit_profile);

        if (hasRequiredPermissions()) {
            // Order matters here: findViewById searches the layout set here, so bindViews must
            // follow it. bindViews must also run before populateView, because the setters
            // dereference the bound fields.
            setContentView(R.layout.client_layout_edit_profile);
            bindViews();
            initActionBar();
            profileController = new UserProfilePresenter2(this, getApplicationContext());
            profileController.populateView();
        }
    }

    public void initActionBar() {
        // The toolbar is set up through ToolbarHelper before the action bar is configured; the
        // result is kept in a field and is not used again in this class.
        activityPresenter = new ToolbarHelper(this);
        activityPresenter.setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.PROFILE_EDIT);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
    }

    public void bindViews() {
        // Each lookup is cast directly, so an id missing from the layout gives a null field and
        // fails only later, in the setter that uses it.
        fullNameView = (TextView) findViewById(R.id.tv_full_name);
        roleView = (TextView) findViewById(R.id.tv_user_role);
        notificationsSwitch = (SwitchCompat) findViewById(R.id.sc_notifications);
        firstNameField = (EditText) findViewById(R.id.edit_text_fname);
        lastNameField = (EditText) findViewById(R.id.edit_text_lname);
        emailField = (EditText) findViewById(R.id.edit_text_email);
        descriptionField = (EditText) findViewById(R.id.edit_text_description);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the save item handled in onOptionsItemSelected, then
        // returns the superclass result.
        this.getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                // Closing through the home button discards edits; no result is set here, so the
                // caller gets the default RESULT_CANCELED unless a result was set earlier.
                finish();
                return true;
            case R.id.id_save_profile:
                // The save is handed to the presenter and the activity stays open; it closes only
                // when onProfileSaved is called.
                profileController.saveProfile();
                return true;
            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    @Override
    public void showProgress() {
        // Shows a progress dialog with an empty message; hideProgress dismisses it.
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void hideProgress() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showMessage(String error) {
        // Shows a snackbar with the error text, an OK action and the app accent color; the
        // action's listener is empty and does nothing itself.
        SnackBar.createSnackBar(this, error, this.getString(R.string.OK_BUTTON), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }, ContextCompat.getColor(this, R.color.app_accent_color), -2).show();
    }

    @Override
    public void onProfileSaved() {
        // RESULT_FIRST_USER lets the caller tell a completed save apart from a close through the
        // home button.
        setResult(Activity.RESULT_FIRST_USER);
        this.finish();
    }

    @Override
    public void setFullName(String fullName) {
        fullNameView.setText(fullName);
    }

    @Override
    public void setUserRole(String role) {
        roleView.setText(role);
    }

    @Override
    public void setChecked(boolean receiveNotifications) {
        // setChecked and isChecked map the CheckableView checked state onto the notifications
        // switch.
        notificationsSwitch.setChecked(receiveNotifications);
    }

    @Override
    public boolean isChecked() {
        return notificationsSwitch.isChecked();
    }

    @Override
    public void setFirstName(String firstName) {
        firstNameField.setText(firstName);
    }

    @Override
    public String getFirstName() {
        // Each getter reads the field text at call time, so it returns the user's latest edits and
        // not the value first passed to the setter.
        return firstNameField.getText().toString();
    }

    @Override
    public void setLastName(String lastName) {
        lastNameField.setText(lastName);
    }

    @Override
    public String getLastName() {
        return lastNameField.getText().toString();
    }

    @Override
    public void setEmail(String email) {
        emailField.setText(email);
    }

    @Override
    public String getEmail() {
        return emailField.getText().toString();
    }

    @Override
    public void setDescription(String description) {
        descriptionField.setText(description);
    }

    @Override
    public String getDescription() {
        return descriptionField.getText().toString();
    }
}
