/*
 * Lets the user pick a management status and a device status from two spinners filled from string
 * arrays, and returns them to the calling screen as filter values. The spinner listeners store
 * only the chosen display labels. applyFilter converts those labels through DeviceStatusHelper and
 * puts the results in the result intent under KEY_FILTER_MANAGEMENT_STATUS and
 * KEY_FILTER_DEVICE_STATUS, with result code 400. The close button finishes with no result intent.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.DeviceStatusHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This activity creates a interface for the user to select filters for devices
 */
public class FilterDevicesActivity extends PermissionActivity {

    /**
     * Holds the localized label, not a value; it stays null until the spinner reports a selection.
     * Android spinners also report their initial position, so it normally holds the first array
     * entry.
     */
    private String selectedManagementStatus;
    private String selectedDeviceStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_filter_device);

        // Only the action bar and spinners depend on the check; nothing is wired when permissions
        // are missing.
        if (hasRequiredPermissions()) {
            initActionBar();
            setupSpinners();
        }
    }

    public void initActionBar() {
        // Guards against a missing action bar, unlike EditProfileActivity, which dereferences it
        // directly.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.FILTER_TITLE));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void setupSpinners() {
        AppCompatSpinner managementStatusSpinner = (AppCompatSpinner) findViewById(R.id.spinner_management_status);
        AppCompatSpinner deviceStatusSpinner = (AppCompatSpinner) findViewById(R.id.spinner_status);

        final List<String> managementStatusList = new ArrayList<>();
        // The resource array is copied into an ArrayList, and the adapter displays that list.
        managementStatusList.addAll(Arrays.asList(getResources().getStringArray(R.array.list_management_status)));

        managementStatusSpinner.setAdapter(createAdapter(managementStatusList));

        managementStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Reads the label from the adapter at the selected position, so it always matches
                // what the spinner shows.
                String selected = arg0.getItemAtPosition(pos).toString();
                selectedManagementStatus = selected;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

        final List<String> deviceStatusList = new ArrayList<>();
        deviceStatusList.addAll(Arrays.asList(getResources().getStringArray(R.array.list_device_status)));
        deviceStatusSpinner.setAdapter(createAdapter(deviceStatusList));

        deviceStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selected = arg0.getItemAtPosition(position).toString();
                selectedDeviceStatus = selected;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
    }

    private ArrayAdapter<String> createAdapter(List<String> list) {
        // The closed spinner uses the app's item layout, and the open dropdown rows use the
        // platform's simple dropdown layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.client_layout_tv_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                // There is no return after finish, so control falls through to the superclass
                // call, which still gets the event.
                finish();
        }

        return super.onOptionsItemSelected(mi);
    }

    public void applyFilter(View view) {
        Intent resultIntent = new Intent();
        // Labels are converted only here, when the filter is applied, so only the final selection
        // of each spinner reaches DeviceStatusHelper.
        resultIntent.putExtra("KEY_FILTER_MANAGEMENT_STATUS",
                DeviceStatusHelper.managementStatusToValue(selectedManagementStatus, this));
        resultIntent.putExtra("KEY_FILTER_DEVICE_STATUS",
                DeviceStatusHelper.statusToValue(selectedDeviceStatus, this));
        // The caller must check for result code 400 to read these extras.
        setResult(400, resultIntent);
        finish();
    }
}
