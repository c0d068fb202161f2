/*
 * Collects a category and a description for a note on the item whose id arrives as the "KEY_ID"
 * extra, and hands them to NotePresenter, which reads them back through the FileDialogView
 * getters. Typing in the category field asks the presenter to validate it. The presenter answers
 * through showMessage, setBusy and setEnabled; setEnabled toggles the toolbar add button through
 * addEnabled and a menu rebuild. Tapping add calls addNote; showProgress then sets result 1 and
 * closes the screen, while refresh and dismiss show and hide a progress dialog.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.NotePresenter;
import com.galmerio.kfs.client.view.FileDialogView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

/**
 *
 * Provides a screen for entering information to log a note with the service
 *
 */

public class AddNoteActivity extends PermissionActivity implements FileDialogView {

    /**
     * Read by onPrepareOptionsMenu; change it only through setEnabled so that the menu is rebuilt.
     */
    private boolean addEnabled;

    private TextInputLayout categoryLayout;

    private NotePresenter presenter;

    private TextInputEditText categoryEdit, descriptionEdit;

    public void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.DEVICE_LOG_ADD_NOTE));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void initViews() {
        categoryLayout = findViewById(R.id.input_layout_category);
        categoryEdit = findViewById(R.id.input_edit_category);
        descriptionEdit = findViewById(R.id.input_edit_description);

        // The watcher uses presenter, which is assigned only after initViews returns in onCreate,
        // so no category text may be set before then.
        categoryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                presenter.validateTitle();
            }
        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        initPermissionHelperWithLayout(this, R.layout.client_layout_add_note);
        if (hasRequiredPermissions()) {
            setupActionBar();
            initViews();

            final String id = getIntent().getStringExtra("KEY_ID");
            presenter = new NotePresenter(id, this, this);

            // Rebuilding the menu here lets onPrepareOptionsMenu enable the add button with the
            // fresh flag.
            addEnabled = true;

            supportInvalidateOptionsMenu();
        }
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.client_menu_add_note, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_add:
                presenter.addNote();
                break;
        }
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem addButton = menu.findItem(R.id.menu_add);
        addButton.setEnabled(addEnabled);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void showMessage(String text) {
        if (text != null) {
            // A null text leaves any earlier error on the category field in place.
            categoryLayout.setError(text);
        }
    }

    @Override
    public void setBusy(boolean isBusy) {
        // True turns the category error display on; false turns it off and hides any error shown.
        categoryLayout.setErrorEnabled(isBusy);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        addEnabled = isEnabled;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showProgress() {
        // Result code 1 is handed back to the caller before the screen closes.
        setResult(1);
        finish();
    }

    @Override
    public String getCategory() {
        if (categoryEdit != null) {
            // Surrounding whitespace is dropped, so a category of only spaces reads as "". The
            // empty string is also returned when the views were never bound because permissions
            // were missing.
            return categoryEdit.getText().toString().trim();
        }
        return "";
    }

    @Override
    public String getSubtitle() {
        if (descriptionEdit != null) {
            return descriptionEdit.getText().toString().trim();
        }
        return "";
    }

    @Override
    public void dismiss() {
        Dialog.dismissProgressDialog();

    }

    @Override
    public void refresh() {
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void showTitle(String title) {
        SnackBar.createSnackBar(this, title, getString(R.string.OK_BUTTON), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, ContextCompat.getColor(this, R.color.app_accent_color), Snackbar.LENGTH_INDEFINITE).show();
    }
}
