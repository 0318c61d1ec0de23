/*
 * Parses a POS device configuration with SAX and merges it into DataManager's POS map. A Device
 * element outside LinkedDevices selects or creates the current POS. Its child elements set name,
 * style, mode, GPS and linked cameras. Its end tag keeps the entry only when live or playback is
 * permitted. The end of Devices then removes every entry without a name. Element text is gathered
 * in value between a start tag and its end tag.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.FontStyle;
import acti.data.struct.GPSAttribute;
import acti.data.struct.LinkedDevice;
import acti.data.struct.POS;
import acti.data.struct.POSPermission;
import acti.data.struct.ProductInfo;

import android.graphics.Color;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class POSConfigParser {

	private class POSConfigHandler extends DefaultHandler {
		/**
		 * The POS being filled, shared across callbacks; it is set at each top-level Device start,
		 * and the other handlers assume that start has already been seen.
		 */
		private POS POS;
		/**
		 * Distinguishes a camera Device inside LinkedDevices from a top-level POS Device.
		 */
		private boolean isLinkedDevices;
		/**
		 * preTag is set at every start tag and cleared at every end tag. This keeps whitespace
		 * after an end tag out of value and stops a parent's end tag from reusing a child's text.
		 */
		private String preTag;
		private String value;
		/**
		 * Created with defaults at Style start, filled by its child elements, and attached to the
		 * POS at Style end.
		 */
		private FontStyle fontStyle;

		public POSConfigHandler() {

		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			super.startElement(uri, localName, qName, atts);
			// An existing entry is reused with its permission object; only a new entry gets a
			// fresh POSPermission.
			if (!isLinkedDevices && localName.equals("Device")) {
				String id = atts.getValue("id");
				String uid = atts.getValue("uid");

				if (DataManager.getInstance().getPOSConfig().containsKey(id)) {
					POS = DataManager.getInstance().getPOSConfig().get(id);
				} else {
					POS = new POS();
					POS.setId(id);
					POSPermission pp=new POSPermission();	
					POS.setPOSPermission(pp);
				}
				POS.setUID(uid);
				// The display mode is reset to Event here; any accepted linked camera switches it
				// to Camera.
				POS.setDisplayMode(DisplayMode.Event);
			} else if (localName.equals("LinkedDevices")) {
				isLinkedDevices = true;
			}  else if (isLinkedDevices && localName.equals("Device")) {				
				LinkedDevice linkedDevice = new LinkedDevice();
				
				// A non-empty uid takes precedence and is converted to an id through UIDtoID;
				// otherwise the id attribute is used.
				if (atts.getValue("uid") != null
						&& !atts.getValue("uid").equals("")) {
					linkedDevice.id = DataManager.getInstance().UIDtoID(
							atts.getValue("uid"));
				} else {
					linkedDevice.id = atts.getValue("id");
				}
				
				linkedDevice.type = atts.getValue("type");
				linkedDevice.nvr_deviceid = atts.getValue("nvr_deviceid");

				Device device = DataManager.getInstance().getDevice(linkedDevice.id);
				if (device != null) {
					// A linked camera is kept only when it is a known device with live or playback
					// permission. For a CMS product its nvr_deviceid is replaced with the device's
					// own id.
					if (device.getDevicePermission().getLive()
							|| device.getDevicePermission()
									.getPlayback()) {
						if (DataManager.getInstance().getProductInfo()
								.getProduct() == ProductInfo.ServerType.CMS) {
							linkedDevice.nvr_deviceid = device.getDeviceId();
						}
						POS.setDisplayMode(DisplayMode.Camera);;
						POS.getLinkedDevices().add(linkedDevice);	
					}
				}								
			} else if (localName.equals("Style")) {
				fontStyle = new FontStyle();
				// These defaults remain when a Style element omits the matching child elements.
				fontStyle.DisplayRow = 5;
				fontStyle.DisplayDwellTime = 10;
				fontStyle.FontColor = Color.WHITE;
				fontStyle.FontSize = 16;				
			} else if (localName.equals("Source")) {
				POS.setSourceId(atts.getValue("id"));
				POS.setDeviceId(atts.getValue("deviceid"));
			} 

			preTag = localName;
			value = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			
			if(preTag == null)return;
			
			String newValue = new String(ch, start, length); 
			if(value == null){				
				value = newValue; 
			}else{				
				// SAX may deliver one element's text in several chunks, so they are joined.
				value += newValue; 
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			if (!isLinkedDevices && localName.equals("Device")) {
				// Manual GPS mode with neither coordinate set turns GPS off.
				if (POS.getGPSEnable() && POS.getGPSMode()==GPSAttribute.GPSMode.Manual
						&& POS.getLatitude() == null
						&& POS.getLongitude() == null)
					POS.setGPSEnable(false);

				POSPermission posPermission = POS.getPOSPermission();
				// Without live or playback permission the entry is removed, including an entry
				// kept from an earlier parse.
				if (posPermission.Live || posPermission.Playback){
					DataManager.getInstance().getPOSConfig()
					.put(POS.getId(), POS);
				}else{
					DataManager.getInstance().getPOSConfig()
					.remove(POS.getId());
				}
			} else if (isLinkedDevices && localName.equals("LinkedDevices")) {
				isLinkedDevices = false;
			}  else if (localName.equals("Style")) {
				POS.setFontStyle(fontStyle);
			}else if (localName.equals("Devices")) {
				// drop every POS entry that ended up without a name
				Iterator<String> keys = DataManager.getInstance().getPOSConfig()
						.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					if ((DataManager.getInstance().getPOSConfig().get(key))
							.getName() == null
							|| DataManager.getInstance().getPOSConfig()
									.get(key).getName().equals("")) {
						// Removing through the iterator keeps the iteration over the key set
						// valid.
						keys.remove();
						DataManager.getInstance().getPOSConfig().remove(key);
					}
				}
			} else if(preTag!=null&&value!=null){
				if (localName.equals("Name")) {
					POS.setName(value);
				} else if (localName.equals("DisplayRow")) {
					// A non-numeric DisplayRow, or one outside the byte range such as 200, throws
					// NumberFormatException, and parse returns false.
					fontStyle.DisplayRow = Byte.valueOf(value);
				} else if (localName.equals("DisplayDwellTime")) {
					fontStyle.DisplayDwellTime = Short.valueOf(value);
				} else if (localName.equals("FontSize")) {
					fontStyle.FontSize = Short.valueOf(value);
				} else if (localName.equals("FontColor")) {
					// Color.parseColor accepts forms such as "#RRGGBB"; an unknown value throws
					// and parse returns false.
					fontStyle.FontColor = Color.parseColor(value);
				} else if (localName.equals("Position")) {
					// Any other Position text leaves the previous position unchanged.
					if (value.equals("Top-Left")) {
						fontStyle.Position = FontStyle.FontPosition.Top_Left;
					} else if (value.equals("Top-Center")) {
						fontStyle.Position = FontStyle.FontPosition.Top;
					} else if (value.equals("Top-Right")) {
						fontStyle.Position = FontStyle.FontPosition.Top_Right;
					} else if (value.equals("Bottom-Left")) {
						fontStyle.Position = FontStyle.FontPosition.Bottom_Left;
					} else if (value.equals("Bottom-Center")) {
						fontStyle.Position = FontStyle.FontPosition.Bottom;
					} else if (value.equals("Bottom-Right")) {
						fontStyle.Position = FontStyle.FontPosition.Bottom_Right;
					}
				} else if (localName.equals("Mode")) {
					POS.setMode(value);
				} else if (preTag.equals("GPSEnable")) {
					if (value.equals("1")) {
						POS.setGPSEnable(true);
					} else {
						POS.setGPSEnable(false);
					}
				} else if (localName.equals("GPSLatitude")) {
					POS.setLatitude(value);
				} else if (localName.equals("GPSLongitude")) {
					POS.setLongitude(value);
				} else if (preTag.equals("DefaultDisplayMode")) {
					// "POS" maps to DisplayMode.Event; any other unknown value leaves the default
					// unchanged.
					if (value.equals("POS")) {
						POS.setDefaultDisplayMode(DisplayMode.Event);
					} else if (value.equals("Map")) {
						POS.setDefaultDisplayMode(DisplayMode.Map);
					} else if (value.equals("Camera")) {
						POS.setDefaultDisplayMode(DisplayMode.Camera);
					}
				} 
            }
			
			preTag = null;
		}
	}

	
	/**
	 * Returns false on any exception; POS entries already written to the map before the failure
	 * stay there.
	 */
	public boolean parse(InputStream s) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			sp.parse(s, new POSConfigHandler());
		} catch (Exception e) {
			return false;
		}

		return true;
	}
}
