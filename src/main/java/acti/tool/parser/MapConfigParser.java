/*
 * Parses map XML with SAX into Map objects keyed by map id and hands the whole set to DataManager
 * once the stream has been read without error. Each Map element collects markers for cameras,
 * views, source links, extended devices and POS devices. Camera, extended-device and POS markers
 * are filtered against what DataManager already holds, so those configs must be loaded first. When
 * a Map closes, its markers are merged into one collection ordered by their sequence attribute.
 * Leaf text supplies the map's name, file name and transparency.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Map;

import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MapConfigParser {    
	/**
	 * Created anew in startDocument and written to DataManager only after a successful parse, so a
	 * failed parse leaves the previous map config in place.
	 */
	private HashMap<String, acti.data.struct.Map> maps;
	
	public boolean parse(InputStream inputStream){
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser = spf.newSAXParser();
            parser.parse(inputStream, new MapConfigHandler());
            DataManager.getInstance().setMapConfig(maps);
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }        
    }
    
    public class MapConfigHandler extends DefaultHandler{
    	private acti.data.struct.Map map;
    	private String preTag, value, mapId;
    	
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			maps = new HashMap<String, acti.data.struct.Map>();
		}

		@Override
		public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			// Children are attached to this map until the next Map tag opens.
			if (localName.equals("Map")) {
				map=new acti.data.struct.Map();
				mapId = attributes.getValue("id");
				map.setId(mapId);
				map.setUID(attributes.getValue("uid"));
			} else if (localName.equals("Device")) {
				// A missing id is looked up as an empty string; only devices found with live or
				// playback permission are placed on the map.
				String id = (attributes.getValue("id") != null) ? attributes.getValue("id") : "";
				Device device = DataManager.getInstance().getDevice(id);
				if (device != null) {
					DevicePermission devicePermission = device.getDevicePermission();
					if (devicePermission.getLive() || devicePermission.getPlayback()) {
						String angle = attributes.getValue("angle");
						String centerCoordinate = attributes.getValue("centerCoordinate");
						String video = attributes.getValue("video");
						String x = attributes.getValue("x");
						String y = attributes.getValue("y");
						String id1 = attributes.getValue("id");
						String direction = attributes.getValue("direction");
						String sequence = attributes.getValue("sequence");
						
						// Coordinates are stored without percent signs, e.g. x="42.5%" becomes
						// "42.5".
						x = x.replaceAll("%", "");
						y = y.replaceAll("%", "");
						map.addDeviceChild(id1, angle, direction, video, x, y, centerCoordinate, sequence);
					}
				}
			} else if (localName.equals("ViewLink")) {
				String centerCoordinate = attributes.getValue("centerCoordinate");
				String x = attributes.getValue("x");
				String y = attributes.getValue("y");
				String id1 = attributes.getValue("id");
				String sequence = attributes.getValue("sequence");
				
				x=x.replaceAll("%", "");
				y=y.replaceAll("%", "");
				map.addViewsChild(id1, x, y, centerCoordinate, sequence);
			} else if (localName.equals("SourceLink")) {
				String centerCoordinate = attributes.getValue("centerCoordinate");
				String x = attributes.getValue("x");
				String y = attributes.getValue("y");
				String id1 = attributes.getValue("id");
				String sequence = attributes.getValue("sequence");
				
				x=x.replaceAll("%", "");
				y=y.replaceAll("%", "");
				map.addSourceLinkChild(id1, x, y, centerCoordinate, sequence);
			} else if (localName.equals("ExtendedDevice")) {
				String centerCoordinate = attributes.getValue("centerCoordinate");
				String x = attributes.getValue("x");
				String y = attributes.getValue("y");
				String sequence = attributes.getValue("sequence");
				String type = attributes.getValue("type");
				String itemid = attributes.getValue("itemid");
				String eventAlert = attributes.getValue("eventAlert");
				String id = (attributes.getValue("id") != null) ? attributes.getValue("id") : "";
				// An extended-device marker needs the device in the extended config. DI, DO,
				// Station and Reader markers also need the referenced item id to exist on that
				// device, while other types are added on the device check alone.
				if (DataManager.getInstance().getExtendedDeviceConfig().get(id) != null) {
					if (type.equals("DI") || type.equals("DO") || type.equals("Station") || type.equals("Reader")) {
						ExtendedDevice ext_device = DataManager.getInstance().getExtendedDeviceConfig().get(id);
						if (ext_device.getItem(itemid) != null) {
							map.addExtendedDevicesLinkChild(id, x.replaceAll("%", ""), y.replaceAll("%", ""), itemid, type, centerCoordinate, sequence, eventAlert);
						}
					} else {
						map.addExtendedDevicesLinkChild(id, x.replaceAll("%", ""), y.replaceAll("%", ""), itemid, type, centerCoordinate, sequence, eventAlert);
					}
				}
			} else if (localName.equals("POSDevice")) {
				String sequence = attributes.getValue("sequence");
				String centerCoordinate = attributes.getValue("centerCoordinate");
				String x = attributes.getValue("x");
				String y = attributes.getValue("y");
				String eventAlert = attributes.getValue("eventAlert");
				String id = (attributes.getValue("id") != null) ? attributes.getValue("id") : "";
				// A POS marker is added only for an id present in the POS config.
				if (DataManager.getInstance().getPOSConfig().get(id) != null) {
					map.addPOSChild(id, sequence, centerCoordinate, x.replaceAll("%", ""), y.replaceAll("%", ""), eventAlert);
				}
			}
			
			// Text capture begins here, with value reset for this element.
			this.preTag=localName;
			this.value=null;
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			
			if (localName.equals("Map")) {				
				// Merges all marker lists into a TreeMap keyed by the numeric sequence, so
				// iteration runs in ascending sequence. A sequence reused by a later list replaces
				// the earlier entry: a camera and a POS marker both at 3 leave only the POS
				// marker.
				TreeMap<Integer, acti.data.struct.Map.MapData> mapData = new TreeMap<Integer, acti.data.struct.Map.MapData>();
				
				if (map.getDeviceChildList() != null) {
    				for (int i=0; i<map.getDeviceChildList().size(); i++) {
    					Map.MapDeviceChild mapDeviceChild = map.getDeviceChildList().get(i);
    					// Integer.parseInt throws on a missing or non-numeric sequence, which
    					// makes parse return false.
    					mapData.put(Integer.parseInt(mapDeviceChild.sequence), mapDeviceChild);
    				}
				}
				
				if (map.getViewsChildList() != null) {
					for (int i=0; i<map.getViewsChildList().size(); i++) {
						Map.MapViewsChild mapViewsChild = map.getViewsChildList().get(i);						
						mapData.put(Integer.parseInt(mapViewsChild.sequence), mapViewsChild);
					}
				}
				
				if (map.getSourceLinkChildList() != null) {
					for (int i=0; i<map.getSourceLinkChildList().size(); i++) {
						Map.MapSourceLinkChild mapSourceLinkChild = map.getSourceLinkChildList().get(i);
						mapData.put(Integer.parseInt(mapSourceLinkChild.sequence), mapSourceLinkChild);
					}
				}
				
				if (map.getExtendedDevicesChildList() != null) {
					for (int i=0; i<map.getExtendedDevicesChildList().size(); i++) {
						Map.MapExtendedDevicesChild mapExtendedDevicesChild = map.getExtendedDevicesChildList().get(i);
						mapData.put(Integer.parseInt(mapExtendedDevicesChild.sequence), mapExtendedDevicesChild);
					}
				}
				
				if (map.getPOSChildList() != null) {
					for (int i=0; i<map.getPOSChildList().size(); i++) {
						Map.MapPOSChild mapPOSChild = map.getPOSChildList().get(i);
						mapData.put(Integer.parseInt(mapPOSChild.sequence), mapPOSChild);
					}
				}
				
				map.setMapData(mapData);
				// A later Map with the same id replaces the earlier one.
				maps.put(mapId, map);
            } else if(preTag!=null){
            	// Only leaf elements reach here with preTag set, since any child's end tag clears
            	// it.
            	if (preTag.equals("Name")) {
					map.setName(value);
            	} else if (preTag.equals("FileName")) {
					map.setFileName(value);
            	} else if (preTag.equals("Transparency")) {
					map.setTransparency(value);
            	}
            }
			
			preTag=null;
		}

		@Override
		public void characters(char[] chars, int start, int length) throws SAXException {
			super.characters(chars, start, length);
			
			// Text can arrive in several chunks, so it is appended.
			if (preTag!=null) {
				String value=new String(chars, start, length);
				if(this.value == null)
					this.value=value;
				else
					this.value+=value;
			}
		}
    }
}
