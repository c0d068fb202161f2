/*
 * Edits an automatic daily snapshot retrieval for the id passed in the intent. A header holds a
 * daily switch, a status text and a scheduled-by hint. Below it, the snapshot-type list is shown
 * through a SnapshotSettingAdapter over the shared settings list. An AutomatedRetrievalPresenter
 * loads the current setup when an id is present and answers through the FlaggedListView callbacks,
 * which fill the list, set the switch, show texts and close the screen. The switch gates editing:
 * rows toggle only while it is on, and each change re-evaluates whether save is enabled.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.SettingsHolder;
import com.galmerio.kfs.client.presenter.AutomatedRetrievalPresenter;
import com.galmerio.kfs.client.ui.adapter.SnapshotSettingAdapter;
import com.galmerio.kfs.client.view.FlaggedListView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

import java.util.ArrayList;
import java.util.List;

public class RetrieveSnapshotSettingsAutomaticActivity extends PermissionActivity
        implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, FlaggedListView {

    private ListView settingsList;
    private SnapshotSettingAdapter adapter;
    private List<SettingsHolder> settings;
    private AutomatedRetrievalPresenter presenter;

    private SwitchCompat dailySwitch;
    private TextView dailyView;
    private TextView scheduledByView;

    /**
     * Read from the intent; loading runs only when it is non-null, and saving passes it on as it
     * is, null included.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_retrieve_snapshot_settings);
        if (hasRequiredPermissions()) {
            setupToolbar();
            setupViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_save).setEnabled(settings != null && hasSelection());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                // Sends the switch state together with the enabled type ids in one call.
                presenter.saveAutomatedSettings(id, dailySwitch.isChecked(), collectSelectedTypeIds());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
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
        // The header views are looked up inside the inflated header, not in the activity.
        View header = getLayoutInflater().inflate(R.layout.client_layout_retrieve_setting_automatic_header, null);
        dailySwitch = (SwitchCompat) header.findViewById(R.id.switch_daily);
        dailyView = (TextView)header.findViewById(R.id.tv_daily);
        scheduledByView = (TextView)header.findViewById(R.id.tv_scheduled_by);

        settings = new ArrayList<>();
        presenter = new AutomatedRetrievalPresenter(this, this);
        adapter = new SnapshotSettingAdapter(this, settings);

        // getIntent() is used without a null check; only the extra itself is checked below.
        id = getIntent().getStringExtra("KEY_ID");

        settingsList.addHeaderView(header, null, false);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(this);
        // Attached before loading, so when the presenter calls setEnabled and the state changes,
        // onCheckedChanged runs too.
        dailySwitch.setOnCheckedChangeListener(this);

        if (id != null) {
            presenter.loadAutomatedSettings(id);
        }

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
    public void showItemsWithFlag(boolean flag, List<SettingsHolder> items) {
        settings.clear();
        settings.addAll(items);
        adapter.setEnabled(flag);
        settingsList.setClickable(flag);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        dailySwitch.setChecked(enabled);
    }

    @Override
    public void showSubtitle(String subTitle) {
        dailyView.setText(subTitle);
    }

    @Override
    public void showHint(String hint) {
        scheduledByView.setVisibility(View.VISIBLE);
        scheduledByView.setText(hint);
    }

    @Override
    public void onSettingsSaved() {
        finish();
    }

    @Override
    public void onClose() {
        scheduledByView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // selection only changes while the daily switch is on
        if (view != null && dailySwitch.isChecked()) {

            // Example: with the one header, a tap at list position 2 maps to settings index 1.
            int position = i - settingsList.getHeaderViewsCount();
            AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.cb_snapshot_type);
            checkBox.setChecked(!checkBox.isChecked());
            adapter.getSetting(position).setEnabled(checkBox.isChecked());
            invalidateOptionsMenu();
        }
    }

    /**
     * The switch state is not part of this check, so save stays enabled while the switch is off if
     * any setting is still enabled.
     */
    private boolean hasSelection() {
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs for user taps and for setEnabled calls from the presenter alike; it updates the
     * adapter, reports the state to the presenter and rebuilds the menu.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        adapter.setEnabled(value);
        adapter.notifyDataSetChanged();
        presenter.showRetrievalStatus(value);
        invalidateOptionsMenu();
    }

    /**
     * Keeps the ids of enabled settings in list order, and is empty when none is enabled.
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
}
