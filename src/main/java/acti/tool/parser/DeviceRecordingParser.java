/*
 * Parses an XML recording search reply with SAX into a list of TrackEvent records, one for each
 * Recording element. Each record takes its start and end times from the StartUTC and StopUTC
 * attributes and its stream from the Stream attribute. startDocument resets the list and the
 * more-data index, so each parse replaces the earlier result. parse returns the Index of a
 * MOREDATA element, -1 if there is none, or -2 when parsing fails.
 */
package acti.tool.parser;

import acti.data.struct.TrackEvent;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceRecordingParser {
	/**
	 * Built fresh at the start of each document; it stays null if parsing fails before the
	 * document starts.
	 */
	private ArrayList<TrackEvent> result;
	private int moreDataIndex;
	
	public int parse(InputStream is) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			DeviceSearchTrackHandler handler = new DeviceSearchTrackHandler();
			sp.parse(is, handler);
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
			result = new ArrayList<TrackEvent>();
			moreDataIndex = -1;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			if (localName.equals("Recording")) {
				TrackEvent t = new TrackEvent();
				t.eventType = TrackEvent.EventType.Recording;
				// A missing or non-numeric StartUTC or StopUTC throws, which ends the parse with
				// -2; getResult then holds the recordings read up to that point.
				t.startTime = Long.valueOf(attributes.getValue("StartUTC"));
				t.endTime = Long.valueOf(attributes.getValue("StopUTC"));
				t.stream = attributes.getValue("Stream");
				result.add(t);
			} else if (localName.equals("MOREDATA")) {
				// If several MOREDATA elements appear, the last one wins.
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
				String s = new String(ch, start, length);
				
			}
		}
	}
}
