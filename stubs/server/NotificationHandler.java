// Part of the stand-in for the surveillance server: notifications. What the app sends to users
// (kept in StandInServer.notifications) and the notification server it hands pushes to
// (NotificationServerHandler, on the same port).
package server;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import static server.Data.a;
import static server.Data.kids;

final class NotificationHandler {
	void register(StandInServer s) {
		new NotificationServerHandler().register(s);
		// POST <Notification><Targets><Target type=..>id</Target>..</Targets><Mark><Device type id uid/>..
		// <Description/>..</Mark>..: refused without the send permission, else kept and answered 200.
		s.on("/Media/Notification/notify", c -> {
			Element root;
			try {
				root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
						.parse(new java.io.ByteArrayInputStream(c.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			} catch (Exception e) {
				c.fail(400, "400");
				return;
			}
			if (!c.user.notify) {
				c.fail(403, "403");
				return;
			}
			StringBuilder targets = new StringBuilder();
			for (Element t : kids(kids(root, "Targets").get(0), "Target"))
				targets.append(targets.length() == 0 ? "" : ",").append(a(t, "type")).append(':')
						.append(t.getTextContent().isEmpty() ? a(t, "uid") : t.getTextContent());
			Element mark = kids(root, "Mark").get(0), device = kids(mark, "Device").get(0);
			Map<String, String> n = new LinkedHashMap<>();
			n.put("user", c.user.name);
			n.put("targets", targets.toString());
			n.put("device", a(device, "type") + ":" + a(device, "id"));
			n.put("description", kids(mark, "Description").get(0).getTextContent());
			n.put("body", c.body);
			s.notifications.add(n);
			c.xml("<Notification/>");
		});
	}
}
