/*
 * Parses a source configuration XML stream with SAX and merges each Source element into the source
 * map held by DataManager. It then attaches the devices, extended devices and POS entries already
 * held by DataManager to their sources. The inner handler writes into the outer sourceConfig
 * field: startDocument takes DataManager's map, startElement and endElement fill the current
 * Source, and a closing Connection picks its host and port. After parsing, parse groups each
 * element that has live or playback permission by source id, records a type, source id and device
 * id key for its id, sorts each group and appends it to its source. It then drops sources left
 * with no children and stores the map back.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GPSAttribute;
import acti.data.struct.POS;
import acti.data.struct.Source;
import acti.tool.sort.Sort;
import acti.tool.stream.ActiStream;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SourceConfigParser {
	/**
	 * Set in the handler's startDocument to DataManager's own map, so parsing edits that map in
	 * place; keys are the Source id attributes.
	 */
	private HashMap<String, Source> sourceConfig;
	
	public boolean parse(InputStream istream) {
        try {
        	SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			// The handler fills sourceConfig during this call, and every step below reads it.
			parser.parse(istream, new SourceConfigHandler());
			
			// One map per element kind, keyed by source id, so each kind is sorted on its own and
			// appended in the order devices, extended devices, POS.
			HashMap<String, ArrayList<Child>> tmpDeviceChildList = new HashMap<String, ArrayList<Child>>();
			HashMap<String, ArrayList<Child>> tmpExDeviceChildList = new HashMap<String, ArrayList<Child>>();
			HashMap<String, ArrayList<Child>> tmpPOSChildList = new HashMap<String, ArrayList<Child>>();
			
			{//Devices
				HashMap<String, Device> deviceConfig = DataManager.getInstance().getDeviceConfig();
				Iterator<String> deviceConfigIT = deviceConfig.keySet().iterator();

				while(deviceConfigIT.hasNext()) {
					final Device device = deviceConfig.get(deviceConfigIT.next());
					// A device with neither live nor playback permission joins no source and gets
					// no id mapping.
					if(device.getDevicePermission().getLive() == false && device.getDevicePermission().getPlayback() == false) {
						continue;
					}
					Child sChild = new Child();
			    	sChild.setElement(device);
			    	sChild.setDefaultDisplayMode(device.getDefaultDisplayMode());		    	

					//Setup filter
					Filter filter = new Filter(device);
					sChild.setFilter(filter);

					String sourceId = device.getSourceId();
					if(!tmpDeviceChildList.containsKey(sourceId)) {
						tmpDeviceChildList.put(sourceId, new ArrayList<Child>());
					}
					tmpDeviceChildList.get(sourceId).add(sChild);
					// The key joins the struct type name, the source id and the device id with
					// commas, e.g. source "3" and device id "12" give the type name followed by
					// ",3,12".
					DataManager.getInstance().putDeviceIdToID(Element.StructType.Device.toString()+","+sourceId+","+device.getDeviceId(), device.getId());
					
					// The TV wall flag is only ever raised here, by the first live device of a
					// source. If a device names a source id that was not parsed, get returns null
					// and the exception makes parse return false.
					if(device.getDevicePermission().getLive() == true && sourceConfig.get(sourceId).getCanSendToTVWall() == false) {
						sourceConfig.get(sourceId).setCanSendToTVWall(true);
					}
				}
			}
			
			{//ExtendedDevices
				HashMap<String, ExtendedDevice> tmpExtendedDeviceConfig = DataManager.getInstance().getExtendedDeviceConfig();
				Iterator<String> tmpExtendedDeviceConfigIT = tmpExtendedDeviceConfig.keySet().iterator();
				
				while(tmpExtendedDeviceConfigIT.hasNext()) {
					final ExtendedDevice tmpDevice = tmpExtendedDeviceConfig.get(tmpExtendedDeviceConfigIT.next());
					// Unlike devices, extended devices and POS entries never change the TV wall
					// flag.
					if(tmpDevice.getExtendedDevicePermission().Live == false && tmpDevice.getExtendedDevicePermission().Playback == false) {
						continue;
					}
					Child sChild = new Child();
			    	sChild.setElement(tmpDevice);
			    	sChild.setDefaultDisplayMode(tmpDevice.getDefaultDisplayMode());		    	

					//Setup filter
					Filter filter = new Filter(tmpDevice);
					sChild.setFilter(filter);

					String sourceId = tmpDevice.getSourceId();
					if(!tmpExDeviceChildList.containsKey(sourceId)) {
						tmpExDeviceChildList.put(sourceId, new ArrayList<Child>());
					}
					tmpExDeviceChildList.get(sourceId).add(sChild);
					DataManager.getInstance().putDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+sourceId+","+tmpDevice.getDeviceId(), tmpDevice.getId());
				}
			}
			
			{//POS
				HashMap<String, POS> tmpPOSConfig = DataManager.getInstance().getPOSConfig();
				Iterator<String> tmpPOSConfigIT = tmpPOSConfig.keySet().iterator();
				
				while(tmpPOSConfigIT.hasNext()) {
					final POS tmpPOS = tmpPOSConfig.get(tmpPOSConfigIT.next());
					if(tmpPOS.getPOSPermission().Live == false && tmpPOS.getPOSPermission().Playback == false) {
						continue;
					}
					Child sChild = new Child();
			    	sChild.setElement(tmpPOS);
			    	sChild.setDefaultDisplayMode(tmpPOS.getDefaultDisplayMode());		    	

					//Setup filter
					Filter filter = new Filter(tmpPOS);
					sChild.setFilter(filter);

					String sourceId = tmpPOS.getSourceId();
					if(!tmpPOSChildList.containsKey(sourceId)) {
						tmpPOSChildList.put(sourceId, new ArrayList<Child>());
					}
					tmpPOSChildList.get(sourceId).add(sChild);
					DataManager.getInstance().putDeviceIdToID(Element.StructType.POS.toString()+","+sourceId+","+tmpPOS.getDeviceId(), tmpPOS.getId());
				}
			}
			
			// Visits every parsed source, including those with no matching elements, so empty ones
			// can be dropped.
			Iterator<String> sourceConfigIT = sourceConfig.keySet().iterator();
			
			while(sourceConfigIT.hasNext()) {
				String sourceID = sourceConfigIT.next();
				
				if(tmpDeviceChildList.containsKey(sourceID)) {
					// The sort takes an inclusive index range, hence size-1 as the end.
					Sort.SourceChildSort(tmpDeviceChildList.get(sourceID), 0, tmpDeviceChildList.get(sourceID).size()-1);
					sourceConfig.get(sourceID).addSourceChildList(tmpDeviceChildList.get(sourceID));
				}

				if(tmpExDeviceChildList.containsKey(sourceID)) {
					Sort.SourceChildSort(tmpExDeviceChildList.get(sourceID), 0, tmpExDeviceChildList.get(sourceID).size()-1);
					sourceConfig.get(sourceID).addSourceChildList(tmpExDeviceChildList.get(sourceID));
				}
				
				if(tmpPOSChildList.containsKey(sourceID)) {
					Sort.SourceChildSort(tmpPOSChildList.get(sourceID), 0, tmpPOSChildList.get(sourceID).size()-1);
					sourceConfig.get(sourceID).addSourceChildList(tmpPOSChildList.get(sourceID));
				}
				
				// The check is on the source's whole child list, so a source reused from the map
				// that already had children is kept even with no new elements.
				if(sourceConfig.get(sourceID).getChildList().size() == 0) {
					sourceConfigIT.remove();
					sourceConfig.remove(sourceID);
				}
			}
			
			// Stores back the same map object taken in startDocument, now without the empty
			// sources.
			DataManager.getInstance().setSourceConfig(sourceConfig);

			return true;
        } catch (Exception e) {
			ActiLog.getInstance().log("SourceConfigParser Error");
        	e.printStackTrace();
        	return false;
        }
	}
	
	/**
	 * Holds the Source being built and its address fields between a Source start tag and its end
	 * tag.
	 */
	private class SourceConfigHandler extends DefaultHandler{
		private Source source;
		private String id;
		/**
		 * Name of the element opened last; cleared at every end tag, so text after a nested end
		 * tag is not collected.
		 */
		private String preTag;
		/**
		 * Joins the text chunks of the current element, because SAX may split one text node across
		 * several characters calls; null for an empty element.
		 */
		private String value;
		/**
		 * Address values for the current source, reset at each Source start so one source's hosts
		 * never carry into the next.
		 */
		private String HostName, HTTPPort, ExternalHostName, ExternalHTTPPort, InternalHostName, 
				InternalHTTPPort, passwordEncode;
		
		private ActiStream stream;
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			
			if(preTag!=null){
				String content = new String(ch, start, length);
				if(value == null)
					value = content;
				else
					value += content;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			

			// GPS stays enabled only when its flag was on and the mode is Auto, or Manual with
			// both coordinates numeric; e.g. Manual with Latitude "abc" ends disabled.
			if(localName.equals("Source")) {
				if(source.getGPSEnable() && 
						(source.getGPSMode() != null) && 
						(source.getGPSMode() == GPSAttribute.GPSMode.Auto ||
							(source.getGPSMode() == GPSAttribute.GPSMode.Manual &&
								toDouble(source.getLatitude()) != null &&
								toDouble(source.getLongitude()) != null)
						)
					) 
				{
					source.setGPSEnable(true);	
				} else {
					source.setGPSEnable(false);
				}

				// A Source taken from the map is put back under its own key, so re-listing a
				// source updates it rather than duplicating it.
				sourceConfig.put(id, source);
			} else if(localName.equals("Connection"))
			{
				// Connection closes after its nested host and port elements, so all of them have
				// been stored by now.
				updateAvailableAddress();
			} else if(preTag != null){
				if(preTag.equals("Name")) {
					source.setName(value);
				} //TCP
				else if(preTag.equals("HostName")) {
					HostName = value;
				} else if(preTag.equals("HTTPPort")) {
					HTTPPort = value;
				} else if(preTag.equals("ExternalHostName")) {
					ExternalHostName = value;
				} else if(preTag.equals("ExternalHTTPPort")) {
					ExternalHTTPPort = value;
				} else if(preTag.equals("InternalHostName")) {
					InternalHostName = value;
				} else if(preTag.equals("InternalHTTPPort")) {
					InternalHTTPPort = value;
				} else if(preTag.equals("UserID")) {
					source.setAccount(value);
				} else if(preTag.equals("Password")) {
					// passwordEncode is set when the Password start tag is read, before this end
					// tag. With no encode attribute the text is URI-decoded; with one, ActiStream
					// decodes it.
					if(passwordEncode == null) {
						source.setPassword(Uri.decode(value));
					} else {
						source.setPassword(stream.decodePassword(value));
					}
				} //GPS
				else if(preTag.equals("Latitude")) {
					source.setLatitude(value);
				} else if(preTag.equals("Longitude")) {
					source.setLongitude(value);
				}
			}
			
			preTag = null;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			
			sourceConfig = DataManager.getInstance().getSourceConfig();
			stream = new ActiStream();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			// An existing Source is updated in place, keeping its children and any fields this XML
			// does not mention.
			if(localName.equals("Source")) {
				id = attributes.getValue("id");
				if(sourceConfig.containsKey(id)) {
					source = sourceConfig.get(id);
				} else {
					source = new Source();
					source.setId(id);
				}

				HostName = HTTPPort = ExternalHostName = ExternalHTTPPort = 
						InternalHostName = InternalHTTPPort = passwordEncode = null;
			} else if(localName.equals("Product")) {
				source.setProductId(attributes.getValue("id"));
			} else if(localName.equals("GPS")) {
				// A GPS element without an enable attribute throws here, and parse returns false.
				if(attributes.getValue("enable").equals("1")) {
					source.setGPSEnable(true);
				} else {
					source.setGPSEnable(false);
				}
				
				// Any mode other than "auto" means Manual; without a mode attribute the previous
				// mode is kept.
				if(attributes.getValue("mode") != null) {
					if(attributes.getValue("mode").equals("auto")) {
						source.setGPSMode(GPSAttribute.GPSMode.Auto);
					}
					else {
						source.setGPSMode(GPSAttribute.GPSMode.Manual);
					}
				}
			} else if(localName.equals("Password")) {
				// An empty encode attribute counts as absent, so the password is URI-decoded.
				if(attributes.getValue("encode") != null && !attributes.getValue("encode").equals(""))
					passwordEncode = attributes.getValue("encode");
			}
			
			preTag = localName;
			value = null;
		}
		
		/**
		 * Returns null for null or non-numeric text, letting the Manual GPS check treat both as
		 * missing coordinates.
		 */
		private Double toDouble(String text) {
			if(text == null) {
				return null;
			}
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * If the user's external address equals the source's external host, the source is on the
		 * same outside address. In that case, when HostName also equals that external host and an
		 * internal host exists, the internal host and port are used; otherwise HostName and
		 * HTTPPort are used. Without that match, the external host and port are used when present,
		 * else HostName and HTTPPort.
		 */
		private void updateAvailableAddress() {			
			final String userExternAddress = DataManager.getInstance().getUserExtAddress();
			if(userExternAddress != null && ExternalHostName != null && userExternAddress.equals(ExternalHostName)) {//User shares the external address
				if(HostName.equals(ExternalHostName) && InternalHostName != null) {//Use internal address
					source.setIP(InternalHostName);
					source.setHTTPPort(InternalHTTPPort);
				} else {
					source.setIP(HostName);
					source.setHTTPPort(HTTPPort);			
				}			
			} else if(ExternalHostName != null){//For the others
				source.setIP(ExternalHostName);
				source.setHTTPPort(ExternalHTTPPort);			
			} else {//For no External HostName
				source.setIP(HostName);
				source.setHTTPPort(HTTPPort);			
			}
		}
	}
}
