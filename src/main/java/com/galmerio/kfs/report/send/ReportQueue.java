package com.galmerio.kfs.report.send;

import android.content.Context;

import com.galmerio.kfs.database.QueueDataStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ConnectionSettings;
import com.galmerio.kfs.app.state.AppState;

import java.util.Vector;

public final class ReportQueue {

	public static volatile boolean sendInProgress = false;
	public static boolean sendSucceeded = false;
	public static int sentCount;
	public static int pendingCount;

	public static int countReports(BugReport mReport, Context context) {

		String host = mReport.getUserName();

		QueueDataStore queueDb = QueueDataStore.getInstance(context);
		Vector<ConnectionSettings> list = queueDb.loadQueueDataBySerial(host);
		return list.size();
	}

	public static void deleteReports(String ip, Context context) {
		if (ip != null && !ip.isEmpty()) {
			QueueDataStore queueDb = QueueDataStore.getInstance(context);
			queueDb.removeQueueData(ip);
		}
	}

	public static void saveIfNotPending(ConnectionSettings setting, Context context) {

		QueueDataStore queueDb = QueueDataStore.getInstance(context);

		if (setting.getPath() != null && !setting.getPath().isEmpty()) {
			ConnectionSettings savedSetting = queueDb.loadQueueData(setting.getPath());
			if (savedSetting == null) {
				queueDb.saveQueueData(setting);
			} else {
				int status = savedSetting.getTimeoutSeconds();
				if (status != 30 && status != 33) {
					queueDb.saveQueueData(setting);
				}
			}
		}
	}

	
	public static boolean hasPendingReports(BugReport mReport) {
		boolean hasPending = false;
		QueueDataStore database = QueueDataStore.getInstance(AppState.appContext);

		Vector<ConnectionSettings> all = database.loadQueueDataBySerial(mReport.getUserName());
		int count = all.size();

		for (int i = 0; i < count; i++) {
			ConnectionSettings item = all.elementAt(i);
			if (item.getTimeoutSeconds() == 30 || item.getTimeoutSeconds() == 33) {
				hasPending = true;
				i = count;
			}
		}
		return hasPending;
	}

}
