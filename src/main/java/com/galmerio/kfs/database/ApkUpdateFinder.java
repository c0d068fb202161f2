/*
 * Scans a directory for .apk archives and returns the first one that carries the same "client"
 * meta-data as the installed app, is signed by the same set of signatures, and has a higher dotted
 * version once its dots are removed. It can also launch the installer for a chosen path and report
 * whether any session device is connected. findNewerApk calls readApkInfo for each archive, which
 * writes the shared packageInfoMap, and reads that map back straight afterwards. One instance is
 * created lazily, and its base context comes from the first Context passed to getInstance.
 */
package com.galmerio.kfs.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.device.bluetooth.BluetoothSppConnection;
import com.galmerio.kfs.comm.device.usb.UsbConnection;
import com.galmerio.kfs.comm.device.wifi.WiFiConnection;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public class ApkUpdateFinder extends ContextWrapper {

	private static String downloadPath = "/downloads/mobile";
	private static String apkExtension = ".apk";
	public static String taCode = "TA";
	public static String brandName = "EXAMPLECO";
	
	// package information of the last read apk, keyed by "release_type" and "package_version"
	private Map<String , String> packageInfoMap = new HashMap<String, String>();
	private static ApkUpdateFinder instance;
	
	private Context context;
	
	private ApkUpdateFinder(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Later calls return the existing instance and ignore their Context argument.
	 */
	public static ApkUpdateFinder getInstance(Context context) {
		
		if(instance == null) {
			instance = new ApkUpdateFinder(context);
		}
		return instance;
	}
	
	/**
	 * Returns the absolute path of the chosen archive, or null when none qualifies. Each call
	 * first stores the installed release type and version in preferences, whatever the scan finds.
	 */
	public String findNewerApk(File sdCard) {
				
		String newerApkPath = null;
		
		String releaseType = getClientMetaData();
		String currentVersion = getVersionName();
		
		// Save version info
		AppPreferences.saveApplicationVersion(context, releaseType, currentVersion);
		
		int updateVersion = 0;
		int versionCheck = 0;
		
		// The dots are stripped and the rest is parsed as one integer, so "2.1.0" becomes 210. A
		// name that does not parse leaves versionCheck at 0, and the check below then skips the
		// scan.
		if(currentVersion.length() > 0) {
			try {
				currentVersion = currentVersion.replace(".", "");
				versionCheck = Integer.parseInt(currentVersion);
			} catch (NumberFormatException e) {
				versionCheck = 0;
			}
			
		}

		if (versionCheck != 0 && releaseType != null) {
			// listFiles returns null when the path is not a directory or cannot be read, and no
			// scan is done in that case.
			if (sdCard.listFiles() != null) {

				File files[] = sdCard.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// The match ignores case, so "Update.APK" is accepted.
						return name.toLowerCase().endsWith(apkExtension);
					}
				});
				if (files != null) {
					for (File f : files) {						
						try {
							readApkInfo(f);
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}

						if (!packageInfoMap.isEmpty()) {
							// The archive's release type must equal the installed one exactly, and
							// its signer set must match before its version is parsed the same
							// dot-stripping way.
							if (packageInfoMap.get("release_type").equals(releaseType) && hasMatchingSignature(f)) {
								updateVersion = Integer.parseInt(packageInfoMap.get("package_version").replace(".", ""));

								// The loop stops at the first newer archive in listing order,
								// which need not be the highest version present.
								if (updateVersion > versionCheck && versionCheck != 0) {
									newerApkPath = f.getAbsolutePath();
									break;
								}
							}
						}

					}
				} 
			}
		}
		return newerApkPath;
	}
	
	/**
	 * Reads the "client" entry from the installed app's manifest meta-data. Any exception is
	 * logged and null is returned, including the case where no meta-data bundle exists.
	 */
	public String getClientMetaData() {
		String releaseType = null;
		try {
			String packageName = getApplicationContext().getPackageName();
			ApplicationInfo info = getApplicationContext().getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			releaseType = metaData.getString("client");

		} catch (NameNotFoundException e) {
			AccessLogger.getInstance().logServer("Failed to load meta-data, NameNotFound: " + e.getMessage(), "ERROR: ");
		} catch (Exception e) {
			AccessLogger.getInstance().logServer("Failed to load meta-data: " + e.getMessage(), "ERROR: ");
		}
		
		return releaseType;
	}

	/**
	 * Returns the installed package's versionName, or null if the package lookup fails.
	 */
	public String getVersionName() {
		String version = null;
		try {
			// retrieve the kfs app version
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			AccessLogger.getInstance().logServer("Failed to retrieve version name, NameNotFound: " + e.getMessage(), "ERROR: ");
		}
		return version;
	}
	
	/**
	 * read the apk info
	 * 
	 * @param f the apk package
	 */
	private void readApkInfo(File f) throws NameNotFoundException {
		// the path of the apk package
		String PATH_PackageParser = f.getAbsolutePath();
		// get specific info of the apk package
		PackageInfo pInfoMetaData = getPackageManager().getPackageArchiveInfo(PATH_PackageParser, 0);
		// The archive is parsed twice: once here for versionName, and again with GET_META_DATA so
		// that applicationInfo.metaData is filled in.
		String version = pInfoMetaData.versionName;
		pInfoMetaData = getPackageManager().getPackageArchiveInfo(PATH_PackageParser, PackageManager.GET_META_DATA);
		ApplicationInfo aInfo = pInfoMetaData.applicationInfo;
		String releaseType = aInfo.metaData.getString("client");
		// Both keys are overwritten on every call, so the map only ever describes one archive.
		packageInfoMap.put("release_type", releaseType);
		packageInfoMap.put("package_version", version);

	}

	/**
	 * Compares the signatures as sets, so order and duplicates do not matter. The result is false
	 * if either side has no signatures or the installed package cannot be found.
	 */
	private boolean hasMatchingSignature(File f) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] installed = installedInfo.signatures;
			if (installed == null || installed.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed)).equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	public void installApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a plain Context
		// rather than an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Walks the session's devices and checks only the transport that matches each device's
	 * connection type; Bluetooth is checked against the device's user name. It returns true if any
	 * transport is connected, or if AppState.wifiOnly is set, even when the device list is empty.
	 */
	public boolean hasConnectedDevice() {
		boolean hasConnection = false;
		
		boolean btConnected = false, usbConnected = false, wifiConnected = false;
		
		Vector<BugReport> devices = SessionHelper.getDevices(AppState.appContext);
		
		for (BugReport device : devices) {
			
			if (device.getConnectionType().equals(BugReport.ConnectionType.BT)) {
				if (BluetoothSppConnection.getInstance() != null && BluetoothSppConnection.isConnectedTo(device.getUserName())) {
					btConnected = true;
				}
			} else if (device.getConnectionType().equals(BugReport.ConnectionType.USB)) {
				if (UsbConnection.getInstance() != null && UsbConnection.isOpen()) {
					usbConnected = true;
				}
			} else if (device.getConnectionType().equals(BugReport.ConnectionType.WIFI)) {
				if (WiFiConnection.getInstance(getApplicationContext()).isConnected()) {
					wifiConnected = true;
				}
			}
		}
		if (btConnected || usbConnected || wifiConnected || AppState.wifiOnly) {
			hasConnection = true;
		}
		return hasConnection;
	}

}
