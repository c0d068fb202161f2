/*
 * Edits a device's custom fields, location and description. onCreate resolves the session user's
 * role and binds the fields, hiding the three custom fields from customers. It then builds
 * OtherDetailsPresenter and has it read the intent extras. The presenter fills the screen through
 * the ItemDetailView setters and reads it back through the getters when save is tapped; clear then
 * returns result code 1 and closes. Interface methods map onto fields by position, not by their
 * names, as noted at each one.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.presenter.OtherDetailsPresenter;
import com.galmerio.kfs.client.view.ItemDetailView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

/**
 *
 * Allows user to add or edit custom field information assigned to a device
 *
 */
public class EditDeviceOtherDetailsActivity extends PermissionActivity implements ItemDetailView {
    TextInputEditText customField1Edit, customField2Edit, customField3Edit, locationEdit, descriptionEdit;
    TextInputLayout customField1Layout, customField2Layout, customField3Layout;

    OtherDetailsPresenter presenter;

    /**
     * Read once in onCreate before initViews, since initViews decides from it whether to hide the
     * custom fields.
     */
    UserRole userRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermissionHelperWithLayout(this, R.layout.activity_edit_details);
        if (hasRequiredPermissions()) {
            setupActionBar();
            // Must precede initViews, which reads userRole.
            userRole = SessionHelper.getUserRole(SessionHelper.getInstance().getSessionAccount(this).getRoleSetting());
            initViews();
            // Runs after initViews because the presenter is created there and the setters it calls
            // need the bound fields.
            presenter.readArguments(getIntent().getExtras());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.id_save:
                presenter.saveDetails();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.DEVICE_DETAILS_EDIT_DETAILS);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void initViews() {
        customField1Edit = findViewById(R.id.custom_field_1);
        customField2Edit = findViewById(R.id.custom_field_2);
        customField3Edit = findViewById(R.id.custom_field_3);
        descriptionEdit = findViewById(R.id.description);
        locationEdit = findViewById(R.id.location);

        // For customers only the container layouts are hidden; the edit fields are still bound,
        // filled and read back, so the getters still return their text.
        if (userRole == UserRole.CUSTOMER) {
            customField1Layout = findViewById(R.id.input_custom_field_1);
            customField2Layout = findViewById(R.id.input_custom_field_2);
            customField3Layout = findViewById(R.id.input_custom_field_3);
            customField1Layout.setVisibility(View.GONE);
            customField2Layout.setVisibility(View.GONE);
            customField3Layout.setVisibility(View.GONE);
        }

        presenter = new OtherDetailsPresenter(this, this);
    }

    @Override
    public void setName(String name) {
        // setName, setPath and setSize fill the text of custom fields 1, 2 and 3 respectively.
        customField1Edit.setText(name);
    }

    @Override
    public void setPath(String path) {
        customField2Edit.setText(path);
    }

    @Override
    public void setSize(String size) {
        customField3Edit.setText(size);
    }

    @Override
    public void setDate(String date) {
        // setDate, setOwner and setType set hints, not text, on custom fields 1, 2 and 3.
        customField1Edit.setHint(date);
    }

    @Override
    public void setOwner(String owner) {
        customField2Edit.setHint(owner);
    }

    @Override
    public void setType(String type) {
        customField3Edit.setHint(type);
    }

    @Override
    public void setTag(String tag) {
        // setTag fills the description field and setNote fills the location field.
        descriptionEdit.setText(tag);
    }

    @Override
    public void setNote(String note) {
        locationEdit.setText(note);
    }

    @Override
    public void clear() {
        setResult(1);
        finish();
    }

    @Override
    public String getName() {
        return customField1Edit.getText().toString();
    }

    @Override
    public String getPath() {
        return customField2Edit.getText().toString();
    }

    @Override
    public String getSize() {
        return customField3Edit.getText().toString();
    }

    @Override
    public String getOwner() {
        // getOwner returns the description and getType returns the location, mirroring setTag and
        // setNote.
        return descriptionEdit.getText().toString();
    }

    @Override
    public String getType() {
        return locationEdit.getText().toString();
    }

    @Override
    public void setSource(String s) {
        // Used by the presenter to report a message; with LENGTH_INDEFINITE it is not dismissed on
        // a timer, and the OK listener itself does nothing.
        SnackBar.createSnackBar(this, s, getString(R.string.OK_BUTTON), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, ContextCompat.getColor(this, R.color.app_accent_color), Snackbar.LENGTH_INDEFINITE).show();
    }

    @Override
    public void hideLoadingDialog() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showLoadingDialog() {
        Dialog.showProgressDialog(this, "");
    }
}
