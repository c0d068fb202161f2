package com.galmerio.kfs.comm.device.usb;

import android.hardware.usb.UsbAccessory;

/**
 * Wrapper around a USB accessory
 */
public class UsbAccessoryDevice {
	/**
	 * Stays null when the constructor receives anything other than a UsbAccessory, including null.
	 */
	private UsbAccessory accessory;
	
	/**
	 * Load the usb accessory
	 * @param accessory is type Object
	 */
	public UsbAccessoryDevice(final Object accessory) {
		if (accessory instanceof UsbAccessory) {
			this.accessory = (UsbAccessory)accessory;
		}
	}
	
	/**
	 * Get the USB accessory
	 * @return the accessory, or null if none was loaded
	 */
	public Object getAccessory() {
		return this.accessory;
	}
	
	/**
	 * Get the manufacturer
	 * @return is a String
	 */
	public String getManufacturer() {
		// Every getter dereferences accessory directly, so on a wrapper holding no accessory each
		// one throws NullPointerException.
		return accessory.getManufacturer();
	}
	
	/**
	 * Get the description
	 * @return is a String
	 */
	public String getDescription() {
		return accessory.getDescription();
	}
	
	/**
	 * Get the model type
	 * @return is a String
	 */
	public String getModel() {
		return accessory.getModel();
	}
	
	/**
	 * Get the serial
	 * @return is a String
	 */
	public String getSerial() {
		return accessory.getSerial();
	}
	
	/**
	 * Get the URI
	 * @return is a String
	 */
	public String getUri() {
		return accessory.getUri();
	}
	
	/**
	 * Get the version
	 * @return is a String
	 */
	public String getVersion() {
		return accessory.getVersion();
	}
	
}
