/*
 * Reads extended-device XML with SAX and merges the result into the shared DataManager
 * extended-device config. A Device element reuses the existing entry with the same id or starts a
 * new one. A Type child then wraps it as NetworkDIO, Park or Door, and only after that are Item
 * children built and attached. Flags on the handler track whether parsing is inside an Item or a
 * LinkedDevices block, so the same Device tag is read either as an extended device or as a linked
 * camera. Leaf text is gathered between start and end tags and applied on the end tag, and closing
 * Devices prunes incomplete entries.
 */
package acti.tool.parser;

import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Door;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevicePermission;
import acti.data.struct.FontStyle;
import acti.data.struct.GPSAttribute;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.NetworkDIO;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.data.struct.Station;

import android.graphics.Color;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExtendedDeviceConfigParser {
	/**
	 * Returns false on any failure, including number or color text that cannot be parsed; entries
	 * already written to DataManager before the failure stay there.
	 */
	public boolean parse(InputStream inputStream){
        SAXParserFactory spf = SAXParserFactory.newInstance();          
        try {
            SAXParser parser = spf.newSAXParser();
            parser.parse(inputStream, new ExtendedDeviceConfigHandler());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * A new handler is made for each parse, so its flags and its current device, item and style
     * start from defaults for every stream.
     */
    private class ExtendedDeviceConfigHandler extends DefaultHandler{
    	/**
    	 * The device being built; a Type tag can replace it with a subclass wrapper, and later
    	 * steps then use that wrapper.
    	 */
    	private ExtendedDevice extendedDevice;
    	private Item item;
    	/**
    	 * preTag is the local name of the element whose text is being gathered into value;
    	 * endElement clears it, so whitespace after a nested child is not added to the parent's
    	 * text.
    	 */
    	private String preTag, value;
    	private FontStyle fontStyle;
    	/**
    	 * isSupportDevice is set only when a Type tag is read and keeps that value until the next
    	 * Type tag, so it gates Item handling for whichever Device follows.
    	 */
    	private boolean isItem = false, isLinkedDevicesInItem, isLinkedDevices, isSupportDevice;
    	
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			// A Device tag outside any Item or LinkedDevices block is an extended device; reusing
			// the DataManager entry with the same id lets a re-read update it in place, while a
			// new device gets a fresh permission object.
			if (!isItem && !isLinkedDevicesInItem && !isLinkedDevices && localName.equals("Device")) {
				String id = attributes.getValue("id");
				String UID = attributes.getValue("uid");
				if(DataManager.getInstance().getExtendedDeviceConfig().containsKey(id))
					extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(id);
				else {
					extendedDevice = new ExtendedDevice();
					extendedDevice.setId(id);
					ExtendedDevicePermission extendedDevicePermission = new ExtendedDevicePermission();
					extendedDevice.setExtendedDevicePermission(extendedDevicePermission);
				}
				
				extendedDevice.setUID(UID);
				// Only a present uid is recorded against the id.
				if(UID != null)
					DataManager.getInstance().putUIDList(UID, id);
				
				// Reset to Event for each Device; a later DefaultDisplayMode tag may override it.
				extendedDevice.setDefaultDisplayMode(DisplayMode.Event);
			} else if (isItem && isLinkedDevicesInItem && localName.equals("Device")) {
				// A non-empty uid wins over the id attribute; e.g. uid="ab" id="7" resolves the id
				// through UIDtoID("ab") and ignores "7".
				String device_id = (attributes.getValue("uid") != null && !attributes.getValue("uid").equals("")) ?
						DataManager.getInstance().UIDtoID(attributes.getValue("uid")) : attributes.getValue("id");
				
				LinkedDevice linkedDevice = new LinkedDevice();
				linkedDevice.id = device_id;
				linkedDevice.type = attributes.getValue("type");
				linkedDevice.nvr_deviceid = attributes.getValue("nvr_deviceid");
				
				Device device = DataManager.getInstance().getDevice(linkedDevice.id);
				// A linked camera is kept only if it is a known device with live or playback
				// permission; on a CMS server its nvr_deviceid is replaced by the device's own
				// device id, and the item switches to Camera display.
				if (device != null && (device.getDevicePermission().getLive() || device.getDevicePermission().getPlayback())) {
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
						linkedDevice.nvr_deviceid = device.getDeviceId();
					
					item.setDisplayMode(DisplayMode.Camera);
					item.getLinkedDevices().add(linkedDevice);
				}
			} else if (!isItem && isLinkedDevices && localName.equals("Device")) {
				LinkedDevice linkedDevice = new LinkedDevice();
				if (attributes.getValue("uid") != null && !attributes.getValue("uid").equals(""))
					linkedDevice.id = DataManager.getInstance().UIDtoID(attributes.getValue("uid"));
				else
					linkedDevice.id = attributes.getValue("id");
				linkedDevice.type = attributes.getValue("type");	
				linkedDevice.nvr_deviceid = attributes.getValue("nvr_deviceid");
				
				Device device = DataManager.getInstance().getDevice(linkedDevice.id);
				if (device != null && (device.getDevicePermission().getLive() || device.getDevicePermission().getPlayback())) {			
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
						linkedDevice.nvr_deviceid = device.getDeviceId();
					
					extendedDevice.getLinkedDevices().add(linkedDevice);
				}
			} else if (localName.equals("Item") && isSupportDevice) {
				String type = attributes.getValue("type");
				isItem = true;
				if (type.equals("DI")) {
					item = new DI();
				} else if (type.equals("DO")) {
					item = new DO();
				} else if (type.equals("Station")) {
					item = new Station();
				} else if (type.equals("Reader")) {
					item = new Reader();
				}
				item.setParent(extendedDevice);
				item.setName(attributes.getValue("name"));
				item.setId(attributes.getValue("id"));
				item.setUID(attributes.getValue("uid"));
				item.setSourceId(extendedDevice.getSourceId());
				item.setDisplayMode(DisplayMode.Event);
				item.setDefaultDisplayMode(extendedDevice.getDefaultDisplayMode());
			} else if (isItem && localName.equals("LinkedDevices")) {
				isLinkedDevicesInItem = true;
			} else if (!isItem && localName.equals("LinkedDevices")) {
				isLinkedDevices = true;
			} else if (localName.equals("Source")) {
				extendedDevice.setSourceId(attributes.getValue("id"));
				extendedDevice.setDeviceId(attributes.getValue("deviceid"));
			} else if (localName.equals("Style")) {
				// Defaults are set before any child tags: 5 rows, a dwell time of 5 for Park or 10
				// otherwise, white text and size 16. DisplayRow, DisplayDwellTime, FontColor and
				// FontSize children override them.
				fontStyle = new FontStyle();
				fontStyle.DisplayRow = 5;
				if(extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
					fontStyle.DisplayDwellTime = 5;
				else
					fontStyle.DisplayDwellTime = 10;
				fontStyle.FontColor = Color.WHITE;
				fontStyle.FontSize = 16;
			}
			
			// Starts text capture for this element; value is reset so text from an earlier element
			// never carries over.
			this.preTag = localName;
			this.value = null;
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			
			// Closing an extended Device of a supported type finalizes it; the flags keep a linked
			// camera's Device end tag from reaching here.
			if (!isItem && !isLinkedDevicesInItem && !isLinkedDevices && localName.equals("Device") && isSupportDevice) {
				if(extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
					// For NetworkDIO, DI and DO items are indexed by port; if two items share a
					// port, only the later one stays in the map.
					HashMap<String, Item> DOPortToItem = new HashMap<String, Item>();
					HashMap<String, Item> DIPortToItem = new HashMap<String, Item>();
					ArrayList<Item> item_list = extendedDevice.getItems();
					for(int i=0; i<item_list.size(); i++) {
						Item item = item_list.get(i);
						if(item.getItemType() == Item.ItemType.DO)
							DOPortToItem.put(((acti.data.struct.DO)item).getPort(), item);
						else if(item.getItemType() == Item.ItemType.DI)
							DIPortToItem.put(((acti.data.struct.DI)item).getPort(), item);
						// Reapplied here because DefaultDisplayMode may appear after the Items,
						// which copied the value current when each Item opened.
						item.setDefaultDisplayMode(extendedDevice.getDefaultDisplayMode());
					}
					( (NetworkDIO)extendedDevice ).setDIPortToItem(DIPortToItem);
					( (NetworkDIO)extendedDevice ).setDOPortToItem(DOPortToItem);
				} else {
					ArrayList<Item> item_list = extendedDevice.getItems();
					for(int i=0; i<item_list.size(); i++) {
						Item item = item_list.get(i);						
						item.setDefaultDisplayMode(extendedDevice.getDefaultDisplayMode());
					}
				}
				
				// Manual GPS with neither latitude nor longitude set is turned off; if only one of
				// them is set, GPS stays on.
				if(extendedDevice.getGPSEnable() && extendedDevice.getGPSMode() == GPSAttribute.GPSMode.Manual) {					
					if(extendedDevice.getLatitude() == null &&
					   extendedDevice.getLongitude() == null) {
						extendedDevice.setGPSEnable(false);
					}
				}
				
				ExtendedDevicePermission permission = extendedDevice.getExtendedDevicePermission();
				
				// A device without live or playback permission is dropped from the config,
				// including an entry kept from an earlier parse.
				if(permission.Live || permission.Playback)
					DataManager.getInstance().getExtendedDeviceConfig().put(extendedDevice.getId(), extendedDevice);
				else
					DataManager.getInstance().getExtendedDeviceConfig().remove(extendedDevice.getId());
			} else if (isItem && localName.equals("Item")) {
				if(item.getGPSEnable() && item.getGPSMode() == GPSAttribute.GPSMode.Manual) {					
					if(item.getLatitude() == null &&
					   item.getLongitude() == null) {
						item.setGPSEnable(false);
					}
				}
				extendedDevice.addSubItem(item);
				isItem = false;
			} else if (isItem && isLinkedDevicesInItem && localName.equals("LinkedDevices")) {
				isLinkedDevicesInItem = false;
			} else if (!isItem && isLinkedDevices && localName.equals("LinkedDevices")) {
				isLinkedDevices = false;
			} else if (localName.equals("Style")) {
				extendedDevice.setFontStyle(fontStyle);
			} else if (localName.equals("Devices")) {
				Iterator<String> iterator = DataManager.getInstance().getExtendedDeviceConfig().keySet().iterator();
	        	while (iterator.hasNext()) {
	        		String key = iterator.next();
	                if (DataManager.getInstance().getExtendedDeviceConfig().get(key).getName() == null ||
	                		DataManager.getInstance().getExtendedDeviceConfig().get(key).getName().equals("") ||
	                		DataManager.getInstance().getExtendedDeviceConfig().get(key).getExtendedDeviceType() == null) {
	                	iterator.remove();
	                	DataManager.getInstance().getExtendedDeviceConfig().remove(key);
	                }
	        	}
			} else if (preTag!=null && value != null) {
				if (preTag.equals("Name")) {					
					extendedDevice.setName(value);
				} else if (preTag.equals("Type")) {
					isSupportDevice = true;
					
					// Wraps the current device in the matching subclass built from the existing
					// object; any other value marks the device unsupported, so its Items are
					// ignored.
					if(value.equals("NetworkDIO"))
						extendedDevice = new NetworkDIO(extendedDevice);
					else if(value.equals("Park"))
						extendedDevice = new Park(extendedDevice);
					else if(value.equals("Door"))
						extendedDevice = new Door(extendedDevice);
					else
						isSupportDevice = false;
				} else if (!isItem && preTag.equals("GPSEnable")) {					
					// Only the exact text "1" enables GPS; any other value disables it.
					if(value.equals("1"))
						extendedDevice.setGPSEnable(true);
					else
						extendedDevice.setGPSEnable(false);
				} else if (!isItem && preTag.equals("GPSLatitude")) {
					extendedDevice.setLatitude(value);
				} else if (!isItem && preTag.equals("GPSLongitude")) {
					extendedDevice.setLongitude(value);
				} else if (isItem && preTag.equals("GPSEnable")) {					
					if(value.equals("1"))
						item.setGPSEnable(true);
					else
						item.setGPSEnable(false);
				} else if (isItem && preTag.equals("GPSLatitude")) {
					item.setLatitude(value);
				} else if (isItem && preTag.equals("GPSLongitude")) {
					item.setLongitude(value);
				} else if (isItem && preTag.equals("Port") && item.getItemType() == Item.ItemType.DI) {
					((acti.data.struct.DI)item).setPort(value);
				} else if (isItem && preTag.equals("Port") && item.getItemType() == Item.ItemType.DO) {
					((acti.data.struct.DO)item).setPort(value);
				} else if (isItem && preTag.equals("StationID") && item.getItemType() == Item.ItemType.Station) {
					((acti.data.struct.Station)item).setStationID(value);
				} else if (isItem && preTag.equals("Interface") && item.getItemType() == Item.ItemType.Reader) {
					((acti.data.struct.Reader)item).setInterface(value);
				} else if (isItem && preTag.equals("Site") && item.getItemType() == Item.ItemType.Reader) {
					((acti.data.struct.Reader)item).setSite(value);
				} else if (preTag.equals("DisplayRow")) {
					// Byte.valueOf and Short.valueOf throw on non-numeric or out-of-range text
					// (e.g. DisplayRow 200 is beyond the byte range), which ends the parse with
					// false.
					fontStyle.DisplayRow=Byte.valueOf(value);
				} else if (preTag.equals("DisplayDwellTime")) {
					fontStyle.DisplayDwellTime=Short.valueOf(value);
				} else if (preTag.equals("Position")) {
					// The center positions map to Top and Bottom; an unknown value leaves Position
					// unchanged.
					if (value.equals("Top-Left")) {
						fontStyle.Position=FontStyle.FontPosition.Top_Left;
					} else if (value.equals("Top-Center")) {
						fontStyle.Position=FontStyle.FontPosition.Top;
					} else if (value.equals("Top-Right")) {
						fontStyle.Position=FontStyle.FontPosition.Top_Right;
					} else if (value.equals("Bottom-Left")) {
						fontStyle.Position=FontStyle.FontPosition.Bottom_Left;
					} else if (value.equals("Bottom-Center")) {
						fontStyle.Position=FontStyle.FontPosition.Bottom;
					} else if (value.equals("Bottom-Right")) {
						fontStyle.Position=FontStyle.FontPosition.Bottom_Right;
					}
				} else if (preTag.equals("FontSize")) {
					fontStyle.FontSize=Short.valueOf(value);
				} else if (preTag.equals("FontColor")) {
					// Color.parseColor accepts forms such as #RRGGBB or a color name and throws on
					// anything else, which also ends the parse.
					fontStyle.FontColor=Color.parseColor(value);
				} else if (preTag.equals("Mode")) {
					extendedDevice.setMode(value);
				} else if (preTag.equals("DefaultDisplayMode")) {
					if (value.equals("Event")) {
						extendedDevice.setDefaultDisplayMode(DisplayMode.Event);
					} else if (value.equals("Map")) {
						extendedDevice.setDefaultDisplayMode(DisplayMode.Map);
					} else if (value.equals("Camera")) {
						extendedDevice.setDefaultDisplayMode(DisplayMode.Camera);
					}
				}
			}
			
			// Cleared so that text between this end tag and the next start tag is not collected.
			preTag=null;
		}

		@Override
		public void characters(char[] chars, int start, int length)
				throws SAXException {
			super.characters(chars, start, length);
			
			// SAX may deliver one text node in several chunks, so the pieces are appended until
			// the end tag.
			if (preTag!=null) {
				String value=new String(chars, start, length);
				if (this.value == null)
					this.value = value;
				else
					this.value += value;
			}
		}
    }
}
