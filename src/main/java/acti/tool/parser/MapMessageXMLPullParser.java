/*
 * Turns one XML live-message string into a list of LiveMessageEvent objects for map display. parse
 * walks the document with a pull parser and routes each start tag to SetAndCheckStartTag and each
 * end tag to EndTag. An Event start tag opens a new event, and the child tags that follow fill it
 * in. The Event end tag calls SetAndCheckData, which derives the event's keys and coordinates and
 * then appends the event to the list. All of this shares mutable instance fields (the current
 * event, the flags, the device type and the coordinates), so one parse must run at a time. Devices
 * named in the message are checked against the DataManager configuration, and events for unknown
 * devices are dropped.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.LiveMessageEvent;
import acti.data.struct.NetworkDIO;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Station;

import com.zendeza.data.CodeTable;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapMessageXMLPullParser {
	/**
	 * Formats the message's millisecond timestamp as wall-clock text in the JVM's default time
	 * zone; the result is copied into every event.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Result list for the current parse; it is replaced with a new list when START_DOCUMENT is
	 * seen, so a list returned earlier is not changed by a later parse.
	 */
	private ArrayList<LiveMessageEvent> EventList = new ArrayList<LiveMessageEvent>();	
	/**
	 * True between a Mark start tag and its end tag. While it is set, Event, Source and
	 * Latitude/Longitude tags enrich the event already open instead of starting a new one.
	 */
	private boolean bIsMark;
	/**
	 * Set while inside an Item element so that Device tags nested there do not overwrite the
	 * event's device id and type.
	 */
	private boolean bIsItem;
	/**
	 * Marks an Event nested inside a Mark, so that its end tag only clears this flag and does not
	 * finish the outer event.
	 */
	private boolean bIsEventInMark;
	/**
	 * True inside an AccessControl Member element; Number and Name tags there go to memberNum and
	 * memberName.
	 */
	private boolean bIsAccessMember;
	/**
	 * Taken from the Message tag's Time attribute and stamped onto each event opened later in the
	 * same message.
	 */
	private String Time;
	private long TimeInUTC;
	private String targetType;
	private String key;
	private String extendedkey;
	private LiveMessageEvent event;	
	/**
	 * Device category chosen for the current event from srctype, the event id or a Device tag. It
	 * decides which configuration lookup is used and how SetAndCheckData builds keys.
	 */
	private Element.StructType deviceType;
	/**
	 * Raw coordinate values and hemisphere letters from the current event's child tags. They are
	 * cleared when each event opens, so null means the tag was not seen.
	 */
	private Double latitude;
	private Double longitude;
	private String NorthOrSouth;
	private String EastOrWest;
	
	public MapMessageXMLPullParser() {
		
	}
	

	/**
	 * Synchronized because every step reads and writes the shared instance fields. A false result
	 * from SetAndCheckStartTag stops parsing at once and returns the events finished so far, so
	 * the current event and all later ones are lost. A rejection inside EndTag, by contrast, drops
	 * only that one event and parsing continues. Any exception returns null rather than a partial
	 * list.
	 */
	public synchronized ArrayList<LiveMessageEvent> parse(StringBuilder message  ) {
		
		try {
			XmlPullParserFactory pullParserFactory;
			
			pullParserFactory = XmlPullParserFactory.newInstance();
			// Namespace awareness is turned on, yet every attribute lookup passes a null
			// namespace, so only unprefixed attribute names are matched.
			pullParserFactory.setNamespaceAware(true);
			
			XmlPullParser parser = pullParserFactory.newPullParser();
			
			parser.setInput(new StringReader(message.toString()));
			
			
			// The first event reported is START_DOCUMENT, which resets EventList before any tag is
			// handled.
			int eventType = parser.getEventType();
			
			
			while (eventType != XmlPullParser.END_DOCUMENT){
				
				switch (eventType){
				
				case XmlPullParser.START_DOCUMENT:
					EventList = new ArrayList<LiveMessageEvent>();
					break;
				case XmlPullParser.START_TAG:
					// Stops the whole parse, not just the current event, when a start tag fails a
					// check.
					if(!SetAndCheckStartTag(parser)) return EventList;
					break;
				case XmlPullParser.END_TAG:
					EndTag(parser);
					break;
				}
				
				// When a handler has already consumed an element's text with nextText, the parser
				// is left on that element's END_TAG. This call moves past it, so EndTag never runs
				// for text-only elements.
				eventType = parser.next();
			}
					
		} catch (Exception e ){
			
			// The exception is only printed; the caller sees null and has no detail about the
			// failure.
			System.out.println(e.getMessage());
			return null;	
		}
		
		return EventList;
	}
	
	/**
	 * Key built by the last SetAndCheckData call, of the form "<type> <deviceId>" or "Item
	 * <deviceId> <itemId>". It is reset to "" on each call and reflects the last event checked,
	 * even when that event was rejected.
	 */
	public String getKey(){
		return key;
	}
	
	/**
	 * Parent device key that is set only when key names an item of an extended device; otherwise
	 * it holds "".
	 */
	public String getExtendedKey() {
		return extendedkey;
	}
	
	/**
	 * Handles one start tag according to its name and the Mark/Item/Member flags. It either opens
	 * and validates a new event or writes child values into the open one. Returns false to abort
	 * the parse when a device cannot be resolved, does not match the configuration, is filtered by
	 * code, or has an unknown GPS state; returns true otherwise.
	 */
	private boolean SetAndCheckStartTag (XmlPullParser parser){
		String TagName = parser.getName();
		
		String at = null;
		
		// A Message tag resets all nesting flags, so a new message never inherits Mark, Item or
		// Member state.
		if (TagName.equals("Message")) { 	
			
			at = parser.getAttributeValue(null, "Time");
			
			if (at != null) {
				
				// The dot is removed and zeros are appended up to 13 digits to reach milliseconds.
				// For example, "1.5" becomes "15" and then "1500000000000"; a value that already
				// has 13 or more digits is left unchanged.
				at = at.replace(".", "");
				
				// pad to millisecond precision
				while (at.length() < 13 ){
					at = at + "0";
				}
				
				// Long.valueOf throws on non-digit text; the exception ends the parse through the
				// catch in parse, which returns null.
				TimeInUTC = Long.valueOf(at).longValue();			
				Time = sdf.format(TimeInUTC);
			}
			
			// Clears the nesting flags for the new message.
			bIsMark = false;
			bIsItem = false;
			bIsEventInMark = false;
			bIsAccessMember = false;

		} else if (TagName.equals("Event") && bIsMark == false) {		
			
			// Every string field starts as "" so that the later equals and contains checks can run
			// without null tests.
			event = new LiveMessageEvent();
			event.Time = Time;
			event.TimeInUTC= TimeInUTC;
			
			event.eventKey = "";
			event.subItemName = "";
			event.identify = "";
			event.memberName = "";
			event.memberNum = "";
			event.interFace = "";
			event.sender = "";
			event.isMyNotification = false;//not belonging to client by default
			
			// Coordinates belong to one event only and must not carry over from the previous event
			// in the message.
			latitude = null;
			longitude = null;
			NorthOrSouth = null;
			EastOrWest = null;
			
			String identity = parser.getAttributeValue(null, "id");
			String uid = parser.getAttributeValue(null, "uid");
			String port = parser.getAttributeValue(null, "port");
			String active = parser.getAttributeValue(null, "active");
			String value = parser.getAttributeValue(null, "value");
			String io = parser.getAttributeValue(null, "io");
			String code = parser.getAttributeValue(null, "code");
			String src = parser.getAttributeValue(null, "src");
			String itemId = parser.getAttributeValue(null, "itemid");
			String channel = parser.getAttributeValue(null, "channel");
			String srctype = parser.getAttributeValue(null, "srctype");
			String type = parser.getAttributeValue(null, "type");
			
			
			// On a CMS server, a Notification whose src names a single Source (no comma) aborts
			// the parse before any other processing.
			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
				
				if(identity.equals("Notification") &&(src != null && src.contains("Source") && !src.contains(","))){
					return false;
				}
			}
			
			if (identity == null){
				event.id = "";
			}else{
				event.id = identity;
			}
			
			//source or device
			if (src == null) {
				
				if (channel == null) {
					event.deviceId = "";
				} else {
					event.deviceId = channel;
				}
			} else {
				
				// "Source:" and "Device:" are both 7 characters long, so the prefix is cut off at
				// that offset. For example, "Source:12" gives deviceId and sourceId "12", while
				// "Source:3,12" keeps deviceId "3,12" and leaves sourceId unset.
				if (src.contains("Source:")) { 
					
					src = src.substring(src.indexOf("Source:") + 7);
					
					if (!src.contains(",")) {
						event.sourceId = src;
					}
					
				} else if (src.contains("Device:")) {
					
					src = src.substring(src.indexOf("Device:") + 7);
				}
				event.deviceId = src;
			}
			
			//get source type
			if (srctype != null && !srctype.equals("") && !srctype.equals("Null")) {
				
				// srctype may be a name or a digit; "Camera"/"2" map to Device,
				// "ExtendedDevice"/"3" to ExtendedDevice, "POS"/"4" to POS and "Source"/"1" to
				// Source. Any other value leaves deviceType as it was.
				if (srctype.equals("Camera") || srctype.equals("2")) { 
					
					deviceType = Element.StructType.Device;
				} else if (srctype.equals("ExtendedDevice") || srctype.equals("3")) {
					
					deviceType = Element.StructType.ExtendedDevice;
				} else if (srctype.equals("POS") || srctype.equals("4")) {
					
					deviceType = Element.StructType.POS;
				} else if (srctype.equals("Source") || srctype.equals("1")) {
					
					deviceType = Element.StructType.Source;
				}
				
			} else {
				// With no srctype, the category is inferred from the event id. Source is chosen
				// only for the listed system-level ids, and only when a sourceId was taken from
				// src; any other id falls back to Device.
				if (identity.equals("NETWORKDIO") ||
					identity.equals("DOOR") ||
					identity.equals("AccessControl") ||
					identity.equals("PARK")) { 
					
					deviceType = Element.StructType.ExtendedDevice;
				} else if (identity.equals("POS")) {
						
						deviceType = Element.StructType.POS;
				} else if (event.sourceId != null && (identity.toLowerCase().equals("gps") ||
						identity.toLowerCase().equals("diskfull") ||
						identity.toLowerCase().equals("diskavailable") ||
						identity.toLowerCase().equals("nodisk") ||
						identity.toLowerCase().equals("system") ||
						identity.toLowerCase().equals("scheduleservicestart") ||
						identity.toLowerCase().equals("scheduleservicestop") ||
						identity.toLowerCase().equals("networkloss") ||
						identity.toLowerCase().equals("networkrecovery")) 
						) {
					
					deviceType = Element.StructType.Source;
				} else {
					
					deviceType = Element.StructType.Device;
				}
			}

			// A comma-separated id is resolved through DataManager using the key
			// "<deviceType>,<id>", for example "Device,3,12". If no mapping exists, the parse is
			// aborted.
			if (event.deviceId.contains(",")) {
				
				event.deviceId = DataManager.getInstance().getDeviceIdToID(deviceType.toString() + "," + event.deviceId);
				
				if (event.deviceId == null){

					return false;	
				}
			}
			
			// Check that the device or id exists in the configuration.
			if (!identity.equals("Notification")) {
				
				// Each category is looked up in its own configuration. A missing configuration or
				// a missing entry aborts the parse. Notification events skip this check.
				if (deviceType.equals(Element.StructType.Source)) { 
					
					if (DataManager.getInstance().getSourceConfig() == null || 
							DataManager.getInstance().getSource(event.deviceId) == null) {
						
						return false;	
					}
					
				} else if (deviceType.equals(Element.StructType.Device)) {
					
					if (DataManager.getInstance().getDeviceConfig() == null || 
							DataManager.getInstance().getDevice(event.deviceId) == null) {
						
						return false;	
					}
					
				} else if (deviceType.equals(Element.StructType.ExtendedDevice)) {
					
					if (DataManager.getInstance().getExtendedDeviceConfig() == null || 
						DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId) == null) {

						return false;	
					}
					
					if (identity.equals("NETWORKDIO") && 
						DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() 
							!= ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
						
						return false;	
					}
					
					if ((identity.equals("DOOR") || identity.equals("AccessControl")) && 
						DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() 
							!= ExtendedDevice.ExtendedDeviceType.Door) {
						
						return false;
					}
					
					if (identity.equals("PARK") && 
						DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() 
							!= ExtendedDevice.ExtendedDeviceType.Park) {
						
						return false;	
					}
					
					// Status events from extended devices with codes 1004 or 1005 are filtered
					// here by aborting the parse.
					if ("Status".equals(type)) {
														
						if ("1004".equals(code) ||
							"1005".equals(code)) {
							
							return false;
						} 
					}					
					
				} else if (deviceType.equals(Element.StructType.POS)) {
					
					if (DataManager.getInstance().getPOSConfig() == null || 
							DataManager.getInstance().getPOSConfig().get(event.deviceId) == null) {
						
						return false;	
					}
				}
			}

			//get uid
			if (uid == null){
				
				event.uid = "";
			}else{
				
				event.uid = uid;
			}
			
			//get port
			if (port == null) {

				event.port = "";
			} else {

				event.port = port;
			}
			
			//get active
			if (active == null) {
				
				event.active = "";
			} else {
				
				event.active = active.toLowerCase();
			}
			
			//get value
			if (value == null) {
				
				event.value ="";
			} else {
				
				event.value = value.toLowerCase();
			}	
			
			//get code
			if (code == null) {
				
				event.code = "";
			} else {

				event.code = code;
			}
						
			//get itemID
			if (itemId == null) {
				
				event.itemId = "";
			} else {
				
				event.itemId = itemId;
			}

			//io string
			if (io == null) {
				
				event.io = "";
			} else {
				
				// The io attribute is only turned into DI/DO for a configured NetworkDIO device;
				// for any other device it is stored as "".
				ExtendedDevice extended = deviceType == Element.StructType.ExtendedDevice ? DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId) : null;
				NetworkDIO device = extended instanceof NetworkDIO ? (NetworkDIO)extended : null;
				
				if (device != null) {
					
					// For output, the DO item mapped to the event's port replaces itemId; for
					// input, the DI item does. If no item is mapped to the port, itemId keeps the
					// itemid attribute.
					if (io.equals("output")) {
																		
						event.io = Item.ItemType.DO.toString();
						if (device.getDOPortToItem().get(event.port) != null) {
							
							event.itemId = device.getDOPortToItem().get(event.port).getId();
						}	
						
					} else if (io.equals("input")) {
						
						event.io = Item.ItemType.DI.toString();
						
						if (device.getDIPortToItem().get(event.port) != null) {
							
							event.itemId = device.getDIPortToItem().get(event.port).getId();
						}
					} else {
											
						event.io = io;
					}
					
				} else {
					
					event.io = "";
				}
			}
			
			// Motion and DI ids get the port appended before the code-table lookup. For example,
			// id "Motion" with port "2" is looked up as "Motion2"; an id that already contains the
			// port is left as it is.
			String notificationId = event.id;
			
			if (!event.port.equals("") && event.id.indexOf(event.port) == -1 && (event.id.equals("Motion") || event.id.equals("DI"))) {
				
				notificationId = notificationId + event.port;
			}
			
			// The event name comes from CodeTable using the id, code, port, active state and
			// resolved io, so io must be resolved first.
			event.eventName = CodeTable.getInstance().getNotificationInfo(notificationId, event.code, event.port, event.active, event.io);

			// A NETWORKDIO event with a resolved io and a code from 2 to 5 aborts the parse.
			if (identity.equals("NETWORKDIO") && !event.io.equals("") && 
					(event.code.equals("2") || event.code.equals("3") || event.code.equals("4") || event.code.equals("5"))) {
				
				return false;
			}
			
		} else if (TagName.equals("Event") && bIsMark == true) {
			
			// An Event inside a Mark does not create a new event; it overwrites itemId, deviceId
			// and deviceType of the event that is already open.
			bIsEventInMark = true;
			
			// The same src, srctype and configuration rules as for a top-level Event apply here,
			// except that "gps" is not in the Source id list, so a GPS id without srctype resolves
			// to Device.
			String identity = parser.getAttributeValue(null, "id");
			String src = parser.getAttributeValue(null, "src");			
			String srctype = parser.getAttributeValue(null, "srctype");
			String itemId = parser.getAttributeValue(null, "itemid");
			
			//get itemID
			if (itemId == null) {
				
				event.itemId = "";
			} else {
				
				event.itemId = itemId;
			}
			
			if (src != null) {
				
				if (src.contains("Source:")) { 
					
					src = src.substring(src.indexOf("Source:") + 7);
					
					if (!src.contains(",")) {						
						event.sourceId = src;
					}
					
				} else if (src.contains("Device:")) {
					
					src = src.substring(src.indexOf("Device:") + 7);
				}
				event.deviceId = src;
			} else {
				
				event.deviceId = "";
			}

			//get source type
			if (srctype != null && !srctype.equals("") && !srctype.equals("Null")) {
				
				if (srctype.equals("Camera") || srctype.equals("2")) { 
					
					deviceType = Element.StructType.Device;
				} else if (srctype.equals("ExtendedDevice") || srctype.equals("3")) { 
					
					deviceType = Element.StructType.ExtendedDevice;
				} else if (srctype.equals("POS") || srctype.equals("4")) { 
					
					deviceType = Element.StructType.POS;
				} else if (srctype.equals("Source") || srctype.equals("1")) {
					
					deviceType = Element.StructType.Source;
				}
			} else {
				
				if (identity.equals("NETWORKDIO") ||
						identity.equals("DOOR") ||
						identity.equals("AccessControl") ||
						identity.equals("PARK")) { 
					
					deviceType = Element.StructType.ExtendedDevice;
				} else if (identity.equals("POS")) {
						
					deviceType = Element.StructType.POS;
				} else if (event.sourceId != null && (identity.toLowerCase().equals("diskfull") ||
						identity.toLowerCase().equals("diskavailable") ||
						identity.toLowerCase().equals("nodisk") ||
						identity.toLowerCase().equals("system") ||
						identity.toLowerCase().equals("scheduleservicestart") ||
						identity.toLowerCase().equals("scheduleservicestop") ||
						identity.toLowerCase().equals("networkloss") ||
						identity.toLowerCase().equals("networkrecovery")) 
						) {
					
					deviceType = Element.StructType.Source;
				} else {
					
					deviceType = Element.StructType.Device;
				}
			}
			
			if (event.deviceId.contains(",")) {
				
				event.deviceId = DataManager.getInstance().getDeviceIdToID(deviceType.toString() + "," + event.deviceId);
				
				if (event.deviceId == null){
					
					return false;	
				}
			}
			
			// Failing any of these lookups aborts the whole parse, just as for a top-level Event.
			if (deviceType.equals(Element.StructType.Source)) {
				
				if (DataManager.getInstance().getSourceConfig() == null && 
						DataManager.getInstance().getSource(event.deviceId) == null) {
					
					return false;	
				}				
			} else if (deviceType.equals(Element.StructType.Device)) {
				
				if (DataManager.getInstance().getDeviceConfig() == null || 
						DataManager.getInstance().getDevice(event.deviceId) == null) {
				
					return false;
				}
			} else if (deviceType.equals(Element.StructType.ExtendedDevice)) {
				
				if (DataManager.getInstance().getExtendedDeviceConfig() == null || 
						DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId) == null) {
					
					return false;	
				}
				
				if (identity.equals("NETWORKDIO") && DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
					
					return false;	
				}
				
				if ((identity.equals("DOOR") || identity.equals("AccessControl")) && DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.Door) {
					
					return false;	
				}
				
				if (identity.equals("PARK") && DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.Park) {
					
					return false;	
				}
				
			} else if (deviceType.equals(Element.StructType.POS)) {
				
				if (DataManager.getInstance().getPOSConfig() == null || 
						DataManager.getInstance().getPOSConfig().get(event.deviceId) == null) {
					
					return false;	
				}
			}
			
		} else if (TagName.equals("Source") && bIsMark == true) {
			
			String identity = parser.getAttributeValue(null, "id");
			String type = parser.getAttributeValue(null, "type");
			
			// Inside a Mark, a Source tag sets sourceId unless its type is "user" in any letter
			// case.
			if(identity != null){
				if((type == null) || (type != null && !type.toLowerCase().equals("user"))){
					event.sourceId = identity;
				}
			}
			
		} else if (TagName.equals("Source") && bIsMark == false) {
			
			String identity = parser.getAttributeValue(null, "id");
			
			// Outside a Mark, the Source id is kept as the sender only for Notification and
			// UserAlarm events; SetAndCheckData later copies it into identify.
			if (identity != null && (event.id.contains("Notification") 
					|| event.id.contains("UserAlarm"))) {
				
				event.sender = identity;
			}
			
		} else if (TagName.equals("Sender") && bIsMark == false) {
			
			String identity = parser.getAttributeValue(null, "id");
			
			if (identity != null && (event.id.contains("Notification") 
					|| event.id.contains("UserAlarm"))) {
				
				event.sender = identity;
			}
			
		} else if (TagName.equals("Target") && Element.StructType.Topic.toString().equals(parser.getAttributeValue(null, "type"))) {
			
			// This branch is reached only for Target tags whose type is Topic. The event is
			// flagged as the client's own when its uid is in the topic list. Other Target tags
			// fall through to the later Target branch.
			String type = parser.getAttributeValue(null, "type");
			String uid = parser.getAttributeValue(null, "uid");
			
			if (type != null) {

				if (type.equals(Element.StructType.Topic.toString())) {
					
					if (uid != null) {
						
						if (DataManager.getInstance().getSitesListData().topicList != null) {
							
							if (DataManager.getInstance().getSitesListData().topicList.get(uid) != null) {
								
								event.isMyNotification = true;
							} 
						}
					}
				}
				targetType = type;
			}
		} else if (TagName.equals("Device") && 
				bIsItem == false) {
			
			// Outside an Item, a Device tag replaces the device id and sets deviceType from type.
			// A type other than Camera, ExtendedDevice or POS leaves deviceType unchanged, and
			// nothing is set unless both id and type are present.
			String id = parser.getAttributeValue(null, "id");
			String type = parser.getAttributeValue(null, "type");
			String itemId = parser.getAttributeValue(null, "itemid");
			
			if (id != null && type != null) {
				
				event.deviceId = id;
				
				if (type.equals("Camera")) {
					
					deviceType = Element.StructType.Device;
				} else if (type.equals("ExtendedDevice")) {
					
					deviceType = Element.StructType.ExtendedDevice;
				} else if (type.equals("POS")) {
					
					deviceType = Element.StructType.POS;
				}
			}
			
			if (itemId != null) {
				
				event.itemId = itemId;
			}
			
		} else if (TagName.equals("Item")) {
			
			// The flag stays set until the matching Item end tag, which blocks nested Device tags;
			// any id attribute replaces itemId.
			bIsItem = true;
			String id = parser.getAttributeValue(null, "id");
						
			if (id != null) {
				
				event.itemId = id;
			}
			
		} else if (TagName.equals("LicensePlateNumber")) {
			
			String confidence = parser.getAttributeValue(null, "confidence");
			
			if (confidence != null) {
				
				// Confidence is cut at the decimal point, so "87.6" becomes "87".
				if ( confidence.indexOf(".") != -1 )
					confidence = confidence.substring(0, confidence.indexOf("."));
			} else {
				
				confidence = "";
			}
			
			// nextText consumes the element's text and its end tag; if it fails, "" is returned
			// instead.
			String plateNumber = getNextText(parser);
			
			// Only code 52 with both values present builds the identifier, for example "ABC123
			// (87%)".
			if (event.code.equals("52") && !confidence.equals("") && !plateNumber.equals("")) {
				
				event.identify = plateNumber + " " + "(" + confidence + "%)";
			}
			
		} else if (TagName.equals("Station") || TagName.equals("StationID")) {
			
			event.stationId = getNextText(parser);
			
		} else if (TagName.equals("Number") && event.id.equals("PARK")) {
			
			event.identify = getNextText(parser);
			
		} else if (TagName.equals("CashierID") && event.id.equals("POS")) {
			
			event.cashierID = getNextText(parser);
			
		} else if (TagName.equals("InvoiceNumber") && event.id.equals("POS")) {
			
			event.invoiceNumber = getNextText(parser);
		
		} else if (TagName.equals("PositionState") && event.id.equals("GPS")) {
			
			String status = getNextText(parser);
			// "A" and "V" are the only accepted GPS states; any other text aborts the parse.
			if (status.equals("A")) {
				
				event.GPSStatus = true;
			} else if (status.equals("V")) {
				
				event.GPSStatus = false;
			} else {
				
				return false;	
			}
		} else if (TagName.equals("NorthOrSouth") && event.id.equals("GPS")) {
			
			NorthOrSouth = getNextText(parser);
		} else if (TagName.equals("EastOrWest") && event.id.equals("GPS")) {
			
			EastOrWest = getNextText(parser);
		} else if (TagName.equals("Latitude")) {
			
			String data = getNextText(parser);
			// An empty coordinate is read as 0. For Notification events it is kept only inside a
			// Mark; a zero value later causes SetAndCheckData to reject a Notification that has no
			// device.
			if (data.equals("")) {
				
				data = "0";
			}
			
			if (event.id.equals("Notification")) {
				
				if (bIsMark) {
					
					latitude = Double.valueOf(data);
				}
			} else {
				
				latitude = Double.valueOf(data);
			}
			
		} else if (TagName.equals("Longitude")) {
			
			String data = getNextText(parser);
			if (data.equals(""))
				data = "0";
			
			if (event.id.equals("Notification")) {
				
				if (bIsMark) {
					
					longitude = Double.valueOf(data);
				}
			} else {
				
				longitude = Double.valueOf(data);
			}
		} else if (TagName.equals("Target")) {
			
			targetType = parser.getAttributeValue(null, "type");
			// UserGroup targets match when the element text is a key in the user-group map; User
			// targets match when the text equals the stored user id. Either match sets
			// isMyNotification.
			if (Element.StructType.UserGroup.toString().equals(targetType)) {
				
				if (DataManager.getInstance().getSitesListData().userGroupID != null) {
					
					if (DataManager.getInstance().getSitesListData().userGroupID.get(getNextText(parser)) != null) {
						
						event.isMyNotification = true;
					} 
				}
				
			} else if (Element.StructType.User.toString().equals(targetType)) {
				
				if (DataManager.getInstance().getSitesListData().userID != null) {
					
					if (getNextText(parser).equals(DataManager.getInstance().getSitesListData().userID)) {
						
						event.isMyNotification = true;
					} 
				}
			}
			
		} else if (TagName.equals("SN") && event.id.equals("RFIDDetection")) {
			
			event.identify = getNextText(parser);
		
		} else if (TagName.equals("IDNumber") && event.id.equals("AccessControl")) {
			
			event.identify = getNextText(parser);
		} else if (TagName.equals("Interface") && event.id.equals("AccessControl")) {
			
			event.interFace = getNextText(parser);
		} else if (TagName.equals("Member") && event.id.equals("AccessControl")) {
			
			// Starts Member context; the Number and Name tags that follow are stored as the
			// member's fields until the Member end tag.
			bIsAccessMember = true;
		} else if (TagName.equals("Number") && bIsAccessMember) {
			
			event.memberNum = getNextText(parser);
		} else if (TagName.equals("Name") && bIsAccessMember) {
			
			event.memberName = getNextText(parser);
		} else if (TagName.equals("CardNumber") && event.id.equals("AccessControl")) {
			
			event.cardNumber = getNextText(parser);
		} else if (TagName.equals("Mark") && bIsEventInMark == false) {
			
			// A Mark is opened only when no mark-nested Event is active.
			bIsMark = true;
		}
		
		return true;
	}	
	
	/**
	 * Wraps nextText so that a failed read gives "" rather than throwing; after a failure the
	 * parser position is whatever nextText left it at.
	 */
	private String getNextText(XmlPullParser parser) {
		
		try {
			
			return parser.nextText();
		} catch (XmlPullParserException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Handles end tags. It clears the nesting flags, and at the end of a top-level Event it
	 * filters and completes the event and appends it to EventList.
	 */
	private void EndTag (XmlPullParser parser) {
		
		String TagName = parser.getName();
		
		// A mark-nested Event's end tag must not finish the outer event, which is still open until
		// its own end tag.
		if (TagName.equals("Event") && bIsEventInMark) {
			
			bIsEventInMark = false;
			
		} else if (TagName.equals("Event") && bIsMark == false) {
			
			//filter Networkdio available status
			if (event.id.contains("NETWORKDIO") && event.itemId.equals("") && (event.code.equals("101") || event.code.equals("102"))) {
									
				// A NETWORKDIO event with code 101 or 102 and no item is skipped. Only this event
				// is dropped, and parsing continues.
				return;
			}		
			
			// A false result from SetAndCheckData drops only this event.
			if (!SetAndCheckData()) {
				
				return;
			}

			// The list receives the same event object that later child tags would modify; a new
			// Event tag creates a fresh object, so earlier entries are not changed.
			EventList.add(event);
			
		} else if (TagName.equals("Mark") && bIsEventInMark == false) {
			
			// Leaving the Mark sends Source, Event and coordinate tags back to top-level handling.
			bIsMark = false;
		} else if (TagName.equals("Item")) {
			
			bIsItem = false;
		} else if (TagName.equals("Member")) {
			
			bIsAccessMember = false;
		}
	}
	
	/**
	 * Derives key, extendedkey, eventKey (used for the icon), subItemName, identify and the LatLng
	 * from the completed event, choosing a branch by which string the event id contains. Branches
	 * are tested in order, so an id matching several is handled by the first. Returns false to
	 * drop the event; an id that matches no branch is kept with empty keys.
	 */
	private boolean SetAndCheckData() {
		
		// Both keys are reset first so that getKey and getExtendedKey never report values from an
		// earlier event.
		key = "";
		extendedkey = "";
		
		String id = event.id;
				
		if (id.contains("GPS")){
			
			// A GPS event tied to an item is keyed to the item; otherwise it is keyed to its
			// device category.
			if (!event.itemId.equals("")) {
				
				key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
			} else {
				
				key = deviceType + " " + event.deviceId;
			}
			
			//for icon 
			event.eventKey = event.id;
			
			//for latitude & longitude 
			if (event.code.equals("101")) {
				
				// Code 101 carries NMEA ddmm.mmmm values that need conversion; other codes, or 101
				// without both coordinates, fall through to the decimal-degree handling below.
				if (latitude != null && longitude != null) {
					
					double[] va = changeNMEAToWGS84(new double[]{(double)latitude, (double)longitude}, NorthOrSouth, EastOrWest);
					event.lng = new LatLng(va[0], va[1]);
					
					return true;
				}
			}
			
			if (latitude != null && longitude != null) {
			
				// Decimal-degree values are made negative for the S or W hemispheres unless they
				// already are. For example, latitude 25.0 with "S" becomes -25.0.
				if (NorthOrSouth != null && NorthOrSouth.equals("S")) {
					
					if ( latitude > 0 ) {
						
						latitude *= -1;
					}
				}
				
				if (EastOrWest != null && EastOrWest.equals("W")) {
					
					if ( longitude > 0 ) {
						
						longitude *= -1;
					}
				}
				
				event.lng = new LatLng((double)latitude, (double)longitude);
			}
		} else if (id.contains("NetworkStatus") || id.contains("NetworkLoss") || id.contains("NetworkRecovery")) {
			
			if (deviceType == Element.StructType.Source) {
			
				key = Element.StructType.Source.toString() + " " + event.deviceId;
			} else {
				
				key = Element.StructType.Device.toString() + " " + event.deviceId;
			}
			
			//for icon 
			event.eventKey = event.id;
		} else if (id.contains("RecordStatus")) {
			
			key = Element.StructType.Device.toString() + " " + event.deviceId;
			
			String[] data = null;
			
			// The status is read from active or, failing that, from value. For example, "1,0,0"
			// splits into three parts; "1" then gives "on" and "0" gives "off".
			if (event.active.contains(",")) {
				
				data = event.active.split(",");
			} else if (event.value.contains(",")) {
				
				data = event.value.split(",");
			}
			
			// At least three parts and a first part of "1" or "0" are required. The event is then
			// renamed NetworkStatus; otherwise it is dropped.
			if(data != null && data.length > 2) {
				
				event.id = "NetworkStatus";
				event.eventKey = event.id;
				
				if (data[0].equals("1")) {
					
					event.active = "on";
					return true;
				} else if (data[0].equals("0")) {
					
					event.active = "off";
					return true;
				}
			}
			return false;
		
		} else if (id.contains("Motion" + event.port) || id.equals("DI" + event.port) || (event.port.equals("") && id.startsWith("DI")) ||
				id.contains("PIR") || id.contains("AudioIn") || id.contains("AudioStatus") ||
				id.contains("VideoStatus") || id.contains("VideoRecovery") || id.contains("VideoLoss") || id.contains("VideoAnalytic") || id.contains("RFIDDetection")) {
			
			key = Element.StructType.Device.toString() + " " + event.deviceId;
			
			//for icon
			if (id.contains("Motion" + event.port) || id.equals("DI" + event.port) || (event.port.equals("") && id.startsWith("DI"))) {
				
				// The icon key is the event name with every "On" and "Off" removed. For example,
				// "Motion1On" becomes "Motion1".
				event.eventKey = event.eventName.replace("On", "").replace("Off", "");
			} else if (id.contains("VideoAnalytic")) {
				
				// Only the listed analytic codes are kept; the code itself becomes the icon key.
				if (!event.code.equals("42") &&
					!event.code.equals("43") &&
					!event.code.equals("47") &&
					!event.code.equals("48") &&
					!event.code.equals("44") && 
					!event.code.equals("41") &&
					!event.code.equals("50") &&
					!event.code.equals("55") &&
					!event.code.equals("57") &&
					!event.code.equals("52") &&
					!event.code.equals("62") &&
					!event.code.equals("63") &&
					!event.code.equals("64")) {
				
					return false;
				}
				
				event.eventKey = event.code;
				
			} else if (id.contains("RFIDDetection")) {
				
				event.eventKey = event.eventName;
			} else {
				
				if (id.equals("AudioStatus")) {
					
					event.eventKey = "AudioIn";
				} else {
					
					event.eventKey = event.id;
				}
			}
			
		} else if (id.contains("NETWORKDIO")) {
			
			// Codes other than 101 and 102 are keyed to the whole device. Item-level codes are
			// keyed to the item, with the device as extendedkey.
			if (!event.code.equals("101") && !event.code.equals("102")) {
				
				key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
			} else if (!event.itemId.equals("")) {
					
				key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
				extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
				
				// The cast expects a NetworkDIO entry. For an event whose id is exactly
				// NETWORKDIO, the start-tag checks have already confirmed that type.
				NetworkDIO device = (NetworkDIO)DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
				
				if (device.getItem(event.itemId) != null) {
										
					event.subItemName = device.getItem(event.itemId).getName();
				} else {
					
					event.subItemName = "";
				}
				
				event.eventKey = key;
			}
			
		} else if (id.contains("PARK")) {
			
			// The station id comes first in subItemName and the item name is appended after a
			// space. For example, station "S1" and item "Gate" give "S1 Gate"; without a station
			// the text starts with "null"-free "" only if stationId was set.
			if (event.stationId != null) {
				
				event.subItemName = event.stationId;
			}
			
			if (!event.itemId.equals("")) {
				
				key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
				extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
				
				Park device = (Park)DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
				
				if (device.getItem(event.itemId) != null) {
					
					event.subItemName = event.subItemName + " " + device.getItem(event.itemId).getName(); 
				}
				
			} else {
				
				key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
			}
			
			// Park and Door icon keys combine the device or item key with the event name so that
			// each state gets its own key.
			event.eventKey = key + " " + event.eventName;
						
		} else if (id.contains("DOOR")) {
			
			if (!event.itemId.equals("")) {
				
				key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
				extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
				
				Door device = (Door)DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
				
				if (device.getItem(event.itemId) != null) {
					
					event.subItemName = device.getItem(event.itemId).getName(); 
				}
				
			} else {
				
				key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
				
				// With no item, a non-empty interface is shown as "Interface <n>".
				if (!event.interFace.equals("")) {

					event.subItemName = "Interface " + event.interFace;
				}
			}
			
			event.eventKey = key + " " + event.eventName;
		} else if (id.contains("AccessControl")) {
			
			// AccessControl events are keyed as Door items or devices when tied to an extended
			// device, and as a plain Device otherwise. Any other category leaves key empty.
			if (deviceType == Element.StructType.ExtendedDevice) {
				
				if (!event.itemId.equals("")) {
					
					key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
					extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
					
					Door device = (Door)DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
					
					if (device.getItem(event.itemId) != null) {
						
						event.subItemName = device.getItem(event.itemId).getName(); 
					}
					
				} else {
					
					key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
					
					if (!event.interFace.equals("")) {

						event.subItemName = "Interface " + event.interFace;
					}
				}
				
				event.eventKey = key + " " + event.eventName;
				
			} else if (deviceType == Element.StructType.Device) {
				
				key = Element.StructType.Device.toString() + " " + event.deviceId;
				
				event.eventKey = event.eventName;
			}
			
		} else if (id.contains("POS")) {
			
			key = Element.StructType.POS + " " + event.deviceId;
			
			event.eventKey = key + " " + event.eventName;
			
			// identify starts from the station id, or "" when there is none. The cashier id is
			// appended for the listed codes, and otherwise the invoice number, separated by a
			// space.
			if (event.stationId != null) {
				
				event.identify = event.stationId;
			}
			
			if (event.cashierID != null && (event.code.equals("1108") || 
					event.code.equals("1109") ||
					event.code.equals("1202") ||
					event.code.equals("1351") ||
					event.code.equals("1352"))) {
				
				event.identify = event.identify + " " + event.cashierID;
			} else if (event.invoiceNumber != null && !event.invoiceNumber.equals("")) {
				
				event.identify = event.identify + " " + event.invoiceNumber;
			}
			
		} else if (id.contains("Notification")) {
			
			// Notifications from a Source are keyed by sourceId, and their icon key uses the uid.
			if (deviceType == Element.StructType.Source) {
				
				event.eventKey = Element.StructType.Notification.toString() + " " + event.uid;
				
				event.identify = event.sender;
				
				key = Element.StructType.Source.toString() + " " + event.sourceId;
				
			} else {
				
				// A Notification with a device is keyed by its category. One with no device must
				// carry non-zero coordinates and is placed on the map by uid.
				if (!event.deviceId.equals("")) {
					
					event.eventKey = Element.StructType.Notification.toString() + " " + event.uid;
					
					event.identify = event.sender;
					
					if (deviceType == Element.StructType.Device) {
						
						key = Element.StructType.Device.toString() + " " + event.deviceId;
					} else if (deviceType == Element.StructType.ExtendedDevice) {
						
						// Item-level notifications resolve the item name from the device's own
						// type. An unrecognised type or an unconfigured device drops the event.
						if (event.itemId == null || event.itemId.equals("")) {

							key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
							
						} else {
							
							key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
							extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
							
							ExtendedDevice device = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
							
							if (device != null) {
								
								if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
									
									NetworkDIO dio = (NetworkDIO)device;
									
									if (dio.getItem(event.itemId) != null) {
										
										event.subItemName = dio.getItem(event.itemId).getName();
									} else {
										
										event.subItemName = "";
									}
								} else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
									
									Park park = (Park)device;
									
									if (park.getItem(event.itemId) != null) {
										
										// The cast expects items of a Park to be Station objects;
										// subItemName is the station id followed by the item name.
										event.subItemName = ((Station)park.getItem(event.itemId)).getStationID() + " " + park.getItem(event.itemId).getName();
									} else {
										
										event.subItemName = "";
									}
								} else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
									
									Door door = (Door)device;
									
									if (door.getItem(event.itemId) != null) {
										
										event.subItemName = door.getItem(event.itemId).getName();
									} else {
										
										event.subItemName = "";
									}
								} else {
									
									return false;
								}
							} else {
								
								return false;
							}
						}
						
					} else if (deviceType == Element.StructType.POS) {
						
						key = Element.StructType.POS.toString() + " " + event.deviceId;
					} else {
						
						return false;
					}
					
				} else {
					
					// Both coordinates must be present and non-zero; an empty tag earlier became
					// 0, so it drops the event here.
					if (latitude != null && longitude != null) {
						
						if (latitude == 0 || longitude == 0) {
							
							return false;
						}
						
						event.lng = new LatLng((double)latitude, (double)longitude);
					} else {
						
						return false;
					}
					
					key = Element.StructType.Notification.toString() + " " + event.uid;
					event.eventKey = Element.StructType.Notification.toString();
				}
			}
		} else if (id.contains("PushVideo")) {
			
			// PushVideo and UserAlarm events keep coordinates as given, with no hemisphere
			// handling.
			key = Element.StructType.Device + " " + event.deviceId;
			event.eventKey = Element.StructType.Device.toString();
			
			if (latitude != null && longitude != null) {
				
				event.lng = new LatLng((double)latitude, (double)longitude);
			}
			
		} else if (id.contains("UserAlarm")) {
			
			key = Element.StructType.UserAlarm + " " + event.uid;
			event.eventKey = Element.StructType.UserAlarm.toString();
			
			if (latitude != null && longitude != null) {
				
				event.lng = new LatLng((double)latitude, (double)longitude);
			}
			
		} else if (deviceType == Element.StructType.Source && (id.contains("DiskAvailable") ||
			id.contains("DiskFull") ||
			id.contains("NoDisk") ||
			id.contains("DiskSmartBad") ||
			id.contains("DiskUnknowFileSystem") ||
			id.contains("DiskWriteFailure"))) {
			
					// The three disk-fault ids are merged into NoDisk, and the event name is
					// recomputed from CodeTable with the new id.
					if (id.contains("DiskSmartBad") ||
						id.contains("DiskUnknowFileSystem") ||
						id.contains("DiskWriteFailure")) {
						
						event.id = "NoDisk";
						event.eventName = CodeTable.getInstance().getNotificationInfo(event.id, event.code, event.port, event.active, event.io);
					}
					
					key = Element.StructType.Source.toString() + " " + event.deviceId;
					event.eventKey = event.id;
		}
		
		return true;			
	}
	
	// Converts NMEA ddmm.mmmm values into decimal degrees.
	private double[] changeNMEAToWGS84(double[] va, String NorthOrSouth, String EastOrWest) {

		// Splits each value into whole degrees and minutes. For example, 2503.5 / 100 = 25.035,
		// and 25 + 0.035 × 100 / 60 ≈ 25.0583 degrees.
		double[] value = new double[2];

		value[0] = va[0] / 100;
		value[0] = (int) value[0]
				+ (value[0] - ((int) value[0])) * 100.0 / 60.0;

		// The sign is set from the hemisphere letters: S negates the latitude and W negates the
		// longitude.
		if ("S".equals(NorthOrSouth)) {

			value[0] *= -1;
		}

		value[1] = va[1] / 100;
		value[1] = (int) value[1]
				+ (value[1] - ((int) value[1])) * 100.0 / 60.0;

		if ("W".equals(EastOrWest)) {

			value[1] *= -1;
		}
		
		return value;
	}

}
