/*
 * Parses a mobile-device XML list with SAX into Mobile elements, then sorts the list by ID. Each
 * Device element yields one Mobile, which takes its id and uid attributes and the text of a Name
 * child. A Device whose uid equals this client's UUID from DataManager sets the notification
 * handler to approved; nothing here ever sets it back to false. parse returns true on success and
 * false on any failure, without logging.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Mobile;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileDeviceConfigParser {
    /**
     * Recreated by the handler at startDocument, so each parse that reaches the document start
     * begins with an empty list.
     */
    private ArrayList<Element> mMobileList;

    public boolean parse(InputStream is) {

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // features not supported by this parser
            }
            SAXParser parser = factory.newSAXParser();
            MobileDeviceConfigHandler mobileHandler = new MobileDeviceConfigHandler();
            parser.parse(is, mobileHandler);
            // Sorting runs only after the SAX parse has returned, so it sees every Device in the
            // document.
            Sort.ElementSortByID(mMobileList, 0, mMobileList.size() - 1 );

            return true;

        } catch (Exception e) {

            return false;
        }
    }

    private class MobileDeviceConfigHandler extends DefaultHandler {

        private String preTag;
        private Mobile mMobile;
        /**
         * Accumulates the current element's text across characters calls and is reset at every
         * start tag, so a Name split into "Pho" and "ne" calls setName with "Pho" and then
         * "Phone", leaving the full name.
         */
        private String value;

        @Override
        public void startDocument() throws SAXException {

            super.startDocument();

            mMobileList = new ArrayList<Element>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            super.startElement(uri, localName, qName, attributes);

            preTag = localName;
            value = null;
            if(localName.equals("Device")) {

                mMobile = new Mobile();

                String id = attributes.getValue("id");
                String uuid_s = attributes.getValue("uid");

                // The comparison is made on the uid attribute as written in the document, before
                // it is stored on the Mobile.
                if(uuid_s.equals(DataManager.getInstance().getUUID())) {
                    NotificationHandler.getInstance().setApproved(true);
                }

                mMobile.setId(id);
                mMobile.setUID(uuid_s);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            super.endElement(uri, localName, qName);

            if(localName.equals("Device")) {
                // Adds the Mobile created at the matching start tag, after all of its child text
                // has been applied.
                mMobileList.add(mMobile);
            }

            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            if(preTag != null) {

                String name = new String(ch, start, length);

                if(value == null)
                    value = name;
                else
                    value += name;

                if(preTag.equals("Name")) {
                    mMobile.setName(value);
                }
            }
        }
    }

}
