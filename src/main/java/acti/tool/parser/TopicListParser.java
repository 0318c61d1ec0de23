/*
 * Reads a topic list XML stream with SAX and publishes it to DataManager after sorting. parse
 * builds a TopicListHandler, which recreates the shared mTopicList at document start. It opens a
 * Topic per Topic element, fills its name from Name text and its listener map from Listener uid
 * attributes, and appends it on the Topic end tag. Only after the whole stream parses without an
 * exception is the list sorted by name and handed to DataManager; any exception returns false and
 * leaves DataManager's previous list in place.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Topic;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TopicListParser {

    /**
     * Filled by the handler during parse and replaced by a new list at each document start, so
     * each parse publishes only that stream's topics.
     */
    ArrayList<Element> mTopicList;

    public boolean parse(InputStream is) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            TopicListHandler dh = new TopicListHandler();
            parser.parse(is, dh);
            // Sorts the whole range, index 0 through size minus 1, before the list is published.
            Sort.ElementSortByName(mTopicList, 0, mTopicList.size() - 1);
            DataManager.getInstance().setTopicList(mTopicList);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private class TopicListHandler extends DefaultHandler {

        private String preTag = null;
        /**
         * The topic currently being built; Name and Listener handling dereference it, so either
         * one appearing before any Topic element throws and parse returns false.
         */
        private Topic mTopic;
        private boolean bIsNameTag;
        private String strTopicName;

        TopicListHandler() {

        }

        // External entities are never loaded.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            mTopicList = new ArrayList<Element>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            super.startElement(uri, localName, qName, atts);
            preTag = localName;
            if (localName.equals("Topic")) {
                mTopic = new Topic();
                mTopic.setUID(atts.getValue("uid"));
            } else if (localName.equals("Name")) {
                // Reset for each Name element so text from an earlier topic's name does not carry
                // over.
                strTopicName ="";
                bIsNameTag = true;
            } else if (localName.equals("Listener")) {
                String uid;
                uid = atts.getValue("uid");
                if (uid != null) {
                    if (mTopic.listenerList != null) {
                        // The uid is both key and value, so a repeated uid within one topic keeps
                        // a single entry.
                        mTopic.listenerList.put(uid, uid);
                    } else {
                        // The map is created lazily on the first Listener that carries a uid; a
                        // topic without one leaves listenerList untouched.
                        mTopic.listenerList  = new HashMap<String, String>();
                        mTopic.listenerList.put(uid, uid);
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if (localName.equals("Topic")) {
                // The topic is added only at its end tag, after its Name and Listener children
                // have been applied.
                mTopicList.add(mTopic);
            } else if (localName.equals("Name")) {
                bIsNameTag = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            if (preTag != null) {
                String value = new String(ch, start, length);
                // Text may arrive in several chunks; each one is appended and the name rewritten,
                // so after "Lob" and "by" the name ends as "Lobby".
                if (bIsNameTag) {
                    if (strTopicName != null) {
                        strTopicName += value;
                    } else {
                        strTopicName = value;
                    }
                    mTopic.setName(strTopicName);
                }
            }
        }
    }
}
