// Part of the stand-in for the surveillance server: TV walls. The walls the user may use, their
// screens, and what the app sends to a screen (kept, and shown in the screen list afterwards).
// A product marked tvwall="0" in the data file runs no TV wall service: its TV wall paths answer 404.
package server;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import static server.Data.a;
import static server.Data.esc;
import static server.Data.kids;

final class TvWallHandler {
	void register(StandInServer s) {
		s.on("/Media/TVWall/getTVWallConfig", this::config);
		s.on("/Media/TVWall/getScreenList", this::screens);
		s.on("/Media/TVWall/display", this::display);
		s.on("/Media/TVWall/Playback/SetCurrentTime", this::setTime);
	}

	/** True after answering 404 when the running product has no TV wall service. */
	private static boolean noService(Call c) throws IOException {
		if (!a(c.data.product(c.server.getProduct()), "tvwall", "1").equals("0"))
			return false;
		c.fail(404, "404");
		return true;
	}

	private void config(Call c) throws IOException {
		if (noService(c))
			return;
		StringBuilder b = new StringBuilder("<TVWalls>");
		for (Element w : c.data.list("TVWalls", "TVWall")) {
			if (!c.user.mayWall(a(w, "id")))
				continue;
			b.append("<TVWall id=\"").append(esc(a(w, "id"))).append("\"><Name>").append(esc(a(w, "name"))).append("</Name><Connection><HostName>")
					.append(esc(c.host())).append("</HostName><HTTPPort>").append(c.server.getPort()).append("</HTTPPort></Connection><Screens>");
			for (Element sc : kids(w, "Screen"))
				b.append("<Screen id=\"").append(esc(a(sc, "id"))).append("\"/>");
			b.append("</Screens><Views>");
			for (Element v : c.data.list("Views", "View"))
				b.append("<View id=\"").append(esc(a(v, "id"))).append("\"/>");
			b.append("</Views></TVWall>");
		}
		c.xml(b.append("</TVWalls>").toString());
	}

	/** The wall asked for by tvwallid, or null after answering 404/403. */
	private Element wall(Call c) throws IOException {
		if (noService(c))
			return null;
		Element w = c.data.byId("TVWalls", "TVWall", c.q("tvwallid", ""));
		if (w == null)
			c.fail(404, "404");
		else if (!c.user.mayWall(a(w, "id")))
			c.fail(403, "403");
		else
			return w;
		return null;
	}

	/** The wall's screens; a screen the app sent something to shows its layout and windows. */
	private void screens(Call c) throws IOException {
		Element w = wall(c);
		if (w == null)
			return;
		StringBuilder b = new StringBuilder("<Screens>");
		int seq = 0;
		for (Element sc : kids(w, "Screen")) {
			String shown = c.server.tvWallDisplay.get(a(w, "id") + ":" + a(sc, "id"));
			Element sent = shown == null ? null : parse(shown);
			b.append("<Screen id=\"").append(esc(a(sc, "id"))).append("\" name=\"").append(esc(a(sc, "name"))).append("\" primary=\"")
					.append(a(sc, "primary", "false")).append("\" status=\"1\" enable=\"true\" layoutproto=\"")
					.append(esc(sent != null && !a(sent, "layoutproto").isEmpty() ? a(sent, "layoutproto") : a(sc, "layout", "1")))
					.append("\" sequence=\"").append(++seq).append("\" enlargewindow=\"0\" rect=\"").append(esc(a(sc, "rect", "0,0,1920,1080"))).append("\">");
			if (sent != null)
				for (Element k : kids(sent, "*"))
					b.append(text(k));
			b.append("</Screen>");
		}
		c.xml(b.append("</Screens>").toString());
	}

	/** POST <WindowConfig><Screens><Screen id=..>..: each screen of this wall named in it is kept. */
	private void display(Call c) throws IOException {
		Element w = wall(c);
		if (w == null)
			return;
		Element root = parse(c.body);
		if (root == null) {
			c.fail(400, "400");
			return;
		}
		java.util.List<Element> sent = root.getTagName().equals("Screen") ? java.util.List.of(root) : new java.util.ArrayList<>();
		for (Element s : kids(root, "Screens"))
			sent.addAll(kids(s, "Screen"));
		sent.addAll(kids(root, "Screen"));
		if (sent.isEmpty()) {
			c.fail(400, "400");
			return;
		}
		for (Element s : sent) {
			boolean known = false;
			for (Element sc : kids(w, "Screen"))
				known |= a(sc, "id").equals(a(s, "id"));
			if (!known) {
				c.fail(404, "404");
				return;
			}
		}
		for (Element s : sent)
			c.server.tvWallDisplay.put(a(w, "id") + ":" + a(s, "id"), text(s));
		c.text("OK");
	}

	/** Playback time of a window on a wall screen: kept next to the display as "<wall>:<screen>:<window>:time". */
	private void setTime(Call c) throws IOException {
		if (wall(c) != null) {
			c.server.tvWallDisplay.put(c.q("tvwallid") + ":" + c.q("screenid", "") + ":" + c.q("windowid", "") + ":time", c.q("currenttime", ""));
			c.text("OK");
		}
	}

	static Element parse(String xml) {
		try {
			return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	static String text(Element e) {
		try {
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		} catch (Exception x) {
			return "";
		}
	}
}
