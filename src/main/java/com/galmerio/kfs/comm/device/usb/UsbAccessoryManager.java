/*
 * Wraps Android's UsbManager as a lazily created single instance for finding attached accessories,
 * checking and requesting access, and opening a file descriptor to one. Creation fails with
 * AccessoryNotSupportedException when the device lacks the USB accessory feature, so no instance
 * exists on such devices. The instance methods take UsbAccessoryDevice wrappers and pass their
 * inner accessory to UsbManager.
 */
package com.galmerio.kfs.comm.device.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

/**
 * 
 * This class helps manage the connection, retrieval, and identification of the
 * USB connector.
 * 
 */
@SuppressLint({ "InlinedApi", "NewApi" })
public class UsbAccessoryManager {

	public static String PERMISSION = "permission";
	public static String ACTION_USB_ACCESSORY_ATTACHED = UsbManager
			.ACTION_USB_ACCESSORY_ATTACHED;
	public static String ACTION_USB_ACCESSORY_DETACHED = UsbManager
			.ACTION_USB_ACCESSORY_DETACHED;

	private static UsbAccessoryManager instance;

	private UsbManager usbManager;

	@SuppressLint("ServiceCast")
	private UsbAccessoryManager(Context context)
			throws AccessoryNotSupportedException {
		if (!isSupported(context)) {
			throw new AccessoryNotSupportedException(
					"USB accessory not supported.");
		}
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
	}

	// The first successful call fixes the Context used; later calls return the same instance and
	// ignore their argument. A failed creation leaves instance null, so the next call tries again.
	public static UsbAccessoryManager getInstance(Context context)
			throws AccessoryNotSupportedException {
		if (instance == null) {
			instance = new UsbAccessoryManager(context);
		}

		return instance;
	}

	public void requestPermission(UsbAccessoryDevice device, PendingIntent intent) {
		usbManager.requestPermission(
				(UsbAccessory) device.getAccessory(), intent);
	}

	public UsbAccessoryDevice[] getAccessories() {
		UsbAccessoryDevice[] devices = null;

		// getAccessoryList can return null, and then this method returns null rather than an empty
		// array, so callers must check for null.
		UsbAccessory accessories[] = usbManager.getAccessoryList();
		if (accessories != null) {
			devices = new UsbAccessoryDevice[accessories.length];
			for (int i = 0; i < accessories.length; i++) {
				devices[i] = new UsbAccessoryDevice(accessories[i]);
			}
		}
		return devices;
	}

	public ParcelFileDescriptor openAccessory(UsbAccessoryDevice device) {
		return usbManager.openAccessory((UsbAccessory) device
				.getAccessory());
	}

	public boolean hasPermission(UsbAccessoryDevice device) {
		return usbManager.hasPermission((UsbAccessory) device
				.getAccessory());
	}

	public static UsbAccessoryDevice getAccessoryFromIntent(Intent intent) {
		return new UsbAccessoryDevice(intent
				.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
	}

	public static boolean isSupported(Context context) {
		PackageManager manager = context.getPackageManager();
		if (!manager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)) {
			return false;
		}
		return true;
	}

	// Extends Throwable, so callers must catch or declare it; as a non-static inner class it can
	// only be created from an enclosing instance, here the constructor.
	public class AccessoryNotSupportedException extends Throwable {
		private static final long serialVersionUID = 6411167836072573843L;

		public AccessoryNotSupportedException(String string) {
			super(string);
		}
	}
}
