// Printer stand-in for the tests and the start runner (stubs/): a simulated MFP; see the class comment below.
package com.galmerio.kfs.stub.printer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * STAND-IN (tests and the start runner only): a simulated MFP that answers the agent's device
 * protocol from its own state, started from stubs/data/printer/ (printer.properties, mmode_*.xml,
 * printer.p12). It serves the WiFi link: HTTPS POST on 127.0.0.1:port to
 * /deviceservices/kdc/tdrsservice/command, Basic auth wifi.user:wifi.password; serve() answers a
 * stream link (the USB accessory); handle() is link-neutral.
 *
 * Protocol (one request packet per POST, one reply packet in the response body; over USB the
 * device writes the reply in whole zero-padded 512-byte frames, over Bluetooth SPP as is):
 * - header, 16 bytes big-endian: type, sender, receiver, sessionId, flags, checksum (2 bytes each),
 *   body length (4 bytes); checksum = 16-bit sum of the body bytes. Request type = 0x0101 +
 *   CommandType ordinal, sender 1 (agent), receiver 2 (device). Reply type = request type | 0x8000,
 *   sender 2, receiver 1, sessionId = status (0 ok, 2 busy, 4 unsupported, 18 error).
 * - bodies (XML unless noted):
 *   0x0101 GET_DEVICE_INFO: reply device_information (device_id, serial_number,
 *     product_name/model+absolute_name, unique_information, version_information type+version,
 *     mac_address, color).
 *   0x0102 GET_CONN_AND_REG_STAT, 0x0103 SET_REGISTRATION_STATUS (request
 *     registration_status/status), 0x0104 REGISTER_DEVICE (request agent_connectivity): reply
 *     registration_status/status REGISTERED or NOT_REGISTERED.
 *   0x0105 GET_SNAPSHOT: request snapshot_request/type (report type name); reply
 *     snapshot/query_string + data (Base64); FAX_REPORT is unsupported. Each page printed counts.
 *   0x0106 SET_REMOTE_SERVICES_STATUS: request remote_services/status ON|OFF. While OFF every
 *     other command answers busy.
 *   0x0107 START_FW_UPGRADE: request firmware_upgrade/action START; the device is busy until done.
 *   0x0108 SEND_FW_FILE: body = the raw package (a zip with an FW_package.xml, else a file
 *     error); 0x010A GET_FIRMWARE_UPGRADE_STATUS: reply firmware_upgrade_status/phase (1 download,
 *     2 write, 21 file error) + status (1 running, 2 done); each poll advances the upgrade. Once
 *     written, GET_DEVICE_INFO reports the versions of the package's version_information items,
 *     if its absolute_target_name items name this model or absolute name and its FW_PACKAGE
 *     version is not older than the installed one.
 *   0x0109 GET_MAINTENANCE_MODE_TEMPLATE: reply maintenance_response with maintenance_template.
 *   0x010C/0x010D GET/SET_MAINTENANCE_MODE_SETTINGS, 0x010E RUN_MAINTENANCE_MODE_ACTION: request
 *     maintenance_request/maintenance_mode (action READ|WRITE|EXECUTE, maintenance_data); reply
 *     maintenance_response/maintenance_mode/maintenance_data of the ids read, written or started.
 *   0x010B GET_MAINTENANCE_MODE_ACTION_STATUS: reply maintenance_action_status/status
 *     PROCESSING, then COMPLETED.
 *   0x010F GET_CONSUMABLES: reply consumables/toner_information (type, name, status/level).
 *   0x0110 GET_COUNTERS: reply counters/all_counter (device_id, time, accounting_counter: writing
 *     counters per function and duplex, reading (scan) counters, paper size counters; device_life_counter).
 *   0x0111 GET_AGENT_INFO: reply agent_info/status + server_url.
 */
public class PrinterStandIn {

	private static final String[] COMMANDS = { "GET_DEVICE_INFO", "GET_CONN_AND_REG_STAT",
			"SET_REGISTRATION_STATUS", "REGISTER_DEVICE", "GET_SNAPSHOT", "SET_REMOTE_SERVICES_STATUS",
			"START_FW_UPGRADE", "SEND_FW_FILE", "GET_MAINTENANCE_MODE_TEMPLATE",
			"GET_FIRMWARE_UPGRADE_STATUS", "GET_MAINTENANCE_MODE_ACTION_STATUS",
			"GET_MAINTENANCE_MODE_SETTINGS", "SET_MAINTENANCE_MODE_SETTINGS",
			"RUN_MAINTENANCE_MODE_ACTION", "GET_CONSUMABLES", "GET_COUNTERS", "GET_AGENT_INFO" };

	private final File dataDir;
	private final Properties state = new Properties();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final String template;
	private long lifeCount;
	private long colorCount;
	private long counterTime = System.currentTimeMillis();
	private String registration = "NOT_REGISTERED";
	private String serverUrl = "";
	private boolean remoteServices = true;
	private boolean upgrading;
	private int fwPhase;
	private int fwStatus;
	private Map<String, String> fwSent;
	private final Map<String, String> firmware = new LinkedHashMap<String, String>();
	private int actionPolls = -1;
	private HttpsServer server;

	public PrinterStandIn(String dataDir) throws Exception {
		this.dataDir = new File(dataDir);
		try (InputStream in = new FileInputStream(new File(dataDir, "printer.properties"))) {
			state.load(in);
		}
		lifeCount = Long.parseLong(state.getProperty("life_count"));
		colorCount = Long.parseLong(state.getProperty("color_count"));
		template = read("mmode_template.xml");
		NodeList data = parse(read("mmode_settings.xml").getBytes(StandardCharsets.UTF_8))
				.getElementsByTagName("maintenance_data");
		for (int i = 0; i < data.getLength(); i++) {
			Element item = (Element) data.item(i);
			settings.put(text(item, "request_id"), valuesOf(item));
		}
	}

	/** Serves the WiFi link on 127.0.0.1:port (0 = any free port); returns the port. */
	public synchronized int startHttps(int port) throws Exception {
		char[] pass = "printerpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dataDir, "printer.p12"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/deviceservices/kdc/tdrsservice/command", exchange -> {
			String expected = "Basic " + Base64.getEncoder().encodeToString((state.getProperty("wifi.user")
					+ ":" + state.getProperty("wifi.password")).getBytes(StandardCharsets.UTF_8));
			byte[] reply = new byte[0];
			int code = 401;
			if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply = handle(readAll(exchange.getRequestBody()));
				code = 200;
			}
			exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Serves a stream link until it closes: each request packet answered, the reply zero-padded to whole frames. */
	public void serve(InputStream in, OutputStream out, int frame) {
		try (DataInputStream requests = new DataInputStream(in); OutputStream replies = out) {
			while (true) {
				byte[] header = new byte[16];
				requests.readFully(header);
				byte[] packet = java.util.Arrays.copyOf(header, 16 + (u16(header, 12) << 16 | u16(header, 14)));
				requests.readFully(packet, 16, packet.length - 16);
				byte[] reply = handle(packet);
				reply = java.util.Arrays.copyOf(reply, (reply.length + frame - 1) / frame * frame);
				for (int i = 0; i < reply.length; i += frame) {
					replies.write(reply, i, frame);
				}
			}
		} catch (java.io.IOException e) {
			// the link closed
		}
	}

	/** Answers one request packet with one reply packet. */
	public synchronized byte[] handle(byte[] packet) {
		if (packet.length < 16) {
			return reply(0, 18, "");
		}
		int type = u16(packet, 0);
		int length = (u16(packet, 12) << 16) | u16(packet, 14);
		byte[] body = java.util.Arrays.copyOfRange(packet, 16, 16 + length);
		int index = type - 0x0101;
		if (packet.length < 16 + length || index < 0 || index >= COMMANDS.length
				|| u16(packet, 10) != checksum(body)) {
			return reply(type, 18, "");
		}
		String command = COMMANDS[index];
		boolean control = command.equals("SET_REMOTE_SERVICES_STATUS") || command.equals("SEND_FW_FILE")
				|| command.equals("GET_FIRMWARE_UPGRADE_STATUS");
		if ((!remoteServices || upgrading) && !control) {
			return reply(type, 2, "");
		}
		try {
			Element request = body.length > 0 && body[0] == '<' ? parse(body).getDocumentElement() : null;
			return reply(type, 0, answer(command, request, body));
		} catch (UnsupportedOperationException e) {
			return reply(type, 4, "");
		} catch (Exception e) {
			return reply(type, 18, "");
		}
	}

	private String answer(String command, Element request, byte[] body) throws Exception {
		String serial = state.getProperty("serial");
		switch (command) {
		case "GET_DEVICE_INFO":
			return "<device_information><device_id>" + deviceId() + "</device_id><serial_number>" + serial
					+ "</serial_number><product_name><model>" + state.getProperty("model") + "</model><absolute_name>"
					+ state.getProperty("absolute_name") + "</absolute_name></product_name><unique_information>"
					+ "<host_name>MFP" + serial + "</host_name><location></location></unique_information>"
					+ versions() + "<mac_address>"
					+ state.getProperty("mac_address") + "</mac_address><color>ON</color></device_information>";
		case "SET_REGISTRATION_STATUS":
			registration = text(request, "status");
			return registrationStatus();
		case "REGISTER_DEVICE":
			if (!text(request, "url").isEmpty() && !text(request, "user_name").isEmpty()) {
				serverUrl = text(request, "url");
				registration = "REGISTERED";
			}
			return registrationStatus();
		case "GET_CONN_AND_REG_STAT":
			return registrationStatus();
		case "GET_AGENT_INFO":
			return "<agent_info><status>" + registration + "</status><server_url>" + serverUrl
					+ "</server_url></agent_info>";
		case "SET_REMOTE_SERVICES_STATUS":
			remoteServices = text(request, "status").equals("ON");
			return "<remote_services><status>" + (remoteServices ? "ON" : "OFF") + "</status></remote_services>";
		case "GET_SNAPSHOT":
			return snapshot(text(request, "type"));
		case "START_FW_UPGRADE":
			upgrading = true;
			fwPhase = 1;
			fwStatus = 1;
			return "<firmware_upgrade><action>START</action></firmware_upgrade>";
		case "SEND_FW_FILE":
			if (!upgrading) {
				throw new IllegalStateException("no upgrade started");
			}
			fwSent = packageVersions(body);
			boolean zip = fwSent != null;
			fwPhase = zip ? 1 : 21;
			fwStatus = zip ? 2 : 1;
			upgrading = zip;
			return "<firmware_upgrade><size>" + body.length + "</size></firmware_upgrade>";
		case "GET_FIRMWARE_UPGRADE_STATUS":
			String status = "<firmware_upgrade_status><phase>" + fwPhase + "</phase><status>" + fwStatus
					+ "</status></firmware_upgrade_status>";
			if (fwPhase == 1 && fwStatus == 2) {
				fwPhase = 2;
				fwStatus = 1;
			} else if (fwPhase == 2 && fwStatus == 1) {
				fwStatus = 2;
				upgrading = false;
				firmware.putAll(fwSent);
			}
			return status;
		case "GET_MAINTENANCE_MODE_TEMPLATE":
			return template;
		case "GET_MAINTENANCE_MODE_ACTION_STATUS":
			String action = actionPolls > 0 ? "PROCESSING" : "COMPLETED";
			actionPolls--;
			return "<maintenance_action_status><status>" + action + "</status></maintenance_action_status>";
		case "GET_CONSUMABLES":
			StringBuilder toners = new StringBuilder("<consumables>");
			for (String name : state.stringPropertyNames()) {
				if (name.startsWith("toner.")) {
					String container = name.substring(6);
					toners.append("<toner_information><type>").append(container).append("</type><name>TK-")
							.append(container.substring(10)).append("</name><status><level>")
							.append(state.getProperty(name)).append("</level></status></toner_information>");
				}
			}
			return toners.append("</consumables>").toString();
		case "GET_COUNTERS":
			// the accounting counters of the state; pages printed since start count as one-sided black-and-white A4 prints
			long printed = lifeCount - Long.parseLong(state.getProperty("life_count"));
			return "<counters><all_counter><device_id>" + deviceId() + "</device_id><time>" + counterTime
					+ "</time><accounting_counter><accounting_writing_counter>" + accounting("print_fullcolor_copy", 0)
					+ accounting("print_black_and_white_copy", 0) + accounting("print_color_printer", 0)
					+ accounting("print_black_and_white_printer", printed) + accounting("print_black_and_white_fax", 0)
					+ accounting("print_duplex_1sided", printed) + accounting("print_duplex_2sided", 0)
					+ "</accounting_writing_counter><accounting_reading_counter>" + accounting("scan_copy", 0)
					+ accounting("scan_fax", 0) + accounting("scan_other", 0)
					+ "</accounting_reading_counter><accounting_paper_size_counter>" + paperSize("a4", printed)
					+ paperSize("a3", 0) + "</accounting_paper_size_counter></accounting_counter>"
					+ "<device_life_counter><counter>" + lifeCount + "</counter><color_counter>"
					+ colorCount + "</color_counter></device_life_counter></all_counter></counters>";
		default:
			return maintenance(request);
		}
	}

	/** READ, WRITE or EXECUTE of the maintenance_data items in a maintenance_request. */
	private String maintenance(Element request) throws Exception {
		String action = text(request, "action");
		StringBuilder out = new StringBuilder("<maintenance_response><maintenance_mode><device_id>")
				.append(deviceId()).append("</device_id><action>").append(action).append("</action>");
		NodeList data = request.getElementsByTagName("maintenance_data");
		for (int i = 0; i < data.getLength(); i++) {
			Element item = (Element) data.item(i);
			String id = text(item, "request_id");
			if (!template.contains("<request_id>" + id + "</request_id>")) {
				continue;
			}
			if (action.equals("WRITE")) {
				settings.put(id, valuesOf(item));
			} else if (action.equals("EXECUTE")) {
				actionPolls = 1;
				lifeCount++;
			}
			out.append("<maintenance_data><request_id>").append(id).append("</request_id>")
					.append(settings.containsKey(id) ? settings.get(id) : "").append("</maintenance_data>");
		}
		return out.append("</maintenance_mode></maintenance_response>").toString();
	}

	private String snapshot(String type) throws Exception {
		if (type.equals("FAX_REPORT") || type.isEmpty()) {
			throw new UnsupportedOperationException(type);
		}
		lifeCount++;
		counterTime = System.currentTimeMillis();
		int black = Math.max(0, Integer.parseInt(state.getProperty("toner.CONTAINER_BLACK")) - 1);
		state.setProperty("toner.CONTAINER_BLACK", String.valueOf(black));
		byte[] page = (type + " of " + state.getProperty("serial") + "\nLife count: " + lifeCount + "\n")
				.getBytes(StandardCharsets.UTF_8);
		if (type.equals("DEBUG_LOG")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				zip.putNextEntry(new ZipEntry("debug.log"));
				zip.write(page);
			}
			page = zipped.toByteArray();
		}
		return "<snapshot><query_string>serial=" + state.getProperty("serial") + "&amp;type=" + type
				+ "</query_string><data>" + Base64.getEncoder().encodeToString(page) + "</data></snapshot>";
	}

	/** accounting_<name>_counter: the state's counter.<name> plus the pages added. */
	private String accounting(String name, long added) {
		return "<accounting_" + name + "_counter>" + (Long.parseLong(state.getProperty("counter." + name)) + added)
				+ "</accounting_" + name + "_counter>";
	}

	/** accounting_print_<size>_counter: the state's colour and black-and-white pages of a paper size, plus the pages added. */
	private String paperSize(String size, long added) {
		return "<accounting_print_" + size + "_counter><color>" + state.getProperty("counter." + size + ".color")
				+ "</color><black_and_white>" + (Long.parseLong(state.getProperty("counter." + size + ".black_and_white")) + added)
				+ "</black_and_white></accounting_print_" + size + "_counter>";
	}

	private String registrationStatus() {
		return "<registration_status><status>" + registration + "</status></registration_status>";
	}

	private String deviceId() {
		return "DEV-" + state.getProperty("serial");
	}

	/** The version_information of each firmware: as it started (MAIN, FW_PACKAGE), then as upgraded since. */
	private String versions() {
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("MAIN", state.getProperty("firmware.main"));
		all.put("FW_PACKAGE", state.getProperty("firmware.package"));
		all.putAll(firmware);
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> entry : all.entrySet()) {
			out.append(version(entry.getKey(), entry.getValue()));
		}
		return out.toString();
	}

	/**
	 * The firmware versions (type to version) of the FW_package.xml in a package file; none when it names neither this
	 * model nor its absolute name, or its FW_PACKAGE version is older than the installed one (no downgrade); null when
	 * the file is no zip with an FW_package.xml.
	 */
	private Map<String, String> packageVersions(byte[] body) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.getName().endsWith("FW_package.xml")) {
					Element info = parse(readAll(zip)).getDocumentElement();
					Map<String, String> versions = new LinkedHashMap<String, String>();
					String targets = "";
					NodeList names = info.getElementsByTagName("absolute_target_name");
					for (int i = 0; i < names.getLength(); i++) {
						targets += "\n" + names.item(i).getTextContent() + "\n";
					}
					NodeList items = info.getElementsByTagName("version_information");
					for (int i = 0; i < items.getLength(); i++) {
						versions.put(text((Element) items.item(i), "type"), text((Element) items.item(i), "version"));
					}
					String installed = firmware.containsKey("FW_PACKAGE") ? firmware.get("FW_PACKAGE") : state.getProperty("firmware.package");
					boolean forThis = targets.contains("\n" + state.getProperty("model") + "\n")
							|| targets.contains("\n" + state.getProperty("absolute_name") + "\n");
					return forThis && !older(String.valueOf(versions.get("FW_PACKAGE")), installed) ? versions
							: new LinkedHashMap<String, String>();
				}
			}
		}
		return null;
	}

	/** Whether a dotted version is older than another, part by part as numbers ("2.9" is older than "2.10"). */
	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong("0" + x[i].replaceAll("\\D", "")) : 0;
			long q = i < y.length ? Long.parseLong("0" + y[i].replaceAll("\\D", "")) : 0;
			if (p != q) {
				return p < q;
			}
		}
		return false;
	}

	private static String version(String type, String value) {
		return "<version_information><type>" + type + "</type><version>" + value + "</version></version_information>";
	}

	private static byte[] reply(int type, int status, String xml) {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		int[] fields = { type | 0x8000, 2, 1, status, 0, checksum(body), body.length >>> 16, body.length & 0xFFFF };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int field : fields) {
			out.write(field >>> 8);
			out.write(field & 0xFF);
		}
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private static int u16(byte[] data, int offset) {
		return data.length < offset + 2 ? 0 : ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static int checksum(byte[] body) {
		int sum = 0;
		for (byte b : body) {
			sum += b & 0xFF;
		}
		return sum & 0xFFFF;
	}

	/** The children of a maintenance_data item other than its request_id, as XML text. */
	private static String valuesOf(Element item) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && !child.getNodeName().equals("request_id")) {
				transformer.transform(new DOMSource(child), new StreamResult(out));
			}
		}
		return out.toString();
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent == null ? null : parent.getElementsByTagName(name);
		return nodes == null || nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
