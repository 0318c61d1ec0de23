/*
 * Reads a TV wall configuration XML stream with SAX and updates the names of TV walls already held
 * in DataManager. The handler tracks whether it is inside TVWalls, Connection, Screens or Views,
 * remembers the id of the latest TVWall element, and buffers the text of the element being read.
 * On a Name end tag outside Connection, Screens and Views, it writes the trimmed text into the
 * DataManager entry with that id, but only when that entry exists and its live value is 1. If
 * parsing throws, every stored wall is set to live 0 and parse returns false.
 */
package acti.tool.parser;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.TvWall;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TvWallConfigParser {

    public boolean parse(InputStream is) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            TvWallConfigHandler dh = new TvWallConfigHandler();
            parser.parse(is, dh);
        } catch (Exception e) {
            // Mark every known TV wall as not live when the config cannot be read.
            if (DataManager.getInstance().getTvWallList()!= null) {
                if (DataManager.getInstance().getTvWallList().size() > 0 ) {
                    Iterator<Map.Entry<String, TvWall>> itForTv = DataManager.getInstance().getTvWallList().entrySet().iterator();
                    while (itForTv.hasNext()) {
                        Map.Entry<String, TvWall> entryOfTv = itForTv.next();
                        TvWall tvWall = entryOfTv.getValue();
                        String id = entryOfTv.getKey();
                        // A wall with live 0 is then skipped by later Name updates, which require
                        // live 1.
                        tvWall.live = 0;
                        DataManager.getInstance().getTvWallList().put(id, tvWall);
                    }
                }
            }
            System.out.println("TvWallConfigParser error");
            return false;
        }
        return true;
    }

    private class TvWallConfigHandler
    extends DefaultHandler {

        private String preTag = null;
        /**
         * Text of the element currently open; cleared at each start tag and appended to only while
         * preTag is set.
         */
        private String value;
        private String id;
        /**
         * Built for each TVWall element, but only its id is used afterwards; names are written to
         * the DataManager entry with that id, not to this object.
         */
        private TvWall tvWall;
        /**
         * Each flag is set on the start tag of its element and cleared on its end tag; Connection,
         * Screens and Views flags only change while inside TVWalls.
         */
        private boolean inTVWalls;
        private boolean inConnection;
        private boolean inScreens;
        private boolean inViews = false;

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
            value = null;
            if (localName.equals("TVWalls")) {
                inTVWalls = true;
            } else if (inTVWalls && localName.equals("TVWall")) {
                tvWall = new TvWall();
                // The trimmed id attribute is kept in id, which selects the entry for each later
                // Name until the next TVWall.
                tvWall.id = JUtil.trim(atts.getValue("id"));
                id = tvWall.id;
            } else if (inTVWalls && localName.equals("Connection")) {
                inConnection = true;
            } else if (inTVWalls && localName.equals("Screens")) {
                inScreens = true;
            } else if (inTVWalls  && localName.equals("Views")){
                inViews = true;
            }
            preTag = localName;
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {
            super.endElement(uri, localName, qName);
                if (localName.equals("TVWalls")) {
                    inTVWalls = false;
                } else if (inTVWalls && localName.equals("Connection")) {
                    inConnection = false;
                } else if (inTVWalls && localName.equals("Screens")) {
                    inScreens = false;
                } else if (inTVWalls  && localName.equals("Views")){
                    inViews = false;
                } else if (localName.equals("Name") &&
                        inConnection == false &&
                        inScreens == false &&
                        inViews == false &&
                        DataManager.getInstance().getTvWallList().get(id) != null &&
                        DataManager.getInstance().getTvWallList().get(id).live == 1) {
                    // Reached only for a Name closed outside Connection, Screens and Views whose
                    // id maps to a wall with live 1; the inTVWalls flag is not checked here.
                    TvWall tvwall = DataManager.getInstance().getTvWallList().get(id);
                    // Text such as "  Lobby " becomes "Lobby"; a Name without text gives null, and
                    // then the entry is not re-put.
                    tvwall.Name = value != null ? value.trim() : null;
                    if (tvwall.Name != null) {
                        DataManager.getInstance().getTvWallList().put(id, tvwall);
                    }
                }
            // Clearing preTag stops characters from adding the whitespace between this end tag and
            // the next start tag to value.
            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
        throws SAXException {
            super.characters(ch, start, length);

            if (preTag != null) {
                String value = new String(ch, start, length);
                if (this.value == null) {
                    this.value = value;
                } else {
                    this.value += value;
                }
            }
        }
    }
}
