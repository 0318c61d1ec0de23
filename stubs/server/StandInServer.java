// Part of the stand-in for the surveillance server: the server itself. A plain JDK HTTP server bound
// to 127.0.0.1 that answers the app's requests from data.xml and what the app sent before, checks
// Basic and Digest logins, keeps the state the app sets (outputs, manual recording, TV wall
// display, ...), records every request and lets tests raise events into the live streams.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class StandInServer {
	/** One request as the app sent it. */
	public static final class Request {
		public final String method, path, query, body, user;
		public volatile int status;

		Request(String method, String path, String query, String body, String user) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.user = user;
		}

		/** Path and query as sent, e.g. "/Media/Snapshot?deviceid=1". */
		public String target() {
			return query == null ? path : path + "?" + query;
		}

		@Override
		public String toString() {
			return method + " " + target() + (body.isEmpty() ? "" : " [" + body + "]") + " -> " + status;
		}
	}

	/** One answer route. */
	public interface Route {
		void handle(Call c) throws Exception;
	}

	/** A camera CGI command: the key's value as sent (may be ""), answered with text lines. */
	public interface Cgi {
		String answer(Call c, Data.Cam cam, String value) throws Exception;
	}

	/** A subscriber of event messages ("all", "ext" or "pos" with a device id) or of media frames. */
	static final class Sub {
		final String kind, deviceId;
		final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

		Sub(String kind, String deviceId) {
			this.kind = kind;
			this.deviceId = deviceId;
		}
	}

	private final int askedPort;
	private final String product;
	private final Data data;
	private HttpServer http;
	private ExecutorService pool;
	private volatile boolean running;
	private final List<Object[]> routes = new ArrayList<>();
	final Map<String, Cgi> cgi = new ConcurrentHashMap<>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	final List<Sub> subs = new CopyOnWriteArrayList<>();

	// ---- state the app sets, kept for later answers ----
	/** Output states: "cam:<device>:<port>" or "ext:<device>:<port>" -> 0/1. */
	public final Map<String, Integer> outputs = new ConcurrentHashMap<>();
	/** Input states: "cam:<device>:<port>" or "ext:<device>:<port>" -> 0/1 (raised by tests). */
	public final Map<String, Integer> inputs = new ConcurrentHashMap<>();
	/** Devices whose manual recording runs. */
	public final Set<String> manualRecord = ConcurrentHashMap.newKeySet();
	/** Running patrol per device ("0" = none). */
	public final Map<String, String> patrols = new ConcurrentHashMap<>();
	/** Last PTZ command per device (as sent, e.g. "PANLEFT,5", "PRESETGOTO,2", "MOVE=UP,5"). */
	public final Map<String, String> ptz = new ConcurrentHashMap<>();
	/** Registered phones: uuid -> {name, serial, arn, platform, model, user}. */
	public final Map<String, Map<String, String>> mobiles = new ConcurrentHashMap<>();
	/** Bookmarks added by the app (each one a field map); the data file's come from Data. */
	public final List<Map<String, String>> bookmarks = new CopyOnWriteArrayList<>();
	/** Notifications and alarms the app sent (each one a field map, "body" = the XML sent). */
	public final List<Map<String, String>> notifications = new CopyOnWriteArrayList<>();
	/** TV wall display: "<wall>:<screen>" -> the Screen element the app posted. */
	public final Map<String, String> tvWallDisplay = new ConcurrentHashMap<>();
	/** Frames received by uploads (push video, talk), per "path?query" and per mobile uuid / device. */
	public final Map<String, AtomicInteger> uploads = new ConcurrentHashMap<>();
	/** Events raised by tests, oldest first: {time (ms), id, src, srctype, code, ...}. */
	public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();

	public StandInServer(int port, String product) {
		this(port, product, Data.load(null));
	}

	public StandInServer(int port, String product, File dataFile) {
		this(port, product, Data.load(dataFile));
	}

	private StandInServer(int port, String product, Data data) {
		this.askedPort = port;
		this.data = data;
		if (data.product(product) == null)
			throw new IllegalArgumentException("stand-in server: no product " + product + " in its data file");
		this.product = product;
		new LoginHandler().register(this);
		new LiveHandler().register(this);
		new PlaybackSearchHandler().register(this);
		new ExtendedDeviceHandler().register(this);
		new MapHandler().register(this);
		new TvWallHandler().register(this);
		new NotificationHandler().register(this);
		new PushCloudHandler().register(this);
	}

	public synchronized StandInServer start() {
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), askedPort), 64);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server cannot listen on port " + askedPort, e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", ex -> new Call(this, ex).run());
		running = true;
		http.start();
		return this;
	}

	public synchronized void stop() {
		running = false;
		for (Sub s : subs)
			s.queue.offer(Call.CLOSE);
		if (http != null)
			http.stop(0);
		if (pool != null)
			pool.shutdownNow();
		http = null;
	}

	public int getPort() {
		return http == null ? askedPort : http.getAddress().getPort();
	}

	public String getProduct() {
		return product;
	}

	public Data getData() {
		return data;
	}

	boolean running() {
		return running;
	}

	// ---- routes ----

	/** Answers requests whose path matches regex (whole path, case ignored); later routes win. */
	public void on(String regex, Route r) {
		routes.add(0, new Object[] {Pattern.compile(regex, Pattern.CASE_INSENSITIVE), r});
	}

	/** Answers camera CGI command key (case ignored); a later registration replaces an earlier one. */
	public void cgi(String key, Cgi c) {
		cgi.put(key.toUpperCase(Locale.ROOT), c);
	}

	Route route(String path) {
		for (Object[] r : routes)
			if (((Pattern) r[0]).matcher(path).matches())
				return (Route) r[1];
		return null;
	}

	// ---- request log ----

	Request record(String method, String path, String query, String body, String user) {
		Request r = new Request(method, path, query, body, user);
		requests.add(r);
		return r;
	}

	public List<Request> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The last request whose path+query starts with prefix (case ignored), or null. */
	public Request lastRequest(String prefix) {
		String p = prefix.toLowerCase(Locale.ROOT);
		List<Request> all = getRequests();
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).target().toLowerCase(Locale.ROOT).startsWith(p))
				return all.get(i);
		return null;
	}

	/** Waits up to timeoutMs for a request whose path+query starts with prefix. */
	public Request awaitRequest(String prefix, long timeoutMs) throws InterruptedException {
		for (long end = now() + timeoutMs; ; Thread.sleep(20)) {
			Request r = lastRequest(prefix);
			if (r != null || now() > end)
				return r;
		}
	}

	public void clearRequests() {
		requests.clear();
	}

	/** Wall clock in ms (not the test clock). */
	static long now() {
		return Instant.now().toEpochMilli();
	}

	// ---- events ----

	/**
	 * Raises one event: an "<Event ...>" line built from attrs (id, src, then the rest in order),
	 * with childLines inside it, sent in a "<Message>" to every message stream it concerns (the
	 * general /Media/Message/ stream always; the extended-device or POS stream of its src). Kept in
	 * events.
	 */
	public void raiseEvent(Map<String, String> attrs, String... childLines) {
		long t = now();
		StringBuilder ev = new StringBuilder("<Event");
		for (Map.Entry<String, String> a : attrs.entrySet())
			ev.append(' ').append(a.getKey()).append("=\"").append(Data.esc(a.getValue())).append('"');
		if (childLines.length == 0)
			ev.append("/>");
		else
			ev.append(">\n").append(String.join("\n", childLines)).append("\n</Event>");
		Map<String, String> kept = new java.util.LinkedHashMap<>(attrs);
		kept.put("time", String.valueOf(t));
		kept.put("lines", String.join("\n", childLines));
		events.add(kept);
		String id = attrs.getOrDefault("id", ""), src = attrs.getOrDefault("src", "");
		String msg = message(t, null, ev.toString());
		for (Sub s : subs) {
			boolean ext = "ext".equals(s.kind) && src.equals(s.deviceId) && !id.equals("POS");
			boolean pos = "pos".equals(s.kind) && src.equals(s.deviceId) && id.equals("POS");
			if ("all".equals(s.kind) || ext || pos)
				s.queue.offer(msg);
		}
	}

	/** A camera input changed: message DI<port> and a DI frame on the camera's media streams. */
	public void raiseDI(String deviceId, int port, boolean on) {
		inputs.put("cam:" + deviceId + ":" + port, on ? 1 : 0);
		raiseEvent(attrs("id", "DI" + port, "src", deviceId, "srctype", "Camera", "port", String.valueOf(port), "active", on ? "on" : "off"));
		Data.Cam cam = data.cam(deviceId);
		byte[] di = new byte[Math.max(cam == null ? 0 : cam.di, port)];
		for (int i = 0; i < di.length; i++)
			di[i] = (byte) inputs.getOrDefault("cam:" + deviceId + ":" + (i + 1), 0).intValue();
		frame(deviceId, FrameWriter.DI, di);
	}

	/** Motion in a region (1..16) of a camera: message Motion<region> and a motion frame. */
	public void raiseMotion(String deviceId, int region, boolean on) {
		inputs.put("motion:" + deviceId + ":" + region, on ? 1 : 0);
		raiseEvent(attrs("id", "Motion" + region, "src", deviceId, "srctype", "Camera", "port", String.valueOf(region), "active", on ? "on" : "off"));
		byte[] md = new byte[17];
		for (int i = 0; i < 16; i++)
			md[i] = (byte) inputs.getOrDefault("motion:" + deviceId + ":" + (i + 1), 0).intValue();
		frame(deviceId, FrameWriter.MOTION, md);
	}

	/** A sound-detection or IVS frame on a camera's media streams (type FrameWriter.SOUND / IVS). */
	public void frame(String deviceId, int type, byte[] payload) {
		for (Sub s : subs)
			if ("media".equals(s.kind) && deviceId.equals(s.deviceId))
				s.queue.offer(new Object[] {type, payload});
	}

	/** A network DIO input or output (io "input"/"output") of an extended device changed. */
	public void raiseNetworkDIO(String extId, String io, String port, boolean on) {
		(io.equals("output") ? outputs : inputs).put("ext:" + extId + ":" + port, on ? 1 : 0);
		raiseEvent(attrs("id", "NETWORKDIO", "src", extId, "srctype", "ExtendedDevice", "io", io, "port", port, "code", on ? "101" : "102", "active", on ? "on" : "off"));
	}

	/** A car park event (e.g. code 101) at a station item. */
	public void raisePark(String extId, String itemId, String code, String station, String number, String description) {
		raiseEvent(attrs("id", "PARK", "src", extId, "srctype", "ExtendedDevice", "type", "Event", "itemid", itemId, "code", code),
				"<Station>" + Data.esc(station) + "</Station>", "<Number>" + Data.esc(number) + "</Number>",
				"<Description>" + Data.esc(description) + "</Description>");
	}

	/** An access control event (e.g. code 1101 granted) at a reader item. */
	public void raiseAccess(String extId, String itemId, String code, String card, String memberName, String iface) {
		raiseEvent(attrs("id", "AccessControl", "src", extId, "srctype", "ExtendedDevice", "type", "Event", "itemid", itemId, "code", code,
				"time", String.format(Locale.ROOT, "%.3f", now() / 1000.0)),
				"<Interface>" + Data.esc(iface) + "</Interface>", "<Site>" + Data.esc(readerSite(extId, itemId)) + "</Site>", "<Description>" + Data.esc(code) + "</Description>",
				"<Member type=\"Staff\">", "<Number>" + Data.esc(card) + "</Number>", "<Name>" + Data.esc(memberName) + "</Name>", "</Member>",
				"<CardNumber type=\"Card\">" + Data.esc(card) + "</CardNumber>");
	}

	/** The site of a door's reader in the data file ("" when it has none). */
	private String readerSite(String extId, String itemId) {
		for (org.w3c.dom.Element i : Data.kids(data.byId("ExtendedDevices", "ExtendedDevice", extId), "Item"))
			if (Data.a(i, "id").equals(itemId))
				return Data.a(i, "site");
		return "";
	}

	/** A POS transaction line (e.g. code 1101 item sold). */
	public void raisePOS(String posId, String code, String description, String quantity, String price) {
		raiseEvent(attrs("id", "POS", "src", posId, "srctype", "POS", "code", code),
				"<Description>" + Data.esc(description) + "</Description>", "<Quantity>" + Data.esc(quantity) + "</Quantity>",
				"<Price>" + Data.esc(price) + "</Price>", "<ExtendedPrice>" + Data.esc(price) + "</ExtendedPrice>");
	}

	/** A GPS position of a camera, or of a recorder with src "Source:<id>" (code 101: NMEA ddmm.mmmm). */
	public void raiseGPS(String src, double lat, double lon) {
		raiseEvent(attrs("id", "GPS", "src", src, "srctype", src.startsWith("Source:") ? "Source" : "Camera", "code", "101"),
				"<PositionState>A</PositionState>",
				"<Latitude>" + MapHandler.nmea(lat) + "</Latitude>", "<Longitude>" + MapHandler.nmea(lon) + "</Longitude>",
				"<NorthOrSouth>" + (lat < 0 ? "S" : "N") + "</NorthOrSouth>", "<EastOrWest>" + (lon < 0 ? "W" : "E") + "</EastOrWest>");
	}

	/** Sends the record status (connected, tamper, manual recording) of every camera to the general streams. */
	void recordStatusToAll() {
		String msg = recordStatusMessage();
		for (Sub s : subs)
			if ("all".equals(s.kind))
				s.queue.offer(msg);
	}

	String recordStatusMessage() {
		StringBuilder b = new StringBuilder();
		for (Data.Cam c : data.cams()) {
			boolean rec = manualRecord.contains(c.id);
			b.append(b.length() == 0 ? "" : "\n").append("<Event id=\"RecordStatus\" src=\"").append(c.id).append("\" srctype=\"Camera\" active=\"")
					.append("1,0,").append(rec ? 1 : 0).append("\"/>");
		}
		return message(now(), null, b.toString());
	}

	static String message(long t, String id, String body) {
		return "<Message Time=\"" + t / 1000 + "." + String.format("%03d", t % 1000) + "\"" + (id == null ? "" : " id=\"" + id + "\"") + ">\n"
				+ (body.isEmpty() ? "" : body + "\n") + "</Message>";
	}

	static Map<String, String> attrs(String... kv) {
		Map<String, String> m = new java.util.LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Counts one received upload frame. */
	void countUpload(String key) {
		uploads.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
	}

	/** Frames received so far under key (a "path?query", a mobile uuid, or "talk:<device>"). */
	public int uploadedFrames(String key) {
		AtomicInteger n = uploads.get(key);
		return n == null ? 0 : n.get();
	}

	/** Runs the server alone: args = port [product] [data file]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String product = args.length > 1 ? args[1] : "NVR";
		StandInServer s = args.length > 2 ? new StandInServer(port, product, new File(args[2])) : new StandInServer(port, product);
		s.start();
		System.out.println("stand-in server (" + s.getProduct() + ") on http://127.0.0.1:" + s.getPort() + "/  users: " + s.getData().userNames());
		Thread.currentThread().join();
	}
}
