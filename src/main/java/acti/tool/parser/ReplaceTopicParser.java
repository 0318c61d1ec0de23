package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the XML reply with SAX. It keeps the text of the Code and SubscriptionArn elements; the
 * last value seen wins.
 */
public class ReplaceTopicParser {
	private String mSubscriptionArn;
	private int mErrorCode;
	
	public boolean parse(InputStream isInputStream) {
		try {
			SAXParserFactory spfFactory = SAXParserFactory.newInstance();
			SAXParser sspSaxParser = spfFactory.newSAXParser();
			sspSaxParser.parse(isInputStream, new RegisterEndpointHandler());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getSubscriptionArn() {
		return mSubscriptionArn;
	}
	
	private class RegisterEndpointHandler extends DefaultHandler{
		private String preTag;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Remembers which element is open so characters() can tell whose text it receives.
			// endElement clears it, so whitespace between elements is ignored.
			preTag = localName;
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			preTag = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (preTag != null) {
				String str = new String(ch, start, length);
				if (preTag.equals("Code")) {
					// A non-numeric Code throws here. That aborts the parse, and parse() returns
					// false.
					mErrorCode = Integer.valueOf(str).intValue();
				} else if (preTag.equals("SubscriptionArn")) {
					mSubscriptionArn = str;
				}
			}
		}
	}	
}
