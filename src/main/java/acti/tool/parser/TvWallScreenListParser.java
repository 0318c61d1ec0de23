/*
 * Reads a screen list XML stream with SAX into a map of ScreenInList keyed by screen id and
 * publishes it to DataManager. Each Screen element inside Screens becomes one entry: its
 * attributes are trimmed and copied, and primary and enable are true only for the exact text
 * "true". The screen name and number are derived from the name attribute, and the rect attribute
 * is split into four integer edges. Only screens whose status is "1" are kept. The map is cleared
 * at document start and handed to DataManager only when the whole parse succeeds.
 */
package acti.tool.parser;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ScreenInList;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TvWallScreenListParser {

    /**
     * Shared between parse and the handler; one instance is reused, so a failed parse leaves it
     * partly filled but unpublished, and the next parse clears it.
     */
    private HashMap <String, ScreenInList> screenInList = new HashMap <String, ScreenInList>();

    public boolean parse(InputStream is) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            TvWallHandler dh = new TvWallHandler();
            parser.parse(is, dh);
            DataManager.getInstance().setScreenInList(this.screenInList);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private class TvWallHandler
    extends DefaultHandler {

        private boolean inScreens = false;

        TvWallHandler() {

        }

        // External entities are never loaded.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startDocument()
        throws SAXException {
            super.startDocument();
            screenInList.clear();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
            super.startElement(uri, localName, qName, atts);
            if (localName.equals("Screens")) {
                inScreens  = true;
            } else if (inScreens && localName.equals("Screen")) {
                ScreenInList sil = new ScreenInList();
                sil.id = JUtil.trim(atts.getValue("id"));
                sil.name = JUtil.trim(atts.getValue("name"));
                // The comparison is case sensitive, so "True" yields false.
                sil.primary = (JUtil.trim(atts.getValue("primary")).equals("true")) ? true : false;
                sil.status = JUtil.trim(atts.getValue("status"));
                sil.enable = (JUtil.trim(atts.getValue("enable")).equals("true")) ? true : false;
                sil.layoutproto = JUtil.trim(atts.getValue("layoutproto"));
                sil.sequence = JUtil.trim(atts.getValue("sequence"));
                sil.enlargewindow = JUtil.trim(atts.getValue("enlargewindow"));
                if (sil.name != null) {
                    sil.screenNumber = "";
                    sil.screenName = "";
                    if (sil.name.lastIndexOf("\\" ) != -1) {
                        // Takes everything after the last backslash; for "HOST\DISPLAY12"
                        // screenName is "DISPLAY12", and a name without a backslash keeps "".
                        sil.screenName = sil.name.substring(sil.name.lastIndexOf("\\")+1, sil.name.length());
                    }
                    // Collect the trailing digits of the name as the screen number.
                    int i =sil.name.length();
                    // Walks back from the last character; for "HOST\DISPLAY12" it prepends "2"
                    // then "1" and stops at "Y", giving "12", while an all-digit name such as "34"
                    // is consumed whole as i reaches 0.
                    while (i > 0) {
                        String numberString = sil.name.substring(i-1, i);
                        if (isNumeric(numberString)) {
                            sil.screenNumber = numberString+sil.screenNumber;
                        } else {
                            break;
                        }
                        i --;
                    }
                } else {
                    sil.screenNumber = "";
                    sil.screenName = "";
                }
                // rect must hold at least four comma-separated integers for left, top, right and
                // bottom, such as "0,0,780,500"; fewer parts, or a part with spaces or non-digits,
                // throws, and parse then returns false.
                String[] arr = JUtil.trim(atts.getValue("rect")).split(",");
                sil.leftInScreen = Integer.parseInt(arr[0]);
                sil.topInScreen = Integer.parseInt(arr[1]);
                sil.rightInScreen = Integer.parseInt(arr[2]);
                sil.bottomInScreen = Integer.parseInt(arr[3]);
                // Screens with any other status are dropped; a later Screen with the same id
                // replaces an earlier one.
                if (sil.status.equals("1")) {
                    screenInList.put(sil.id, sil);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {
            super.endElement(uri, localName, qName);
            if (localName.equals("Screens")) {
                inScreens  = false;
            }
        }
    }
    /**
     * Builds two fixed screens, the second with status "2", and publishes them straight to
     * DataManager without parsing.
     */
    private void testData () {
        HashMap <String, ScreenInList> slist = new HashMap <String, ScreenInList>();
        ScreenInList sil1 = new ScreenInList();
        sil1.id = "1";
        sil1.name = "DISPLAY1";
        sil1.primary = true;
        sil1.status = "1";
        sil1.enable = true;
        sil1.layoutproto = "*";
        sil1.leftInScreen = 0;
        sil1.topInScreen = 0;
        sil1.rightInScreen = 780;
        sil1.bottomInScreen = 500;

        ScreenInList sil2 = new ScreenInList();
        sil2.sequence = "2";
        sil2.leftInScreen = 780;
        sil2.topInScreen = 300;
        sil2.rightInScreen = 1560;
        sil2.bottomInScreen = 800;
        sil2.id = "2";
        sil2.name = "DISPLAY1";
        sil2.primary = true;
        sil2.status = "2";
        sil2.enable = true;
        sil2.layoutproto = "*11*22*,*11*22*,****22*";

        slist.put("1", sil1);
        slist.put("2", sil2);
        DataManager.getInstance().setScreenInList(slist);
    }

    /**
     * Called with one character at a time, so it reports whether that character is an ASCII digit.
     */
    private boolean isNumeric(String str)
    {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() )
        {
            return false;
        }
        return true;
    }
}
