/*
 * Finds the compatible USB accessory among those attached and asks Android for permission to use
 * it, packing the inputs of the pending operation into the permission broadcast. Callers set the
 * request id, the target BugReport and the operation-specific fields through the setters, then
 * call requestPermission with an event type; those values are copied into the Intent as extras,
 * object ones serialized to strings, and come back with the system's permission result. When the
 * accessory feature is missing, accessoryManager stays null, every search returns null and
 * requestPermission does nothing.
 */
package com.galmerio.kfs.comm.device.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.SessionInfo;
import com.galmerio.kfs.util.SerializationUtils;
import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;
import java.util.Vector;

/**
 * An abstraction class for performing USB connection related operations.
 * 
 */
public class UsbConnector {

	/**
	 * Null when construction hit AccessoryNotSupportedException; discoverDevice, the two find
	 * methods and requestPermission check it before use.
	 */
	private UsbAccessoryManager accessoryManager;
	/**
	 * Sent as EXTRA_REQ_ID with every permission request; it is 0 until set.
	 */
	private int requestId;

	private BugReport device;
	/**
	 * Serialized into EXTRA_REPORTS only for event type 102.
	 */
	private Vector<FileRecord> reports;

	/* Register Device */
	private String url;
	/**
	 * user and proxy are serialized into EXTRA_USER and EXTRA_PROXY, and url and description are
	 * sent as plain strings, only for event type 104.
	 */
	private SeparatedPair user;
	private SessionInfo proxy;
	private String description;

	/* Upgrade Firmware */
	private String firmwarePath;

	/* Disable Remote Services */
	private boolean disableRemoteServices;

	/* For maintenance mode */
	private int optionCode;
	/**
	 * Sent as EXTRA_DATA, together with optionCode as EXTRA_OPTION_CODE, only for event types 109
	 * to 112.
	 */
	private byte[] data;

	/**
	 * Never throws: an unsupported device is logged and leaves accessoryManager null.
	 */
	public UsbConnector(Context context) {
		try {
			/* Get instance of the Usb Accessory Manager.. */
			accessoryManager = UsbAccessoryManager.getInstance(context);
		} catch (UsbAccessoryManager.AccessoryNotSupportedException ex1) {
			ex1.printStackTrace();

			/* Logs */
			AccessLogger.getInstance().logDevice(ex1.getMessage(), "ERROR: ");

			accessoryManager = null;
		}
	}

	/**
	 * Attempt to discover the device via USB.
	 * 
	 * @return the discovered device, or null
	 */
	public BugReport discoverDevice() {
		// Returns the first accessory matching manufacturer "Galmerio", model "Remote Services" and
		// version "1.2" exactly, case-sensitive. Its serial becomes description, title and user
		// name, or "UNKNOWN" when the serial is null.
		BugReport ret = null;
		String manufacturer;
		String model;
		String version;
		String description;
		String serial;

		// Without a manager, or when getAccessories returns null, the result stays null.
		if (accessoryManager != null) {
			/* Retrieve accessories from the USB interface */
			UsbAccessoryDevice[] accessories = accessoryManager.getAccessories();
			if (accessories != null) {
				/* Log */
				AccessLogger.getInstance().logDevice(
						"[Discover device] Enumerating accessories...", "INFO: ");

				for (UsbAccessoryDevice accessory : accessories) {
					if (accessory != null) {
						manufacturer = accessory.getManufacturer();
						model = accessory.getModel();
						version = accessory.getVersion();
						serial = accessory.getSerial();
						accessory.getUri();
						description = accessory.getDescription();

						/* Check if Remote Services compatible */
						if (manufacturer != null
								&& manufacturer.equals("Galmerio")
								&& model != null
								&& model.equals("Remote Services")
								&& version != null
								&& version.equals("1.2")) {
							// The break after this block means only the first compatible accessory
							// is reported, even if several are attached.
							ret = new BugReport();
							if (serial != null) {
								ret.setDescription(serial);
								ret.setTitle(serial);
								ret.setUserName(serial);
							} else {
								ret.setDescription("UNKNOWN");
								ret.setTitle("UNKNOWN");
								ret.setUserName("UNKNOWN");
							}
							ret.setConnectionType(BugReport.ConnectionType.USB);

							/* Log */
							AccessLogger.getInstance().logDevice(
									"Found: " + description + " [" + serial
											+ "]", "INFO: ");
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Applies the same compatibility test as discoverDevice but returns the accessory wrapper
	 * itself, ready for requestPermission or UsbConnection; null when none matches or no manager
	 * exists.
	 */
	public UsbAccessoryDevice findAccessory() {
		UsbAccessoryDevice ret = null;
		String manufacturer;
		String model;
		String version;
		String description;
		String serial;

		if (accessoryManager != null) {
			/* Retrieve accessories from the USB interface */
			UsbAccessoryDevice[] accessories = accessoryManager.getAccessories();
			if (accessories != null) {
				/* Log */
				AccessLogger.getInstance().logDevice(
						"[Get accessory] Enumerating accessories...",
						"INFO: ");

				for (UsbAccessoryDevice accessory : accessories) {
					if (accessory != null) {
						manufacturer = accessory.getManufacturer();
						model = accessory.getModel();
						version = accessory.getVersion();
						serial = accessory.getSerial();
						accessory.getUri();
						description = accessory.getDescription();

						/* Check if Remote Services compatible */
						if (manufacturer != null
								&& manufacturer.equals("Galmerio")
								&& model != null
								&& model.equals("Remote Services")
								&& version != null
								&& version.equals("1.2")) {
							ret = accessory;

							/* Log */
							AccessLogger.getInstance().logDevice(
									"Found: " + description + " [" + serial
											+ "]", "INFO: ");
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	public UsbAccessoryDevice findAccessoryBySerial(String serialNumber) {
		UsbAccessoryDevice ret = null;
		String manufacturer;
		String model;
		String version;
		String serial;

		// Enumeration happens only with a manager and a non-null serialNumber; otherwise the
		// result is null.
		if (accessoryManager != null) {
			/* Checks if the serial number is NULL */
			if (serialNumber != null) {
				/* Retrieve accessories from the USB interface */
				UsbAccessoryDevice[] accessories = accessoryManager.getAccessories();
				if (accessories != null) {
					for (UsbAccessoryDevice accessory : accessories) {
						if (accessory != null) {
							manufacturer = accessory.getManufacturer();
							model = accessory.getModel();
							version = accessory.getVersion();
							serial = accessory.getSerial();
							accessory.getUri();
							accessory.getDescription();

							/* Check if Remote Services compatible */
							if (manufacturer != null
									&& manufacturer
											.equals("Galmerio")
									&& model != null
									&& model.equals("Remote Services")
									&& version != null
									&& version.equals("1.2")) {
								// Both branches end the loop, so only the first compatible
								// accessory is ever compared with serialNumber.
								if (serial != null
										&& serial.equals(serialNumber)) {
									ret = accessory;

									/* Log */
									AccessLogger.getInstance().logDevice(
											"USB accessory: " + serialNumber,
											"INFO: ");
									break;
								} else {
									/* Log */
									AccessLogger.getInstance().logDevice(
											"Serial number is NULL", "ERROR: ");
									ret = accessory;
									break;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Attempts to request permission for USB accessory.
	 * 
	 * @param context the context used for the broadcast
	 * @param device the accessory to request permission for
	 * @param eventType the device event type passed along with the response
	 */
	public void requestPermission(Context context, UsbAccessoryDevice device,
			int eventType) {
		/* Checks if device is NULL */
		if (context != null && device != null && accessoryManager != null) {
			// Reached only with context, device and accessoryManager all non-null; otherwise the
			// method returns silently without logging.
			AccessLogger.getInstance().logDevice(
					"request permission: " + eventType, "DEBUG: ");

			PendingIntent pi;

			/* Create intent for the response */
			Intent data = new Intent("com.galmerio.kfs.comm.device.usb.USB_PERMISSION");
			data.putExtra("DEVICE_EVENT_TYPE", eventType);

			// An IOException from any serialize call skips the remaining extras, but the
			// permission request below still goes out with what was already added.
			try {
				/* Save serialized objects */
				String device_strObj = SerializationUtils.serialize(getDevice());
				/* Get request ID */
				data.putExtra("EXTRA_REQ_ID", getRequestId());
				/* Convert extra strings */
				data.putExtra("EXTRA_DEVICE", device_strObj);

				// Event types other than 102, 104, 106, 108 and 109 to 112 get only the common
				// extras.
				switch (eventType) {
				case 104:
					String user_strObj = SerializationUtils.serialize(getUser());
					String proxy_strObj = SerializationUtils.serialize(getProxy());
					data.putExtra("EXTRA_URL", getUrl());
					data.putExtra("EXTRA_USER", user_strObj);
					data.putExtra("EXTRA_PROXY", proxy_strObj);
					data.putExtra("EXTRA_DESCRIPTION", getDescription());
					break;
				case 102:
					String reports_strObj = SerializationUtils.serialize(getReports());
					data.putExtra("EXTRA_REPORTS", reports_strObj);
					break;
				case 106:
					data.putExtra("EXTRA_TO_DISABLE_RS", isDisableRemoteServices());
					break;
				case 108:
					data.putExtra("EXTRA_FW_PATH", getFirmwarePath());
					break;
				case 109:
				case 110:
				case 111:
				case 112:
					data.putExtra("EXTRA_OPTION_CODE", getOptionCode());
					data.putExtra("EXTRA_DATA", getData());
					break;
				default:
					break;
				}
			} catch (IOException ex1) {
				/* Log */
				AccessLogger.getInstance().logDevice(ex1.getMessage(),
						"ERROR: ");
			}

			/* Create a PendingIntent for USB accessory permission */
			pi = PendingIntent.getBroadcast(context, 0, data,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// The PendingIntent uses FLAG_CANCEL_CURRENT and request code 0, so a newer request
			// replaces any earlier one and only the latest extras are delivered.
			accessoryManager.requestPermission(device, pi);
		}
	}

	/**
	 * Set these fields before requestPermission; it reads them at call time, and unset ones go out
	 * as null, 0 or false.
	 */
	public void setRequestId(int id) {
		this.requestId = id;
	}

	public int getRequestId() {
		return this.requestId;
	}

	public void setDevice(BugReport device) {
		this.device = device;
	}

	public BugReport getDevice() {
		return this.device;
	}

	public void setReports(Vector<FileRecord> reports) {
		this.reports = reports;
	}

	public Vector<FileRecord> getReports() {
		return this.reports;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUser(SeparatedPair user) {
		this.user = user;
	}

	public SeparatedPair getUser() {
		return this.user;
	}

	public void setProxy(SessionInfo proxy) {
		this.proxy = proxy;
	}

	public SessionInfo getProxy() {
		return this.proxy;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setFirmwarePath(String path) {
		this.firmwarePath = path;
	}

	public String getFirmwarePath() {
		return this.firmwarePath;
	}

	public void setDisableRemoteServices(boolean disable) {
		this.disableRemoteServices = disable;
	}

	public boolean isDisableRemoteServices() {
		return this.disableRemoteServices;
	}

	public void setOptionCode(int code) {
		this.optionCode = code;
	}

	public int getOptionCode() {
		return this.optionCode;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	/**
	 * May return null; see the constructor.
	 */
	public UsbAccessoryManager getAccessoryManager() {
		return this.accessoryManager;
	}
}
