/*
 * Turns bonded Bluetooth devices into BugReport entries for a device list. Only devices whose
 * major class is imaging and whose name splits on "_" into at least two parts are kept. The
 * address, full name, Bluetooth connection type and the second name part are copied into each
 * entry.
 */
package com.galmerio.kfs.comm.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.log.AccessLogger;

import java.util.Set;
import java.util.Vector;

/**
 *
 * Lists the Galmerio devices
 * already paired to the host device.
 *
 */
public class PairedDeviceLister {

	private BluetoothAdapter adapter;
	/**
	 * Created once in the constructor and never cleared, so each call to listPairedDevices appends
	 * to this same vector and returns it again.
	 */
	private Vector<BugReport> devices;

    /**
     * Constructor.
     * @param adapter the Bluetooth Adapter
     */
	public PairedDeviceLister(BluetoothAdapter adapter) {
		this.adapter = adapter;
		devices = new Vector<>();
	}

    /**
     * Returns a list of paired devices.
     * @return devices vector of devices.
     */
	public Vector<BugReport> listPairedDevices() {
		// The null check covers the case where the adapter returns no bonded set.
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

		if (pairedDevices != null) {
			// The logged count covers every bonded device, before the class and name filters.
			AccessLogger.getInstance().logDevice("Total paired Galmerio devices: " + pairedDevices.size(),
					"DEBUG: ");

			for (BluetoothDevice currentDevice : pairedDevices) {
				if (currentDevice.getBluetoothClass()
						.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {

					AccessLogger.getInstance().logDevice("device name: " + currentDevice.getName(),
							"DEBUG: ");

					// Example: "PRN_1234" splits into "PRN" and "1234", so "1234" becomes the user
					// name. A name without "_" gives one token, and a null name gives an empty
					// array; both are skipped.
					String[] tokens = currentDevice.getName() != null
							? currentDevice.getName().split("_") : new String[0];
					if (tokens.length > 1) {
						BugReport _bt = new BugReport();
						// The description field carries the Bluetooth address that other code
						// would use to connect.
						_bt.setDescription(currentDevice.getAddress());
						_bt.setTitle(currentDevice.getName());
						_bt.setConnectionType(BugReport.ConnectionType.BT);
						_bt.setUserName(tokens[1]);
						devices.addElement(_bt);
					}
				}
			}
		} else {
			AccessLogger.getInstance().logDevice("No paired Galmerio devices.",
					"ERROR: ");
		}

		return devices;
	}

}
