/*
 * Opens a file descriptor to a USB accessory and records the most recently opened connection and
 * an open flag in static fields, so other code can reach it through getInstance and isOpen.
 * Construction either succeeds fully or throws IOException; close releases the descriptor and
 * clears the static state.
 */
package com.galmerio.kfs.comm.device.usb;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;

/**
 * Holds the USB connection opened to the accessory.
 */
public class UsbConnection {

	private static UsbConnection instance;
	private static boolean open;

	private ParcelFileDescriptor descriptor;

	public static UsbConnection getInstance() {
		return instance;
	}

	public UsbConnection(Context context, UsbAccessoryDevice device) throws IOException {
		try {
			UsbAccessoryManager accessory = UsbAccessoryManager
					.getInstance(context);
			if (accessory == null) {
				throw new IOException("Unable to get USB manager.");
			}

			descriptor = accessory.openAccessory(device);
			if (descriptor == null) {
				throw new IOException("Unable to open USB accessory.");
			}

			/* Logs */
			AccessLogger.getInstance().logDevice("USB connection open.",
					"INFO: ");
			instance = this;
			open = true;
		} catch (UsbAccessoryManager.AccessoryNotSupportedException ex1) {
			ex1.printStackTrace();
			throw new IOException("USB not supported.");
		}
	}

	/**
	 * When the descriptor is already null this only logs, so a second call changes nothing; a
	 * failed descriptor close is printed and the state is still cleared.
	 */
	public void close() {
		/* Logs */
		AccessLogger.getInstance().logDevice("Closing USB connection.",
				"INFO: ");

		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			descriptor = null;
			instance = null;
			open = false;
		}
	}

	public ParcelFileDescriptor getDescriptor() {
		return descriptor;
	}

	public static boolean isOpen() {
		return open;
	}

	/**
	 * A command holds the connection open only while its USB exchange runs.
	 */
	public static boolean isBusy() {
		return open;
	}
}
