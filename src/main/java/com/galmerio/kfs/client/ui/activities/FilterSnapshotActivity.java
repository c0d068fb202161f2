/*
 * Lets the user choose a snapshot type and a snapshot method from two spinners, and returns them
 * to the caller as ids. Each spinner listener stores the chosen label. On the filter button,
 * SnapshotHelper converts both labels into ids, which are returned with code 1 under
 * KEY_FILTER_TYPE and KEY_FILTER_METHOD. The close button finishes without a result.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.SnapshotHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterSnapshotActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Holds the ToolbarHelper created in initActionBar; it is not used afterwards.
     */
    private ToolbarHelper activityPresenter;
    private String selectedType;
    private String selectedMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initPermissionHelperWithLayout(this, R.layout.client_activity_filter_snapshot);
        if (hasRequiredPermissions()) {
            initActionBar();
            setupSpinners();
        }
    }

    public void initActionBar() {
        // The toolbar is set up before the action bar is queried, and the null check below still
        // covers the case where none is available.
        activityPresenter = new ToolbarHelper(this);
        activityPresenter.setupToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Unlike the other filter screens, no title is set here.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void setupSpinners() {
        AppCompatSpinner snapshotTypeSpinner = (AppCompatSpinner) findViewById(R.id.spinner_snapshot_type);
        AppCompatSpinner snapshotMethodSpinner = (AppCompatSpinner) findViewById(R.id.spinner_method);
        Button filterButton = (Button) findViewById(R.id.button_filter_snapshots);

        final List<String> snapshotTypeList = new ArrayList<>();
        snapshotTypeList.addAll(Arrays.asList(getResources().getStringArray(R.array.filter_snapshot_type)));

        snapshotTypeSpinner.setAdapter(createAdapter(snapshotTypeList));
        snapshotTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Stores the label shown at the selected position; SnapshotHelper converts it only
                // when the filter is applied.
                selectedType = arg0.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

        final List<String> snapshotMethodList = new ArrayList<>();
        snapshotMethodList.addAll(Arrays.asList(getResources().getStringArray(R.array.filter_snapshot_method)));

        snapshotMethodSpinner.setAdapter(createAdapter(snapshotMethodList));
        snapshotMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Likewise, the method is kept as its display label until the filter button is
                // pressed.
                selectedMethod = arg0.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

        filterButton.setOnClickListener(this);
    }

    private ArrayAdapter<String> createAdapter(List<String> list) {
        // The closed spinner uses the app's item layout, and the dropdown rows use the platform's
        // simple dropdown layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.client_layout_tv_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                // There is no return after finish, so the superclass call below still runs.
                finish();
        }

        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_filter_snapshots:
                Intent resultIntent = new Intent();
                // Both ids are derived from the last reported labels, using this activity as the
                // context for the helper's lookups.
                resultIntent.putExtra("KEY_FILTER_TYPE", SnapshotHelper.getSnapshotTypeId(selectedType, this));
                resultIntent.putExtra("KEY_FILTER_METHOD", SnapshotHelper.getSnapshotSettingId(selectedMethod, this));
                // The caller receives result code 1 with the type and method ids.
                setResult(1, resultIntent);
                finish();
                break;
        }
    }
}
