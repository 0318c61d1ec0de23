/*
 * Reads an XML document from a stream with SAX and copies the text of each MappedAddress element
 * into the shared DataManager singleton as the user's external address. parse builds the handler,
 * runs the parser over the whole stream and reports the outcome as a boolean, printing any
 * exception instead of throwing it.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NetworkBindingParser {

	public NetworkBindingParser() {
	}
	
	public boolean parse(InputStream inputStream) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				// External entity resolution is turned off where the factory accepts these
				// features; a factory that rejects them still goes on to parse, so that failure is
				// ignored.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser may not support these features
			}
			SAXParser parser = factory.newSAXParser();
			NetworkBindingHandler targetMediaDescriptionHandler = new NetworkBindingHandler();
			parser.parse(inputStream, targetMediaDescriptionHandler);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public class NetworkBindingHandler extends DefaultHandler {

		private String preTag;
		public void startDocument() throws SAXException {
			super.startDocument();
		}
        
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Remembers the open element so characters knows which tag the text it receives
			// belongs to.
			this.preTag = localName;
		}

		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			// Cleared on every closing tag, so whitespace between one element's end and the next
			// element's start is not read as content.
			this.preTag = null;
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (this.preTag != null) {
				String contents = new String(ch, start, length);
				if (this.preTag.equals("MappedAddress") == true) {
					
					DataManager.getInstance().setUserExtAddress(contents);
				}
			}			
		}
	}
}
