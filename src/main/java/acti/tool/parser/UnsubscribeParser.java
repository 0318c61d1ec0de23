/*
 * Reads an XML response stream with SAX and keeps the text of its Code and SubscriptionArn
 * elements for the getters. The handler records the tag of each start element, buffers its text,
 * and on the end tag stores that text when it belongs to one of those two names. parse returns
 * true only if no exception occurred. The fields are never reset, so a value absent from a
 * response keeps what an earlier parse stored, and mErrorCode starts at 0.
 */
package acti.tool.parser;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UnsubscribeParser {

    private int mErrorCode;
    private String mSubscriptionArn;

    public boolean parse(InputStream is) {
        try{
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            RegisterEndpointHandler dh = new RegisterEndpointHandler();
            parser.parse(is, dh);
            return true;
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public int getErrorCode(){
        return mErrorCode;
    }

    public String getSubscriptionArn(){
        return mSubscriptionArn;
    }

    private class RegisterEndpointHandler
    extends DefaultHandler {
        private String preTag = null;
        private final StringBuilder text = new StringBuilder();

        // External entities are never loaded.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startDocument()
        throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
            super.startElement(uri, localName, qName, atts);
            preTag = localName;
            // Clearing at each start tag keeps only the innermost element's text.
            text.setLength(0);

        }

        @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {
            super.endElement(uri, localName, qName);
            // preTag is cleared at every end tag, so a parent's end tag after a child finds it
            // null and stores nothing.
            if (preTag != null && text.length() > 0) {
                String value = text.toString();
                if (preTag.equals("Code")) {
                    // The text is not trimmed: "404" gives 404, while " 404 " throws
                    // NumberFormatException and parse returns false.
                    mErrorCode = Integer.valueOf(value);
                } else if (preTag.equals("SubscriptionArn")) {
                    mSubscriptionArn = value;
                }
            }
            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
        throws SAXException {
            super.characters(ch, start, length);

            if (preTag != null) {
                text.append(ch, start, length);
            }
        }
    }
}
