/*
 * Stand-in for the servers the app talks to, which can't be had: the HTTP servers behind
 * AppConfig.chatUrl, siteUrl, mobileUrl and memoUrl, the image URLs of the notice, and (through
 * ChatActions) the chat socket on 8204 and the file socket on 8205. Own code, written from the
 * app's requests; it keeps everything in memory and listens on this machine only.
 *
 * Requests are form posts or GETs with a plain "action", or "v" = the JSON request encrypted by
 * the app's AesEncryptor with the user's key and "t" = the user id (the login uses a fixed key).
 * Each part of the app has its actions in its own class, registered below.
 *
 * Start: mvn -q test-compile exec:java   (see README)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

	public static final String HOST = "127.0.0.1";

	private static StandInServer running;

	public final int port;
	/** Members by id, in the order they joined. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	private int nextUserId = 1001;

	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final Map<String, Action> images = new HashMap<String, Action>();
	private final Map<String, Action> pages = new HashMap<String, Action>();

	private StandInServer(int port) throws Exception {
		this.port = port;
		action("notice", this::notice);
		action("login", this::login);
		new ProfileActions().register(this);
		new AroundActions().register(this);
		new TalkActions().register(this);
		new MarketActions().register(this);
		new MemoActions().register(this);
		new ChatActions().register(this);
		new Pages().register(this);
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port), 50);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts the server once; later calls return the running one. */
	public static synchronized StandInServer start(int port) throws Exception {
		if (running == null) {
			running = new StandInServer(port);
		}
		return running;
	}

	public static StandInServer get() {
		return running;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("standin.port", args.length > 0 ? args[0] : "8280"));
		start(port);
		System.out.println("stand-in server on " + get().baseUrl() + " (chat socket 8204, file socket 8205)");
		Thread.currentThread().join();
	}

	public String baseUrl() {
		return "http://" + HOST + ":" + port + "/";
	}

	public void action(String name, Action action) {
		actions.put(name, action);
	}

	/** Handles /img/{kind}?... */
	public void image(String kind, Action action) {
		images.put(kind, action);
	}

	/** Handles a GET of the path, e.g. "/chat/webview/talkNotice.php". */
	public void page(String path, Action action) {
		pages.put(path, action);
	}

	public synchronized User user(String id) {
		return id == null ? null : users.get(id);
	}

	public static JSONObject fail(String msg) throws Exception {
		return new JSONObject().put("result", "fail").put("msg", msg);
	}

	private void serve(HttpExchange exchange) {
		Object reply;
		int status = 200;
		try {
			Request request = parse(exchange);
			String path = request.path;
			if (path.startsWith("/img/") && images.containsKey(path.substring(5))) {
				reply = images.get(path.substring(5)).handle(request);
			} else if (request.params.containsKey("action") || request.params.containsKey("v")) {
				reply = dispatch(request);
			} else if (pages.containsKey(path)) {
				reply = pages.get(path).handle(request);
			} else {
				status = 404;
				reply = fail("없는 주소입니다: " + path);
			}
			if (reply == null) {
				status = 404;
				reply = fail("없는 자료입니다.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = "{\"result\":\"fail\",\"msg\":\"" + e + "\"}";
		}
		try {
			byte[] body;
			String type;
			if (reply instanceof byte[]) {
				body = (byte[]) reply;
				type = "image/png";
			} else if (reply instanceof JSONObject || reply instanceof JSONArray) {
				body = reply.toString().getBytes("UTF-8");
				type = "application/json; charset=UTF-8";
			} else {
				body = reply.toString().getBytes("UTF-8");
				type = reply.toString().startsWith("{") ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8";
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Object dispatch(Request request) throws Exception {
		String action = request.param("action");
		if (request.params.containsKey("v")) {
			User user = user(request.param("t"));
			String key = user != null ? user.token : Settings.loginKey;
			try {
				request.json = new JSONObject(decrypt(key, request.param("v")));
			} catch (Exception e) {
				return fail("인증에 실패하였습니다.");
			}
			request.user = user;
			action = request.json.optString("action", null);
			if (user == null && !"login".equals(action)) {
				return fail("인증에 실패하였습니다.");
			}
		}
		Action handler = action == null ? null : actions.get(action);
		if (handler == null) {
			return fail("알 수 없는 요청입니다: " + action);
		}
		if (request.user != null) {
			request.user.lastAccess = System.currentTimeMillis();
		}
		return handler.handle(request);
	}

	/** The other side of the app's AesEncryptor. */
	static String decrypt(String keyText, String encoded) throws Exception {
		byte[] data = Base64.getUrlDecoder().decode(encoded);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
	}

	private JSONObject notice(Request request) throws Exception {
		String img = baseUrl() + "img/";
		JSONObject json = new JSONObject()
				.put("packageName", Settings.packageName)
				.put("version", Settings.version)
				.put("updateMsg", Settings.updateMsg)
				.put("adList", Settings.adList)
				.put("pattern", Settings.pattern)
				.put("chatNoti", Settings.chatNoti)
				.put("chatUrl", Settings.chatNotiUrl)
				.put("isAgreeDefault", Settings.isAgreeDefault)
				.put("profileImgUrl", img + "profile?")
				.put("talkImgUrl", img + "talk?")
				.put("marketImgUrl", img + "market?")
				.put("chatImgUrl", img + "chat?name=")
				.put("talkCnt", Settings.talkCnt)
				.put("marketCnt", Settings.marketCnt)
				.put("messagePoint", Settings.messagePoint)
				.put("talkEventPoint", Settings.talkEventPoint);
		if (Settings.noticeToast != null) {
			json.put("toast", Settings.noticeToast);
		}
		return json;
	}

	private synchronized JSONObject login(Request request) throws Exception {
		JSONObject in = request.json;
		String deviceId = in.getString("deviceId");
		User user = null;
		for (User u : users.values()) {
			if (u.deviceId.equals(deviceId)) {
				user = u;
			}
		}
		if (user == null) {
			user = new User();
			user.id = Integer.toString(nextUserId++);
			user.deviceId = deviceId;
			user.points = Settings.startPoint;
			users.put(user.id, user);
		}
		byte[] token = new byte[16];
		new SecureRandom().nextBytes(token);
		user.token = String.format("%032x", new java.math.BigInteger(1, token));
		user.mobile = in.optString("mobile", "");
		user.latitude = in.optDouble("latitude", -1);
		user.longitude = in.optDouble("longitude", -1);
		user.lastAccess = System.currentTimeMillis();
		if (request.param("regId") != null) {
			user.regId = request.param("regId");
		}
		JSONObject json = new JSONObject()
				.put("userid", user.id)
				.put("token", user.token)
				.put("point", user.points)
				.put("status", user.status)
				.put("xdate", user.xdate)
				.put("server", HOST)
				.put("fileServer", HOST)
				.put("isShowTalkEventDialog", Settings.talkEvent);
		if (!user.nickname.equals("")) {
			json.put("nickname", user.nickname).put("intro", user.intro);
		}
		return json;
	}

	private static Request parse(HttpExchange exchange) throws Exception {
		Request request = new Request();
		request.path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		readForm(exchange.getRequestURI().getRawQuery(), request);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			readMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), request);
		} else if (body.length > 0) {
			readForm(new String(body, "UTF-8"), request);
		}
		return request;
	}

	private static void readForm(String form, Request request) throws Exception {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				request.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void readMultipart(byte[] body, String boundary, Request request) throws Exception {
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headerStart);
			if (next < 0 || headerStart >= body.length) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headerStart);
			String headers = new String(body, headerStart, headerEnd - headerStart, "UTF-8");
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String field = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (fileName == null) {
				request.params.put(field, new String(data, "UTF-8"));
			} else {
				Request.Part part = new Request.Part();
				part.field = field;
				part.fileName = fileName;
				part.data = data;
				request.files.add(part);
			}
			start = next;
		}
	}

	private static String headerValue(String headers, String name) {
		int at = headers.indexOf(" " + name + "=\"");
		if (at < 0) {
			at = headers.indexOf(";" + name + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int from = at + name.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
