/*
 * Reads an XML patrol list and returns the patrol number recorded for one id. parse runs a SAX
 * parser built by newParserFactory with PatrolListHandler, which fills patrolList from the id and
 * Patrol attributes of Patrol elements. parse then looks up the id given to the constructor. It
 * returns 0 when that id is absent, the map was never built, or parsing fails, so 0 also covers
 * errors.
 */
package acti.tool.parser;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PatrolListParser {

    /**
     * Replaced at each document start and left public after parse, so callers can read the whole
     * id-to-patrol mapping, not only the returned entry.
     */
    public HashMap<String, Integer> patrolList;
    private String id;

    public PatrolListParser(String id) {
        this.id = id;
    }

    public int parse(InputStream inputStream) {

        try {
            SAXParserFactory spf = newParserFactory();
            SAXParser sp = spf.newSAXParser();
            sp.parse(inputStream, new PatrolListHandler());
            if (patrolList != null && patrolList.get(id) != null)
                return patrolList.get(id);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Turns off external general and parameter entities and external DTD loading, then turns on
     * secure processing. A feature the implementation rejects is skipped, and the factory is still
     * returned with whatever settings were accepted.
     */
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

    private class PatrolListHandler extends DefaultHandler {

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            patrolList = new HashMap<String, Integer>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if (localName.equals("Patrol")) {
                String id = attributes.getValue("id");
                String patrol = attributes.getValue("Patrol");
                // Both attributes must be present. A repeated id keeps the last value, and a
                // non-numeric Patrol throws, which ends the parse so parse returns 0.
                if (id != null && patrol != null)
                    patrolList.put(id, Integer.valueOf(patrol));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
        }
    }
}
