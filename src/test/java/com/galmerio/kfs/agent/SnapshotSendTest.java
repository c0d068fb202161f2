package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.stub.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device's snapshots and photos sent to its upload URL; a device the server doesn't know; an expired session. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotSendTest extends AgentScreens {
	private BugReport device;

	@Before
	public void findPrinter() throws Exception {
		device = DeviceDetailsTest.signedInWithPrinter();
	}

	private void registerOnServer() throws Exception {
		BlockingQueue<NetworkEvent> events = new LinkedBlockingQueue<>();
		HttpInternalService.setNetConnectionListener(events::add);
		HttpService.manageDevice(AppState.deviceId, 0, device, "", AppState.appContext);
		assertEquals(200, events.poll(20, TimeUnit.SECONDS).getStatusCode());
	}

	/** A photo as the camera screen leaves it for the device. */
	private void photo() throws Exception {
		File jpg = new File(AppState.appContext.getCacheDir(), "shot.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			out.write("jpeg bytes".getBytes("UTF-8"));
		}
		new PhotoHandler(AppState.appContext).savePhoto(jpg.getPath(), "front", device);
	}

	private static long uploads(String type) {
		return AgentScreens.server.received().stream().filter(r -> r.path().startsWith("/upload/DEV-VX10000001/" + type)).count();
	}

	private static StandInServer.Received upload(String type) {
		return AgentScreens.server.received().stream().filter(r -> r.path().startsWith("/upload/DEV-VX10000001/" + type)).findFirst().get();
	}

	@Test
	public void snapshotsFromDetailsAndPhotosFromTheListReachTheServer() throws Exception {
		registerOnServer();
		AgentScreens.menu(DeviceDetailsTest.openDetails(), R.id.saveSnapshot);
		AgentScreens.waitUntil(() -> uploads("") >= 6);
		StandInServer.Received page = upload("status_page");
		assertTrue(new String(page.body(), "UTF-8").startsWith("STATUS_PAGE of VX10000001"));
		assertEquals("text/plain;charset=UTF-8", page.contentType());

		// a sender still running takes no new reports
		AgentScreens.waitUntil(() -> !AppState.transferService.isAlive());
		photo();
		AgentScreens.menu(AgentScreens.openAgent(), R.id.sendAllFILES);
		AgentScreens.waitUntil(() -> uploads("image") == 1);
		assertEquals("image/jpeg", upload("image").contentType());

		// the device's row shows when its files were sent
		MfpDeviceHandler devices = MfpDeviceHandler.getInstance(AppState.appContext);
		AgentScreens.waitUntil(() -> devices.getDeviceBySerial("VX10000001").getReportId() == 90012);
		ListView list = AgentScreens.openAgent().findViewById(R.id.listView);
		TextView label = list.getAdapter().getView(0, null, list).findViewById(R.id.deviceSendingStatus);
		Date sent = new Date(Long.parseLong(devices.getDeviceBySerial("VX10000001").getLogPath()));
		assertEquals(DateFormat.getDateFormat(AppState.appContext).format(sent) + " " + DateFormat.getTimeFormat(AppState.appContext).format(sent), label.getText().toString());
	}

	@Test
	public void unknownDeviceIsMarkedAndAnExpiredSessionIsRenewed() throws Exception {
		photo();
		AgentScreens.menu(AgentScreens.openAgent(), R.id.sendAllFILES);
		// the server has no upload URL for a device it doesn't know: 404 -> progress code 903, nothing sent
		AgentScreens.waitUntil(() -> MfpDeviceHandler.getInstance(AppState.appContext).getDeviceBySerial("VX10000001").getRetryCount() == 903);
		assertEquals(0, uploads(""));

		// an expired session: the upload URL is asked again with a renewed token; the next "send all" goes through
		registerOnServer();
		String expired = AppState.deviceId;
		AgentScreens.server.expireTokens();
		AgentScreens.menu(AgentScreens.openAgent(), R.id.sendAllFILES);
		AgentScreens.waitUntil(() -> !AppState.deviceId.equals(expired));
		AgentScreens.menu(AgentScreens.openAgent(), R.id.sendAllFILES);
		AgentScreens.waitUntil(() -> uploads("image") == 1);
	}
}
