package com.galmerio.kfs.comm.device;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Base64;

import com.galmerio.kfs.accounting.MaintenanceXmlParser;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.comm.device.bluetooth.BluetoothSppConnection;
import com.galmerio.kfs.comm.device.bluetooth.SppTransaction;
import com.galmerio.kfs.comm.device.event.DeviceCommand;
import com.galmerio.kfs.comm.device.event.DeviceCommand.CommandType;
import com.galmerio.kfs.comm.device.event.DeviceCommandListener;
import com.galmerio.kfs.comm.device.packet.Packet;
import com.galmerio.kfs.comm.device.usb.UsbAccessoryDevice;
import com.galmerio.kfs.comm.device.usb.UsbConnection;
import com.galmerio.kfs.comm.device.usb.UsbConnector;
import com.galmerio.kfs.comm.device.usb.UsbTransaction;
import com.galmerio.kfs.comm.device.wifi.WiFiConnection;
import com.galmerio.kfs.comm.device.wifi.WiFiTransaction;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.BugReport.ConnectionType;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.SessionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

/**
 * Runs one printer command over the device's link (USB accessory, Bluetooth SPP or WiFi HTTPS)
 * and reports the outcome to its listener as a DeviceCommand. Each request and reply is a Packet:
 * type 0x0101 + CommandType ordinal (reply type | 0x8000), sender 1 (agent) / 2 (device), the
 * request flags, the reply status in sessionId (0 ok, 2 busy, 4 unsupported, 18 error), the
 * 16-bit sum of the body as checksum, and an XML body.
 */
public class DeviceCommandThread extends Thread {

	private static final long TIMEOUT = 15000;
	private static final int STATUS_OK = 0;
	private static final int STATUS_BUSY = 2;
	private static final int STATUS_UNSUPPORTED = 4;

	private final Context context;
	private final int requestId;
	private final CommandType type;
	private BugReport device;
	private UsbAccessoryDevice usbDevice;
	private final boolean flag;
	private DeviceCommandListener listener;
	private Vector<FileRecord> snapshots = new Vector<FileRecord>();
	private String fwFilePath;
	private int requestFlags;
	private byte[] payload;

	/* REGISTER_DEVICE arguments of XmlMessageCodec.buildAgentConnectivityRequest */
	private String serverUrl;
	private SeparatedPair credentials;
	private SessionInfo proxy;
	private String description;
	private BugReport.AccessLevel connectionMode = BugReport.AccessLevel.NONE;

	private MaintenanceRequest2 maintenanceTemplate;
	private MaintenanceRequest2 maintenanceModeSettings;
	private boolean done;

	public DeviceCommandThread(Context ctx, int requestId, CommandType type, BugReport device,
			UsbAccessoryDevice usbDevice, boolean flag) {
		this.context = ctx;
		this.requestId = requestId;
		this.type = type;
		this.device = device;
		this.usbDevice = usbDevice;
		this.flag = flag;
	}

	public void setListener(DeviceCommandListener listener) {
		this.listener = listener;
	}

	public DeviceCommandListener getListener() {
		return listener;
	}

	public void setUsbDevice(UsbAccessoryDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	public void setSnapshots(Vector<FileRecord> snapshots) {
		this.snapshots = snapshots;
	}

	public void setFwFilePath(String path) {
		this.fwFilePath = path;
	}

	public void setRequestFlags(int flags) {
		this.requestFlags = flags;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setEncryptionKey(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setCipherSettings(SeparatedPair credentials) {
		this.credentials = credentials;
	}

	public void setKeyParams(SessionInfo proxy) {
		this.proxy = proxy;
	}

	public void setDeviceAddress(String description) {
		this.description = description;
	}

	public void setDeviceChannel(BugReport.AccessLevel mode) {
		this.connectionMode = mode;
	}

	/**
	 * Runs the command on the calling thread when it has not run yet.
	 */
	public Object getMaintenanceTemplate() {
		if (!done) {
			run();
		}
		return maintenanceTemplate;
	}

	public Object getMaintenanceModeSettings() {
		if (!done) {
			run();
		}
		return maintenanceModeSettings;
	}

	@Override
	public void run() {
		done = true;
		DeviceCommand result;
		try {
			result = execute();
		} catch (Exception e) {
			AccessLogger.getInstance().logDevice(type + ": " + e, "ERROR: ");
			result = type == CommandType.GET_SNAPSHOT
					? new DeviceCommand(type, -1, snapshots) : new DeviceCommand(type, -3, device);
		}
		if (result != null && listener != null) {
			listener.onCommandResult(result);
		}
	}

	private DeviceCommand execute() throws IOException {
		switch (type) {
		case GET_DEVICE_INFO:
			return readDeviceInfo();
		case GET_SNAPSHOT:
			readSnapshots();
			return null;
		case SEND_FW_FILE:
			return simple(transact(FileHandler.readFile(context, fwFilePath)));
		case START_FW_UPGRADE:
			return simple(transact(xml("firmware_upgrade", "action", "START")));
		case SET_REMOTE_SERVICES_STATUS:
			// the listeners read the requested flag (true = disable) back as the payload
			return new DeviceCommand(type, simple(transact(xml("remote_services", "status", flag ? "OFF" : "ON"))).getResultCode(), Boolean.valueOf(flag));
		case GET_CONN_AND_REG_STAT:
			return registration(transact(null));
		case SET_REGISTRATION_STATUS:
			return registration(transact(xml("registration_status", "status", "REGISTERED")));
		case REGISTER_DEVICE:
			return registration(transact(XmlMessageCodec.buildAgentConnectivityRequest(
					serverUrl, credentials, proxy, description, connectionMode)));
		case GET_CONSUMABLES:
			return storeFile(transact(null), "consumables", 1);
		case GET_COUNTERS:
			return storeFile(transact(null), "counters", 2);
		default:
			return maintenance(transact(payload));
		}
	}

	private DeviceCommand readDeviceInfo() throws IOException {
		Packet reply = transact(null);
		if (reply.getSessionId() != STATUS_OK) {
			return status(reply);
		}
		Vector<XmlElement> nodes = parse(reply);
		BugReport info = device == null ? new BugReport() : device.copy();
		info.setUserName(textOf(nodes, "serial_number"));
		info.setDeviceModel(textOf(nodes, "model"));
		info.setOsVersion(textOf(nodes, "model"));
		info.setAppVersion(textOf(nodes, "absolute_name"));
		info.setConnectionType(link());
		if (info.getTitle().equals("")) {
			info.setTitle(textOf(nodes, "model"));
		}
		if (info.getDescription().equals("")) {
			Map<String, String> nsd = NsdStore.getInstance(context).getConnectionInfo();
			info.setDescription(link() == ConnectionType.WIFI && nsd != null
					? nsd.get("SERVICE_NAME") : info.getUserName());
		}
		info.setAnonymous(true);
		info.setAttachment(reply.getBody());
		return new DeviceCommand(type, 0, info);
	}

	private void readSnapshots() throws IOException {
		ReportHandler handler = new ReportHandler(context);
		for (FileRecord record : snapshots) {
			byte[] request = xml("snapshot_request", "type", ReportHandler.reportTypeName(record.getFileType()));
			Packet reply = transact(request);
			int code = reply.getSessionId() == STATUS_BUSY ? -2 : reply.getSessionId();
			if (code == STATUS_OK) {
				Vector<String> values = XmlMessageCodec.getFirstTwoChildValues(parse(reply));
				record.setMimeType(values.firstElement());
				record.setDescription(String.valueOf(System.currentTimeMillis()));
				record.setData(Base64.decode(values.lastElement(), Base64.DEFAULT));
				handler.save(record, device);
				handler.saveQuery(record);
			}
			listener.onCommandResult(new DeviceCommand(type, code, code == -2 ? null : record));
			if (code == -2) {
				return;
			}
		}
	}

	private DeviceCommand registration(Packet reply) {
		if (reply.getSessionId() != STATUS_OK) {
			return status(reply);
		}
		String state = XmlMessageCodec.getFirstChildValue(parse(reply));
		BugReport info = device.copy();
		info.setAttachScreenshot(state.equals("REGISTERED"));
		info.setAnonymous(true);
		if (type == CommandType.REGISTER_DEVICE && !info.isAttachScreenshot()) {
			return new DeviceCommand(type, 1001, info);
		}
		return new DeviceCommand(type, 0, info);
	}

	/**
	 * Saves the reply body as KFS/serial/name.xml; an unchanged file gives unchangedCode.
	 */
	private DeviceCommand storeFile(Packet reply, String name, int unchangedCode) throws IOException {
		if (reply.getSessionId() != STATUS_OK) {
			return status(reply);
		}
		String path = FileHandler.buildXmlPath(context, device.getUserName(), name);
		if (FileHandler.fileExists(path)
				&& Arrays.equals(FileHandler.readFile(context, path), reply.getBody())) {
			return new DeviceCommand(type, unchangedCode, device);
		}
		if (!FileHandler.writeFile(context, path, reply.getBody())) {
			throw new IOException("Could not write " + path);
		}
		return new DeviceCommand(type, 0, device);
	}

	private DeviceCommand maintenance(Packet reply) throws IOException {
		if (reply.getSessionId() != STATUS_OK) {
			return status(reply);
		}
		Object result = null;
		int code = 0;
		try {
			switch (type) {
			case GET_MAINTENANCE_MODE_TEMPLATE:
				maintenanceTemplate = new MaintenanceXmlParser()
						.parseResponse(new ByteArrayInputStream(reply.getBody()));
				result = maintenanceTemplate;
				break;
			case GET_MAINTENANCE_MODE_SETTINGS:
				maintenanceModeSettings = new MaintenanceXmlParser()
						.parseResponse(new ByteArrayInputStream(reply.getBody()));
				result = maintenanceModeSettings;
				break;
			case GET_FIRMWARE_UPGRADE_STATUS:
				Vector<String> phase = XmlMessageCodec.getFirstTwoChildValues(parse(reply));
				code = Integer.parseInt(phase.firstElement());
				result = Integer.valueOf(phase.lastElement());
				break;
			case GET_MAINTENANCE_MODE_ACTION_STATUS:
			case GET_AGENT_INFO:
				result = parse(reply);
				break;
			default:
				result = XmlMessageCodec.getMaintenanceData(parse(reply));
				break;
			}
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
		return new DeviceCommand(type, code, result);
	}

	private DeviceCommand simple(Packet reply) {
		return reply.getSessionId() == STATUS_OK ? new DeviceCommand(type, 0, device) : status(reply);
	}

	private DeviceCommand status(Packet reply) {
		return new DeviceCommand(type, reply.getSessionId() == STATUS_BUSY ? -2
				: reply.getSessionId() == STATUS_UNSUPPORTED ? 4 : -3, device);
	}

	/**
	 * Sends one request packet over the link and returns the reply packet with its body.
	 */
	private Packet transact(byte[] body) throws IOException {
		Packet request = new Packet();
		request.setType(0x0101 + type.ordinal());
		request.setSender(1);
		request.setReceiver(2);
		request.setSessionId(requestId & 0xFFFF);
		request.setFlags(requestFlags);
		request.setBody(body);
		request.setChecksum(checksum(request.getBody()));
		request.setLength(request.getBody().length);
		byte[] data = request.generatePacketRequest();

		Packet reply = new Packet();
		byte[] replyBody;
		switch (link()) {
		case USB:
			replyBody = transactUsb(data, reply);
			break;
		case BT:
			replyBody = transactBluetooth(data, reply);
			break;
		case WIFI:
			replyBody = transactWiFi(data, reply);
			break;
		default:
			throw new IOException("Device not connected.");
		}
		if (replyBody == null || reply.getType() != (request.getType() | 0x8000)
				|| reply.getChecksum() != checksum(replyBody)) {
			throw new IOException("Invalid reply.");
		}
		reply.setBody(replyBody);
		return reply;
	}

	private ConnectionType link() {
		if (device == null) {
			return NsdStore.getInstance(context).getNsdService() != null ? ConnectionType.WIFI
					: ConnectionType.NONE;
		}
		return device.getConnectionType();
	}

	/**
	 * The accessory answers in whole 512-byte frames, so frames are read until header and body
	 * are complete.
	 */
	private byte[] transactUsb(byte[] data, Packet reply) throws IOException {
		if (usbDevice == null) {
			usbDevice = new UsbConnector(context).findAccessoryBySerial(device.getUserName());
		}
		if (usbDevice == null) {
			throw new IOException("USB accessory not found.");
		}
		UsbConnection connection = new UsbConnection(context, usbDevice);
		UsbTransaction transaction = new UsbTransaction(connection.getDescriptor(), TIMEOUT);
		try {
			transaction.write(data);
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			int needed = 16;
			while (received.size() < needed) {
				byte[] frame = transaction.readHeader();
				if (frame == null) {
					return null;
				}
				received.write(frame);
				if (needed == 16) {
					reply.setHeader(received.toByteArray());
					needed = 16 + reply.getLength();
				}
			}
			return Arrays.copyOfRange(received.toByteArray(), 16, needed);
		} finally {
			transaction.close();
			connection.close();
		}
	}

	private byte[] transactBluetooth(byte[] data, Packet reply) throws IOException {
		BluetoothSppConnection connection = new BluetoothSppConnection(device.getDescription());
		connection.run();
		BluetoothSocket socket = connection.getSocket();
		if (socket == null) {
			throw new IOException("Bluetooth connection failed.");
		}
		try {
			SppTransaction transaction = new SppTransaction(socket, TIMEOUT);
			transaction.write(data);
			reply.setHeader(transaction.readHeader(16));
			return transaction.readData(reply.getLength());
		} finally {
			connection.close();
		}
	}

	private byte[] transactWiFi(byte[] data, Packet reply) throws IOException {
		WiFiConnection connection = new WiFiConnection(context);
		if (connection.getConnection() == null) {
			throw new IOException("WiFi connection failed.");
		}
		try {
			connection.setPostMethod();
			String authKey = NsdStore.getInstance(context).getConnectionInfo().get("AUTHKEY");
			if (authKey != null) {
				connection.setHeader("Authorization", "Basic " + authKey);
			}
			connection.setHeader("Content-Type", "application/octet-stream");
			WiFiTransaction transaction = new WiFiTransaction(connection.getConnection(), TIMEOUT);
			transaction.write(data);
			if (transaction.getResponseCode() != 200) {
				throw new IOException("HTTP " + transaction.getResponseCode());
			}
			reply.setHeader(transaction.readHeader(16));
			return transaction.readBody(reply.getLength());
		} finally {
			connection.disconnect();
		}
	}

	private static int checksum(byte[] body) {
		int sum = 0;
		for (byte b : body) {
			sum += b & 0xFF;
		}
		return sum & 0xFFFF;
	}

	private static byte[] xml(String root, String name, String value) {
		Vector<XmlElement> children = new Vector<XmlElement>();
		children.add(new XmlElement(name, value));
		return XmlMessageCodec.toBytes(new XmlElement(root, children));
	}

	private static Vector<XmlElement> parse(Packet reply) {
		return XmlMessageCodec.parseXml(new ByteArrayInputStream(reply.getBody()));
	}

	private static String textOf(Vector<XmlElement> nodes, String name) {
		for (XmlElement node : nodes) {
			if (node.getName().equals(name)) {
				return node.getText();
			}
		}
		return "";
	}
}
