/*
 * Lets the user pick a report source and a priority from two spinners, and returns both as integer
 * codes to the caller. The spinner listeners keep only the chosen labels. On the filter button,
 * priorityCode and sourceCode match those labels against localized strings and map them to
 * Priority and TargetType codes. The result is returned with code 1 under KEY_FILTER_SOURCE and
 * KEY_FILTER_PRIORITY, and the close button finishes without a result.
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
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model2.Priority;
import com.galmerio.kfs.client.model2.TargetType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterReportsActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Both fields hold display labels and stay null until their spinner reports a selection.
     */
    private String selectedSource;
    private String selectedPriority;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initPermissionHelperWithLayout(this, R.layout.client_layout_filter_reports);
        if (hasRequiredPermissions()) {
            initActionBar();
            setupSpinners();
        }
    }

    public void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Unlike the other filter screens, the title is passed as a resource id rather than a
            // resolved string.
            getSupportActionBar().setTitle(R.string.FILTER_TITLE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void setupSpinners() {
        AppCompatSpinner sourceSpinner = (AppCompatSpinner) findViewById(R.id.spinner_source);
        AppCompatSpinner prioritySpinner = (AppCompatSpinner) findViewById(R.id.spinner_priority);
        // This screen's button uses its own id, button_filter_reports, which the onClick switch
        // must match.
        Button filterButton = (Button) findViewById(R.id.button_filter_reports);

        final List<String> sources = new ArrayList<>();
        sources.addAll(Arrays.asList(getResources().getStringArray(R.array.list_source)));

        sourceSpinner.setAdapter(createAdapter(sources));

        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selected = arg0.getItemAtPosition(position).toString();
                selectedSource = selected;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

        final List<String> priorities = new ArrayList<>();
        priorities.addAll(Arrays.asList(getResources().getStringArray(R.array.list_priority)));

        prioritySpinner.setAdapter(createAdapter(priorities));

        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selected = arg0.getItemAtPosition(position).toString();
                selectedPriority = selected;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

        // The button listener is attached after both spinners are wired; clicks are handled in
        // onClick.
        filterButton.setOnClickListener(this);
    }

    private ArrayAdapter<String> createAdapter(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.client_layout_tv_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_filter_reports:
                Intent resultIntent = new Intent();
                // Both codes are computed at click time from the last labels the spinners
                // reported.
                resultIntent.putExtra("KEY_FILTER_SOURCE", sourceCode());
                resultIntent.putExtra("KEY_FILTER_PRIORITY", priorityCode());
                setResult(1, resultIntent);
                finish();
                break;
        }
    }

    private int priorityCode() {
        // The resource string is compared first, so a null selection does not throw and falls
        // through to Priority.NONE.
        if (getString(R.string.PRIORITY_HIGH).equals(selectedPriority)) {
            return Priority.HIGH.getCode();
        } else if (getString(R.string.PRIORITY_MEDIUM).equals(selectedPriority)) {
            return Priority.MEDIUM.getCode();
        } else if (getString(R.string.PRIORITY_LOW).equals(selectedPriority)) {
            return Priority.LOW.getCode();
        } else {
            // Any label that is not one of the three priorities, for example the array's first
            // entry if it is not one of them, maps to NONE.
            return Priority.NONE.getCode();
        }
    }

    private int sourceCode() {
        // The groups and devices navigation labels double as source labels; any other or null
        // selection returns 0.
        if (getString(R.string.NAV_GROUPS).equals(selectedSource)) {
            return TargetType.GROUPS.getCode();
        } else if (getString(R.string.NAV_DEVICES).equals(selectedSource)) {
            return TargetType.DEVICES.getCode();
        } else {
            return 0;
        }
    }
}
