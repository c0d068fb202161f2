/*
 * Runs a four-step wizard that builds one TaskCreateRequest for retrieving snapshots and submits
 * it at the end. setupViews creates the steps, attaches the adapter and listener to the
 * StepperLayout, creates the presenter and a fresh request, and seeds the request from the cached
 * device snapshot. Each step writes its part back through the ItemActionListener update methods,
 * which copy only the fields that step owns. Entering the summary step hands it the merged
 * request. Completing calls the presenter, whose callbacks return result code 200 with a message
 * extra and close the screen, while leaving early asks for confirmation first.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.model.DevicesSnapshotResponse;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.presenter.SnapshotRetrievalPresenter;
import com.galmerio.kfs.client.ui.adapter.WizardStepAdapter;
import com.galmerio.kfs.client.ui.components.ItemActionListener;
import com.galmerio.kfs.client.ui.device.ScheduleFragment;
import com.galmerio.kfs.client.ui.device.SnapshotSettingsFragment2;
import com.galmerio.kfs.client.ui.device.SnapshotTaskDetailsFragment;
import com.galmerio.kfs.client.ui.device.SummaryFragment2;
import com.galmerio.kfs.client.ui.device.WizardStep;
import com.galmerio.kfs.client.view.LifecycleView;
import com.galmerio.kfs.ui.components.Dialog;
import com.stepstone.stepper.StepperLayout;

import java.util.ArrayList;
import java.util.List;

public class RetrieveSnapshotsActivity extends PermissionActivity implements LifecycleView, ItemActionListener, StepperLayout.StepperListener {

    private WizardStepAdapter adapter;
    private TaskCreateRequest request;
    private ToolbarHelper toolbarHelper;
    /**
     * Set by a step; while true the next button is marked as failing verification.
     */
    private boolean selectionMode;
    private StepperLayout stepperLayout;
    private ItemActionListener itemActionListener;
    /**
     * The summary step, kept separately so the step-change callback can give it the request.
     */
    private RetrieveSnapshotsListener summaryListener;
    private SnapshotRetrievalPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_retrieve_snapshot);
        if (hasRequiredPermissions()) {
            // The toolbar is set up inside setupViews, after the stepper is attached.
            setupViews();
        }
    }

    public void setupToolbar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.TASK_OPERATION_TYPE_RETRIEVE_SNAPSHOTS);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through the same leave confirmation as the back key and is reported as
            // handled.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void setupViews() {
        stepperLayout = (StepperLayout) findViewById(R.id.id_stepper_layout);
        itemActionListener = this;
        adapter = new WizardStepAdapter(getSupportFragmentManager(), this);
        adapter.setSteps(createSteps());
        stepperLayout.setAdapter(adapter);
        stepperLayout.setListener(this);
        setupToolbar();
        presenter = new SnapshotRetrievalPresenter(this, this);
        // Created before loadDeviceNames, which writes into it; the steps fill their fields later.
        request = new TaskCreateRequest();
        loadDeviceNames();
    }

    /**
     * The list order is the wizard order: snapshot settings, schedule, task details, summary; the
     * task details step is created first but added third. The offline flag, defaulting to false,
     * goes only into the schedule step's arguments, and with no extras the bundle stays empty.
     */
    public List<WizardStep> createSteps() {
        List steps = new ArrayList<>();
        steps.add(new SnapshotSettingsFragment2());
        SnapshotTaskDetailsFragment storedSnapshotTaskDetailsFragment = new SnapshotTaskDetailsFragment();
        Bundle args = new Bundle();
        if (getIntent().getExtras() != null) {
            args.putBoolean("DEVICE_OFFLINE_STATUS_EXIST", getIntent().getBooleanExtra(
                    "DEVICE_OFFLINE_STATUS_EXIST", false));
        }
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        scheduleFragment.setArguments(args);
        steps.add(scheduleFragment);
        steps.add(storedSnapshotTaskDetailsFragment);
        summaryListener = new SummaryFragment2();
        steps.add(summaryListener);
        return steps;
    }

    public void loadDeviceNames() {
        List<String> deviceNames = new ArrayList<>();
        DevicesSnapshotResponse devicesSnapshot =
                SnapshotHelper.getInstance().loadSnapshotSettings(this);
        if (devicesSnapshot != null) {
            for (DeviceInfo2 deviceInfo : devicesSnapshot.getDevices()) {
                deviceNames.add(deviceInfo.getDeviceId());
            }
        }
        // setDeviceIds receives the device ids collected above, or an empty list when no
        // snapshot is cached.
        request.setDeviceIds(deviceNames);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly: leave calls finish, and cancel has no listener.
        final AlertDialog retrieveSnapshotsDialog = Dialog.questionMe(
                this,
                R.string.EMPTY_STRING,
                R.string.RETRIEVED_SNAPSHOT_DIALOG_LEAVE,
                R.string.LEAVE_BUTTON,
                R.string.CANCEL_BUTTON,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                },
                null);

        retrieveSnapshotsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                retrieveSnapshotsDialog.dismiss();

            }
        });
        retrieveSnapshotsDialog.show();
    }

    @Override
    public void onCompleted(View completeButton) {
        // Nothing checks that the steps were filled; the request goes out in whatever state the
        // update methods left it.
        presenter.retrieveSnapshots(request);
    }

    @Override
    public void onError(com.stepstone.stepper.VerificationError error) {
        // A non-null error marks the next button as failing verification; null clears that mark.
        if (error != null) {
            stepperLayout.setNextButtonVerificationFailed(true);
        } else {
            stepperLayout.setNextButtonVerificationFailed(false);
        }
    }

    @Override
    public void onStepSelected(int newStepPosition) {
        // Runs on every step change but acts only on the summary step, which therefore sees the
        // request as merged so far.
        if (adapter.getItem(newStepPosition) instanceof SummaryFragment2) {
            summaryListener.showSummary(request);
        }
    }

    @Override
    public void updateSnapshotSettings(TaskCreateRequest request) {
        // Copies only the snapshot settings and leaves fields set by other steps untouched, as the
        // two methods below also do.
        this.request.setSnapshotSettings(request.getSnapshotSettings());
    }

    @Override
    public void updateSchedule(TaskCreateRequest request) {
        // Schedule, date and all three retry fields are copied together, so whatever the schedule
        // step's request holds for each replaces the earlier value.
        this.request.setTaskSchedule(request.getTaskSchedule());
        this.request.setDate(request.getDate());
        this.request.setRetryOn(request.isRetryOn());
        this.request.setRetryInterval(request.getRetryInterval());
        this.request.setRetryTimes(request.getRetryTimes());
    }

    @Override
    public void updateTaskDetails(TaskCreateRequest request) {
        this.request.setTaskName(request.getTaskName());
        this.request.setDescription((request.getDescription()));
        this.request.setNotificationOn(request.isNotificationOn());
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Turning selection mode on also blocks the next button, and turning it off unblocks it.
        stepperLayout.setNextButtonVerificationFailed(this.selectionMode);
    }

    @Override
    public boolean isSelectionMode() {
        return selectionMode;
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
    public void onReturn() {

    }

    @Override
    public void onRefresh() {

        Intent intent = new Intent();
        intent.putExtra("RETRIEVED_SNAPSHOT_MESSAGE", getString(R.string.RETRIEVED_SNAPSHOTS_SUCCESSFUL));
        // Both outcomes return code 200 under the same extra key, so the caller gets the same code
        // whether the fixed success text or a presenter message is sent.
        setResult(200, intent);
        finish();
    }

    @Override
    public void showTitle(String message) {
        Intent intent = new Intent();
        intent.putExtra("RETRIEVED_SNAPSHOT_MESSAGE", message);
        setResult(200, intent);
        finish();
    }

    /**
     * Implemented by the summary step, which receives the merged request each time it is entered.
     */
    public interface RetrieveSnapshotsListener {
        void showSummary(TaskCreateRequest request);
    }
}
