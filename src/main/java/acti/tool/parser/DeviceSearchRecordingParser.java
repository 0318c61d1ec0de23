/*
 * Parses an XML recording-search reply with SAX into CameraEvent entries for one device, keeping
 * only recordings whose start second lies inside the window given to setTime. The caller builds
 * the parser, calls setTime, then parse, then reads getResult. The inner handler writes straight
 * into the outer result list and moreDataIndex, so parse returns whatever index the handler left
 * behind. The result list is created once and never cleared, so repeated parse calls append to it.
 */
package acti.tool.parser;

import acti.data.struct.CameraEvent;
import acti.data.struct.Event;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceSearchRecordingParser {
	private ArrayList<Event> result = new ArrayList<Event>();
	private String deviceId;
	private long startTime;
	private long endTime;
	/**
	 * Set to -1 at the start of each document and replaced by the Index attribute of a MOREDATA
	 * element if one appears.
	 */
	private int moreDataIndex;

	/**
	 * A null id is stored as "0", so every produced event still carries a device id.
	 */
	public DeviceSearchRecordingParser(String deviceId) {
		if (deviceId == null)
			this.deviceId = "0";
		else
			this.deviceId = deviceId;
	}

	/**
	 * Returns -1 when the reply has no MOREDATA element, its Index otherwise, and -2 for any
	 * exception, including a missing or non-numeric attribute thrown from the handler.
	 */
	public int parse(InputStream inputStream) {
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Do not resolve external entities
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = parserFactory.newSAXParser();
			parser.parse(inputStream, new DeviceSearchTrackHandler());
			return moreDataIndex;
		} catch (Exception e) {
			return -2;
		}
	}

	public ArrayList<Event> getResult() {
		return result;
	}

	/**
	 * Both bounds are in seconds and inclusive; without this call both are 0, so only recordings
	 * starting at second 0 pass the filter.
	 */
	public void setTime(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	private class DeviceSearchTrackHandler extends DefaultHandler {
		private String preTag;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			moreDataIndex = -1;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("Recording")) {
				CameraEvent event = new CameraEvent();
				event.deviceId = deviceId;
				// StartUTC is read as seconds; it is multiplied by 1000 only for the Date and,
				// below, for kept events.
				event.TimeInUTC = Long.valueOf(attributes.getValue("StartUTC"));
				// The display time uses the JVM's default time zone.
				event.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						.format(new Date(event.TimeInUTC * 1000L));
				event.streamId = attributes.getValue("Stream");
				// A Recording without a Stream attribute throws here, which makes parse return -2.
				if(event.streamId.equals("1")) {
					event.id = "Recording1";
				} else if (event.streamId.equals("2")) {
					event.id = "Recording2";
				} else {
					event.id = "Recording";
				}
				
				// Example: with a window of 50..100 and StartUTC 100, the event is kept and its
				// TimeInUTC becomes 100000; StartUTC 101 is dropped.
				if (event.TimeInUTC >= startTime
						&& event.TimeInUTC <= endTime) {
					event.TimeInUTC = event.TimeInUTC * 1000L;
					result.add(event);
				}
			} else if (localName.equals("MOREDATA")) {
				moreDataIndex = Integer.valueOf(attributes.getValue("Index"));
			}
			preTag = localName;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (preTag != null) {
				String content = new String(ch, start, length);
			}
		}
	}
}
