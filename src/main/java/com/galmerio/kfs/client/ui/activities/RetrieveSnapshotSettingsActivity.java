/*
 * Lets the user pick which snapshot types to retrieve and then saves that choice. setupViews adds
 * an unselectable header, binds an adapter to the shared settings list and asks a
 * SnapshotSettingsPresenter to load. The presenter fills the list through showItems and reports
 * progress, messages and completion through the ListFooterView callbacks. Each row tap flips a
 * checkbox and the matching setting's enabled flag, then rebuilds the menu so save is enabled only
 * while at least one setting is enabled. Saving sends the ids of the enabled settings, and
 * onRefresh closes the screen.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.SettingsHolder;
import com.galmerio.kfs.client.presenter.SnapshotSettingsPresenter;
import com.galmerio.kfs.client.ui.adapter.SnapshotSettingAdapter;
import com.galmerio.kfs.client.view.ListFooterView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

import java.util.ArrayList;
import java.util.List;

public class RetrieveSnapshotSettingsActivity extends PermissionActivity implements AdapterView.OnItemClickListener, ListFooterView {

    private ListView settingsList;
    private SnapshotSettingAdapter adapter;
    /**
     * The adapter gets this same list object, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<SettingsHolder> settings;
    private SnapshotSettingsPresenter presenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_retrieve_snapshot_settings);
        if (hasRequiredPermissions()) {
            setupToolbar();
            setupViews();
            // Makes onPrepareOptionsMenu run again, so save starts disabled while settings is
            // still empty.
            invalidateOptionsMenu();
        }
    }

    public void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            getSupportActionBar().setTitle(getString(R.string.TASK_SNAPSHOTS_SETTINGS));
        }
    }

    public void setupViews() {
        settingsList = (ListView) findViewById(R.id.id_lv_snapshot_settings);
        View header = getLayoutInflater().inflate(R.layout.client_layout_retrieve_setting_header, null);
        // Passing false keeps the header from being a selectable row, so it is not treated as a
        // setting.
        settingsList.addHeaderView(header, null, false);
        settingsList.setOnItemClickListener(this);
        settings = new ArrayList<>();
        adapter = new SnapshotSettingAdapter(this, settings);
        settingsList.setAdapter(adapter);
        presenter = new SnapshotSettingsPresenter(this, this);
        presenter.loadSettings();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_save).setEnabled(settings != null && hasSelection());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (view != null) {
            // list positions include the header view
            int position = i - settingsList.getHeaderViewsCount();
            // Example: with the one header, a tap at list position 3 maps to settings index 2; the
            // checkbox flips first and the setting copies its new state.
            AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.cb_snapshot_type);
            checkBox.setChecked(!checkBox.isChecked());
            adapter.getSetting(position).setEnabled(checkBox.isChecked());
            // Re-runs onPrepareOptionsMenu so the save item follows the new selection.
            invalidateOptionsMenu();
        }
    }

    @Override
    public void showItems(List<SettingsHolder> items) {
        settings.clear();
        settings.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showProgress() {
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void hideProgress() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showTitle(String message) {
        // -2 keeps the snackbar visible until it is dismissed
        SnackBar.createSnackBar(this, message, getString(R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                }, ContextCompat.getColor(this, R.color.app_accent_color),
                -2).show();
    }

    @Override
    public void onRefresh() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                // The screen closes only when the presenter calls onRefresh, not here.
                presenter.saveSettings(collectSelectedTypeIds());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the ids of enabled settings in list order; if the first and third of three are
     * enabled, the result holds those two ids. It is empty when none is enabled.
     */
    private List<Integer> collectSelectedTypeIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).isEnabled()) {
                ids.add(settings.get(i).getSettings().getCode());
            }
        }
        return ids;
    }

    /**
     * Returns at the first enabled setting and gives false for an empty list, so save stays
     * disabled until loading adds one.
     */
    private boolean hasSelection() {
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).isEnabled()) {
                return true;
            }
        }
        return false;
    }

}
