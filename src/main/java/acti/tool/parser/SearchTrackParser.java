/*
 * Reads an XML response with SAX into a map from each element's local name to its text. The
 * handler fills the outer result field, which startDocument replaces on every parse. parse returns
 * that map, or null on any parse failure.
 */
package acti.tool.parser;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchTrackParser {

	private HashMap<String, String> result;
	
	public HashMap<String, String> parse(InputStream isInputStream) {
		try {
			SAXParserFactory spfFactory = SAXParserFactory.newInstance();
			SAXParser sspSaxParser = spfFactory.newSAXParser();
			sspSaxParser.parse(isInputStream, new SearchTrackHandler());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private class SearchTrackHandler extends DefaultHandler{
		
		private String preTag;
		
		private final StringBuilder text = new StringBuilder();
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			result = new HashMap<String, String>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			preTag = localName;
			text.setLength(0);
		}
		
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			preTag = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// characters can arrive in several chunks, so the map entry is rewritten with the text
			// gathered so far and ends up holding the element's full text. A later element with
			// the same name overwrites the entry, and elements with no text get no entry at all.
			if (preTag != null) {
				text.append(ch, start, length);
				result.put(preTag, text.toString());
			}
			
		}
		
	}
	
	
	
}
