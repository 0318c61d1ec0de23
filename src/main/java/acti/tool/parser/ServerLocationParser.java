/*
 * Reads a device configuration response with SAX to pick up GPS settings. The mode attribute of a
 * GPS element sets the GPS mode on the shared site list data. Latitude and Longitude inside a GPS
 * element enabled with "1" are stored as doubles. getLatLng returns the pair from the last parse,
 * with 404 in any slot that was not read or failed to parse.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.GPSAttribute;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerLocationParser {
	private double[] LatLng;
  
  /**
   * Returns false when parsing fails, including for a GPS element without an enable attribute,
   * whose null value throws on equals.
   */
  public boolean parse(InputStream isInputStream) {
		try {
			SAXParserFactory spfFactory = SAXParserFactory.newInstance();
			SAXParser sspSaxParser = spfFactory.newSAXParser();
			sspSaxParser.parse(isInputStream, new DeviceConfigHandler());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
  
  public double[] getLatLng() {
		return LatLng;
	}
  
  private class DeviceConfigHandler extends DefaultHandler{
    private String preTag;
    private boolean isEnable = false;
    private StringBuilder text = new StringBuilder();
    
    @Override
		public void startDocument() throws SAXException {
			super.startDocument();
      // Each parse starts with both slots at 404, the value that marks a coordinate as not read.
      LatLng = new double[]{404, 404};
      
		}

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
      super.startElement(uri, localName, name, attributes);
      
      // isEnable stays true until this GPS element ends, so only the Latitude and Longitude
      // children of an enabled GPS element are read.
      if (localName.equals("GPS")) {
       if(attributes.getValue("enable").equals("1")){
         isEnable = true;
       }	
        
        String mode = attributes.getValue("mode");
        if(mode != null && DataManager.getInstance().getSitesListData() != null){
          // A mode of "manual", in any case, selects Manual and every other value selects Auto.
          // Nothing changes when either the mode or the site list data is absent.
          if(mode.toLowerCase().equals("manual")){
            DataManager.getInstance().getSitesListData().gpsMode = GPSAttribute.GPSMode.Manual;
          }
          else{
            DataManager.getInstance().getSitesListData().gpsMode = GPSAttribute.GPSMode.Auto;
          }
        }
        
      }
      text.setLength(0);
      preTag = localName;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
      super.endElement(uri, localName, name);    
      if(localName.equals("GPS")){
        isEnable = false;       
      }      
      preTag = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      super.characters(ch, start, length);
      if (preTag != null) {
        text.append(ch, start, length);
        String str = text.toString(); 
        
        // The value is parsed again on every text chunk. A partial chunk that fails to parse sets
        // 404, but a later chunk that completes the text overwrites it with the parsed number.
        if(isEnable){
          if (preTag.equals("Latitude")) {
            try{
              LatLng[0] = Double.valueOf(str).doubleValue();
            }
            catch(Exception e){
              LatLng[0] = 404;
            }         
          }
          else if(preTag.equals("Longitude")){
            
            try{
              LatLng[1] = Double.valueOf(str).doubleValue();
            }
            catch(Exception e){
              LatLng[1] = 404;
            }
            
          }
        }  
			}
      
    }
    
  }
}
