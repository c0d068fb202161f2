package com.galmerio.kfs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.QueueDataStore;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.stub.server.StandInServer;
import com.galmerio.kfs.ui.event.TaskEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A device report queued while offline is sent to the device's upload URL once the network is back. */
@RunWith(RobolectricTestRunner.class)
public class ReportQueueTest {
	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void queuedReportIsSentWhenOnlineAgain() throws Exception {
		Context ctx = CoreTestSupport.start();
		CoreTestSupport.useAndroidHttp();
		server = StandInServer.start();
		BlockingQueue<TaskEvent> screen = new LinkedBlockingQueue<>();
		AppState.setSecondaryHandler(screen::add);
		AppState.deviceId = CoreTestSupport.signIn(server.baseUrl(), "admin", "Admin2024x", "HQ1000").getMessage();

		// The device (as the device link stores it) and one status page read from it.
		BugReport dev = new BugReport();
		dev.setUserName("VXA1000001");
		dev.setAttachment("<device_info><device_id>d1</device_id></device_info>".getBytes("UTF-8"));
		MfpDeviceHandler.getInstance(ctx).saveDevice(dev);
		FileRecord page = new FileRecord();
		page.setFileName("VXA1000001");
		page.setFileType(1);
		page.setFileSize(411);
		page.setDescription(String.valueOf(System.currentTimeMillis()));
		page.setData("<html>status</html>".getBytes("UTF-8"));
		new ReportHandler(ctx).save(page, dev);
		AppState.recordList.clear();
		AppState.recordList.add(page);

		// Offline, the device screen's "send" (event 9) queues the report and tells the screen there is no network.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		AppState.appContext = Robolectric.buildActivity(Activity.class).setup().get();
		MainScreenController.refreshDeviceStatus().onTaskResult(new TaskEvent(9, "VXA1000001"));
		TaskEvent offline;
		do {
			offline = screen.poll(10, TimeUnit.SECONDS);
		} while (offline.getCode() != 13);
		assertEquals(30, QueueDataStore.getInstance(ctx).loadQueueData(page.getChecksum()).getTimeoutSeconds());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// what ReportSender.waitForInternet reports once the network is back
		MainScreenController.refreshDeviceStatus().onTaskReceived(new TaskEvent(23, "Popup event: Internet is back."));
		long end = System.currentTimeMillis() + 30000;
		while (QueueDataStore.getInstance(ctx).loadQueueData(page.getChecksum()).getTimeoutSeconds() != 32 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(32, QueueDataStore.getInstance(ctx).loadQueueData(page.getChecksum()).getTimeoutSeconds());
		StandInServer.Received upload = server.received().get(0);
		assertTrue(upload.path(), upload.path().startsWith("/upload/d1/status_page"));
		assertEquals("<html>status</html>", new String(upload.body(), "UTF-8"));
	}
}
