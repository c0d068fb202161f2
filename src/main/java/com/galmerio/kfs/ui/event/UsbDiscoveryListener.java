package com.galmerio.kfs.ui.event;

/**
 * The interface Usb discovery listener.
 */
public interface UsbDiscoveryListener {
	/**
	 * On usb discovery.
	 */
	void onUSBDiscovery();
}
