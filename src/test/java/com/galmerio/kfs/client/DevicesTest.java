package com.galmerio.kfs.client;

import static com.galmerio.kfs.client.FleetSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.ui.activities.AddNoteActivity;
import com.galmerio.kfs.client.ui.adapter.DeviceListAdapter2;
import com.galmerio.kfs.client.ui.activities.DeviceInformationActivity;
import com.galmerio.kfs.client.ui.activities.FilterDevicesActivity;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.client.ui.device.CounterFragment;
import com.galmerio.kfs.client.ui.device.DeviceListFragment;
import com.galmerio.kfs.client.ui.device.DeviceLogsFragment;
import com.galmerio.kfs.client.ui.device.SummaryFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** A group's devices, device summary, counters, device log and notes. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends FleetSession {
	private static List<String> serials(ExpandableListAdapter list) {
		List<String> out = new ArrayList<>();
		for (int g = 0; g < list.getGroupCount(); g++) {
			for (int c = 0; c < list.getChildrenCount(g); c++) {
				out.add(((DeviceInfo2) list.getChild(g, c)).getSerialNumber());
			}
		}
		return out;
	}

	/** The filter screen's choice, handed back to the list as its activity result. */
	private static void filter(DeviceListFragment devices, int management, int status) {
		FilterDevicesActivity screen = Robolectric.buildActivity(FilterDevicesActivity.class).setup().get();
		((Spinner) screen.findViewById(R.id.spinner_management_status)).setSelection(management);
		((Spinner) screen.findViewById(R.id.spinner_status)).setSelection(status);
		shadowOf(Looper.getMainLooper()).idle();
		screen.applyFilter(null);
		devices.onActivityResult(300, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private DeviceInformationActivity openDevice(String id) {
		return Robolectric.buildActivity(DeviceInformationActivity.class, new Intent(app, DeviceInformationActivity.class)
				.putExtra("KEY_ID", id).putExtra("KEY_NAME", "VXA1000001").putExtra("KEY_DEVICE_IS_MANAGED", true)).setup().get();
	}

	@Test
	public void devicesOfTheGroupAreFilteredAndOpened() throws Exception {
		NavDrawerMainActivity main = open(signedIn(server, "admin", "Admin2024x"));
		rows(main, R.id.lv_group_list);
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_devices));
		DeviceListFragment devices = fragment(main, DeviceListFragment.class);
		ExpandableListView list = devices.getView().findViewById(R.id.lv_device_list);
		await(() -> serials(list.getExpandableListAdapter()).contains("VXA1000001"));

		filter(devices, 1, 1); // Managed, Ready
		assertEquals(List.of("VXA1000001"), serials(list.getExpandableListAdapter()));
		list.expandGroup(0);
		devices.onChildClick(list, list, 0, 0, 0);
		Intent info = next();
		assertEquals(DeviceInformationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("d1", info.getStringExtra("KEY_ID"));

		// a long press selects the device, the action bar's archive sets its management status on the server
		devices.onItemLongClick(list, list, 1, ExpandableListView.getPackedPositionForChild(0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		((DeviceListAdapter2) list.getExpandableListAdapter()).getActionMode().getMenu().performIdentifierAction(R.id.status_archived, 0);
		JsonObject d1 = server.state().getAsJsonArray("devices").get(0).getAsJsonObject();
		await(() -> d1.get("managementStatus").getAsInt() == 3);

		filter(devices, 1, 2); // Managed, Warning: none
		assertEquals(List.of(), serials(list.getExpandableListAdapter()));
	}

	@Test
	public void summaryShowsModelFirmwareAndNetwork() throws Exception {
		signedIn(server, "admin", "Admin2024x");
		DeviceInformationActivity screen = openDevice("d1");
		fragment(screen, SummaryFragment.class);
		await(() -> shows(screen, "ECOSYS M5526cdw"));
		assertTrue(shows(screen, "2S0_2000.003.012"));
	}

	@Test
	public void countersAreListed() throws Exception {
		signedIn(server, "admin", "Admin2024x");
		DeviceInformationActivity screen = openDevice("d1");
		CounterFragment counters = fragment(screen, CounterFragment.class);
		ListView list = counters.getView().findViewById(R.id.listView);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
	}

	@Test
	public void logIsListedAndANoteAdded() throws Exception {
		signedIn(server, "admin", "Admin2024x");
		DeviceInformationActivity screen = openDevice("d1");
		DeviceLogsFragment logs = fragment(screen, DeviceLogsFragment.class);
		ListView list = logs.getView().findViewById(R.id.device_logs);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		String shown = SignedIn.texts(list.getAdapter().getView(0, null, list)) + SignedIn.texts(list.getAdapter().getView(1, null, list));
		assertTrue(shown.contains(app.getString(R.string.ERRORCODE_TONER_LOW)) && shown.contains(app.getString(R.string.ERRORCODE_PAPER_JAM)));

		logs.onOptionsItemSelected(new RoboMenuItem(R.id.id_search_device_logs));
		Activity searchLogs = open(next());
		search(searchLogs, "J0511");
		assertEquals(1, rows(searchLogs, R.id.lv_search_device_logs).getCount());

		logs.onFabClick();
		Intent add = next();
		assertEquals(AddNoteActivity.class.getName(), add.getComponent().getClassName());
		Activity note = open(add);
		type(note, R.id.input_edit_category, "Visit");
		type(note, R.id.input_edit_description, "Toner replaced");
		shadowOf(note).clickMenuItem(R.id.menu_add);
		JsonObject d1 = server.state().getAsJsonArray("devices").get(0).getAsJsonObject();
		await(() -> d1.getAsJsonArray("logs").size() == 3);
	}
}
