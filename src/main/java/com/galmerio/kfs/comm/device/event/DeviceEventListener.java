package com.galmerio.kfs.comm.device.event;

/**
 * Listener class that collects device events
 */
public interface DeviceEventListener {
	/**
	 * Override this method to get the device event
	 * @param event is the device event
	 */
	void deviceEvent(DeviceEvent event);
}
