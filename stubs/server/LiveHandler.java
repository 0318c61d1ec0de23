// Part of the stand-in for the surveillance server: live view. Snapshots, the media streams
// (/Media/Streaming, camera TCP20 and RTSP, /LAPI stream URLs), the general event message stream
// with LiveCheck heartbeats and record status, PTZ (presets, patrols), digital outputs, manual
// recording and the talk uploads.
package server;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Data.a;
import static server.Data.esc;
import static server.Data.js;

final class LiveHandler {
	/** Heartbeat interval of message streams (the app's reader gives up after 5 s of silence). */
	static final long HEARTBEAT_MS = 2000;

	void register(StandInServer s) {
		s.on("/Media/Snapshot", this::snapshot);
		s.on("/Media/Streaming", c -> stream(c, c.data.cam(c.q("deviceid", "")), streamId(c), StandInServer.now(), 1));
		s.on("/tcp20", c -> stream(c, c.data.camForChannel(c.server.getProduct(), c.q("channel")), Integer.parseInt(c.q("stream", "0")) + 1, StandInServer.now(), 1));
		s.on("/rtsp(/.*)?", this::rtsp);
		s.on("/Media/Message/?", c -> messages(c, "all", null, c.server.recordStatusMessage()));
		s.on("/Media/Device/PTZ", c -> ptz(c, c.q("deviceid", ""), c.q("action", "") + "," + c.q("Param1", "")));
		s.on("/ONVIF/PTZ/Move", c -> ptz(c, c.q("deviceid", ""), c.q("Action", "") + ",Pan=" + c.q("Pan", "0") + ",Tilt=" + c.q("Tilt", "0") + ",Zoom=" + c.q("Zoom", "0")));
		s.on("/ONVIF/PTZ/Preset", c -> ptz(c, c.q("deviceid", ""), c.q("Action", "") + "," + c.q("presettoken", "")));
		s.on("/Media/Device/Patrol/getPatrolList", this::patrolList);
		s.on("/Media/Device/Patrol/startPatrol", c -> patrol(c, c.q("deviceid", ""), c.q("patrolid", "0")));
		s.on("/Media/Device/Patrol/stopPatrol", c -> patrol(c, c.q("deviceid", ""), "0"));
		s.on("/Media/Device/setDigitalOutput", this::setOutput);
		s.on("/ONVIF/Device/setRelayOutputState", c -> output(c, c.q("deviceid", ""), c.q("relayoutputtoken", "1"),
				c.q("logicalstate", "").equalsIgnoreCase("active") || c.q("logicalstate", "").equals("1")));
		s.on("/Media/ManualRecord", this::manualRecord);
		s.on("/Media/AudioTransfer", this::talk);
		s.on("/Media/Bookmark/addBookmark", this::addBookmark);
		s.on("/talk", c -> FrameWriter.receive(c, c.path, "talk:" + c.data.camForChannel(c.server.getProduct(), null).id));
		s.cgi("MOVE", (c, cam, v) -> ptzCgi(c, cam, "MOVE=" + v, "MOVE"));
		s.cgi("ZOOM", (c, cam, v) -> ptzCgi(c, cam, "ZOOM=" + v, "ZOOM"));
		s.cgi("PT_MOVE", (c, cam, v) -> ptzCgi(c, cam, "PT_MOVE=" + v, "PT_MOVE"));
		s.cgi("PTZ_PRESET_GO", (c, cam, v) -> ptzCgi(c, cam, "PRESETGOTO," + v, "PTZ_PRESET_GO"));
		s.cgi("PTZ_TOUR_STATE", (c, cam, v) -> {
			c.server.patrols.put(cam.id, v.equals("0") || v.equalsIgnoreCase("DISABLE") ? "0" : v.replaceFirst("(?i)^TOUR", ""));
			return "PTZ_TOUR_STATE='" + v + "'";
		});
		s.cgi("DIO_OUTPUT", (c, cam, v) -> cgiOutput(c, cam, "1", !v.equals("0") && !v.equals("00"), "DIO_OUTPUT='" + v + "'"));
		s.cgi("SET_DO", (c, cam, v) -> cgiOutput(c, cam, v.split(",")[0], v.endsWith(",1"), "SET_DO='" + v + "'"));
		s.cgi("SNAPSHOT", (c, cam, v) -> {
			c.jpeg(FrameWriter.picture(cam.name, StandInServer.now(), "snapshot", FrameWriter.seed(cam.id), 320, 240));
			return null;
		});
		String ch = "/LAPI/V1.0/Channels/\\d+";
		s.on(ch + "/Media/Video/Streams/\\d+/LiveStreamURL", c -> LoginHandler.lapiCam(c, cam ->
				"{\"URL\":" + js("rtsp://" + c.host() + ":" + c.server.getPort() + "/live/channel" + cam.id + "/video" + (Integer.parseInt(c.path.split("/")[8]) + 1)) + "}"));
		s.on(ch + "/Media/Video/Streams/RecordURL", c -> LoginHandler.lapiCam(c, cam ->
				"{\"URL\":" + js("rtsp://" + c.host() + ":" + c.server.getPort() + "/playback/channel" + cam.id + "&video1&timestamp=" + c.q("Begin", "0")) + "}"));
		s.on(ch + "/Media/Video/Streams/\\d+/Snapshot", c -> {
			Data.Cam cam = c.data.cam(c.path.split("/")[4]);
			if (cam == null)
				c.fail(404, "4");
			else
				c.jpeg(FrameWriter.picture(cam.name, StandInServer.now(), "stream " + (Integer.parseInt(c.path.split("/")[8]) + 1), FrameWriter.seed(cam.id), 320, 240));
		});
		s.on(ch + "/PTZ/PTZCtrl", c -> LoginHandler.lapiCam(c, cam -> {
			c.server.ptz.put(cam.id, c.body.replaceAll("\\s+", ""));
			return "{}";
		}));
		s.on(ch + "/PTZ/Presets/\\d+/Goto", c -> LoginHandler.lapiCam(c, cam -> {
			c.server.ptz.put(cam.id, "PRESETGOTO," + c.path.split("/")[7]);
			return "{}";
		}));
		s.on(ch + "/PTZ/Patrols/\\d+/\\w+", c -> LoginHandler.lapiCam(c, cam -> {
			String[] p = c.path.split("/");
			c.server.patrols.put(cam.id, p[8].equalsIgnoreCase("Stop") ? "0" : p[7]);
			return "{}";
		}));
	}

	private static int streamId(Call c) {
		try {
			return Integer.parseInt(c.q("streamid", "1"));
		} catch (NumberFormatException onvifToken) {
			return 1;
		}
	}

	/** A camera's frames, or 404/403 when the camera is unknown or not the user's. */
	static void stream(Call c, Data.Cam cam, int stream, long startMs, double rate) throws IOException {
		if (cam == null)
			c.fail(404, "404");
		else if (!c.mayLive(cam.id))
			c.fail(403, "403");
		else
			FrameWriter.play(c, cam, stream, startMs, rate);
	}

	private static final Pattern CHANNEL = Pattern.compile("channel(\\d+)"), VIDEO = Pattern.compile("video(\\d+)"),
			STAMP = Pattern.compile("timestamp=(\\d+)");

	/** The RTSP stand-in asks /rtsp/<file>: channel<n>, video<s> and timestamp=<sec> pick camera, stream and start. */
	private void rtsp(Call c) throws IOException {
		String file = c.path + (c.rawQuery == null ? "" : "?" + c.rawQuery);
		Matcher ch = CHANNEL.matcher(file), v = VIDEO.matcher(file), t = STAMP.matcher(file);
		Data.Cam cam = c.data.camForChannel(c.server.getProduct(), ch.find() ? ch.group(1) : null);
		long start = t.find() ? Long.parseLong(t.group(1)) * 1000 : StandInServer.now();
		double rate = 1;
		try {
			rate = Double.parseDouble(c.q("rate", "1"));
		} catch (NumberFormatException e) {
			// normal speed
		}
		stream(c, cam, v.find() ? Integer.parseInt(v.group(1)) : 1, start, rate);
	}

	private void snapshot(Call c) throws IOException {
		Data.Cam cam = c.data.cam(c.q("deviceid", ""));
		if (cam == null) {
			c.fail(404, "404");
			return;
		}
		if (!c.user.mayCam(cam.id)) {
			c.fail(403, "403");
			return;
		}
		long t = StandInServer.now();
		String when = c.q("eventtime");
		if (when != null && when.matches("\\d+"))
			t = when.length() > 11 ? Long.parseLong(when) : Long.parseLong(when) * 1000;
		int w = clamp(c.q("width", "320")), h = clamp(c.q("height", String.valueOf(w * 3 / 4)));
		c.jpeg(FrameWriter.picture(cam.name, t, when == null ? "snapshot" : "event", FrameWriter.seed(cam.id), w, h));
	}

	private static int clamp(String v) {
		try {
			return Math.max(32, Math.min(1280, Integer.parseInt(v)));
		} catch (NumberFormatException e) {
			return 320;
		}
	}

	/**
	 * A long message stream: first (if any), then each message raised for this subscriber, with a
	 * LiveCheck heartbeat every 2 s and (general stream) the record status every 5 s.
	 */
	static void messages(Call c, String kind, String deviceId, String first) throws IOException {
		StandInServer s = c.server;
		StandInServer.Sub sub = new StandInServer.Sub(kind, deviceId);
		s.subs.add(sub);
		try (OutputStream o = c.stream("text/plain; charset=utf-8")) {
			if (first != null && !first.isEmpty())
				write(o, first);
			long status = StandInServer.now();
			while (s.running()) {
				Object x = sub.queue.poll(HEARTBEAT_MS, TimeUnit.MILLISECONDS);
				if (x == Call.CLOSE)
					break;
				write(o, x != null ? (String) x : StandInServer.message(StandInServer.now(), "LiveCheck", ""));
				if (kind.equals("all") && StandInServer.now() - status > 5000) {
					status = StandInServer.now();
					write(o, s.recordStatusMessage());
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			s.subs.remove(sub);
		}
	}

	/** One message as a part of the stream: its Content-Length line, then the message. */
	private static void write(OutputStream o, String msg) throws IOException {
		byte[] b = (msg + "\n").getBytes(StandardCharsets.UTF_8);
		o.write(("Content-Length: " + b.length + "\n").getBytes(StandardCharsets.US_ASCII));
		o.write(b);
		o.flush();
	}

	// ---- PTZ ----

	private Data.Cam ptzCam(Call c, String deviceId) throws IOException {
		Data.Cam cam = c.data.cam(deviceId);
		if (cam == null)
			c.fail(404, "404");
		else if (!c.user.mayCam(deviceId) || !c.user.ptz || !cam.ptz)
			c.fail(403, "403");
		else
			return cam;
		return null;
	}

	private void ptz(Call c, String deviceId, String command) throws IOException {
		if (ptzCam(c, deviceId) != null) {
			c.server.ptz.put(deviceId, command);
			c.text("OK");
		}
	}

	private String ptzCgi(Call c, Data.Cam cam, String command, String key) {
		c.server.ptz.put(cam.id, command);
		return key + "='OK'";
	}

	/** The patrol running on each of the user's cameras that has patrols ("0" = none). */
	private void patrolList(Call c) throws IOException {
		StringBuilder b = new StringBuilder("<Patrols>");
		for (Data.Cam cam : c.data.cams())
			if (c.user.mayCam(cam.id) && !cam.tours().isEmpty())
				b.append("<Patrol id=\"").append(cam.id).append("\" Patrol=\"").append(esc(c.server.patrols.getOrDefault(cam.id, "0"))).append("\"/>");
		c.xml(b.append("</Patrols>").toString());
	}

	private void patrol(Call c, String deviceId, String patrolId) throws IOException {
		Data.Cam cam = ptzCam(c, deviceId);
		if (cam == null)
			return;
		boolean known = patrolId.equals("0");
		for (Element t : cam.tours())
			known |= a(t, "id").equals(patrolId);
		if (!known) {
			c.fail(404, "404");
			return;
		}
		c.server.patrols.put(deviceId, patrolId);
		c.text("OK");
	}

	// ---- outputs and recording ----

	/** Output=<n>,<status>: sets camera output n. */
	private void setOutput(Call c) throws IOException {
		String[] o = c.q("Output", "1,0").split(",");
		output(c, c.q("deviceid", ""), o[0], o.length > 1 && o[1].trim().equals("1"));
	}

	private void output(Call c, String deviceId, String port, boolean on) throws IOException {
		Data.Cam cam = c.data.cam(deviceId);
		if (cam == null) {
			c.fail(404, "404");
			return;
		}
		if (!c.user.mayCam(deviceId) || !c.user.dout) {
			c.fail(403, "403");
			return;
		}
		setCamOutput(c.server, cam, port, on);
		c.text("OK");
	}

	private static void setCamOutput(StandInServer s, Data.Cam cam, String port, boolean on) {
		s.outputs.put("cam:" + cam.id + ":" + port, on ? 1 : 0);
		s.raiseEvent(StandInServer.attrs("id", "DO" + port, "src", cam.id, "srctype", "Camera", "port", port, "active", on ? "on" : "off"));
	}

	private String cgiOutput(Call c, Data.Cam cam, String port, boolean on, String echo) {
		if (cam.dout == 0)
			return "ERROR: no digital output";
		setCamOutput(c.server, cam, port, on);
		return echo;
	}

	private void manualRecord(Call c) throws IOException {
		String id = c.q("deviceid", ""), action = c.q("action", "");
		if (c.data.cam(id) == null) {
			c.fail(404, "404");
			return;
		}
		if (!c.user.mayCam(id) || !c.user.record) {
			c.fail(403, "403");
			return;
		}
		if (action.equalsIgnoreCase("start"))
			c.server.manualRecord.add(id);
		else if (action.equalsIgnoreCase("stop"))
			c.server.manualRecord.remove(id);
		else {
			c.fail(400, "400");
			return;
		}
		c.server.recordStatusToAll();
		c.text("OK");
	}

	/** POST <Bookmark><Name/><Description/><Channel/><BookmarkTime/>..: kept in bookmarks (creator = the user), 204. */
	private void addBookmark(Call c) throws IOException {
		Element b = TvWallHandler.parse(c.body);
		if (b == null || !b.getTagName().equals("Bookmark")) {
			c.fail(400, "400");
			return;
		}
		java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
		for (Element f : Data.kids(b, "*"))
			m.put(f.getTagName(), f.getTextContent().trim());
		String ch = m.getOrDefault("Channel", "");
		if (c.data.cam(ch) == null) {
			c.fail(404, "404");
			return;
		}
		if (!c.user.mayCam(ch) || !c.user.bookmark) {
			c.fail(403, "403");
			return;
		}
		m.put("uid", "bookmark-app-" + (c.server.bookmarks.size() + 1));
		m.put("creator", c.user.name);
		m.put("sourceid", c.q("sourceid", ""));
		c.server.bookmarks.add(m);
		c.noContent();
	}

	/** The phone talks to a camera: audio frames until it hangs up. */
	private void talk(Call c) throws IOException {
		String id = c.q("deviceid", "");
		if (c.data.cam(id) == null || !c.user.mayCam(id) || !c.user.audio) {
			c.fail(c.data.cam(id) == null ? 404 : 403, c.data.cam(id) == null ? "404" : "403");
			return;
		}
		FrameWriter.receive(c, c.path + "?" + c.rawQuery, "talk:" + id);
		c.text("OK");
	}
}
