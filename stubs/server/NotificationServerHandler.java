// Part of the stand-in for the surveillance server: the notification server (push endpoints), served on the same
// port. Keeps the phones' endpoints (/api/Endpoint/registerArn, unregisterArn) and their subscriptions to event
// sources (subscribe, replaceTopic, unsubscribe), and pushes an event, when a test raises one, to every endpoint
// that wants it through the push service stand-in (com.google.firebase.messaging.PushDelivery).
package server;

import com.google.firebase.messaging.PushDelivery;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import static server.Data.a;
import static server.Data.esc;

public final class NotificationServerHandler {
	private static final Map<StandInServer, NotificationServerHandler> OF = Collections.synchronizedMap(new WeakHashMap<>());
	private final AtomicInteger next = new AtomicInteger();
	private StandInServer s;
	/** Endpoints: arn -> {Token, Platform, ApplicationName, DeviceName, user}. */
	public final Map<String, Map<String, String>> endpoints = new ConcurrentHashMap<>();
	/** Subscriptions: arn -> {SourceKey, EndpointArn}. */
	public final Map<String, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
	/** Messages pushed: {token, message}. */
	public final List<Map<String, String>> pushed = new CopyOnWriteArrayList<>();

	/** The notification server of this stand-in server. */
	public static NotificationServerHandler of(StandInServer s) {
		return OF.get(s);
	}

	void register(StandInServer s) {
		this.s = s;
		OF.put(s, this);
		s.on("/api/Endpoint/registerArn", c -> {
			Map<String, String> f = fields(c, "Token", "Platform", "ApplicationName", "DeviceName");
			if (f == null || f.get("Token").isEmpty() || f.get("ApplicationName").isEmpty()) {
				error(c, 3021);
				return;
			}
			String arn = null;
			for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet())
				if (e.getValue().get("Token").equals(f.get("Token")))
					arn = e.getKey();
			if (arn == null)
				arn = "arn:ns:endpoint/" + f.get("Platform") + "/" + f.get("ApplicationName") + "/" + next.incrementAndGet();
			f.put("user", c.user.name);
			endpoints.put(arn, f);
			c.xml("<Registration><EndpointArn>" + esc(arn) + "</EndpointArn></Registration>");
		});
		s.on("/api/Endpoint/unregisterArn", c -> {
			Map<String, String> f = fields(c, "EndpointArn");
			if (f == null || endpoints.remove(f.get("EndpointArn")) == null) {
				error(c, 3022);
				return;
			}
			subscriptions.values().removeIf(sub -> sub.get("EndpointArn").equals(f.get("EndpointArn")));
			c.xml("<Registration/>");
		});
		s.on("/api/Endpoint/(subscribe|replaceTopic)", c -> {
			Map<String, String> f = fields(c, "SourceKey", "EndpointArn", "OrgSubscriptionArn");
			if (f == null || f.get("SourceKey").isEmpty() || f.get("SourceKey").equals("null"))
				error(c, 3001);
			else if (!endpoints.containsKey(f.get("EndpointArn")))
				error(c, 3022);
			else if (c.path.endsWith("replaceTopic") && subscriptions.remove(f.get("OrgSubscriptionArn")) == null)
				error(c, 3012);
			else {
				String arn = "arn:ns:topic/" + f.get("SourceKey") + ":" + next.incrementAndGet();
				f.remove("OrgSubscriptionArn");
				subscriptions.put(arn, f);
				c.xml("<Subscription><SubscriptionArn>" + esc(arn) + "</SubscriptionArn></Subscription>");
			}
		});
		s.on("/api/Endpoint/unsubscribe", c -> {
			Map<String, String> f = fields(c, "SubscriptionArn");
			if (f == null || subscriptions.remove(f.get("SubscriptionArn")) == null)
				error(c, 3012);
			else
				c.xml("<Subscription/>");
		});
	}

	/**
	 * Raises an event of camera deviceId (id e.g. "Motion1", reaction "live" or "playback") at the server and pushes it
	 * to every endpoint that wants it: a camera's subscribers (source key = its Production ID), or a recorder's
	 * registered phones (source key = its UUID). Returns the number of messages delivered to this device.
	 */
	public int raise(String deviceId, String eventId, String reaction, String description) {
		Data.Cam cam = s.getData().cam(deviceId);
		String kind = s.getData().kind(s.getProduct());
		boolean device = kind.equals("Cam") || kind.equals("VideoServer");
		String key = device ? s.getData().camForChannel(s.getProduct(), null).model : a(s.getData().product(s.getProduct()), "uuid");
		s.raiseEvent(StandInServer.attrs("id", eventId, "src", deviceId, "srctype", "Camera", "active", "on"));
		long t = StandInServer.now();
		String time = t / 1000 + "." + String.format("%03d", t % 1000);
		String message = "<Message time=\"" + time + "\"><Event id=\"" + esc(eventId) + "\" code=\"\" active=\"on\"/>"
				+ "<Device type=\"Camera\" id=\"" + esc(deviceId) + "\" name=\"" + esc(cam.name) + "\"/>"
				+ "<SourceKey>" + esc(key) + "</SourceKey><SourceArn>arn:ns:topic/" + esc(key) + "</SourceArn>"
				+ "<EventTime>" + time + "</EventTime><Reaction>" + esc(reaction) + "</Reaction>"
				+ "<Description>" + esc(description) + "</Description></Message>";
		int delivered = 0;
		for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) {
			boolean wants = false;
			for (Map<String, String> sub : subscriptions.values())
				wants |= device && sub.get("SourceKey").equals(key) && sub.get("EndpointArn").equals(e.getKey());
			for (Map<String, String> phone : s.mobiles.values())
				wants |= !device && e.getKey().equals(phone.get("EndPointARN"));
			if (wants) {
				Map<String, String> data = new LinkedHashMap<>();
				data.put("message", message);
				pushed.add(Map.of("token", e.getValue().get("Token"), "message", message));
				if (PushDelivery.deliver(e.getValue().get("Token"), data))
					delivered++;
			}
		}
		return delivered;
	}

	/** The texts of the named elements anywhere in the body ("" when absent), or null when it is no XML. */
	private static Map<String, String> fields(Call c, String... names) {
		try {
			Element root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(c.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			Map<String, String> f = new LinkedHashMap<>();
			for (String n : names) {
				org.w3c.dom.NodeList l = root.getElementsByTagName(n);
				f.put(n, l.getLength() == 0 ? "" : l.item(0).getTextContent().trim());
			}
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	/** 400 with the notification server's error code, as its parsers read it. */
	private static void error(Call c, int code) throws java.io.IOException {
		c.reply(400, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code></Error>");
	}
}
