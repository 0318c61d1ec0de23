/*
 * Parses a system configuration XML stream with SAX. Latitude and Longitude are kept only inside a
 * GPS element whose enable is "1"; UUID text is appended and ErrorCode stored, all in fields read
 * through getters. The SNS enable flag, APIKey and RouteColor inside a Google element go straight
 * to DataManager. The isEnable and isGoogle flags scope the nested elements: they are set at the
 * start tag and cleared at the end tag.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SystemConfigParser {
	
	/**
	 * Starts empty and has each UUID text chunk appended, so a second parse on the same instance
	 * adds to the first value.
	 */
	private String UUID = "";
	/**
	 * Index 0 is latitude and index 1 is longitude. Both are reset to 404 at each document start
	 * and stay 404 when GPS is off, a value is missing or the text is not a number.
	 */
	private double[] LatLng;
	private int mErrorCode;
	
	public boolean parse(InputStream istream) {
        try {
        	SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(istream, new DeviceConfigHandler());
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public double[] getLatLng() {
		return this.LatLng;
	}
	
	public String getUUID() {
		return UUID;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	private class DeviceConfigHandler extends DefaultHandler
	{
		private String preTag;
		private boolean isEnable = false;
		private boolean isGoogle = false;
		private StringBuilder text = new StringBuilder();
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Fresh array per parse, so an array returned by an earlier getLatLng call is not
			// changed.
			LatLng = new double[] {404,404};
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			String elementContent;
			
			if(localName.equals("GPS")) {
				 elementContent = attributes.getValue("enable");
				 if(elementContent != null && elementContent.equals("1")) {
					 isEnable = true;
				 }
			} else if(localName.equals("SNS")) {
				// A missing or non-"1" enable sets the SNS flag false instead of leaving it
				// unchanged.
				elementContent = attributes.getValue("enable");
				
				if(elementContent != null && elementContent.equals("1")) {
					DataManager.getInstance().getSitesListData().bHasSNS = true;
				} else {
					DataManager.getInstance().getSitesListData().bHasSNS = false;
				}

			} else if(localName.equals("Google")) {
				isGoogle = true;
			}

			preTag = localName;
			text.setLength(0);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);

			if(localName.equals("GPS")) {
				isEnable = false;
			} else if(localName.equals("Google")) {
				isGoogle = false;
			}

			preTag = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			
			if(preTag!=null){
				String content = new String(ch, start, length);
				text.append(content);
				// The joined text is parsed again at each chunk so that a split number ends whole;
				// e.g. chunks "25." then "03" store 25.0 and then 25.03.
				if((preTag.equals("Latitude") && isEnable)) {
					try {
						LatLng[0] = Double.valueOf(text.toString());
					} catch (Exception e) {
						LatLng[0] = 404;
					}
				} else if((preTag.equals("Longitude") && isEnable)) {
					try {
						LatLng[1] = Double.valueOf(text.toString());
					} catch (Exception e) {
						LatLng[1] = 404;
					}
				} else if((preTag.equals("UUID"))) {
					// Appends only the current chunk, not the joined text, so split text is not
					// repeated.
					UUID += content;
				} else if(preTag.equals("APIKey")) {
					DataManager.getInstance().setAPIKey(content);
				}
				else if(preTag.equals("ErrorCode")) {
					mErrorCode = Integer.valueOf(content);
				}
				else if((preTag.equals("RouteColor") && isGoogle)) {
					DataManager.getInstance().setGoogleRouteColor(content);
				}
			}
		}
	}
}
