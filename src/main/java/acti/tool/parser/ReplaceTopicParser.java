/*
 * Reads an XML response with SAX, with external entities switched off, and keeps two values: the
 * Code element's text as an integer and the SubscriptionArn element's text as a string. The inner
 * handler writes straight into the outer fields, so getErrorCode and getSubscriptionArn mean
 * something only after parse. The fields are never reset, so values from an earlier parse remain
 * when a later response lacks these tags.
 */
package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReplaceTopicParser {
	private String mSubscriptionArn;
	private int mErrorCode;
	
	/**
	 * Returns false when parsing fails, including when Code text is not a decimal integer, because
	 * Integer.valueOf then throws inside the handler; fields already set before the failure keep
	 * their values.
	 */
	public boolean parse(InputStream isInputStream) {
		try {
			SAXParserFactory spfFactory = SAXParserFactory.newInstance();
			spfFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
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
		private final StringBuilder text = new StringBuilder();
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			preTag = localName;
			text.setLength(0);
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			// Text is kept only between an element's start and its own end. A closing child sets
			// preTag to null, so any parent text after the child is dropped, and an empty element
			// leaves the fields unchanged.
			if (preTag != null && text.length() > 0) {
				String str = text.toString();
				if (preTag.equals("Code")) {
					mErrorCode = Integer.valueOf(str).intValue();
				} else if (preTag.equals("SubscriptionArn")) {
					mSubscriptionArn = str;
				}
			}
			preTag = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (preTag != null) {
				text.append(ch, start, length);
			}
		}
	}	
}
