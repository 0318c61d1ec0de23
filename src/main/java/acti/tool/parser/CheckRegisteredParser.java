/*
 * Finds whether this device's UUID, read from DataManager, appears in an XML device list, and
 * whether that entry's EndPointARN text equals the ARN passed to setEndpointArn. setEndpointArn
 * must be called before parse, because a matching Device compares against that value. The status
 * stays 0 when no Device matches. When one matches it starts at 1 for an empty ARN and 2
 * otherwise, and then the matched EndPointARN text can switch it. parse returns false on any
 * exception.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CheckRegisteredParser {
	private String mEndpointArn;
	/**
	 * 0 after startDocument and 1 or 2 once a matching Device is seen; read through
	 * getRegisteredStatus after parse.
	 */
	private byte mRegisteredStatus;
	
	public boolean parse(InputStream in){
		boolean bSuccess =true;
		try{    	
			SAXParserFactory factory = SAXParserFactory.newInstance(); 
	    	SAXParser saxParser = factory.newSAXParser();
	  	    saxParser.parse(in, new RegisteredDeviceConfigHandler());
		}
		catch(Exception e){
			bSuccess =false;
			System.out.println("parse error");
		}
		return bSuccess;
	}

	private class RegisteredDeviceConfigHandler extends DefaultHandler{
		private String preTag;
		private String value;
		private boolean inMatchedDevice;
		
    	@Override  
    	public void startDocument() throws SAXException {
    	    super.startDocument();
    	    // The status is reset at the start of every parse, so a reused instance does not carry
    	    // an old result.
    	    mRegisteredStatus = 0x00;
    	}  
    	
    	@Override  
    	public void startElement(String uri, String qName, String localName,  
    	        Attributes attributes) throws SAXException {  
    	    super.startElement(uri, qName, localName, attributes);  
    	    preTag = qName;
    	    // Clearing value here makes text build up only within a single element.
    	    value = null;
    	    
    	    if(qName.equals("Device")){
    	    	String uuid = attributes.getValue("uid");
    	    	// The flag is reset at every Device start tag and stays set through its children
    	    	// until the next Device.
    	    	inMatchedDevice = false;
    	    	if(uuid != null && (DataManager.getInstance().getUUID().equals(uuid))){
    	    		inMatchedDevice = true;
    	    		if(mEndpointArn.equals("")){
    	    			mRegisteredStatus = 0x01;
    	    		}
    	    		else{
    	    			mRegisteredStatus = 0x02;
    	    		}
    	    	}
    	    }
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
    	    if(preTag != null){
    	    	String val = new String(ch, start, length);
    	    	
    	    	if(value == null){
    	    		value = val;
    	    	}
    	    	else{
    	    		value += val;
    	    	}
    	    	
    	    	// Runs on every chunk using the text accumulated so far, and applies only to
    	    	// the matched Device's EndPointARN element.
    	    	if(inMatchedDevice && preTag.equals("EndPointARN")){
    	    		String tempValue = value;
    	    		// With the ARN set to "arn1" the status starts at 2, and EndPointARN text
    	    		// "arn1" turns it to 1. With an empty ARN the status starts at 1, and any
    	    		// EndPointARN text turns it to 2.
    	    		if(mRegisteredStatus == 0x02 && tempValue != null && tempValue.equals(mEndpointArn)){
    	    			mRegisteredStatus = 0x01;
    	    		}
    	    		else if(mRegisteredStatus == 0x01 && tempValue != null){
    	    			mRegisteredStatus = 0x02;
    	    		}
    	    	}
    	    }
    	}  
	}

	public void setEndpointArn(String endpointArn) {
		this.mEndpointArn = endpointArn;
	}

	public byte getRegisteredStatus() {
		return mRegisteredStatus;
	}

}
