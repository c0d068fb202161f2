package com.galmerio.kfs.agent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.stub.printer.PrinterStandIn;
import com.galmerio.kfs.stub.server.StandInServer.Received;
import com.galmerio.kfs.ui.screens.DeviceDiscoveryScreen;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Counters and consumables after a printer is added; the local task list sending results when back online. */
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
	 * A printer added as the user does (FAB, Bluetooth, Scan, the printer tapped; the host plays the scan and the
	 * bond and serves its SPP socket) is read; behind api/server-info its consumables and counters reach the server.
	 */
	@Test
	public void pairedPrinterUploadsCountersAndConsumables() throws Exception {
		server.state().getAsJsonArray("devices").add(JsonParser.parseString("{deviceId:'DEV-VX10000001',detail:{}}"));
		printer = new PrinterStandIn("stubs/data/printer");
		BluetoothDevice found = bluetoothPrinter("00:17:C8:00:00:01", "MFP_VX10000001");
		shadowOf(found).setCreatedBond(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Thread link = serveBluetooth(Map.of("00:17:C8:00:00:01", printer));
		try {
			openAgent().onFabClick(null);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
			DeviceDiscoveryScreen discovery = launch(DeviceDiscoveryScreen.class, started(DeviceDiscoveryScreen.class));
			discovery.findViewById(R.id.btnScan).performClick();
			assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			idle(200);
			((ListView) discovery.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
			waitUntil(() -> found.getBondState() == BluetoothDevice.BOND_BONDED);
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
					.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
					.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
			assertTrue(waitFor(() -> received("/api/devices/DEV-VX10000001/counters?data=stored")));
		} finally {
			link.interrupt();
		}
		assertTrue(received("/api/devices/DEV-VX10000001/consumable?data=stored"));
		Received counters = server.received().stream().filter(r -> r.path().contains("/counters")).findFirst().get();
		assertTrue(new String(counters.body(), "UTF-8").contains("<counter>12000</counter>"));
	}

	/** A finished direct upgrade whose result waited for the network is listed and sent once the network is back. */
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
