package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.ProxySettingsStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.model.SessionInfo;
import com.galmerio.kfs.ui.components.Dialog;

/**
 * Registers the device shown last (AppState.lastItem) with the management server: the server
 * URL, credentials, proxy, description and connection mode are written to the device with
 * DeviceManager.registerDevice, then the device is added on the server with
 * HttpService.manageDevice.
 */
public class RegisterDevice extends BaseScreen implements DeviceEventListener, NetworkEventListener {

    private static final int REQUEST_CONNECTION_MODE = 1;

    private EditText urlInput;
    private EditText userInput;
    private EditText accessCodeInput;
    private EditText passwordInput;
    private EditText proxyHostInput;
    private EditText proxyPortInput;
    private EditText proxyUserInput;
    private EditText proxyPasswordInput;
    private EditText descriptionInput;
    private Button modeButton;
    private Encryption encryption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPermissionManager(this);
        if (!allRequiredPermissionsGranted() || AppState.appContext == null || AppState.lastItem == null) {
            finish();
            return;
        }
        setContentView(R.layout.register_device);
        new ToolbarHelper(this).setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.register_device_title);

        urlInput = (EditText) findViewById(R.id.register_device_url);
        userInput = (EditText) findViewById(R.id.register_device_user);
        accessCodeInput = (EditText) findViewById(R.id.register_device_access_code);
        passwordInput = (EditText) findViewById(R.id.register_device_password);
        proxyHostInput = (EditText) findViewById(R.id.register_device_proxy_host);
        proxyPortInput = (EditText) findViewById(R.id.register_device_proxy_port);
        proxyUserInput = (EditText) findViewById(R.id.register_device_proxy_user);
        proxyPasswordInput = (EditText) findViewById(R.id.register_device_proxy_password);
        descriptionInput = (EditText) findViewById(R.id.register_device_description);
        modeButton = (Button) findViewById(R.id.register_device_mode);

        encryption = new Encryption(KeyDatabase.getInstance(this).getKey());
        ServerConfig config = ConnectionDataDatabase.getInstance(this, encryption).load();
        if (config != null) {
            urlInput.setText(config.getServerUrl());
        }
        SessionInfo proxy = ProxySettingsStore.getInstance(this, encryption).loadProxySettings();
        if (proxy != null) {
            proxyHostInput.setText(proxy.getUserName());
            proxyPortInput.setText(proxy.getPassword());
            proxyUserInput.setText(proxy.getDeviceId());
            proxyPasswordInput.setText(proxy.getServerAddress());
        }
        showMode();

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterDevice.this, ConnectionModeSettingScreen.class);
                intent.putExtra(ConnectionModeSettingScreen.EXTRA_INDEX_CONNECTION_MODE_SETTING,
                        AppState.lastItem.getAccessLevel() == BugReport.AccessLevel.MONITOR
                                ? ConnectionModeSettingScreen.INDEX_MONITOR : ConnectionModeSettingScreen.INDEX_MANAGE);
                startActivityForResult(intent, REQUEST_CONNECTION_MODE);
            }
        });
        findViewById(R.id.register_device_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ConnectionModeSettingScreen has already stored the chosen mode in AppState.lastItem.
        if (requestCode == REQUEST_CONNECTION_MODE) {
            showMode();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showMode() {
        modeButton.setText(AppState.lastItem.getAccessLevel() == BugReport.AccessLevel.MONITOR
                ? R.string.CONNECTION_MODE_MONITOR : R.string.CONNECTION_MODE_MANAGE);
    }

    private String text(EditText input) {
        return input.getText().toString().trim();
    }

    private void register() {
        String url = text(urlInput);
        if (url.isEmpty() || text(userInput).isEmpty()) {
            Dialog.promptMe(this, R.string.register_device_missing, R.string.STATUS_OK_BUTTON, null);
            return;
        }
        // The user name goes out as "user:access code", as in the agent sign-in.
        SeparatedPair credentials = new SeparatedPair();
        credentials.setPair(text(userInput), text(accessCodeInput));
        credentials.setLabel(text(passwordInput));

        SessionInfo proxy = null;
        if (!text(proxyHostInput).isEmpty()) {
            proxy = new SessionInfo();
            proxy.setUserName(text(proxyHostInput));
            proxy.setPassword(text(proxyPortInput));
            proxy.setDeviceId(text(proxyUserInput));
            proxy.setServerAddress(text(proxyPasswordInput));
            ProxySettingsStore.getInstance(this, encryption).saveProxySettings(proxy);
        }
        if (AppState.lastItem.getAccessLevel() == BugReport.AccessLevel.NONE) {
            AppState.lastItem.setAccessLevel(BugReport.AccessLevel.MANAGE);
        }

        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);
        Dialog.showProgressDialog(this, "");
        deviceManager.registerDevice(AppState.lastItem, url, credentials, proxy, text(descriptionInput));
    }

    @Override
    public void deviceEvent(final DeviceEvent event) {
        if (event.getCode() != 104) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getValue() != 1000) {
                    showMessage(getString(event.getValue() == 1003 ? R.string.register_device_busy
                            : R.string.register_device_failed), false);
                    return;
                }
                // The device answers with its data after the change; its XML is what the server
                // receives.
                if (event.getData() instanceof BugReport && ((BugReport) event.getData()).getAttachment() != null) {
                    AppState.lastItem.setAttachment(((BugReport) event.getData()).getAttachment());
                }
                HttpInternalService.setNetConnectionListener(RegisterDevice.this);
                HttpService.manageDevice(AppState.deviceId, 0, AppState.lastItem, text(descriptionInput), RegisterDevice.this);
            }
        });
    }

    @Override
    public void netConnectionEvent(final NetworkEvent event) {
        if (event.getRequestId() != 105) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.getStatusCode()) {
                    case 200:
                        showMessage(getString(R.string.register_device_done), true);
                        break;
                    case 400:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_400), false);
                        break;
                    case 401:
                    case 703:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_401), false);
                        break;
                    case 403:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_403), false);
                        break;
                    case 405:
                        showMessage(getString(R.string.REGISTER_DEVICE_HTTP_405), false);
                        break;
                    case 500:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_500), false);
                        break;
                    default:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_701), false);
                        break;
                }
            }
        });
    }

    private void showMessage(String message, final boolean done) {
        Dialog.dismissProgressDialog();
        Dialog.promptMe(this, message, R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (done) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
