/*
 * Turns an XML event-search reply into TrackEvent intervals by pairing each "On" event with the
 * next non-On event of the same Type. Open intervals wait in TrackList, keyed by the Type text,
 * until their closing event moves them into result. A closing event with no open start gives an
 * interval with startTime -1, and a start that is never closed never reaches result. parse returns
 * the MOREDATA Index, -1 without one, or -2 on any exception.
 */
package acti.tool.parser;

import acti.data.struct.TrackEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceSearchTrackParser {
	/**
	 * Recreated empty at the start of every document, so open intervals do not carry over between
	 * replies.
	 */
	private HashMap<String, TrackEvent> TrackList = null; // For collecting
															// track data
	private int moreDataIndex;
	/**
	 * The interval being built by the current Event element; cleared once it has been added to
	 * result.
	 */
	private TrackEvent trackEvent;
	private ArrayList<TrackEvent> result = new ArrayList<TrackEvent>();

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

	public ArrayList<TrackEvent> getResult() {
		return result;
	}

	private class DeviceSearchTrackHandler extends DefaultHandler {
		private String preTag;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			moreDataIndex = -1;
			TrackList = new HashMap<String, TrackEvent>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("Event")) {
				String Type = attributes.getValue("Type");
				String State = attributes.getValue("State");

				TrackEvent.EventType eventType;
				// Any Type containing "DI" counts as DI; every other Type, including an unknown
				// one, is treated as MD.
				if (Type.contains("DI"))
					eventType = TrackEvent.EventType.DI;
				else
					eventType = TrackEvent.EventType.MD;

				// A missing State attribute throws here and parse returns -2.
				if (State.equals("On")) {
					trackEvent = new TrackEvent();
					trackEvent.eventType = eventType;
					trackEvent.startTime = Long.valueOf(attributes
							.getValue("UTC"));
					trackEvent.endTime = -1L;
					// A second "On" for the same Type before its end replaces the earlier open
					// interval, so the first start is lost.
					TrackList.put(Type, trackEvent);
				} else { // state is not On
					// Example: an "Off" for Type "DI1" with no earlier "On" yields an interval of
					// startTime -1 and endTime equal to its UTC.
					if (TrackList.get(Type) == null) {
						trackEvent = new TrackEvent();
						trackEvent.eventType = eventType;
						trackEvent.startTime = -1L;
					} else {
						// Removing the entry lets the next "On" of this Type start a fresh
						// interval.
						trackEvent = TrackList.remove(Type);
					}
					trackEvent.endTime = Long.valueOf(attributes
							.getValue("UTC"));
					result.add(trackEvent);
					trackEvent = null;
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
