/*
 * Shows one report's details and lets the user open a list of its sources in a fragment stacked
 * over them. onCreate binds the views, reads a report id from the intent extras and asks a
 * ReportDetailPresenter to load it. The presenter answers through the EntryDetailView callbacks,
 * and showItems copies the source entries into itemList. The view-source button pushes a
 * SourceGroupListFragment built from that list onto the back stack. The back-stack listener keeps
 * hasBackStack and the title in step, so the home button either acts on the fragment manager or
 * closes the screen.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.SessionData;
import com.galmerio.kfs.client.presenter.ReportDetailPresenter;
import com.galmerio.kfs.client.view.EntryDetailView;
import com.galmerio.kfs.client.ui.device.SourceGroupListFragment;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

import java.util.ArrayList;
import java.util.List;

public class ReportDetailsActivity extends PermissionActivity implements
        FragmentManager.OnBackStackChangedListener, View.OnClickListener, EntryDetailView {

    /**
     * Only onBackStackChanged updates it, and only the home button reads it.
     */
    private boolean hasBackStack;
    private FragmentManager fragmentManager;

    private TextView nameView;
    private TextView secondaryNameView;
    private TextView sourceView;
    private TextView fileFormatView;
    private TextView sizeView;
    private TextView recipientView;
    private TextView generatedTimeView;
    private TextView createdByView;

    private ReportDetailPresenter presenter;
    private String reportId;

    /**
     * Starts empty, so pressing the source button before showItems runs passes an empty list to
     * the fragment.
     */
    private List<SessionData> itemList;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_report_details);
        if (hasRequiredPermissions()) {
            setupToolbar();
            setupViews();

            // Only the extras bundle is checked; without extras reportId stays null and the
            // presenter still loads with it.
            Bundle arguments = getIntent().getExtras();

            if (arguments != null) {
                reportId = arguments.getString("KEY_REPORT_ID");
            }

            // showItems writes into this list, so it is created before the load starts.
            itemList = new ArrayList<>();
            presenter = new ReportDetailPresenter(this, this, reportId);
            presenter.loadReportDetails();
        }
    }

    public void setupToolbar() {
        ToolbarHelper helper = new ToolbarHelper(this);
        helper.setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title starts as the details header, because no fragment is stacked yet.
            updateTitle(false);
        }
    }

    /**
     * The parameter shadows the field; true shows the source-list title and false the details
     * header.
     */
    private void updateTitle(boolean hasBackStack) {
        if (getSupportActionBar() != null) {
            if (hasBackStack) {
                getSupportActionBar().setTitle(R.string.REPORT_LIST_SOURCE);
            } else {
                getSupportActionBar().setTitle(R.string.HEADER_LABEL_REPORT_DETAILS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // With a fragment stacked, home keeps the activity open and calls the fragment
                // manager instead of finishing.
                if (hasBackStack) {
                    fragmentManager.popBackStackImmediate();
                } else {
                    finish();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupViews() {
        nameView = (TextView) findViewById(R.id.tv_report_name);
        secondaryNameView = (TextView) findViewById(R.id.tv_secondary_name);
        sourceView = (TextView) findViewById(R.id.tv_source_value);
        fileFormatView = (TextView) findViewById(R.id.tv_file_format_value);
        sizeView = (TextView) findViewById(R.id.tv_size_value);
        recipientView = (TextView) findViewById(R.id.tv_recipient_value);
        generatedTimeView = (TextView) findViewById(R.id.tv_generated_time_value);
        createdByView = (TextView) findViewById(R.id.tv_created_by_value);

        Button source = (Button) findViewById(R.id.button_view_source);

        // Assigned here, before the listener is registered, because onBackStackChanged and the
        // home button both use this field.
        fragmentManager = getSupportFragmentManager();

        source.setOnClickListener(this);
        fragmentManager.addOnBackStackChangedListener(this);
    }

    @Override
    public void setName(String name) {
        nameView.setText(name);
    }

    @Override
    public void setPath(String path) {
        secondaryNameView.setText(path);
    }

    /**
     * Values land in layout order, not by name: size fills source, date fills file format, owner
     * fills size, type fills recipient, tag fills generated time and note fills created by.
     */
    @Override
    public void setSize(String size) {
        sourceView.setText(size);
    }

    @Override
    public void setDate(String date) {
        fileFormatView.setText(date);
    }

    @Override
    public void setOwner(String owner) {
        sizeView.setText(owner);
    }

    @Override
    public void setType(String type) {
        recipientView.setText(type);
    }

    @Override
    public void setTag(String tag) {
        generatedTimeView.setText(tag);
    }

    @Override
    public void setNote(String note) {
        createdByView.setText(note);
    }

    /**
     * No field is cleared; a progress dialog with an empty message opens, and hideProgress
     * dismisses it.
     */
    @Override
    public void clear() {
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void setSource(String note) {
        // -2 keeps the snackbar visible until it is dismissed
        SnackBar.createSnackBar(this, note, getString(R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }, ContextCompat.getColor(this, R.color.app_accent_color),
                -2).show();
    }

    @Override
    public void hideProgress() {
        Dialog.dismissProgressDialog();
    }

    /**
     * The list is replaced, not appended to, so repeated loads do not duplicate entries; no view
     * is refreshed because the list is only read when the button is pressed.
     */
    @Override
    public void showItems(List<SessionData> items) {
        itemList.clear();
        itemList.addAll(items);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_view_source:
                showFragment(SourceGroupListFragment.newInstance(itemList));
                break;
        }
    }

    @Override
    public void onBackStackChanged() {
        // hasBackStack is true whenever the fragment manager returns a value above zero, and the
        // title follows it on every change.
        hasBackStack = fragmentManager.getBackStackEntryCount() > 0;
        updateTitle(hasBackStack);
    }

    /**
     * The transaction is posted to a new Handler instead of running at once, so it executes on a
     * later pass of the current thread's message loop; each call replaces the handler field.
     */
    public void showFragment(final Fragment fragment) {

        Runnable setFragmentAction = new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack((String) null);
                fragmentTransaction.commit();
            }
        };

        handler = new Handler();
        if (setFragmentAction != null) {
            handler.post(setFragmentAction);
        }
    }
}
