package com.galmerio.kfs.comm.device.event;

/**
 * Listener class that collects device commands
 */
public interface DeviceCommandListener {
	/**
	 * Counterpart of DeviceEventListener, receiving commands rather than events.
	 */
	void onCommandResult(DeviceCommand command);
}
