/*
 * Holds the state of one firmware job in mostly string fields, plus numeric status and result
 * codes that convert to and from names in both directions. A job can be seeded from a device
 * record and an account. After that, findJobFromAddress finds the device again by the serial kept
 * at the end of the device address. Per-menu settings maps are read and written through
 * AppPreferences, keyed by the menu id parsed as an integer, and a static helper stores the
 * firmware component display names on a background thread. Call setStatusFromName before
 * setResultFromName, because the result falls back on the status code when no result name is
 * given.
 */
package com.galmerio.kfs.model;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;

public class FirmwareJob {
	/**
	 * String fields start empty and most setters ignore null, so getters return non-null unless
	 * setMenuId, setCreatedAt, setResultMessage or setSourcePathRaw was given null.
	 */
	private String deviceModel = "";
	private String menuId = "";
	private String firmwareVersion = "";
	private String sourcePath = "";
	private String deviceAddress = "";
	private String jobName = "";
	private String description = "";
	private String requestId = "";
	private String startTimeMillis = "";
	private String endTimeMillis = "";
	private String createdAt = "";
	private String resultMessage = "";
	private String notes = "";
	private String extraInfo = "";
	/**
	 * statusCode and resultCode start at 0; getStatusName reports 0 as FAILED and getResultName
	 * reports it as an empty string.
	 */
	private int statusCode;
	private int resultCode;
	// 30 days
	private final long retentionMillis = 2592000000L;
	private UpgradeMode upgradeMode = UpgradeMode.NONE;
	private ResultState resultState = ResultState.NO_RESULT;

	public FirmwareJob() {
		setResultState(ResultState.NO_RESULT);
	}

	/**
	 * If either argument is null, nothing is set and every field keeps its default. Otherwise the
	 * job name takes the device id and the firmware version comes from XmlMessageCodec. The source
	 * path takes the account display name and the extra info takes the account server.
	 */
	public FirmwareJob(BugReport device, ClientInfo account) {
		if (device != null && account != null) {
			String machineId = XmlMessageCodec.getDeviceId(device);
			String version = XmlMessageCodec.getFirmwareVersion(device);
			// The device address is the OS version, a space, then the user name.
			// findJobFromAddress later takes the last space-separated token of it as the serial,
			// so "A B" is looked up as "B".
			String deviceName = device.getOsVersion() + " " + device.getUserName();

			setSourcePath(account.getDisplayName());
			setDeviceAddress(deviceName);
			setJobName(machineId);
			setFirmwareVersion(version);
			setExtraInfo(account.getServer());

			setResultState(ResultState.NO_RESULT);
		}
	}

	public void setDeviceModel(String model) {
		if (model != null) {
			deviceModel = model;
		}
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getMenuId() {
		return menuId;
	}

	/**
	 * Unlike most setters this also stores null, and the settings methods below parse this value
	 * as an integer.
	 */
	public void setMenuId(String id) {
		menuId = id;
	}

	public void setFirmwareVersion(String version) {
		if (version != null) {
			firmwareVersion = version;
		}
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setSourcePath(String path) {
		if (path != null) {
			sourcePath = path;
		}
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setDeviceAddress(String address) {
		if (address != null) {
			deviceAddress = address;
		}
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setJobName(String name) {
		if (name != null) {
			jobName = name;
		}
	}

	public String getJobName() {
		return jobName;
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Codes 800 to 803 map to HOLD, WAITING, PROCESSING and COMPLETED. Any other code, including 0
	 * and the 804 stored for unknown names, gives FAILED.
	 */
	public String getStatusName() {
		switch (getStatusCode()) {
		case 800:
			return "HOLD";
		case 801:
			return "WAITING";
		case 802:
			return "PROCESSING";
		case 803:
			return "COMPLETED";
		}
		return "FAILED";
	}

	public void setDescription(String text) {
		if (text != null) {
			description = text;
		}
	}

	public String getDescription() {
		return description;
	}

	public void setResultCode(int code) {
		resultCode = code;
	}

	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Only 820 and 821 have names; every other code, including the default 0, yields an empty
	 * string.
	 */
	public String getResultName() {
		switch (getResultCode()) {
		case 820:
			return "SUCCESS";
		case 821:
			return "ERROR";
		}
		return "";
	}

	public void setRequestId(String id) {
		if (id != null) {
			requestId = id;
		}
	}

	public String getRequestId() {
		return requestId;
	}

	public void setStartTimeMillis(String millis) {
		if (millis != null) {
			startTimeMillis = millis;
		}
	}

	public String getStartTimeMillis() {
		return startTimeMillis;
	}

	/**
	 * Parses the stored millisecond text and divides by 1000 with truncation, so "1999" gives "1".
	 * The empty default or non-numeric text makes Long.parseLong throw NumberFormatException.
	 */
	public String getStartTimeSeconds() {
		long value = Long.parseLong(startTimeMillis) / 1000;
		return String.valueOf(value);
	}

	public void setEndTimeMillis(String millis) {
		if (millis != null) {
			endTimeMillis = millis;
		}
	}

	public String getEndTimeMillis() {
		return endTimeMillis;
	}

	/**
	 * Same conversion as getStartTimeSeconds, applied to the end time, with the same
	 * NumberFormatException on empty text.
	 */
	public String getEndTimeSeconds() {
		long milliseconds = Long.parseLong(endTimeMillis);
		long seconds = milliseconds / 1000;
		String value = String.valueOf(seconds);
		return value;
	}

	public void setCreatedAt(String millis) {
		createdAt = millis;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setResultMessage(String message) {
		resultMessage = message;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * Reverses getStatusName for its four names, matching case-sensitively. Null or any other text
	 * stores 804, which getStatusName reports as FAILED and isFinished treats as finished.
	 */
	public void setStatusFromName(String name) {
		if (name != null) {
			if (name.equals("HOLD")) {
				setStatusCode(800);
			} else if (name.equals("WAITING")) {
				setStatusCode(801);
			} else if (name.equals("PROCESSING")) {
				setStatusCode(802);
			} else if (name.equals("COMPLETED")) {
				setStatusCode(803);
			} else {
				setStatusCode(804);
			}
		} else {
			setStatusCode(804);
		}
	}

	/**
	 * An explicit SUCCESS or ERROR wins. Otherwise the result comes from the current status: 803
	 * gives 820, 804 gives 821 and anything else gives 0. For example, passing null after
	 * setStatusFromName("COMPLETED") stores 820, which is why the status must be set first.
	 */
	public void setResultFromName(String name) {
		if (name != null) {
			if (name.equals("SUCCESS")) {
				setResultCode(820);
			} else if (name.equals("ERROR")) {
				setResultCode(821);
			} else if (getStatusCode() == 803) {
				setResultCode(820);
			} else if (getStatusCode() == 804) {
				setResultCode(821);
			} else {
				setResultCode(0);
			}
		} else if (getStatusCode() == 803) {
			setResultCode(820);
		} else if (getStatusCode() == 804) {
			setResultCode(821);
		} else {
			setResultCode(0);
		}
	}

	public void setExtraInfo(String info) {
		if (info != null) {
			extraInfo = info;
		}
	}

	public UpgradeMode getUpgradeMode() {
		return upgradeMode;
	}

	public void setUpgradeMode(UpgradeMode mode) {
		upgradeMode = mode;
	}

	public void setResultState(ResultState state) {
		resultState = state;
	}

	public ResultState getResultState() {
		return resultState;
	}

	/**
	 * Each load method needs menuId to be numeric text; an empty or non-numeric id makes
	 * Integer.parseInt throw, whereas the save methods quietly skip an empty id.
	 */
	public Map<String, String> loadSettings(Context context) {
		int category = Integer.parseInt(getMenuId());
		return AppPreferences.loadCurrentFws(context, category);
	}

	public Map<String, String> loadDefaults(Context context) {
		int category = Integer.parseInt(getMenuId());
		return AppPreferences.loadPreviousFws(context, category);
	}

	public Map<String, String> loadOptions(Context context) {
		int category = Integer.parseInt(getMenuId());
		return AppPreferences.loadSelectedFws(context, category);
	}

	/**
	 * Does nothing for an empty menu id, but a non-empty, non-numeric id still throws
	 * NumberFormatException.
	 */
	public void saveSettings(Context context, Map<String, String> data) {
		if (!getMenuId().isEmpty()) {
			int category = Integer.parseInt(getMenuId());
			AppPreferences.saveCurrentFws(context, category, data);
		}
	}

	public void saveDefaults(Context context, Map<String, String> data) {
		if (!getMenuId().isEmpty()) {
			int category = Integer.parseInt(getMenuId());
			AppPreferences.savePreviousFws(context, category, data);
		}
	}

	public void saveOptions(Context context, Map<String, String> data) {
		if (!getMenuId().isEmpty()) {
			int category = Integer.parseInt(getMenuId());
			AppPreferences.saveSelectedFws(context, category, data);
		}
	}

	/**
	 * Status codes 803, 804 and 822 count as finished. 822 has no name in getStatusName, so such a
	 * job is shown as FAILED.
	 */
	public boolean isFinished() {
		int code = getStatusCode();
		if (code == 803 || code == 804 || code == 822) {
			return true;
		}
		return false;
	}

	/**
	 * createdAt must hold epoch milliseconds as text, or Long.parseLong throws. The comparison is
	 * inclusive: created at 1000 with the clock at 2592001000 gives an elapsed 2592000000, equal
	 * to retentionMillis, so the job counts as expired.
	 */
	public boolean isExpired() {
		long createdMillis = Long.parseLong(getCreatedAt());
		long now = System.currentTimeMillis();
		long elapsed = now - createdMillis;

		if (elapsed >= retentionMillis) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the path as given, null included, unlike setSourcePath, which ignores null; both
	 * methods read and write the same field.
	 */
	public void setSourcePathRaw(String path) {
		sourcePath = path;
	}

	public String getSourcePathRaw() {
		return sourcePath;
	}

	/**
	 * Static lookups of the stored firmware name tables that do not depend on any job instance.
	 */
	public static Map<String, String> loadPrimaryTable(Context context) {
		return AppPreferences.loadUserReadableFws(context);
	}

	public static Map<String, String> loadSecondaryTable(Context context) {
		return AppPreferences.loadMachineReadableFws(context);
	}

	/**
	 * Returns at once. A new thread builds a map from firmware component keys to localized display
	 * strings and passes it to AppPreferences.saveFwMappings, so the mappings may not be stored
	 * yet when this method returns. That thread reads every string resource through the captured
	 * context.
	 */
	public static void saveFirmwareNames(final Context context) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> items = new HashMap<>();
				items.put("FW_PACKAGE", context.getString(R.string.FW_PACKAGE));
				items.put("MAIN", context.getString(R.string.FW_MAIN));
				items.put("ENGINE", context.getString(R.string.FW_ENGINE));
				items.put("PANEL", context.getString(R.string.FW_PANEL));
				items.put("ENHANCEMENT_PACKAGE", context.getString(R.string.FW_ENHANCEMENT));
				items.put("SCANNER", context.getString(R.string.FW_SCANNER));
				items.put("HIGH_VOLT_CPU", context.getString(R.string.FW_HIGH_VOLT_CPU));
				items.put("MOTER_CPU", context.getString(R.string.FW_MOTOR_CPU));
				items.put("SLEEP_CPU", context.getString(R.string.FW_SLEEP_CPU));
				items.put("FINISHER_1000", context.getString(R.string.FW_FINISHER_1000));
				items.put("FINISHER_3000_MAIN", context.getString(R.string.FW_FINISHER_3000_MAIN));
				items.put("FINISHER_3000_INNER_TRAY", context.getString(R.string.FW_FINISHER_3000_INNER_TRAY));
				items.put("FINISHER_3000_BOOKLET", context.getString(R.string.FW_FINISHER_3000_BOOKLET));
				items.put("MAIL_BOX", context.getString(R.string.FW_MAIL_BOX));
				items.put("FEEDER_500_X_2", context.getString(R.string.FW_FEEDER_500_X_2));
				items.put("FEEDER_3000", context.getString(R.string.FW_FEEDER_3000));
				items.put("DOCUMENT_PROCESSOR_SIMPLE", context.getString(R.string.FW_DOCUMENT_PROCESSOR_SIMPLE));
				items.put("DOCUMENT_PROCESSOR_DUPLEX", context.getString(R.string.FW_DOCUMENT_PROCESSOR_DUPLEX));
				items.put("FAX_FIRMWARE_PORT_1", context.getString(R.string.FW_FAX_FIRMWARE_PORT_1));
				items.put("FAX_FIRMWARE_PORT_2", context.getString(R.string.FW_FAX_FIRMWARE_PORT_2));
				items.put("OPTION_LANGUAGE", context.getString(R.string.FW_OPTION_LANGUAGE));
				items.put("DICTIONARY_DATA", context.getString(R.string.FW_DICTIONARY_DATA));
				items.put("BROWSER_DATA", context.getString(R.string.FW_BROWSER_DATA));
				items.put("COLOR_TABLE_1", context.getString(R.string.FW_COLOR_TABLE_1));
				items.put("COLOR_TABLE_2", context.getString(R.string.FW_COLOR_TABLE_2));
				items.put("ENGINE_IO", context.getString(R.string.FW_ENGINE_IO));
				items.put("ENGINE_LSU", context.getString(R.string.FW_ENGINE_LSU));
				items.put("ENGINE_FUSER", context.getString(R.string.FW_ENGINE_FUSER));
				items.put("BRIDGE_UNIT", context.getString(R.string.FW_BRIDGE_UNIT));
				items.put("HANGER_FINISHER", context.getString(R.string.FW_HANGER_FINISHER));
				items.put("COPY_COLOR_TABLE_1", context.getString(R.string.FW_COPY_COLOR_TABLE_1));
				items.put("COPY_COLOR_TABLE_2", context.getString(R.string.FW_COPY_COLOR_TABLE_2));
				items.put("FEEDER_500_X_2_OUT_SIDE", context.getString(R.string.FW_FEEDER_500_X_2_OUT_SIDE));
				items.put("FEEDER_3000_OUT_SIDE", context.getString(R.string.FW_FEEDER_3000_OUT_SIDE));
				items.put("FEEDER_A3_SIDE_MULTI_TRAY", context.getString(R.string.FW_FEEDER_A3_SIDE_MULTI_TRAY));
				items.put("FINISHER_4000_MAIN", context.getString(R.string.FW_FINISHER_4000_MAIN));
				items.put("FINISHER_4000_BOOKLET", context.getString(R.string.FW_FINISHER_4000_BOOKLET));
				items.put("FINISHER_4000_PUNCH_UNIT", context.getString(R.string.FW_FINISHER_4000_PUNCH_UNIT));
				items.put("FEEDER_A4_SIDE_DECK", context.getString(R.string.FW_FEEDER_A4_SIDE_DECK));
				items.put("PDF_RESOURCE", context.getString(R.string.FW_PDF_RESOURCE));
				items.put("A4_OPTION_CASSETTE_2", context.getString(R.string.FW_A4_OPTION_CASSETTE_2));
				items.put("A4_OPTION_CASSETTE_3", context.getString(R.string.FW_A4_OPTION_CASSETTE_3));
				items.put("A4_OPTION_CASSETTE_4", context.getString(R.string.FW_A4_OPTION_CASSETTE_4));
				items.put("A4_OPTION_CASSETTE_5", context.getString(R.string.FW_A4_OPTION_CASSETTE_5));
				items.put("A4_OPTION_CASSETTE_6", context.getString(R.string.FW_A4_OPTION_CASSETTE_6));
				items.put("A4_BULK_FEEDER", context.getString(R.string.FW_A4_BULK_FEEDER));
				items.put("VIDEO_CPU", context.getString(R.string.FW_VIDEO_CPU));
				items.put("MAIN_PANEL", context.getString(R.string.FW_MAIN_PANEL));
				items.put("OCR_DICTIONARY_DATA", context.getString(R.string.FW_OCR_DICTIONARY_DATA));
				// The whole map is saved in a single call, only after every entry has been
				// collected.
				AppPreferences.saveFwMappings(context, items);
			}
		})).start();
	}

	// The serial is the last space-separated token of the device address
	public BugReport findJobFromAddress(Context context) {
		// An address with no space gives the whole address as the serial. A trailing space does
		// not produce an empty last token, because split drops trailing empty strings.
		String[] data = getDeviceAddress().split(" ");
		String serial = data[data.length - 1];

		MfpDeviceHandler handler = MfpDeviceHandler.getInstance(context);
		return handler.getDeviceBySerial(serial);
	}

	/**
	 * Tracks delivery of the job result; every new job starts at NO_RESULT.
	 */
	public static enum ResultState {
		NO_RESULT,
		RESULT_SENT,
		SENDING_RESULT,
		WAITING_FOR_INTERNET,
		RESULT_SENDING_FAILED
	}

	/**
	 * Every new job starts at NONE, and only setUpgradeMode changes it.
	 */
	public static enum UpgradeMode {
		REMOTE_FW_UPGRADE,
		DIRECT_FW_UPGRADE,
		FW_UPGRADE,
		MAINTENANCE_MODE,
		NONE
	}
}
