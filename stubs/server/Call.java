// Part of the stand-in for the surveillance server: one request. Parses what the app sent, records
// it, decides which product answers the path, checks the login (Basic, Digest or USER/PWD in the
// query) and offers the answer shapes the handlers use.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public final class Call {
	static final Object CLOSE = new Object();
	private static final String REALM = "stand-in";

	public final StandInServer server;
	public final Data data;
	public final HttpExchange ex;
	public final String method, path, rawQuery;
	/** Query parameters in order, decoded; a bare key ("SYSTEM_INFO") has the value "". */
	public final Map<String, String> query = new LinkedHashMap<>();
	/** The body as text ("" for uploads, which the route reads itself). */
	public final String body;
	/** The logged-in user, or null on an open path. */
	public Data.User user;
	private final StandInServer.Request record;
	private boolean answered;

	Call(StandInServer server, HttpExchange ex) {
		this.server = server;
		this.data = server.getData();
		this.ex = ex;
		this.method = ex.getRequestMethod();
		this.path = ex.getRequestURI().getRawPath();
		this.rawQuery = ex.getRequestURI().getRawQuery();
		if (rawQuery != null)
			for (String part : rawQuery.split("&")) {
				if (part.isEmpty())
					continue;
				int eq = part.indexOf('=');
				query.put(dec(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : dec(part.substring(eq + 1)));
			}
		String text = "";
		if (!isUpload())
			try {
				text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				text = "";
			}
		this.body = text;
		this.record = server.record(method, dec(path), rawQuery, body, authUser());
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A POST of frames (push video, talk): read by the route, not here. */
	boolean isUpload() {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		return "POST".equals(method) && ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/octet-stream");
	}

	void run() {
		try {
			String p = dec(path);
			StandInServer.Route r = served(p) ? server.route(p) : null;
			if (r == null)
				reply(404, "text/plain", "ERROR: not found");
			else if (login(p))
				r.handle(this);
			if (!answered)
				reply(200, "text/plain", "");
		} catch (IOException e) {
			// the app went away
		} catch (Exception e) {
			if (!answered)
				try {
					reply(500, "text/plain", "ERROR: " + e);
				} catch (IOException ignored) {
					// the app went away
				}
		} finally {
			ex.close();
		}
	}

	// ---- which product answers which path ----

	/** Whether the running product has this path family at all (else 404 before any login). */
	private boolean served(String p) {
		String kind = data.kind(server.getProduct());
		String lp = p.toLowerCase(Locale.ROOT);
		boolean media = kind.equals("NVR") || kind.equals("CMS") || kind.equals("ENR") || kind.equals("BKS") || kind.equals("ERCServer");
		if (lp.startsWith("/media/") || lp.startsWith("/onvif/") || lp.startsWith("/cgi-bin/livesync") || lp.startsWith("/cgi-bin/searchlib"))
			return media;
		if (lp.startsWith("/lapi/"))
			return kind.equals("LAPI");
		if (lp.startsWith("/cgi-bin/"))
			return !kind.equals("LAPI");
		if (lp.startsWith("/api/project") || lp.startsWith("/api/itemgroup") || lp.startsWith("/api/device") || lp.startsWith("/api/playback"))
			return kind.equals("Cloud");
		return true;
	}

	// ---- login ----

	private String authUser() {
		String a = ex.getRequestHeaders().getFirst("Authorization");
		if (a != null && a.regionMatches(true, 0, "Basic ", 0, 6))
			try {
				String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
				return s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
			} catch (IllegalArgumentException e) {
				return null;
			}
		if (a != null && a.regionMatches(true, 0, "Digest ", 0, 7))
			return params(a.substring(7)).get("username");
		return query.get("USER");
	}

	/** Checks the login for path p; answers 401/599/403 itself and returns false when refused. */
	private boolean login(String p) throws IOException {
		String lp = p.toLowerCase(Locale.ROOT);
		if (lp.equals("/media/product/getproductinfo"))
			return true;
		boolean lapi = lp.startsWith("/lapi/");
		String a = ex.getRequestHeaders().getFirst("Authorization");
		Data.User u = null;
		boolean sent = a != null || (query.containsKey("USER") && query.containsKey("PWD"));
		if (a != null && a.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
				int i = s.indexOf(':');
				u = data.user(i < 0 ? s : s.substring(0, i), i < 0 ? "" : s.substring(i + 1));
			} catch (IllegalArgumentException e) {
				u = null;
			}
		} else if (a != null && a.regionMatches(true, 0, "Digest ", 0, 7)) {
			u = digest(params(a.substring(7)));
		} else if (sent) {
			u = data.user(query.get("USER"), query.get("PWD"));
		}
		if (u == null) {
			if (lapi && sent) {
				lapiError(599, p, 50802, "Unauthorized");
				return false;
			}
			ex.getResponseHeaders().add("WWW-Authenticate", lapi
					? "Digest realm=\"" + REALM + "\", nonce=\"" + Long.toHexString(ThreadLocalRandom.current().nextLong()) + "\", qop=\"auth\", algorithm=\"MD5\""
					: "Basic realm=\"" + REALM + "\"");
			reply(401, "text/plain", "ERROR: 401 Unauthorized");
			return false;
		}
		if (u.maxConnections == 0) {
			fail(403, "1006");
			return false;
		}
		user = u;
		return true;
	}

	private Data.User digest(Map<String, String> d) {
		Data.User u = data.userNamed(d.get("username"));
		if (u == null || d.get("nonce") == null || d.get("response") == null)
			return null;
		String uri = d.getOrDefault("uri", ex.getRequestURI().toString());
		String ha1 = md5(u.name + ":" + d.getOrDefault("realm", REALM) + ":" + u.password), ha2 = md5(method + ":" + uri);
		String qop = d.get("qop");
		String want = qop == null ? md5(ha1 + ":" + d.get("nonce") + ":" + ha2)
				: md5(ha1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":" + qop + ":" + ha2);
		return want.equalsIgnoreCase(d.get("response")) ? u : null;
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		java.util.regex.Matcher k = java.util.regex.Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))").matcher(s);
		while (k.find())
			m.put(k.group(1).toLowerCase(Locale.ROOT), k.group(3) != null ? k.group(3) : k.group(4));
		return m;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- what the app sent ----

	/** A query parameter, name case ignored; null when absent. */
	public String q(String name) {
		for (Map.Entry<String, String> e : query.entrySet())
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		return null;
	}

	public String q(String name, String def) {
		String v = q(name);
		return v == null || v.isEmpty() ? def : v;
	}

	/** The host the app addressed (for addresses handed back), without the port. */
	public String host() {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null || h.isEmpty())
			return "127.0.0.1";
		return h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
	}

	/** The app's own address as the server sees it. */
	public String peer() {
		return ex.getRemoteAddress().getAddress().getHostAddress();
	}

	public InputStream in() {
		return ex.getRequestBody();
	}

	// ---- answers ----

	public void reply(int status, String type, byte[] bytes) throws IOException {
		answered = true;
		record.status = status;
		ex.getResponseHeaders().set("Content-Type", type);
		if (status == 204 || status == 304) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			try (OutputStream o = ex.getResponseBody()) {
				o.write(bytes);
			}
	}

	public void reply(int status, String type, String text) throws IOException {
		reply(status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** 200 with an XML document whose body is xml. */
	public void xml(String xml) throws IOException {
		reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
	}

	/** 200 with camera CGI text lines. */
	public void text(String text) throws IOException {
		reply(200, "text/plain", text);
	}

	public void json(String json) throws IOException {
		reply(200, "application/json", json);
	}

	public void jpeg(byte[] jpg) throws IOException {
		reply(200, "image/jpeg", jpg);
	}

	public void noContent() throws IOException {
		reply(204, "text/plain", new byte[0]);
	}

	/** An error in the shape the app reads at this path: XML ErrorCode, LAPI JSON, or "ErrorCode=<code>". */
	public void fail(int status, String code) throws IOException {
		String lp = path.toLowerCase(Locale.ROOT);
		if (lp.startsWith("/lapi/"))
			lapiError(status, path, Integer.parseInt(code), "Fail");
		else if (lp.endsWith("/getsystemconfig"))
			reply(status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SystemConfig><ErrorCode>" + code + "</ErrorCode></SystemConfig>");
		else
			reply(status, "text/plain", "ErrorCode=" + code);
	}

	private void lapiError(int status, String p, int code, String text) throws IOException {
		reply(status, "application/json", LoginHandler.lapi(p, code, text, "{}"));
	}

	/** Starts a long answer (chunked); the route writes to the stream until the app closes it. */
	public OutputStream stream(String type) throws IOException {
		answered = true;
		record.status = 200;
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(200, 0);
		return ex.getResponseBody();
	}

	/** Whether the user may see the camera live (permissions in the data file). */
	public boolean mayLive(String deviceId) {
		return user != null && user.mayCam(deviceId) && user.live;
	}
}
