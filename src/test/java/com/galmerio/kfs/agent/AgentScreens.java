package com.galmerio.kfs.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.device.bluetooth.BluetoothSppConnection;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.core.CoreTestSupport;
import com.galmerio.kfs.data.model.SessionInfo;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.stub.printer.PrinterStandIn;
import com.galmerio.kfs.stub.server.StandInServer;
import com.galmerio.kfs.ui.screens.DeviceListScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.util.AppPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared set-up of the agent job tests: fresh app statics, the stand-in server and printer, screen helpers. */
public class AgentScreens {
	static final BlockingQueue<NetworkEvent> events = CoreTestSupport.events;
	static StandInServer server;
	static PrinterStandIn printer;
	static Application app;

	/** For the job tests that extend this: fresh statics and the stand-in server for each test. */
	@Before
	public void startAgent() throws Exception {
		start();
	}

	@After
	public void stopAgent() throws Exception {
		stop();
	}

	/** Resets the app singletons (they outlive a Robolectric test), grants the permissions, starts the stand-in server. */
	static Application start() throws Exception {
		app = (Application) CoreTestSupport.start();
		for (String c : new String[] {"database.NsdStore", "database.ProxySettingsStore", "database.SnapshotSettings", "database.ApkUpdateFinder",
				"database.PasswordPolicyHandler", "app.state.MainScreenController", "ui.screens.DeviceListScreen", "ui.components.SavingMonitor", "ui.components.SendingMonitor"}) {
			Field f = Class.forName("com.galmerio.kfs." + c).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(AppState.requiredPermissions);
		AppState.deviceId = "";
		AppState.lastItem = null;
		AppState.recordList.clear();
		AppState.completedItems.clear();
		AppState.defaultEnabled = true;
		AppState.firstRun = false;
		AppState.currentDialog = null;
		com.galmerio.kfs.ui.screens.TaskViewScreen.task = null;
		com.galmerio.kfs.ui.screens.TaskViewScreen.isPOlling = false;
		com.galmerio.kfs.report.send.ReportQueue.sendInProgress = false;
		CoreTestSupport.useAndroidHttp();
		// Robolectric's fake media store refuses to delete rows it never had; the phone's answers "0 rows"
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new EmptyMediaStore());
		server = StandInServer.start();
		return app;
	}

	static final class EmptyMediaStore extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(android.net.Uri u) { return null; }
		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return u; }
		public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Statics that keep a store of a finished test (other test classes run in the same JVM after these). */
	private static void reset() throws Exception {
		for (String[] f : new String[][] {{"report.send.ReportSender", "database"}, {"comm.network.HttpInternalService", "passwordPolicy"}}) {
			Field field = Class.forName("com.galmerio.kfs." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		AppState.transferService = null;
	}

	static void stop() throws Exception {
		if (AppState.transferService != null) {
			AppState.transferService.join(30000);
		}
		reset();
		if (printer != null) {
			printer.stop();
			printer = null;
		}
		server.stop();
	}

	/** Signs the agent in at the stand-in (token stored) and registers it, as the login screen's chain does; not first boot. */
	static void signedIn(String user, String password, String code) throws Exception {
		events.clear();
		HttpInternalService.setNetConnectionListener(events::add);
		AppState.deviceId = CoreTestSupport.signIn(server.baseUrl(), user, password, code).getMessage();
		AppPreferences.setAccessToken(AppState.appContext, AppState.deviceId);
		SessionHelper.registerAgent(AppState.deviceId, AppState.appContext);
		CoreTestSupport.next();
		AppPreferences.setFirstBoot(AppState.appContext, false);
	}

	/** The printer on WiFi, as WiFiDiscoveryService stores it once NSD has resolved it, with its credentials. */
	static void printerFound() throws Exception {
		printer = new PrinterStandIn("stubs/data/printer");
		SessionInfo service = new SessionInfo();
		service.setUrl("Galmerio MFP 4000ci");
		service.setToken("_tdrsservices._tcp.");
		service.setName("127.0.0.1");
		service.setTimeZone(printer.startHttps(0));
		service.setDescription("/deviceservices/kdc/tdrsservice/command");
		NsdStore.getInstance(AppState.appContext).saveNsdService(service);
		AppPreferences.saveWifiCredentials(AppState.appContext, "admin", "admin00");
	}

	/** The printer found (printerFound()), its device info read into the list. */
	static BugReport printer() throws Exception {
		printerFound();
		BugReport device = DeviceDetailsTest.ask(m -> m.getDeviceInfo(null, 1), 1000);
		MfpDeviceHandler.getInstance(AppState.appContext).saveDevice(device);
		return device;
	}

	/** The agent's main screen with its device list, as the client's Profile row opens it. */
	static NavDrawerMainActivity openAgent() throws Exception {
		NavDrawerMainActivity main = Robolectric.buildActivity(NavDrawerMainActivity.class).setup().get();
		waitUntil(() -> list(main) != null && list(main).isResumed());
		return main;
	}

	static DeviceListScreen list(NavDrawerMainActivity main) {
		return (DeviceListScreen) main.getSupportFragmentManager().findFragmentByTag(NavDrawerMainActivity.FRAGMENT_TAG_DEVICE_LIST_SCREEN);
	}

	/** Idles the main looper while worker threads run, until the condition holds (at most 20 s). */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static void idle(int millis) throws InterruptedException {
		for (int i = 0; i < millis / 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Waits for the next activity the app starts, of the given class. */
	static Intent started(Class<? extends Activity> screen) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitUntil(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
				next[0] = i;
			}
			return next[0] != null;
		});
		return next[0];
	}

	static <T extends Activity> T launch(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle(300);
		return activity;
	}

	/** Waits for a dialog showing a text that contains the given one. */
	static AlertDialog dialog(String text) throws InterruptedException {
		AlertDialog[] found = new AlertDialog[1];
		waitUntil(() -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && d.findViewById(android.R.id.message) != null
						&& ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString().contains(text)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void confirm(String message) throws InterruptedException {
		dialog(message).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A menu item of a screen's toolbar, as the user taps it. */
	static void menu(Activity screen, int item) throws InterruptedException {
		idle(200);
		((android.support.v7.widget.Toolbar) screen.findViewById(com.galmerio.kfs.R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return build(screen, intent).get();
	}

	static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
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

	/** A Bluetooth printer as the host sees it: an imaging-class device with its name. */
	static BluetoothDevice bluetoothPrinter(String address, String name) throws Exception {
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance(address);
		shadowOf(printer).setName(name);
		Constructor<BluetoothClass> imaging = BluetoothClass.class.getDeclaredConstructor(int.class);
		imaging.setAccessible(true);
		shadowOf(printer).setBluetoothClass(imaging.newInstance(BluetoothClass.Device.Major.IMAGING));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return printer;
	}

	/**
	 * Serves the SPP sockets the app opens, as the host would: the printer stand-in at the socket's address answers each
	 * request packet; at an address without one (a printer switched off) the link drops unanswered. Interrupt to stop.
	 */
	static Thread serveBluetooth(Map<String, PrinterStandIn> printers) {
		Thread link = new Thread(() -> {
			BluetoothSocket served = null;
			while (!Thread.interrupted()) {
				BluetoothSppConnection c = BluetoothSppConnection.getInstance();
				if (c == null || c.getSocket() == null || c.getSocket() == served) {
					Thread.yield();
					continue;
				}
				served = c.getSocket();
				PrinterStandIn answering = printers.get(served.getRemoteDevice().getAddress());
				try {
					if (answering == null) {
						shadowOf(served).getInputStreamFeeder().close();
						continue;
					}
					DataInputStream in = new DataInputStream(shadowOf(served).getOutputStreamSink());
					byte[] header = new byte[16];
					in.readFully(header);
					byte[] packet = Arrays.copyOf(header, 16 + ByteBuffer.wrap(header, 12, 4).getInt());
					in.readFully(packet, 16, packet.length - 16);
					shadowOf(served).getInputStreamFeeder().write(answering.handle(packet));
					shadowOf(served).getInputStreamFeeder().flush();
				} catch (IOException e) {
					// the app closed the link
				}
			}
		});
		link.start();
		return link;
	}
}
