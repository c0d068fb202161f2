package com.galmerio.kfs.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.data.model.SessionInfo;
import com.galmerio.kfs.database.*;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.stub.printer.PrinterStandIn;
import com.galmerio.kfs.stub.server.StandInServer;
import com.galmerio.kfs.ui.screens.ImageSaveScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.ui.screens.RenameImageScreen;
import com.galmerio.kfs.ui.screens.SnapshotSettingsActivity;
import com.galmerio.kfs.util.AppPreferences;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The agent's world for the job tests: fresh singletons, the stand-in server with the agent signed in, the printer. */
final class AgentJobSupport {
	static final BlockingQueue<NetworkEvent> events = new LinkedBlockingQueue<>();
	static StandInServer server;
	static PrinterStandIn printer;

	static Application start() throws Exception {
		for (Class<?> c : new Class<?>[] {KeyDatabase.class, ConnectionDataDatabase.class, UserStore.class, AgentDatabase.class,
				MfpDeviceHandler.class, QueueDataStore.class, SubmissionLogHandler.class, TaskStore.class, AccessLogger.class,
				NsdStore.class, SnapshotSettings.class, ApkUpdateFinder.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(AppState.requiredPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppState.appContext = app;
		AppState.transferService = null;
		if (System.getProperty("kfs.androidHttp") == null) {
			System.setProperty("kfs.androidHttp", "on");
			URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
		}
		server = StandInServer.start();
		events.clear();
		HttpInternalService.setNetConnectionListener(events::add);
		// The agent login screen's fields (server URL, user, password, access code), then what event 101 stores.
		AppState.username = server.baseUrl();
		AppState.password = "admin";
		AppState.authToken = "Admin2024x";
		AppState.filePath = "HQ1000";
		SessionHelper.authenticatePassword(app);
		AppState.deviceId = events.poll(20, TimeUnit.SECONDS).getMessage();
		AppPreferences.setAccessToken(app, AppState.deviceId);
		SessionHelper.registerAgent(AppState.deviceId, app);
		events.poll(20, TimeUnit.SECONDS);
		AppPreferences.setFirstBoot(app, false);
		return app;
	}

	static void stop() {
		server.stop();
		if (printer != null) {
			printer.stop();
			printer = null;
		}
	}

	/** Starts the printer stand-in as WiFiDiscoveryService leaves it found, and reads its device info into the list. */
	static BugReport printer() throws Exception {
		printer = new PrinterStandIn("stubs/data/printer");
		SessionInfo service = new SessionInfo();
		service.setUrl("Galmerio MFP 4000ci");
		service.setToken("_tdrsservices._tcp.");
		service.setName("127.0.0.1");
		service.setTimeZone(printer.startHttps(0));
		service.setDescription("/deviceservices/kdc/tdrsservice/command");
		NsdStore.getInstance(AppState.appContext).saveNsdService(service);
		AppPreferences.saveWifiCredentials(AppState.appContext, "admin", "admin00");
		BlockingQueue<DeviceEvent> found = new LinkedBlockingQueue<>();
		DeviceManager.setDeviceEventListener(found::add);
		new DeviceManager(AppState.appContext).getDeviceInfo(null, 1);
		BugReport device = (BugReport) found.poll(30, TimeUnit.SECONDS).getData();
		MfpDeviceHandler.getInstance(AppState.appContext).saveDevice(device);
		return device;
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return build(screen, intent).get();
	}

	static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		if (screen == ImageSaveScreen.class || screen == RenameImageScreen.class || screen == SnapshotSettingsActivity.class) {
			// they use the window's action bar, which the manifest's NoActionBar AppTheme does not give them (reported)
			controller.get().setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		}
		controller.setup();
		idle();
		return controller;
	}

	/** The agent's main screen, with what its device list starts on its own set aside. */
	static ActivityController<NavDrawerMainActivity> agent() {
		ActivityController<NavDrawerMainActivity> main = build(NavDrawerMainActivity.class, null);
		while (shadowOf(main.get()).getNextStartedActivity() != null) {
			// e.g. the discovery screens
		}
		return main;
	}

	static void drawer(NavDrawerMainActivity main, int item) {
		NavigationView drawer = main.findViewById(R.id.nav_view);
		main.onNavigationItemSelected(drawer.getMenu().findItem(item));
		idle();
	}

	/** Opens the activity the app started last (or fails). */
	static Activity next(Activity from) {
		return nextController(from).get();
	}

	static ActivityController<? extends Activity> nextController(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		try {
			return build(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock in step, while worker threads run, until the condition holds (at most 30 s). */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
