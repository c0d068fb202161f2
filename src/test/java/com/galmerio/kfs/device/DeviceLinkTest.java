package com.galmerio.kfs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.data.model.SessionInfo;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.stub.printer.PrinterStandIn;
import com.galmerio.kfs.util.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A WiFi (NSD) printer found and read through DeviceManager, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

	private final BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<DeviceEvent>();
	private PrinterStandIn printer;
	private Context context;
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppState.appContext = context;
		for (Class<?> store : new Class<?>[] { NsdStore.class, MfpDeviceHandler.class }) {
			java.lang.reflect.Field instance = store.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		printer = new PrinterStandIn("stubs/data/printer");
		// What WiFiDiscoveryService stores once NSD has resolved the printer's service.
		SessionInfo service = new SessionInfo();
		service.setUrl("Galmerio MFP 4000ci");
		service.setToken("_tdrsservices._tcp.");
		service.setName("127.0.0.1");
		service.setTimeZone(printer.startHttps(Integer.getInteger("printer.port", 0)));
		service.setDescription("/deviceservices/kdc/tdrsservice/command");
		NsdStore.getInstance(context).saveNsdService(service);
		AppPreferences.saveWifiCredentials(context, "admin", "admin00");
		manager = new DeviceManager(context);
		DeviceManager.setInstance(manager);
		DeviceManager.setDeviceEventListener(events::add);
	}

	@After
	public void tearDown() {
		printer.stop();
	}

	private DeviceEvent next(int code) throws InterruptedException {
		DeviceEvent event = events.poll(30, TimeUnit.SECONDS);
		assertEquals(code, event.getCode());
		return event;
	}

	private BugReport findPrinter() throws InterruptedException {
		manager.getDeviceInfo(null, 1);
		DeviceEvent found = next(101);
		assertEquals(1000, found.getValue());
		BugReport device = (BugReport) found.getData();
		MfpDeviceHandler.getInstance(context).saveDevice(device);
		return device;
	}

	@Test
	public void findsPrinterAndReadsInfoCountersAndConsumables() throws Exception {
		BugReport device = findPrinter();
		assertEquals("VX10000001", device.getUserName());
		assertEquals(BugReport.ConnectionType.WIFI, device.getConnectionType());
		assertEquals("MFP_4000ci", XmlMessageCodec.getProductAbsoluteName(device));
		assertEquals("DEV-VX10000001", XmlMessageCodec.getDeviceId(device));
		assertEquals(1, MfpDeviceHandler.getInstance(context).getAllDevices().size());

		manager.getConnectionAndRegistrationStatus(device, 1);
		DeviceEvent status = next(103);
		assertEquals(1000, status.getValue());
		assertFalse(((BugReport) status.getData()).isAttachScreenshot());

		manager.getCounters(device, 1);
		assertEquals(1000, next(116).getValue());
		String counters = new String(Files.readAllBytes(new File(
				FileHandler.buildXmlPath(context, "VX10000001", "counters")).toPath()), "UTF-8");
		assertTrue(counters.contains("<counter>12000</counter>"));
		manager.getCounters(device, 1);
		assertEquals(1005, next(116).getValue());

		manager.getConsumables(device, 1);
		assertEquals(1000, next(115).getValue());
		String consumables = new String(Files.readAllBytes(new File(
				FileHandler.buildXmlPath(context, "VX10000001", "consumables")).toPath()), "UTF-8");
		assertTrue(consumables.contains("<type>CONTAINER_BLACK</type><name>TK-BLACK</name><status><level>80</level>"));
	}

	@Test
	public void busyPrinterAndLostLinkAreReported() throws Exception {
		BugReport device = findPrinter();

		manager.startFirmwareUpgrade(device);
		assertEquals(1000, next(107).getValue());
		manager.getDeviceInfo(device, 2);
		assertEquals(1003, next(101).getValue());

		printer.stop();
		manager.getDeviceInfo(device, 3);
		assertEquals(1001, next(101).getValue());
	}
}
