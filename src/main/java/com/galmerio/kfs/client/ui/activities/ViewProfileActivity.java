/*
 * Shows a user profile. UserProfilePresenter loads it on creation and pushes each field through
 * the FileInfoView callbacks, which write text views, show or dismiss the progress dialog, or show
 * a snackbar. The options menu opens EditProfileActivity for a result with request code 1, and a
 * matching result code reloads the profile. viewPermissions passes the account codes held by
 * SessionHelper to ViewUserPermissionActivity.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.presenter.UserProfilePresenter;
import com.galmerio.kfs.client.view.FileInfoView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

public class ViewProfileActivity extends PermissionActivity implements FileInfoView {

    private UserProfilePresenter presenter;

    private TextView fullNameView;

    private TextView userRoleView;

    private TextView notificationView;

    private TextView firstNameView;

    private TextView lastNameView;

    private TextView emailView;

    private TextView descriptionView;
    private ToolbarHelper toolbarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_view_profile);
        // When permissions are missing, neither views nor presenter are created, so later
        // presenter calls would fail.
        if(hasRequiredPermissions()) {
            initViews();
            setupActionBar();
            // The presenter receives the application context, not the activity.
            presenter = new UserProfilePresenter(this, getApplicationContext() );
            presenter.loadProfile();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through onBackPressed rather than finish, so the RESULT_OK result is also
                // set when leaving via home.
                onBackPressed();
                return true;

            case R.id.id_edit_profile:
                Intent intent = new Intent(this, EditProfileActivity.class);
                // Request code 1 is the value onActivityResult checks before reloading.
                startActivityForResult(intent,1);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reports RESULT_OK to the caller before going back
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * When the edit screen returns result code 1 the profile is reloaded
     * @param requestCode - Code for request
     * @param resultCode - Result code
     * @param data - result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 equals Android's RESULT_FIRST_USER. A RESULT_OK (-1) or cancelled (0)
        // return leaves the shown profile as it is.
        if(requestCode == 1 && resultCode == 1) {
            presenter.loadProfile();
        }
    }

    public void initViews() {
        fullNameView = (TextView) findViewById(R.id.tv_full_name);
        userRoleView = (TextView) findViewById(R.id.tv_user_role);
        notificationView = (TextView) findViewById(R.id.tv_notification_value);
        firstNameView = (TextView) findViewById(R.id.tv_fname_value);
        lastNameView = (TextView) findViewById(R.id.tv_lname_value);
        emailView = (TextView) findViewById(R.id.tv_email_value);
        descriptionView = (TextView) findViewById(R.id.tv_description_value);
    }

    public void setupActionBar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.PROFILE_VIEW));
    }

    /**
     * Takes a View so it can act as a click handler; the view itself is unused. The extra key must
     * match the one ViewUserPermissionActivity reads with getIntArrayExtra.
     */
    public void viewPermissions(View view) {
        int[] permissionsGranted = SessionHelper.getInstance().getAccountCodes(this);
        Intent intent = new Intent(this, ViewUserPermissionActivity.class);
        intent.putExtra("KEY_LIST_PERMISSION_GRANTED", permissionsGranted);
        startActivity(intent);
    }

    public void setTextValue(TextView view, String value) {
        view.setText(value);
    }

    @Override
    public void showName(String value) {
        setTextValue(fullNameView, value);
    }

    /**
     * The target is the view in each body; for example showSize fills the user role and showDate
     * fills the notification value.
     */
    @Override
    public void showSize(String value) {
        setTextValue(userRoleView, value);
    }

    @Override
    public void showDate(String value) {
        setTextValue(notificationView, value);
    }

    @Override
    public void showOwner(String value) {
        setTextValue(firstNameView, value);
    }

    @Override
    public void showType(String value) {
        setTextValue(lastNameView, value);
    }

    @Override
    public void showPath(String value) {
        setTextValue(emailView, value);
    }

    @Override
    public void showHint(String value) {
        setTextValue(descriptionView, value);
    }

    /**
     * Opens the progress dialog with an empty message. showEmpty dismisses it.
     */
    @Override
    public void clear() {
        Dialog.showProgressDialog(this,"");
    }


    /**
     * Displays the message in a snackbar with an OK action that does nothing when tapped.
     */
    @Override
    public void showStatus(String  message) {
        SnackBar.createSnackBar(this, message, getString(R.string.OK_BUTTON), new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {}
        }, ContextCompat.getColor(this, R.color.app_accent_color), -2).show();
    }

    @Override
    public void showEmpty() {
        com.galmerio.kfs.ui.components.Dialog.dismissProgressDialog();
    }

}
