/*
 * Keeps the app's small settings and cached state in Android SharedPreferences through static
 * get/set, save/load and clear methods. Each reader uses the same preference file name and key as
 * its matching writer, so a value written by one is read back by the other. Several file names are
 * built by appending a device index, request id, type or id string, which gives each of those its
 * own separate file, while the kfs_client values all share one file. Lists are flattened into one
 * comma-joined string by joinTokens and rebuilt by splitTokens; firmware maps are stored as one
 * entry per key and read back whole with getAll. Readers return a fixed default when nothing has
 * been stored, so a read before any write is allowed.
 */
package com.galmerio.kfs.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.database.FileHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Every member is static and no instance state is kept, so each call reopens its preference file
 * by name, and the stored files are the only state shared between calls.
 */
public class AppPreferences {

	/**
	 * Used both as the preference file name and as the single key inside that file.
	 */
	private static final String PREF_FIRST_BOOT 		= "pref_first_boot";

	/**
	 * Writes synchronously with commit(), but the boolean that commit() returns is ignored and any
	 * thrown exception is only printed, so the caller is never told whether the flag was saved.
	 */
	public static void setFirstBoot(Context context, boolean isFirstBoot) {

		// Mode 0 is Context.MODE_PRIVATE, so the file can be read only by this app; every other
		// method in this class opens its file with the same mode.
		SharedPreferences settings = context.getSharedPreferences(PREF_FIRST_BOOT, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putBoolean(PREF_FIRST_BOOT, isFirstBoot);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isFirstBoot(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_FIRST_BOOT, 0);
		// The default is true, so the app reads as being on its first boot until setFirstBoot
		// stores false.
		return settings.getBoolean(PREF_FIRST_BOOT, true);
	}

	private static final String PREF_DEVICE_DISCOVERY_BT_DEVICES = "pref_device_discovery";
	private static final String BT_DEVICES = "bt_devices";
	public static void saveBluetoothDevices(Context context, ArrayList<String> btDevices){
		SharedPreferences settings = context.getSharedPreferences(PREF_DEVICE_DISCOVERY_BT_DEVICES, 0);
		SharedPreferences.Editor editor = settings.edit();
		try {
			// The list is stored as one string produced by SerializationUtils.serialize, and
			// loadBluetoothDevices reverses it; both catch blocks only print, so a failed
			// serialization leaves the previous value in place.
			editor.putString(BT_DEVICES, SerializationUtils.serialize(btDevices));
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<String> loadBluetoothDevices(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREF_DEVICE_DISCOVERY_BT_DEVICES, 0);
		try {
			// The default passed to getString is the serialized form of an empty list, so a
			// missing key goes through the same deserialize call as a stored value, and the result
			// is cast unchecked to ArrayList<String>.
			return (ArrayList<String>) SerializationUtils.deserialize(settings.getString(BT_DEVICES, SerializationUtils.serialize(new ArrayList<String>())));
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// This is reached only when serialization or deserialization throws, so callers must
		// handle null as well as a list.
		return null;
	}
	
	public static void clearBluetoothDevices(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREF_DEVICE_DISCOVERY_BT_DEVICES, 0);
		SharedPreferences.Editor editor = settings.edit();
		// clear() drops every key in the pref_device_discovery file; BT_DEVICES is the only key
		// this class writes there.
		editor.clear();
		editor.commit();
	}

	private static final String PREF_CURRENT_BT_DEVICES_PAIRING = "current_bt_device_pairing";
	/**
	 * The file name and the key have the same string value, but they name different things, the
	 * preference file and the entry inside it.
	 */
	private static final String CURRENT_BT_DEVICE_PAIRING = "current_bt_device_pairing";
	public static void setCurrentPairingDevice(Context context, String btDevice) {
		SharedPreferences settings = context.getSharedPreferences(PREF_CURRENT_BT_DEVICES_PAIRING, 0);
		SharedPreferences.Editor editor = settings.edit();
		try {
			editor.putString(CURRENT_BT_DEVICE_PAIRING, btDevice);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getCurrentPairingDevice(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_CURRENT_BT_DEVICES_PAIRING, 0);
		// Returns null when no pairing device has been set or after clearCurrentPairingDevice has
		// run.
		return settings.getString(CURRENT_BT_DEVICE_PAIRING, null);
	}

	public static void clearCurrentPairingDevice(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREF_CURRENT_BT_DEVICES_PAIRING, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	private static final String PREF_ACCESS_TOKEN 		= "access_token";
	private static final String ACCESS_TOKEN 			= "access_token";
	/**
	 * Unlike most setters here, this one has no try/catch, so any exception from the editor
	 * reaches the caller.
	 */
	public static void setAccessToken(Context context, String accessToken) {
		SharedPreferences settings = context.getSharedPreferences(PREF_ACCESS_TOKEN, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ACCESS_TOKEN, accessToken);
		editor.commit();
	}
	public static String getAccessToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_ACCESS_TOKEN, 0);
		// The default is an empty string rather than null, so callers test for emptiness to see
		// whether a token has been stored.
		return settings.getString(ACCESS_TOKEN, "");
	}

	private static final String PREF_FILTER_TAG			= "filter";
	private static final String PREF_TARGET_DEVICE_TAG	= "target_device";
	private static final String PREF_OPERATION_TYPE_TAG	= "operation_type";
	private static final String PREF_RESULT_TAG			= "result";
	/**
	 * All three values are written in one commit, so a later loadFilter sees them together; a null
	 * argument is stored through putString, and per the SharedPreferences contract this removes
	 * the key, so loadFilter then returns "None" for it.
	 */
	public static void saveFilter(Context context, String targetDevice, String operationType, String result) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FILTER_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_TARGET_DEVICE_TAG, targetDevice);
		editor.putString(PREF_OPERATION_TYPE_TAG, operationType);
		editor.putString(PREF_RESULT_TAG, result);
		editor.commit();
	}
	/**
	 * Builds a fresh map keyed by the three tag constants, with "None" for each value that is not
	 * stored; for example, after saveFilter(ctx, "A", null, "OK") the map is {target_device=A,
	 * operation_type=None, result=OK}.
	 */
	public static HashMap<String, String> loadFilter(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FILTER_TAG, 0);
		String tempTargetDevice = settings.getString(PREF_TARGET_DEVICE_TAG, "None");
		String tempOperationType = settings.getString(PREF_OPERATION_TYPE_TAG, "None");
		String tempResult = settings.getString(PREF_RESULT_TAG, "None");
		HashMap<String, String> mFilter = new HashMap<String, String>();
		mFilter.put(PREF_TARGET_DEVICE_TAG, tempTargetDevice);
		mFilter.put(PREF_OPERATION_TYPE_TAG, tempOperationType);
		mFilter.put(PREF_RESULT_TAG, tempResult);
		return mFilter;
	}
	public static void clearFilter(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FILTER_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	

	private static final String PREF_FWS_CURRENT_TAG = "current_fws";
	public static void saveCurrentFws(Context context, int deviceIndex, Map<String, String> fwMap) {
		// One file per device index: deviceIndex 2 uses the file "current_fws2", so separate
		// devices never overwrite each other's maps.
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_CURRENT_TAG + deviceIndex, 0);
		SharedPreferences.Editor editor = preferences.edit();
		// The clear is applied before the puts, so keys left over from an earlier map are removed
		// rather than mixed in with the new one; the entries are then written with the final
		// commit().
		editor.clear().apply();
		for (Map.Entry<String, String> entry : fwMap.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	private static final String PREF_FWS_PREVIOUS_TAG = "previous_fws";
	public static void savePreviousFws(Context context, int deviceIndex, Map<String, String> fwMap) {
		// Same layout as saveCurrentFws, with the "previous_fws" prefix plus the device index as
		// the file name.
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_PREVIOUS_TAG + deviceIndex, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear().apply();
		for (Map.Entry<String, String> entry : fwMap.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	private static final String PREF_FWS_SELECTED_TAG = "selected_fws";
	public static void saveSelectedFws(Context context, int deviceIndex, Map<String, String> fwMap) {
		// Same layout again, with the "selected_fws" prefix; each of the three save methods has
		// its own matching load method below.
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_SELECTED_TAG + deviceIndex, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear().apply();
		for (Map.Entry<String, String> entry : fwMap.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
	public static Map<String, String> loadCurrentFws(Context context, int deviceIndex) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_CURRENT_TAG + deviceIndex, 0);
		// getAll returns every entry in the device's file, and the cast to Map<String, String>
		// holds because the save methods write only strings into these files.
		return (Map<String, String>) preferences.getAll();
	}
	public static Map<String, String> loadPreviousFws(Context context, int deviceIndex) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_PREVIOUS_TAG + deviceIndex, 0);
		return (Map<String, String>) preferences.getAll();
	}
	public static Map<String, String> loadSelectedFws(Context context, int deviceIndex) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_SELECTED_TAG + deviceIndex, 0);
		return (Map<String, String>) preferences.getAll();
	}
	private static final String PREF_FWS_MACHINE_READABLE_TAG = "machine_readable_fws";
	private static final String PREF_FWS_USER_READABLE_TAG = "user_readable_fws";
	// Stores the map as given and, inverted, as value-to-key.
	public static void saveFwMappings(Context context, Map<String, String> fwMap) {
		// Neither file is cleared first, so entries from earlier calls stay until a later call
		// writes the same key.
		SharedPreferences preferencesMachineReadable = context.getSharedPreferences(PREF_FWS_MACHINE_READABLE_TAG, 0);
		SharedPreferences.Editor editorMachineReadable = preferencesMachineReadable.edit();
		SharedPreferences preferencesUserReadable = context.getSharedPreferences(PREF_FWS_USER_READABLE_TAG, 0);
		SharedPreferences.Editor editorUserReadable = preferencesUserReadable.edit();
		// If two keys share one value, both write the same key in the machine-readable file and
		// the one iterated last wins; for example {a=X, b=X} can leave either X=a or X=b.
		for (Map.Entry<String, String> entry : fwMap.entrySet()) {
			editorUserReadable.putString(entry.getKey(), entry.getValue());
			editorMachineReadable.putString(entry.getValue(), entry.getKey());
		}
		editorUserReadable.commit();
		editorMachineReadable.commit();
	}
	/**
	 * Reads the key-to-value entries written by saveFwMappings.
	 */
	public static Map<String, String> loadUserReadableFws(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_USER_READABLE_TAG, 0);
		return (Map<String, String>) preferences.getAll();
	}
	/**
	 * Reads the inverted value-to-key entries written by saveFwMappings.
	 */
	public static Map<String, String> loadMachineReadableFws(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FWS_MACHINE_READABLE_TAG, 0);
		return (Map<String, String>) preferences.getAll();
	}

	private static final String PREF_FAILED_LIST_TAG = "failed";
	/**
	 * Delegates to storeFailedList, which writes the list as one comma-joined string into a file
	 * named by the request id.
	 */
	public static void saveFailedList(Context context, long requestedId, Vector<String> failedList) {
		storeFailedList(context, requestedId, failedList);
	}
	public static Vector<String> loadFailedList(Context context, long requestedId){
		// The file name is "failed" followed by the id, so request 42 reads the file "failed42",
		// and the key inside it is "failed".
		SharedPreferences settings = context.getSharedPreferences(PREF_FAILED_LIST_TAG + requestedId, 0);
		Vector<String> failedList = new Vector<String>();
		String tempFailedList = null;
		tempFailedList = settings.getString(PREF_FAILED_LIST_TAG, null);
		if(tempFailedList != null) {
			// When nothing is stored, the empty Vector created above is returned, so callers never
			// receive null.
			failedList = splitTokens(tempFailedList);
		}
		return failedList;
	}
	private static void storeFailedList(Context context, long requestedId, Vector<String> failedList) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FAILED_LIST_TAG + requestedId, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The whole list is replaced in one write; for example ["a","b"] is stored as "a,b,".
		editor.putString(PREF_FAILED_LIST_TAG, joinTokens(failedList));
		editor.commit();
	}

	// Every item is followed by a comma, including the last one.
	private static String joinTokens(Vector<String> list){
		StringBuffer sb = new StringBuffer();
		for (String string : list) {
			// Each item, the last included, gets a trailing comma, so an empty list gives an empty
			// string and ["x"] gives "x,".
			sb.append(string+",");
		}
		return sb.toString();
	}

	private static Vector<String> splitTokens(String str){
		Vector<String> token = new Vector<String>();
		// StringTokenizer skips empty tokens, so the trailing comma from joinTokens adds no empty
		// item, "" yields an empty Vector, and empty items are lost; for example "a,,b," gives
		// ["a","b"]. An item that itself holds a comma comes back as two items.
		StringTokenizer st = new StringTokenizer(str,",");
		while(st.hasMoreTokens()){
			token.add(st.nextToken());
		}
		return token;
	}

	/**
	 * Prefix of the per-type package file; for example an xmlType of "fw" gives the file
	 * "packagefw".
	 */
	private static final String mPrefix = "package";
	private static final String PACKAGE_ID 			= "package_id";
	private static final String PACKAGE_TYPE 		= "package_type";
	private static final String PACKAGE_DESCRIPTION = "description";
	private static final String PACKAGE_PUBLISHER	= "package_publisher";
	private static final String PACKAGE_VERSION 	= "package_version";
	private static final String PACKAGE_RELEASETYPE = "release_type";
	private static final String PACKAGE_CREATEDATE 	= "create_date";
	private static final String PACKAGE_TOTALSIZE 	= "total_size";
	private static final String PACKAGE_TARGETNAME 	= "absolute_target_name";

	/**
	 * Copies nine ClientInfo fields into the keys as follows: displayName into package_version,
	 * revision into total_size, server into description, supportedActions into
	 * absolute_target_name, timestamp into create_date, description into release_type, name into
	 * package_id, deviceName into package_type and summary into package_publisher. loadPackageInfo
	 * reads the same keys back into the matching setters.
	 */
	public static void savePackageInfo(Context context, String xmlType, ClientInfo packageInfo) {
		SharedPreferences settings = context.getSharedPreferences(mPrefix + xmlType, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing first removes any earlier package stored for this type before the new fields
		// are written.
		editor.clear().apply();
		editor.putString(PACKAGE_VERSION, packageInfo.getDisplayName());
		editor.putString(PACKAGE_TOTALSIZE, packageInfo.getRevision());
		editor.putString(PACKAGE_DESCRIPTION, packageInfo.getServer());
		// The supported actions are stored comma-joined and rebuilt with splitTokens on load.
		editor.putString(PACKAGE_TARGETNAME, joinTokens(packageInfo.getSupportedActions()));
		// The timestamp is stored as a decimal string so loadPackageInfo can parse it back with
		// Long.parseLong.
		editor.putString(PACKAGE_CREATEDATE, String.valueOf(packageInfo.getTimestamp()));
		editor.putString(PACKAGE_RELEASETYPE, packageInfo.getDescription());
		editor.putString(PACKAGE_ID, packageInfo.getName());
		editor.putString(PACKAGE_TYPE, packageInfo.getDeviceName());
		editor.putString(PACKAGE_PUBLISHER, packageInfo.getSummary());
		editor.commit();
	}

	/**
	 * Always returns a new ClientInfo, even when nothing is stored; in that case the fields take
	 * the defaults shown, such as an empty name and a revision of "-1", so use hasPackageInfo to
	 * tell a stored package from an empty one.
	 */
	public static ClientInfo loadPackageInfo(Context context, String xmlType) {
		SharedPreferences settings = context.getSharedPreferences(mPrefix + xmlType, 0);
		ClientInfo pInfo = new ClientInfo();
		pInfo.setDisplayName(settings.getString(PACKAGE_VERSION, ""));
		pInfo.setRevision(settings.getString(PACKAGE_TOTALSIZE, "-1"));
		pInfo.setServer(settings.getString(PACKAGE_DESCRIPTION, ""));
		// A missing key gives "", which splitTokens turns into an empty Vector.
		pInfo.setSupportedActions(splitTokens(settings.getString(PACKAGE_TARGETNAME, "")));
		// The "0" default parses to a timestamp of 0; a value written by savePackageInfo always
		// parses, since it came from String.valueOf on a long.
		pInfo.setTimestamp(Long.parseLong(settings.getString(PACKAGE_CREATEDATE, "0")));
		pInfo.setDescription(settings.getString(PACKAGE_RELEASETYPE, ""));
		pInfo.setName(settings.getString(PACKAGE_ID, ""));
		// The stored deviceName value is passed to setDeviceCodeFromName, not to a plain setter.
		pInfo.setDeviceCodeFromName(settings.getString(PACKAGE_TYPE, ""));
		pInfo.setSummary(settings.getString(PACKAGE_PUBLISHER, ""));
		return pInfo;
	}

	/**
	 * True if any one of the nine keys exists, so even one stored field counts as present; after
	 * savePackageInfo all nine exist.
	 */
	public static boolean hasPackageInfo(Context context, String xmlType) {
		SharedPreferences settings = context.getSharedPreferences(mPrefix + xmlType, 0);
		return 	(
				settings.contains(PACKAGE_VERSION) 		||
				settings.contains(PACKAGE_TOTALSIZE) 	||
				settings.contains(PACKAGE_DESCRIPTION) 	||
				settings.contains(PACKAGE_TARGETNAME) 	||
				settings.contains(PACKAGE_CREATEDATE) 	||
				settings.contains(PACKAGE_RELEASETYPE) 	||
				settings.contains(PACKAGE_ID) 			||
				settings.contains(PACKAGE_TYPE) 		||
				settings.contains(PACKAGE_PUBLISHER)
				);
	}

	/**
	 * The same string serves as both the preference file name and the key inside it.
	 */
	private static final String PREF_FILE_NAME 				= "package_fw_download_folder";
	public static void setFwDownloadFolder(Context context, String downloadFolder) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_FILE_NAME, downloadFolder);
		editor.commit();
	}

	public static String getFwDownloadFolder(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
		// When no folder has been set, the default is built from FileHandler.getBasePath plus
		// "/downloads", and it is computed again on each call.
		return settings.getString(PREF_FILE_NAME, FileHandler.getBasePath(context) + "/downloads");
	}

	private static final String mDecimal = "decimal_values";
	private static final String PREF_DECIMALVALUES_TAG = "decimal_values";		
	/**
	 * The file name is "decimal_values" plus the id, and the list is stored comma-joined under a
	 * key of the same text as the prefix.
	 */
	public static void saveDecimalValues(Context context, String Id, Vector<String> decimal) {

		SharedPreferences settings = context.getSharedPreferences(mDecimal + Id, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_DECIMALVALUES_TAG, joinTokens(decimal));
		editor.commit();
	}
	/**
	 * Returns an empty Vector when nothing is stored; otherwise the items are split back on
	 * commas, with the same loss of empty items as splitTokens.
	 */
	public static Vector<String> loadDecimalValues(Context context, String Id){

		SharedPreferences settings = context.getSharedPreferences(mDecimal + Id, 0);
		Vector<String> decimal = new Vector<String>();
		String tempdecimal = null;
		tempdecimal = settings.getString(PREF_DECIMALVALUES_TAG, null);
		if(tempdecimal != null) {
			decimal = splitTokens(tempdecimal);
		}
		return decimal;
	}

	private static final String mPrefixConfiguration 				= "configuration";
	private static final String CONFIGURATION_FILE_NAME 			= "configuration_file_name";
	private static final String CONFIGURATION_FILE_DESC 			= "configuration_file_desc";
	/**
	 * Both strings are stored in one commit in the shared "configuration" file, so a new call
	 * replaces the previous pair.
	 */
	public static void saveConfiguration(Context context, String configurationName, String configurationDesc) {
		SharedPreferences settings = context.getSharedPreferences(mPrefixConfiguration, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CONFIGURATION_FILE_NAME, configurationName);
		editor.putString(CONFIGURATION_FILE_DESC, configurationDesc);
		editor.commit();
	}

	/**
	 * Always returns a two-item list, name first and description second, with empty strings for
	 * values that were never stored.
	 */
	public static ArrayList<String> loadConfiguration(Context context) {
		SharedPreferences settings = context.getSharedPreferences(mPrefixConfiguration, 0);
		String xStrConfigurationFileName = settings.getString(CONFIGURATION_FILE_NAME, new String());
		String xStrConfigurationFileDesc = settings.getString(CONFIGURATION_FILE_DESC, new String());
		ArrayList<String> xStrConfiguration = new ArrayList<String>(Arrays.asList(xStrConfigurationFileName, xStrConfigurationFileDesc));
		return xStrConfiguration;
	}
	/**
	 * Removes both configuration keys, after which loadConfiguration returns two empty strings.
	 */
	public static void clearConfiguration(Context context) {
		SharedPreferences settings = context.getSharedPreferences(mPrefixConfiguration, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	private static final String mApplicationPref = "application";
	private static final String CURRENT_VERSION_NAME = "current_version";
	private static final String SUMMARY = "cuurent_build";
	/**
	 * The build string is stored under the key held in SUMMARY and the version under
	 * CURRENT_VERSION_NAME; the argument order is build first, then version.
	 */
	public static void saveApplicationVersion(Context context, String cuurentBuild, String currentVersion) {

		SharedPreferences settings = context.getSharedPreferences(mApplicationPref, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CURRENT_VERSION_NAME, currentVersion);
		editor.putString(SUMMARY, cuurentBuild);
		editor.commit();
	}

	private static final String PREF_MOB_FILE_NAME = "package_mob_download_folder";
	/**
	 * Reads the key named by PREF_FILE_NAME inside the PREF_MOB_FILE_NAME file; no method in this
	 * class writes that file, so it returns the default unless other code stores that key there.
	 */
	public static String getMobDownloadFolder(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_MOB_FILE_NAME, 0);
		// The default is the base path plus "/downloads/mobile", a subfolder of the default that
		// getFwDownloadFolder returns.
		return settings.getString(PREF_FILE_NAME, FileHandler.getBasePath(context) + "/downloads/mobile");
	}

	private static final String PREF_PERMISSION = "required_permission";
	/**
	 * The permission string itself is the key, so any number of permissions can be tracked in one
	 * file, one boolean each.
	 */
	public static void setRequiredPermission(Context context, String permission,boolean isAllowed) {
		SharedPreferences settings = context.getSharedPreferences(PREF_PERMISSION, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(permission, isAllowed);
		editor.commit();
	}
	public static boolean isRequiredPermission(Context context, String permission) {
		SharedPreferences settings = context.getSharedPreferences(PREF_PERMISSION, 0);
		// A permission that was never recorded reads as false.
		return settings.getBoolean(permission, false);
	}

	private static final String PREF_STATESERVER = "stateServerEnvironment";
	/**
	 * Same pattern as the permission flags: the environment string is the key in its own file, and
	 * an unset environment reads as false.
	 */
	public static void setStateServerEnvironment(Context context, String environment,boolean isAllowed) {
		SharedPreferences settings = context.getSharedPreferences(PREF_STATESERVER, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(environment, isAllowed);
		editor.commit();
	}
	public static boolean isStateServerEnvironment(Context context, String environment) {
		SharedPreferences settings = context.getSharedPreferences(PREF_STATESERVER, 0);
		return settings.getBoolean(environment, false);
	}

	private static final String PREF_COUNTERS_CONSUMABLES_UPLOAD = "countersAndConsumablesUploadState";
	/**
	 * Each state string is its own boolean key in the upload-state file; unset states read as
	 * false.
	 */
	public static void setCountersAndConsumablesUploadState(Context context, String state, boolean isAllowed) {
		SharedPreferences settings = context.getSharedPreferences(PREF_COUNTERS_CONSUMABLES_UPLOAD, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(state, isAllowed);
		editor.commit();
	}
	public static boolean isCountersAndConsumablesUploadState(Context context, String state) {
		SharedPreferences settings = context.getSharedPreferences(PREF_COUNTERS_CONSUMABLES_UPLOAD, 0);
		return settings.getBoolean(state, false);
	}

	private static final String PREF_DEVICE_REGISTRATION_STATUS = "deviceRegistrationStatus";
	/**
	 * Each status string is its own boolean key in the registration file; unset statuses read as
	 * false.
	 */
	public static void setDeviceRegistrationStatus(Context context, String status, boolean isAllowed) {
		SharedPreferences settings = context.getSharedPreferences(PREF_DEVICE_REGISTRATION_STATUS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(status, isAllowed);
		editor.commit();
	}
	public static boolean isDeviceRegistrationStatus(Context context, String status) {
		SharedPreferences settings = context.getSharedPreferences(PREF_DEVICE_REGISTRATION_STATUS, 0);
		return settings.getBoolean(status, false);
	}

	private static final String PREF_DEVICE_WIFI_SERVICES = "wifi_services";
	private static final String PREF_DEVICE_WIFI_USERNAME = "device_wifi_username";
	private static final String PREF_DEVICE_WIFI_PASSWORD = "device_wifi_password";
	/**
	 * The username and the password are written together in one commit, in plain form, as
	 * preference strings.
	 */
	public static void saveWifiCredentials(Context context, String username, String password) {
		SharedPreferences settings = context.getSharedPreferences(PREF_DEVICE_WIFI_SERVICES, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_DEVICE_WIFI_USERNAME, username);
		editor.putString(PREF_DEVICE_WIFI_PASSWORD, password);
		editor.commit();
	}
	/**
	 * Returns null unless both values are stored; otherwise it returns a two-item list with the
	 * username first and the password second.
	 */
	public static ArrayList<String> loadWifiCredentials(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_DEVICE_WIFI_SERVICES, 0);
		String username = settings.getString(PREF_DEVICE_WIFI_USERNAME, null);
		String password = settings.getString(PREF_DEVICE_WIFI_PASSWORD, null);
		ArrayList<String> credentials = null;
		if (username != null && password != null) {
			credentials = new ArrayList<String>(Arrays.asList(username, password));
		}
		return credentials;
	}

	/**
	 * Every kfs_client setting below is a separate key inside this one preference file.
	 */
	private static final String PREF_KFS_CLIENT_TAG = "kfs_client";
	private static final String PREF_KFS_CLIENT_BASE_URL_TAG = "kfs_client_base_url";
	/**
	 * Any exception is printed and swallowed, the same pattern that most of the kfs_client setters
	 * below follow.
	 */
	public static void setKfsBaseUrl(Context context, String baseUrl) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_BASE_URL_TAG, baseUrl);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsBaseUrl(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		// The empty-string default is what callers see when no base URL has been set.
		return settings.getString(PREF_KFS_CLIENT_BASE_URL_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_COOKIES_TAG = "kfs_client_cookies";
	public static void setKfsCookies(Context context, HashSet<String> cookies) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			// putStringSet stores the cookie set as a whole, so each call replaces the cookies
			// saved before.
			editor.putStringSet(PREF_KFS_CLIENT_COOKIES_TAG, cookies);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static HashSet<String> getKfsCookies(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		// The stored set comes back cast to HashSet, and when no cookies are stored the default is
		// a new empty HashSet rather than null.
		return (HashSet<String>) settings.getStringSet(PREF_KFS_CLIENT_COOKIES_TAG, new HashSet<String>());
	}

	private static final String PREF_KFS_CLIENT_USER_TAG = "kfs_client_user";
	public static void setKfsUser(Context context, String user) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_USER_TAG, user);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsUser(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_USER_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_IS_TEMPORARY_PASSWORD_TAG = "PREF_KFS_CLIENT_IS_TEMPORARY_PASSWORD";
	public static void setKfsTemporaryPassword(Context context, boolean isTemporaryPassword) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putBoolean(PREF_KFS_CLIENT_IS_TEMPORARY_PASSWORD_TAG, isTemporaryPassword);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static boolean isKfsTemporaryPassword(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		// The default is true, so the password counts as temporary until false is stored.
		return settings.getBoolean(PREF_KFS_CLIENT_IS_TEMPORARY_PASSWORD_TAG, true);
	}

	private static final String PREF_KFS_CLIENT_TOP_GROUP_TAG = "kfs_client_top_group";
	public static void setKfsTopGroup(Context context, String topGroup) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_TOP_GROUP_TAG, topGroup);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsTopGroup(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_TOP_GROUP_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_GROUP_LIST_TAG = "kfs_client_group_list";
	/**
	 * The group list is kept as one opaque string, and this class never parses it.
	 */
	public static void setKfsGroupList(Context context, String groupList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_GROUP_LIST_TAG, groupList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsGroupList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_GROUP_LIST_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_SELECTED_GROUP_LIST_TAG = "kfs_client_selected_group_list";
	public static void setKfsSelectedGroupList(Context context, String selectedGroupList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_SELECTED_GROUP_LIST_TAG, selectedGroupList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsSelectedGroupList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_SELECTED_GROUP_LIST_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_SEARCH_GROUP_STATE = "kfs_client_search_group_state";
	/**
	 * A plain boolean flag under its own key in the shared kfs_client file.
	 */
	public static void setKfsSearchGroupState(Context context, boolean searchGroupState) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putBoolean(PREF_KFS_CLIENT_SEARCH_GROUP_STATE, searchGroupState);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static boolean isKfsSearchGroupState(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		// Reads false until setKfsSearchGroupState stores true.
		return settings.getBoolean(PREF_KFS_CLIENT_SEARCH_GROUP_STATE, false);
	}

	private static final String PREF_KFS_CLIENT_CURRENT_DEVICE_LIST_TAG = "kfs_client_current_device_list";
	/**
	 * Like the other list setters here, it stores the whole list as one string, replacing the
	 * previous value.
	 */
	public static void setKfsCurrentDeviceList(Context context, String deviceList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_CURRENT_DEVICE_LIST_TAG, deviceList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsCurrentDeviceList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_CURRENT_DEVICE_LIST_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_CURRENT_REPORT_LIST_TAG = "kfs_client_current_report_list";
	public static void setKfsCurrentReportList(Context context, String reportList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_CURRENT_REPORT_LIST_TAG, reportList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsCurrentReportList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_CURRENT_REPORT_LIST_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_CURRENT_NOTIFICATION_LIST_TAG = "kfs_client_current_notification_list";
	public static void setKfsCurrentNotificationList(Context context, String notificationList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_CURRENT_NOTIFICATION_LIST_TAG, notificationList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsCurrentNotificationList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_CURRENT_NOTIFICATION_LIST_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_CURRENT_SNAPSHOT_LIST_TAG = "kfs_client_current_snapshot_list";
	/**
	 * The snapshot list and the single current snapshot below are kept under two separate keys.
	 */
	public static void setKfsCurrentSnapshotList(Context context, String snapshotList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_CURRENT_SNAPSHOT_LIST_TAG, snapshotList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsCurrentSnapshotList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_CURRENT_SNAPSHOT_LIST_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_CURRENT_SNAPSHOT_TAG = "kfs_client_current_snapshot";
	/**
	 * The getter comes before its setter here; both use the same key in the shared kfs_client
	 * file.
	 */
	public static String getKfsCurrentSnapshot(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_CURRENT_SNAPSHOT_TAG, "");
	}

	public static void setKfsCurrentSnapshot(Context context, String currentSnapshot) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_CURRENT_SNAPSHOT_TAG, currentSnapshot);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String PREF_KFS_CLIENT_MULTIPLE_RETRIEVED_SNAPSHOT_TAG = "kfs_client_multiple_retrieved_snapshot";
	/**
	 * The retrieved-snapshot value is stored as one string under its own key, replacing any
	 * earlier one.
	 */
	public static void setKfsMultipleRetrievedSnapshot(Context context, String multipleRetrievedSnapshot) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_MULTIPLE_RETRIEVED_SNAPSHOT_TAG, multipleRetrievedSnapshot);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsMultipleRetrievedSnapshot(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_MULTIPLE_RETRIEVED_SNAPSHOT_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_CURRENT_DEVICE_LOG_LIST_TAG = "kfs_client_current_device_log_list";
	public static void setKfsCurrentDeviceLogList(Context context, String deviceLogList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_CURRENT_DEVICE_LOG_LIST_TAG, deviceLogList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsCurrentDeviceLogList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_CURRENT_DEVICE_LOG_LIST_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_PINNED_GROUP_LIST_ITEM_TAG = "kfs_client_pinned_group_list_item";
	/**
	 * The pinned item is stored as a string, separate from the boolean kept under the
	 * current-group-list-item key below.
	 */
	public static void setKfsPinnedGroupListItem(Context context, String mKfsPinnedGroupListItem) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putString(PREF_KFS_CLIENT_PINNED_GROUP_LIST_ITEM_TAG, mKfsPinnedGroupListItem);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getKfsPinnedGroupListItem(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		return settings.getString(PREF_KFS_CLIENT_PINNED_GROUP_LIST_ITEM_TAG, "");
	}

	private static final String PREF_KFS_CLIENT_CURRENT_GROUP_LIST_ITEM_TAG = "kfs_client_current_group_list_item";

	/**
	 * Stores a boolean, not an item, under the current-group-list-item key; there is no try/catch
	 * here, so editor exceptions reach the caller.
	 */
	public static void setKfsCurrentGroupListItem(Context context, boolean isOpenedFromGroupView) {
		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_KFS_CLIENT_CURRENT_GROUP_LIST_ITEM_TAG, isOpenedFromGroupView);
		editor.commit();
	}

	public static boolean isKfsCurrentGroupListItem(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		// Reads false when nothing has been stored.
		return settings.getBoolean(PREF_KFS_CLIENT_CURRENT_GROUP_LIST_ITEM_TAG, false);
	}

	private static final String PREF_KFS_CLIENT_FILTER_VIEW_GROUPS = "kfs_client_filter_view_groups";
	public static void setKfsFilterViewGroups(Context context, int groupViewId){
		SharedPreferences preferences = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREF_KFS_CLIENT_FILTER_VIEW_GROUPS, groupViewId);
		// Uses apply(), which writes to disk in the background, while most other setters here use
		// the synchronous commit(); reads made later in the same process still see the new value.
		editor.apply();
	}
	public static int getKfsFilterViewGroups(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		// Returns 0 when no group view id has been stored.
		return preferences.getInt(PREF_KFS_CLIENT_FILTER_VIEW_GROUPS, 0);
	}

	private static final String PREF_KFS_CLIENT_CURRENT_TASK_STATUS_LIST_TAG = "kfs_client_current_task_status_list";
	public static void setKfsCurrentTaskStatusList(Context context, String taskStatusList) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		SharedPreferences.Editor editor = settings.edit();

		try {
			// The task status list is stored whole as one string, replacing the previous value.
			editor.putString(PREF_KFS_CLIENT_CURRENT_TASK_STATUS_LIST_TAG, taskStatusList);
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getKfsCurrentTaskStatusList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREF_KFS_CLIENT_TAG, 0);
		// An empty string means that no task status list has been stored.
		return settings.getString(PREF_KFS_CLIENT_CURRENT_TASK_STATUS_LIST_TAG, "");
	}
}
