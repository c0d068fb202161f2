package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.client.SignedIn;
import com.galmerio.kfs.comm.network.DownloadService;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.ConfigureSettingsScreen;
import com.galmerio.kfs.ui.screens.CreateFirmwareTaskScreen;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;
import com.galmerio.kfs.ui.screens.DownloadManagerScreen;
import com.galmerio.kfs.ui.screens.FirmwarePackagesScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.ui.screens.SplashScreen;
import com.galmerio.kfs.ui.screens.TaskViewScreen;
import com.galmerio.kfs.util.AppPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/** Firmware catalogue and download, direct and remote firmware upgrade, app update. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends AgentScreens {
	@Before
	public void signIn() throws Exception {
		signedIn("admin", "Admin2024x", "HQ1000");
	}

	/**
	 * Direct: the stand-in's package for the printer, chosen in the FW list (SELECT_MODE, "Next"), is sent over WiFi and
	 * TaskViewScreen follows the upgrade; pulled down, the task list compares the printer's versions with the package's:
	 * success for a newer package, failure for an older one, which the printer does not take.
	 */
	@Test
	public void directUpgradeSendsPackageAndFollowsStatus() throws Exception {
		printer();
		DeviceDetailsScreen details = DeviceDetailsTest.openDetails(); // the printer's row in the device list
		NavDrawerMainActivity main = agent().get();
		File folder = new File(ConfigureSettingsScreen.getInternalDownloadFolder(app));
		folder.mkdirs();
		for (String[] run : new String[][] {{"fw-400", "2.2.0", "803"}, {"fw-209", "2.0.9", "804"}}) {
			server.state().getAsJsonArray("packages").add(JsonParser.parseString("{id:'" + run[0] + "',type:'DEVICE_FIRMWARE',"
					+ "model:'Galmerio MFP 4000ci',version:'" + run[1] + "',size:3000,releaseType:'OFFICIAL',publisher:'Galmerio',"
					+ "description:'MFP',created:'2026-12-01',targets:['MFP_4000ci'],components:{MAIN:'" + run[1] + "'}}"));
			try (InputStream in = new URL(server.baseUrl() + "files/package/" + run[0] + ".zip").openStream()) { // downloaded as from the catalogue
				Files.write(new File(folder, run[0] + ".zip").toPath(), in.readAllBytes());
			}
			details.findViewById(R.id.fab).performClick(); // add task, "direct firmware upgrade"
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
			Activity list = next(details);
			ListView packages = list.findViewById(R.id.firmwarePackagesListView);
			assertTrue(waitFor(() -> packages.getAdapter() != null && packages.getAdapter().getCount() == folder.list().length));
			for (int row = 0; row < packages.getCount(); row++) {
				if (((ClientInfo) packages.getAdapter().getItem(row)).getDisplayName().equals(run[1])) {
					packages.performItemClick(null, row, 0);
				}
			}
			shadowOf(list).clickMenuItem(R.id.fwPackagesNext);
			Activity create = next(list);
			create.findViewById(R.id.create_direct_firmware_task_screen_start).performClick();
			assertTrue(waitFor(() -> shadowOf(create).peekNextStartedActivity() != null));

			assertTrue(next(create) instanceof TaskViewScreen);
			assertTrue(waitFor(() -> TaskViewScreen.task.getStatusCode() == 802)); // written
			assertEquals(FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE, TaskViewScreen.task.getUpgradeMode());
			assertEquals(run[1], TaskViewScreen.task.getSourcePath());
		}
		// One pull follows both unfinished tasks, each with the printer's own reply
		drawer(main, R.id.nav_task_list);
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(main.getSupportFragmentManager().findFragmentById(R.id.frame_container)
				.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.swipeRefresh))).onRefresh();
		assertTrue(waitFor(() -> TaskStore.getInstance(app).getDirectAndMaintenanceTasks().get(0).getStatusCode() == 803
				&& TaskStore.getInstance(app).getDirectAndMaintenanceTasks().get(1).getStatusCode() == 804));
	}

	/** Remote (with an expired session): DeviceDetailsScreen's "FW upgrade" lists the server's packages for the model, creates the task and follows it. */
	@Test
	public void remoteUpgradeCreatesServerTaskAndFollowsIt() throws Exception {
		BugReport device = printer();
		server.state().getAsJsonArray("devices").add(JsonParser.parseString("{deviceId:'DEV-VX10000001',detail:{}}"));
		server.state().getAsJsonArray("packages").add(JsonParser.parseString("{id:'fw-400',type:'DEVICE_FIRMWARE',"
				+ "model:'" + device.getDeviceModel() + "',version:'2.2.0',size:100,releaseType:'OFFICIAL',publisher:'Galmerio',"
				+ "description:'MFP 2.2',created:'2026-12-01',targets:['MFP_4000ci']}"));
		DeviceDetailsScreen details = DeviceDetailsTest.openDetails(); // the printer's row, add task, "firmware upgrade"
		details.findViewById(R.id.fab).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Activity create = open(CreateFirmwareTaskScreen.class, started(CreateFirmwareTaskScreen.class));
		ListView packages = create.findViewById(R.id.create_firmware_task_screen_packages);
		assertTrue(waitFor(() -> packages.getAdapter() != null));
		assertEquals(1, packages.getAdapter().getCount());
		server.expireTokens(); // the session lapses while the user chooses: one refresh, then the task is created
		create.findViewById(R.id.create_firmware_task_screen_create).performClick();
		assertTrue(waitFor(() -> shadowOf(create).peekNextStartedActivity() != null));

		ActivityController<? extends Activity> view = nextController(create);
		assertEquals(FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE, TaskViewScreen.task.getUpgradeMode());
		String request = server.received().stream().filter(r -> r.path().startsWith("/api/task/"))
				.map(r -> new String(r.body(), StandardCharsets.UTF_8)).findFirst().get();
		assertTrue(request, request.replaceAll("\\s", "").contains("<month>12</month><day>1</day>")); // the package's date
		for (int poll = 0; poll < 2; poll++) { // the user comes back to the screen: each resume asks api/task/{id}
			waitFor(() -> !Dialog.progressWaitDialogIsShowing());
			view.pause().resume();
		}
		assertTrue(waitFor(() -> TaskViewScreen.task.isFinished()));
		assertTrue(server.state().toString().contains("\"firmwarePackageVersion\":\"2.2.0\""));
	}

	/**
	 * The FW packages drawer's FAB lists the server's official packages; "download all" runs DownloadService; the
	 * drawer then lists the downloaded ones, which the catalogue no longer offers; the details of a package show its description.
	 */
	@Test
	public void catalogueIsListedAndDownloaded() throws Exception {
		ActivityController<NavDrawerMainActivity> controller = agent();
		NavDrawerMainActivity main = controller.get();
		drawer(main, R.id.nav_fw_package_list);
		main.onFabClick(null);
		Activity select = next(main);
		ListView list = select.findViewById(R.id.newSelectPackageListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("Main firmware 2.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDescription)).getText().toString());

		server.state().getAsJsonArray("packages").remove(0); // fw-200 is withdrawn before the download
		shadowOf(select).clickMenuItem(R.id.newSelectPackageDownloadAllPackages);
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // the phone has room
		Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		File folder = new File(AppPreferences.getFwDownloadFolder(app));
		assertTrue(waitFor(() -> String.format(app.getString(R.string.NOTIFICATION_FAILED_TO_DOWNLOAD_FILES), 1).equals(DownloadService.mText)));
		assertEquals(2500, new File(folder, "fw-150.zip").length());
		assertEquals(3500, new File(folder, "fw-210.zip").length());
		assertFalse(new File(folder, "fw-200.zip").exists() || new File(folder, "fw-200.zip.tmp").exists());

		controller.pause().resume(); // back in the FW packages list: both are local packages now, with their details
		ListView local = main.findViewById(R.id.firmwarePackagesListView);
		assertTrue(waitFor(() -> local.getAdapter().getCount() == 2));
		local.performItemClick(null, 0, 0);
		idle();
		assertEquals("Main firmware 2.1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDescription)).getText().toString());
		main.onFabClick(null); // and the catalogue offers neither again
		next(main);
		dialog(app.getString(R.string.ALL_PACKAGES_DOWNLOADED));
	}

	/** The splash asks for newer agent packages; the newest is downloaded, its notification offers it and starts the installer. */
	@Test
	public void newerAppPackageIsDownloadedAndInstalled() throws Exception {
		JsonObject agent = SignedIn.find(server, "packages", "id", "ma-910");
		agent.addProperty("version", DeviceInfo.getAppVersion(app)); // only the current version: no download
		splash();
		assertNull(shadowOf(app).peekNextStartedService());

		agent.addProperty("version", "9.9.0");
		JsonObject newest = agent.deepCopy();
		newest.addProperty("id", "ma-9100");
		newest.addProperty("version", "9.10.0");
		server.state().getAsJsonArray("packages").add(newest);
		splash();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // the phone has room
		Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(waitFor(() -> app.getString(R.string.DOWNLOAD_COMPLETE).equals(DownloadService.mText)));
		File apk = new File(AppPreferences.getMobDownloadFolder(app), "ma-9100.apk");
		assertEquals(4000, apk.length());

		ShadowPackageManager pm = shadowOf(app.getPackageManager()); // the host reads the archive
		PackageInfo self = pm.getInternalMutablePackageInfo(app.getPackageName());
		self.signatures = new Signature[] {new Signature("0102")};
		PackageInfo update = new PackageInfo();
		update.versionName = "9.10.0";
		update.signatures = self.signatures;
		update.applicationInfo = new ApplicationInfo();
		update.applicationInfo.metaData = new Bundle();
		update.applicationInfo.metaData.putString("client", "OFFICIAL");
		pm.setPackageArchiveInfo(apk.getPath(), update);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Activity screen = open(DownloadManagerScreen.class, shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent());
		confirm(app.getString(R.string.UPGRADE_APP_UPGRADE_CONFIRMATION));
		idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(screen.isFinishing());
	}

	/** The agent's splash, as the agent opens it on first boot, run to its end. */
	private static void splash() throws Exception {
		AppPreferences.setFirstBoot(app, true);
		openAgent();
		Activity splash = launch(SplashScreen.class, started(SplashScreen.class));
		assertTrue(waitFor(splash::isFinishing));
	}
}
