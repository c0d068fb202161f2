package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.stub.server.StandInServer.Received;
import com.galmerio.kfs.ui.screens.DeviceListScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.util.AppPreferences;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28 counters and consumables after discovery; J31 the local task list sending results when back online. */
@RunWith(RobolectricTestRunner.class)
public class AgentTasksTest extends AgentScreens {
	@Before
	public void signIn() throws Exception {
		signedIn("admin", "Admin2024x", "HQ1000");
	}

	private boolean received(String path) {
		return server.received().stream().anyMatch(r -> r.path().contains(path));
	}

	/**
	 * J28: after the registration status of the found devices (105), DeviceListScreen asks api/server-info, which opens
	 * the upload; a WiFi printer is not read for it (it reports by itself), a USB device's stored files are posted.
	 */
	@Test
	public void discoveryUploadsCountersBehindServerInfo() throws Exception {
		BugReport device = printer();
		new DeviceManager(app).getCounters(device, 1);
		assertTrue(waitFor(new File(FileHandler.getBasePath(app) + "/VX10000001/counters.xml")::exists));

		NavDrawerMainActivity main = open(NavDrawerMainActivity.class, null);
		DeviceListScreen list = (DeviceListScreen) main.getSupportFragmentManager()
				.findFragmentByTag(NavDrawerMainActivity.FRAGMENT_TAG_DEVICE_LIST_SCREEN);
		AppState.downloadQueue = new Vector<>(List.of(device));
		list.deviceEvent(new DeviceEvent(105, 1000, null));
		assertTrue(waitFor(() -> AppPreferences.isStateServerEnvironment(app, "isSendCounterLife")));
		assertTrue(AppPreferences.isStateServerEnvironment(app, "isSendCountersAndConsumables"));
		assertFalse(new File(FileHandler.getBasePath(app) + "/VX10000001/consumables.xml").exists());

		HttpInternalService.setNetConnectionListener(events::add);
		device.setConnectionType(BugReport.ConnectionType.USB);
		SessionHelper.sendCounters(app, device); // colour counters: sent since the server has "counter life"
		assertEquals(404, events.take().getStatusCode());
		assertFalse(AppPreferences.isCountersAndConsumablesUploadState(app, "hasCounterUpload"));
		server.state().getAsJsonArray("devices").add(JsonParser.parseString("{deviceId:'DEV-VX10000001',detail:{}}"));
		SessionHelper.sendCounters(app, device);
		assertEquals(200, events.take().getStatusCode());
		Received upload = server.received().get(server.received().size() - 1);
		assertEquals("/api/devices/DEV-VX10000001/counters?data=stored", upload.path());
		assertTrue(new String(upload.body(), "UTF-8").contains("<counter>12000</counter>"));
	}

	/** J31: a finished direct upgrade whose result waited for the network is listed and sent once the network is back. */
	@Test
	public void localTaskResultIsSentWhenOnlineAgain() throws Exception {
		ClientInfo pkg = new ClientInfo();
		pkg.setDisplayName("2.2.0");
		FirmwareJob job = new FirmwareJob(printer(), pkg);
		job.setUpgradeMode(FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE);
		job.setStatusCode(803);
		job.setResultState(FirmwareJob.ResultState.WAITING_FOR_INTERNET);
		job.setStartTimeMillis(String.valueOf(System.currentTimeMillis()));
		job.setEndTimeMillis(job.getStartTimeMillis());
		job.setCreatedAt(job.getStartTimeMillis());
		job.setMenuId(String.valueOf(TaskStore.getInstance(app).saveLocalTask(job)));

		drawer(agent().get(), R.id.nav_task_list);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(waitFor(() -> received("api/completed_task/")));
		assertTrue(waitFor(() -> TaskStore.getInstance(app).getDirectAndMaintenanceTasks().get(0).getResultState()
				== FirmwareJob.ResultState.RESULT_SENT));
	}
}
