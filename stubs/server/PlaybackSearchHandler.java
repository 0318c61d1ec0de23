// Part of the stand-in for the surveillance server: playback and search. Recorded streams start at
// the time asked (sync playback sessions: seek, play, pause, step, rate; the RTSP playback files
// and the /LAPI RecordURL are answered by LiveHandler, a camera's recordings by the V2_QUERYLS CGI
// command of LoginHandler, which this handler extends with the camera's events, plus
// GET_NEAR_EVENT, and by the /LAPI record search). The data file's recordings, events, event
// series and bookmarks, the events tests raise and the bookmarks the app adds
// (StandInServer.bookmarks) are what the tracks and searches answer from; times are compared to
// the second.
package server;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import static server.Data.a;
import static server.Data.esc;

final class PlaybackSearchHandler {
	private static final String BOUNDARY = "standin-search";
	/** An instant event is drawn on the track as this long (ms). */
	private static final long MARK_MS = 10000;

	/** One recorded event: its device (camera, extended device or POS), id, time and attributes. */
	static final class Ev {
		final String dev, id;
		final long t;
		final Map<String, String> at;

		Ev(String dev, String id, long t, Map<String, String> at) {
			this.dev = dev;
			this.id = id;
			this.t = t;
			this.at = at;
		}

		String a(String name) {
			return at.getOrDefault(name, "");
		}
	}

	/** One sync playback session: the media time at anchor (wall ms), playing or not, its rate. */
	static final class Session {
		long pos, anchor = StandInServer.now();
		boolean playing, step;
		double rate = 1;
		int changes;

		synchronized long at() {
			return playing && !step ? pos + (long) ((StandInServer.now() - anchor) * rate) : pos;
		}

		synchronized void set(long t, boolean play) {
			pos = t;
			anchor = StandInServer.now();
			playing = play;
			changes++;
			notifyAll();
		}
	}

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	void register(StandInServer s) {
		s.on("/Media/SyncPlayback", this::syncStream);
		s.on("/Media(/Source)?/SyncPlayback/\\w+", this::syncControl);
		s.on("/Media/SearchTrack", this::track);
		s.on("/Media/SearchTrack/getNearTime", this::nearTime);
		s.on("/Media/SearchTrack/getNearEvent", this::nearEvent);
		s.on("/Media/SearchEvent", this::searchEvent);
		s.on("/Media/Bookmark/search", this::searchBookmark);
		s.on("/Media/NetworkDIO/Playback/search", c -> extSearch(c, "NETWORKDIO", false, "code"));
		s.on("/Media/Park/Playback/search", c -> extSearch(c, "PARK", false, "code"));
		s.on("/Media/AccessControl/Playback/searchEvent", c -> extSearch(c, "AccessControl", true, "event"));
		s.on("/Media/Door/Playback/search", c -> extSearch(c, "Door", false, "code"));
		s.on("/Media/POS/Playback/searchActive", c -> extSearch(c, "POS", false, "active"));
		s.on("/Media/POS/Playback/searchReceipt", c -> extSearch(c, "Receipt", false, null));
		s.on("/Media/(NetworkDIO|Park|AccessControl|Door|POS)/Playback/searchTrack", this::extTrack);
		s.on("/Media/(NetworkDIO|Park)/Playback/getNearEvent", this::extNear);
		s.on("/Media/POS/Playback/getNearActive", this::extNear);
		StandInServer.Cgi recordings = s.cgi.get("V2_QUERYLS");
		s.cgi("V2_QUERYLS", (c, cam, v) -> v.split(",").length > 2 && !v.split(",")[2].toUpperCase(Locale.ROOT).contains("RECORDING")
				? cameraEventList(c, cam, v) : recordings.answer(c, cam, v));
		s.cgi("GET_NEAR_EVENT", this::cameraNear);
		s.on("/LAPI/V1.0/Channels/\\d+/Media/Video/Streams/\\d+/Records", c -> LoginHandler.lapiCam(c, cam -> lapiRecords(c, cam)));
	}

	// ---- sync playback ----

	/** The recorded frames of deviceid from the session's time: pictures while playing, one after a seek or step, else time frames. */
	private void syncStream(Call c) throws IOException {
		Data.Cam cam = c.data.cam(c.q("deviceid", ""));
		if (cam == null) {
			c.fail(404, "404");
			return;
		}
		if (!c.user.mayCam(cam.id) || !c.user.playback) {
			c.fail(403, "403");
			return;
		}
		Session ss = session(c);
		int seed = FrameWriter.seed(cam.id), seen = 0;
		long sent = 0;
		try (OutputStream o = c.stream("application/x-acti-frames")) {
			while (c.server.running()) {
				long t;
				boolean show;
				synchronized (ss) {
					t = ss.at();
					show = ss.playing && !ss.step || ss.changes != seen;
					seen = ss.changes;
				}
				if (show) {
					byte[] jpg = recorded(c.data, cam.id, t) ? FrameWriter.picture(cam.name, t, "playback x" + ss.rate, seed, 320, 240) : new byte[0];
					FrameWriter.frame(o, FrameWriter.VIDEO, jpg, t);
					sent = StandInServer.now();
				} else if (StandInServer.now() - sent >= 1000) {
					FrameWriter.frame(o, FrameWriter.TIME, new byte[0], t);
					sent = StandInServer.now();
				}
				o.flush();
				synchronized (ss) {
					if (ss.changes == seen)
						ss.wait(FrameWriter.TICK_MS);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Session session(Call c) {
		return sessions.computeIfAbsent(c.q("syncsession", ""), k -> new Session());
	}

	/** setcurrenttime?currenttime=, Play, Pause, StepNext, SetPlayMode?action=&playrate= (F = frame by frame). */
	private void syncControl(Call c) throws IOException {
		Session ss = session(c);
		String op = c.path.substring(c.path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
		synchronized (ss) {
			switch (op) {
				case "setcurrenttime":
					ss.set(Long.parseLong(c.q("currenttime", "0")), ss.playing);
					break;
				case "play":
					ss.set(ss.at(), true);
					break;
				case "pause":
					ss.set(ss.at(), false);
					break;
				case "stepnext":
					ss.set(ss.at() + FrameWriter.TICK_MS, ss.playing);
					break;
				case "setplaymode":
					String r = c.q("playrate", "1");
					long t = ss.at();
					ss.step = r.equalsIgnoreCase("F");
					if (!ss.step)
						ss.rate = Double.parseDouble(r);
					ss.set(t, ss.playing);
					break;
				default:
					c.fail(404, "404");
					return;
			}
		}
		c.text("OK");
	}

	// ---- tracks ----

	static boolean recorded(Data d, String camId, long t) {
		for (Element r : LoginHandler.recordings(d, camId))
			if (t >= d.at(a(r, "from")) && t < d.at(a(r, "to")))
				return true;
		return false;
	}

	/** part columns over [starttime, endtime]: Record, Motion and DI as runs ("1|0-n-n..."). */
	private void track(Call c) throws IOException {
		String dev = c.q("deviceid", "");
		if (c.data.cam(dev) == null) {
			c.fail(404, "404");
			return;
		}
		if (!c.user.mayCam(dev) || !c.user.playback) {
			c.fail(403, "403");
			return;
		}
		long s = Long.parseLong(c.q("starttime", "0")), e = Long.parseLong(c.q("endtime", "0"));
		int part = Integer.parseInt(c.q("part", "1"));
		boolean[] rec = new boolean[part], motion = new boolean[part], di = new boolean[part];
		List<Ev> evs = events(c, x -> x.dev.equals(dev));
		for (int i = 0; i < part; i++) {
			long a = s + (e - s) * i / part, b = s + (e - s) * (i + 1) / part;
			for (Element r : LoginHandler.recordings(c.data, dev))
				rec[i] |= c.data.at(a(r, "from")) < b && c.data.at(a(r, "to")) > a;
			for (Ev x : evs)
				if (x.t < b && x.t + MARK_MS > a) {
					motion[i] |= x.id.startsWith("Motion") || x.id.startsWith("PIR");
					di[i] |= x.id.startsWith("DI");
				}
		}
		c.xml("<SearchTrack><Record>" + runs(rec) + "</Record><Motion>" + runs(motion) + "</Motion><DI>" + runs(di) + "</DI></SearchTrack>");
	}

	/** "1" or "0" for whether the first run is marked, then the run lengths: 1,1,0 gives "1-2-1". */
	static String runs(boolean[] v) {
		StringBuilder b = new StringBuilder(v.length > 0 && v[0] ? "1" : "0");
		int n = 0;
		for (int i = 0; i < v.length; i++) {
			if (i > 0 && v[i] != v[i - 1]) {
				b.append('-').append(n);
				n = 0;
			}
			n++;
		}
		return n > 0 ? b.append('-').append(n).toString() : b.toString();
	}

	/** The recording start or end, or event, nearest before (Backward) or after (Forward) searchtime; 0 when none. */
	private void nearTime(Call c) throws IOException {
		String dev = c.q("deviceid", "");
		List<Long> marks = new ArrayList<>();
		for (Element r : LoginHandler.recordings(c.data, dev)) {
			marks.add(c.data.at(a(r, "from")));
			marks.add(c.data.at(a(r, "to")));
		}
		for (Ev x : events(c, x -> x.dev.equals(dev)))
			marks.add(x.t);
		c.xml("<NearTime>" + near(marks, Long.parseLong(c.q("searchtime", "0")), c.q("direct", "").equalsIgnoreCase("Forward"), 1000) + "</NearTime>");
	}

	/** The nearest mark more than gap ms after (forward) or before t; 0 when none. */
	static long near(List<Long> marks, long t, boolean forward, long gap) {
		long best = 0;
		for (long m : marks)
			if (forward ? m >= t + gap && (best == 0 || m < best) : m <= t - gap && m > best)
				best = m;
		return best;
	}

	// ---- events ----

	/** Camera event codes by id prefix, as the app's event filter names them. */
	private static final String[][] CODES = {{"Motion", "5", "MOTION"}, {"PIR", "6", "PIR"}, {"DI", "7", "INPUT"}, {"AudioIn", "9", "SOUNDDETECT"},
			{"PushVideo", "20", "PUSHVIDEO"}, {"Video", "8", "VIDEOSTATUS"}, {"Network", "1", "NETWORK"}, {"ManualRecord", "21", "MANUALRECORD"}};

	static String[] code(String id) {
		for (String[] k : CODES)
			if (id.startsWith(k[0]))
				return k;
		return new String[] {id, "0", id.toUpperCase(Locale.ROOT)};
	}

	/** The data file's events and event series, and the events raised since, oldest first. */
	static List<Ev> events(Call c, Predicate<Ev> keep) {
		List<Ev> r = new ArrayList<>();
		for (Element e : c.data.list("Events", "*")) {
			Map<String, String> m = new LinkedHashMap<>();
			for (int i = 0; i < e.getAttributes().getLength(); i++)
				m.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
			if (e.getTagName().equals("EventSeries"))
				for (long t = c.data.at(a(e, "from")), end = c.data.at(a(e, "to")), step = (long) (Double.parseDouble(a(e, "every", "600")) * 1000); t <= end; t += step)
					r.add(new Ev(a(e, "device"), a(e, "id"), t, m));
			else
				r.add(new Ev(a(e, "device"), a(e, "id"), c.data.at(a(e, "at")), m));
		}
		for (Map<String, String> m : c.server.events)
			r.add(new Ev(m.getOrDefault("src", ""), m.getOrDefault("id", ""), Long.parseLong(m.get("time")), m));
		r.removeIf(keep.negate());
		r.sort(Comparator.comparingLong(x -> x.t));
		return r;
	}

	static Set<String> list(String v) {
		Set<String> r = new HashSet<>(Arrays.asList(v.split("\\s*,\\s*")));
		r.remove("");
		return r;
	}

	/** Camera events of the user's cameras among deviceid, of the codes in event= (or names in filter=). */
	private List<Ev> cameraEvents(Call c) {
		Set<String> devs = list(c.q("deviceid", "")), codes = list(c.q("event", "")), names = list(c.q("filter", ""));
		return events(c, x -> devs.contains(x.dev) && c.data.cam(x.dev) != null && c.user.mayCam(x.dev) && c.user.playback
				&& (codes.contains(code(x.id)[1]) || names.contains(code(x.id)[2])));
	}

	/** starttime..endtime (ms, to the second, both included): one "<Event .../>" line per event, Time in seconds. */
	private void searchEvent(Call c) throws IOException {
		long s = Long.parseLong(c.q("starttime", "0")), e = Long.parseLong(c.q("endtime", "0"));
		List<String> parts = new ArrayList<>();
		for (Ev x : cameraEvents(c))
			if (x.t / 1000 >= s / 1000 && x.t / 1000 <= e / 1000) {
				String[] k = code(x.id);
				String port = x.a("port").isEmpty() ? x.id.replaceAll("\\D", "") : x.a("port");
				parts.add("<Event id=\"" + esc(x.id) + "\"" + (k[1].equals("9") ? " active=\"ON\"" : "") + " code=\"" + k[1] + "\" port=\"" + esc(port)
						+ "\" deviceid=\"" + x.dev + "\" Time=\"" + x.t / 1000 + "\" Bias=\"0\" DaylightBias=\"0\"/>");
			}
		multipart(c, parts);
	}

	/** The time of the user's event of deviceid nearest after (forward) or before searchtime, any kind; 0 when none. */
	private void nearEvent(Call c) throws IOException {
		Set<String> devs = list(c.q("deviceid", ""));
		List<Long> marks = new ArrayList<>();
		for (Ev x : events(c, x -> devs.contains(x.dev) && c.data.cam(x.dev) != null && c.user.mayCam(x.dev)))
			marks.add(x.t);
		c.xml("<NearEvent><Time>" + near(marks, Long.parseLong(c.q("searchtime", "0")), c.q("direct", "").equalsIgnoreCase("forward"), 1) + "</Time></NearEvent>");
	}

	// ---- bookmarks ----

	/** The data file's bookmarks and those the app added, as field maps (times in ms). */
	static List<Map<String, String>> bookmarks(Call c) {
		List<Map<String, String>> r = new ArrayList<>();
		for (Element b : c.data.list("Bookmarks", "Bookmark")) {
			long t = c.data.at(a(b, "at"));
			Map<String, String> m = new LinkedHashMap<>();
			m.put("uid", a(b, "uid"));
			m.put("Name", a(b, "name"));
			m.put("Description", a(b, "description"));
			m.put("Channel", a(b, "device"));
			m.put("creator", a(b, "creator"));
			m.put("BookmarkTime", String.valueOf(t));
			m.put("BookmarkStartTime", String.valueOf(t - (long) (Double.parseDouble(a(b, "before", "0")) * 1000)));
			m.put("BookmarkEndTime", String.valueOf(t + (long) (Double.parseDouble(a(b, "after", "0")) * 1000)));
			m.put("created", String.valueOf(c.data.t0));
			r.add(m);
		}
		r.addAll(c.server.bookmarks);
		r.sort(Comparator.comparingLong(m -> time(m.get("BookmarkTime"))));
		return r;
	}

	private static long time(String v) {
		try {
			return Long.parseLong(v);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** channel (list), creator (exact with fully_compliant_creator=1, else a part of it), content (a part of the name or description); paged. */
	private void searchBookmark(Call c) throws IOException {
		Set<String> chans = list(c.q("channel", ""));
		String creator = c.q("creator", ""), content = c.q("content", "").toLowerCase(Locale.ROOT);
		boolean exact = c.q("fully_compliant_creator", "0").equals("1");
		List<Map<String, String>> all = new ArrayList<>();
		for (Map<String, String> m : bookmarks(c)) {
			String ch = m.getOrDefault("Channel", "");
			if (chans.contains(ch) && c.user.mayCam(ch) && (creator.isEmpty() || (exact ? m.get("creator").equals(creator) : m.get("creator").contains(creator)))
					&& (m.get("Name") + "\n" + m.get("Description")).toLowerCase(Locale.ROOT).contains(content))
				all.add(m);
		}
		List<Map<String, String>> found = page(c, all, m -> time(m.get("BookmarkTime")));
		List<String> parts = new ArrayList<>();
		for (Map<String, String> m : found)
			parts.add("<Bookmark uid=\"" + esc(m.get("uid")) + "\" name=\"" + esc(m.get("Name")) + "\" creator=\"" + esc(m.get("creator"))
					+ "\" creator_src=\"" + esc(m.getOrDefault("sourceid", "")) + "\" channel=\"" + esc(m.get("Channel")) + "\" bookmarktime=\""
					+ time(m.get("BookmarkTime")) + "\" bookmarkstarttime=\"" + time(m.get("BookmarkStartTime")) + "\" bookmarkendtime=\""
					+ time(m.get("BookmarkEndTime")) + "\" createdatetime=\"" + esc(m.getOrDefault("created", "0")) + "\">\r\n<Description>"
					+ esc(m.get("Description")) + "</Description>\r\n</Bookmark>");
		multipart(c, parts);
	}

	// ---- a camera's own recordings and events (CGI) ----

	/** The camera's type name of an event: Motion<n> is MD<n>, DI<n> stays. */
	private static String cgiType(Ev x) {
		return x.id.startsWith("Motion") ? "MD" + x.id.substring(6) : x.id;
	}

	/** V2_QUERYLS=<start>,<end>,<types a|b>,<index> (UTC s): each event of those types as its On and Off (MARK_MS later). */
	private String cameraEventList(Call c, Data.Cam cam, String v) {
		String[] p = v.split(",");
		long from = Long.parseLong(p[0].trim()), to = Long.parseLong(p[1].trim());
		Set<String> types = new HashSet<>(Arrays.asList(p[2].split("\\|")));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Events>");
		for (Ev x : events(c, x -> x.dev.equals(cam.id) && types.contains(cgiType(x))))
			if (x.t / 1000 >= from && x.t / 1000 <= to)
				b.append("<Event Type=\"").append(cgiType(x)).append("\" State=\"On\" UTC=\"").append(x.t / 1000).append("\"/><Event Type=\"")
						.append(cgiType(x)).append("\" State=\"Off\" UTC=\"").append((x.t + MARK_MS) / 1000).append("\"/>");
		return b.append("</Events>").toString();
	}

	/** GET_NEAR_EVENT=<time s>,<1 forward|0 backward>,<RECORDING[n] or event types>: the nearest recording start/end or event, in s (0: none). */
	private String cameraNear(Call c, Data.Cam cam, String v) {
		String[] p = v.split(",");
		boolean rec = p.length < 3 || p[2].toUpperCase(Locale.ROOT).startsWith("RECORDING");
		Set<String> types = new HashSet<>(Arrays.asList(p.length < 3 ? new String[0] : p[2].split("\\|")));
		List<Long> marks = new ArrayList<>();
		if (rec)
			for (Element r : LoginHandler.recordings(c.data, cam.id)) {
				marks.add(c.data.at(a(r, "from")) / 1000);
				marks.add(c.data.at(a(r, "to")) / 1000);
			}
		else
			for (Ev x : events(c, x -> x.dev.equals(cam.id) && types.contains(cgiType(x))))
				marks.add(x.t / 1000);
		String tag = rec ? "PreviousRecord" : "PreviousEvent";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NearEvent><" + tag + ">" + near(marks, Long.parseLong(p[0].trim()), p.length > 1 && p[1].trim().equals("1"), 1)
				+ "</" + tag + "></NearEvent>";
	}

	/** Records?Begin=&End= (UTC s): the camera's recordings in that range, RecordType 128 (recorded). */
	private static String lapiRecords(Call c, Data.Cam cam) {
		long from = Long.parseLong(c.q("Begin", "0")), to = Long.parseLong(c.q("End", "0"));
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (Element r : LoginHandler.recordings(c.data, cam.id)) {
			long s = Math.max(from, c.data.at(a(r, "from")) / 1000), e = Math.min(to, c.data.at(a(r, "to")) / 1000);
			if (s <= e)
				b.append(n++ == 0 ? "" : ",").append("{\"RecordType\":128,\"Begin\":").append(s).append(",\"End\":").append(e).append('}');
		}
		return "{\"Nums\":" + n + ",\"RecordInfos\":[" + b + "]}";
	}

	// ---- extended devices and POS ----

	/** The kind of event an extended-device or POS path answers with (Door: the access events in the old shape). */
	private static String kind(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		return p.contains("/networkdio/") ? "NETWORKDIO" : p.contains("/park/") ? "PARK" : p.contains("/door/") || p.contains("/accesscontrol/") ? "AccessControl" : "POS";
	}

	/** The item an event concerns: a DIO box's item by io and port, else its itemid. */
	static String item(Call c, Ev x) {
		if (!x.id.equals("NETWORKDIO"))
			return x.a("itemid");
		for (Element i : Data.kids(c.data.byId("ExtendedDevices", "ExtendedDevice", x.dev), "Item"))
			if (a(i, "type").equals(x.a("io").equals("output") ? "DO" : "DI") && a(i, "port").equals(x.a("port")))
				return a(i, "id");
		return "";
	}

	/** identify: "dev", "dev*", "dev-item", or with typed, "type-dev[-item]"; comma separated. */
	static boolean identified(String identify, boolean typed, String dev, String item) {
		for (String tok : identify.replace("*", "").split(",")) {
			String[] p = tok.trim().split("-");
			int o = typed && p.length > 1 ? 1 : 0;
			if (p[o].equals(dev) && (p.length == o + 1 || p[o + 1].equals(item)))
				return true;
		}
		return false;
	}

	/** The user's events of this kind whose device (and item) identify names (or channel/deviceid) and whose code is listed. */
	private List<Ev> extEvents(Call c, String kind, boolean typed, String codes) {
		String ident = c.q("identify", c.q("channel", c.q("deviceid", "")));
		Set<String> want = codes == null ? null : list(c.q(codes, ""));
		boolean pos = kind.equals("POS") || kind.equals("Receipt");
		return events(c, x -> x.id.equals(kind) && (pos ? c.user.mayPos(x.dev) : c.user.mayExt(x.dev)) && c.user.playback
				&& identified(ident, typed, x.dev, item(c, x)) && (want == null || want.isEmpty() || want.contains(x.a("code"))));
	}

	/** starttime..endtime (ms, compared to the second, as the server keeps them), or limit from starttime on, or the last limit up to endtime. */
	static <T> List<T> page(Call c, List<T> sorted, java.util.function.ToLongFunction<T> time) {
		String st = c.q("starttime"), et = c.q("endtime");
		long s = st == null ? Long.MIN_VALUE : Long.parseLong(st), e = et == null ? Long.MAX_VALUE : Long.parseLong(et);
		List<T> r = new ArrayList<>();
		for (T x : sorted)
			if (time.applyAsLong(x) / 1000 >= s / 1000 && time.applyAsLong(x) / 1000 <= e / 1000)
				r.add(x);
		int limit = Integer.parseInt(c.q("limit", String.valueOf(Integer.MAX_VALUE)));
		return r.size() <= limit ? r : st == null ? r.subList(r.size() - limit, r.size()) : r.subList(0, limit);
	}

	/** The event's child lines: as raised, or built from the data file's attributes. */
	private static String lines(Call c, Ev x) {
		if (x.at.containsKey("lines"))
			return x.a("lines");
		Element it = c.data.byId("ExtendedDevices", "ExtendedDevice", x.dev);
		for (Element i : Data.kids(it, "Item"))
			if (a(i, "id").equals(x.a("itemid")))
				it = i;
		switch (x.id) {
			case "PARK":
				return "<Station>" + esc(a(it, "station")) + "</Station>\r\n<Number>" + esc(x.a("number")) + "</Number>\r\n<Description>"
						+ esc(x.a("description")) + "</Description>";
			case "AccessControl":
				return "<Interface>" + esc(a(it, "interface")) + "</Interface>\r\n<Member type=\"Staff\">\r\n<Number>" + esc(x.a("card"))
						+ "</Number>\r\n<Name>" + esc(x.a("member")) + "</Name>\r\n</Member>\r\n<CardNumber type=\"Card\">" + esc(x.a("card")) + "</CardNumber>";
			case "POS":
				return "<Description>" + esc(x.a("description")) + "</Description>\r\n<Quantity>" + esc(x.a("quantity")) + "</Quantity>\r\n<Price>"
						+ esc(x.a("price")) + "</Price>\r\n<ExtendedPrice>" + esc(x.a("price")) + "</ExtendedPrice>";
			default:
				return "";
		}
	}

	/** One part per event, in the shape each kind's parser reads (times in ms). */
	private void extSearch(Call c, String shape, boolean typed, String codes) throws IOException {
		String kind = shape.equals("Door") ? "AccessControl" : shape;
		List<Ev> found = extEvents(c, kind, typed, codes);
		if (kind.equals("Receipt")) {
			String inv = c.q("invoice", ""), cashier = c.q("cashier", ""), station = c.q("stationid", ""), content = c.q("content", "");
			found.removeIf(x -> !x.a("invoice").contains(inv) || !x.a("cashier").contains(cashier) || !x.a("station").contains(station)
					|| !x.a("description").contains(content) || Double.parseDouble(x.a("grandtotal")) < Double.parseDouble(c.q("min_grandtotal", "0"))
					|| Double.parseDouble(x.a("grandtotal")) > Double.parseDouble(c.q("max_grandtotal", "1e18")));
		}
		List<String> parts = new ArrayList<>();
		for (Ev x : page(c, found, x -> x.t)) {
			String item = item(c, x), t = String.valueOf(x.t), code = esc(x.a("code")), l = lines(c, x);
			switch (shape) {
				case "NETWORKDIO":
					parts.add("<NetworkDIO channel=\"" + x.dev + "\" eventtime=\"" + t + "\" io=\"" + esc(x.a("io")) + "\" port=\"" + esc(x.a("port"))
							+ "\" code=\"" + code + "\"/>");
					break;
				case "PARK":
					parts.add("<PARK channel=\"" + x.dev + "\" itemid=\"" + item + "\" eventtime=\"" + t + "\" createdatetime=\"" + t + "\" code=\"" + code + "\">\r\n"
							+ l + "\r\n</PARK>");
					break;
				case "AccessControl":
					parts.add("<Event id=\"AccessControl\" src=\"" + x.dev + "\" srctype=\"ExtendedDevice\" type=\"Event\" itemid=\"" + item + "\" time=\"" + t
							+ "\" code=\"" + code + "\" createdatetime=\"" + t + "\">\r\n" + l + "\r\n</Event>");
					break;
				case "Door":
					parts.add("<Door channel=\"" + x.dev + "\" time=\"" + t + "\" code=\"" + code + "\" itemid=\"" + item + "\" createdatetime=\"" + t + "\">\r\n" + l
							+ "\r\n</Door>");
					break;
				case "POS":
					parts.add("<Active channel=\"" + x.dev + "\" time=\"" + t + "\" code=\"" + code + "\" invoice=\"" + esc(x.a("invoice")) + "\" cashier=\""
							+ esc(x.a("cashier")) + "\" station=\"" + esc(x.a("station")) + "\" createdatetime=\"" + t + "\" receipttime=\"" + t + "\">\r\n" + l
							+ "\r\n</Active>");
					break;
				default:
					parts.add("<Receipt channel=\"" + x.dev + "\" time=\"" + t + "\" invoice=\"" + esc(x.a("invoice")) + "\" cashier=\"" + esc(x.a("cashier"))
							+ "\" station=\"" + esc(x.a("station")) + "\" grandtotal=\"" + esc(x.a("grandtotal")) + "\" createdatetime=\"" + t + "\" receipttime=\""
							+ t + "\">\r\n<Description>\r\n" + esc(x.a("description")) + "\r\n</Description>\r\n</Receipt>");
			}
		}
		multipart(c, parts);
	}

	/** part columns over [starttime, endtime] with the identified device's events marked: TimeTrack. */
	private void extTrack(Call c) throws IOException {
		long s = Long.parseLong(c.q("starttime", "0")), e = Long.parseLong(c.q("endtime", "0"));
		int part = Integer.parseInt(c.q("part", "1"));
		String kind = kind(c.path);
		boolean[] marks = new boolean[part];
		List<Ev> evs = extEvents(c, kind, c.q("identify") != null && c.path.contains("/AccessControl/"), null);
		for (int i = 0; i < part; i++)
			for (Ev x : evs)
				marks[i] |= x.t < s + (e - s) * (i + 1) / part && x.t + MARK_MS > s + (e - s) * i / part;
		c.xml("<SearchTrack><TimeTrack>" + runs(marks) + "</TimeTrack></SearchTrack>");
	}

	/** The identified device's event nearest before (Backward) or after (Forward) searchtime; 0 when none. */
	private void extNear(Call c) throws IOException {
		List<Long> marks = new ArrayList<>();
		for (Ev x : extEvents(c, kind(c.path), false, null))
			marks.add(x.t);
		c.xml("<NearTime>" + near(marks, Long.parseLong(c.q("searchtime", "0")), c.q("direct", "").equalsIgnoreCase("Forward"), 1) + "</NearTime>");
	}

	// ---- answer shape ----

	/** The search answer: each part after a boundary line, then the closing boundary. */
	static void multipart(Call c, List<String> parts) throws IOException {
		StringBuilder b = new StringBuilder();
		for (String p : parts)
			b.append("--").append(BOUNDARY).append("\r\n").append(p).append("\r\n");
		c.reply(200, "multipart/mixed; boundary=" + BOUNDARY, b.append("--").append(BOUNDARY).append("--\r\n").toString());
	}
}
