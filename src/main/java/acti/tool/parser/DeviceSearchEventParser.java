/*
 * Buffers a whole XML event search reply, then parses it with SAX into CameraEvent records for the
 * device given at construction, where null means device "0". Only Event elements with a non-empty
 * Type and a UTC inside the range set by setTime are kept; both bounds are 0 until setTime is
 * called. parse returns the MOREDATA index, or -1 if the document has none. On failure it returns
 * -1 if the raw reply contains ERROR and -2 otherwise. The result list is created once in the
 * constructor, and every parse call on the same instance adds to it.
 */
package acti.tool.parser;

import acti.data.struct.CameraEvent;
import acti.data.struct.Event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceSearchEventParser {
	private ArrayList<Event> result;
	private long startTime;
	private long endTime;
	private String deviceId;
	private int moreDataIndex;
	
	public DeviceSearchEventParser(String deviceId) {
		result = new ArrayList<Event>();
		
		if (deviceId == null) {
			this.deviceId = "0";
		} else {
			this.deviceId = deviceId;
		}
	}
	
	public int parse(InputStream is) {
		// Buffering the bytes lets the catch block inspect the raw reply text after a parse error.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		try {
			byte[] buffer = new byte[1024];	
			int len;
			
			// read the whole stream into a byte array
			while ((len = is.read(buffer)) > -1 ) {
				os.write(buffer, 0, len);
			}

			os.flush();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			DeviceSearchTrackHandler handler = new DeviceSearchTrackHandler();
			sp.parse(new ByteArrayInputStream(os.toByteArray()), handler);
			return moreDataIndex;
		} catch (Exception e) {		
			try {
				// For example, a plain-text ERROR reply is not XML, so SAX throws and this path
				// returns -1 instead of -2.
				if (os.toString().contains("ERROR")) {
					return -1;
				}
			} catch (Exception e1) {
			}
			
			return -2;
		}
	}
	
	/**
	 * Both bounds are inclusive and are compared with the UTC attribute value before it is
	 * multiplied by 1000.
	 */
	public void setTime(long startTimeMillis, long endTimeMillis) {
		startTime = startTimeMillis;
		endTime = endTimeMillis;	
	}
	
	public ArrayList<Event> getResult() {
		return result;
	}
	
	private class DeviceSearchTrackHandler extends DefaultHandler {
		private String preTag;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Reset for each document so that a reply without MOREDATA returns -1 rather than an
			// earlier index.
			moreDataIndex = -1;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			if (localName.equals("Event")) {
				CameraEvent c = new CameraEvent();
				c.deviceId = deviceId;
				
				String type = attributes.getValue("Type");
				// A missing State attribute throws here, which ends the parse along the failure
				// path.
				String state = attributes.getValue("State").toLowerCase();
				
				if (type == null || type.equals("")) {
					
				} else {
					// For example, Type Motion and State ON give the id "Motion,on".
					c.id = type + "," + state;
					c.TimeInUTC = Long.valueOf(attributes.getValue("UTC"));	
					// UTC is multiplied by 1000 because Date takes milliseconds; the text is
					// formatted in the default time zone.
					c.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(c.TimeInUTC * 1000));
					
					// After the range check, TimeInUTC is stored in milliseconds, so kept events
					// hold milliseconds while Time holds the formatted string.
					if (c.TimeInUTC >= startTime && c.TimeInUTC <= endTime) {
						c.TimeInUTC *= 1000;
						result.add(c);
					}
				}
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
