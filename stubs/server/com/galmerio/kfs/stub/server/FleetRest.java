/*
 * Fleet REST half of the stand-in server (shared/jobs.md 3.1): the JSON routes of client/api/ApiService, answered
 * from the in-memory state, with a cookie session and the {"status":{"code",...}} envelope.
 */
package com.galmerio.kfs.stub.server;

import static com.galmerio.kfs.stub.server.StandInServer.*;

import com.galmerio.kfs.stub.server.StandInServer.*;
import com.google.gson.*;
import java.time.*;
import java.util.*;

final class FleetRest {
	private static final String COOKIE = "KFSSESSION";
	private static final String[] USER_FIELDS = {"userId", "emailAddress", "firstName", "lastName", "roleSetting",
			"emailReceptionSetting", "organizationName", "userDescription", "permissions", "rowVersion"};
	private static final String[] PROFILE_FIELDS = {"emailAddress", "firstName", "lastName", "organizationName",
			"userDescription", "emailReceptionSetting"};
	private static final String[] EDITABLE = {"customDeviceField1", "customDeviceField2", "customDeviceField3",
			"description", "location"};
	private static final String[] SNAPSHOT_NAMES = {"", "STATUS_PAGE", "SERVICE_STATUS_PAGE", "NETWORK_STATUS_PAGE",
			"MAINTENANCE_REPORT", "APPLICATION_STATUS_PAGE", "EVENT_LOG", "USB_LOG", "FAX_REPORT", "IMAGE",
			"SYSTEM_SETTING_LIST", "ON_DEMAND_USB_LOG"};

	private final StandInServer s;
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, JsonObject> scenarios = new HashMap<>();

	FleetRest(StandInServer s) {
		this.s = s;
		s.on("POST", "api/kfsmobile/Account/Login", this::login);
		s.on("POST", "api/Account/PasswordAssist", r -> {
			String id = str(r.json(), "id");
			if (id == null || id.isEmpty()) throw fail(400, "string-bad_request");
			if (s.user(id) == null) throw fail(403, "string-user_not_found");
			return ok();
		});
		s.on("GET", "api/kfsmobile/User", r -> ok("user", pick(user(r), USER_FIELDS)));
		s.on("PUT", "api/kfsmobile/User", r -> {
			JsonObject u = user(r);
			u.asMap().putAll(pick(r.json(), PROFILE_FIELDS).asMap());
			u.addProperty("rowVersion", String.valueOf(num(u, "rowVersion") + 1));
			return ok();
		});
		s.on("GET", "api/User/Update/Password", r -> {
			user(r);
			return ok("passwordPolicies", s.state.get("passwordPolicy"));
		});
		s.on("POST", "api/User/([^/]+)/(RenewPassword|Update/Password)", this::changePassword);
		s.on("GET", "api/kfsmobile/GroupList", this::groupList);
		s.on("GET", "api/AssignedGroup/([^/]+)", r -> {
			JsonObject g = group(r, r.g(1));
			return ok("group", groupInfo(g), "deviceCount", deviceCount(r.g(1)), "groupCount", groupCount(r.g(1)));
		});
		s.on("POST", "api/kfsmobile/Device/([^/]+)", r -> {
			JsonArray out = new JsonArray();
			for (JsonObject d : s.devicesIn(scope(r, r.g(1), r.json()))) {
				out.add(brief(d));
			}
			return ok("devices", out);
		});
		s.on("GET", "api/kfsmobile/Device/([^/]+)/Detail", this::detail);
		s.on("GET", "api/kfsmobile/Device/([^/]+)/Other", r -> {
			JsonObject d = device(r, r.g(1)), p = d.getAsJsonObject("other").deepCopy();
			p.addProperty("managementStatus", num(d, "managementStatus"));
			return ok("properties", p);
		});
		s.on("POST", "api/Device/([^/]+)/Other/Update", r -> {
			JsonObject other = device(r, r.g(1)).getAsJsonObject("other");
			JsonObject b = r.json().getAsJsonObject("deviceProperty");
			if (b == null) throw fail(400, "string-bad_request");
			other.asMap().putAll(pick(b, EDITABLE).asMap());
			other.addProperty("lastUpdate", System.currentTimeMillis());
			return ok();
		});
		s.on("GET", "api/kfsmobile/Device/([^/]+)/Counter", r -> {
			JsonObject d = device(r, r.g(1));
			return ok("counters", d.get("counters"), "lastUpdate", d.get("countersUpdated"));
		});
		s.on("GET", "api/Device/([^/]+)/Log/Status", r -> {
			List<JsonObject> logs = objects(device(r, r.g(1)).getAsJsonArray("logs"));
			logs.sort(Comparator.comparingLong((JsonObject l) -> l.get("datetime").getAsLong()).reversed());
			return ok("logs", new Gson().toJsonTree(logs));
		});
		s.on("POST", "api/Device/([^/]+)/Log/AddNote", r -> {
			JsonObject d = device(r, r.g(1)), b = r.json();
			if (str(b, "description") == null || str(b, "category") == null) throw fail(400, "string-bad_request");
			d.getAsJsonArray("logs").add(obj("type", 3, "detail", b.get("category"), "description", b.get("description"),
					"datetime", System.currentTimeMillis()));
			return ok();
		});
		s.on("POST", "api/Device/Status", r -> {
			JsonObject b = r.json();
			int target = num(b, "targetStatus");
			if (target < 1 || target > 6 || !b.has("deviceIds")) throw fail(400, "string-bad_request");
			List<JsonObject> devices = new ArrayList<>();
			b.getAsJsonArray("deviceIds").forEach(id -> devices.add(device(r, id.getAsString())));
			devices.forEach(d -> d.addProperty("managementStatus", target));
			return ok();
		});
		s.on("POST", "api/kfsmobile/TaskList/Device/([^/]+)", r -> tasks(r, Set.of(device(r, r.g(1)))));
		s.on("POST", "api/Group/TaskList/Group/([^/]+)", r -> tasks(r, Set.copyOf(s.devicesIn(scope(r, r.g(1), r.json())))));
		s.on("GET", "api/Task/([^/]+)", this::task);
		s.on("POST", "api/Group/ReportList/Group/([^/]+)", this::reports);
		s.on("GET", "api/Report/([^/]+)", this::report);
		s.on("POST", "api/Group/NotificationList/Group/([^/]+)", r -> notifications(s.devicesIn(scope(r, r.g(1), r.json()))));
		s.on("GET", "api/Group/NotificationList/Device/([^/]+)", r -> notifications(List.of(device(r, r.g(1)))));
		s.on("GET", "api/Notification/([^/]+)", this::notification);
		s.on("GET", "api/Device/([^/]+)/Snapshot", r -> {
			JsonObject d = device(r, r.g(1));
			JsonArray out = new JsonArray();
			for (JsonObject snap : objects(d.getAsJsonArray("snapshots"))) {
				JsonObject o = snap.deepCopy();
				o.addProperty("size", content(d, snap).length);
				out.add(o);
			}
			return ok("snapshots", out);
		});
		s.on("GET", "api/Device/Snapshot/SnapshotSetting", r -> {
			user(r);
			return ok("snapshotType", s.state.getAsJsonObject("snapshotSetting").get("snapshotType"));
		});
		s.on("POST", "api/Device/Snapshot/SnapshotSetting", r -> {
			user(r);
			s.state.getAsJsonObject("snapshotSetting").add("snapshotType", types(r.json()));
			return ok();
		});
		s.on("POST", "api/Device/Snapshot/(Retrieve|RetrieveUSBLog)", r -> {
			JsonObject d = device(r, str(r.json(), "deviceId"));
			String id = s.newId("sc");
			scenarios.put(id, obj("deviceId", d.get("deviceId"), "usb", r.g(1).endsWith("USBLog")));
			return ok("scenarioId", id);
		});
		s.on("GET", "api/Device/Snapshot/(?:Retrieve|RetrieveUSBLog)/GetStatus/([^/]+)", this::scenarioStatus);
		s.on("GET", "api/Device/Snapshot/([^/]+)/View", r -> {
			JsonObject[] ds = snapshot(r, r.g(1));
			if (num(ds[1], "snapshotType") == 9) return ok("imageUrl", s.baseUrl() + "files/snapshot/" + r.g(1));
			return ok("text", new String(content(ds[0], ds[1])));
		});
		s.on("POST", "api/Device/Snapshot/([^/]+)", r -> {
			JsonObject[] ds = snapshot(r, r.g(1));
			JsonObject p = r.json().getAsJsonObject("snapshotProperty");
			if (p == null || str(p, "description") == null) throw fail(400, "string-bad_request");
			ds[1].addProperty("description", str(p, "description"));
			return ok();
		});
		s.on("GET", "api/Device/([^/]+)/Snapshot/AutomatedSnapshotSetting", r -> {
			JsonObject o = device(r, r.g(1)).getAsJsonObject("automated").deepCopy();
			o.add("status", ok().get("status"));
			return o;
		});
		s.on("POST", "api/Device/([^/]+)/Snapshot/AutomatedSnapshotSetting", r -> {
			JsonObject u = user(r), a = device(r, r.g(1)).getAsJsonObject("automated"), b = r.json();
			a.add("snapshotType", types(b));
			a.addProperty("retrieveDaily", flag(b, "retrieveDaily"));
			a.addProperty("setBy", str(u, "firstName") + " " + str(u, "lastName"));
			return ok();
		});
		s.on("POST", "api/Task/Device/Snapshot/Create/GetData", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement id : ids(r.json())) {
				out.add(brief(device(r, id.getAsString())));
			}
			return ok("devices", out, "snapshotSettings", s.state.getAsJsonObject("snapshotSetting").get("snapshotType"));
		});
		s.on("POST", "api/Task/Device/Snapshot/Create", this::createSnapshotTask);
		s.on("GET", "files/snapshot/([^/]+)", r -> {
			JsonObject[] ds = snapshotAnyUser(r.g(1));
			return new Reply(200, num(ds[1], "snapshotType") == 9 ? "image/png" : "text/plain", content(ds[0], ds[1]));
		});
	}

	// ---- envelope and session ----

	/** The envelope with status 200 and the given key/value pairs. */
	static JsonObject ok(Object... kv) {
		JsonObject o = obj(kv);
		o.add("status", obj("code", 200, "messageResource", "string-success"));
		return o;
	}

	/** An error in the envelope; 401 also as the HTTP code, the others with HTTP 200 as the presenters read them. */
	static Fail fail(int code, String message) {
		String body = obj("status", obj("code", code, "messageResource", message)).toString();
		return new Fail(new Reply(code == 401 ? 401 : 200, "application/json;charset=UTF-8", body));
	}

	private JsonObject user(Req r) {
		List<String> cookies = r.ex().getRequestHeaders().get("Cookie");
		for (String header : cookies == null ? List.<String>of() : cookies) {
			for (String part : header.split(";")) {
				String p = part.trim();
				String user = p.startsWith(COOKIE + "=") ? sessions.get(p.substring(COOKIE.length() + 1)) : null;
				if (user != null) return s.user(user);
			}
		}
		throw fail(401, "string-session_expired");
	}

	private Object login(Req r) {
		JsonObject b = r.json(), u = s.user(str(b, "id"));
		if (u == null || !str(u, "password").equals(str(b, "password"))) throw fail(401, "string-invalid_user_id_or_password");
		if (flag(u, "locked")) throw fail(401, "string-user_account_is_locked");
		String sid = s.newId("s") + Long.toHexString(Double.doubleToLongBits(Math.random()));
		sessions.put(sid, str(u, "userId"));
		r.ex().getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
		return ok("userId", str(u, "userId"), "isTemporaryPassword", flag(u, "temporary"));
	}

	private Object changePassword(Req r) {
		JsonObject u = user(r), b = r.json();
		if (!r.g(1).equals(str(u, "userId"))) throw fail(403, "string-forbidden");
		String old = str(b, "oldPassword"), pw = str(b, "newPassword");
		if (old == null || pw == null) throw fail(400, "string-bad_request");
		if (!old.equals(str(u, "password"))) throw fail(400, "string-password_did_not_match");
		if (pw.equals(old) || !s.passwordAccepted(pw)) throw fail(400, "string-newpassword_not_accepted");
		u.addProperty("password", pw);
		u.addProperty("temporary", false);
		return ok();
	}

	// ---- groups and devices ----

	private JsonObject group(Req r, String id) {
		JsonObject u = user(r), g = s.group(id);
		if (g == null) throw fail(404, "string-group_not_found");
		if (!s.visible(u).contains(id)) throw fail(403, "string-forbidden");
		return g;
	}

	private JsonObject device(Req r, String id) {
		JsonObject u = user(r), d = s.device(id);
		if (d == null) throw fail(404, "string-device_not_found");
		if (!s.visible(u).contains(str(d, "groupId"))) throw fail(403, "string-forbidden");
		return d;
	}

	private Set<String> scope(Req r, String groupId, JsonObject body) {
		group(r, groupId);
		return s.scope(groupId, num(body, "groupTreeState"));
	}

	private Object groupList(Req r) {
		JsonObject u = user(r), data = new JsonObject(), groups = new JsonObject();
		for (String id : s.visible(u)) {
			data.add(id, obj("k", s.children(id)).get("k"));
			groups.add(id, groupInfo(s.group(id)));
		}
		return ok("grpTree", obj("topGroups", u.get("groups"), "grpTreeData", data), "groups", groups);
	}

	private JsonObject groupInfo(JsonObject g) {
		JsonObject o = g.deepCopy();
		String id = str(g, "groupId");
		o.addProperty("restServer", s.baseUrl());
		o.addProperty("devicesCount", s.devicesIn(s.scope(id, 1)).size());
		o.addProperty("associatedDeviceCount", s.devicesIn(s.scope(id, 2)).size());
		o.addProperty("totalDeviceCount", s.devicesIn(s.scope(id, 3)).size());
		return o;
	}

	/** Device counts by management status (suspended = archived) for the group alone, with its children, and without delegated ones. */
	private JsonObject deviceCount(String groupId) {
		String[] kinds = {"total", "managed", "unmanaged", "suspended", "pending", "notMigrated"};
		int[] codes = {0, 1, 2, 3, 4, 6};
		String[] scopes = {"Direct", "WithoutDelGroup", "WithChildGroup"};
		JsonObject o = new JsonObject();
		for (int sc = 0; sc < 3; sc++) {
			List<JsonObject> in = s.devicesIn(s.scope(groupId, sc + 1));
			for (int k = 0; k < kinds.length; k++) {
				int code = codes[k];
				o.addProperty(kinds[k] + scopes[sc], in.stream().filter(d -> code == 0 || num(d, "managementStatus") == code).count());
			}
		}
		return o;
	}

	private JsonObject groupCount(String groupId) {
		Set<String> all = s.scope(groupId, 3), own = s.scope(groupId, 2);
		List<String> kids = s.children(groupId);
		return obj("groupDirect", kids.size(), "groupTotal", all.size() - 1, "groupTotalWithoutDelGroup", own.size() - 1,
				"delGroupDirect", kids.stream().filter(k -> flag(s.group(k), "delegated")).count(),
				"delGroupTotal", all.stream().filter(k -> flag(s.group(k), "delegated")).count());
	}

	private static JsonObject brief(JsonObject d) {
		return pick(d, "deviceId", "serialNumber", "modelName", "statusType", "managementStatus");
	}

	private Object detail(Req r) throws Exception {
		JsonObject d = device(r, r.g(1)), o = brief(d), p = d.getAsJsonObject("detail").deepCopy();
		JsonObject other = d.getAsJsonObject("other");
		int size = Math.max(16, Math.min(1024, r.query().containsKey("imageSize") ? Integer.parseInt(r.query().get("imageSize")) : 200));
		p.add("manufacturerModelName", pick(d, "modelName", "manufacturer"));
		p.add("network", pick(other, "ipAddress", "macAddress"));
		p.addProperty("deviceImage", Base64.getEncoder().encodeToString(StandInServer.png(str(d, "modelName"), size, size)));
		o.add("properties", p);
		o.add("status", ok().get("status"));
		return o;
	}

	// ---- tasks, reports, notifications ----

	private Object tasks(Req r, Set<JsonObject> devices) {
		Set<String> ids = new HashSet<>();
		devices.forEach(d -> ids.add(str(d, "deviceId")));
		int max = num(r.json(), "maxTaskCount");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject t : s.list("tasks")) {
			if (t.getAsJsonArray("deviceIds").asList().stream().anyMatch(e -> ids.contains(e.getAsString()))) {
				found.add(t);
			}
		}
		found.sort(Comparator.comparingLong((JsonObject t) -> t.get("createdTime").getAsLong()).reversed());
		JsonArray out = new JsonArray();
		for (JsonObject t : max > 0 && found.size() > max ? found.subList(0, max) : found) {
			JsonObject o = pick(t, "taskId", "taskType", "taskName", "taskStatus");
			o.add("devices", serials(t.getAsJsonArray("deviceIds")));
			out.add(o);
		}
		return ok("tasks", out);
	}

	private Object task(Req r) {
		JsonObject u = user(r), t = s.find("tasks", "taskId", r.g(1));
		if (t == null || !visibleIds(u, t.getAsJsonArray("deviceIds"))) throw fail(404, "string-task_not_found");
		JsonObject o = t.deepCopy(), by = s.user(str(t, "createdBy"));
		o.asMap().putAll(obj("devices", serials(t.getAsJsonArray("deviceIds")), "createdByFirstName", by.get("firstName"),
				"createdByLastName", by.get("lastName")).asMap());
		return ok("task", o);
	}

	private Object createSnapshotTask(Req r) {
		JsonObject u = user(r), b = r.json();
		JsonArray ids = ids(b);
		for (JsonElement id : ids) {
			device(r, id.getAsString());
		}
		if (ids.isEmpty() || str(b, "taskName") == null || str(b, "taskName").isEmpty()) throw fail(400, "string-bad_request");
		JsonObject t = pick(b, "taskName", "deviceIds", "isNotificationOn", "isRetryOn", "retryInterval", "snapshotSettings");
		t.asMap().putAll(obj("taskId", s.newId("t"), "taskType", 6, "taskDescription", b.get("description"), "taskStatus", 2,
				"taskTrigger", b.get("taskSchedule"), "scheduledTime", b.get("date"), "retryTime", b.get("retryTimes"),
				"createdTime", System.currentTimeMillis(), "createdBy", u.get("userId"), "taskSource", 2).asMap());
		s.state.getAsJsonArray("tasks").add(t);
		return ok();
	}

	private Object reports(Req r) {
		Set<String> groups = scope(r, r.g(1), r.json());
		JsonArray out = new JsonArray();
		for (JsonObject rep : s.list("reports")) {
			if (groups.contains(str(rep, "groupId"))) {
				JsonObject o = pick(rep, "reportId", "priorityFlag", "reportName", "generatedTime");
				o.add("target", obj("targetType", rep.get("targetType"), "targetCount", rep.getAsJsonArray("targets").size()));
				out.add(o);
			}
		}
		return ok("reports", out);
	}

	private Object report(Req r) {
		JsonObject u = user(r), rep = s.find("reports", "reportId", r.g(1));
		if (rep == null || !s.visible(u).contains(str(rep, "groupId"))) throw fail(404, "string-report_not_found");
		JsonObject o = pick(rep, "reportName", "fileType", "targetType", "filesize", "recipients"), by = s.user(str(rep, "createdBy"));
		o.asMap().putAll(obj("date", rep.get("generatedTime"), "creatorFirstName", by.get("firstName"), "creatorLastName", by.get("lastName")).asMap());
		JsonArray devices = new JsonArray(), groups = new JsonArray();
		for (JsonElement id : rep.getAsJsonArray("targets")) {
			if (num(rep, "targetType") == 1) {
				groups.add(pick(s.group(id.getAsString()), "groupName"));
			} else {
				JsonObject d = s.device(id.getAsString());
				devices.add(d == null ? obj("deviceId", id, "isExists", false) : obj("deviceId", id, "isExists", true,
						"groupName", s.group(str(d, "groupId")).get("groupName"), "deviceName", d.getAsJsonObject("other").get("deviceName"),
						"serialNumber", d.get("serialNumber")));
			}
		}
		o.asMap().putAll(obj("devices", devices, "groups", groups).asMap());
		return ok("report", o);
	}

	private Object notifications(List<JsonObject> devices) {
		JsonArray out = new JsonArray();
		for (JsonObject n : s.list("notifications")) {
			for (JsonObject d : devices) {
				if (str(d, "deviceId").equals(str(n, "deviceId"))) {
					JsonObject o = pick(n, "notificationId", "notificationSubject", "priorityFlag", "type", "receivedTime");
					o.addProperty("serialNumber", str(d, "serialNumber"));
					out.add(o);
				}
			}
		}
		return ok("notifications", out);
	}

	private Object notification(Req r) {
		JsonObject n = s.find("notifications", "notificationId", r.g(1));
		if (n == null) {
			user(r);
			throw fail(404, "string-notification_not_found");
		}
		JsonObject d = device(r, str(n, "deviceId")), type = n.getAsJsonObject("type");
		JsonObject o = pick(n, "recipients", "settingName", "message");
		o.asMap().putAll(obj("notificationType", type.get("notificationType"), "errorEvent", obj("event", type.get("errorSubType")),
				"tonerLevelEvent", obj("tonerColor", type.get("tonerSubType")), "pageCountEvent", obj("meter", type.get("countSubType")),
				"groupName", s.group(str(d, "groupId")).get("groupName"), "deviceName", d.getAsJsonObject("other").get("deviceName"),
				"date", n.get("receivedTime")).asMap());
		return ok("notification", o);
	}

	// ---- snapshots ----

	private JsonObject[] snapshot(Req r, String id) {
		JsonObject[] ds = snapshotAnyUser(id);
		device(r, str(ds[0], "deviceId"));
		return ds;
	}

	private JsonObject[] snapshotAnyUser(String id) {
		for (JsonObject d : s.list("devices")) {
			for (JsonObject snap : objects(d.getAsJsonArray("snapshots"))) {
				if (id.equals(str(snap, "snapshotId"))) return new JsonObject[] {d, snap};
			}
		}
		throw fail(404, "string-snapshot_not_found");
	}

	/** A snapshot's content, made from the device's data: a PNG for IMAGE, else a text page. */
	private byte[] content(JsonObject d, JsonObject snap) throws Exception {
		int type = num(snap, "snapshotType");
		if (type == 9) return StandInServer.png(str(snap, "snapshotId"), 320, 240);
		StringBuilder b = new StringBuilder(SNAPSHOT_NAMES[type < SNAPSHOT_NAMES.length ? type : 0]).append('\n')
				.append(str(d, "modelName")).append(' ').append(str(d, "serialNumber")).append('\n')
				.append(Instant.ofEpochMilli(snap.get("timestamp").getAsLong())).append('\n');
		if (type == 6 || type == 7 || type == 11) {
			for (JsonObject l : objects(d.getAsJsonArray("logs"))) {
				b.append(Instant.ofEpochMilli(l.get("datetime").getAsLong())).append(' ').append(str(l, "detail")).append('\n');
			}
		} else {
			d.getAsJsonObject("counters").entrySet().forEach(e -> b.append(e.getKey()).append('=').append(e.getValue()).append('\n'));
		}
		return b.toString().getBytes();
	}

	/** Each poll moves a retrieval on: in progress on the first, then completed (adding its snapshots) or failed. */
	private Object scenarioStatus(Req r) {
		user(r);
		JsonObject sc = scenarios.get(r.g(1));
		if (sc == null) throw fail(404, "string-scenario_not_found");
		int polls = num(sc, "polls") + 1;
		sc.addProperty("polls", polls);
		if (polls == 2) {
			JsonObject d = s.device(str(sc, "deviceId"));
			if (!s.registered(d)) {
				sc.addProperty("progress", 4);
			} else {
				JsonElement types = flag(sc, "usb") ? JsonParser.parseString("[11]") : s.state.getAsJsonObject("snapshotSetting").get("snapshotType");
				for (JsonElement t : types.getAsJsonArray()) {
					d.getAsJsonArray("snapshots").add(obj("snapshotId", s.newId("s"), "snapshotType", t, "description", "",
							"timestamp", System.currentTimeMillis(), "retrievalType", 2));
				}
				sc.addProperty("progress", 3);
			}
		}
		return ok("progressStatus", polls == 1 ? 2 : num(sc, "progress"));
	}

	// ---- small helpers ----

	private static JsonObject pick(JsonObject from, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) {
			if (from != null && from.has(k)) {
				o.add(k, from.get(k).deepCopy());
			}
		}
		return o;
	}

	private static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> out = new ArrayList<>();
		a.forEach(e -> {
			if (e.isJsonObject()) {
				out.add(e.getAsJsonObject());
			}
		});
		return out;
	}

	private static JsonArray ids(JsonObject b) {
		JsonArray a = b.getAsJsonArray("deviceIds");
		return a == null ? new JsonArray() : a;
	}

	private static JsonArray types(JsonObject b) {
		JsonArray a = b.getAsJsonArray("snapshotType");
		if (a == null) throw fail(400, "string-bad_request");
		return a;
	}

	private JsonArray serials(JsonArray deviceIds) {
		JsonArray out = new JsonArray();
		for (JsonElement id : deviceIds) {
			JsonObject d = s.device(id.getAsString());
			if (d != null) {
				out.add(pick(d, "serialNumber"));
			}
		}
		return out;
	}

	private boolean visibleIds(JsonObject u, JsonArray deviceIds) {
		Set<String> groups = s.visible(u);
		for (JsonElement id : deviceIds) {
			JsonObject d = s.device(id.getAsString());
			if (d != null && groups.contains(str(d, "groupId"))) return true;
		}
		return false;
	}
}
