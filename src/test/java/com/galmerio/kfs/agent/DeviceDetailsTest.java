package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FieldSpec;
import com.galmerio.kfs.ui.components.DeviceCounterTabFragment;
import com.galmerio.kfs.ui.screens.ConnectionModeSettingScreen;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;
import com.galmerio.kfs.ui.screens.RegisterDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A device's details tabs (its counters tab), turning its remote services off, registering it with the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest extends AgentScreens {
	private BugReport device;

	@Before
	public void findPrinter() throws Exception {
		device = signedInWithPrinter();
	}

	/** Signed in as admin, the printer found and its device info stored. */
	public static BugReport signedInWithPrinter() throws Exception {
		AgentScreens.signedIn("admin", "Admin2024x", "HQ1000");
		return AgentScreens.printer();
	}

	/** One command to the printer through DeviceManager; returns the device it answers with. */
	static BugReport ask(java.util.function.Consumer<DeviceManager> command, int expected) throws InterruptedException {
		BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<>();
		DeviceManager.setDeviceEventListener(events::add);
		command.accept(new DeviceManager(AppState.appContext));
		DeviceEvent event = events.poll(30, TimeUnit.SECONDS);
		assertEquals(expected, event.getValue());
		return (BugReport) event.getData();
	}

	/** The device list's row tapped: the details screen. */
	public static DeviceDetailsScreen openDetails() throws Exception {
		ListView list = (ListView) AgentScreens.openAgent().findViewById(R.id.listView);
		AgentScreens.waitUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return AgentScreens.launch(DeviceDetailsScreen.class, AgentScreens.started(DeviceDetailsScreen.class));
	}

	private static String text(int id) {
		return AppState.appContext.getString(id);
	}

	@Test
	public void detailsTabsAndRemoteServicesOff() throws Exception {
		DeviceDetailsScreen details = openDetails();
		TabLayout tabs = (TabLayout) details.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals(text(R.string.DEVICE_INFO_TAB_COUNTERS), tabs.getTabAt(2).getText().toString());
		assertEquals("VX10000001", ((TextView) details.findViewById(R.id.serialnumbervalue)).getText().toString());

		AgentScreens.menu(details, R.id.disableRemoteServices);
		AgentScreens.confirm(text(R.string.REMOTE_SERVICES_DISABLE_CONFIRMATION));
		AgentScreens.dialog(text(R.string.REMOTE_SERVICES_DISABLE_SUCCESS));
		// with its remote services off the printer answers every other command "busy"
		ask(m -> m.getDeviceInfo(device, 2), 1003);
	}

	/** The counters tab: function, paper size, duplex and scan counters as the printer answered them. */
	@Test
	@SuppressWarnings("unchecked")
	public void countersTabShowsThePrintersCounters() throws Exception {
		ask(m -> m.getCounters(device, 2), 1000);
		DeviceDetailsScreen details = openDetails();
		((TabLayout) details.findViewById(R.id.tabs)).getTabAt(2).select();
		AgentScreens.idle(200);
		ListView list = details.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DeviceCounterTabFragment)
				.findFirst().get().getView().findViewById(R.id.listView);
		AgentScreens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		Map<String, Integer> shown = new HashMap<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Map.Entry<String, FieldSpec> row = (Map.Entry<String, FieldSpec>) list.getAdapter().getItem(i);
			shown.put(row.getKey(), row.getValue().getDecimals());
		}
		Map<String, Integer> expected = Map.of("FUNCTION_COPIER", 5000, "FUNCTION_PRINTER", 6500, "FUNCTION_TOTAL", 12000,
				"PAPERSIZE_A4", 10000, "DUPLEX_2", 4000, "SCANNED_COPIER", 3500, "SCANNED_TOTAL", 5000, "LIFE_COUNT_TOTAL", 12000);
		shown.keySet().retainAll(expected.keySet());
		assertEquals(expected, shown);
	}

	@Test
	public void registerDeviceInMonitorMode() throws Exception {
		AgentScreens.menu(openDetails(), R.id.registerDevice);
		RegisterDevice register = AgentScreens.launch(RegisterDevice.class, AgentScreens.started(RegisterDevice.class));
		register.findViewById(R.id.register_device_mode).performClick();
		Intent pick = AgentScreens.started(ConnectionModeSettingScreen.class);
		Activity mode = AgentScreens.launch(ConnectionModeSettingScreen.class, pick);
		AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = (ListView) modes.findViewById(R.id.lv_cmode);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AgentScreens.idle(200);
		shadowOf(register).receiveResult(pick, shadowOf(mode).getResultCode(), shadowOf(mode).getResultIntent());
		assertEquals(text(R.string.CONNECTION_MODE_MONITOR), ((Button) register.findViewById(R.id.register_device_mode)).getText().toString());

		assertEquals(AgentScreens.server.baseUrl(), ((TextView) register.findViewById(R.id.register_device_url)).getText().toString());
		AgentScreens.type(register, R.id.register_device_user, "admin");
		AgentScreens.type(register, R.id.register_device_access_code, "HQ1000");
		AgentScreens.type(register, R.id.register_device_password, "Admin2024x");
		AgentScreens.type(register, R.id.register_device_description, "front office");
		register.findViewById(R.id.register_device_register).performClick();
		AgentScreens.dialog(text(R.string.register_device_done));
		com.google.gson.JsonObject onServer = null;
		for (com.google.gson.JsonElement d : AgentScreens.server.state().getAsJsonArray("devices")) {
			if (d.getAsJsonObject().get("deviceId").getAsString().equals("DEV-VX10000001")) {
				onServer = d.getAsJsonObject();
			}
		}
		assertTrue(onServer.get("registered").getAsBoolean());
		assertEquals("front office", onServer.getAsJsonObject("other").get("description").getAsString());
		assertTrue(ask(m -> m.getConnectionAndRegistrationStatus(device, 3), 1000).isAttachScreenshot());
	}
}
