/*
 * Edits the description of a task snapshot. On creation SnapshotDescriptionPresenter loads the current text
 * and hands it back through showMessage, which fills the field. The activity watches its own field
 * and rebuilds the options menu after each change, and onPrepareOptionsMenu enables save only
 * while the field is not empty. Save sends the raw text to the presenter, which reports through
 * the loading-dialog and showTitle callbacks. onRefresh then returns result code 2 and closes the
 * screen.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.SnapshotDescriptionPresenter;
import com.galmerio.kfs.client.view.SimpleStatusView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

/**
 *
 * Allows user to add or edit description for task snapshot
 *
 */

public class EditDescriptionActivity extends PermissionActivity implements TextWatcher, SimpleStatusView {
    private TextInputEditText descriptionEdit;
    private SnapshotDescriptionPresenter presenter;
    private ToolbarHelper actionBarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermissionHelperWithLayout(this, R.layout.client_layout_edit_description);
        if (hasRequiredPermissions()) {
            setupActionBar();
            initViews();
        }
    }

    public void setupActionBar() {
        actionBarHelper = new ToolbarHelper(this);
        actionBarHelper.setupToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.TASK_SNAPSHOTS_EDIT_DESC);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }


    public void initViews() {
        descriptionEdit = findViewById(R.id.edit_text_description);
        // The presenter needs the field, so it is built after descriptionEdit is found and before
        // the description is loaded.
        presenter = new SnapshotDescriptionPresenter(this, this);

        descriptionEdit.addTextChangedListener(this);

        // The loaded text goes through showMessage into the field, which fires afterTextChanged
        // and so enables save if the text is non-empty.
        presenter.loadSnapshotDescription();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                // The text is sent untrimmed, exactly as typed.
                this.presenter.updateSnapshotDescription(descriptionEdit.getText().toString());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Only the length is checked, so a description of a single space still enables save.
        if (descriptionEdit != null && descriptionEdit.getText().length() > 0) {
            menu.findItem(R.id.menu_save).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_save).setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Forces onPrepareOptionsMenu to run again so the save button follows the field contents.
        invalidateOptionsMenu();

    }

    @Override
    public void showMessage(String description) {
        descriptionEdit.setText(description);
    }

    @Override
    public void showLoadingDialog() {
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void hideLoadingDialog() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showTitle(String title) {
        SnackBar.createSnackBar(this, title, getString(R.string.OK_BUTTON), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, ContextCompat.getColor(this, R.color.app_accent_color), Snackbar.LENGTH_INDEFINITE).show();
    }

    @Override
    public void onRefresh() {
        // Result code 2 is handed back to the caller before the screen closes.
        setResult(2);
        finish();
    }
}
