package com.galmerio.kfs.report.send;

import android.util.Log;

import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.database.QueueDataStore;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.ConnectionSettings;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskObserver;
import com.galmerio.kfs.log.AccessLogger;

import java.util.Vector;

/**
 * Helper functions for sending reports
 */
public class ReportSender extends Thread {

	private Vector<String> pendingUsers = new Vector<String>();
	private PhotoHandler imageLoader;
	private ReportHandler documentLoader = null;
	private static QueueDataStore database;

	@Override
	public void run() {
		try {
			Thread.sleep(1000);

			database = QueueDataStore.getInstance(AppState.appContext);
			documentLoader = new ReportHandler(AppState.appContext);
			imageLoader = new PhotoHandler(AppState.appContext);

			loadPendingUsers();
			int count = pendingUsers.size();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					String user = pendingUsers.elementAt(i);
					sendReportsFor(user);
				}
			}
		} catch (InterruptedException e) {
			AccessLogger.getInstance().logDevice("Error in sending queue: " + e.getMessage(), "ERROR: ");
		}
	}

	synchronized public static void startSending() {
		if (SessionHelper.isNetworkAvailable()) {
			if (AppState.transferService == null) {
				AppState.transferService = new ReportSender();
				AppState.transferService.start();
			}

			if (!AppState.transferService.isAlive()) {
				AppState.transferService.run();
			}
		} else {
			AppState.setScreenListener((TaskObserver) MainScreenController.refreshDeviceStatus());

			TaskEvent taskDone = new TaskEvent(13, "Popup Event: Sending report.");
			AppState.getSecondaryHandler().taskEvent(taskDone);
		}
	}

	synchronized public static void waitForInternet() {

		if (AppState.workerThread == null) {
			AppState.workerThread = new Thread() {
				public void run() {
					try {

						AccessLogger.getInstance().logDevice("Running waiting thread for internet connection...", "DEBUG: ");
						while (!SessionHelper.isNetworkAvailable()) {
							Thread.sleep(1000);
						}

						Thread.sleep(30000);

						AccessLogger.getInstance().logDevice("Internet is back, running sending queue...", "DEBUG: ");

						TaskEvent taskDone = new TaskEvent(23, "Popup event: Internet is back.");
						AppState.getScreenListener().onTaskReceived(taskDone);

					} catch (InterruptedException e) {
						AccessLogger.getInstance().logDevice("Exception in waiting queue: " + e.getMessage(), "ERROR: ");
					}
				}
			};
			AppState.workerThread.start();
		}

		if (!AppState.workerThread.isAlive()) {
			AppState.workerThread.run();
		}
	}

	public static void resetUserReports(String serial) {

		if (database == null) {
			database = QueueDataStore.getInstance(AppState.appContext);
		}

		Vector<ConnectionSettings> data = database.loadQueueDataBySerial(serial);
		int count = data.size();
		for (int i = 0; i < count; i++) {
			ConnectionSettings setting = data.elementAt(i);
			if (setting.getTimeoutSeconds() == 30 || setting.getTimeoutSeconds() == 33) {
				setting.setTimeoutSeconds(31);
				database.updateQueueData(setting);
			}
		}
	}

	public static void resetUserReportsAndSave(String serial) {

		if (database == null) {
			database = QueueDataStore.getInstance(AppState.appContext);
		}

		Vector<ConnectionSettings> data = database.loadQueueDataBySerial(serial);
		int count = data.size();
		for (int i = 0; i < count; i++) {
			ConnectionSettings setting = data.elementAt(i);
			if (setting.getTimeoutSeconds() == 30 || setting.getTimeoutSeconds() == 33) {
				setting.setTimeoutSeconds(31);
			}
			database.updateQueueDataSilently(setting);
		}
	}
	
	public static Vector<String> getPendingUsers() {

		Vector<String> list = new Vector<String>();

		String last = "";
		if (database == null) {
			database = QueueDataStore.getInstance(AppState.appContext);
		}

		Vector<ConnectionSettings> data = database.loadQueueDataByStatus(30);
		int count = data.size();
		for (int i = 0; i < count; i++) {
			ConnectionSettings setting = data.elementAt(i);
			if (!last.equals(setting.getHost())) {
				last = setting.getHost();
				list.addElement(last);
			}
		}
		return list;
	}

	private void loadPendingUsers() {

		synchronized (this) {
			// collect each host with queued reports once
			Vector<ConnectionSettings> data = database.loadQueueDataByStatus(30);
			int count = data.size();
			for (int i = 0; i < count; i++) {
				ConnectionSettings setting = data.elementAt(i);
				String host = setting.getHost();
				if (!pendingUsers.contains(host)) {
					pendingUsers.addElement(host);
				}
			}
		}
	}

	private Vector<ConnectionSettings> getReportsForUser(String user, int status) {
		Vector<ConnectionSettings> userData = new Vector<ConnectionSettings>();
		synchronized (this) {

			Vector<ConnectionSettings> data = database.loadQueueDataByStatus(status);
			int count = data.size();
			for (int i = 0; i < count; i++) {
				ConnectionSettings setting = data.elementAt(i);
				if (setting.getHost().equals(user)) {
					userData.add(setting);
				}
			}
		}

		return userData;
	}

	synchronized private void sendReportsFor(final String user) {

		try {

			Log.d("sending-bugs", "Sending reports for " + user + "...");

			Vector<ConnectionSettings> toBeSentReports = getReportsForUser(user, 30);
			ReportQueue.pendingCount = toBeSentReports.size();
			ReportQueue.sentCount = 0;

			if (ReportQueue.pendingCount > 0) {
				Log.d("sending-bugs", "Sending " + ReportQueue.pendingCount + " reports...");

				for (int i = 0; i < toBeSentReports.size(); i++) {
					ConnectionSettings setting = toBeSentReports.elementAt(i);

					AccessLogger.getInstance().logDevice("Sending report for " + user, "DEBUG: ");

					String path = setting.getPath();
					setting.setTimeoutSeconds(33);
					database.updateQueueData(setting);

					FileRecord record = null;
					if (path.endsWith("jpg")) {
						record = imageLoader.readReport(path);
					} else {
						record = documentLoader.readReport(path);
					}

					ReportQueue.sendInProgress = true;
					HttpService.uploadReport(AppState.deviceId, record, AppState.appContext);

					// wait until communication is done
					Thread httpWaiter = new SendingWaiter();
					httpWaiter.start();
					httpWaiter.join();

					if (!ReportQueue.sendSucceeded) {
						SessionHelper.setDeviceCode(user, AppState.progressValue, AppState.appContext);
						resetUserReports(user);
						return;
					} else {
						SessionHelper.touchDevice(user, AppState.appContext);
						setting.setTimeoutSeconds(32);
						database.updateQueueData(setting);
					}
				}
			}
		} catch (InterruptedException e) {
			AccessLogger.getInstance().logDevice("Sending report error: " + e.getMessage(), "ERROR: ");
		}
	}

	private class SendingWaiter extends Thread {
		public void run() {
			while (ReportQueue.sendInProgress) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
