/*
 * Static helpers that tie together login session state, stored device records and network checks.
 * Session methods read credentials from AppState or from encrypted stores, where each site builds
 * an Encryption from KeyDatabase's key before opening UserStore or ConnectionDataDatabase, and
 * hand requests to HttpService. Most device methods look up a BugReport by serial through
 * MfpDeviceHandler, change a field and save it back, often only when the value changed. Upload
 * helpers build per-device file paths, use XML checks to decide whether to send, and queue or post
 * the data. Event helpers push numbered TaskEvents to AppState's primary or secondary handler.
 * AppState.appContext must be set before any helper that reads it is called.
 */
package com.galmerio.kfs.app.state;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.galmerio.kfs.R;
import com.galmerio.kfs.report.send.ReportQueue;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.AgentDatabase;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.database.SnapshotSettings;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ConnectionSettings;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.event.ScreenChangeEvent;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskListener;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SessionHelper
{
	
	
	
	/**
	 * Builds a password login request from AppState fields and the device serial, then passes it
	 * to HttpService with code 0. Any exception, including one from the serial lookup, is printed
	 * and swallowed, so the caller gets no failure signal.
	 */
	public static void authenticatePassword(Context context)
	{
		try
		{	
			AccessLogger.getInstance().logDevice("Authenticating password...", "DEBUG: ");
			
			// The AppState values are used as they are named here: username becomes the server
			// URL, password and filePath form the pair, and authToken becomes the label.
			String serverurl = AppState.username;
			String password = AppState.password;
			String requestTime = AppState.authToken;
			String expiry = AppState.filePath;
			String devId = DeviceInfo.getSerialNumber(context);

			ServerConfig sc = new ServerConfig();
			sc.setServerUrl(serverurl);
			sc.setDeviceId(devId);
			
			SeparatedPair user = new SeparatedPair();
			user.setPair(password, expiry);
			user.setLabel(requestTime);
			
			HttpService.authenticatePassword(sc, user, context, 0);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}	//	authenticatePassword.

	
	
	
	/**
	 * Reloads the stored ServerConfig from the encrypted connection store and re-authenticates
	 * with it using request code 2. Unlike authenticatePassword, this method catches no
	 * exceptions.
	 */
	public static void refreshToken(Context context)
	{
		AccessLogger.getInstance().logDevice("Refreshing token...", "DEBUG: ");
		
		Encryption enc = new Encryption(KeyDatabase.getInstance(context).getKey());
		ConnectionDataDatabase cdb = ConnectionDataDatabase.getInstance(context, enc);
		ServerConfig serverConfig = cdb.load();
		
		HttpService.authenticateToken(serverConfig, context, 2);
	}	//	refreshToken.
	
	
	
	
	/**
	 * Returns the result of isSessionValid. When that result is false, it also clears the stored
	 * token and shows the blocking expiry dialog through showSessionExpiredDialog.
	 */
	public static boolean ensureSession(Context context, Activity act)
	{
		boolean isValid = SessionHelper.isSessionValid(context);
		if (!isValid)
		{
			SessionHelper.showSessionExpiredDialog(act);
		}
		return isValid;
	}	//	ensureSession.

	
	
	
	/**
	 * Compares the current time with the expiry held in the user's timeout field, which
	 * extendSession writes. A missing user, or a null or non-numeric timeout, throws inside the
	 * try, leaves expiry at -1 and gives false. Example: with expiry 1,000, now 999 gives true and
	 * now 1,001 gives false; equal values count as valid.
	 */
	public static boolean isSessionValid(Context context)
	{
		String user = AppState.password;
		
		Encryption enc = new Encryption(KeyDatabase.getInstance(context).getKey());
		UserStore us = UserStore.getInstance(context, enc);
		
		Log.d("saving-bugs", "Getting session expiry for user " + user);
		
		long expiry = -1;
		
		try
		{	
			SeparatedPair sp = us.getUser();
			expiry = Long.parseLong(sp.getTimeoutMillis());
		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		long now = System.currentTimeMillis();
		
		if ((now == -1) || (expiry == -1))
		{
			AccessLogger.getInstance().logServer("Timestamps comparison results to null.", "ERROR: ");
			return false;
		}
		boolean isValid = now <= expiry;
		if (isValid)
		{
			AccessLogger.getInstance().logServer("Session OK for user " + user, "INFO: ");
		} else
		{	
			AccessLogger.getInstance().logServer("Session expired for user " + user + ". Expiry date is " + String.valueOf(expiry) + ".", "ERROR: ");
		}
		return isValid;
	}	//	isSessionValid.

	
	
	
	/**
	 * Sets the stored user's timeout to one day (AppState.oneDayMillis) past the current time and
	 * saves it, so isSessionValid returns true until then. The user record must exist, because
	 * getUser's result is used directly.
	 */
	public static void extendSession(Context context)
	{
		Encryption enc = new Encryption(KeyDatabase.getInstance(context).getKey());
		UserStore us = UserStore.getInstance(context, enc);
		SeparatedPair sp = us.getUser();
		
		long expiry = System.currentTimeMillis() + AppState.oneDayMillis;
		sp.setTimeoutMillis(String.valueOf(expiry));
		us.saveUser(sp);
	}	//	extendSession.

	
	
	
	/**
	 * Clears the stored token first, so hasStoredToken is already false before the user taps OK.
	 * The dialog is built on the UI thread, and runOnUiThread runs at once when already on that
	 * thread, so the inner post runs as soon as the outer one starts.
	 */
	public static void showSessionExpiredDialog(final Activity act)
	{
		deleteStoredToken();
		act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				act.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						android.support.v7.app.AlertDialog ad = Dialog.promptMe(act, R.string.SESSION_EXPIRED, R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// On OK, cancelRequested is cleared, event 35 goes to the
									// listener obtained from
									// MainScreenController.refreshDeviceStatus, and then the
									// device list screen is requested. The listener has to be
									// installed in AppState before onTaskResult is called on
									// AppState.dialogListener.
									TaskEvent ev = new TaskEvent(35,"");
									AppState.setDialogListener((TaskResultListener) MainScreenController.refreshDeviceStatus());
									AppState.cancelRequested = false;
									AppState.dialogListener.onTaskResult(ev);
									AppState.handler.screenChangeEvent(new ScreenChangeEvent(ScreenChangeEvent.Screen.DEVICE_LIST, "Screen Event: Starting Device Screen"));
								}
							});				
						// Back-button cancel and touch-outside are disabled and the search key is
						// swallowed, so the OK button is the only way to close the dialog.
						ad.setCancelable(false);
						ad.setCanceledOnTouchOutside(false);
						ad.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								if (keyCode == KeyEvent.KEYCODE_SEARCH)
								{
									return true;
								}
								return false;
							}
						});
						ad.show();
					}
				});
			}
		});
	}	//	showSessionExpiredDialog.

	
	
	
	/**
	 * Saves this device's info (serial, app version, empty description, time-zone value) to
	 * AgentDatabase. It then registers the agent with the record loaded back from that database,
	 * not with the local object.
	 */
	public static void registerAgent(String agId, Context ctx)
	{
		AgentDatabase adb = AgentDatabase.getInstance(ctx);
		com.galmerio.kfs.model.DeviceInfo ai = new com.galmerio.kfs.model.DeviceInfo();
		ai.setDeviceId(DeviceInfo.getSerialNumber(ctx));	
		ai.setLabel(DeviceInfo.getAppVersion(ctx));
		ai.setDescription(ctx.getResources().getString(R.string.EMPTY_STRING));
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		// The offset in milliseconds is divided by 36000, so UTC+1 (3,600,000 ms) gives 100 and
		// UTC+5:30 (19,800,000 ms) gives 550. Integer division drops any remainder, and the string
		// round trip on the next line leaves the value unchanged.
		int tz = timeZone.getOffset(System.currentTimeMillis()) / 36000;
		ai.setPriority(Integer.parseInt(String.valueOf(tz)));
		adb.save(ai);
		HttpService.registerAgent(agId, adb.load(), ctx);
	}	//	registerAgent.
	

	
	
	public static Vector<BugReport> getDevices(Context c)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(c);
		Vector<BugReport> allDevices = mdh.getAllDevices();
		return allDevices;
	}	//	getDevices.
	
	
	
	
	/**
	 * Sends device action 0 for this device, using the server URL held in AppState.serverUrl.
	 */
	public static void registerDevice(BugReport dev, String agId, Context ctx)
	{
		String dc = AppState.serverUrl;
		String serverUrl = dc;
		HttpService.manageDevice(agId, 0, dev, serverUrl, ctx);
	}	//	registerDevice.

	
	
	
	public static void sendDeviceInfo(BugReport dev, String agId, Context ctx)
	{
		HttpService.getDeviceUploadUrl(agId, dev, ctx);
	}	//	sendDeviceInfo.
	

	
	
	/**
	 * The label is the date part and the time part, both formatted from the same id and joined by
	 * one space.
	 */
	public static String getDeviceLabel(String id, Context c)
	{
		String label = DeviceInfo.formatDate(id, c);
		label += " " + DeviceInfo.formatTime(id, c);
		return label;
	}	//	getDeviceLabel.
	

	
	
	/**
	 * Uses AppState.appContext, which must be set. It only checks that an active network is
	 * reported; whether that network is connected is not checked.
	 */
	public static boolean isNetworkAvailable()
	{
		ConnectivityManager cm =
			(ConnectivityManager) AppState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}	//	isNetworkAvailable.

	
	
	
	/**
	 * Runs the same test as isNetworkAvailable but with the caller's Context. When no network is
	 * reported, it logs this through logNoInternet before returning false.
	 */
	public static boolean checkNetworkConnected(Context c)
	{
		boolean status = true;
    	ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ani = cm.getActiveNetworkInfo();
		
		if (ani == null)
		{
			logNoInternet();
			status = false;
		}
		return status;
	}	//	checkNetworkConnected.

	
	
	
	private static void logNoInternet()
	{
		// The log call runs on a separate thread that is joined at once, so the caller waits until
		// the entry is written. An interrupt ends the wait early and is only printed.
		Thread thread = new Thread()
		{
			public void run()
			{
				AccessLogger.getInstance().logServer("No internet connection ", "ERROR: ");
			}	
		};
		thread.start();
		try
		{
			thread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}	//	logNoInternet.
	
	
	
	
	/**
	 * Stores the code as the device's state (report id) when a record exists. The busy event for
	 * the serial is posted in every case, even when no record matched.
	 */
	public static void setDeviceStatus(String serialnum, int code)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(AppState.appContext);
		BugReport bug = mdh.getDeviceBySerial(serialnum);
		if (bug != null)
		{
			bug.setReportId(code);
			mdh.saveDevice(bug);
		}	
		postBusyEvent(serialnum);
	}	//	setDeviceStatus.
	

	
	
	/**
	 * Copies only the state and retry count from the given object onto the stored record; all
	 * other stored fields are kept.
	 */
	public static void updateDeviceFields(String mfpSerial, BugReport device)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(AppState.appContext);
		BugReport bug = mdh.getDeviceBySerial(mfpSerial);
		if (bug != null)
		{
			bug.setReportId(device.getReportId());
			bug.setRetryCount(device.getRetryCount());
			mdh.saveDevice(bug);
		}	
	}	//	updateDeviceFields.
	

	
	
	/**
	 * Returns 0 when no stored record has this serial.
	 */
	public static int getDeviceState(String mfpSerial)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(AppState.appContext);
		BugReport bug = mdh.getDeviceBySerial(mfpSerial);
		if (bug != null)
		{
			return bug.getReportId();
		}	
		return 0;
	}	//	getDeviceState.

	
	
	
	/**
	 * Busy requires a live worker thread and a non-null transfer service. When AppState.lastItem
	 * names a stored device, that device's state can still clear the flag; if no record matches,
	 * the thread test alone decides.
	 */
	public static boolean isPrinterBusy()
	{
		boolean b1 = (AppState.workerThread != null) && (AppState.workerThread.isAlive());
		boolean b2 = b1 & (AppState.transferService != null);
		if (AppState.lastItem != null)
		{
			MfpDeviceHandler ndb = MfpDeviceHandler.getInstance(AppState.appContext);
			BugReport bl = ndb.getDeviceBySerial(AppState.lastItem.getUserName());
			if (bl != null)
			{
				int st = bl.getReportId();
				// Only these two device states keep the printer marked as busy
				if ((st != 90014) && (st != 90011))
				{
					b2 = false;
				}
			}	
		}	
		return b2;
	}	//	isPrinterBusy.

	
	
	
	/**
	 * Saves each device in list order with updFromScanner set to false, so stored flags are
	 * preserved.
	 */
	public static void refreshAllDevices(Vector<BugReport> devices, Context c)
	{
		int maxSize = devices.size();
		for (int i = 0; i < maxSize; i++)
		{
			final BugReport device = devices.elementAt(i);
			saveDevice(device, c, false);
		}
	}	//	refreshAllDevices.

	
	
	
	/**
	 * Merges stored fields into an incoming record before saving, matching on user name as serial.
	 * Without a stored match, the incoming object is saved unchanged. With a match, contact info,
	 * state, retry count, log path, screenshot path, file size and priority come from storage. The
	 * attach and anonymous flags come from storage only when updFromScanner is false, so a scanner
	 * update can change them.
	 */
	public static void saveDevice(BugReport bug, Context c, boolean updFromScanner)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(c);
		BugReport bug2 = mdh.getDeviceBySerial(bug.getUserName());

		if (bug2 != null)
		{
			bug.setContactInfo(bug2.getContactInfo());			
			if (!updFromScanner)
			{
				bug.setAttachScreenshot(bug2.isAttachScreenshot());
				bug.setAnonymous(bug2.isAnonymous());
			}	
			bug.setReportId(bug2.getReportId());
			bug.setRetryCount(bug2.getRetryCount());
			bug.setLogPath(bug2.getLogPath());
			bug.setScreenshotPath(bug2.getScreenshotPath());
			bug.setFileSize(bug2.getFileSize());
			bug.setPriority(bug2.getPriority());
			// Writes the incoming record's attachment to the file named by the stored contact
			// info, before the merged record is saved.
			FileHandler.writeFile(AppState.appContext, bug2.getContactInfo(), bug.getAttachment());
		}	
		mdh.saveDevice(bug);
	}	//	saveDevice.

	
	
	
	/**
	 * Stamps the current time in milliseconds as the log path on every stored record whose user
	 * name equals the serial, saving each one separately.
	 */
	public static void touchDevice(String serialNumber, Context ctx)
	{
		Vector<BugReport> devices = getDevices(ctx);
		String serial = serialNumber;
		int deviceCount = devices.size();
		for (int i = 0; i < deviceCount; i++)
		{
			BugReport d = devices.elementAt(i);
			if (d.getUserName().equals(serial))
			{
				long l = System.currentTimeMillis();
				d.setLogPath(String.valueOf(l));
				MfpDeviceHandler.getInstance(ctx).saveDevice(d);
			}	
		}	
	}	//	touchDevice.
	

	
	
	/**
	 * Only a record whose current type is BT is changed; records of any other type keep their
	 * type.
	 */
	public static void setConnectionType(String serialNumber, Context ctx, BugReport.ConnectionType type)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(ctx);
		BugReport bug = mdh.getDeviceBySerial(serialNumber);
		if (bug != null)
		{
			BugReport.ConnectionType oldType = bug.getConnectionType();
			if (oldType == BugReport.ConnectionType.BT)
			{
				bug.setConnectionType(type);
				mdh.saveDevice(bug);
			}	
		}	
	}	//	setConnectionType.

	
	
	
	/**
	 * Each stored device not found by user name in the scan is passed to setConnectionType with
	 * NONE; when the scan is null or empty, every stored device is. That call only affects BT
	 * records. The cost grows as stored count times scanned count.
	 */
	public static void removeMissingDevices(Vector<BugReport> scannedDevices, Context ctx)
	{
		Vector<BugReport> inserted = MfpDeviceHandler.getInstance(ctx).getAllDevices();
		if ((inserted != null) && (inserted.size() > 0))
		{
			int numInserted = inserted.size();
			for (int i = 0; i < numInserted; i++)
			{
				BugReport device = inserted.elementAt(i);
				String id = device.getUserName();
				if ((scannedDevices != null) && (scannedDevices.size() > 0))
				{
					boolean isInScanner = false;
					int numScanned = scannedDevices.size();
					for (int j = 0; j < numScanned; j++)
					{
						BugReport report = scannedDevices.elementAt(j);
						String idScanned = report.getUserName();
						if (id.equals(idScanned))
						{
							isInScanner = true;
							break;
						}	
					}	
					if (!isInScanner)
					{
						setConnectionType(id, ctx, BugReport.ConnectionType.NONE);
					}	
				}	
				else
				{
					setConnectionType(id, ctx, BugReport.ConnectionType.NONE);
				}	
			}	
		}	
	}	//	removeMissingDevices.
	
	
	
	
	/**
	 * Saves only when either flag differs from its stored value. Note the argument order: isAnon
	 * comes first, then isIssue, and isIssue maps to the attach-screenshot flag.
	 */
	public static void setFlags(String devId, boolean isAnon, boolean isIssue)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(AppState.appContext);
		BugReport report = mdh.getDeviceBySerial(devId);
		if (report != null)
		{
			if ((report.isAttachScreenshot() != isIssue) || (report.isAnonymous() != isAnon))
			{	
				report.setAttachScreenshot(isIssue);
				report.setAnonymous(isAnon);
				mdh.saveDevice(report);
			}
		}	
	}	//	setFlags.
	
	
	
	
	/**
	 * Applies the same change-only save as setFlags, for the attach flag alone.
	 */
	public static void setFlag(String devId, boolean isAttach)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(AppState.appContext);
		BugReport report = mdh.getDeviceBySerial(devId);
		if (report != null)
		{
			if (report.isAttachScreenshot() != isAttach)
			{	
				report.setAttachScreenshot(isAttach);
				mdh.saveDevice(report);
			}
		}	
	}	//	setFlag.
	
	
	
	
	/**
	 * Stores the progress in the file size field and saves only on change; when no record exists,
	 * nothing happens.
	 */
	public static void setCounter(String serialNumber, int progress)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(AppState.appContext);
		BugReport report = mdh.getDeviceBySerial(serialNumber);
		if (report != null)
		{
			if (report.getFileSize() != progress)
			{	
				report.setFileSize(progress);
				mdh.saveDevice(report);
			}
		}	
	}	//	setCounter.
	
	
	
	
	/**
	 * Stores the progress in the priority field and saves only on change.
	 */
	public static void setLife(String serialNumber, int progress)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(AppState.appContext);
		BugReport report = mdh.getDeviceBySerial(serialNumber);
		if (report != null)
		{
			if (report.getPriority() != progress)
			{
				report.setPriority(progress);
				mdh.saveDevice(report);
			}
		}	
	}	//	setLife.
	
	
	
	
	/**
	 * Turns each record into a ConnectionSettings: host is the file name (or the identifier when
	 * the name is null or empty), path is the checksum, timeout is 30 seconds and port is 0. Each
	 * one is handed to ReportQueue.saveIfNotPending.
	 */
	public static void queueReports(Vector<FileRecord> data, String Identifer, Context c)
	{
		int maxConsumables = data.size();
		for (int i = 0; i < maxConsumables; i++)
		{
			FileRecord tc = data.elementAt(i);
			ConnectionSettings cs = new ConnectionSettings();
			String path = tc.getChecksum();
			String hostname = tc.getFileName();
			if (hostname == null || hostname.isEmpty())
			{
				hostname = Identifer;
			}	
			cs.setHost(hostname);
			cs.setPath(path);
			cs.setTimeoutSeconds(30);
			cs.setPort(0);
			ReportQueue.saveIfNotPending(cs, c);
		}	
	}	//	queueReports.
	
	
	
	
	/**
	 * Returns true as soon as any stored device has state 90011, one of the values isPrinterBusy
	 * treats as busy. An empty list gives false.
	 */
	public static boolean hasErrorDevice(Context c)
	{
		boolean b = false;
		Vector<BugReport> newDevices = getDevices(c);
		int numScannedDevices = newDevices.size();
		for (int i = 0; i < numScannedDevices; i++)
		{
			BugReport r = newDevices.elementAt(i);
			int s = r.getReportId();
			if (s == 90011)
			{
				b = true;
				break;
			}	
		}	
		return b;
	}	//	hasErrorDevice.
	
	
	
	
	/**
	 * The serial must match a stored record, because the lookup result is used without a null
	 * check. The error code is written into the retry count field.
	 */
	public static void setDeviceCode(String serialNumber, int errorCode, Context ctx)
	{
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(ctx);
		BugReport bug = mdh.getDeviceBySerial(serialNumber);
		bug.setRetryCount(errorCode);
		mdh.saveDevice(bug);
	}	//	setDeviceCode.
	
	
	
	
	/**
	 * Reads the default display of AppState.appContext; getScreenWidthFor does the same for any
	 * Context.
	 */
	public static int getScreenHeight()
	{
		WindowManager wm = (WindowManager) AppState.appContext
				.getSystemService(Context.WINDOW_SERVICE);
		int result = wm.getDefaultDisplay().getHeight();
		return result;
	}	//	getScreenHeight.

	
	
	
	public static int getScreenWidth()
	{
		WindowManager wm = (WindowManager) AppState.appContext
				.getSystemService(Context.WINDOW_SERVICE);
		int result = wm.getDefaultDisplay().getWidth();
		return result;
	}	//	getScreenWidth.
	
	
	
	
	public static int getScreenWidthFor(Context ctx)
	{
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		int result = wm.getDefaultDisplay().getWidth();
		return result;
	}	//	getScreenWidthFor.

	

	
	/**
	 * Blanks the device id and server name of the stored ServerConfig. Because hasStoredToken
	 * tests the server name, it returns false afterward. The save runs even when load returned
	 * null.
	 */
	public static void deleteStoredToken()
	{
		AccessLogger.getInstance().logDevice("Deleting the stored token...", "INFO: ");
			
		Encryption enc = new Encryption(KeyDatabase.getInstance(AppState.appContext).getKey());
		ConnectionDataDatabase cdb = ConnectionDataDatabase.getInstance(AppState.appContext, enc);
		ServerConfig serverConfig = cdb.load();
		if (serverConfig != null)
		{
			serverConfig.setDeviceId("");
			serverConfig.setServerName("");
		}	
		cdb.save(serverConfig);
	}	//	deleteStoredToken.
	
	
	
	
	/**
	 * Returns true only when a config exists and its server name is non-empty.
	 */
	public static boolean hasStoredToken()
	{
		Encryption enc = new Encryption(KeyDatabase.getInstance(AppState.appContext).getKey());
		ConnectionDataDatabase cdb = ConnectionDataDatabase.getInstance(AppState.appContext, enc);
		ServerConfig serverConfig = cdb.load();
		if ((serverConfig != null) && (!serverConfig.getServerName().isEmpty()))
		{
			return true;
		}	
		return false;
	}	//	hasStoredToken.
	
	
	
	
	/**
	 * Looks up the firmware task for the device id that XmlMessageCodec takes from
	 * AppState.lastItem. Returns true when the task's status is 800, 801 or 802, and false when no
	 * task exists.
	 */
	public static boolean isDeviceInErrorState(BugReport device)
	{
		String mfpSerial = XmlMessageCodec.getDeviceId(AppState.lastItem);
		TaskStore store = TaskStore.getInstance(AppState.appContext);
		FirmwareJob job = store.getTaskByTargetDevice(mfpSerial);
		boolean b = (job != null) && 
				((job.getStatusCode() == 800) 
						| (job.getStatusCode() == 802)
						| (job.getStatusCode() == 801));
										
		return b;
	}	//	isDeviceInErrorState.
	
	
	
	
	/**
	 * Parses the whole file as XML and returns true when at least one rfid_information element
	 * appears anywhere. A missing file or malformed XML is printed and gives false.
	 */
	public static boolean hasRfidInformation(String filename)
	{
		DocumentBuilder db;
		Document xml;
		boolean result = false;
		File file;
		
		try
		{
			file = new File(filename);
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			xml = db.parse(file);
		
			if (xml.getElementsByTagName("rfid_information").getLength() != 0)
			{
				result = true;
			}	
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		}	
		
		return result;		
	}	//	hasRfidInformation.

	
	
	
	/**
	 * Merges photos and reports per device into one list before queuing, so both go through
	 * queueReports.
	 */
	public static void syncDeviceSupplies(Context c)
	{	
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(c);
		Vector<BugReport> bls = mdh.getAllDevices();
	
		for (BugReport dev: bls)
		{
			PhotoHandler phdl = new PhotoHandler(c);
			Vector<FileRecord> consumables = phdl.getPhotos(dev);			
			ReportHandler rptHdl = new ReportHandler(c);
			consumables.addAll(rptHdl.listReports(dev));
			queueReports(consumables, dev.getUserName(), c);
		}	
	}	//	syncDeviceSupplies.
	
	

	
	/**
	 * Queues only the photos for one device, with the serial as the fallback host; unlike
	 * syncDeviceSupplies, reports are not included.
	 */
	public static void syncSupplies(Context c, String deviceId)
	{	
		MfpDeviceHandler mdh = MfpDeviceHandler.getInstance(c);
		BugReport dev = mdh.getDeviceBySerial(deviceId);

		PhotoHandler phdl = new PhotoHandler(c);
		Vector<FileRecord> consumables = phdl.getPhotos(dev);			
		queueReports(consumables, deviceId, c);
	}	//	syncSupplies.
	
	
	
	
	/**
	 * Delegates to SnapshotSettings.shouldSendImmediately.
	 */
	public static boolean hasPendingUpdates(Context c)
	{
		SnapshotSettings sss = SnapshotSettings.getInstance(c);
		return sss.shouldSendImmediately();
	}	//	hasPendingUpdates.

	
	
	
	/**
	 * Reads the start-time field, not the timeout field that isSessionValid uses. Returns true
	 * only when that field is non-empty and earlier than now; a missing user or an empty field
	 * gives false. Example: a start time of 5,000 at now 6,000 gives -1,000, so the session counts
	 * as expired.
	 */
	public static boolean isSessionExpired(Context context)
	{
		Encryption enc = new Encryption(KeyDatabase.getInstance(context).getKey());
		UserStore us = UserStore.getInstance(context, enc);
		
		SeparatedPair sp = us.getUser();
		if (sp == null) return false;
		long expiry = -1;
		
		if (sp.getStartTime().length() != 0)
		{
			expiry = Long.valueOf(sp.getStartTime()) - System.currentTimeMillis();
			return expiry < 0;
		}	
		return false;
	}	//	isSessionExpired.

	
	
	
	/**
	 * Sends event 34 to the secondary handler, which must be set; setDeviceStatus calls this after
	 * every status write.
	 */
	public static void postBusyEvent(String mfpSerial)
	{
		TaskEvent ev = new TaskEvent(34, mfpSerial);
		AppState.getSecondaryHandler().taskEvent(ev);
	}	//	postBusyEvent.

	

	
	/**
	 * Sends event 33 only when a primary handler exists; otherwise nothing happens.
	 */
	public static void postStatusEvent(String mfpSerial)
	{
		if (AppState.getPrimaryHandler() != null)
		{
			TaskEvent ev = new TaskEvent(33, mfpSerial);
			AppState.getPrimaryHandler().taskEvent(ev);
		}	
	}	//	postStatusEvent.

	
	
	
	/**
	 * Sends event 32 to the primary handler without a null check, so a primary handler must be
	 * set.
	 */
	public static void postErrorEvent(String mfpSerial)
	{
		TaskEvent ev = new TaskEvent(32, mfpSerial);
		AppState.getPrimaryHandler().taskEvent(ev);
	}	//	postErrorEvent.

	
	
	
	/**
	 * Sends event 18 with an empty serial to the secondary handler.
	 */
	public static void postRefreshEvent()
	{
		TaskEvent ev = new TaskEvent(18,"");
		AppState.getSecondaryHandler().taskEvent(ev);
	}	//	postRefreshEvent.

	
	
	
	/**
	 * Skips event 19 when no primary handler is set.
	 */
	public static void postMessageEvent(String mfpSerial)
	{
		final TaskEvent ev = new TaskEvent(19,mfpSerial);
		TaskListener tl = AppState.getPrimaryHandler();
		if (tl != null)
		{
			tl.taskEvent(ev);
		}	
	}	//	postMessageEvent.

	
	
	
	/**
	 * Creates a manager and registers the listener and the instance through DeviceManager's static
	 * setters. Both are set before setRemoteServicesStatus is called with false.
	 */
	public static void startDeviceJob(Context c, BugReport bl, DeviceEventListener el)
	{
		DeviceManager dm = new DeviceManager(c);
		DeviceManager.setDeviceEventListener(el);
		DeviceManager.setInstance(dm);
		dm.setRemoteServicesStatus(bl, false);
	}	//	startDeviceJob.

	
	
	
	/**
	 * From API 11, tasks go to the shared thread-pool executor and may run in parallel; earlier
	 * versions use plain execute.
	 */
	@TargetApi(11)
	public static <ParamType, ReturnType> void executeTask (AsyncTask<ParamType, ?, ReturnType> task, ParamType... params)
	{
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}	
		else
		{
			task.execute(params);
		}	
	}	//	executeTask.

	
	
	
	/**
	 * Reads consumables.xml from the device's folder under the base path only when
	 * shouldSendConsumables allows it. Otherwise the post is still made, with null data and false.
	 * A read failure is logged and nothing is posted.
	 */
	public static void sendConsumables(Context context, BugReport device)
	{
		byte [] data = null;
		String consfile = FileHandler.getBasePath(context) + "/" + device.getUserName() + "/" + "consumables.xml";
		boolean  b1;
		
		try
		{	
			b1 = shouldSendConsumables(consfile, context, device);

			if (b1)
			{
				data = FileHandler.readFile(context, consfile);
			}	

			HttpService.postConsumables(context, AppState.deviceId, device, data, b1);
		} catch (IOException e)
		{
			AccessLogger.getInstance().logDevice("Consumable Error: " + e.getMessage(), "ERROR: ");
			e.printStackTrace();
		}
	}	//	sendConsumables.
	
	
	
	
	/**
	 * Decides in this order: a WIFI device gives false; with the isSendConsumableRFID preference
	 * set, a file with RFID data gives true; a file without RFID data gives true; a file with RFID
	 * data and the preference off is logged and gives false. A missing or unparsable file counts
	 * as having no RFID data, so it gives true.
	 */
	private static boolean shouldSendConsumables(String filePath, Context context, BugReport device)
	{
		boolean force = false;

		if (device.getConnectionType().equals(BugReport.ConnectionType.WIFI))
		{
			force = false;
			return force;
		}	

		if (AppPreferences.isStateServerEnvironment(context, "isSendConsumableRFID") && hasRfidInformation(filePath))
		{
			force = true;
			return force;
		}	
		else if (!hasRfidInformation(filePath))
		{
			force = true;
			return force;
		}	
		else
		{	
			AccessLogger.getInstance().logServer("Consumable sent error occur", "ERROR: ");
		}	
		return force;
	}	//	shouldSendConsumables.

	
	
	
	/**
	 * Follows the same flow as sendConsumables, using counters.xml and shouldSendCounters.
	 */
	public static void sendCounters(Context context, BugReport device)
	{
		byte[] data = null;
		String countfile = FileHandler.getBasePath(context) + "/" + device.getUserName() + "/" + "counters.xml";
		boolean  b1;
		
		try 
		{		
			b1 = shouldSendCounters(countfile, context, device);

			if (b1) 
			{
				data = FileHandler.readFile(context, countfile);
			}
		
			HttpService.postCounters(context, AppState.deviceId, device, data, b1);	
		} catch (IOException e)
		{
			AccessLogger.getInstance().logDevice("Counter Error " + e.getMessage(), "ERROR: ");
			e.printStackTrace();
		}
	}	//	sendCounters.
	
	
	
	
	/**
	 * Uses the same order as shouldSendConsumables, with the isSendCounterLife preference and
	 * color_counter elements. The branch that returns true for a color counter with the preference
	 * set also logs an error line first.
	 */
	private static boolean shouldSendCounters(String filePath, Context context, BugReport device)
	{
		boolean force = false;
		
		if (device.getConnectionType().equals(BugReport.ConnectionType.WIFI))
		{
			force = false;
			return force;
		}	
		else if (AppPreferences.isStateServerEnvironment(context, "isSendCounterLife")&& hasColorCounter(filePath))
		{
			AccessLogger.getInstance().logServer("Server environment doesn't support color life counter", "ERROR: ");	
			force = true;
			return force;
		}	
		else if(!hasColorCounter(filePath))
		{
			force = true;
			return force;
		}	
		else
		{
			AccessLogger.getInstance().logServer("Counter sent error occur", "ERROR: ");				
		}	
		
		return force;
	}	//	shouldSendCounters.
	
	
	
	
	/**
	 * Uses the same parse-and-search as hasRfidInformation, looking for color_counter elements.
	 */
	public static boolean hasColorCounter(String filename)
	{
		DocumentBuilder db;
		Document xml;
		File file;
		boolean result = false;
		
		try
		{
			file = new File(filename);
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			xml = db.parse(file);
            
            if (xml.getElementsByTagName("color_counter").getLength() != 0)
            {
            	result = true;
            }
        } catch (IOException e)
		{
			e.printStackTrace();
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		}
		return result;		
	}	//	hasColorCounter.

	
	
	
	public static String getWifiIpAddress(Context context) 
	{
		  WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		  
		  WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		  if (wifiInfo == null)
		  {
			  return "";
		  }	  
		  
		  int ip = wifiInfo.getIpAddress();

		  String ipString = Formatter.formatIpAddress(ip);

		  return ipString;
	}	//	getWifiIpAddress.
	
	
	
	
	/**
	 * Wi-Fi Direct counts only when the SSID contains DIRECT and the address text contains
	 * 192.168.254; the result is also stored in AppState.defaultEnabled. In both branches, the
	 * connection is logged only when an address is assigned.
	 */
	public static boolean checkWifiDirect(Context context)
	{
		String ssid;
		int ip;
		String ipString;
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		if (wifiInfo == null)
		{
			return false;
		}	
		ssid = wifiInfo.getSSID();
		ip = wifiInfo.getIpAddress();
		ipString = Formatter.formatIpAddress(ip);
		if ((ssid.contains("DIRECT")) && (ipString.contains("192.168.254")))
		{
			AppState.defaultEnabled = true;
			if (ip != 0)
			{
				AccessLogger.getInstance().logDevice("Connected to: " + ssid + " IP: " + ipString, "INFO: ");			
			}	
			return true;
		}	
		
		AppState.defaultEnabled = false;
		
		if (ip != 0)
		{
			AccessLogger.getInstance().logDevice("Connected to: " + ssid + " IP: " + ipString, "INFO: ");			
		}	
		
		return false;
	}	//	checkWifiDirect.
	
	
	
	
	public static boolean isSameSubnet(String oldIp, String ip)
	{
		int index1 = 0;
		int index2 = 0;
		
		if ((oldIp != null && ip != null) && (!oldIp.isEmpty()) && (!ip.isEmpty()))
		{	
			index1 = oldIp.lastIndexOf('.');
			index2 = ip.lastIndexOf('.');
					
			String oldSubnet = oldIp.substring(0, index1);
			String newSubnet = ip.substring(0, index2);
			
			return oldSubnet.equals(newSubnet);
		}	
		return false;
	}	//	isSameSubnet.
	
}	//	class SessionHelper.
