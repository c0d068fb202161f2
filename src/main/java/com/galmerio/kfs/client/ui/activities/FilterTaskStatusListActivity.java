/*
 * Lets the user filter a task status list by operation type and task status, and returns both as
 * integer codes. Each spinner listener stores the label at the selected position. On the filter
 * button, the labels are converted through TaskOperationType.fromLabel and TaskStatus.fromLabel.
 * The codes are returned with result code 200, and -1 is sent for any label that matched nothing.
 * The close button finishes without a result.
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
import com.galmerio.kfs.client.model2.TaskOperationType;
import com.galmerio.kfs.client.model2.TaskStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterTaskStatusListActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Both fields hold localized labels taken from the lists below, and stay null until their
     * spinner reports a selection.
     */
    private String selectedOperationType;
    private String selectedTaskStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initPermissionHelperWithLayout(this, R.layout.client_layout_filter_task_status);

        if (hasRequiredPermissions()) {
            initActionBar();
            setupSpinners();
        }
    }

    public void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.FILTER_TITLE));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void setupSpinners() {
        AppCompatSpinner operationTypeSpinner = (AppCompatSpinner) findViewById(R.id.spinner_operation_type);
        AppCompatSpinner taskTypeSpinner = (AppCompatSpinner) findViewById(R.id.spinner_task_type);
        Button filterButton = (Button) findViewById(R.id.button_filter);

        // The lists are final so the listeners can index them; each adapter displays the same
        // list, so a position means the same entry in both.
        final List<String> operationTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(
                R.array.list_task_operation_type)));

        final List<String> taskStatusList = new ArrayList<>(Arrays.asList(getResources().getStringArray(
                R.array.list_task_status)));

        operationTypeSpinner.setAdapter(createAdapter(operationTypeList));
        taskTypeSpinner.setAdapter(createAdapter(taskStatusList));

        filterButton.setOnClickListener(this);

        operationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Reads the label by position from the backing list rather than from the adapter
                // view.
                selectedOperationType = operationTypeList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

        taskTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                selectedTaskStatus = taskStatusList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                // There is no return after finish, so control reaches the superclass call.
                finish();
        }

        return super.onOptionsItemSelected(mi);
    }

    private ArrayAdapter<String> createAdapter(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.client_layout_tv_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_filter:
                Intent resultIntent = new Intent();
                // Labels are converted using this activity as the context, so the comparison uses
                // the current locale's strings.
                TaskOperationType taskOperationType = TaskOperationType
                        .fromLabel(selectedOperationType, this);
                TaskStatus taskStatusType = TaskStatus
                        .fromLabel(selectedTaskStatus, this);
                // A null result from fromLabel becomes -1. For example, a label that is no
                // operation type sends -1 under KEY_FILTER_OPERATION_TYPE.
                resultIntent.putExtra("KEY_FILTER_OPERATION_TYPE",
                        ((taskOperationType != null) ? taskOperationType.getCode() : -1));
                resultIntent.putExtra("KEY_FILTER_TASK_STATUS_TYPE",
                        ((taskStatusType != null) ? taskStatusType.getCode() : -1));
                // The caller must check for result code 200, which differs from the code 1 used by
                // the other filter screens.
                setResult(200, resultIntent);
                finish();
                break;
        }
    }
}
