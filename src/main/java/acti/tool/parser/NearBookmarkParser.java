/*
 * Parses a small XML response with SAX and returns element text as a time string, defaulting to
 * "0". Every character chunk inside an open element that is not exactly "0" replaces the result,
 * so the last such text in the document wins. parse returns null if parsing throws.
 */
package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NearBookmarkParser {
    private String nearTime;

    public String parse(InputStream is) {

        try {
            // Reset on each call, so a reused parser does not return the result of the previous
            // stream.
            nearTime = "0";
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // features not supported by this parser
            }
            SAXParser parser = factory.newSAXParser();
            NearTimeHandler timeHandler = new NearTimeHandler();
            parser.parse(is, timeHandler);

            return nearTime;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    private class NearTimeHandler extends DefaultHandler {

        private String preTag;

        @Override
        public void startDocument() throws SAXException {

            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            super.startElement(uri, localName, qName, attributes);

            preTag = localName;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            super.endElement(uri, localName, qName);

            // Clearing on close means text after a closing tag is ignored until the next start tag
            // opens.
            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            if(preTag != null) {

                String name = new String(ch, start, length);

                // "0" is skipped so that a zero cannot overwrite an earlier value:
                // <a>15</a><b>0</b> returns "15". Whitespace right after a start tag is not "0"
                // and does replace the result.
                if(!name.equals("0")) {
                    nearTime = name;
                }
            }
        }

    }
}
