package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.ui.components.Dialog;

import java.util.Vector;

/**
 * Creates a remote firmware upgrade task on the management server for one device: the server's
 * packages for the device model are listed, the chosen one is sent with HttpService.createTask and
 * the new task is then followed in TaskViewScreen.
 */
public class CreateFirmwareTaskScreen extends BaseScreen implements NetworkEventListener {

    /**
     * The device the task is for; DeviceListSelectionScreen sets it when selectDevice is true.
     */
    public static BugReport deviceOwner;
    public static boolean selectDevice;

    private static final int REQUEST_SELECT_DEVICE = 1;

    private Vector<ClientInfo> packages = new Vector<ClientInfo>();
    private ListView packageList;
    private TextView deviceText;
    private FirmwareJob job;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPermissionManager(this);
        if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
            finish();
            return;
        }
        setContentView(R.layout.create_firmware_task_screen);
        new ToolbarHelper(this).setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.create_firmware_task_screen_title);

        deviceText = (TextView) findViewById(R.id.create_firmware_task_screen_device);
        packageList = (ListView) findViewById(R.id.create_firmware_task_screen_packages);
        packageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Button createButton = (Button) findViewById(R.id.create_firmware_task_screen_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTask();
            }
        });

        if (selectDevice) {
            startActivityForResult(new Intent(this, DeviceListSelectionScreen.class), REQUEST_SELECT_DEVICE);
        } else {
            loadPackages();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_DEVICE) {
            // DeviceListSelectionScreen leaves deviceOwner null when the choice was cancelled.
            selectDevice = false;
            if (deviceOwner == null) {
                finish();
            } else {
                loadPackages();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void loadPackages() {
        if (deviceOwner == null) {
            finish();
            return;
        }
        deviceText.setText(deviceOwner.getDeviceModel() + " " + deviceOwner.getUserName());
        Dialog.showProgressDialog(this, "");
        HttpInternalService.setNetConnectionListener(this);
        HttpService.getPackageList(AppState.deviceId, 500, 0, "", deviceOwner.getDeviceModel(), this);
    }

    private void createTask() {
        int position = packageList.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION || position >= packages.size()) {
            Dialog.promptMe(this, R.string.create_firmware_task_screen_no_package, R.string.STATUS_OK_BUTTON, null);
            return;
        }
        ClientInfo pkg = packages.elementAt(position);
        job = new FirmwareJob(deviceOwner, pkg);
        Dialog.showProgressDialog(this, "");
        HttpInternalService.setNetConnectionListener(this);
        HttpService.createTask(AppState.deviceId, job, pkg, this);
    }

    @Override
    public void netConnectionEvent(final NetworkEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.dismissProgressDialog();
                if (event.getStatusCode() != 200) {
                    showMessage(statusMessage(event.getStatusCode()), event.getRequestId() == 112);
                } else if (event.getRequestId() == 112) {
                    showPackages((Vector<ClientInfo>) event.getData());
                } else if (event.getRequestId() == 113) {
                    // createTask has stored the task with the server's task id, so TaskViewScreen
                    // can follow it with getTask.
                    TaskViewScreen.task = job;
                    startActivity(new Intent(CreateFirmwareTaskScreen.this, TaskViewScreen.class));
                    finish();
                }
            }
        });
    }

    private void showPackages(Vector<ClientInfo> fetched) {
        packages = fetched != null ? fetched : new Vector<ClientInfo>();
        if (packages.isEmpty()) {
            showMessage(getString(R.string.FIRMWARE_NO_COMPATIBLE_PACKAGE), true);
            return;
        }
        String[] names = new String[packages.size()];
        for (int i = 0; i < names.length; i++) {
            ClientInfo pkg = packages.elementAt(i);
            names[i] = pkg.getDisplayName() + " (" + getReleaseType(pkg.getDescription()) + ")";
        }
        packageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        packageList.setItemChecked(0, true);
    }

    private String statusMessage(int statusCode) {
        switch (statusCode) {
            case 400:
                return getString(R.string.HTTP_STATUS_CODE_400);
            case 401:
                return getString(R.string.HTTP_STATUS_CODE_401);
            case 403:
                return getString(R.string.HTTP_STATUS_CODE_403);
            case 500:
                return getString(R.string.HTTP_STATUS_CODE_500);
            default:
                return getString(R.string.HTTP_STATUS_CODE_701);
        }
    }

    private void showMessage(String message, final boolean finishAfter) {
        Dialog.promptMe(this, message, R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishAfter) {
                    finish();
                }
            }
        });
    }
}
