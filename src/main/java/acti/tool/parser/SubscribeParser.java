/*
 * Parses an XML response with SAX and keeps the integer text of a Code element and the text of a
 * SubscriptionArn element in fields that the getters return after parse. The handler writes
 * straight into the outer fields, so a value missing from a later response leaves the earlier one
 * in place. parse returns false on any exception, including malformed XML.
 */
package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubscribeParser {

	/**
	 * 0 until a Code element has been read.
	 */
	private int mErrorCode;
	private String mSubscriptionArn;
	
	public boolean parse(InputStream istream) {
		try {
        	SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(istream, new RegisterEndpointHandler());
			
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
		/**
		 * Emptied at each start tag so that it holds only the text of the element being read.
		 */
		private final StringBuilder text = new StringBuilder();
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			preTag = null;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			preTag = localName;
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Text chunks are joined, so the field holds the element's text so far. A non-numeric
			// Code throws, and parse then returns false.
			if(preTag!=null){
				String content = text.append(ch, start, length).toString();
				if(preTag.equals("Code")) {
					mErrorCode = Integer.valueOf(content);
				} else if(preTag.equals("SubscriptionArn")) {
					mSubscriptionArn = content;
				}
			}
		}
		
	}
	
}
