/*
 * Stand-in for the PhoneBooth API server, which cannot be reached here. A small HTTP server on
 * the loopback (port 18080 unless told otherwise) that does the work of each call the app makes
 * from its own data file (stubs/server/data/catalog.json): handshake, catalog whole and since a
 * time, SMS code (the SMS is printed in the log), sign-in, guest account, social profile,
 * feedback, offer organization, support message, ads with their show/click counters, logo and ad
 * images (plain placeholder PNGs) and speed-test payloads. State (codes, accounts, profiles,
 * counters) is kept in memory. Paths under /test are the same calls made through api_host_test.
 *
 * Run: stubs/run-api [port] [data file]; properties api.port, api.data, api.min, api.max (the
 * last two override the handshake's bounds, read on every handshake). Tests: new ApiServer(),
 * start(), stop().
 */
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_DATA = "stubs/server/data/catalog.json";
	/** Catalog keys in the order the app fills them. */
	static final String[] KEYS = { "dtmfmenu", "dtmfsubmenu", "dtmfchoice", "name", "resources",
			"city", "category", "organization", "contact" };
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final int port;
	private final JSONObject settings;
	private final JSONObject catalog;
	private final JSONArray ads;
	private final Set<String> images = new HashSet<String>();
	private LocalDateTime latestChange = LocalDateTime.MIN;
	private HttpServer server;

	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, String[]> guests = new HashMap<String, String[]>();
	private final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
	private final Map<Long, int[]> adCounters = new HashMap<Long, int[]>();
	private final Random random = new Random();
	private int guestCount = 7000;

	/** An answer the call refuses with an HTTP error status. */
	static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Port and data file from api.port / api.data, or their defaults. */
	public ApiServer() throws IOException, JSONException {
		this(Integer.getInteger("api.port", DEFAULT_PORT), System.getProperty("api.data", DEFAULT_DATA));
	}

	public ApiServer(int port, String dataFile) throws IOException, JSONException {
		this.port = port;
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		settings = data.getJSONObject("settings").getJSONObject("android");
		catalog = data.getJSONObject("catalog");
		ads = data.getJSONArray("ads");
		for (String key : KEYS) {
			JSONArray rows = catalog.getJSONArray(key);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				for (String t : new String[] { "_created", "_changed", "_deleted" }) {
					LocalDateTime time = time(row, t);
					if (time != null && time.isAfter(latestChange)) latestChange = time;
				}
				for (String f : new String[] { "androidlogo", "defaultlogo" }) {
					if (row.has(f)) images.add(row.getString(f));
				}
				if (key.equals("resources")) {
					images.add(row.getString("en"));
					images.add(row.getString("ru"));
					images.add(row.getString("kz"));
				}
			}
		}
		collectAdImages(ads);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.port", DEFAULT_PORT);
		String file = args.length > 1 ? args[1] : System.getProperty("api.data", DEFAULT_DATA);
		ApiServer s = new ApiServer(port, file);
		s.start();
		System.out.println("API stand-in on http://127.0.0.1:" + port + " (data " + file + ", handshake min "
				+ s.min() + " max " + s.max() + ")");
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The last SMS code sent to a number (digits, optional leading +), for tests; null if none. */
	public synchronized String smsCode(String number) {
		return codes.get(number.replaceFirst("^\\+", ""));
	}

	int min() {
		return Integer.getInteger("api.min", settings.optInt("min"));
	}

	int max() {
		return Integer.getInteger("api.max", settings.optInt("max"));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		String host = "live";
		if (path.equals("/test") || path.startsWith("/test/")) {
			host = "test";
			path = path.substring(5);
		}
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String[] note = { "" };
		try {
			Object answer = route(ex, path, query(rawQuery, false), note);
			if (answer instanceof byte[]) {
				type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
				body = (byte[]) answer;
			} else if (answer instanceof String) {
				type = "text/plain; charset=utf-8";
				body = ((String) answer).getBytes(StandardCharsets.UTF_8);
			} else {
				body = answer == null ? new byte[0] : ascii(answer.toString()).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refused e) {
			status = e.status;
			note[0] = "refused: " + e.getMessage();
			body = ascii("{\"result\":\"error\",\"error\":" + JSONObject.quote(e.getMessage()) + "}")
					.getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | RuntimeException e) {
			status = 500;
			note[0] = "failed: " + e;
			body = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		System.out.println("[api " + host + "] " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
				+ (rawQuery == null ? "" : "?" + rawQuery) + " -> " + status + " " + note[0]);
	}

	private Object route(HttpExchange ex, String path, Map<String, String> q, String[] note)
			throws Refused, JSONException, IOException {
		String method = ex.getRequestMethod();
		switch (path) {
		case "/api/handshake":
			need(method, "GET");
			note[0] = "min " + min() + " max " + max();
			return new JSONObject().put("android", json("min", min(), "max", max()));
		case "/api/catalog/all":
			need(method, "GET");
			note[0] = "whole catalog";
			return whole();
		case "/api/catalog/update":
			need(method, "GET");
			return since(q.get("dateTime"), note);
		case "/api/auth":
			return auth(method, q, ex, note);
		case "/api/feedback":
			need(method, "POST");
			return feedback(query(body(ex), true), note);
		case "/api/offer":
			need(method, "POST");
			return offer(query(body(ex), true), note);
		case "/api/support":
			need(method, "POST");
			return support(query(body(ex), true), note);
		case "/adv/get":
			need(method, "GET");
			return ad(number(q, "organization"), number(q, "width"), note);
		case "/adv/shown":
		case "/adv/clicked":
			need(method, "GET");
			return count(number(q, "ad"), number(q, "organization"), path.endsWith("shown"), note);
		case "/speedtest/ping":
			need(method, "GET");
			note[0] = "pong";
			return "pong";
		case "/speedtest/down":
			need(method, "GET");
			long size = number(q, "size");
			if (size < 1 || size > 64L << 20) throw new Refused(400, "size must be 1.." + (64 << 20));
			note[0] = size + " bytes sent";
			byte[] payload = new byte[(int) size];
			for (int i = 0; i < payload.length; i++) payload[i] = (byte) ('a' + i % 26);
			return payload;
		case "/speedtest/up":
			need(method, "POST");
			long length = 0;
			try (InputStream in = ex.getRequestBody()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) length += n;
			}
			note[0] = length + " bytes received";
			return String.valueOf(length);
		default:
			if (images.contains(path)) {
				need(method, "GET");
				note[0] = "placeholder image";
				return png(path);
			}
			throw new Refused(404, "no such path " + path);
		}
	}

	// ---- catalog ----

	/** Every row not deleted, in the file's order, as the bundled asset has them. */
	private JSONObject whole() throws JSONException {
		JSONObject out = new JSONObject();
		for (String key : KEYS) {
			JSONArray rows = catalog.getJSONArray(key), alive = new JSONArray();
			for (int i = 0; i < rows.length(); i++) {
				if (!rows.getJSONObject(i).has("_deleted")) alive.put(strip(rows.getJSONObject(i)));
			}
			out.put(key, alive);
		}
		return out.put("dateTime", now());
	}

	/** Rows deleted, added and updated after the given time, by their own change times. */
	private JSONObject since(String dateTime, String[] note) throws Refused, JSONException {
		LocalDateTime t;
		try {
			t = LocalDateTime.parse(dateTime == null ? "" : dateTime, TIME);
		} catch (DateTimeParseException e) {
			throw new Refused(400, "dateTime '" + dateTime + "' is not yyyy-MM-dd HH:mm:ss");
		}
		JSONObject out = new JSONObject();
		int added = 0, updated = 0, deleted = 0;
		for (String key : KEYS) {
			JSONArray rows = catalog.getJSONArray(key);
			JSONArray d = new JSONArray(), a = new JSONArray(), u = new JSONArray();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				LocalDateTime created = time(row, "_created"), changed = time(row, "_changed"), gone = time(row, "_deleted");
				boolean before = created == null || !created.isAfter(t);
				if (gone != null) {
					if (before && gone.isAfter(t)) d.put(row.getLong("id"));
				} else if (!before) {
					a.put(strip(row));
				} else if (changed != null && changed.isAfter(t)) {
					u.put(strip(row));
				}
			}
			deleted += d.length();
			added += a.length();
			updated += u.length();
			out.put(key, new JSONObject().put("deleted", d).put("added", a).put("updated", u));
		}
		note[0] = "since " + dateTime + ": " + added + " added, " + updated + " updated, " + deleted + " deleted";
		return out.put("dateTime", now());
	}

	private JSONObject row(String key, long id) throws JSONException {
		JSONArray rows = catalog.getJSONArray(key);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.getLong("id") == id && !row.has("_deleted")) return row;
		}
		return null;
	}

	private String now() {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		return (now.isAfter(latestChange) ? now : latestChange).format(TIME);
	}

	// ---- sign-in ----

	private JSONObject auth(String method, Map<String, String> q, HttpExchange ex, String[] note)
			throws Refused, JSONException, IOException {
		String action = q.get("action");
		need(method, "updatesocial".equals(action) ? "POST" : "GET");
		String phone = q.get("phone") == null ? "" : q.get("phone");
		String number = phone.replaceFirst("^\\+", "");
		if ("smscode".equals(action)) {
			if (!number.matches("\\d{11,13}")) {
				note[0] = "malformed number '" + phone + "'";
				return json("result", "invalid_number");
			}
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(number, code);
			System.out.println("SMS to +" + number + ": code " + code);
			note[0] = "code sent to +" + number;
			return json("result", "ok", "phone", number);
		} else if ("auth".equals(action) || "registerfreesip".equals(action)) {
			String code = codes.get(number);
			if (code == null || !md5(phone + code).equals(q.get("hash"))) {
				note[0] = code == null ? "no code was sent to '" + phone + "'" : "wrong hash for +" + number;
				return json("result", "invalid_code");
			}
			String[] account;
			if (action.equals("auth")) {
				account = accounts.get(number);
				if (account == null) account = new String[] { number, password() };
			} else {
				account = guests.remove(q.get("username"));
				if (account == null) {
					note[0] = "no guest account '" + q.get("username") + "'";
					return json("result", "unknown_guest");
				}
			}
			codes.remove(number);
			accounts.put(number, account);
			note[0] = "+" + number + " signed in as " + account[0];
			return json("result", "ok", "sip_account", account[0], "sip_password", account[1]);
		} else if ("freesip".equals(action)) {
			String[] account = { "guest" + (++guestCount), password() };
			guests.put(account[0], account);
			note[0] = "guest account " + account[0];
			return json("result", "ok", "sip_account", account[0], "sip_password", account[1]);
		} else if ("updatesocial".equals(action)) {
			String[] account = accounts.get(number);
			if (account == null) {
				note[0] = "no account for '" + phone + "'";
				return json("result", "unknown_phone");
			}
			if (!md5(account[0] + account[1]).equals(q.get("password"))) {
				note[0] = "wrong password hash for +" + number;
				return json("result", "wrong_password");
			}
			JSONObject profile;
			try {
				profile = new JSONObject(body(ex));
				Object extra = profile.get("social_net_extra");
				if (!(extra instanceof JSONObject)) new JSONObject(extra.toString());
			} catch (JSONException e) {
				note[0] = "profile is not {social_net_type, social_net_extra (JSON)}";
				return json("result", "bad_profile");
			}
			String type = profile.optString("social_net_type");
			if (!type.equals("fb") && !type.equals("vk")) {
				note[0] = "unknown social_net_type '" + type + "'";
				return json("result", "bad_profile");
			}
			profiles.put(number, profile);
			note[0] = type + " profile stored for +" + number;
			return json("result", "ok");
		}
		throw new Refused(400, "unknown action '" + action + "'");
	}

	private String password() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++) sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
		return sb.toString();
	}

	// ---- forms ----

	private JSONObject feedback(Map<String, String> f, String[] note) throws JSONException {
		List<String> errors = new ArrayList<String>();
		for (String r : new String[] { "incoming", "outcoming" }) {
			if (!String.valueOf(f.get(r)).matches("[1-5]")) errors.add(r + " rating must be 1 to 5");
		}
		String contact = String.valueOf(f.get("contact_id"));
		if (!contact.matches("\\d+") || row("contact", Long.parseLong(contact)) == null) {
			boolean org = contact.matches("\\d+") && row("organization", Long.parseLong(contact)) != null;
			errors.add("unknown contact_id " + contact + (org ? " (that is an organization id)" : ""));
		}
		return form(errors, note, "feedback from " + f.get("phone") + " on contact " + contact + ": "
				+ f.get("incoming") + "/" + f.get("outcoming") + " '" + f.get("text") + "'");
	}

	private JSONObject offer(Map<String, String> f, String[] note) throws JSONException {
		List<String> errors = new ArrayList<String>();
		if (f.get("text") == null || f.get("text").trim().isEmpty()) errors.add("Organization text is empty");
		String city = String.valueOf(f.get("city_id"));
		if (!city.matches("\\d+") || row("city", Long.parseLong(city)) == null) errors.add("Unknown city_id " + city);
		return form(errors, note, "offer for city " + city + ": '" + f.get("text") + "'");
	}

	private JSONObject support(Map<String, String> f, String[] note) throws JSONException {
		List<String> errors = new ArrayList<String>();
		if (f.get("text") == null || f.get("text").trim().isEmpty()) errors.add("Message text is empty");
		if (!String.valueOf(f.get("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.add("E-mail address '" + f.get("email") + "' is not valid");
		}
		return form(errors, note, "support message from " + f.get("email") + ": '" + f.get("text") + "'");
	}

	/** {"result":{"state":...}} plus, when refused, "errors":[{"errorMessage":...}]. */
	private JSONObject form(List<String> errors, String[] note, String accepted) throws JSONException {
		JSONObject out = new JSONObject().put("result", json("state", errors.isEmpty()));
		if (errors.isEmpty()) {
			note[0] = "accepted " + accepted;
			return out;
		}
		JSONArray list = new JSONArray();
		for (String e : errors) list.put(json("errorMessage", e));
		note[0] = "state false: " + errors;
		return out.put("errors", list);
	}

	// ---- ads ----

	private JSONObject ad(long organization, long width, String[] note) throws Refused, JSONException {
		if (width < 1) throw new Refused(400, "width must be positive");
		JSONObject ad = adOf(organization);
		if (ad == null) {
			note[0] = "no ad for organization " + organization;
			return null;
		}
		note[0] = "ad " + ad.getLong("ad_id") + " for organization " + organization + ", width " + width;
		return new JSONObject().put("ad_id", ad.getLong("ad_id")).put("views", ad.getJSONArray("views"));
	}

	private JSONObject count(long adId, long organization, boolean shown, String[] note)
			throws Refused, JSONException {
		JSONObject ad = adOf(organization);
		if (ad == null || ad.getLong("ad_id") != adId) {
			throw new Refused(404, "no ad " + adId + " for organization " + organization);
		}
		int[] c = adCounters.computeIfAbsent(adId, k -> new int[2]);
		c[shown ? 0 : 1]++;
		note[0] = "ad " + adId + " shown " + c[0] + ", clicked " + c[1];
		return json("result", "ok", "shown", c[0], "clicked", c[1]);
	}

	private JSONObject adOf(long organization) throws JSONException {
		for (int i = 0; i < ads.length(); i++) {
			if (ads.getJSONObject(i).getLong("organization") == organization) return ads.getJSONObject(i);
		}
		return null;
	}

	/** Ad image sources are relative to adv_api_url (http://127.0.0.1:18080/adv/). */
	private void collectAdImages(Object node) throws JSONException {
		if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++) collectAdImages(((JSONArray) node).get(i));
		} else if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			if (o.has("src")) images.add("/adv/" + o.getString("src"));
			for (Iterator<String> it = o.keys(); it.hasNext();) collectAdImages(o.get(it.next()));
		}
	}

	/** A 48x48 PNG of one colour taken from the path's hash. */
	static byte[] png(String path) throws IOException {
		int size = 48, rgb = path.hashCode() | 0x404040;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- helpers ----

	private static void need(String method, String wanted) throws Refused {
		if (!wanted.equals(method)) throw new Refused(405, method + " not allowed, use " + wanted);
	}

	private static long number(Map<String, String> q, String name) throws Refused {
		try {
			return Long.parseLong(String.valueOf(q.get(name)));
		} catch (NumberFormatException e) {
			throw new Refused(400, name + " '" + q.get(name) + "' is not a number");
		}
	}

	/** Query or form fields; a query's '+' stays '+' (the app sends numbers unencoded). */
	private static Map<String, String> query(String raw, boolean form) {
		Map<String, String> out = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) return out;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!form) v = v.replace("+", "%2B");
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	private static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static JSONObject json(Object... keyValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
		return o;
	}

	private static JSONObject strip(JSONObject row) throws JSONException {
		JSONObject out = new JSONObject();
		for (Iterator<String> it = row.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.startsWith("_")) out.put(k, row.get(k));
		}
		return out;
	}

	private static LocalDateTime time(JSONObject row, String key) {
		return row.has(key) ? LocalDateTime.parse(row.optString(key), TIME) : null;
	}

	/** Non-ASCII characters as \\uXXXX, so any reader's charset gets the same text. */
	private static String ascii(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c < 128) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
