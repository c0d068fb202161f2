/*
 * Backs a list of discovered Bluetooth devices, showing each device's name and styling the device
 * being paired gray with a pairing status line. The constructor takes one snapshot of the bonded
 * devices from the default adapter, only when that adapter exists and is enabled, and
 * isDevicePaired checks against that snapshot. setDeviceToPair marks a device and redraws.
 * removeDeviceToPair moves the current device to lastDeviceToPair and clears the stored pairing
 * preference.
 */
package com.galmerio.kfs.ui.components;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceDiscoveryArrayAdapter  extends ArrayAdapter<BluetoothDevice> {


    private final Context context;
    private BluetoothDevice deviceToPair, lastDeviceToPair;
    /**
     * The same list is passed to super, so get, contains and the adapter's count all see the same
     * items.
     */
    private final List<BluetoothDevice> devices;

    /**
     * Stays null when there is no adapter, it is disabled or nothing is bonded; isDevicePaired
     * then returns false for every device.
     */
    private Set<BluetoothDevice> pairedDevices;

    public DeviceDiscoveryArrayAdapter(Context context, List<BluetoothDevice> devices) {
        super(context, R.layout.layout_row_device_discovery, devices);
        this.context = context;
        this.devices = devices;
        loadPairedDevices();
    }

    private static class ViewHolder {
        public TextView deviceName;
        public TextView status;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;


        // reuse views
        ViewHolder viewHolder = new ViewHolder();
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.layout_row_device_discovery, null);
            // configure view holder
            viewHolder.deviceName = (TextView) rowView.findViewById(R.id.tvDeviceName);
            viewHolder.status = (TextView) rowView.findViewById(R.id.tvStatus);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // fill data

        BluetoothDevice device = devices.get(position);
        viewHolder.deviceName.setText(device.getName());


        // Reused rows may still carry the pairing styling, so both branches set the text color and
        // the status visibility.
        if (deviceToPair != null && deviceToPair.equals(device)){
            viewHolder.deviceName.setTextColor(Color.GRAY);
            viewHolder.status.setVisibility(View.VISIBLE);
            viewHolder.status.setTextColor(Color.GRAY);
            viewHolder.status.setText(R.string.DEVICE_DISCOVERY_PAIRING);
        } else {
            viewHolder.deviceName.setTextColor(Color.BLACK);
            viewHolder.status.setVisibility(View.GONE);
        }


        return rowView;
    }

    public boolean isDeviceAlreadyExists(BluetoothDevice device){
        return devices.contains(device);
    }

    /**
     * Unlike setDeviceToPair, this requests no redraw.
     */
    public void removeDeviceToPair(){
        this.lastDeviceToPair = this.deviceToPair;
        this.deviceToPair = null;
        AppPreferences.clearCurrentPairingDevice(context);
    }

    private void loadPairedDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices != null && pairedDevices.size() > 0){
                    this.pairedDevices = pairedDevices;
                }
            }
        }
    }

    public boolean isDevicePaired(BluetoothDevice device){
        if (pairedDevices != null && pairedDevices.size() > 0){
            for(BluetoothDevice pairedDevice : pairedDevices){
                if (pairedDevice.equals(device)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the class is known and its major class is IMAGING; a null class gives
     * false.
     */
    public boolean isDeviceTypeImaging(BluetoothDevice device){
        BluetoothClass btClass = device.getBluetoothClass();
        if(btClass != null)
        {
            int codeDevice = btClass.getMajorDeviceClass();
            if (codeDevice == BluetoothClass.Device.Major.IMAGING){
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Addresses come in the same order as the device list.
     */
    public ArrayList<String> getAllMacAddressesOfDiscoveredDevices(){
        ArrayList<String> macAddresses = new ArrayList<String>();
        for (BluetoothDevice aDevice : devices) {
            macAddresses.add(aDevice.getAddress());
        }
        return macAddresses;
    }

    public BluetoothDevice getDeviceToPair() {
        return deviceToPair;
    }

    public void setDeviceToPair(BluetoothDevice deviceToPair) {
        this.deviceToPair = deviceToPair;
        notifyDataSetChanged();
    }

    public BluetoothDevice getLastDeviceToPair() {
        return lastDeviceToPair;
    }


}
