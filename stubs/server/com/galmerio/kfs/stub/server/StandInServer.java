/*
 * Stand-in for the two servers the app talks to (shared/jobs.md 3.1 fleet REST/JSON, 3.2 agent XML), served by one
 * plain HTTP server on 127.0.0.1. Port: system property kfs.stub.port (default 0 = any free port). Its state is held
 * in memory, read at start from stubs/data/server.json (or the file named by system property kfs.stub.data).
 */
package com.galmerio.kfs.stub.server;


import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.*;

public final class StandInServer {

	/** Something the app sent to the agent half: an upload, counters, consumables, a new or a completed task. */
	public record Received(String path, String contentType, byte[] body) {}

	record Reply(int code, String type, byte[] body) {
		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Ends a request early with the given reply. */
	static final class Fail extends RuntimeException {
		final Reply reply;

		Fail(Reply reply) {
			super(null, null, false, false);
			this.reply = reply;
		}
	}

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	record Route(String method, Pattern path, Handler handler) {}

	/** One request: the path match, decoded query, body and the exchange (for headers). */
	record Req(HttpExchange ex, Matcher m, Map<String, String> query, byte[] body) {
		String g(int i) {
			return m.group(i);
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		JsonObject json() {
			JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		}
	}

	final JsonObject state;
	final List<Received> received = Collections.synchronizedList(new ArrayList<>());
	private final List<Route> routes = new ArrayList<>();
	private final HttpServer http;
	private final AgentXml agent;
	private int seq;

	private StandInServer(JsonObject state, int port) throws IOException {
		this.state = state;
		long now = System.currentTimeMillis();
		list("devices").forEach(this::withDefaults);
		for (JsonObject u : list("users")) {
			if (u.has("passwordExpiresInDays")) {
				u.addProperty("passwordExpiresAt", now / 1000 + u.get("passwordExpiresInDays").getAsLong() * 86400);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		new FleetRest(this);
		agent = new AgentXml(this);
		http.createContext("/", this::dispatch);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public static StandInServer start() throws IOException {
		Path file = dataFile();
		JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		return new StandInServer(data, Integer.getInteger("kfs.stub.port", 0));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/": the fleet base URL to type at login; groups name it as their restServer too. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The live in-memory state (same layout as the data file). */
	public JsonObject state() {
		return state;
	}

	public List<Received> received() {
		return new ArrayList<>(received);
	}

	/** Makes every access token issued so far expire, so the app's next agent call gets a 401 and refreshes. */
	public synchronized void expireTokens() {
		agent.expireTokens();
	}

	private static Path dataFile() {
		String p = System.getProperty("kfs.stub.data");
		if (p != null) return Path.of(p);
		for (Path d = Path.of("").toAbsolutePath(); d != null; d = d.getParent()) {
			Path f = d.resolve("stubs/data/server.json");
			if (Files.exists(f)) return f;
		}
		throw new IllegalStateException("stubs/data/server.json not found");
	}

	void on(String method, String regex, Handler h) {
		routes.add(new Route(method, Pattern.compile(regex), h));
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> query = new HashMap<>();
			String q = ex.getRequestURI().getQuery();
			for (String kv : q == null ? new String[0] : q.split("&")) {
				int i = kv.indexOf('=');
				query.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			Reply rep = new Reply(404, "text/plain", "no such route");
			for (Route rt : routes) {
				Matcher m = rt.path.matcher(path);
				if (rt.method.equals(ex.getRequestMethod()) && m.matches()) {
					try {
						Object o;
						synchronized (this) {
							o = rt.handler.handle(new Req(ex, m, query, body));
						}
						rep = o instanceof Reply r ? r : o instanceof JsonObject j
								? new Reply(200, "application/json;charset=UTF-8", j.toString())
								: new Reply(200, "text/xml;charset=UTF-8", String.valueOf(o));
					} catch (Fail f) {
						rep = f.reply;
					} catch (Exception e) {
						rep = new Reply(500, "text/plain", String.valueOf(e));
					}
					break;
				}
			}
			ex.getResponseHeaders().set("Content-Type", rep.type);
			ex.sendResponseHeaders(rep.code, rep.body.length == 0 ? -1 : rep.body.length);
			if (rep.body.length > 0) {
				ex.getResponseBody().write(rep.body);
			}
		} finally {
			ex.close();
		}
	}

	// ---- shared state helpers ----

	String newId(String prefix) {
		return prefix + "-" + (++seq) + "-" + Long.toString(System.nanoTime() & 0xfffff, 36);
	}

	/** Fills a device's missing top-level fields from the data's deviceDefaults. */
	JsonObject withDefaults(JsonObject device) {
		state.getAsJsonObject("deviceDefaults").entrySet().forEach(e -> {
			if (!device.has(e.getKey())) device.add(e.getKey(), e.getValue().deepCopy());
		});
		return device;
	}

	JsonObject object(String key) {
		if (!state.has(key)) state.add(key, new JsonObject());
		return state.getAsJsonObject(key);
	}

	List<JsonObject> list(String key) {
		List<JsonObject> out = new ArrayList<>();
		if (!state.has(key)) {
			state.add(key, new JsonArray());
		}
		state.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
		return out;
	}

	JsonObject find(String key, String idField, String id) {
		for (JsonObject o : list(key)) {
			if (id != null && id.equals(str(o, idField))) return o;
		}
		return null;
	}

	JsonObject user(String id) {
		return find("users", "userId", id);
	}

	JsonObject group(String id) {
		return find("groups", "groupId", id);
	}

	JsonObject device(String id) {
		return find("devices", "deviceId", id);
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : new Gson().toJsonTree(kv[i + 1]));
		}
		return o;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static boolean flag(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	static int num(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	List<String> children(String groupId) {
		List<String> out = new ArrayList<>();
		for (JsonObject g : list("groups")) {
			if (groupId.equals(str(g, "parent"))) {
				out.add(str(g, "groupId"));
			}
		}
		return out;
	}

	/** Group ids of a group's tree-state scope: 1 the group only, 2 with its children except delegated ones, 3 all. */
	Set<String> scope(String groupId, int treeState) {
		Set<String> out = new LinkedHashSet<>();
		out.add(groupId);
		if (treeState >= 2) {
			for (String c : children(groupId)) {
				if (treeState >= 3 || !flag(group(c), "delegated")) {
					out.addAll(scope(c, treeState));
				}
			}
		}
		return out;
	}

	/** The groups a user sees: the user's groups and everything below them. */
	Set<String> visible(JsonObject user) {
		Set<String> out = new LinkedHashSet<>();
		user.getAsJsonArray("groups").forEach(g -> out.addAll(scope(g.getAsString(), 3)));
		return out;
	}

	List<JsonObject> devicesIn(Set<String> groupIds) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject d : list("devices")) {
			if (groupIds.contains(str(d, "groupId"))) {
				out.add(d);
			}
		}
		return out;
	}

	boolean registered(JsonObject device) {
		return device != null && (!device.has("registered") || flag(device, "registered"));
	}

	boolean passwordAccepted(String pw) {
		JsonObject p = state.getAsJsonObject("passwordPolicy");
		return pw != null && pw.length() >= num(p, "minimumLength")
				&& (!flag(p, "isRequiredNumbers") || pw.matches(".*[0-9].*"))
				&& (!flag(p, "isRequiredUppercase") || pw.matches(".*[A-Z].*"))
				&& (!flag(p, "isRequiredLowercase") || pw.matches(".*[a-z].*"))
				&& (!flag(p, "isRequiredSpecialCharacter") || pw.matches(".*[^a-zA-Z0-9].*"))
				&& (!flag(p, "noRepeat") || !Pattern.compile("(.)\\1{2}").matcher(pw).find());
	}

	/** A PNG of the given size, its colours taken from the seed text. */
	static byte[] png(String seed, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(seed.hashCode() | 0x808080));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(seed.hashCode() >>> 8 & 0x7f7f7f));
		g.fillRect(w / 5, h / 3, w * 3 / 5, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
