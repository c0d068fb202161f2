package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.ui.activities.DeviceInformationActivity;
import com.galmerio.kfs.client.ui.adapter.DeviceListAdapter2;
import com.galmerio.kfs.client.ui.adapter.SnapshotAdapter;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.client.ui.activities.RetrieveSnapshotsActivity;
import com.galmerio.kfs.util.AppPreferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The snapshot-task wizard, a device's snapshots, the snapshot settings. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotsTest extends SignedIn {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wizardFromTheDeviceListCreatesTheTask() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		Fragment list = SignedIn.open(main, R.id.nav_devices);
		ExpandableListView rows = list.getView().findViewById(R.id.lv_device_list);
		FleetSession.await(() -> rows.getExpandableListAdapter() != null && rows.getExpandableListAdapter().getGroupCount() > 0);
		DeviceListAdapter2 devices = (DeviceListAdapter2) rows.getExpandableListAdapter();
		for (int g = 0; g < devices.getGroupCount(); g++) {
			rows.expandGroup(g);
			for (int c = 0; c < devices.getChildrenCount(g); c++) {
				if ("d1".equals(((DeviceInfo2) devices.getChild(g, c)).getDeviceId())) {
					long packed = ExpandableListView.getPackedPositionForChild(g, c);
					rows.getOnItemLongClickListener().onItemLongClick(rows, null, rows.getFlatListPosition(packed), packed);
				}
			}
		}
		devices.getActionMode().getMenu().performIdentifierAction(R.id.menu_retrieved_snapshot, 0);

		SignedIn.forResult(main, wizard -> {
			next(wizard, 2);
			((TextView) wizard.findViewById(R.id.input_task_name)).setText("Weekly pages");
			next(wizard, 2);
			FleetSession.await(wizard::isFinishing);
		});
		JsonObject task = SignedIn.find(server, "tasks", "taskName", "Weekly pages");
		assertEquals(6, task.get("taskType").getAsInt());
		assertEquals(1, task.getAsJsonArray("deviceIds").size());
	}

	/** Presses the stepper's Next button. */
	private static ViewPager next(Activity wizard, int times) {
		ViewGroup stepper = wizard.findViewById(R.id.id_stepper_layout);
		for (int i = 0; i < times; i++) {
			((ViewGroup) stepper.getChildAt(1)).getChildAt(1).performClick();
			idle();
		}
		return (ViewPager) stepper.getChildAt(0);
	}

	@Test
	public void wizardStopsAtAnEmptyTaskName() throws Exception {
		SignedIn.as(server, "admin", "Admin2024x");
		AppPreferences.setKfsMultipleRetrievedSnapshot(FleetSession.app, "{\"devices\":[{\"deviceId\":\"d1\"}],\"snapshotSettings\":[1]}");
		Activity wizard = Robolectric.buildActivity(RetrieveSnapshotsActivity.class).setup().get();
		int tasks = server.state().getAsJsonArray("tasks").size();
		assertEquals(2, next(wizard, 3).getCurrentItem());
		assertEquals(tasks, server.state().getAsJsonArray("tasks").size());
	}

	/** The Snapshots entry of the device screen's Tasks tab. */
	private Activity snapshots() throws Exception {
		SignedIn.as(server, "admin", "Admin2024x");
		Intent open = new Intent(FleetSession.app, DeviceInformationActivity.class).putExtra("KEY_ID", "d1")
				.putExtra("KEY_NAME", "Acme-Front").putExtra("KEY_DEVICE_IS_ONLINE", true);
		DeviceInformationActivity info = Robolectric.buildActivity(DeviceInformationActivity.class, open).setup().get();
		idle();
		info.onNavigationItemSelected(new RoboMenuItem(R.id.task));
		idle();
		ListView tasks = info.findViewById(R.id.listview);
		tasks.performItemClick(null, 0, 0);
		Activity snapshots = FleetSession.open(FleetSession.next());
		idle();
		return snapshots;
	}

	private static Fragment list(Activity screen) {
		return ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private int snapshotCount() {
		return SignedIn.find(server, "devices", "deviceId", "d1").getAsJsonArray("snapshots").size();
	}

	@Test
	public void deviceSnapshotsPreviewAndNewDescription() throws Exception {
		Activity screen = snapshots();
		ListView rows = screen.findViewById(R.id.lv_snapshot_list);
		FleetSession.await(() -> rows.getAdapter().getCount() == snapshotCount());

		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity preview = FleetSession.open(FleetSession.next());
		FleetSession.await(() -> SignedIn.texts(preview.getWindow().getDecorView()).contains("VXA1000001"));

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
		((SnapshotAdapter) rows.getAdapter()).getActionMode().getMenu().performIdentifierAction(R.id.menu_edit_description, 0);
		SignedIn.forResult(screen, edit -> {
			((TextView) edit.findViewById(R.id.edit_text_description)).setText("Front panel");
			edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
			FleetSession.await(edit::isFinishing);
		});
		assertEquals("Front panel", SignedIn.find(server, "devices", "deviceId", "d1").getAsJsonArray("snapshots").get(0).getAsJsonObject().get("description").getAsString());
	}

	@Test
	public void retrieveNowAndUsbLogAddSnapshots() throws Exception {
		Activity screen = snapshots();
		ListView rows = screen.findViewById(R.id.lv_snapshot_list);
		int before = snapshotCount();
		FleetSession.await(() -> rows.getAdapter().getCount() == before);

		screen.findViewById(R.id.fab).performClick();
		int types = server.state().getAsJsonObject("snapshotSetting").getAsJsonArray("snapshotType").size();
		FleetSession.await(() -> rows.getAdapter().getCount() == before + types);

		list(screen).onOptionsItemSelected(new RoboMenuItem(R.id.menu_on_demand_usb));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String completed = SnapshotHelper.getTaskStatusLabel(screen, 3);
		FleetSession.await(() -> SignedIn.texts(screen.getWindow().getDecorView()).contains(completed));
		assertEquals(before + types + 1, snapshotCount());
	}

	@Test
	public void retrievalSettingsAndDailyRetrievalAreSaved() throws Exception {
		Activity screen = snapshots();
		list(screen).onOptionsItemSelected(new RoboMenuItem(R.id.menu_retrieved_setting));
		Activity settings = FleetSession.open(FleetSession.next());
		ListView types = settings.findViewById(R.id.id_lv_snapshot_settings);
		FleetSession.await(() -> types.getAdapter() != null && types.getAdapter().getCount() > 2);
		types.performItemClick(types.getAdapter().getView(2, null, types), 2, 0);
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		FleetSession.await(settings::isFinishing);
		assertEquals(3, server.state().getAsJsonObject("snapshotSetting").getAsJsonArray("snapshotType").size());

		list(screen).onOptionsItemSelected(new RoboMenuItem(R.id.menu_automated_setting));
		Activity daily = FleetSession.open(FleetSession.next());
		FleetSession.await(((android.widget.CompoundButton) daily.findViewById(R.id.switch_daily))::isChecked);
		daily.findViewById(R.id.switch_daily).performClick();
		daily.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		FleetSession.await(daily::isFinishing);
		JsonObject automated = SignedIn.find(server, "devices", "deviceId", "d1").getAsJsonObject("automated");
		assertFalse(automated.get("retrieveDaily").getAsBoolean());
	}
}
