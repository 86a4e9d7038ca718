/*
 * Stand-in for the portal server, which can't be had here. It serves the requests the app's
 * request workers make, POST /api/<name> with form fields answered in JSON, and the portal's
 * files, GET /files/<path> with Range, from the data folder (stubs/server/data). It does the
 * real work: issues and checks tokens, hands out guest members, checks passwords, reads the
 * app's settings, codes and catalogue from its data files. Plain Java (com.sun.net.httpserver)
 * with org.json; it runs beside the app: in the tests, and in the start command.
 */
package com.bravano.vvportal.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PortalServer {

	/** One API: the request's form fields in, the JSON answer out. */
	public interface ApiHandler {
		String handle(Map<String, String> form) throws Exception;
	}

	/** The portal's answer to a request whose app token it never issued. */
	public static final int STATUS_BAD_TOKEN = 4001;
	public static final int STATUS_BAD_PASSWORD = 4002;
	public static final int STATUS_NOT_FOUND = 4004;

	private final HttpServer http;
	private final File dataDir;
	private final Map<String, ApiHandler> apis = new ConcurrentHashMap<>();
	private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> loggedIn = new ConcurrentHashMap<>();
	private final AtomicInteger nextMemberId = new AtomicInteger(1000);
	private final AtomicInteger nextOrderId = new AtomicInteger(1);
	/** Orders made and not yet paid, by order id. */
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
	/** Each user's purchases; "notified" tells whether the app has heard of it. */
	private final Map<String, JSONArray> purchases = new ConcurrentHashMap<>();

	private PortalServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/api/", this::serveApi);
		http.createContext("/files/", this::serveFile);
		registerStartApis();
		BookApi.register(this);
		SpecialApi.register(this);
		BrowserApi.register(this);
		StoreApi.register(this);
		EpubxApi.register(this);
		PromoApi.register(this);
		MicroLibApi.register(this);
		CourseApi.register(this);
		ShelfApi.register(this);
		AccountApi.register(this);
		UploadApi.register(this);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static PortalServer start(int port, File dataDir) throws IOException {
		PortalServer server = new PortalServer(port, dataDir);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public File dataDir() {
		return dataDir;
	}

	public void stop() {
		http.stop(0);
	}

	public void api(String name, ApiHandler handler) {
		apis.put(name, handler);
	}

	/** A raw handler under path, for requests that aren't form posts (multipart uploads). */
	public void context(String path, com.sun.net.httpserver.HttpHandler handler) {
		http.createContext(path, handler);
	}

	public JSONObject readJson(String name) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
	}

	public static String ok(JSONObject body) throws JSONException {
		return body.put("status", 1).toString();
	}

	public static String fail(int status, String message) throws JSONException {
		return new JSONObject().put("status", status).put("message", message).toString();
	}

	/** True when the request carries an app token this server issued. */
	public boolean knowsApp(Map<String, String> form) {
		String token = form.get("appToken");
		return token != null && appTokens.contains(token);
	}

	private void registerStartApis() {
		api("getToken", form -> {
			String appToken = UUID.randomUUID().toString();
			appTokens.add(appToken);
			return ok(new JSONObject().put("deviceToken", UUID.randomUUID().toString()).put("appToken", appToken)
					.put("serverTime", System.currentTimeMillis() / 1000));
		});
		api("getMember", form -> {
			if (!knowsApp(form)) return fail(STATUS_BAD_TOKEN, "unknown app token");
			int id = nextMemberId.incrementAndGet();
			JSONObject guest = new JSONObject().put("id", id).put("type", 2).put("account", "guest" + id)
					.put("loginToken", UUID.randomUUID().toString()).put("nickName", "Guest " + id);
			return ok(new JSONObject().put("member", guest));
		});
		api("getAppInfo", form -> {
			if (!knowsApp(form)) return fail(STATUS_BAD_TOKEN, "unknown app token");
			JSONObject app = readJson("app.json");
			app.put("speedUrl", baseUrl());
			return ok(new JSONObject().put("app", app));
		});
		api("login", form -> login(form.get("account"), form.get("password"), form.get("deviceToken"), false));
		api("releaseDevice", form -> login(form.get("account"), form.get("password"), form.get("deviceToken"), true));
		api("getBuyList", form -> ok(new JSONObject().put("items", purchasesOf(form.get("userId")))));
		api("checkBuyError", form -> {
			JSONArray unheard = new JSONArray();
			JSONArray all = purchasesOf(form.get("userId"));
			synchronized (all) {
				for (int i = 0; i < all.length(); i++) {
					JSONObject p = all.getJSONObject(i);
					if (!p.optBoolean("notified")) unheard.put(p.put("notified", true));
				}
			}
			return ok(new JSONObject().put("items", unheard));
		});
		api("createOrder", form -> {
			JSONArray bought = purchasesOf(form.get("userId"));
			synchronized (bought) {
				for (int i = 0; i < bought.length(); i++) {
					JSONObject p = bought.getJSONObject(i);
					if (String.valueOf(p.getInt("id")).equals(form.get("itemId")) && String.valueOf(p.getInt("type")).equals(form.get("itemType"))
							&& String.valueOf(p.opt("lessonIds")).equals(String.valueOf(form.get("lessonIds")))) {
						return fail(4005, "already bought");
					}
				}
			}
			String orderId = "order" + nextOrderId.getAndIncrement();
			JSONObject order = new JSONObject().put("userId", form.get("userId")).put("id", Integer.parseInt(form.get("itemId")))
					.put("type", Integer.parseInt(form.get("itemType"))).put("name", form.get("name")).put("lessonIds", form.get("lessonIds"));
			orders.put(orderId, order);
			return ok(new JSONObject().put("orderId", orderId).put("orderInfo", "out_trade_no=" + orderId + "&subject=" + form.get("name")));
		});
		api("confirmOrder", form -> {
			// Only a payment result that names the order's trade number confirms it.
			String orderId = form.get("orderId");
			JSONObject order = orderId == null ? null : orders.get(orderId);
			String result = form.get("result");
			if (order == null || result == null || !result.contains("out_trade_no=" + orderId)) return fail(STATUS_NOT_FOUND, "no such order");
			orders.remove(orderId);
			JSONArray bought = purchasesOf(order.getString("userId"));
			synchronized (bought) {
				bought.put(new JSONObject().put("id", order.getInt("id")).put("type", order.getInt("type"))
						.put("name", order.optString("name")).put("lessonIds", order.opt("lessonIds")).put("notified", true));
			}
			return ok(new JSONObject());
		});
	}

	/** Whether the user has bought (or activated) the item. */
	public boolean bought(String userId, int id, int type) throws JSONException {
		JSONArray all = purchasesOf(userId);
		synchronized (all) {
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (p.getInt("id") == id && p.getInt("type") == type) return true;
			}
		}
		return false;
	}

	/** The lessons of a course the user has bought (orders of item type 3 name them, comma-separated). */
	public JSONArray paidLessonIds(String userId, int courseId) throws JSONException {
		JSONArray ids = new JSONArray();
		JSONArray all = purchasesOf(userId);
		synchronized (all) {
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (p.getInt("id") != courseId || p.getInt("type") != 3) continue;
				for (String id : p.optString("lessonIds").split(",")) if (!id.isEmpty()) ids.put(id);
			}
		}
		return ids;
	}

	/** Adds an item to the user's purchases (an activation); false when it was there already. */
	public boolean addPurchase(String userId, int id, int type, String name) throws JSONException {
		JSONArray all = purchasesOf(userId);
		synchronized (all) {
			if (bought(userId, id, type)) return false;
			all.put(new JSONObject().put("id", id).put("type", type).put("name", name).put("notified", true));
		}
		return true;
	}

	private JSONArray purchasesOf(String userId) {
		return purchases.computeIfAbsent(String.valueOf(userId), k -> new JSONArray());
	}

	/**
	 * Checks the account's password; an account may be signed in on one device: another device
	 * gets status 4003 unless it releases the first one.
	 */
	private String login(String account, String password, String deviceToken, boolean release) throws IOException, JSONException {
		JSONObject accounts = readJson("accounts.json");
		JSONObject user = account == null ? null : accounts.optJSONObject(account);
		if (user == null || !user.getString("password").equals(password)) {
			return fail(STATUS_BAD_PASSWORD, "wrong account or password");
		}
		JSONObject session = loggedIn.get(account);
		if (session != null && !session.getString("device").equals(String.valueOf(deviceToken)) && !release) {
			return fail(4003, "account signed in on another device");
		}
		JSONObject member = new JSONObject().put("id", user.getInt("id")).put("type", 1).put("account", account)
				.put("loginToken", UUID.randomUUID().toString()).put("nickName", user.optString("nickName"));
		loggedIn.put(account, new JSONObject().put("device", String.valueOf(deviceToken)));
		return ok(new JSONObject().put("member", member));
	}

	private void serveApi(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/api/".length());
		ApiHandler handler = apis.get(name);
		String body;
		int code = 200;
		try {
			if (handler == null) {
				code = 404;
				body = fail(STATUS_NOT_FOUND, "no api " + name);
			} else {
				body = handler.handle(parseForm(ex));
			}
		} catch (Exception e) {
			code = 500;
			body = "{\"status\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String raw;
		try (InputStream in = ex.getRequestBody()) {
			raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) raw = raw.isEmpty() ? query : raw + "&" + query;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** A file under data/files, whole or the byte range asked for ("Range: bytes=start-end"). */
	private void serveFile(HttpExchange ex) throws IOException {
		String path = URLDecoder.decode(ex.getRequestURI().getPath(), "UTF-8").substring("/files/".length());
		File root = new File(dataDir, "files").getCanonicalFile();
		File file = new File(root, path).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", 2);
			start = Long.parseLong(parts[0].trim());
			if (parts.length > 1 && !parts[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(parts[1].trim()));
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		long count = end - start + 1;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, count == 0 ? -1 : count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) break;
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	/** Runs the server: [port] [data folder]; by default 8808 and stubs/server/data. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		PortalServer server = start(port, data);
		System.out.println("portal stand-in at " + server.baseUrl());
	}
}
