/*
 * Reads a device-configuration XML stream with SAX and writes each Device element's settings into
 * the device map held by the DataManager singleton, keyed by the element's id attribute.
 * startElement fetches or creates the Device, raises section flags and opens the profile and I/O
 * collections. characters gathers text into value, and endElement either commits a finished
 * container or applies the leaf text named by preTag to the current device. Order in the document
 * matters: a Device must open before its children, Source must follow Device, and UnitType or
 * MediaType must come before DefaultLive and Profiles to decide how those are read. When a Device
 * closes, a device with neither live nor playback permission is dropped, and when Devices closes,
 * every unnamed device is dropped.
 */
package acti.tool.parser;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.DisplayMode;
import acti.data.struct.GPSAttribute;
import acti.data.struct.Point;
import acti.data.struct.Preset;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import com.zendeza.data.IVSEventTable;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceConfigParser {
	/**
	 * Section flags live on the parser instance, not on the handler. Each is raised when its
	 * container opens and cleared when it closes, and the handler reads them to tell apart
	 * children with the same name: Preset counts only inside PTZPresets, and Name is not taken as
	 * the device name inside PTZ, DIOConfig or TrackingToPTZConfig.
	 */
	private boolean isPTZTours = false;
	private boolean isPTZPresets = false;
	private boolean isOutputValue = false;
	private boolean isPTZ = false;
	private boolean isPTZDescribe = false;
	private boolean isMotion = false;
	private boolean isIVS = false;
	private boolean isDIOConfig = false;
	private boolean isDIOConfigNaming = false;
	private boolean isDIOConfigDO = false;
	private boolean isTrackingToPTZConfig = false;
	
	/**
	 * A rectangle built from the sibling elements Left, Top, Right and Bottom. A side of -1 means
	 * that side had no value, and the rectangle is turned into four corner points when Bottom
	 * closes.
	 */
	private class MotionRect {
		public float left;
		public float top;
		public float right;
		public float bottom;
	}
	
	/**
	 * The media family of the current device. UnitType or MediaType text sets it while it is still
	 * null, and a DefaultLive with a type attribute raises it to NewONVIF. It decides how
	 * DefaultLive, Profiles and HomeSupported are handled.
	 */
	private enum MediaType {
		Standard,
		
		OldONVIF,
		
		NewONVIF,
		
		PUSH
	}
	
	/**
	 * A new handler is built for each parse. The id field names the Device that is open, and
	 * nearly every write looks the device up again by that id, so those branches expect the map to
	 * hold an entry for it.
	 */
	private class DeviceConfigHandler extends DefaultHandler {
		private String id;
		private String ivsIndex;
		private String ivsEvent;
		/**
		 * Local name of the last opened element, set to null after every end tag. Text is
		 * collected only while it is non-null, so the leaf branch in endElement runs only for an
		 * element that had no child element.
		 */
		private String preTag;
		/**
		 * SAX may deliver one text node in several chunks, so the chunks are joined here. The
		 * field is reset at every start tag and stays null when the element has no text.
		 */
		private String value;
		/**
		 * Set from an AXIS Resolution1 value and used when the Device closes to scale AXIS motion
		 * points. Neither this field nor resolutionHeight is reset per Device.
		 */
		private float resolutionWidth;
		private float resolutionHeight;
		private MotionRect motionRect;
		/**
		 * Maps a region number to its enabled flag. It is built fresh inside each Motion element
		 * and handed to the device when Motion closes.
		 */
		private HashMap<String, Boolean> motionEnableList;
		/**
		 * A master motion switch, set to true for each Device. A MotionEnable with text other than
		 * "0x01" clears it, and every region read after that is stored as disabled.
		 */
		private boolean isMotionEnable;
		/**
		 * Set by a 4VGA or 6VGA stream mode so that a later PTZ Enable of 1 still leaves PTZ off.
		 */
		private boolean is4or6VGA;
		private boolean isIOConfiguration;
		private boolean mIsPushVideoRegistration;
		/**
		 * Raised when a Mobile UUID matches this client on CMS or BKS before the source id is
		 * known. The Source start tag then registers the push source.
		 */
		private boolean needToSetPushVideo;
		/**
		 * Holds one point list per motion region in document order. Empty lists are added as
		 * placeholders so that region positions stay aligned.
		 */
		private ArrayList<ArrayList<Point>> motionList;
		private HashMap<String, ArrayList<Point>> IVSList;
		private ArrayList<Point> ivsPoints;
		private MediaType mediaType;
		
		/**
		 * Fallback output number for IOConfiguration Output ids that do not parse. It counts up
		 * from 0 within each IOConfiguration.
		 */
		private int OnvifDOIndex;
		private ArrayList<Device.Profile> profiles;
		private Device.Profile profile;
		
		/**
		 * Both maps hold "DI" and "DO" lists of port numbers. If an IOConfiguration was read for
		 * the device, it is stored when it closes, and DIOConfig is stored only when no
		 * IOConfiguration was seen.
		 */
		private HashMap<String, ArrayList<Byte>> DIOConfig; // By PortType
		private HashMap<String, ArrayList<Byte>> IOConfiguration; // By DO or DI Array

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		/**
		 * At most one branch runs for each start tag, in the order of the else-if chain. A
		 * flag-guarded test such as the Preset test therefore only applies while its section flag
		 * is set.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			preTag = localName; 
			value = null;			
				
				
			// A new device begins here. The media type and the per-device motion, IVS and I/O
			// state are reset so nothing carries over from the previous Device.
			if (localName.equals("Device")) {
                mediaType = null;
				boolean isAdded = false;
				Device device = null;
				id = attributes.getValue("id");
				
				motionList = new ArrayList<ArrayList<Point>>();
				IVSList = new HashMap<String, ArrayList<Point>>();

				DIOConfig = null;
				IOConfiguration = null;
				isMotionEnable = true;
				is4or6VGA = false;
				isIOConfiguration = false;
				isTrackingToPTZConfig = false;
				
                // An entry already in the map under this id is reused and updated in place.
                // Otherwise a new Device is created with an empty permission object.
                if (DataManager.getInstance().getDeviceConfig().containsKey(id)) {
					device = DataManager.getInstance().getDeviceConfig().get(attributes.getValue("id"));
				}else{
                    device = new Device();
                    device.setId(id);
                    device.setDevicePermission(new DevicePermission());
					isAdded = true;
                }
				
				device.setDeviceReady(true);
                device.setUID(attributes.getValue("uid"));

				if (isAdded) {
                    // The device goes into the map at once, because every later callback fetches
                    // it again by id.
                    DataManager.getInstance().getDeviceConfig().put(id, device);
				}
                needToSetPushVideo = false;

			}else if (localName.equals("Source")) {
				String sourceId = attributes.getValue("id");
				DataManager.getInstance().getDeviceConfig().get(id).setSourceId(sourceId);
				DataManager.getInstance().getDeviceConfig().get(id).setDeviceId(attributes.getValue("deviceid"));
				
				// A matching Mobile UUID read earlier under CMS or BKS left this flag set, so the
				// push source is registered now that its id is known.
				if (needToSetPushVideo) {
					Source source = new Source();
					source.setId(sourceId);
					source.isPushVideoRegistration = 3;
					DataManager.getInstance().getSourceConfig().put(sourceId, source);
				}

			}else if (localName.equals("OutputValue")) {
				isOutputValue = true;

			}else if (isOutputValue && localName.equals("Option")) {
				// The Value attribute is stored as "%" plus JUtil's hex form of its ASCII bytes,
				// keyed by Status. A missing or non-numeric Status throws, which ends the parse
				// with a false result.
				String outputValue = attributes.getValue("Value");
				int status = Integer.valueOf(attributes.getValue("Status"));

				try {
					DataManager.getInstance().getDeviceConfig().get(id).setOutputValue(status, "%" + JUtil.Byte2Hex(outputValue.getBytes("US-ASCII")));
				} catch (UnsupportedEncodingException e) {

					DataManager.getInstance().getDeviceConfig().get(id).setOutputValue(status, String.valueOf(status));
				}
			}else if (localName.equals("PTZPresets")) {
				isPTZPresets = true;

			}else if (isPTZPresets && localName.equals("Preset")) {
				// Only an id made of digits is accepted. For example, "12" gives preset 12, while
				// a missing id or "12a" skips the preset without an error.
				String presetIdStr = attributes.getValue("id");
				if (presetIdStr == null ||
							presetIdStr.equals("'") ||								
									!Pattern.compile("[0-9]+").matcher(presetIdStr).matches()) {
					return;
				}

				Preset preset = new Preset();
				preset.id = Integer.parseInt(presetIdStr);
				preset.Name = attributes.getValue("Name");

				preset.Token = attributes.getValue("token");

		        DataManager.getInstance().getDeviceConfig().get(id).addPTZPreset(preset);
			}else if (localName.equals("PTZTours")) {
				isPTZTours = true;

			}else if (isPTZTours && localName.equals("PTZTour")) {
				// Tour ids are kept as strings, unlike preset ids.
				Device.Tour tour = new Device.Tour();
				tour.id = attributes.getValue("id");
				tour.Name = attributes.getValue("Name");

                DataManager.getInstance().getDeviceConfig().get(id).addPresetTour(tour);
			}else if (localName.equals("PTZ")) {
				isPTZ = true;

			}else if (isPTZ && localName.equals("PTZDescribe")) {
				isPTZDescribe = true;
			}else if(isPTZDescribe && localName.equals("PanSpeedRange")){
                // Speed ranges are stored as text and are only parsed into numbers when PTZ
                // closes.
                DataManager.getInstance().getDeviceConfig().get(id).setPanSpeedRange_Max(attributes.getValue("max"));
                DataManager.getInstance().getDeviceConfig().get(id).setPanSpeedRange_Min(attributes.getValue("min"));
					}else if(isPTZDescribe && localName.equals("TiltSpeedRange")){
                DataManager.getInstance().getDeviceConfig().get(id).setTiltSpeedRange_Max(attributes.getValue("max"));
                DataManager.getInstance().getDeviceConfig().get(id).setTiltSpeedRange_Min(attributes.getValue("min"));
			}else if (isPTZ && localName.equals("DefaultSpeed")) {
                DataManager.getInstance().getDeviceConfig().get(id).setDefaultPanSpeed(attributes.getValue("pan"));
                DataManager.getInstance().getDeviceConfig().get(id).setDefaultTiltSpeed(attributes.getValue("tilt"));

			}else if (localName.equals("Motion")) {
				isMotion = true;
				// Each Motion gets a new enable map, which is stored and cleared when it closes.
				motionEnableList = new HashMap<String, Boolean>();

			}else if (localName.equals("IVSConfig")) {
				isIVS = true;

			}else if (localName.equals("IVS")) {
				// Clearing the points means an IVS entry without its own VertexList is not saved
				// using the previous entry's points.
				ivsIndex = "";
				ivsEvent = "";
				ivsPoints = null;

			}else if(localName.equals("Product")){
                DataManager.getInstance().getDeviceConfig().get(id).setCompanyName(attributes.getValue("CompanyName"));
                
			}else if(localName.equals("StreamMode")){
				// When the view attribute is present, preTag becomes an empty string rather than
				// null. No end-tag branch matches that, so the element's text is not applied and
				// the attribute wins. The comparisons ignore case, and any unlisted view gives
				// SINGLE.
				String view = attributes.getValue("view");
				
				if (view != null) {
					preTag = "";
                    if (view.toUpperCase().equals("QUAD")) {
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.QUAD);
                    }else if (view.toUpperCase().equals("DUAL")) {
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.DUAL);
                    }else if (view.toUpperCase().equals("TRIPLE")) {
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.TRIPLE);
                    }else if (view.toUpperCase().equals("5")) {
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.FIVE);
                    }else if (view.toUpperCase().equals("4VGA")
								|| view.toUpperCase().equals("6VGA")) {
						is4or6VGA = true;
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
						DataManager.getInstance().getDeviceConfig().get(id).setPTZEnable(false);
					}else{										
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
                    }
				}
			}else if (localName.equals("DIOConfig")) {
						// A new DI/DO map is made only if no IOConfiguration has been read for
						// this device. A PortType element also creates the map if it is missing.
						isDIOConfig = true;
				
				//If no IOConfiguration tag
				if (IOConfiguration == null) {
					DIOConfig = new HashMap<String, ArrayList<Byte>>();
					DIOConfig.put("DI", new ArrayList<Byte>());
					DIOConfig.put("DO", new ArrayList<Byte>());
					
				}
			}
			else if(localName.equals("DefaultLive"))
			{
				// The type attribute counts only when UnitType or MediaType has already set the
				// media type to OldONVIF or Standard. If the media type is still null, it stays
				// null.
				if ((mediaType == MediaType.OldONVIF || mediaType == MediaType.Standard) && attributes.getValue("type") != null)
				{
					mediaType = MediaType.NewONVIF;
				}
				
				// An OldONVIF device gets a single made-up profile named "Profile0", which also
				// becomes the default live stream. Text inside DefaultLive is not applied for
				// OldONVIF.
				if (mediaType == MediaType.OldONVIF) {
					profile = new Device.Profile();
					profile.Token = "Profile0";
					profile.Name = "Profile0";
					
					profiles = new ArrayList<Device.Profile>();
					profiles.add(profile);
					
					DataManager.getInstance().getDeviceConfig().get(id).setDefaultLive("Profile0");
					DataManager.getInstance().getDeviceConfig().get(id).setProfiles(profiles);
					profile = null;
					profiles = null;
				}
			}else if (mediaType == MediaType.NewONVIF && localName.equals("Profiles")) 
			{				
				// The profile list is gathered only for NewONVIF. Each Profile takes its token
				// from the attribute and its name from its text when it closes.
				profiles = new ArrayList<Device.Profile>();
			}else if (mediaType == MediaType.NewONVIF && localName.equals("Profile")) 
			{
				profile = new Device.Profile();
				profile.Token = attributes.getValue("token");
			}else if (isDIOConfig && localName.equals("Naming")) {
				isDIOConfigNaming = true;
			}else if (isDIOConfigNaming && localName.equals("DO")) {
				isDIOConfigDO = true;
			}
			
			//IO Configuration
			else if (localName.equals("IOConfiguration")) {
				// Every IOConfiguration starts with an empty token map, empty DI and DO lists and
				// a fallback counter of zero.
				DataManager.getInstance().getDeviceConfig().get(id).setONFIVToken(new HashMap<Integer, String>());
				IOConfiguration = new HashMap<String, ArrayList<Byte>>();				
				IOConfiguration.put("DI", new ArrayList<Byte>());
				IOConfiguration.put("DO", new ArrayList<Byte>());
				OnvifDOIndex = 0;
				isIOConfiguration = true;
				
			}
			else if (localName.equals("Input") && isIOConfiguration) {
				String inputValue = attributes.getValue("id");
				if (inputValue != null) {
					// Input ids are parsed as a Java byte. A non-numeric id, or one outside -128
					// to 127, throws and ends the parse.
					IOConfiguration.get("DI").add(Byte.valueOf(inputValue));
				}
			}
			else if (localName.equals("Output") && isIOConfiguration) {
				// A numeric output id is both the DO number and the token key. If parsing fails,
				// the next fallback index is used. For example, ids "1", "x", "2" give DO [1, 0,
				// 2] and token keys 1, 0 and 2.
				String outputId = attributes.getValue("id");
				String outputToken = attributes.getValue("token");
				if (id != null) {
					try {
						
						IOConfiguration.get("DO").add(Byte.valueOf(outputId));
						DataManager.getInstance().getDeviceConfig().get(id).getONFIVToken().put(Integer.valueOf(outputId), outputToken);
						
					} catch (Exception e) {
						IOConfiguration.get("DO").add(Byte.valueOf(String.valueOf(OnvifDOIndex)));
						DataManager.getInstance().getDeviceConfig().get(id).getONFIVToken().put(OnvifDOIndex, outputToken);
						OnvifDOIndex++;
					} 
				}		
			}
			else if (localName.equals("TrackingToPTZConfig")) {
				// This flag stops a Name inside TrackingToPTZConfig from renaming the device.
				isTrackingToPTZConfig = true;				
			}				
		}

		/**
		 * A closing container commits or clears its section state. Any other element falls through
		 * to the preTag branch, which applies the leaf text to the device.
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			
			if (localName.equals("Device")) {
				DevicePermission listData;			
				String cameraSourceID;
					listData= DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission();

				// A device with no permission object, or one that allows neither live view nor
				// playback, is removed from the map.
				if (listData == null || 
							(listData != null && !listData.getLive() && !listData.getPlayback()))
				{					
					DataManager.getInstance().getDeviceConfig().remove(id);
				}
				else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS 
						|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) 
				{
					// On CMS and BKS a device is kept only if it has a non-empty source id. Only
					// then are its motion and IVS lists attached.
					cameraSourceID = DataManager.getInstance().getDeviceConfig().get(id).getSourceId();
					if (cameraSourceID != null && !cameraSourceID.equals(""))
					{						
							DataManager.getInstance().getDeviceConfig().get(id).setMotionList(motionList);
						    DataManager.getInstance().getDeviceConfig().get(id).setIVSList(IVSList);
							
							// Manual GPS with neither latitude nor longitude set is turned off.
							if (DataManager.getInstance().getDeviceConfig().get(id).getGPSEnable() &&
									DataManager.getInstance().getDeviceConfig().get(id).getGPSMode() == GPSAttribute.GPSMode.Manual &&
									DataManager.getInstance().getDeviceConfig().get(id).getLatitude() == null &&
									DataManager.getInstance().getDeviceConfig().get(id).getLongitude() == null) 
							{								
									DataManager.getInstance().getDeviceConfig().get(id).setGPSEnable(false);
							}						
					}
					else
					{
						
						DataManager.getInstance().getDeviceConfig().remove(id);
					}
					
				}else
				{
						// AXIS motion coordinates are scaled to the stream resolution
						if (DataManager.getInstance().getDeviceConfig().get(id).getCompanyName() != null
								&& DataManager.getInstance().getDeviceConfig().get(id).getCompanyName().equals("AXIS"))
						{
							// Each coordinate is divided by 10000 and multiplied by the
							// resolution. For example, x = 5000 with a width of 640 gives 5000 /
							// 10000 * 640 = 320. The resolution comes from the last AXIS
							// Resolution1 read.
							for (int i = 0; i < motionList.size(); i++) {
								ArrayList<Point> motionRegion = motionList.get(i);
								for (int j = 0; j < motionRegion.size(); j++) {
									motionRegion.get(j).x = motionRegion.get(j).x / 10000 * resolutionWidth;
									motionRegion.get(j).y = motionRegion.get(j).y / 10000 * resolutionHeight;
								}
							}
						}
						
						
							DataManager.getInstance().getDeviceConfig().get(id).setMotionList(motionList);
						    DataManager.getInstance().getDeviceConfig().get(id).setIVSList(IVSList);
							
							if (DataManager.getInstance().getDeviceConfig().get(id).getGPSEnable() &&
									DataManager.getInstance().getDeviceConfig().get(id).getGPSMode() == GPSAttribute.GPSMode.Manual &&
									DataManager.getInstance().getDeviceConfig().get(id).getLatitude() == null &&
									DataManager.getInstance().getDeviceConfig().get(id).getLongitude() == null) 
							{								
									DataManager.getInstance().getDeviceConfig().get(id).setGPSEnable(false);
							}
				}
			}else if (localName.equals("OutputValue")) {
				isOutputValue = false;
                
			}else if (localName.equals("PTZPresets")) {
				isPTZPresets = false;
                
			}else if (localName.equals("PTZTours")) {
				isPTZTours = false;

			}else if (localName.equals("PTZ")) {
				isPTZ = false;
                
				// The pan range is split into ten speed steps, and the default speed becomes a
				// 0-based step index. For example, with min 1, max 100 and default 35, each step
				// is (100 - 1 + 1) / 10 = 10, so the index is ceil(3.5) - 1 = 3. Non-numeric text
				// throws.
				Device device = DataManager.getInstance().getDeviceConfig().get(id);
				if (device.getPanSpeedRange_Max() != null && 
						device.getPanSpeedRange_Min() != null && 
						device.getDefaultPanSpeed() != null) {
													
					Double maxRange = Double.valueOf(device.getPanSpeedRange_Max());
					Double minRange = Double.valueOf(device.getPanSpeedRange_Min());
					Double valPerSpeed = (maxRange - minRange + 1) / 10;					
					int idx = (int)Math.ceil(Double.valueOf(device.getDefaultPanSpeed()) / valPerSpeed) - 1;
					device.setDefaultSpeedIndex(idx);
				}
			}else if (localName.equals("PTZDescribe")) {
				isPTZDescribe = false;

			}else if (localName.equals("Motion")) {
				isMotion = false;
                DataManager.getInstance().getDeviceConfig().get(id).setMotionEnableList(motionEnableList);
				motionEnableList = null;

			}else if (localName.equals("MotionEnable")) {
				// Only "0x01" keeps motion enabled. An empty MotionEnable leaves the switch as it
				// was.
				if (value != null && !value.equals("0x01")) {
					isMotionEnable = false;
				}

			}else if (localName.equals("IVSConfig")) {
				isIVS = false;

			}

//IO Configuration			
	else if (localName.equals("IOConfiguration")) {
					// An empty token map is replaced by null, so readers can treat null as meaning
					// no output tokens.
					if(IOConfiguration != null){
                        DataManager.getInstance().getDeviceConfig().get(id).setDIOConfig(IOConfiguration);
					}
					if (DataManager.getInstance().getDeviceConfig().get(id).getONFIVToken().size() == 0) {
						 DataManager.getInstance().getDeviceConfig().get(id).setONFIVToken(null);
					}					
					isIOConfiguration = false;
			}
			else if (localName.equals("DIOConfig")) {				
				// DIOConfig is stored only when no IOConfiguration was read. It is then set to
				// null so a later IOConfiguration-free section starts fresh.
				if (IOConfiguration == null){
                    DataManager.getInstance().getDeviceConfig().get(id).setDIOConfig(DIOConfig);
				}
				DIOConfig = null;
				isDIOConfig = false;
			}	
			else if (mediaType == MediaType.NewONVIF && localName.equals("Profile")) 
			{
				// value holds the text read since the last start tag, so for a Profile containing
				// only text it is the profile name.
				profile.Name = value;
				profiles.add(profile);
				profile = null;
			}
			else if (mediaType == MediaType.NewONVIF && localName.equals("Profiles")) 
			{
                DataManager.getInstance().getDeviceConfig().get(id).setProfiles(profiles);
				profiles = null;
			}
			else if (isDIOConfigNaming && localName.equals("DO")) {
				isDIOConfigDO = false;
			}
			else if (isDIOConfig && localName.equals("Naming")) {
				isDIOConfigNaming = false;
			}
			else if (localName.equals("TrackingToPTZConfig")) {
				isTrackingToPTZConfig = false;				
			}

			
//=============End of IO Configuration======================			
			
            else if(localName.equals("Devices")){
                Device device;
                // Unnamed devices are removed through the iterator so the loop over the key set
                // can continue.
                Set<String> set = DataManager.getInstance().getDeviceConfig().keySet();
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    device = DataManager.getInstance().getDeviceConfig().get(key);

                    if(device.getName()== null || device.getName().equals("")){
                        iter.remove();
                        DataManager.getInstance().getDeviceConfig().remove(key);
                    }
                }
            }
            else if (isIVS && localName.equals("IVS")) {
				// An IVS entry with no readable VertexList is not stored.
				if (ivsPoints != null) {
					// The key is "<event> <index>". An ALG value that is not recognised gives an
					// empty event, so the key starts with a space. The points are whatever
					// VertexList this entry read last.
					String eventName = ivsEvent + " " + ivsIndex;
					IVSList.put(eventName, ivsPoints);
				}



			}else if(preTag != null){
				// A Name nested in PTZ, DIOConfig or TrackingToPTZConfig does not become the
				// device name.
				if (!isPTZ &&		
							!isDIOConfig &&
									!isTrackingToPTZConfig && preTag.equals("Name"))
				{
					DataManager.getInstance().getDeviceConfig().get(id).setName(value);
				}else if (preTag.equals("Resolution1") && 
						"AXIS".equals(DataManager.getInstance().getDeviceConfig().get(id).getCompanyName())) {
					if (value != null) {
						// "640x480" gives a width of 640 and a height of 480. If the text contains
						// "N", the first character is skipped, so "N720x480" gives 720 by 480. The
						// named formats map to fixed sizes, and any other value leaves the
						// previous size.
						if (value.contains("x")) {
							int index = this.value.indexOf("x");
							
							if (value.contains("N")) {
								resolutionWidth = Float.valueOf(this.value.substring(1, index));
							}else{
								resolutionWidth = Float.valueOf(this.value.substring(0, index));
							}
							
							resolutionHeight = Float.valueOf(this.value.substring(index + 1));
						}else if (value.equals("sub-QCIF")) {
							resolutionWidth = 128;
							resolutionHeight = 96;
						}else if (value.equals("QCIF")) {
							resolutionWidth = 176;
							resolutionHeight = 144;
						}else if (value.equals("CIF")) {
							resolutionWidth = 352;
							resolutionHeight = 288;
						}else if (value.equals("4CIF")) {
							resolutionWidth = 704;
							resolutionHeight = 576;
						}else if (value.equals("16CIF")) {
							resolutionWidth = 1408;
							resolutionHeight = 1152;
						}
					}
				}else if (preTag.equals("Input") && !isIOConfiguration) {
					// Outside IOConfiguration, Input and Output hold port counts, and an empty
					// element stores 0.
					if (value != null) {
                        DataManager.getInstance().getDeviceConfig().get(id).setInput(Integer.valueOf(value));
					}else{
                        DataManager.getInstance().getDeviceConfig().get(id).setInput(0);
					}											
					
				}else if (preTag.equals("Output") && !isIOConfiguration) {
					if (value != null) {
                        DataManager.getInstance().getDeviceConfig().get(id).setOutput(Integer.valueOf(value));
					}else{
                        DataManager.getInstance().getDeviceConfig().get(id).setOutput(0);
					}						
				}else if (isPTZ && preTag.equals("Enable")) {
					// PTZ is turned on only for the text "1" when the stream mode is not 4VGA or
					// 6VGA. Non-numeric text throws.
					if (value != null && Integer.valueOf(value) == 1 && !is4or6VGA) {
                        DataManager.getInstance().getDeviceConfig().get(id).setPTZEnable(true);
					}else{
                        DataManager.getInstance().getDeviceConfig().get(id).setPTZEnable(false);
					}
				}else if (isPTZ && preTag.equals("HomeSupported") && mediaType !=MediaType.Standard) {
					if (value != null && value.equals("true")) {
						Preset preset = new Preset();
                        preset.id = 0;
                        preset.Name = "Home";

                        preset.Token = "ONVIF-HOME";
						
                        DataManager.getInstance().getDeviceConfig().get(id).addPTZPreset(preset, 0);
					}
				}else if (isMotion && preTag.equals("Enable10")) {
					ArrayList<Point> pointList = new ArrayList<Point>();
					motionList.add(pointList);
					if (value != null && !value.equals("undefined")) {
						String region = preTag.replace("Enable", "");
						if (value.equals("1") && isMotionEnable) {
							motionEnableList.put(region, true);
						}else{
							motionEnableList.put(region, false);
						}
					}
				}else if (isMotion && preTag.contains("Enable")) {	
					if (value != null && !value.equals("undefined")) {
						// The region key is the tag without "Enable", so "Enable3" becomes "3".
						String region = preTag.replace("Enable", "");
						if (value.equals("1") && isMotionEnable) {
							motionEnableList.put(region, true);
						}else{
							motionEnableList.put(region, false);
						}
					}
				}else if (isMotion && preTag.contains("VertexList")) {	
					if (value != null && !value.equals("undefined")) {
						// The first region in an empty list is preceded by an empty entry, so
						// region 1's points land at position 1.
						if (preTag.equals("VertexList1") && motionList.size() == 0) {
							ArrayList<Point> pointList = new ArrayList<Point>();
							motionList.add(pointList);
						}	
						if (!preTag.equals("VertexList10")) {
							// The text is read as x,y pairs. For example, "10,20,30,40" gives
							// (10,20) and (30,40). An odd count of numbers throws when reading the
							// missing y.
							String[] pointsStr = value.split(",");
							ArrayList<Point> pointList = new ArrayList<Point>();
							for (int i = 0; i < pointsStr.length; i += 2) {
								Point point = new Point();
								point.x = Float.valueOf(pointsStr[i]);
								point.y = Float.valueOf(pointsStr[i + 1]);
								pointList.add(point);
							}
							motionList.add(pointList);
						}
					}
				}else if (isMotion && preTag.contains("Left")) {
					// Left starts a new rectangle with every side set to -1 and adds the same
					// leading placeholder as VertexList1.
					if (preTag.equals("Left1") && motionList.size() == 0) {
						ArrayList<Point> pointList = new ArrayList<Point>();
						motionList.add(pointList);
					}
					
					motionRect = new MotionRect();
					motionRect.left = -1;
					motionRect.top = -1;
					motionRect.right = -1;
					motionRect.bottom = -1;
					if (value != null) {
						motionRect.left = Float.valueOf(value);
					}
				}else if (isMotion && preTag.contains("Top")) {	
					if (motionRect != null && value != null) {
						motionRect.top = Float.valueOf(value);
					}	
				}else if (isMotion && preTag.contains("Right")) {	
					if (motionRect != null && value != null) {
						motionRect.right = Float.valueOf(value);
					}	
				}else if (isMotion && preTag.contains("Bottom")) {	
					if (motionRect != null && value != null) {
						motionRect.bottom = Float.valueOf(value);
						ArrayList<Point> pointList = new ArrayList<Point>();
						// The corners go clockwise from top-left. For example, left 10, top 20,
						// right 50, bottom 60 gives (10,20), (50,20), (50,60), (10,60). If any
						// side is still -1, an empty list is added instead, which keeps the region
						// count.
						if (motionRect.left != -1 &&
								motionRect.top != -1 &&
									motionRect.right != -1 &&
										motionRect.bottom != -1) {
							
							Point point = new Point();
							point.x = motionRect.left;
							point.y = motionRect.top;
							pointList.add(point);
							
							point = new Point();
							point.x = motionRect.right;
							point.y = motionRect.top;
							pointList.add(point);
							
							point = new Point();
							point.x = motionRect.right;
							point.y = motionRect.bottom;
							pointList.add(point);
							
							point = new Point();
							point.x = motionRect.left;
							point.y = motionRect.bottom;
							pointList.add(point);
						}
						motionList.add(pointList);
						motionRect = null;
					}	
				}		
				
				else if (isIVS && preTag.equals("Index")) {		
					if (value != null) {
						ivsIndex = value;
					}					
				}else if (isIVS && preTag.equals("ALG")) {	
					if (value != null) {
						// An ALG name that getIVSEvent does not recognise gives an empty event
						// string.
						ivsEvent = getIVSEvent(value);
					}
				}else if (isIVS && preTag.contains("VertexList")) {	
					if (value != null && !value.equals("undefined")) {
						String[] pointsStr = value.split(",");
						// Each IVS VertexList replaces the previous points instead of adding to
						// them.
						ivsPoints = new ArrayList<Point>();
						for (int i = 0; i < pointsStr.length; i += 2) {
							Point point = new Point();
							point.x = Float.valueOf(pointsStr[i]);
							point.y = Float.valueOf(pointsStr[i + 1]);
							ivsPoints.add(point);
						}
					}
				}				
				else if (preTag.equals("StreamMode")) {
					// The text form matches case-sensitively and has no "5" option, unlike the
					// view attribute. Any other text gives SINGLE.
					if (value != null && value.equals("QUAD")) {
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.QUAD);
					}else if (value != null && value.equals("DUAL")) {
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.DUAL);
					}else if (value != null && value.equals("TRIPLE")) {
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.TRIPLE);
					}
					else if (value != null && 
							(value.equals("4VGA") || value.equals("6VGA"))) {
						is4or6VGA = true;
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
						DataManager.getInstance().getDeviceConfig().get(id).setPTZEnable(false);
					}
					else{						
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
					}
				}else if(preTag.equals("DefaultLive")){
					// An empty DefaultLive falls back to "Profile0" for ONVIF devices and to "1"
					// otherwise. With text, the value is trimmed and stored except for OldONVIF
					// and PUSH devices.
					if(value == null)
					{
						if (mediaType == MediaType.NewONVIF || mediaType == MediaType.OldONVIF) {
							DataManager.getInstance().getDeviceConfig().get(id).setDefaultLive("Profile0");
						}else{
							DataManager.getInstance().getDeviceConfig().get(id).setDefaultLive("1");
						}
					}
					else
					{					
						if (mediaType == null || mediaType == MediaType.NewONVIF || mediaType == MediaType.Standard) 
						{//ONVIF device doesn't support stream number, ignore it.
                            DataManager.getInstance().getDeviceConfig().get(id).setDefaultLive(value.trim());
						}
					}
				}else if(preTag.equals("EnlargedLive")){
					if (value != null) {
                        DataManager.getInstance().getDeviceConfig().get(id).setEnlargedLive(value.trim());
					}					
				}else if(preTag.equals("UnitType")){				
					
					
					// UnitType decides the media type only while it is undecided, and "Mobile" is
					// checked before "ONVIF". The raw text is stored in either case.
					if (mediaType == null && value != null) 
					{
						if (value.contains("Mobile")) 
						{
							mediaType = MediaType.PUSH;
						}
						else if (value.contains("ONVIF"))
						{
							mediaType = MediaType.OldONVIF;
						}
						else
						{
							mediaType = MediaType.Standard;
						}
					}
					else if (mediaType == null && value == null) 
					{					
						mediaType = MediaType.Standard;
					}
                    DataManager.getInstance().getDeviceConfig().get(id).setUnitType(value);
				}else if(preTag.equals("MediaType")){
					// "ONVIF" is checked before "PUSH", and anything else, including empty text,
					// counts as Standard.
					if (mediaType == null) {
						if(value != null && value.contains("ONVIF")){
							mediaType = MediaType.OldONVIF;
						}else if (value != null && value.contains("PUSH"))
						{
							mediaType = MediaType.PUSH;
						}else
						{
							mediaType = MediaType.Standard;
						}
					}	
                    DataManager.getInstance().getDeviceConfig().get(id).setMediaType(value);				
				}
//IO Configuration				
				else if (preTag.contains("PortType")) {
					if (DIOConfig == null) {
						DIOConfig = new HashMap<String, ArrayList<Byte>>();						
						DIOConfig.put("DI", new ArrayList<Byte>());
						DIOConfig.put("DO", new ArrayList<Byte>());
					}
					byte portIndex = Byte.valueOf(preTag.substring("PortType".length()));				
					if(value != null && value.contains("DI")){
						DIOConfig.get("DI").add(Byte.valueOf(portIndex));
					}
					if(value != null && value.contains("DO")){
						DIOConfig.get("DO").add(Byte.valueOf(portIndex));
					}
				}else if(preTag.equals("GPSEnable")){
					// GPS is enabled only by the exact text "1".
					if (value != null && value.equals("1")) {
						DataManager.getInstance().getDeviceConfig().get(id).setGPSEnable(true);
					}else{
						DataManager.getInstance().getDeviceConfig().get(id).setGPSEnable(false);
					}
				}else if(preTag.equals("GPSLatitude")){
					if (value != null) {
						DataManager.getInstance().getDeviceConfig().get(id).setLatitude(value);
					}
				}else if(preTag.equals("GPSLongitude")){
					if (value != null) {
						DataManager.getInstance().getDeviceConfig().get(id).setLongitude(value);

					}
				}else if (!isDIOConfigNaming && 
						preTag.equals("DI") &&
							IOConfiguration == null) {
					// The comma-separated DI ids are added to DIOConfig. This branch expects the
					// map to have been created by a DIOConfig start tag or an earlier PortType.
					if (value != null) {
						String[] diIdArray = value.split(",");
						for (int i = 0; i < diIdArray.length; i++) {
							DIOConfig.get("DI").add(Byte.valueOf(diIdArray[i]));
						}
					}						
				}else if (!isDIOConfigNaming && 
						preTag.equals("DO") &&
							IOConfiguration == null) {
					// Each DO list starts a new token map. Numeric ids map to themselves. A
					// non-numeric id falls back to its position, counting from 0 on NVR, CMS and
					// BKS and from 1 otherwise. For example, "a,b" gives 0 and 1 on NVR, or 1 and
					// 2 on other products.
					if (value != null) {
                        DataManager.getInstance().getDeviceConfig().get(id).setONFIVToken(new HashMap<Integer, String>());
						String[] doIdArray = value.split(",");
						for (int i = 0; i < doIdArray.length; i++) {
							try {
								DIOConfig.get("DO").add(Byte.valueOf(doIdArray[i]));
								DataManager.getInstance().getDeviceConfig().get(id).getONFIVToken().put(Integer.valueOf(doIdArray[i]), doIdArray[i]);
							} catch (Exception e) {
								if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NVR || 
										DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS|| 
										DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
									DIOConfig.get("DO").add(Byte.valueOf((byte)i));
									DataManager.getInstance().getDeviceConfig().get(id).getONFIVToken().put(i, doIdArray[i]);
								}else{
									DIOConfig.get("DO").add(Byte.valueOf((byte)(i + 1)));
									DataManager.getInstance().getDeviceConfig().get(id).getONFIVToken().put(i + 1, doIdArray[i]);
								}
							}		
						}
					}						
				}
//=============End of IO Configuration======================
				else if (preTag.equals("Mobile")) {
					// If the Mobile UUID equals this client's UUID, the device is marked for push
					// video. NVR marks the site list, and CMS or BKS mark the device's source, or
					// defer that to the Source tag when the id is not yet known.
					if (value != null) {
                        DataManager.getInstance().getDeviceConfig().get(id).setMoblieUUID(value);
						if (DataManager.getInstance().getUUID().equals(value)) {
							ProductInfo.ServerType type = DataManager.getInstance().getProductInfo().getProduct();
							if (type == ProductInfo.ServerType.NVR) {
                                DataManager.getInstance().getSitesListData().isPushVideoRegistration = 3;
                            }else if( type == ProductInfo.ServerType.CMS || type == ProductInfo.ServerType.BKS){
								String sourceId = DataManager.getInstance().getDevice(id).getSourceId();
								if (sourceId != null) {
									Source source = new Source();
									source.setId(sourceId);
									source.isPushVideoRegistration = 3;
									DataManager.getInstance().getSourceConfig().put(sourceId, source);
								}else{
									needToSetPushVideo = true;
								}
							}
                        }
                    }
				}else if (preTag.equals("DefaultDisplayMode")) {
					// Only the exact texts Event, Map and Camera are applied. Any other text
					// leaves the display mode unchanged.
					if(value != null){
						if(value.equals("Event")){
                            DataManager.getInstance().getDeviceConfig().get(id).setDefaultDisplayMode(DisplayMode.Event);
						}else if(value.equals("Map")){
                            DataManager.getInstance().getDeviceConfig().get(id).setDefaultDisplayMode(DisplayMode.Map);
						}else if(value.equals("Camera")){
                            DataManager.getInstance().getDeviceConfig().get(id).setDefaultDisplayMode(DisplayMode.Camera);
						}
					}
				}else if(preTag.equals("AudioOut")){
					if(value != null){
						// Any case of "true" counts as true, and any other text as false.
						if(value.toLowerCase().equals("true")){
                            DataManager.getInstance().getDeviceConfig().get(id).setSupportAudioOut(true);
						}else{
                            DataManager.getInstance().getDeviceConfig().get(id).setSupportAudioOut(false);
                        }
                    }
				}else if(preTag.equals("hasRFID")){
					if(value != null){
						if(value.toLowerCase().equals("true")){
                            DataManager.getInstance().getDeviceConfig().get(id).setSupportRFID(true);
                        }
                        else{
							DataManager.getInstance().getDeviceConfig().get(id).setSupportRFID(false);
                        }
                    }
                }
            }

			// Clearing preTag after every end tag stops a parent's closing tag from reusing its
			// child's text.
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Text is collected only inside an element whose start tag set preTag, so whitespace
			// between closed elements is ignored.
			if (preTag != null) {
				String content = new String(ch, start, length);
				if(value == null)
				{
					value = content;
				}else{
					value += content;
				}
			}
		}
		
		/**
		 * Returns the IVSEventTable constant for a known ALG name as a decimal string, or an empty
		 * string for any other name.
		 */
		private String getIVSEvent(String eventName)
		{
			String event = "";
			
			if (eventName.equals("LINE_CROSS"))
			{
				event = String.valueOf(IVSEventTable.REQ_LINE_CROSS_NOTIFICATIONS);
				
			}
			else if (eventName.equals("ENTER_AREA"))
			{
				event = String.valueOf(IVSEventTable.REQ_ENTER_AREA_NOTIFICATIONS);
			}
			else if (eventName.equals("MISSING_OBJ"))
			{
				event = String.valueOf(IVSEventTable.REQ_MISSING_OBJ_NOTIFICATIONS);
			}
			else if (eventName.equals("UNATTENDED_OBJ"))
			{
				event = String.valueOf(IVSEventTable.REQ_UNATTEND_OBJ_NOTIFICATIONS);
			}
			else if (eventName.equals("LOITERING"))
			{
				event = String.valueOf(IVSEventTable.REQ_ENTER_AREA_LOITER_NOTIFICATIONS);
			}
			else if (eventName.equals("FACE_DECT"))
			{
				event = String.valueOf(IVSEventTable.REQ_FACE_DETECT_NOTIFICATIONS);
			}
			else if (eventName.equals("TAMPER"))
			{
				event = String.valueOf(IVSEventTable.REQ_TAMPERING_NOTIFICATIONS);
			}
			else if (eventName.equals("FACE_COUNT"))
			{
				event = String.valueOf(IVSEventTable.REQ_FACE_COUNTING_NOTIFICATIONS);
			}
			else if (eventName.equals("OBJ_COUNTING"))
			{
				event = String.valueOf(IVSEventTable.REQ_OBJECT_COUNTING_NOTIFICATIONS);
			}
			
			return event;
		}
	}
	
	/**
	 * Each call builds a new handler that writes straight into DataManager. It returns false if
	 * any exception occurs, such as malformed XML or a number that fails to parse, and devices
	 * written before the failure stay in the map.
	 */
	public boolean parse(InputStream is) {
		boolean result = false;
		SAXParserFactory factory;
		SAXParser parser;
		try {
			factory = SAXParserFactory.newInstance();
			// Block external entities where the parser supports it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			parser = factory.newSAXParser();
			DeviceConfigHandler handler = new DeviceConfigHandler();
			parser.parse(is, handler);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return result;
	}
}
