/*
 * Parses an XML list of views with SAX into View objects whose children are built from a
 * comma-separated Order of device ids. Text for an element is gathered in value across characters
 * calls, and preTag marks which element that text belongs to when it closes. A View is stored only
 * if at least one of its ids resolves to a known device, and the finished map goes to DataManager
 * only when the whole document parses.
 */
package acti.tool.parser;

import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Filter;
import acti.data.struct.View;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ENRViewInfoParser {

	/**
	 * The children of the View currently open; replaced at each View start and handed to that view
	 * when it closes.
	 */
	private ArrayList<Child> childList;
	private HashMap<String, View> views;

	public ENRViewInfoParser() {
	}

	public boolean parse(InputStream inputStream) {
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Do not resolve external entities
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = parserFactory.newSAXParser();
			parser.parse(inputStream, new ENRViewInfoHandler());
			// Runs only after a full parse, so a failed document leaves the previously stored
			// views in place.
			DataManager.getInstance().setViews(views);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private class ENRViewInfoHandler extends DefaultHandler {
		private String value;
		private View view;
		private String preTag;
		private String[] deviceIdArray;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			views = new HashMap<String, View>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("View")) {
				view = new View();
				// Type defaults to "Public" unless the element has a type attribute.
				view.setType("Public");
				view.setId(attributes.getValue("id"));
				if (attributes.getValue("type") != null) {
					view.setType(attributes.getValue("type"));
				}
				childList = new ArrayList<Child>();
			}
			// Clearing here drops whitespace between tags, so only the text inside the element
			// just opened is collected.
			value = null;
			preTag = localName;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if (localName.equals("View")) {
				// Views without any resolved device are left out; a later View with the same id
				// replaces an earlier one.
				if (childList.size() > 0) {
					// Sorts the whole list, indexes 0 to size-1, by each child's sequence.
					Sort.ElementSortBySequence(childList, 0,
							childList.size() - 1);
					view.addChildList(childList);
					views.put(view.getId(), view);
				}
			} else if (preTag != null) {
				if (preTag.equals("Name")) {
					if (value != null) {
						view.setName(value.trim());
					}
				} else if (preTag.equals("Order")) {
					if (value != null) {
						// Example: Order "3,0,7" gives device 3 with sequence "0", skips the "0"
						// entry, and gives device 7 with sequence "2", so sequences keep list
						// positions including skipped ones; unknown ids are skipped too.
						deviceIdArray = value.split(",");
						for (int i = 0; i < deviceIdArray.length; i++) {
							if (deviceIdArray[i].equals("0")) {
								continue;
							} else {
								Device device = DataManager.getInstance()
										.getDevice(deviceIdArray[i]);
								if (device != null) {
									Child child = new Child();
									child.setDefaultDisplayMode(DisplayMode.Camera);
									child.setSequence(i + "");
									child.setElement(device);
									child.setFilter(new Filter(device));
									childList.add(child);
								}
								continue;
							}
						}
					}
				}
			}
			value = null;
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (preTag != null) {
				String content = new String(ch, start, length);
				// SAX may split one text node across several calls, so pieces are appended rather
				// than replaced.
				if (value == null) {
					value = content;
				} else {
					value += content;
				}
			}
		}
	}
}
