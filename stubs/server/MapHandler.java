// Part of the stand-in for the surveillance server: e-maps. The map layout the login reads
// (/Media/Map/getMap, all maps or ?mapid=), the floor-plan pictures (/Media/Map/Image/<file>), the
// GPS track of a time range (/Media/GPS/searchtrack: the data file's points and the GPS events
// raised since) and the positions set by hand (/Media/GPS/SearchModification).
package server;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import static server.Data.a;
import static server.Data.esc;
import static server.Data.kids;

final class MapHandler {
	void register(StandInServer s) {
		s.on("/Media/Map/getMap", this::maps);
		s.on("/Media/Map/Image/.+", this::image);
		s.on("/Media/GPS/searchtrack", this::track);
		s.on("/Media/GPS/SearchModification", this::modifications);
	}

	/** The fixes (state A) logged between starttime and endtime (ms), oldest first, NMEA (code 101). */
	private void track(Call c) throws IOException {
		long from = Long.parseLong(c.q("starttime", "0")), to = Long.parseLong(c.q("endtime", String.valueOf(Long.MAX_VALUE)));
		java.util.TreeMap<Long, String> out = new java.util.TreeMap<>();
		for (Element p : c.data.list("GPSTrack", "Point")) {
			long t = c.data.at(a(p, "at"));
			double lat = Double.parseDouble(a(p, "lat")), lon = Double.parseDouble(a(p, "lon"));
			if (a(p, "state", "A").equals("A") && t >= from && t <= to)
				out.put(t, event(a(p, "src"), a(p, "srctype"), "101", t, position("A", nmea(lat), nmea(lon), lat, lon)));
		}
		for (Map<String, String> e : c.server.events) {
			long t = Long.parseLong(e.get("time"));
			if ("GPS".equals(e.get("id")) && t >= from && t <= to)
				out.put(t, event(e.get("src").replaceFirst("^(Source|Device):", ""), e.get("srctype"), e.get("code"), t, e.get("lines") + "\n"));
		}
		c.reply(200, "text/plain; charset=utf-8", String.join("", out.values()));
	}

	/** The positions set by hand (MS = from, ME = until), decimal degrees. */
	private void modifications(Call c) throws IOException {
		StringBuilder b = new StringBuilder();
		for (Element p : c.data.list("GPSTrack", "Point"))
			if (!a(p, "state", "A").equals("A"))
				b.append(event(a(p, "src"), a(p, "srctype"), "100", c.data.at(a(p, "at")),
						position(a(p, "state"), a(p, "lat"), a(p, "lon"), Double.parseDouble(a(p, "lat")), Double.parseDouble(a(p, "lon")))));
		c.reply(200, "text/plain; charset=utf-8", b.toString());
	}

	/** One event line of a unit at time t (ms), with its child lines. */
	private static String event(String src, String srctype, String code, long t, String lines) {
		return "<Event src=\"" + esc(src) + "\" srctype=\"" + esc(srctype) + "\" code=\"" + code + "\" time=\"" + t / 1000 + "."
				+ String.format("%03d", t % 1000) + "\">\n" + lines + "</Event>\n";
	}

	/** The child lines of a position; the hemispheres follow the signs of lat and lon. */
	private static String position(String state, String latText, String lonText, double lat, double lon) {
		return "<PositionState>" + state + "</PositionState>\n<Latitude>" + latText + "</Latitude>\n<Longitude>" + lonText + "</Longitude>\n<NorthOrSouth>"
				+ (lat < 0 ? "S" : "N") + "</NorthOrSouth>\n<EastOrWest>" + (lon < 0 ? "W" : "E") + "</EastOrWest>\n";
	}

	/** Decimal degrees as NMEA ddmm.mmmm (sign dropped: NorthOrSouth / EastOrWest carry it). */
	static String nmea(double deg) {
		double d = Math.abs(deg);
		return String.format(Locale.ROOT, "%.4f", Math.floor(d) * 100 + (d - Math.floor(d)) * 60);
	}

	private void maps(Call c) throws IOException {
		String only = c.q("mapid");
		StringBuilder b = new StringBuilder("<Maps>");
		for (Element m : c.data.list("Maps", "Map")) {
			if (only != null && !only.equals(a(m, "id")))
				continue;
			b.append("<Map id=\"").append(esc(a(m, "id"))).append("\" uid=\"").append(esc(a(m, "uid"))).append("\"><Name>").append(esc(a(m, "name")))
					.append("</Name><FileName>").append(esc(a(m, "file"))).append("</FileName><Transparency>").append(esc(a(m, "transparency", "0")))
					.append("</Transparency>");
			for (Element ch : kids(m, "*")) {
				String tag = ch.getTagName();
				boolean allowed = tag.equals("Device") ? c.user.mayCam(a(ch, "id")) : tag.equals("ExtendedDevice") ? c.user.mayExt(a(ch, "id"))
						: !tag.equals("POSDevice") || c.user.mayPos(a(ch, "id"));
				if (!allowed)
					continue;
				b.append('<').append(tag).append(" id=\"").append(esc(a(ch, "id"))).append("\" x=\"").append(esc(a(ch, "x", "50"))).append("%\" y=\"")
						.append(esc(a(ch, "y", "50"))).append("%\" sequence=\"").append(Integer.parseInt(a(ch, "seq", "1")) - 1).append('"');
				for (String at : new String[] {"angle", "direction", "video", "itemid", "type", "eventAlert"})
					if (!a(ch, at).isEmpty())
						b.append(' ').append(at).append("=\"").append(esc(a(ch, at))).append('"');
				b.append("/>");
			}
			b.append("</Map>");
		}
		c.xml(b.append("</Maps>").toString());
	}

	/** The floor plan of the map whose file name was asked, with a mark where each of its parts sits. */
	private void image(Call c) throws IOException {
		String file = c.path.substring(c.path.lastIndexOf('/') + 1);
		file = java.net.URLDecoder.decode(file, "UTF-8");
		for (Element m : c.data.list("Maps", "Map"))
			if (a(m, "file").equals(file)) {
				java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(
						FrameWriter.picture(a(m, "name"), StandInServer.now(), file, 7, 800, 600)));
				java.awt.Graphics2D g = img.createGraphics();
				g.setColor(java.awt.Color.YELLOW);
				for (Element ch : kids(m, "*"))
					g.fillOval((int) (8 * Double.parseDouble(a(ch, "x", "50"))) - 8, (int) (6 * Double.parseDouble(a(ch, "y", "50"))) - 8, 16, 16);
				g.dispose();
				java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
				javax.imageio.ImageIO.write(img, "jpg", o);
				c.jpeg(o.toByteArray());
				return;
			}
		c.fail(404, "404");
	}
}
