/*
 * Parses an XML reply with SAX and returns the text of a PreviousEvent or PreviousRecord element
 * with 000 appended. It returns null when neither element has text and "0" if parsing fails. Start
 * and end tags set and clear the open element name, which characters checks before storing text.
 */
package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceNearRecordingTimeParser {
	private String time;
	
	public String parse(InputStream is) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			DeviceNearRecordingTimeHandler handler = new DeviceNearRecordingTimeHandler();
			sp.parse(is, handler);
			return time;
		} catch (Exception e) {
			return "0";
		}
	}
	
	private class DeviceNearRecordingTimeHandler extends DefaultHandler {
		private String preTag;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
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
				
				if (preTag.equals("PreviousEvent") || preTag.equals("PreviousRecord")) {
					// Both tags write the same field, so whichever of them comes last in the
					// document decides the result; for example, 1234 gives "1234000".
					time = s + "000";
				}
			}
		}
	}
}
