// Part of the stand-in for the surveillance server: pushed phone video and the cloud server. Cloud
// projects, their groups and devices (each device is one of the cameras, reached at this server by
// its channel), the push video upload (frames counted per upload and per phone; refused from a phone
// the server has not registered) and the registered phones, listed as PUSH devices.
package server;

import org.w3c.dom.Element;

import java.io.IOException;

import static server.Data.a;
import static server.Data.js;
import static server.Data.kids;

final class PushCloudHandler {
	void register(StandInServer s) {
		s.on("/api/Project/getProject", c -> {
			StringBuilder b = new StringBuilder();
			for (Element p : c.data.list("Cloud", "Project"))
				b.append(b.length() == 0 ? "" : ",").append("{\"UID\":").append(js(a(p, "uid"))).append(",\"Name\":").append(js(a(p, "name"))).append('}');
			c.json("[" + b + "]");
		});
		s.on("/api/ItemGroup/getItemGroup", c -> {
			Element p = project(c);
			if (p != null) {
				StringBuilder b = new StringBuilder();
				groups(p, null, b);
				c.json("[" + b + "]");
			}
		});
		s.on("/api/Device/getDevice", this::devices);
		s.on("/Media/pushVideo", c -> {
			if (!c.server.mobiles.containsKey(c.q("mobile_uuid", ""))) {
				c.fail(403, "403");
				return;
			}
			FrameWriter.receive(c, c.path + "?" + c.rawQuery, c.q("mobile_uuid", "?"));
			c.text("OK");
		});
	}

	/** The registered phones as devices of the recorder (ids from 1001): unit Mobile, media PUSH. */
	static void phones(Call c, StringBuilder b) {
		int id = 1000;
		for (java.util.Map.Entry<String, java.util.Map<String, String>> m : c.server.mobiles.entrySet())
			b.append("<Device id=\"").append(++id).append("\" uid=\"").append(Data.esc(m.getKey())).append("\"><Name>")
					.append(Data.esc(m.getValue().get("Name"))).append("</Name><UnitType>Mobile</UnitType><MediaType>PUSH</MediaType><Mobile>")
					.append(Data.esc(m.getKey())).append("</Mobile></Device>");
	}

	private static Element project(Call c) throws IOException {
		for (Element p : c.data.list("Cloud", "Project"))
			if (a(p, "uid").equals(c.q("projectuid", "")))
				return p;
		c.json("[]");
		return null;
	}

	/** Groups depth first, each child with its ParentGroup. */
	private static void groups(Element in, String parent, StringBuilder b) {
		for (Element g : kids(in, "Group")) {
			b.append(b.length() == 0 ? "" : ",").append("{\"UID\":").append(js(a(g, "uid"))).append(",\"Name\":").append(js(a(g, "name")))
					.append(parent == null ? "" : ",\"ParentGroup\":" + js(parent)).append('}');
			groups(g, a(g, "uid"), b);
		}
	}

	private void devices(Call c) throws IOException {
		Element p = project(c);
		if (p == null)
			return;
		StringBuilder b = new StringBuilder();
		for (Element d : kids(p, "CloudDevice")) {
			Data.Cam cam = c.data.cam(a(d, "device"));
			if (cam == null)
				continue;
			StringBuilder g = new StringBuilder();
			for (String uid : a(d, "groups").split(","))
				if (!uid.trim().isEmpty())
					g.append(g.length() == 0 ? "" : ",").append("{\"UID\":").append(js(uid.trim())).append('}');
			b.append(b.length() == 0 ? "" : ",").append("{\"UID\":").append(js(a(d, "uid"))).append(",\"Name\":").append(js(cam.name))
					.append(",\"Connection\":{\"HostName\":").append(js(c.host())).append(",\"UserID\":").append(js(c.user.name)).append(",\"Password\":")
					.append(js(c.user.password)).append(",\"HTTPPort\":").append(js(String.valueOf(c.server.getPort())))
					.append(",\"ConnectionTimeout\":\"10\",\"ChannelNumber\":").append(js(cam.id)).append("},\"ChannelNumber\":").append(js(cam.id))
					.append(",\"DualStreamingConfig\":{\"DefaultLive\":").append(js(cam.defaultLive)).append("},\"ItemGroups\":[").append(g).append("]}");
		}
		c.json("[" + b + "]");
	}
}
