/*
 * Reads a map-preset XML document with a SAX parser and gives the resulting list to the shared
 * DataManager. A MapPresets element starts a fresh list. Each MapPreset element that has an id
 * attribute starts a Preset, whose id and name come from its attributes. Text inside Latitude,
 * Longitude, Zoom and Name children fills that preset's fields. The preset joins the list when its
 * element closes, and the list is published when MapPresets closes, but only if it holds at least
 * one preset.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Preset;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MapPresetParser {

    /**
     * Returns true only if the whole stream parsed without throwing; the presets reach DataManager
     * as a side effect, not through the return value, and any failure prints the stack trace and
     * returns false.
     */
    public boolean parse(InputStream is) {

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities
            try {
                // If the first setFeature throws, the second is skipped too, and the factory is
                // used with whatever settings it already had.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // features not supported by this parser
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, new MapPresetHandler());

            return true;
        } catch (Exception e) {

            e.printStackTrace();

            return false;
        }
    }

    private class MapPresetHandler extends DefaultHandler {

        /**
         * preTag names the element opened most recently and is cleared on every close, so text
         * after a closing tag is ignored until the next start tag; continued records whether
         * characters has already written into the current element.
         */
        private String preTag;
        private ArrayList<Preset> mapPresetList;
        private Preset preset;
        private boolean continued;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            super.startElement(uri, localName, qName, attributes);

            preTag = localName;
            continued = false;

            if(localName.equals("MapPresets")) {
                mapPresetList = new ArrayList<Preset>();
            } else if(localName.equals("MapPreset")) {

                // A MapPreset without an id leaves preset null, because the previous close reset
                // it, so that element's child text and its close are ignored; a non-numeric id
                // makes parseInt throw, which aborts parsing and makes parse return false.
                String id = attributes.getValue("id");
                if(id != null) {
                    preset = new Preset();
                    preset.id = Integer.parseInt(id);
                    if(attributes.getValue("name") != null) {
                        preset.Name = attributes.getValue("name");
                    } else {
                        preset.Name = "";
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            super.endElement(uri, localName, qName);

            if(localName.equals("MapPreset")) {
                if(preset != null)
                    mapPresetList.add(preset);
                preset = null;
            } else if(localName.equals("MapPresets")) {

                // An empty MapPresets element does not call setMapPresetList, so DataManager is
                // not changed by this document.
                if(mapPresetList.size() > 0)
                    DataManager.getInstance().setMapPresetList(mapPresetList);
            }

            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            if(preTag != null) {

                String content = new String(ch, start, length);

                if(preset != null) {

                    if(preTag.equals("Latitude")) {
                        preset.Latitude = continued ? preset.Latitude + content : content;
                    } else if(preTag.equals("Longitude")) {
                        preset.Longitude = continued ? preset.Longitude + content : content;
                    } else if(preTag.equals("Zoom")) {
                        preset.Zoom = continued ? preset.Zoom + content : content;
                    } else if(preTag.equals("Name")) {
                        // Name is appended because SAX may split one text node across several
                        // calls. The other fields take the first chunk and append later ones.
                        preset.Name += content;
                    }
                    // After the first chunk, continued makes later chunks of the same element
                    // append rather than overwrite: a Latitude split into "12" and "1.5" ends as
                    // "121.5".
                    continued = true;
                }
            }
        }

    }
}
