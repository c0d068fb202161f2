/*
 * Receives the USB permission broadcast and turns it into one device command run on a
 * DeviceCommandThread, picking the command type from the event code 101 to 112 and adding that
 * code's own intent extras. When permission is granted, the command gets the deserialized device,
 * the accessory from the intent and the request id. It is then given the DeviceManager as
 * listener, started and joined, so onReceive blocks until the command ends. When permission is
 * denied, or an IOException arises while the command is built, runRequestForEvent runs the same
 * command type with request id 0, no device, no accessory and any reports it can read.
 */
package com.galmerio.kfs.comm.device.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmerio.kfs.comm.device.DeviceCommandThread;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceCommand.CommandType;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.SessionInfo;
import com.galmerio.kfs.util.SerializationUtils;
import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;
import java.util.Vector;

/**
 * This class handles a command intended to be sent to the printer.
 * However, permission must first be granted to engage.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {
	
	/**
	 * Checks whether the permission to use the printer was granted. If so, the command
	 * described by the intent is run; otherwise a request without a device is run.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Broadcasts with any other action are ignored.
		if ("com.galmerio.kfs.comm.device.usb.USB_PERMISSION".equals(action)) {
			// Locking on this receiver lets this instance handle only one broadcast at a time.
			synchronized (this) {

				// Defaults to -1 when absent; that matches no case, so command stays null and the
				// IOException below sends it to the fallback.
				int commandCode = intent.getIntExtra("DEVICE_EVENT_TYPE", -1);
				UsbAccessoryDevice listener = UsbAccessoryManager.getAccessoryFromIntent(intent);
				// A missing permission extra counts as denied.
				boolean extraPermission = intent.getBooleanExtra(UsbAccessoryManager.PERMISSION, false);

				if (extraPermission) {
					AccessLogger.getInstance().logDevice("permission granted: " + commandCode, "INFO: ");
					// Defaults to 0, the same request id the fallback path always uses.
					int requestId = intent.getIntExtra("EXTRA_REQ_ID", 0);
					DeviceCommandThread command = null;
					String device = intent.getStringExtra("EXTRA_DEVICE");
					boolean toDisableRS = intent.getBooleanExtra("EXTRA_TO_DISABLE_RS", false);

					try {
						BugReport dev = (BugReport) SerializationUtils.deserialize(device);

						switch (commandCode) {
						case 101:
							command = new DeviceCommandThread(context, requestId, CommandType.GET_DEVICE_INFO, dev, listener, false);
							break;

						case 102:
							command = new DeviceCommandThread(context, requestId, CommandType.GET_SNAPSHOT, dev, listener, false);
							// Snapshot requires reports; without them the throw discards the built
							// command and the catch runs the fallback.
							String reportsString = intent.getStringExtra("EXTRA_REPORTS");	
							if (reportsString != null) {
								Vector reports = (Vector) SerializationUtils.deserialize(reportsString);
								command.setSnapshots(reports);
							}
							else {
								throw new IOException("Intent does not contain reports.");
							}							
							break;

						case 103:
							command = new DeviceCommandThread(context, requestId, CommandType.GET_CONN_AND_REG_STAT, dev, listener, false);
							break;

						case 104:
							command = new DeviceCommandThread(context, requestId, CommandType.REGISTER_DEVICE, dev, listener, false);
							command.setEncryptionKey(intent.getStringExtra("EXTRA_URL"));
							String userString = intent.getStringExtra("EXTRA_USER");
							String proxyString = intent.getStringExtra("EXTRA_PROXY");
							// The user extra is required; without it the command is discarded and
							// the fallback runs.
							if (userString != null) {
								SeparatedPair credentials = (SeparatedPair) SerializationUtils.deserialize(userString);
								SessionInfo proxy = (SessionInfo) SerializationUtils.deserialize(proxyString);
								command.setCipherSettings(credentials);
								command.setKeyParams(proxy);
							}
							else {
								throw new IOException("Intent does not contain user.");
							}
							command.setDeviceAddress(intent.getStringExtra("EXTRA_DESCRIPTION"));
							break;

						case 105:
							command = new DeviceCommandThread(context, requestId, CommandType.SET_REGISTRATION_STATUS, dev, listener, false);
							break;

						case 106:
							// Only code 106 passes the toDisableRS flag; every other case passes
							// false.
							command = new DeviceCommandThread(context, requestId, CommandType.SET_REMOTE_SERVICES_STATUS, dev, listener, toDisableRS);
							break;

						case 107:
							command = new DeviceCommandThread(context, requestId, CommandType.START_FW_UPGRADE, dev, listener, false);
							break;

						case 108:
							command = new DeviceCommandThread(context, requestId, CommandType.SEND_FW_FILE, dev, listener, false);
							command.setFwFilePath(intent.getStringExtra("EXTRA_FW_PATH"));
							break;

						case 109:
							command = new DeviceCommandThread(context, requestId, CommandType.GET_MAINTENANCE_MODE_TEMPLATE, dev, listener, false);
							// Codes 109 to 112 read the same extras: an option code defaulting to
							// 0 and a raw data byte array.
							command.setRequestFlags(intent.getIntExtra("EXTRA_OPTION_CODE", 0));
							command.setPayload(intent.getByteArrayExtra("EXTRA_DATA"));
							break;

						case 110:
							command = new DeviceCommandThread(context, requestId, CommandType.GET_FIRMWARE_UPGRADE_STATUS, dev, listener, false);
							command.setRequestFlags(intent.getIntExtra("EXTRA_OPTION_CODE", 0));
							command.setPayload(intent.getByteArrayExtra("EXTRA_DATA"));
							break;

						case 111:
							command = new DeviceCommandThread(context, requestId, CommandType.GET_MAINTENANCE_MODE_ACTION_STATUS, dev, listener, false);
							command.setRequestFlags(intent.getIntExtra("EXTRA_OPTION_CODE", 0));
							command.setPayload(intent.getByteArrayExtra("EXTRA_DATA"));
							break;

						case 112:
							command = new DeviceCommandThread(context, requestId, CommandType.GET_MAINTENANCE_MODE_SETTINGS, dev, listener, false);
							command.setRequestFlags(intent.getIntExtra("EXTRA_OPTION_CODE", 0));
							command.setPayload(intent.getByteArrayExtra("EXTRA_DATA"));
							break;
						}

						if(command!=null){
							// The accessory stays as a constructor argument, while setListener
							// attaches the DeviceManager singleton.
							command.setListener(DeviceManager.getInstance(context));
							command.start();
							try {
								// Blocks the receiver until the command thread finishes; an
								// interrupt only prints the trace and does not trigger the
								// fallback.
								command.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else {
							// Reached for any code outside 101 to 112, so an unknown code also
							// goes through the fallback.
							throw new IOException("Device Event unrecognized.");
						}
					} catch (IOException e) {
						AccessLogger.getInstance().logDevice(e.getMessage(), "ERROR: ");
						// For example, a code 104 intent without the user extra lands here and
						// then runs REGISTER_DEVICE with no device.
						runRequestForEvent(commandCode, context, intent);
					}
				}
				else {
					AccessLogger.getInstance().logDevice("permission denied: " + commandCode, "ERROR: ");
					runRequestForEvent(commandCode, context, intent);
				}
			}
		}
	}

	/**
	 * Runs the command for the event code without a device or listener,
	 * used when the permission was denied or the command could not be built.
	 */
	private void runRequestForEvent(int commandCode, Context context, Intent intent) {
		CommandType commandType = null;
		// Starts empty so that codes other than 102, or a missing reports extra, still pass an
		// empty vector to setSnapshots.
		Vector reports = new Vector<>();

		switch (commandCode) {
		case 101:
			commandType = CommandType.GET_DEVICE_INFO;
			break;

		case 102:
			commandType = CommandType.GET_SNAPSHOT;
			try {
				String reportsString = intent.getStringExtra("EXTRA_REPORTS");	
				if (reportsString != null) {
					reports = (Vector) SerializationUtils.deserialize(reportsString);
				}
				else {
					throw new IOException("Intent does not contain reports.");
				}					
			} catch (IOException e) {
				// The error is only logged, and the snapshot command still runs with the empty
				// reports.
				AccessLogger.getInstance().logDevice(e.getMessage(), "ERROR: ");
			}

			break;

		case 103:
			commandType = CommandType.GET_CONN_AND_REG_STAT;
			break;

		case 104:
			commandType = CommandType.REGISTER_DEVICE;
			break;

		case 105:
			commandType = CommandType.SET_REGISTRATION_STATUS;
			break;

		case 106:
			commandType = CommandType.SET_REMOTE_SERVICES_STATUS;
			break;

		case 107:
			commandType = CommandType.START_FW_UPGRADE;
			break;

		case 108:
			commandType = CommandType.SEND_FW_FILE;
			break;

		case 109:
			commandType = CommandType.GET_MAINTENANCE_MODE_TEMPLATE;
			break;

		case 110:
			commandType = CommandType.GET_FIRMWARE_UPGRADE_STATUS;
			break;

		case 111:
			commandType = CommandType.GET_MAINTENANCE_MODE_ACTION_STATUS;
			break;

		case 112:
			commandType = CommandType.GET_MAINTENANCE_MODE_SETTINGS;
			break;
		}

		// Request id 0, a null device and a null accessory; the flag is false even for code 106.
		DeviceCommandThread dct = new DeviceCommandThread(context, 0, commandType, null, null, false);
		dct.setListener(DeviceManager.getInstance(context));
		dct.setSnapshots(reports);
		dct.start();
		try {
			// Blocks the caller like the main path, so the fallback command has finished before
			// onReceive returns.
			dct.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
