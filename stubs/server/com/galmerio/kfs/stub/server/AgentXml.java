/*
 * Agent XML half of the stand-in server (shared/jobs.md 3.2): the routes of comm/network HttpService and
 * HttpInternalService, with the TmmsAuth access token, answered from the in-memory state. Replies are written without
 * whitespace between tags, since XmlTreeHandler keeps the first text chunk of an element.
 */
package com.galmerio.kfs.stub.server;

import static com.galmerio.kfs.stub.server.StandInServer.*;

import com.galmerio.kfs.stub.server.StandInServer.*;
import com.google.gson.*;
import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;

final class AgentXml {
	private static final String XML = "text/xml;charset=UTF-8";
	private static final Pattern AUTH = Pattern.compile("TmmsAuth access-token=\"([^\"]*)\",client-id=\"([^\"]*)\"");

	/** An issued token pair: whose it is, the group of its access code, the client it was issued to. */
	private static final class Token {
		String user, groupId, client, refresh;
		long expires;
	}

	private final StandInServer s;
	private final Map<String, Token> tokens = new HashMap<>();
	private final Map<String, Token> refreshTokens = new HashMap<>();
	private final Map<String, JsonObject> tasks = new HashMap<>();

	AgentXml(StandInServer s) {
		this.s = s;
		s.on("POST", "api/auth/token", this::token);
		s.on("POST", "api/agents/", r -> {
			auth(r);
			String id = text(parse(r), "agent_id");
			if (id == null || id.isEmpty()) return result("bad-request", "agent_id missing");
			s.object("agents").addProperty(id, new String(r.body(), StandardCharsets.UTF_8));
			return result("success", "registered");
		});
		s.on("GET", "api/agents/([^/]+)", r -> {
			auth(r);
			return s.object("agents").has(r.g(1)) ? result("success", "registered") : new Reply(404, XML, result("not-found", r.g(1)));
		});
		s.on("POST", "api/devices/", this::manageDevice);
		s.on("GET", "api/devices/([^/]+)", r -> {
			auth(r);
			JsonObject d = s.device(r.g(1));
			if (!s.registered(d)) return new Reply(404, XML, result("not-found", r.g(1)));
			if (!"log_submission".equals(r.query().get("config"))) return result("success", "registered");
			StringBuilder b = new StringBuilder("<response>");
			for (JsonObject l : s.list("logSubmission")) {
				b.append("<log_submission>").append(el("upload_url", "upload/" + r.g(1) + "/"))
						.append(el("report_type", str(l, "type"))).append(el("format", str(l, "format"))).append("</log_submission>");
			}
			return b.append("</response>").toString();
		});
		// counters and consumables of a device, and the log-submission upload sink
		s.on("POST", "(?:api/devices|upload)/([^/]+)/(consumable|counters|.+)", r -> {
			auth(r);
			JsonObject d = s.device(r.g(1));
			if (!s.registered(d)) return new Reply(404, XML, result("not-found", r.g(1)));
			keep(r);
			if (r.g(2).equals("counters")) d.addProperty("countersUpdated", System.currentTimeMillis());
			return result("success", "stored");
		});
		// the mobile agent's package, named as an installable archive
		s.on("GET", "files/agent/([^/]+)\\.apk", r -> {
			JsonObject p = s.find("packages", "id", r.g(1));
			if (p == null) return new Reply(404, "text/plain", "no such package");
			return new Reply(200, "application/vnd.android.package-archive", packageBytes(p));
		});
		// a firmware package's file (its url ends in .zip, as the app keeps only zips)
		s.on("GET", "files/package/([^/]+)\\.zip", r -> {
			JsonObject p = s.find("packages", "id", r.g(1));
			if (p == null || !str(p, "type").equals("DEVICE_FIRMWARE")) return new Reply(404, "text/plain", "no such package");
			return new Reply(200, "application/zip", firmwareZip(p));
		});
		s.on("GET", "api/packages/", this::packages);
		s.on("GET", "files/package/([^/]+)", r -> {
			JsonObject p = s.find("packages", "id", r.g(1));
			if (p == null) return new Reply(404, "text/plain", "no such package");
			return new Reply(200, "application/octet-stream", packageBytes(p));
		});
		s.on("POST", "api/task/", this::createTask);
		s.on("GET", "api/task/([^/]+)", this::getTask);
		s.on("POST", "api/completed_task/", r -> {
			auth(r);
			keep(r);
			return result("success", "stored");
		});
		s.on("GET", "api/server-info", r -> {
			auth(r);
			StringBuilder b = new StringBuilder("<server-info>");
			s.state.getAsJsonObject("serverInfo").entrySet().forEach(e ->
					b.append("<item>").append(el("key", e.getKey())).append(el("value", e.getValue().getAsString())).append("</item>"));
			return b.append("</server-info>").toString();
		});
	}

	void expireTokens() {
		tokens.values().forEach(t -> t.expires = 0);
	}

	// ---- token ----

	private Object token(Req r) throws Exception {
		Document d = parse(r);
		String client = text(d, "client-id"), grant = String.valueOf(text(d, "grant-type"));
		if (client == null || client.isEmpty()) return error(403, "bad-client", "client-id missing", false);
		if (grant.equals("refresh")) {
			Token t = refreshTokens.get(text(d, "refresh-token"));
			if (t == null || !t.client.equals(client)) return error(401, "bad-refresh-token", "unknown refresh token", false);
			return issue(t, "");
		}
		if (!grant.equals("password") && !grant.equals("new-password")) return new Reply(400, XML, result("bad-request", "grant-type"));
		String[] name = String.valueOf(text(d, "username")).split(":", 2);
		JsonObject u = s.user(name[0]);
		if (u == null || !str(u, "password").equals(text(d, "password"))) return error(401, "bad-password", "wrong user or password", false);
		if (flag(u, "locked")) return error(401, "user-locked", "user is locked", false);
		JsonObject group = name.length < 2 ? null : s.find("groups", "accessCode", name[1]);
		if (group == null || !s.visible(u).contains(str(group, "groupId"))) return error(401, "bad-code", "wrong access code", false);
		if (grant.equals("password") && flag(u, "temporary")) return error(401, "new-password-required", "a new password is required", true);
		if (grant.equals("new-password")) {
			String pw = text(d, "new-password");
			if (pw == null || pw.equals(str(u, "password")) || !s.passwordAccepted(pw)) return error(401, "bad-new-password", "new password not accepted", true);
			u.addProperty("password", pw);
			u.addProperty("temporary", false);
		}
		String info = !u.has("passwordExpiresAt") ? ""
				: el("info-code", "password-expiring") + el("info-detail", str(u, "passwordExpiresAt"));
		Token t = new Token();
		t.user = str(u, "userId");
		t.groupId = str(group, "groupId");
		t.client = client;
		t.refresh = UUID.randomUUID().toString();
		refreshTokens.put(t.refresh, t);
		return issue(t, info);
	}

	/** A new access token for the grant; the refresh token stays the same, as the app keeps only the first one. */
	private String issue(Token grant, String info) {
		Token t = new Token();
		t.user = grant.user;
		t.groupId = grant.groupId;
		t.client = grant.client;
		t.refresh = grant.refresh;
		t.expires = System.currentTimeMillis() + 1000L * num(s.state, "tokenSeconds");
		String access = UUID.randomUUID().toString();
		tokens.put(access, t);
		return "<response>" + el("access-token", access) + el("refresh-token", t.refresh) + info + "</response>";
	}

	private Reply error(int http, String code, String message, boolean policy) {
		String detail = "";
		if (policy) {
			JsonObject p = s.state.getAsJsonObject("passwordPolicy");
			String one = "ONE_LETTER_OR_HIGHER";
			detail = "<code-detail>" + el("enable", "ON") + el("password_length", str(p, "minimumLength"))
					+ "<password_randomness>" + el("policy_1", flag(p, "noRepeat") ? "ON" : "OFF")
					+ el("policy_2", flag(p, "isRequiredUppercase") ? one : "OFF")
					+ el("policy_3", flag(p, "isRequiredLowercase") ? one : "OFF")
					+ el("policy_4", flag(p, "isRequiredNumbers") ? one : "OFF")
					+ el("policy_5", flag(p, "isRequiredSpecialCharacter") ? one : "OFF")
					+ "</password_randomness></code-detail>";
		}
		return new Reply(http, XML, "<error>" + el("code", code) + el("message", message) + detail + "</error>");
	}

	/** Checks the Authorization header: a known, unexpired token used by the client it was issued to. */
	private Token auth(Req r) {
		Matcher m = AUTH.matcher(String.valueOf(r.header("Authorization")));
		Token t = m.find() ? tokens.get(m.group(1)) : null;
		if (t == null || t.expires < System.currentTimeMillis() || !t.client.equals(m.group(2))) throw new Fail(error(401, "bad-token", "invalid or expired access token", false));
		return t;
	}

	// ---- devices ----

	private Object manageDevice(Req r) throws Exception {
		Token t = auth(r);
		Document x = parse(r);
		String id = text(x, "device_id"), mode = String.valueOf(r.query().get("mode"));
		if (id == null || id.isEmpty()) return result("bad-request", "device_id missing");
		JsonObject d = s.device(id);
		if (!mode.equals("null") && !s.registered(d)) return result("not-found", id);
		if (d != null && !s.visible(s.user(t.user)).contains(str(d, "groupId"))) return result("not-allowed", id);
		if (mode.equals("delete")) {
			d.addProperty("registered", false);
			return result("success", "deleted");
		}
		if (d == null) {
			d = s.withDefaults(obj("deviceId", id, "groupId", t.groupId, "serialNumber", orElse(text(x, "serial_number"), id),
					"modelName", orElse(text(x, "model_name"), orElse(text(x, "absolute_name"), ""))));
			d.getAsJsonObject("other").addProperty("hostname", text(x, "host_name"));
			s.state.getAsJsonArray("devices").add(d);
		}
		d.addProperty("registered", true);
		d.addProperty("agentXml", new String(r.body(), StandardCharsets.UTF_8));
		d.getAsJsonObject("other").addProperty("description", orElse(text(x, "description"), ""));
		return result("success", mode.equals("null") ? "registered" : "updated");
	}

	// ---- packages and tasks ----

	private Object packages(Req r) {
		auth(r);
		String type = String.valueOf(r.query().get("type")), model = r.query().get("model"), version = r.query().get("version");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject p : s.list("packages")) {
			if (type.equalsIgnoreCase(str(p, "type")) && (model == null || model.equals(str(p, "model")))
					&& (!type.equals("mobile_agent") || String.valueOf(r.query().get("subtype")).equalsIgnoreCase(str(p, "subtype"))
					&& (version == null || newer(str(p, "version"), version)))) {
				found.add(p);
			}
		}
		int size = num(s.state, "pageSize"), page = Math.max(1, Integer.parseInt(r.query().getOrDefault("page", "1")));
		StringBuilder b = new StringBuilder("<response><page-result>").append(el("code", "success")).append(el("page-size", "" + size))
				.append(el("page-no", "" + page)).append(el("total-records", "" + found.size())).append("</page-result>");
		for (JsonObject p : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
			b.append("<package_info>").append(el("package_id", str(p, "id"))).append(el("package_type", str(p, "type")))
					.append(el("package_sub_type", orElse(str(p, "subtype"), ""))).append(el("package_version", str(p, "version")))
					.append(el("url", s.baseUrl() + (type.equals("mobile_agent") ? "files/agent/" + str(p, "id") + ".apk"
							: "files/package/" + str(p, "id") + (str(p, "type").equals("DEVICE_FIRMWARE") ? ".zip" : ""))))
					.append(el("description", str(p, "description")));
			targetsAndRelease(p, b).append(el("total_size", str(p, "size"))).append("</package_info>");
		}
		return b.append("</response>").toString();
	}

	/** The package file: its id and version repeated up to its size. */
	private static byte[] packageBytes(JsonObject p) {
		byte[] unit = (str(p, "id") + " " + str(p, "version") + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[num(p, "size")];
		for (int i = 0; i < out.length; i++) {
			out[i] = unit[i % unit.length];
		}
		return out;
	}

	/**
	 * A firmware package's file: a zip of its FW_package.xml (the package's own data, as the app's package lists and the
	 * printer read it: id, type, version, description, the model and targets it is for, date, release type, publisher,
	 * and the version of each firmware it installs: FW_PACKAGE, then its "components") and its image, which fills the
	 * zip up to the package's size. The entries are stored, their sizes in their headers.
	 */
	private static byte[] firmwareZip(JsonObject p) throws IOException {
		StringBuilder x = new StringBuilder("<package_info>").append(el("package_id", str(p, "id"))).append(el("package_type", str(p, "type")))
				.append(el("package_version", str(p, "version"))).append(el("description", str(p, "description")))
				.append(el("absolute_target_name", str(p, "model")));
		targetsAndRelease(p, x).append("<version_information>").append(el("type", "FW_PACKAGE")).append(el("version", str(p, "version"))).append("</version_information>");
		if (p.has("components")) {
			p.getAsJsonObject("components").entrySet().forEach(e -> x.append("<version_information>").append(el("type", e.getKey()))
					.append(el("version", e.getValue().getAsString())).append("</version_information>"));
		}
		byte[] xml = x.append("</package_info>").toString().getBytes(StandardCharsets.UTF_8);
		return zip(p, xml, new byte[Math.max(0, num(p, "size") - zip(p, xml, new byte[0]).length)]);
	}

	/** A package's target names, creation date, release type (as "Official") and publisher, as both package descriptions give them. */
	private static StringBuilder targetsAndRelease(JsonObject p, StringBuilder b) {
		String[] date = str(p, "created").split("-");
		p.getAsJsonArray("targets").forEach(e -> b.append(el("absolute_target_name", e.getAsString())));
		return b.append("<create_date>").append(el("year", date[0])).append(el("month", date[1])).append(el("day", date[2])).append("</create_date>")
				.append(el("release_type", str(p, "releaseType").charAt(0) + str(p, "releaseType").substring(1).toLowerCase()))
				.append(el("package_publisher", str(p, "publisher")));
	}

	private static byte[] zip(JsonObject p, byte[] xml, byte[] image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Object[] entry : new Object[][] {{"FW_package.xml", xml}, {str(p, "id") + ".bin", image}}) {
				byte[] data = (byte[]) entry[1];
				ZipEntry e = new ZipEntry((String) entry[0]);
				CRC32 crc = new CRC32();
				crc.update(data);
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
				zip.putNextEntry(e);
				zip.write(data);
			}
		}
		return out.toByteArray();
	}

	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	private Object createTask(Req r) throws Exception {
		auth(r);
		keep(r);
		Document x = parse(r);
		String device = text(x, "target_device_id"), op = text(x, "operation_type"), pkg = text(x, "package_id");
		if (!s.registered(s.device(device))) return result("not-found", String.valueOf(device));
		if (!"FW_UPGRADE".equals(op) || s.find("packages", "id", pkg) == null) return result("bad-request", "operation or package");
		JsonObject t = new JsonObject();
		String id = s.newId("at");
		t.addProperty("device", device);
		t.addProperty("package", pkg);
		t.addProperty("name", text(x, "name"));
		tasks.put(id, t);
		return "<response>" + result("success", "created") + el("task_id", id) + "</response>";
	}

	/** Each poll moves the task on: WAITING, PROCESSING, then COMPLETED (the device gets the package version) or FAILED. */
	private Object getTask(Req r) {
		auth(r);
		JsonObject t = tasks.get(r.g(1));
		if (t == null) return new Reply(404, XML, result("not-found", r.g(1)));
		int polls = num(t, "polls") + 1;
		t.addProperty("polls", polls);
		String status = polls == 1 ? "WAITING" : polls == 2 ? "PROCESSING" : str(t, "status");
		if (polls == 3) {
			JsonObject d = s.device(str(t, "device"));
			status = s.registered(d) ? "COMPLETED" : "FAILED";
			t.addProperty("status", status);
			t.addProperty("result", s.registered(d) ? "SUCCESS" : "ERROR");
			if (s.registered(d)) {
				JsonObject fw = d.getAsJsonObject("detail").getAsJsonObject("firmwares");
				if (fw == null) {
					d.getAsJsonObject("detail").add("firmwares", fw = new JsonObject());
				}
				fw.addProperty("firmwarePackageVersion", str(s.find("packages", "id", str(t, "package")), "version"));
			}
		}
		String res = t.has("result") ? "<result>" + el("result_status", str(t, "result")) + el("detailed_result", r.g(1)) + "</result>" : "";
		return "<response><task>" + el("status", status) + el("detailed_status", status.toLowerCase()) + res + "</task></response>";
	}

	// ---- xml helpers ----

	private void keep(Req r) {
		s.received.add(new Received(r.ex().getRequestURI().toString(), r.header("Content-Type"), r.body()));
	}

	private static Document parse(Req r) throws Exception {
		if (r.body().length == 0) throw new Fail(new Reply(400, XML, result("bad-request", "empty body")));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body()));
	}

	private static String text(Document d, String tag) {
		NodeList l = d.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	private static String orElse(String a, String b) {
		return a == null || a.isEmpty() ? b : a;
	}

	private static String result(String code, String text) {
		return "<result code=\"" + code + "\">" + esc(text) + "</result>";
	}

	private static String el(String tag, String text) {
		return "<" + tag + ">" + esc(text) + "</" + tag + ">";
	}

	private static String esc(String t) {
		return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
