// Part of the stand-in for the surveillance server: its data. Loads data.xml (the file named by the
// system property standin.data, else server/data.xml on the class path, else stubs/server/data.xml)
// and gives the handlers the products, users, cameras and the other parts of it.
package server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Data {
	/** One account of the server. */
	public static final class User {
		public final Element e;
		public final String id, uid, name, password, group, domain;
		public final int maxConnections;
		public final boolean live, playback, bookmark, notify, ptz, dout, record, audio;
		private final Set<String> cams, exts, pos, walls;

		User(Element e) {
			this.e = e;
			id = a(e, "id");
			uid = a(e, "uid");
			name = a(e, "name");
			password = a(e, "password");
			group = a(e, "group");
			domain = a(e, "domain");
			maxConnections = Integer.parseInt(a(e, "maxConnections", "-1"));
			live = on(e, "live");
			playback = on(e, "playback");
			bookmark = on(e, "bookmark");
			notify = on(e, "notify");
			ptz = on(e, "ptz");
			dout = on(e, "do");
			record = on(e, "record");
			audio = on(e, "audio");
			cams = set(a(e, "devices"));
			exts = set(a(e, "extended"));
			pos = set(a(e, "pos"));
			walls = set(a(e, "tvwalls"));
		}

		private static boolean on(Element e, String n) {
			return a(e, n, "1").equals("1");
		}

		private static Set<String> set(String list) {
			return new HashSet<>(Arrays.asList(list.split("\\s*,\\s*")));
		}

		public boolean admin() {
			return group.equals("administrator");
		}

		public boolean mayCam(String id) {
			return cams.contains("*") || cams.contains(id);
		}

		public boolean mayExt(String id) {
			return exts.contains("*") || exts.contains(id);
		}

		public boolean mayPos(String id) {
			return pos.contains("*") || pos.contains(id);
		}

		public boolean mayWall(String id) {
			return walls.contains("*") || walls.contains(id);
		}
	}

	/** One camera (device) of the server. */
	public static final class Cam {
		public final Element e;
		public final String id, uid, name, model, company, source, streams, defaultLive, enlargedLive, lat, lon;
		public final boolean ptz, audio, record, gps;
		public final int di, dout, motions;

		Cam(Element e) {
			this.e = e;
			id = a(e, "id");
			uid = a(e, "uid", "device-" + id);
			name = a(e, "name");
			model = a(e, "model", "SIM-CAM");
			company = a(e, "company", "StandIn");
			source = a(e, "source", "1");
			streams = a(e, "streams", "SINGLE");
			defaultLive = a(e, "defaultLive", "1");
			enlargedLive = a(e, "enlargedLive", defaultLive);
			lat = a(e, "lat", "0");
			lon = a(e, "lon", "0");
			ptz = a(e, "ptz", "0").equals("1");
			audio = a(e, "audio", "0").equals("1");
			record = a(e, "record", "0").equals("1");
			gps = a(e, "gps", "0").equals("1");
			di = Integer.parseInt(a(e, "di", "0"));
			dout = Integer.parseInt(a(e, "do", "0"));
			motions = Integer.parseInt(a(e, "motions", "0"));
		}

		/** Number of streams the camera offers. */
		public int streamCount() {
			switch (streams) {
				case "DUAL": return 2;
				case "TRIPLE": return 3;
				case "QUAD": return 4;
				default: return 1;
			}
		}

		public List<Element> presets() {
			return kids(e, "Preset");
		}

		public List<Element> tours() {
			return kids(e, "Tour");
		}
	}

	private final Element root;
	/** Server start: times in the data file are seconds relative to it. */
	public final long t0 = StandInServer.now();
	private final List<User> users = new ArrayList<>();
	private final List<Cam> cams = new ArrayList<>();

	private Data(Element root) {
		this.root = root;
		for (Element u : list("Users", "User"))
			users.add(new User(u));
		for (Element c : list("Devices", "Device"))
			cams.add(new Cam(c));
	}

	static Data load(File file) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false); // a deferred DOM is unsafe for concurrent reads
			Document d;
			String prop = System.getProperty("standin.data");
			if (file == null && prop != null)
				file = new File(prop);
			InputStream cp = file == null ? Data.class.getResourceAsStream("/server/data.xml") : null;
			if (cp != null)
				try (InputStream in = cp) {
					d = f.newDocumentBuilder().parse(in);
				}
			else
				d = f.newDocumentBuilder().parse(file != null ? file : new File("stubs/server/data.xml"));
			return new Data(d.getDocumentElement());
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server: cannot read its data file", e);
		}
	}

	// ---- generic access ----

	public static String a(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	public static String a(Element e, String name, String def) {
		String v = a(e, name);
		return v.isEmpty() ? def : v;
	}

	/** Direct children of e named tag (all element children for tag "*"). */
	public static List<Element> kids(Element e, String tag) {
		List<Element> r = new ArrayList<>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && (tag.equals("*") || ((Element) n).getTagName().equals(tag)))
					r.add((Element) n);
		return r;
	}

	/** The children named tag of the top-level section (e.g. list("Maps", "Map")). */
	public List<Element> list(String section, String tag) {
		List<Element> s = kids(root, section);
		return s.isEmpty() ? new ArrayList<>() : kids(s.get(0), tag);
	}

	public Element byId(String section, String tag, String id) {
		for (Element e : list(section, tag))
			if (a(e, "id").equals(id))
				return e;
		return null;
	}

	/** Escapes text for XML. */
	public static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Escapes text for a JSON string. */
	public static String js(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	/** Absolute ms of a time in the data file (seconds relative to the server start; "now": the moment of the request). */
	public long at(String rel) {
		return rel.equals("now") ? StandInServer.now() : t0 + (long) (Double.parseDouble(rel.isEmpty() ? "0" : rel) * 1000);
	}

	// ---- products ----

	public Element product(String name) {
		for (Element p : list("Products", "Product"))
			if (a(p, "name").equals(name))
				return p;
		return null;
	}

	/** The product family: NVR, CMS, ENR, BKS, ERCServer, Cam, VideoServer, LAPI or Cloud. */
	public String kind(String name) {
		return a(product(name), "kind", name);
	}

	// ---- users ----

	public User user(String name, String password) {
		User u = userNamed(name);
		return u != null && u.password.equals(password) ? u : null;
	}

	public User userNamed(String name) {
		for (User u : users)
			if (u.name.equals(name))
				return u;
		return null;
	}

	public List<User> users() {
		return users;
	}

	public String userNames() {
		return users.stream().map(u -> u.name + "/" + u.password).collect(Collectors.joining(", "));
	}

	// ---- cameras ----

	public List<Cam> cams() {
		return cams;
	}

	public Cam cam(String id) {
		for (Cam c : cams)
			if (c.id.equals(id))
				return c;
		return null;
	}

	/** The camera behind a CGI/RTSP/TCP20 channel: channel n is camera n; no channel is the product's own camera. */
	public Cam camForChannel(String product, String channel) {
		if (channel != null && !channel.isEmpty() && !channel.equals("0") && cam(channel) != null)
			return cam(channel);
		Cam own = cam(a(product(product), "device", "1"));
		return own != null ? own : cams.isEmpty() ? null : cams.get(0);
	}
}
