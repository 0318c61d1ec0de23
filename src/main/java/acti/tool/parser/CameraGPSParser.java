/*
 * Runs a SAX parse of the input stream through an inner handler that tracks whether the parse is
 * inside a Device element and which element's text is current. parse returns false and prints the
 * stack trace on any exception.
 */
package acti.tool.parser;

import acti.data.struct.Device;
import acti.data.struct.Map;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CameraGPSParser {

	private HashMap<String, Device> cameraGPS;
	
	public boolean parse(InputStream in){
		boolean bSuccess =true;
		try{    	
			SAXParserFactory factory = SAXParserFactory.newInstance(); 
	    	SAXParser saxParser = factory.newSAXParser();
	  	    saxParser.parse(in, new MapConfigHandler());
		}
		catch(Exception e){
			bSuccess =false;
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Each handler instance is created fresh for a single parse call, so its flags start cleared.
	 */
	public class MapConfigHandler extends DefaultHandler{
		private Map map;
		private String preTag;
		private boolean isMap;
		
    	@Override  
    	public void startDocument() throws SAXException {
    	    super.startDocument(); 
    	}  
    	
    	@Override  
    	public void startElement(String uri, String qName, String localName,  
    	        Attributes attributes) throws SAXException {  
    	    super.startElement(uri, qName, localName, attributes);  
    	    // isMap stays true from a Device start tag until the matching Device end tag.
    	    if(qName.equals("Device")){
    	    	isMap = true;
    	    }
    	    // preTag is set on each start tag and cleared on each end tag, so characters only sees
    	    // text that directly follows a start tag.
    	    preTag = qName;
    	}  
    	
    	@Override  
    	public void endElement(String uri, String localName, String name)  
    	        throws SAXException {  
    	    super.endElement(uri, localName, name);  
    	    if(localName.equals("Device")){
    	    	isMap = false;
    	    }
    	    preTag = null;
    	}  

    	@Override  
    	public void characters(char[] ch, int start, int length)  
    	        throws SAXException {  
    	    super.characters(ch, start, length);  
    	    
    	    if(preTag != null){
    	    	// A single element's text may arrive across several characters calls, and each
    	    	// call sees only its own chunk.
    	    	String val = new String(ch, start, length);
	    	    if(preTag.equals("GPSLatitude")){
	    	    	
	    	    }
	    	    else if(preTag.equals("GPSLongitude")){
	    	    	
	    	    }
    	    }
    	}  
    	
	}
}
