/*
 * Extracts an error code and an endpoint ARN from an XML response. parse runs a SAX parser with
 * RegisterEndpointHandler, which collects the current element's text and, at its end tag, stores
 * Code in mErrorCode and EndpointArn in mArn. Callers read them afterwards through getErrorCode
 * and getArn. parse returns true whenever the document parses, even if neither element appears;
 * the getters then return 0 and null, or values from an earlier call.
 */
package acti.tool.parser;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RegisterEndpointParser {
	private String mArn;
	private int mErrorCode;

	public boolean parse(InputStream inputStream)
	{
		try
		{
			SAXParserFactory spf = newParserFactory();
            SAXParser sp = spf.newSAXParser();
            sp.parse(inputStream, new RegisterEndpointHandler());
            return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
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

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getArn()
	{
		return mArn;
	}

	private class RegisterEndpointHandler extends DefaultHandler
	{
		private String preTag;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startDocument()
				throws SAXException
		{
			super.startDocument();
		}
		@Override
		public void startElement(String uri, String qName, String localName,
								 Attributes attributes) throws SAXException {
			super.startElement(uri, qName, localName, attributes);
			preTag = qName;
			// Text is cleared at every start tag, so only the most recent element's text is kept.
			text.setLength(0);
		}
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// Empty elements are skipped, and because preTag is cleared at each end tag, a parent
			// closing after a child stores nothing. <Code>5</Code> sets mErrorCode to 5, while a
			// non-numeric code throws and parse returns false.
			if (preTag != null && text.length() > 0)
			{
				String value = text.toString();
				if (preTag.equals("Code"))
				{
					mErrorCode = Integer.valueOf(value);
				}
				else if (preTag.equals("EndpointArn"))
				{
					mArn = value;
				}
			}
			preTag = null;

		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (preTag != null)
			{
				// SAX may split an element's text across several calls, so the pieces are appended
				// rather than assigned.
				text.append(ch, start, length);
			}
		}
	}
}
