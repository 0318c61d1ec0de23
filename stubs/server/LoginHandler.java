// Part of the stand-in for the surveillance server: logging in. The server chains (product info,
// system config, phone registration, topics, user groups, users, map presets, user login, devices,
// sources, network binding, views, remote views), the camera CGI chain (system info, ports, presets,
// tours, motion, DIO, disk, GPS, speed, clock) and the /LAPI JSON chain.
package server;

import org.w3c.dom.Element;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import static server.Data.a;
import static server.Data.esc;
import static server.Data.js;
import static server.Data.kids;

final class LoginHandler {
	void register(StandInServer s) {
		s.on("/Media/Product/getProductInfo", c -> c.xml("<ProductInfo><Product>" + esc(c.server.getProduct()) + "</Product></ProductInfo>"));
		s.on("/Media/System/getSystemConfig", this::systemConfig);
		s.on("/Media/MobileDevice/register", this::registerMobile);
		s.on("/Media/Notification/getTopic", this::topics);
		s.on("/Media/UserGroup/getUserGroup", this::userGroups);
		s.on("/Media/UserGroup/getUserList", this::userList);
		s.on("/Media/Map/getMapPreset", this::mapPresets);
		s.on("/Media/UserGroup/login", this::userConfig);
		s.on("/Media/Device/getDevice", this::devices);
		s.on("/Media/Network/Binding", c -> c.xml("<NetworkBinding><MappedAddress>" + esc(c.peer()) + "</MappedAddress></NetworkBinding>"));
		s.on("/Media/Source/getSource", this::sources);
		s.on("/Media/View/getView", this::views);
		s.on("/cgi-bin/liveSync", this::remoteViews);
		s.on("/cgi-bin/(cmd/)?(system|encoder)", LoginHandler::cgi);
		s.cgi("SYSTEM_INFO", this::systemInfo);
		s.cgi("OEM_INFO", (c, cam, v) -> "OEM_MODEL_NAME='" + (ownCamera(c) ? cam.name : "") + "'");
		s.cgi("PORT", (c, cam, v) -> "PORT_HTTP='" + c.server.getPort() + "'\nPORT_CONTROL='" + c.server.getPort() + "'\nPORT_VIDEO='" + c.server.getPort() + "'");
		s.cgi("V2_PORT_RTSP", (c, cam, v) -> "V2_PORT_RTSP='" + c.server.getPort() + "'");
		s.cgi("PTZ_PRESET_GET", this::presets);
		s.cgi("PTZ_TOUR_GET", this::tour);
		s.cgi("OBJ_MD_REGION", this::objMotion);
		s.cgi("OBJ_MD_EXCLUDE_REGIONS", (c, cam, v) -> "OBJ_MD_EXCLUDE_REGIONS='0,0,0,0,0'");
		s.cgi("MOTION_CONFIG", this::motion);
		s.cgi("DIO_PORT_CONFIG", (c, cam, v) -> "ERROR: DIO_PORT_CONFIG not configurable");
		s.cgi("DISK_STATE", (c, cam, v) -> "DISK_STATE='" + (recordings(c.data, cam.id).isEmpty() ? "UNMOUNT" : "MOUNT") + "'");
		s.cgi("GPS_POSITION", (c, cam, v) -> "GPS_POSITION='" + (cam.gps ? "1," + cam.lat + "," + cam.lon : "0,0,0") + "'");
		s.cgi("MOVE_MAX_SPEED_GET", (c, cam, v) -> cam.ptz ? "MOVE_MAX_SPEED_GET='10,10'" : "MOVE_MAX_SPEED_GET=''");
		s.cgi("GET_CURRENT_TIME", (c, cam, v) -> "GET_CURRENT_TIME='" + StandInServer.now() / 1000 + ",0'");
		s.cgi("V2_QUERYLS", this::recordingList);
		s.on("/LAPI/V1.0/System/DeviceInfo", this::lapiDeviceInfo);
		s.on("/LAPI/V1.0/Channels/System/DeviceInfos", this::lapiDeviceInfos);
		s.on("/LAPI/V1.0/Channels/System/ChannelDetailInfos", this::lapiChannels);
		s.on("/LAPI/V1.0/Channels/\\d+/PTZ/Capabilities", c -> lapiCam(c, cam -> "{\"IsSupportPTZ\":" + (cam.ptz ? 1 : 0) + "}"));
		s.on("/LAPI/V1.0/Channels/\\d+/PTZ/Presets", c -> lapiCam(c, this::lapiPresets));
		s.on("/LAPI/V1.0/Channels/\\d+/PTZ/Patrols", c -> lapiCam(c, this::lapiPatrols));
		s.on("/LAPI/V1.0/System/Time", c -> c.json(lapi(c.path, 0, "Succeed", "{\"DeviceTime\":" + StandInServer.now() / 1000 + ",\"TimeZone\":0}")));
	}

	// ---- server chain ----

	private void systemConfig(Call c) throws Exception {
		Element p = c.data.product(c.server.getProduct());
		c.xml("<SystemConfig><UUID>" + esc(a(p, "uuid", "stand-in")) + "</UUID>"
				+ "<GPS enable=\"" + a(p, "gps", "0") + "\" mode=\"manual\"><Latitude>" + a(p, "lat", "0") + "</Latitude><Longitude>" + a(p, "lon", "0") + "</Longitude></GPS>"
				+ "<SNS enable=\"" + a(p, "sns", "0") + "\"/>"
				+ "<Google><APIKey>" + esc(a(p, "apikey")) + "</APIKey><RouteColor>" + esc(a(p, "routeColor", "#FF0000")) + "</RouteColor></Google></SystemConfig>");
	}

	/** POST <MobileDeviceConfig><Device uid=...><Name/>...: kept in mobiles, answered 204. */
	private void registerMobile(Call c) throws Exception {
		Element d;
		try {
			Element root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(c.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			d = kids(root, "Device").get(0);
		} catch (Exception e) {
			c.fail(400, "400");
			return;
		}
		Map<String, String> m = new java.util.LinkedHashMap<>();
		for (String f : new String[] {"Name", "SerialNumber", "EndPointARN", "Platform", "ModelNumber"})
			m.put(f, kids(d, f).isEmpty() ? "" : kids(d, f).get(0).getTextContent());
		m.put("user", c.user.name);
		c.server.mobiles.put(a(d, "uid"), m);
		c.noContent();
	}

	private void topics(Call c) throws Exception {
		StringBuilder b = new StringBuilder("<Topics>");
		for (Element t : c.data.list("Topics", "Topic")) {
			b.append("<Topic uid=\"").append(esc(a(t, "uid"))).append("\"><Name>").append(esc(a(t, "name"))).append("</Name>");
			for (String l : a(t, "listeners").split(","))
				if (!l.trim().isEmpty())
					b.append("<Listener uid=\"").append(esc(l.trim())).append("\"/>");
			if (a(t, "mobiles").equals("1"))
				for (String uid : c.server.mobiles.keySet())
					b.append("<Listener uid=\"").append(esc(uid)).append("\"/>");
			b.append("</Topic>");
		}
		c.xml(b.append("</Topics>").toString());
	}

	private void userGroups(Call c) throws Exception {
		StringBuilder b = new StringBuilder("<UserGroups>");
		int n = 0;
		for (Element g : c.data.list("UserGroups", "UserGroup"))
			b.append("<UserGroup id=\"").append(++n).append("\" uid=\"").append(esc(a(g, "uid"))).append("\"><Name>").append(esc(a(g, "name")))
					.append("</Name><Type>").append(esc(a(g, "type"))).append("</Type></UserGroup>");
		c.xml(b.append("</UserGroups>").toString());
	}

	private void userList(Call c) throws Exception {
		StringBuilder b = new StringBuilder("<Users>");
		for (Data.User u : c.data.users())
			b.append("<User id=\"").append(esc(u.id)).append("\" uid=\"").append(esc(u.uid)).append("\" domainid=\"").append(esc(u.domain))
					.append("\"><Name>").append(esc(u.name)).append("</Name></User>");
		c.xml(b.append("</Users>").toString());
	}

	private void mapPresets(Call c) throws Exception {
		StringBuilder b = new StringBuilder("<MapPresets>");
		for (Element p : c.data.list("MapPresets", "MapPreset"))
			b.append("<MapPreset id=\"").append(esc(a(p, "id"))).append("\" name=\"").append(esc(a(p, "name"))).append("\"><Latitude>").append(a(p, "lat"))
					.append("</Latitude><Longitude>").append(a(p, "lon")).append("</Longitude><Zoom>").append(a(p, "zoom", "15")).append("</Zoom></MapPreset>");
		c.xml(b.append("</MapPresets>").toString());
	}

	/** The login answer: the user's group, permissions, devices, extended/POS devices and TV walls. */
	private void userConfig(Call c) throws Exception {
		Data.User u = c.user;
		StringBuilder b = new StringBuilder("<UserConfig><User id=\"").append(esc(u.id)).append("\" uid=\"").append(esc(u.uid)).append("\"><Name>")
				.append(esc(u.name)).append("</Name><UserGroup id=\"").append(esc(u.group)).append("\"/><Permissions>")
				.append(permit("PermitLive", u.live)).append(permit("PermitPlayback", u.playback))
				.append(permit("PermitBookmark", u.bookmark)).append(permit("PermitSendNotification", u.notify)).append("</Permissions><DevicesPermissions>");
		for (Data.Cam cam : c.data.cams())
			if (u.mayCam(cam.id))
				b.append("<Device id=\"").append(cam.id).append("\"><Live>").append(one(u.live)).append("</Live><LiveManaulRecord>").append(one(u.record))
						.append("</LiveManaulRecord><LivePTZ>").append(one(u.ptz && cam.ptz)).append("</LivePTZ><LiveSendDO>").append(one(u.dout))
						.append("</LiveSendDO><LiveSendAudio>").append(one(u.audio && cam.audio)).append("</LiveSendAudio><Playback>").append(one(u.playback))
						.append("</Playback></Device>");
		b.append("</DevicesPermissions><ExtendedDevicesPermissions>");
		boolean erc = c.data.kind(c.server.getProduct()).equals("ERCServer");
		for (Element e : c.data.list("ExtendedDevices", "ExtendedDevice"))
			if (u.mayExt(a(e, "id")) && !erc)
				b.append(operate(a(e, "id"), u));
		b.append("</ExtendedDevicesPermissions><POSDevicesPermissions>");
		for (Element e : c.data.list("POSDevices", "POS"))
			if (u.mayPos(a(e, "id")) && !erc)
				b.append(operate(a(e, "id"), u));
		b.append("</POSDevicesPermissions><TVWallsPermissions>");
		for (Element w : c.data.list("TVWalls", "TVWall"))
			if (u.mayWall(a(w, "id")))
				b.append("<TVWall id=\"").append(esc(a(w, "id"))).append("\"><Live>1</Live></TVWall>");
		b.append("</TVWallsPermissions>");
		for (Map.Entry<String, Map<String, String>> m : c.server.mobiles.entrySet())
			if (u.name.equals(m.getValue().get("user")))
				b.append("<Mobile>").append(esc(m.getKey())).append("</Mobile>");
		c.xml(b.append("</User></UserConfig>").toString());
	}

	private static String permit(String tag, boolean on) {
		return "<" + tag + " access=\"" + one(on) + "\"/>";
	}

	private static String operate(String id, Data.User u) {
		return "<Device id=\"" + esc(id) + "\"><Operate>" + one(u.live || u.playback) + "</Operate><Setup>" + one(u.admin()) + "</Setup></Device>";
	}

	static String one(boolean b) {
		return b ? "1" : "0";
	}

	/** The cameras the user may see; ERC servers hand each camera's own address and login. */
	private void devices(Call c) throws Exception {
		String kind = c.data.kind(c.server.getProduct());
		boolean sourced = kind.equals("CMS") || kind.equals("BKS");
		StringBuilder b = new StringBuilder("<Devices>");
		for (Data.Cam cam : c.data.cams()) {
			if (!c.user.mayCam(cam.id))
				continue;
			b.append("<Device id=\"").append(cam.id).append("\" uid=\"").append(esc(cam.uid)).append("\"><Name>").append(esc(cam.name)).append("</Name>");
			if (kind.equals("ERCServer")) {
				b.append("<GPSEnable>").append(one(cam.gps)).append("</GPSEnable><GPSLatitude>").append(cam.lat).append("</GPSLatitude><GPSLongitude>")
						.append(cam.lon).append("</GPSLongitude><HostName>").append(esc(c.host())).append("</HostName><UserID>").append(esc(c.user.name))
						.append("</UserID><Password encode=\"DES_1\">").append(des(c.user.password)).append("</Password><HTTPPort>").append(c.server.getPort())
						.append("</HTTPPort><ConnectionTimeout>10</ConnectionTimeout><ChannelNumber>").append(cam.id).append("</ChannelNumber></Device>");
				continue;
			}
			b.append("<Product CompanyName=\"").append(esc(cam.company)).append("\">").append(esc(cam.model)).append("</Product><UnitType>Camera</UnitType>")
					.append("<MediaType>Standard</MediaType><StreamMode>").append(cam.streams).append("</StreamMode><DefaultLive>").append(cam.defaultLive)
					.append("</DefaultLive><EnlargedLive>").append(cam.enlargedLive).append("</EnlargedLive><Input>").append(cam.di).append("</Input><Output>")
					.append(cam.dout).append("</Output><DIOConfig><DI>").append(ports(cam.di)).append("</DI><DO>").append(ports(cam.dout)).append("</DO></DIOConfig>")
					.append("<PTZ><Enable>").append(one(cam.ptz)).append("</Enable><PTZDescribe><PanSpeedRange min=\"1\" max=\"10\"/><TiltSpeedRange min=\"1\" max=\"10\"/>")
					.append("</PTZDescribe><DefaultSpeed pan=\"5\" tilt=\"5\"/></PTZ><PTZPresets>");
			for (Element p : cam.presets())
				b.append("<Preset id=\"").append(esc(a(p, "id"))).append("\" Name=\"").append(esc(a(p, "name"))).append("\"/>");
			b.append("</PTZPresets><PTZTours>");
			for (Element t : cam.tours())
				b.append("<PTZTour id=\"").append(esc(a(t, "id"))).append("\" Name=\"").append(esc(a(t, "name"))).append("\"/>");
			b.append("</PTZTours><GPSEnable>").append(one(cam.gps)).append("</GPSEnable>");
			if (cam.gps)
				b.append("<GPSLatitude>").append(cam.lat).append("</GPSLatitude><GPSLongitude>").append(cam.lon).append("</GPSLongitude>");
			b.append("<AudioOut>").append(cam.audio).append("</AudioOut><DefaultDisplayMode>Camera</DefaultDisplayMode>");
			if (sourced)
				b.append("<Source id=\"").append(cam.source).append("\" deviceid=\"").append(cam.id).append("\"/>");
			b.append("</Device>");
		}
		PushCloudHandler.phones(c, b);
		c.xml(b.append("</Devices>").toString());
	}

	/** "1,2,..,n" ("" for none). */
	static String ports(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= n; i++)
			b.append(i > 1 ? "," : "").append(i);
		return b.toString();
	}

	/** The password as an ERC server hands it: DES (the app's first key) in Base64. */
	private static String des(String password) throws Exception {
		Cipher ci = Cipher.getInstance("DES/CBC/PKCS5Padding");
		ci.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("DESKEY_1".getBytes(StandardCharsets.US_ASCII))),
				new IvParameterSpec("DES_IV_1".getBytes(StandardCharsets.US_ASCII)));
		return Base64.getEncoder().encodeToString(ci.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	/** The recorders of a CMS/BKS, each reachable at this server with its own account. */
	private void sources(Call c) throws Exception {
		StringBuilder b = new StringBuilder("<Sources>");
		for (Element s : c.data.list("Sources", "Source"))
			b.append("<Source id=\"").append(esc(a(s, "id"))).append("\"><Name>").append(esc(a(s, "name"))).append("</Name><Product id=\"")
					.append(esc(a(s, "product", "NVR"))).append("\"/><Connection><HostName>").append(esc(c.host())).append("</HostName><HTTPPort>")
					.append(c.server.getPort()).append("</HTTPPort><UserID>").append(esc(a(s, "user"))).append("</UserID><Password>")
					.append(esc(URLEncoder.encode(a(s, "password"), StandardCharsets.UTF_8).replace("+", "%20"))).append("</Password></Connection><GPS enable=\"")
					.append(a(s, "gps", "0")).append("\" mode=\"").append(a(s, "gpsmode", "manual")).append("\"><Latitude>").append(a(s, "lat", "0")).append("</Latitude><Longitude>")
					.append(a(s, "lon", "0")).append("</Longitude></GPS></Source>");
		c.xml(b.append("</Sources>").toString());
	}

	/** Views with their panes in order (sequence counts from 0). */
	private void views(Call c) throws Exception {
		StringBuilder b = new StringBuilder("<Views>");
		for (Element v : c.data.list("Views", "View")) {
			b.append("<View id=\"").append(esc(a(v, "id"))).append("\" name=\"").append(esc(a(v, "name"))).append("\" type=\"").append(esc(a(v, "type", "Public")))
					.append("\" layoutproto=\"").append(esc(a(v, "layout", "4"))).append("\">");
			for (Element ch : kids(v, "*")) {
				String seq = String.valueOf(Integer.parseInt(a(ch, "seq", "1")) - 1), tag = ch.getTagName();
				if (tag.equals("GoogleMap"))
					b.append("<GoogleMap sequence=\"").append(seq).append("\"><Name>").append(esc(a(ch, "name"))).append("</Name><Latitude>").append(a(ch, "lat"))
							.append("</Latitude><Longitude>").append(a(ch, "lon")).append("</Longitude><Zoom>").append(a(ch, "zoom", "15"))
							.append("</Zoom><LockMode>").append(esc(a(ch, "mode", "Normal"))).append("</LockMode></GoogleMap>");
				else
					b.append('<').append(tag).append(" id=\"").append(esc(a(ch, "id"))).append("\" sequence=\"").append(seq).append('"')
							.append(a(ch, "itemid").isEmpty() ? "" : " itemid=\"" + esc(a(ch, "itemid")) + "\"").append("/>");
			}
			b.append("</View>");
		}
		c.xml(b.append("</Views>").toString());
	}

	/** Plain ENR: views as "Order" = camera id per pane (0 = none). */
	private void remoteViews(Call c) throws Exception {
		StringBuilder b = new StringBuilder("<RemoteView>");
		for (Element v : c.data.list("Views", "View")) {
			String[] order = new String[Integer.parseInt(a(v, "layout", "4"))];
			java.util.Arrays.fill(order, "0");
			for (Element d : kids(v, "Device")) {
				int seq = Integer.parseInt(a(d, "seq", "1")) - 1;
				if (seq < order.length && c.user.mayCam(a(d, "id")))
					order[seq] = a(d, "id");
			}
			b.append("<View id=\"").append(esc(a(v, "id"))).append("\" type=\"").append(esc(a(v, "type", "Public"))).append("\"><Name>")
					.append(esc(a(v, "name"))).append("</Name><Order>").append(String.join(",", order)).append("</Order></View>");
		}
		c.xml(b.append("</RemoteView>").toString());
	}

	// ---- camera CGI ----

	/** Answers every command key of a camera CGI request, one after the other. */
	static void cgi(Call c) throws Exception {
		String channel = c.q("CHANNEL");
		Data.Cam cam = c.data.camForChannel(c.server.getProduct(), channel);
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> e : c.query.entrySet()) {
			String key = e.getKey().toUpperCase(java.util.Locale.ROOT);
			if (key.equals("CHANNEL") || key.equals("USER") || key.equals("PWD"))
				continue;
			StandInServer.Cgi h = c.server.cgi.get(key);
			String a = h == null ? "ERROR: " + e.getKey() + " unknown" : h.answer(c, cam, e.getValue());
			if (a == null)
				return;
			out.append(a).append('\n');
		}
		c.text(out.toString());
	}

	/** Whether the CGI request addresses the product's own camera (a Cam, no channel). */
	private static boolean ownCamera(Call c) {
		return c.data.kind(c.server.getProduct()).equals("Cam") && c.q("CHANNEL") == null;
	}

	private String systemInfo(Call c, Data.Cam cam, String v) {
		boolean single = ownCamera(c);
		return "Production ID = " + cam.model + "\nFirmware Version = " + cam.model + "-V1.0.0-AC\nUnit Type = " + (single ? "Camera" : "Video Server")
				+ (single || c.q("CHANNEL") != null ? "" : "\nChannel = " + c.data.cams().size())
				+ "\nDIO Type = 1\nDI = " + cam.di + "\nDO = " + cam.dout + "\nMotions = " + cam.motions + "\nPT_ENABLE = " + one(cam.ptz)
				+ "\nSTREAMING MODE = " + cam.streams + "\nMAX_VIDEO_STREAMS = " + cam.streamCount() + "\nAudio = " + (cam.audio ? 2 : 0)
				+ (single ? "" : "\nOEM_MODEL_NAME='" + cam.name + "'");
	}

	private String presets(Call c, Data.Cam cam, String v) {
		StringBuilder b = new StringBuilder();
		for (Element p : cam.presets())
			b.append(b.length() == 0 ? "" : "\n").append("PTZ_PRESET_GET='").append(a(p, "id")).append(',').append(a(p, "name")).append('\'');
		return b.length() == 0 ? "PTZ_PRESET_GET=''" : b.toString();
	}

	/** PTZ_TOUR_GET=<n>: the n-th tour (from 1) as "<id>,<presets>"; past the last one an error. */
	private String tour(Call c, Data.Cam cam, String v) {
		int n = v.matches("\\d+") ? Integer.parseInt(v) : 1;
		if (n < 1 || n > cam.tours().size())
			return "ERROR: PTZ_TOUR_GET=" + v + " no such tour";
		return "PTZ_TOUR_GET='" + a(cam.tours().get(n - 1), "id") + "," + Math.max(1, cam.presets().size()) + "'";
	}

	/** Motion region r is an 80x80 square at x = 20 + 100(r-1), y = 40 of a 320x240 picture. */
	private String objMotion(Call c, Data.Cam cam, String v) {
		StringBuilder b = new StringBuilder();
		for (int r = 1; r <= cam.motions; r++) {
			int x = 20 + 100 * (r - 1);
			b.append(r > 1 ? "\n" : "").append("OBJ_MD_REGION='").append(r).append(",1,50,50,0,0,0,").append(x).append(",40,").append(x + 80).append(",40,")
					.append(x + 80).append(",120,").append(x).append(",120'");
		}
		return b.length() == 0 ? "OBJ_MD_REGION=''" : b.toString();
	}

	private String motion(Call c, Data.Cam cam, String v) {
		StringBuilder b = new StringBuilder();
		for (int r = 1; r <= cam.motions; r++) {
			int x = 20 + 100 * (r - 1);
			b.append(r > 1 ? "\n" : "").append("MOTION_CONFIG='").append(r).append(",1,").append(x).append(",40,").append(x + 80).append(",120'");
		}
		return b.toString();
	}

	static List<Element> recordings(Data d, String camId) {
		List<Element> r = new java.util.ArrayList<>();
		for (Element e : d.list("Recordings", "Recording"))
			if (a(e, "device").equals(camId))
				r.add(e);
		return r;
	}

	/** V2_QUERYLS=<start>,<end>,...: the camera's recordings overlapping [start, end] (UTC seconds). */
	private String recordingList(Call c, Data.Cam cam, String v) {
		String[] p = v.split(",");
		long from = 0, to = Long.MAX_VALUE;
		try {
			from = Long.parseLong(p[0].trim());
			to = Long.parseLong(p[1].trim());
		} catch (RuntimeException e) {
			// no range: all of them
		}
		if (to <= from)
			to = Long.MAX_VALUE;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Recordings>");
		for (Element r : recordings(c.data, cam.id)) {
			long s = c.data.at(a(r, "from")) / 1000, e = c.data.at(a(r, "to")) / 1000;
			if (e >= from && s <= to)
				b.append("<Recording StartUTC=\"").append(s).append("\" StopUTC=\"").append(e).append("\" Stream=\"1\"/>");
		}
		return b.append("</Recordings>").toString();
	}

	// ---- /LAPI ----

	/** The JSON envelope of every /LAPI answer. */
	static String lapi(String path, int code, String text, String dataJson) {
		return "{\"Response\":{\"ResponseURL\":" + js(path) + ",\"CreatedID\":-1,\"ResponseCode\":" + code + ",\"SubResponseCode\":0,\"ResponseString\":"
				+ js(text) + ",\"StatusCode\":" + code + ",\"StatusString\":" + js(text) + ",\"Data\":" + dataJson + "}}";
	}

	private void lapiDeviceInfo(Call c) throws Exception {
		Element p = c.data.product(c.server.getProduct());
		c.json(lapi(c.path, 0, "Succeed", "{\"DeviceType\":" + a(p, "deviceType", "1") + ",\"DeviceModel\":" + js(a(p, "model")) + ",\"SerialNumber\":"
				+ js(a(p, "serial")) + ",\"FirmwareVersion\":\"SIM-1.0.0\"}"));
	}

	private void lapiDeviceInfos(Call c) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Data.Cam cam : c.data.cams())
			b.append(b.length() == 0 ? "" : ",").append("{\"ID\":").append(cam.id).append(",\"DeviceModel\":").append(js(cam.model))
					.append(",\"SerialNumber\":").append(js(cam.model + "-" + cam.uid)).append('}');
		c.json(lapi(c.path, 0, "Succeed", "{\"Nums\":" + c.data.cams().size() + ",\"DeviceInfos\":[" + b + "]}"));
	}

	private void lapiChannels(Call c) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Data.Cam cam : c.data.cams())
			b.append(b.length() == 0 ? "" : ",").append("{\"ID\":").append(cam.id).append(",\"Name\":").append(js(cam.name))
					.append(",\"Status\":1,\"StreamNums\":").append(cam.streamCount()).append(",\"AccessProtocol\":0}");
		c.json(lapi(c.path, 0, "Succeed", "{\"Nums\":" + c.data.cams().size() + ",\"DetailInfos\":[" + b + "]}"));
	}

	interface CamJson {
		String of(Data.Cam cam);
	}

	private static final Object ONE_AT_A_TIME = new Object();

	/**
	 * Answers a /LAPI/V1.0/Channels/<c>/... request with data for camera c (404 when none). Like a
	 * small recorder, it answers these one at a time, 50 ms apart.
	 */
	static void lapiCam(Call c, CamJson f) throws Exception {
		synchronized (ONE_AT_A_TIME) {
			Data.Cam cam = c.data.cam(c.path.split("/")[4]);
			if (cam == null)
				c.reply(404, "application/json", lapi(c.path, 4, "Channel not exist", "{}"));
			else
				c.json(lapi(c.path, 0, "Succeed", f.of(cam)));
			Thread.sleep(50);
		}
	}

	private String lapiPresets(Data.Cam cam) {
		StringBuilder b = new StringBuilder();
		for (Element p : cam.presets())
			b.append(b.length() == 0 ? "" : ",").append("{\"ID\":").append(a(p, "id")).append(",\"Name\":").append(js(a(p, "name"))).append('}');
		return "{\"Nums\":" + cam.presets().size() + ",\"PresetInfos\":[" + b + "]}";
	}

	private String lapiPatrols(Data.Cam cam) {
		StringBuilder b = new StringBuilder();
		for (Element t : cam.tours())
			b.append(b.length() == 0 ? "" : ",").append("{\"ID\":").append(a(t, "id")).append(",\"Num\":").append(cam.presets().size()).append('}');
		return "{\"Num\":" + cam.tours().size() + ",\"PatrolInfos\":[" + b + "]}";
	}
}
