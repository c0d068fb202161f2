package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.device.usb.UsbConnector;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.ui.components.Dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Upgrades a device's firmware over the device link: the device is put into upgrade mode with
 * DeviceManager.startFirmwareUpgrade, the package file is sent with sendFirmwareFile, and the new
 * local task, with the package's version as the one expected, is then followed in TaskViewScreen,
 * which polls getFirmwareUpgradeStatus.
 */
public class CreateDirectFirmwareTaskScreen extends BaseScreen implements DeviceEventListener {

    /**
     * The package to install, set by the screen that starts this one.
     */
    public static ClientInfo mPackage;
    /**
     * True from the upgrade start until the file transfer has ended. While it is set,
     * DeviceListScreen sends a re-attached USB device back here with action SEND_FW_FILE.
     */
    public static boolean creatingTask;

    private static final String ACTION_SEND_FW_FILE = "SEND_FW_FILE";

    /**
     * Kept static so the transfer can resume when the screen is started again with SEND_FW_FILE,
     * which carries no extras.
     */
    private static String filePath;
    private static BugReport device;

    private DeviceManager deviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPermissionManager(this);
        if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
            finish();
            return;
        }
        setContentView(R.layout.create_direct_firmware_task_screen);
        new ToolbarHelper(this).setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.create_direct_firmware_task_screen_title);

        deviceManager = new DeviceManager(this);

        if (ACTION_SEND_FW_FILE.equals(getIntent().getAction())) {
            showDetails();
            sendFile();
            return;
        }

        String path = getIntent().getStringExtra(FirmwarePackagesScreen.SELECT_MODE);
        if (path == null) {
            path = getIntent().getStringExtra(FileBrowserScreen.returnFileParameter);
        }
        if (path == null && mPackage != null) {
            path = mPackage.getNotes();
        }
        filePath = path;
        // From the device screens the device is the last one shown; otherwise the attached USB
        // device is used.
        device = AppState.lastItem != null ? AppState.lastItem : new UsbConnector(this).discoverDevice();
        showDetails();

        Button startButton = (Button) findViewById(R.id.create_direct_firmware_task_screen_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showDetails() {
        TextView deviceText = (TextView) findViewById(R.id.create_direct_firmware_task_screen_device);
        TextView packageText = (TextView) findViewById(R.id.create_direct_firmware_task_screen_package);
        TextView fileText = (TextView) findViewById(R.id.create_direct_firmware_task_screen_file);
        if (device != null) {
            deviceText.setText(device.getDeviceModel() + " " + device.getUserName());
        }
        if (mPackage != null) {
            packageText.setText(mPackage.getDisplayName());
        }
        fileText.setText(filePath);
    }

    private void listen() {
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);
    }

    private void startUpgrade() {
        if (device == null || filePath == null || mPackage == null) {
            Dialog.promptMe(this, R.string.create_direct_firmware_task_screen_missing, R.string.STATUS_OK_BUTTON, null);
            return;
        }
        creatingTask = true;
        listen();
        Dialog.showProgressDialog(this, R.string.create_direct_firmware_task_screen_starting);
        deviceManager.startFirmwareUpgrade(device);
    }

    private void sendFile() {
        listen();
        Dialog.showProgressDialog(this, R.string.create_direct_firmware_task_screen_sending);
        deviceManager.sendFirmwareFile(device, filePath);
    }

    @Override
    public void deviceEvent(final DeviceEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getCode() == 107) {
                    if (event.getValue() == 1000) {
                        sendFile();
                    } else {
                        fail(event.getValue());
                    }
                } else if (event.getCode() == 108) {
                    creatingTask = false;
                    if (event.getValue() == 1000) {
                        followTask();
                    } else {
                        fail(event.getValue());
                    }
                }
            }
        });
    }

    /**
     * Stores the upgrade as a local task in the downloading state and opens TaskViewScreen, which
     * polls the device for the upgrade status.
     */
    private void followTask() {
        Dialog.dismissProgressDialog();
        FirmwareJob job = new FirmwareJob(device, mPackage);
        String now = String.valueOf(System.currentTimeMillis());
        job.setUpgradeMode(FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE);
        job.setStatusCode(800);
        job.setStartTimeMillis(now);
        job.setCreatedAt(now);
        job.setMenuId(String.valueOf(TaskStore.getInstance(this).saveLocalTask(job)));
        // The package's version is what the device must report once upgraded: TaskStore's
        // completeTaskUpdate compares the device's versions with these.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(FirmwareJob.loadPrimaryTable(this).get("FW_PACKAGE"), mPackage.getDisplayName());
        job.saveSettings(this, expected);
        TaskViewScreen.task = job;
        startActivity(new Intent(this, TaskViewScreen.class));
        finish();
    }

    private void fail(int result) {
        creatingTask = false;
        Dialog.dismissProgressDialog();
        int message = result == 1003 ? R.string.create_direct_firmware_task_screen_busy
                : R.string.create_direct_firmware_task_screen_failed;
        Dialog.promptMe(this, message, R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
