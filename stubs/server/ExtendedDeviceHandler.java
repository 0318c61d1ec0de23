// Part of the stand-in for the surveillance server: extended devices (network DIO boxes, car parks,
// access control doors) and POS devices. Their configuration, their live message streams (a network
// DIO stream starts with the state of every input and output) and the outputs of DIO boxes.
package server;

import org.w3c.dom.Element;

import java.io.IOException;

import static server.Data.a;
import static server.Data.esc;
import static server.Data.kids;

final class ExtendedDeviceHandler {
	void register(StandInServer s) {
		s.on("/Media/ExtendedDevice/getDevice", this::extendedDevices);
		s.on("/Media/POS/getDevice", this::posDevices);
		s.on("/Media/ExtendedDevice/Message", this::extMessages);
		s.on("/Media/POS/Message", c -> {
			String id = c.q("deviceid", "");
			if (c.data.byId("POSDevices", "POS", id) == null || !c.user.mayPos(id))
				c.fail(c.data.byId("POSDevices", "POS", id) == null ? 404 : 403, "404");
			else
				LiveHandler.messages(c, "pos", id, null);
		});
		s.on("/Media/ExtendedDevice/setDO", this::setDO);
		// Playback and search of extended devices: see PlaybackSearchHandler.
	}

	private static boolean cms(Call c) {
		String k = c.data.kind(c.server.getProduct());
		return k.equals("CMS") || k.equals("BKS");
	}

	/** <LinkedDevices> for the camera ids in "linked" that the user may see. */
	private static String linked(Call c, Element e) {
		StringBuilder b = new StringBuilder();
		for (String id : a(e, "linked").split(","))
			if (!id.trim().isEmpty() && c.data.cam(id.trim()) != null && c.user.mayCam(id.trim()))
				b.append("<Device id=\"").append(esc(id.trim())).append("\" type=\"Camera\"/>");
		return b.length() == 0 ? "" : "<LinkedDevices>" + b + "</LinkedDevices>";
	}

	/** How the events are written over the linked camera's picture. */
	private static String style(Element e) {
		return "<Style><Position>" + esc(a(e, "osdPosition", "Bottom-Left")) + "</Position><FontSize>16</FontSize><FontColor>" + esc(a(e, "osdColor", "#FFFF00"))
				+ "</FontColor><DisplayRow>5</DisplayRow><DisplayDwellTime>10</DisplayDwellTime></Style>";
	}

	private void extendedDevices(Call c) throws IOException {
		StringBuilder b = new StringBuilder("<Devices>");
		for (Element e : c.data.list("ExtendedDevices", "ExtendedDevice")) {
			String id = a(e, "id");
			if (!c.user.mayExt(id))
				continue;
			b.append("<Device id=\"").append(esc(id)).append("\" uid=\"").append(esc(a(e, "uid"))).append("\"><Type>").append(esc(a(e, "type")))
					.append("</Type><Name>").append(esc(a(e, "name"))).append("</Name>").append(a(e, "mode").isEmpty() ? "" : "<Mode>" + esc(a(e, "mode")) + "</Mode>")
					.append("<DefaultDisplayMode>").append(esc(a(e, "display", "Event"))).append("</DefaultDisplayMode><GPSEnable>0</GPSEnable>").append(style(e));
			if (cms(c))
				b.append("<Source id=\"").append(esc(a(e, "source", "1"))).append("\" deviceid=\"").append(esc(id)).append("\"/>");
			b.append(linked(c, e)).append("<Items>");
			for (Element i : kids(e, "Item")) {
				b.append("<Item id=\"").append(esc(a(i, "id"))).append("\" uid=\"").append(esc(a(i, "uid"))).append("\" type=\"").append(esc(a(i, "type")))
						.append("\" name=\"").append(esc(a(i, "name"))).append("\">");
				if (!a(i, "port").isEmpty())
					b.append("<Port>").append(esc(a(i, "port"))).append("</Port>");
				if (!a(i, "station").isEmpty())
					b.append("<StationID>").append(esc(a(i, "station"))).append("</StationID>");
				if (!a(i, "interface").isEmpty())
					b.append("<Interface>").append(esc(a(i, "interface"))).append("</Interface><Site>").append(esc(a(i, "site", "1"))).append("</Site>");
				b.append(linked(c, i)).append("</Item>");
			}
			b.append("</Items></Device>");
		}
		c.xml(b.append("</Devices>").toString());
	}

	private void posDevices(Call c) throws IOException {
		StringBuilder b = new StringBuilder("<Devices>");
		for (Element e : c.data.list("POSDevices", "POS")) {
			String id = a(e, "id");
			if (!c.user.mayPos(id))
				continue;
			b.append("<Device id=\"").append(esc(id)).append("\" uid=\"").append(esc(a(e, "uid"))).append("\"><Name>").append(esc(a(e, "name")))
					.append("</Name><DefaultDisplayMode>").append(esc(a(e, "display", "POS"))).append("</DefaultDisplayMode><GPSEnable>0</GPSEnable>").append(style(e));
			if (cms(c))
				b.append("<Source id=\"").append(esc(a(e, "source", "1"))).append("\" deviceid=\"").append(esc(id)).append("\"/>");
			b.append(linked(c, e)).append("</Device>");
		}
		c.xml(b.append("</Devices>").toString());
	}

	/** An extended device's events; a DIO box's stream opens with the state of all its ports. */
	private void extMessages(Call c) throws IOException {
		String id = c.q("deviceid", "");
		Element e = c.data.byId("ExtendedDevices", "ExtendedDevice", id);
		if (e == null || !c.user.mayExt(id)) {
			c.fail(e == null ? 404 : 403, e == null ? "404" : "403");
			return;
		}
		StringBuilder first = new StringBuilder();
		if (a(e, "type").equals("NetworkDIO"))
			for (Element i : kids(e, "Item")) {
				boolean out = a(i, "type").equals("DO");
				int v = (out ? c.server.outputs : c.server.inputs).getOrDefault("ext:" + id + ":" + a(i, "port"), 0);
				first.append(first.length() == 0 ? "" : "\n").append("<Event id=\"NETWORKDIO\" src=\"").append(esc(id)).append("\" srctype=\"ExtendedDevice\" io=\"")
						.append(out ? "output" : "input").append("\" port=\"").append(esc(a(i, "port"))).append("\" code=\"").append(v == 1 ? "101" : "102")
						.append("\" active=\"").append(v == 1 ? "on" : "off").append("\"/>");
			}
		LiveHandler.messages(c, "ext", id, first.length() == 0 ? null : StandInServer.message(StandInServer.now(), null, first.toString()));
	}

	/** setDO?deviceid&port&value: switches an output of a DIO box; its streams hear of it. */
	private void setDO(Call c) throws IOException {
		String id = c.q("deviceid", ""), port = c.q("port", ""), value = c.q("value", "");
		Element e = c.data.byId("ExtendedDevices", "ExtendedDevice", id);
		boolean known = false;
		for (Element i : kids(e, "Item"))
			known |= a(i, "type").equals("DO") && a(i, "port").equals(port);
		if (e == null || !known || !(value.equals("0") || value.equals("1"))) {
			c.fail(e == null || !known ? 404 : 400, e == null || !known ? "404" : "400");
			return;
		}
		if (!c.user.mayExt(id) || !c.user.dout) {
			c.fail(403, "403");
			return;
		}
		c.server.raiseNetworkDIO(id, "output", port, value.equals("1"));
		c.text("OK");
	}
}
