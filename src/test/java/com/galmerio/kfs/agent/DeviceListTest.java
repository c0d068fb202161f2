package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.os.ResultReceiver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.galmerio.kfs.comm.device.wifi.WiFiDiscoveryService;
import com.galmerio.kfs.stub.printer.PrinterStandIn;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** The agent's local device list: search, multi-select delete, swipe delete; discovering devices, refreshing them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AgentScreens {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void signIn() throws Exception {
		AgentScreens.signedIn("admin", "Admin2024x", "HQ1000");
	}

	static BugReport device(String serial, String model) {
		BugReport device = new BugReport();
		device.setUserName(serial);
		device.setOsVersion(model);
		MfpDeviceHandler.getInstance(AppState.appContext).saveDevice(device);
		return device;
	}

	private static List<String> shown(ListView list) {
		List<String> serials = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			serials.add(((BugReport) list.getAdapter().getItem(i)).getUserName());
		}
		return serials;
	}

	private static Map<String, BugReport.ConnectionType> connections(ListView list) {
		Map<String, BugReport.ConnectionType> shown = new HashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			BugReport device = (BugReport) list.getAdapter().getItem(i);
			shown.put(device.getUserName(), device.getConnectionType());
		}
		return shown;
	}

	private static void confirm(int message) throws InterruptedException {
		AgentScreens.dialog(AppState.appContext.getString(message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void searchSelectAndDeleteDevices() throws Exception {
		BugReport a = device("VXA1000001", "ECOSYS M5526cdw");
		device("VXA1000002", "ECOSYS P3145dn");
		device("VXA1000003", "ECOSYS M5526cdw");
		FileRecord page = new FileRecord();
		page.setFileName(a.getUserName());
		page.setFileType(1);
		page.setDescription(String.valueOf(System.currentTimeMillis()));
		page.setData("<html>status</html>".getBytes("UTF-8"));
		ReportHandler reports = new ReportHandler(AppState.appContext);
		reports.save(page, a);
		NavDrawerMainActivity main = AgentScreens.openAgent();
		ListView list = (ListView) main.findViewById(R.id.listView);
		AgentScreens.waitUntil(() -> list.getAdapter().getCount() == 3);

		// search by model
		MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchDeviceList);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("p3145", true);
		AgentScreens.waitUntil(() -> shown(list).equals(List.of("VXA1000002")));
		search.collapseActionView();
		AgentScreens.waitUntil(() -> list.getAdapter().getCount() == 3);

		// long press selects, a tap adds a row, the action mode's delete removes both (and their reports)
		int first = shown(list).indexOf("VXA1000001"), third = shown(list).indexOf("VXA1000003");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(first), first, first);
		list.performItemClick(list.getChildAt(third), third, third);
		AgentScreens.idle(200);
		main.getWindow().getDecorView().findViewById(R.id.deleteDevItem).performClick();
		confirm(R.string.DEVICES_DELETE_CONFIRMATION);
		AgentScreens.dialog(AppState.appContext.getString(R.string.DEVICES_DELETE_OK));
		AgentScreens.waitUntil(() -> shown(list).equals(List.of("VXA1000002")));
		assertEquals(1, MfpDeviceHandler.getInstance(main).getAllDevices().size());

		// swipe-delete of the last row
		View row = list.getChildAt(0);
		row.findViewById(R.id.deleteContainer).performClick();
		confirm(R.string.DEVICES_DELETE_CONFIRMATION);
		AgentScreens.waitUntil(() -> list.getAdapter().getCount() == 0);
		assertTrue(MfpDeviceHandler.getInstance(main).getAllDevices().isEmpty());
		assertFalse(reports.hasReports(a));
	}

	/** The host's USB accessory link: openAccessory gives the app a socket served by the printer stand-in in 512-byte frames. */
	@Implements(UsbManager.class)
	public static class UsbHost extends ShadowUsbManager {
		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
			try (ServerSocketChannel port = ServerSocketChannel.open()) {
				port.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				SocketChannel app = SocketChannel.open(port.getLocalAddress());
				SocketChannel usb = port.accept();
				Thread link = new Thread(() -> AgentScreens.printer.serve(Channels.newInputStream(usb), Channels.newOutputStream(usb), 512));
				link.setDaemon(true);
				link.start();
				Field fd = app.getClass().getDeclaredField("fd");
				fd.setAccessible(true);
				return new ParcelFileDescriptor((FileDescriptor) fd.get(app));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Over USB: the printer attached as an accessory is read, listed, and its consumables and counters uploaded. */
	@Test
	@Config(shadows = UsbHost.class)
	public void attachedUsbPrinterIsReadAndListed() throws Exception {
		AgentScreens.printer = new PrinterStandIn("stubs/data/printer");
		server.state().getAsJsonArray("devices").add(JsonParser.parseString("{deviceId:'DEV-VX10000001',detail:{}}"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
		UsbAccessory accessory = new UsbAccessory("Galmerio", "Remote Services", "Galmerio MFP 4000ci", "1.2", "", "VX10000001");
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).setAttachedUsbAccessory(accessory);
		shadowOf(usb).grantPermission(accessory);
		Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
		NavDrawerMainActivity main = Robolectric.buildActivity(NavDrawerMainActivity.class, attached).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView);
		AgentScreens.waitUntil(() -> shown(list).equals(List.of("VX10000001")));
		assertEquals("Galmerio MFP 4000ci", ((TextView) list.getChildAt(0).findViewById(R.id.deviceModel)).getText().toString());
		assertEquals(BugReport.ConnectionType.USB, MfpDeviceHandler.getInstance(main).getDeviceBySerial("VX10000001").getConnectionType());
		AgentScreens.waitUntil(() -> server.received().size() == 2);
		assertEquals("/api/devices/DEV-VX10000001/consumable?data=stored", server.received().get(0).path());
		assertTrue(new String(server.received().get(0).body(), "UTF-8").contains("<type>CONTAINER_BLACK</type><name>TK-BLACK</name><status><level>80</level>"));
		assertTrue(new String(server.received().get(1).body(), "UTF-8").contains("<counter>12000</counter>"));
	}

	/** The device list pulled down (swipe to refresh). */
	private static NavDrawerMainActivity pullToRefresh() throws Exception {
		NavDrawerMainActivity main = AgentScreens.openAgent();
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.swipeRefresh))).onRefresh();
		return main;
	}

	/** The started WiFiDiscoveryService run as Android would run it. */
	private static Intent runService(String activity) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(activity, intent.getStringExtra("activity"));
		Robolectric.buildIntentService(WiFiDiscoveryService.class, intent).create().handleIntent();
		return intent;
	}

	/** Over WiFi Direct: pull to refresh, NSD finds the printer, the user gives its credentials, it is listed. */
	@Test
	public void printerFoundOverWiFiIsAdded() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("DIRECT-4000ci");
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.254.10"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		NavDrawerMainActivity main = pullToRefresh();

		// NSD has no Robolectric counterpart: what the service does once it resolves the printer's service
		ResultReceiver receiver = runService("start discovery").getParcelableExtra("receiver");
		AgentScreens.printerFound();
		AppPreferences.saveWifiCredentials(main, "", "");
		receiver.send(1006, new Bundle());
		AgentScreens.idle(300);
		AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) auth.findViewById(R.id.txtUsernameValue)).setText("admin");
		((EditText) auth.findViewById(R.id.txtPasswordValue)).setText("admin00");
		auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService("authenticate device");
		ListView list = (ListView) main.findViewById(R.id.listView);
		AgentScreens.waitUntil(() -> shown(list).equals(List.of("VX10000001")));
		assertEquals(BugReport.ConnectionType.WIFI, MfpDeviceHandler.getInstance(main).getDeviceBySerial("VX10000001").getConnectionType());
	}

	/**
	 * A refresh with one printer off: of three listed printers (two paired over Bluetooth, one on WiFi) the first
	 * paired one is off; the other two are read through their links (SPP socket, HTTPS) and listed with their connection.
	 */
	@Test
	public void refreshWithOnePrinterOffListsTheOthers() throws Exception {
		Path second = folder.getRoot().toPath(); // a second printer: the stand-in's data with another serial
		for (File f : new File("stubs/data/printer").listFiles()) {
			Files.copy(f.toPath(), second.resolve(f.getName()));
		}
		Files.writeString(second.resolve("printer.properties"), Files.readString(second.resolve("printer.properties")).replace("VX10000001", "VX10000002"));
		AgentScreens.printerFound();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(
				AgentScreens.bluetoothPrinter("00:17:C8:00:00:03", "MFP_VX10000003"), AgentScreens.bluetoothPrinter("00:17:C8:00:00:02", "MFP_VX10000002"))));
		for (String serial : List.of("VX10000003", "VX10000002", "VX10000001")) {
			BugReport listed = device(serial, "Galmerio MFP 4000ci");
			listed.setConnectionType(serial.endsWith("1") ? BugReport.ConnectionType.WIFI : BugReport.ConnectionType.BT);
			MfpDeviceHandler.getInstance(AppState.appContext).saveDevice(listed);
		}
		Thread link = AgentScreens.serveBluetooth(Map.of("00:17:C8:00:00:02", new PrinterStandIn(second.toString())));
		try {
			ListView list = (ListView) pullToRefresh().findViewById(R.id.listView);
			AgentScreens.waitUntil(() -> connections(list).equals(Map.of("VX10000001", BugReport.ConnectionType.WIFI,
					"VX10000002", BugReport.ConnectionType.BT, "VX10000003", BugReport.ConnectionType.NONE)));
		} finally {
			link.interrupt();
		}
	}
}
