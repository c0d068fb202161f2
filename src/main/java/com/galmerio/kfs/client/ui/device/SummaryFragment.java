/*
 * Shows a device's summary: model, manufacturer, status with icon, photo, asset number, installed
 * options, firmware versions, four toner gauges and network details. onViewCreated binds the
 * views, creates a DeviceDetailsPresenter with the host activity and asks it to load deviceId at
 * the screen's density scale. The presenter then pushes each piece of data through one DetailView
 * callback, and each callback writes one view. The view a callback fills is set in its body, not
 * implied by its name; for example showPath sets the manufacturer and deleteEntry fills the black
 * toner. Clearing the menu keeps options items off the screen while this fragment supplies it.
 */
package com.galmerio.kfs.client.ui.device;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.model.DeviceDetail;
import com.galmerio.kfs.client.presenter.DeviceDetailsPresenter;
import com.galmerio.kfs.client.ui.adapter.OptionsAdapter;
import com.galmerio.kfs.client.ui.components.TonerLayout;
import com.galmerio.kfs.client.view.DetailView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

import java.util.List;

/**
 * This class is for displaying Device Info information
 */
public class SummaryFragment extends BaseFragment implements DetailView {

    private DeviceDetailsPresenter presenter;
    /**
     * Assigned only in onViewCreated, after bindViews, and used as the context for the presenter,
     * adapter, dialogs and colors; nothing earlier in the lifecycle may rely on it.
     */
    private PermissionActivity activity;
    private String deviceId;

    public static SummaryFragment newInstance () {
        return new SummaryFragment();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment; that override then clears the
        // menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the shared menu and adds none back.
        menu.clear();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empty when there are no arguments; null if arguments exist but lack KEY_ID.
        deviceId = "";
        if (getArguments() != null) {
            deviceId = getArguments().getString("KEY_ID");
        }

        return inflater.inflate(R.layout.fragment_device_summary, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        activity = (PermissionActivity) getActivity();
        presenter = new DeviceDetailsPresenter(this, activity);

        // Computed once per view creation and passed with the id to the presenter's load call.
        int densityScale = DeviceStatusHelper.getDensityScale(activity);
        presenter.loadDeviceDetails(deviceId, densityScale);
    }

    /**
     * Bound by bindViews; each device-detail callback below writes one of these, and each toner
     * callback sets its own TonerLayout visible.
     */
    TextView deviceProductName;
    TextView manufacturer;
    TextView deviceStatus;
    TextView deviceStatusDetail;
    TextView deviceStatusDetailLabel;
    TextView assetNumber;
    TextView systemFirmware;
    TextView engineFirmware;
    TextView scannerFirmware;
    TextView panelFirmware;
    TextView faxFirmware;
    TextView firmwarePackage;
    TextView ipAddress;
    TextView macAddress;
    TextView connectionStatus;
    ImageView devicePhoto;
    ImageView deviceStatusIcon;
    RecyclerView optionsList;
    TonerLayout cyanToner;
    TonerLayout magentaToner;
    TonerLayout yellowToner;
    TonerLayout blackToner;

    public void bindViews (View view) {
        deviceProductName = (TextView) view.findViewById(R.id.tv_device_product_name);
        manufacturer = (TextView) view.findViewById(R.id.tv_manufacturer);
        devicePhoto = (ImageView) view.findViewById(R.id.iv_device_photo);
        deviceStatus = (TextView) view.findViewById(R.id.tv_device_status);
        deviceStatusDetail = (TextView) view.findViewById(R.id.tv_device_status_detail);
        deviceStatusDetailLabel = (TextView) view.findViewById(R.id.tv_device_status_detail_label);
        deviceStatusIcon = (ImageView) view.findViewById(R.id.device_status_icon);
        assetNumber = (TextView) view.findViewById(R.id.asset_number);
        optionsList = (RecyclerView) view.findViewById(R.id.device_options_list);

        systemFirmware = (TextView) view.findViewById(R.id.system_firmware);
        engineFirmware = (TextView) view.findViewById(R.id.engine_firmware);
        scannerFirmware = (TextView) view.findViewById(R.id.scanner_firmware);
        panelFirmware = (TextView) view.findViewById(R.id.panel_firmware);
        faxFirmware = (TextView) view.findViewById(R.id.fax_firmware);
        firmwarePackage = (TextView) view.findViewById(R.id.firmware_package);

        cyanToner = (TonerLayout) view.findViewById(R.id.cyan);
        magentaToner = (TonerLayout) view.findViewById(R.id.magenta);
        yellowToner = (TonerLayout) view.findViewById(R.id.yellow);
        blackToner = (TonerLayout) view.findViewById(R.id.black);

        ipAddress = (TextView) view.findViewById(R.id.ip_address);
        macAddress = (TextView) view.findViewById(R.id.mac_address);
        connectionStatus = (TextView) view.findViewById(R.id.connection_status);
    }

    @Override
    public void showProgress () {
        Dialog.showProgressDialog(activity, "");
    }

    @Override
    public void hideProgress () {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showName (String deviceModel) {
        deviceProductName.setText(deviceModel);
    }

    @Override
    public void showPath (String manufacturerName) {
        manufacturer.setText(manufacturerName);
    }

    /**
     * Status text and its icon arrive in one call, so they always change as a pair.
     */
    @Override
    public void showIcon (String status, Drawable icon) {
        deviceStatus.setText(status);
        deviceStatusIcon.setImageDrawable(icon);
    }

    /**
     * Any non-empty string is shown with its label visible; an empty string hides both the detail
     * and its label. The argument must not be null, since isEmpty is called on it directly.
     */
    @Override
    public void showDate (String date) {
        if (!date.isEmpty()) {
            deviceStatusDetail.setText(date);
            deviceStatusDetail.setVisibility(View.VISIBLE);
            deviceStatusDetailLabel.setVisibility(View.VISIBLE);
        } else {
            deviceStatusDetail.setVisibility(View.GONE);
            deviceStatusDetailLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void showBitmap (Bitmap bitmap) {
        devicePhoto.setImageBitmap(bitmap);
    }

    @Override
    public void showSize (String assetNo) {
        assetNumber.setText(assetNo);
    }

    /**
     * Builds a new OptionsAdapter over the given list on every call, replacing any earlier one,
     * and sets a vertical, non-reversed LinearLayoutManager; a second call with a new list redraws
     * the whole options list.
     */
    @Override
    public void showEntries (List<DeviceDetail.DeviceOption> deviceOptionList) {
        OptionsAdapter optionAdapter = new OptionsAdapter(deviceOptionList, activity);
        optionsList.setAdapter(optionAdapter);
        optionsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Firmware callbacks: showOwner fills system, showType engine, showTag scanner, showNote
     * panel, showSource fax and showTarget the firmware package; each parameter shadows its field,
     * hence the this. prefix.
     */
    @Override
    public void showOwner (String systemFirmware) {
        this.systemFirmware.setText(systemFirmware);
    }

    @Override
    public void showType (String engineFirmware) {
        this.engineFirmware.setText(engineFirmware);
    }

    @Override
    public void showTag (String scannerFirmware) {
        this.scannerFirmware.setText(scannerFirmware);
    }


    @Override
    public void showNote (String panelFirmware) {
        this.panelFirmware.setText(panelFirmware);
    }

    @Override
    public void showSource (String faxFirmware) {
        this.faxFirmware.setText(faxFirmware);
    }

    @Override
    public void showTarget (String firmwarePackage) {
        this.firmwarePackage.setText(firmwarePackage);
    }


    /**
     * Cyan toner. A negative level means no reading: the name and serial are blanked, the bar is
     * set to 0, and its text color comes from R.color.transparent_text. A level of 0 or more, for
     * example 45, sets the model name, the serial number and progress 45. Either way the layout is
     * made visible.
     */
    @Override
    public void showEntry (DeviceDetail.TonerInfo tonerInfo) {
        int level = tonerInfo.getLevel();
        if (level < 0) {
            cyanToner.setTonerName("");
            cyanToner.setTonerSerial("");
            cyanToner.setProgress(0);
            cyanToner.setProgressTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent_text));
        } else {
            cyanToner.setTonerName(tonerInfo.getModelName());
            cyanToner.setTonerSerial(tonerInfo.getSerialNumber());
            cyanToner.setProgress(level);
        }
        cyanToner.setVisibility(View.VISIBLE);
    }

    /**
     * Same handling as showEntry, applied to the magenta toner layout.
     */
    @Override
    public void selectEntry (DeviceDetail.TonerInfo tonerInfo) {
        int level = tonerInfo.getLevel();
        if (level < 0) {
            magentaToner.setTonerName("");
            magentaToner.setTonerSerial("");
            magentaToner.setProgress(0);
            magentaToner.setProgressTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent_text));
        } else {
            magentaToner.setTonerName(tonerInfo.getModelName());
            magentaToner.setTonerSerial(tonerInfo.getSerialNumber());
            magentaToner.setProgress(level);
        }
        magentaToner.setVisibility(View.VISIBLE);
    }

    /**
     * Same handling as showEntry, applied to the yellow toner layout.
     */
    @Override
    public void openEntry (DeviceDetail.TonerInfo tonerInfo) {
        int level = tonerInfo.getLevel();
        if (level < 0) {
            yellowToner.setTonerName("");
            yellowToner.setTonerSerial("");
            yellowToner.setProgress(0);
            yellowToner.setProgressTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent_text));
        } else {
            yellowToner.setTonerName(tonerInfo.getModelName());
            yellowToner.setTonerSerial(tonerInfo.getSerialNumber());
            yellowToner.setProgress(level);
        }
        yellowToner.setVisibility(View.VISIBLE);
    }

    /**
     * Same handling as showEntry, applied to the black toner layout.
     */
    @Override
    public void deleteEntry (DeviceDetail.TonerInfo tonerInfo) {
        int level = tonerInfo.getLevel();
        if (level < 0) {
            blackToner.setTonerName("");
            blackToner.setTonerSerial("");
            blackToner.setProgress(0);
            blackToner.setProgressTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent_text));
        } else {
            blackToner.setTonerName(tonerInfo.getModelName());
            blackToner.setTonerSerial(tonerInfo.getSerialNumber());
            blackToner.setProgress(level);
        }
        blackToner.setVisibility(View.VISIBLE);
    }

    /**
     * Network section: the IP address, MAC address and connection status are each written as
     * given.
     */
    @Override
    public void setIpAddress (String ipAddress) {
        this.ipAddress.setText(ipAddress);
    }

    @Override
    public void setMacAddress (String macAddress) {
        this.macAddress.setText(macAddress);
    }

    @Override
    public void setConnectionStatus (String connectionStatus) {
        this.connectionStatus.setText(connectionStatus);
    }

    @Override
    public void showExtra (String message) {
        // Shows the message only while the fragment's user-visible hint is true; the OK action's
        // listener runs no code of its own.
        if (this.getUserVisibleHint()) {
            // -2: snackbar stays until dismissed
            SnackBar.createSnackBar(activity, message, getString(R.string.OK_BUTTON), new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                }
            }, android.support.v4.content.ContextCompat.getColor(activity, R.color.app_accent_color), -2).show();
        }
    }
}
