/*
 * Determines from an XML registration list whether this device is registered, and by which
 * endpoint. The caller sets the endpoint ARN with setEndpointArn before parse. The handler resets
 * mRegisteredStatus to 0 at document start and updates it as Device and EndPointARN elements
 * arrive, so the last matching element in document order decides what getRegisteredStatus returns.
 * parse returns true when the document parses and false on any exception.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RegisteredDeviceConfigParser {
	/**
	 * Holds 0, 1 or 2 as set by the handler, and keeps whatever it reached if parse fails partway.
	 */
	private byte mRegisteredStatus;
	/**
	 * Compared with each EndPointARN element's attribute; while left null, it matches only
	 * elements that lack the attribute.
	 */
	private String mEndpointArn;

	public boolean parse(InputStream inputStream)
	{
		try
		{
			SAXParserFactory spf = newParserFactory();
            SAXParser sp = spf.newSAXParser();
            sp.parse(inputStream, new RegisteredDeviceConfigHandler());
            return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	private static SAXParserFactory newParserFactory() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		String[] disabled = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"};
		for (String feature : disabled) {
			try {
				spf.setFeature(feature, false);
			} catch (Exception e) {
				// feature not available on this platform
			}
		}
		try {
			spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (Exception e) {
			// feature not available on this platform
		}
		return spf;
	}

	public void setEndpointArn(String arn) {
		mEndpointArn = arn;
	}

	public byte getRegisteredStatus() {
		return mRegisteredStatus;
	}

	private class RegisteredDeviceConfigHandler extends DefaultHandler
	{
		@Override
		public void startDocument()
				throws SAXException
		{
			super.startDocument();
			// not registered
			mRegisteredStatus = 0;
		}
		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("Device")) {
				String uuid = attributes.getValue("uid");
				if (uuid != null) {
					// A Device whose uid equals DataManager's UUID sets status 2; a Device with no
					// uid or another uid leaves the status unchanged.
					if (DataManager.getInstance().getUUID().equals(uuid))
					{
						// registered by another endpoint
						mRegisteredStatus = 2;
					}
				}
			} else if (localName.equals("EndPointARN")) {
				String arn = attributes.getValue("EndPointARN");
				// && binds tighter than ||, so this matches when both ARNs are non-null and equal,
				// or when both are null. A stored ARN against an element without the attribute
				// does not match.
				if (arn != null && mEndpointArn != null && arn.equals(mEndpointArn)
						|| arn == null && mEndpointArn == null)
				{
					// registered by this endpoint
					mRegisteredStatus = 1;
				}
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
		}
	}
}
