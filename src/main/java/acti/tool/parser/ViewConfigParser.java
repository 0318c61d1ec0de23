/*
 * Reads a view-layout XML stream with a SAX handler and builds View objects, each holding Child
 * entries that wrap devices, extended devices, POS devices, maps, Google map panes and web
 * controllers looked up in DataManager. The handler starts from the views DataManager already
 * holds and, for each View element, reuses or creates a View. It collects that view's children in
 * the shared childList, then sorts them by sequence and stores the view when the element ends.
 * Nested tags are tracked with flags and preTag, which characters uses to route text to the
 * current view, map pane, web controller or last child. After parsing, views without children are
 * dropped and the map is handed back to DataManager.
 */
package acti.tool.parser;

import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Filter;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.View;
import acti.data.struct.WebController;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ViewConfigParser {

	/**
	 * Children of the View element being parsed. It is null until the first View start tag and is
	 * replaced at each one, so every child-bearing tag relies on an enclosing View.
	 */
	private ArrayList<Child> childList;
	/**
	 * Views keyed by id, taken from DataManager in startDocument so View elements with known ids
	 * update existing views rather than duplicate them.
	 */
	private HashMap<String, View> viewConfig;

	/**
	 * Returns true only when parsing and pruning finish without an exception. Any exception is
	 * printed and yields false, and setViews is then never reached.
	 */
	public boolean parse(InputStream isSourceConfig) {
		boolean bLoadSuccess = false;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			SourceConfigHandler handler = new SourceConfigHandler();
			parser.parse(isSourceConfig, handler);

			// Drops views whose child list is null or empty, for example a View holding only a
			// tracking GoogleMap whose target could not be resolved.
			Iterator<String> it = viewConfig.keySet().iterator();
			while (it.hasNext()) {
				String viewID = it.next();
				if (viewConfig.get(viewID).getChildList() == null || viewConfig.get(viewID).getChildList().size() == 0) {
					it.remove();
					viewConfig.remove(viewID);
				}
			}
			DataManager.getInstance().setViews(viewConfig);
			bLoadSuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bLoadSuccess;
	}

	private class SourceConfigHandler extends DefaultHandler {

		/**
		 * True between FilterTypes start and end. While it is set, View, Device, POS and other
		 * start tags are ignored, so nested tags named View or POS are read as filter flags in
		 * characters.
		 */
		private boolean mFilterTypesTag;
		private boolean mWebControllerTag;
		/**
		 * Six flags in the order Camera, NetworkDIO, CarPark, AccessControl, POS, View. LockTarget
		 * handling, FilterTypes and ChangeToGoogleMapOnView each replace it with a new array
		 * before use.
		 */
		private boolean[] typeFilter;
		/**
		 * Local name of the latest start tag; characters only acts while it is set.
		 */
		private String preTag;
		/**
		 * Zoom for panes built by ChangeToGoogleMapOnView. It is reset to "15" at each Device,
		 * ExtendedDevice and POSDevice start and overwritten by Zoom text read outside a
		 * GoogleMap.
		 */
		private String zoomLevel;
		/**
		 * Id of the current View; it prefixes every child key.
		 */
		private String id;
		/**
		 * "viewId,sequence" of the latest child-bearing tag, e.g. "3,2" for sequence 2 in view 3.
		 * It stays empty when that tag had no usable id, so later child-level text cannot match a
		 * previous child.
		 */
		private String key;
		private boolean mGoogleTag;
		/**
		 * Default event-alert flag for panes built by ChangeToGoogleMapOnView. EventAlert text
		 * outside a GoogleMap sets it, and it carries over to later views.
		 */
		private boolean EventAlert = true;
		private View view;
		/**
		 * Pane under construction between GoogleMap start and end, otherwise null. Its presence
		 * decides whether Zoom and EventAlert text go to the pane or to the handler defaults.
		 */
		private GoogleMapView googleMap;
		// The text of the map's Name element read so far; a new map keeps its default name until then.
		private String mapName;
		private WebController webController;

		// ===========================================================
		// Overridden methods
		// ===========================================================

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Loads the existing views before any element is seen, so the View branch can look ids
			// up.
			viewConfig = DataManager.getInstance().getViews();
		}

		// External entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("View") && !mFilterTypesTag) {
				id = attributes.getValue("id");
				// A known view keeps its name and type; only its layout is recomputed and its
				// children extended.
				if (viewConfig.containsKey(id)) {
					view = viewConfig.get(id);
				} else {
					view = new View();
					view.setId(id);
					view.setName(attributes.getValue("name"));
					view.setType(attributes.getValue("type"));
				}
				// Must run after view is chosen, since setLayoutproto writes to it.
				setLayoutproto(attributes.getValue("layoutproto"));

				childList = new ArrayList<Child>();
				mFilterTypesTag = false;
			} else if (localName.equals("Device") && !mFilterTypesTag) {
				// The key is cleared first, so a skipped tag cannot leave a previous child's key
				// matching later text.
				key = "";
				zoomLevel= "15";
				String structID = "0";
				if (attributes.getValue("id") != null) {
					structID = attributes.getValue("id");
				} 				
				// A missing id or "0" adds no child.
				if (!structID.equals("0")) {
					String sequence = attributes.getValue("sequence");
					key = id + "," + sequence;
					Device device = DataManager.getInstance()
							.getDevice(structID);
					if (device != null) {
						addChild(sequence, device, DisplayMode.Camera,
								DisplayMode.Camera);
						
						//Check at least 1 device can live view, then set CanSendToTVWall.
						if (view != null && !view.getCanSendToTVWall()) {
							// The view can be sent to the TV wall once any listed device grants
							// live view.
							if (device.getDevicePermission().getLive()) {
								view.setCanSendToTVWall(true);
							}
						}
					}
				}
			} else if (localName.equals("ExtendedDevice") && !mFilterTypesTag) {
				// Same id, sequence and key handling as Device, but looked up among extended
				// devices and optionally narrowed to one item by itemid.
				key = "";
				zoomLevel = "15";
				String structID = "0";
				if (attributes.getValue("id") != null) {
					structID = attributes.getValue("id");
				}
				if (!structID.equals("0")) {
					String sequence = attributes.getValue("sequence");
					key = id + "," + sequence;
					String itemID = attributes.getValue("itemid");
					String displayviewermode = attributes.getValue("displayviewermode");
					ExtendedDevice extDevice = DataManager.getInstance().getExtendedDeviceConfig().get(structID);
					DisplayMode displaymode = DisplayMode.Unknow;
					if (extDevice != null) {
						DisplayMode defaultDisplayMode = DisplayMode.Event;
						// In Map mode the device, or its item, is wrapped in a new tracking Google
						// map pane. An itemid that matches no item adds nothing.
						if(displayviewermode !=null && displayviewermode.equals("Map")){
							GoogleMapView googleMapView = null;
							if(itemID == null){
						        googleMapView = ChangeToGoogleMapOnView(extDevice);
							}else{
								Item item = extDevice.getItem(itemID);
								if(item != null){
							        googleMapView = ChangeToGoogleMapOnView(item);
								}
							}
							if(googleMapView != null){
								addChild(sequence, googleMapView, DisplayMode.Map,
										DisplayMode.Map);
								if (view != null && !view.getCanSendToTVWall()) {
									view.setCanSendToTVWall(true);
								}
							}
						}else{
							// Maps the attribute to the default mode; unknown or absent values
							// keep Event.
							if (displayviewermode != null) {
								if (displayviewermode.equals("Event")) {
									defaultDisplayMode = DisplayMode.Event;
								} else if (displayviewermode.equals("Map")) {
									defaultDisplayMode = DisplayMode.Map;
								} else if (displayviewermode.equals("Camera")) {
									defaultDisplayMode = DisplayMode.Camera;
								}
							}
							if(itemID == null){
								// Park devices open in Event mode; others open in Camera mode when
								// they have linked devices, else Event. For example, a NetworkDIO
								// with two linked cameras gives Camera.
								addChild(sequence, extDevice, (extDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) ? DisplayMode.Event : ((extDevice.getLinkedDevices().size()  > 0) ? DisplayMode.Camera : DisplayMode.Event), defaultDisplayMode);
							}else{
								Item item = extDevice.getItem(itemID);
								if(item != null){
									addChild(sequence, item, ((item.getLinkedDevices().size()  > 0) ? DisplayMode.Camera : DisplayMode.Event), defaultDisplayMode);
								}
							}
							//Check at least 1 device can live view, then set CanSendToTVWall.
							if (view != null && !view.getCanSendToTVWall()) {
								// Live permission on the extended device marks the view as
								// sendable to the TV wall.
								if (extDevice.getExtendedDevicePermission().Live) {
									view.setCanSendToTVWall(true);
								}
							}
						}
					}
				}
			} else if (localName.equals("POSDevice") && !mFilterTypesTag) {
				// Mirrors the ExtendedDevice branch for POS devices, where "POS" in
				// displayviewermode maps to Event.
				key = "";
				zoomLevel = "15";
				String structID = "0";
				if (attributes.getValue("id") != null) {
					structID = attributes.getValue("id");
				}
				if (!structID.equals("0")) {
					String sequence = attributes.getValue("sequence");
					key = id + "," + sequence;
					POS posDevice = DataManager.getInstance().getPOSConfig().get(structID);
					if (posDevice != null) {
						String displayviewermode = attributes.getValue("displayviewermode");
						DisplayMode displaymode = DisplayMode.Unknow;
						DisplayMode defaultDisplayMode = DisplayMode.Event;
						if (displayviewermode != null && displayviewermode.equals("Map")) {
							// No null check is needed here because ChangeToGoogleMapOnView always
							// returns a new pane.
							GoogleMapView googleMapView = ChangeToGoogleMapOnView(posDevice);
							addChild(sequence, googleMapView, DisplayMode.Map,
									DisplayMode.Map);
							if (view != null && !view.getCanSendToTVWall()) {
								view.setCanSendToTVWall(true);
							}
						} else {
							if (displayviewermode != null) {
								if (displayviewermode.equals("POS")) {
									defaultDisplayMode = DisplayMode.Event;
								} else if (displayviewermode.equals("Map")) {
									defaultDisplayMode = DisplayMode.Map;
								} else if (displayviewermode.equals("Camera")) {
									defaultDisplayMode = DisplayMode.Camera;
								}
							}
							// Camera when the POS device has linked devices, otherwise Event.
							addChild(sequence, posDevice, (posDevice.getLinkedDevices().size()  > 0) ? DisplayMode.Camera : DisplayMode.Event,
									defaultDisplayMode);
							//Check at least 1 device can live view, then set CanSendToTVWall.
							if (view != null && !view.getCanSendToTVWall()) {
								if (posDevice.getPOSPermission().Live) {
									view.setCanSendToTVWall(true);
								}
							}
						}
					}
				}
			} else if (localName.equals("Map") && !mFilterTypesTag) {
				// Unlike the device branches, zoomLevel is left unchanged here.
				key = "";
				String structID = "0";
				if (attributes.getValue("id") != null) {
					structID = attributes.getValue("id");
				} 
				if (!structID.equals("0")) {
					String sequence = attributes.getValue("sequence");
					key = id + "," + sequence;
					Map map = DataManager.getInstance().getMap(structID);
					if (map != null) {
						addChild(sequence, map, DisplayMode.Map, DisplayMode.Map);
						
						//Map can send to TVWall
						if (view != null && !view.getCanSendToTVWall()) {
							view.setCanSendToTVWall(true);
						}
					}
				}
			} else if (localName.equals("GoogleMap") && !mFilterTypesTag) {
				// The pane is filled in by later tags and text and only added to the view when
				// GoogleMap ends.
				key = "";
				googleMap = new GoogleMapView();
				String gmapsequence = attributes.getValue("sequence");
				googleMap.setSequence(gmapsequence);
				key = id + "," + gmapsequence;
				mGoogleTag = true;
			} else if (localName.equals("WebController") && !mFilterTypesTag) {
				key = "";
				webController = new WebController();
				String webcontrollersequence = attributes.getValue("sequence");
				webController.setSequence(webcontrollersequence);
				key = id + "," + webcontrollersequence;
				mWebControllerTag = true;
			} else if ((localName.equals("LockTarget") || localName.equals("TrackingTarget")) && !mFilterTypesTag && mGoogleTag) {
				String lockTargetType = attributes.getValue("type");
				String lockTargetItemID = attributes.getValue("itemid");
				String lockTagrgetID = null;
				if (attributes.getValue("id") != null) {
					lockTagrgetID = attributes.getValue("id");
				} 
				if(lockTargetType != null && lockTagrgetID != null){
					// All types start off and only the resolved target's type is turned on. A
					// Source target turns all six on.
					typeFilter = new boolean[] {  false, false, false, false, false, false }; 
					if(lockTargetType.equals("Camera")){
						googleMap.setTrackingTarget((Element)DataManager.getInstance().getDeviceConfig().get(lockTagrgetID));
						if(DataManager.getInstance().getDeviceConfig().get(lockTagrgetID) != null){
							typeFilter[0] = true;
						}
					}else if(lockTargetType.equals("POS")){
						POS posDevice = DataManager.getInstance().getPOSConfig().get(lockTagrgetID);
						googleMap.setTrackingTarget((Element)posDevice);
						if(posDevice != null){
							typeFilter[4] = true;
						}
					}else if(lockTargetType.equals("Source")){
						Source source = DataManager.getInstance().getSource(lockTagrgetID);
						googleMap.setTrackingTarget(source);
						if(source != null){
							typeFilter = new boolean[] {  true, true, true, true, true, true };
						}
					}else if(lockTargetType.equals("ExtendedDevice")){
						ExtendedDevice extDevice = DataManager.getInstance().getExtendedDeviceConfig().get(lockTagrgetID);
						googleMap.setTrackingTarget((Element)extDevice);
						if(extDevice != null){
							if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO){
								typeFilter[1] = true;
							}else if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.Park){
								typeFilter[2] = true;
							}else if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.Door){
								typeFilter[3] = true;
							}
						}
					}else if(lockTargetType.equals("ExtendedDeviceItem")){
						ExtendedDevice extDevice = DataManager.getInstance().getExtendedDeviceConfig().get(lockTagrgetID);
						if(lockTargetItemID != null && extDevice != null){
							googleMap.setTrackingTarget((Element)extDevice.getItem(lockTargetItemID));
							if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO){
								typeFilter[1] = true;
							}else if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.Park){
								typeFilter[2] = true;
							}else if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.Door){
								typeFilter[3] = true;
							}
						}
					}
					// Applied only if the pane has no filter yet, so an earlier FilterTypes block
					// keeps precedence. A FilterTypes end tag always overwrites it.
					if(googleMap.getTypeFilterCheck() == null){
						googleMap.setTypeFilterCheck(typeFilter);
					}
				}
			} else if (localName.equals("FilterTypes") && mGoogleTag) {
				// A filter block starts with every type enabled; nested Camera, NetworkDIO and
				// similar tags then set each flag.
				mFilterTypesTag = true;
				typeFilter = new boolean[] { true, true, true, true, true, true };
			}
			preTag = localName;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if (localName.equals("View") && !mFilterTypesTag) {
				// A manual-GPS view with neither coordinate has GPS turned off.
				if (view.getGPSEnable()) {
					if (view.getGPSMode() == GPSAttribute.GPSMode.Manual) {
						if (view.getLatitude() == null
								&& view.getLongitude() == null) {
							view.setGPSEnable(false);
						}
					}
				}
				// Sort element for sequence
				Sort.ElementSortBySequence(childList, 0, childList.size() - 1);
				view.addChildList(childList);
				viewConfig.put(id, view);
			} else if (localName.equals("GoogleMap") ) {
				if(googleMap != null){
					// A pane is added unless it is in tracking mode without a resolved target. A
					// dropped pane still clears the flags below.
					if(googleMap.getGoogleMapMode() != GoogleMapMode.Tracking
							|| (googleMap.getGoogleMapMode() == GoogleMapMode.Tracking 
							&& googleMap.getTrackingTarget() != null)){
						//For source of googlemap tracking target
						if (DataManager.getInstance().getProductInfo()
								.getProduct() == ProductInfo.ServerType.CMS
								&& googleMap.getTrackingTarget() != null
								&& googleMap.getTrackingTarget()
										.getStructType() != StructType.Source) {
							googleMap.setDisplayPage(1);
							googleMap.setDisplayTarget(googleMap
									.getTrackingTarget().getSourceId());
						}
						addChild(googleMap.getSequence(), googleMap, DisplayMode.Map,
								DisplayMode.Map);
						if (view != null && !view.getCanSendToTVWall()) {
							view.setCanSendToTVWall(true);
						}
					}
					mGoogleTag = false;
					googleMap = null;
				}
			} else if (localName.equals("WebController")) {
				// Web controllers are always added, with Unknow as their mode.
				addChild(webController.getSequence(), webController, DisplayMode.Unknow, DisplayMode.Unknow);

				if (view != null && !view.getCanSendToTVWall()) {
					view.setCanSendToTVWall(true);
				}

				mWebControllerTag = false;
				webController = null;
			} else if (localName.equals("FilterTypes")) {
				mFilterTypesTag = false;
				if (googleMap != null) {
					googleMap.setTypeFilterCheck(typeFilter);
				}
			}
			// Cleared after every end tag, so text between a closing tag and the next opening tag
			// is ignored. mapName also resets, so the next Name starts fresh.
			preTag = null;
			mapName = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			String data = null;
			if (preTag != null) {
				// SAX may split one element's text across several calls, which is why Name,
				// Latitude, Longitude and URL append chunks while other tags take each chunk
				// alone.
				data = new String(ch, start, length);
				// The Name handling for a GoogleMap comes before the web-controller Name branch,
				// so inside a GoogleMap the text always goes to the pane.
				if (preTag.equals("Name") && mGoogleTag) {
					if (data != null) {
						mapName = (mapName == null) ? data : mapName + data;
						googleMap.setName(mapName);
					}
				} else if (preTag.equals("EventAlert")) {
					// Only "1" enables alerts; any other text disables them, either on the open
					// pane or as the handler default.
					if (data != null && data.equals("1")) {
						if(googleMap != null ){
							googleMap.setEventAlert(true);	
						}else{
							EventAlert = true;
						}
					} else {
						if(googleMap != null){
							googleMap.setEventAlert(false);	
						}else{
							EventAlert = false;
						}
					}
				}else if (preTag.equals("Latitude") && mGoogleTag) {
					if (data != null && googleMap != null) {
						if (googleMap.getLatitude() == null) {
							googleMap.setLatitude(data);
						} else {
							googleMap.setLatitude(googleMap.getLatitude() + data);
						}
					}
				} else if (preTag.equals("Longitude") && mGoogleTag) {
					if (data != null && googleMap != null) {
						if (googleMap.getLongitude() == null) {
							googleMap.setLongitude(data);
						} else {
							googleMap.setLongitude(googleMap.getLongitude() + data);
						}
					}
				} else if (preTag.equals("Zoom")) {
					// Inside a pane this sets its zoom; otherwise it sets the default used for
					// panes built from devices.
					if (data != null) {
						if(googleMap != null){
							googleMap.setZoom(data);	
						}else{
							zoomLevel = data;
						}
					}
				} else if (preTag.equals("LockMode") || preTag.equals("Mode")) {
					// "Normal" gives Free, "LockMap" gives Lock, and "LockTarget", "DeviceMap" or
					// "Tracking" give Tracking. Any other text leaves the mode unchanged.
					if (googleMap != null) {
						googleMap.setGoogleMapModeStr(data);
						if (googleMap.getGoogleMapModeStr().equals("Normal")) {
							googleMap.setGoogleMapMode(GoogleMapMode.Free);
						} else if (googleMap.getGoogleMapModeStr().equals(
								"LockMap")) {
							googleMap.setGoogleMapMode(GoogleMapMode.Lock);
						}else if (googleMap.getGoogleMapModeStr().equals(
								"LockTarget")|| googleMap.getGoogleMapModeStr().equals(
										"DeviceMap")|| googleMap.getGoogleMapModeStr().equals(
												"Tracking")) {
							googleMap.setGoogleMapMode(GoogleMapMode.Tracking);
						}
					}
				} else if (preTag.equals("Lock")) {
					// A Lock value of "1" only upgrades a Free pane to Lock.
					if (googleMap.getGoogleMapMode() != null 
							&& googleMap.getGoogleMapMode() == GoogleMapMode.Free 
							&& data.equals("1") ) {
						googleMap.setGoogleMapMode(GoogleMapMode.Lock);
					}
				} else if (preTag.equals("Filter")) {
					if(data != null && googleMap != null){
						googleMap.setFilterKeyWord(data);
					}
				} else if (preTag.equals("GPSEnable") || preTag.equals("EnableGPS")) {
					// "1" or "true" enable GPS on the view; anything else disables it.
					if (data != null && (data.equals("1") || data.equals("true"))) {
						view.setGPSEnable(true);
					} else {
						view.setGPSEnable(false);
					}
				} else if (preTag.equals("Latitude")) {
					if (view.getLatitude() == null) {
						view.setLatitude(data);
					} else {
						view.setLatitude(view.getLatitude() + data);
					}
				} else if (preTag.equals("Longitude")) {
					if (view.getLongitude() == null) {
						view.setLongitude(data);
					} else {
						view.setLongitude(view.getLongitude() + data);
					}
				} else if (mFilterTypesTag && preTag.equals("Camera")) {
					// Filter flags are only read inside FilterTypes, and any text other than "1"
					// clears the flag.
					if (data != null && data.equals("1")) {
						typeFilter[0] = true;
					}else{
						typeFilter[0] = false;
					}
				} else if (mFilterTypesTag && preTag.equals("NetworkDIO")) {
					if (data != null && data.equals("1")) {
						typeFilter[1] = true;
					}else{
						typeFilter[1] = false;
					}
				} else if (mFilterTypesTag && preTag.equals("CarPark")) {
					if (data != null && data.equals("1")) {
						typeFilter[2] = true;
					}else{
						typeFilter[2] = false;
					}
				} else if (mFilterTypesTag && preTag.equals("AccessControl")) {
					if (data != null && data.equals("1")) {
						typeFilter[3] = true;
					}else{
						typeFilter[3] = false;
					}
				} else if (mFilterTypesTag && preTag.equals("POS")) {
					if (data != null && data.equals("1")) {
						typeFilter[4] = true;
					}else{
						typeFilter[4] = false;
					}
				} else if (mFilterTypesTag && preTag.equals("View")) {
					if (data != null && data.equals("1")) {
						typeFilter[5] = true;
					}else{
						typeFilter[5] = false;
					}
				} else if (preTag.equals("Name") && mWebControllerTag) {
					if (data != null) {
						webController.setName(data);
					}
				}else if (preTag.equals("URL") && mWebControllerTag) {
					if (data != null) {
						if (webController.getUrl() == null) {
							webController.setUrl(data);
						} else {
							webController.setUrl(webController.getUrl() + data);
						}
					}
				} else if (preTag.equals("DisplayViewerMode") && !mFilterTypesTag) {
					// Applies only to the child just added, checked by matching its sequence
					// against key. "Map" swaps the element for a tracking pane around it. "Camera"
					// gives Camera, "Event" or "POS" give Event, and other text gives Unknow.
					if (childList.size() > 0) {
						Child childData = childList.get(childList.size() - 1);
						if (key.equals(id + "," + childData.getSequence())) {
							DisplayMode displayMode = DisplayMode.Unknow;
							if (data != null) {
								if (data.equals("Map")) {
									childData.setElement(this.ChangeToGoogleMapOnView(childData.getElement()));
								} else {
									if (data.equals("Camera")) {
										displayMode = DisplayMode.Camera;
									} else if (data.equals("Event") || data.equals("POS")) {
										displayMode = DisplayMode.Event;
									}
									childData.setDefaultDisplayMode(displayMode);
								}
							}
						}
					}
				} else if (preTag.equals("StreamID") && !mFilterTypesTag) {
					// StreamID and ProfileToken both set the default stream id of the matching
					// last child.
					if (childList.size() > 0) {
						Child childData = childList.get(childList.size() - 1);
						if (key.equals(id + "," + childData.getSequence())) {
							childData.setDefaultStreamId(data);
						}
					}
				} else if (preTag.equals("ProfileToken") && !mFilterTypesTag) {
					if (childList.size() > 0) {
						Child childData = childList.get(childList.size() - 1);
						if (key.equals(id + "," + childData.getSequence())) {
							childData.setDefaultStreamId(data);
						}
					}
				} else if (preTag.equals("DisplayPage")) {
					// "Source" selects page 1 of the open pane; any other value selects page 0.
					if (googleMap != null) {
						if (data.equals("Source")) {
							googleMap.setDisplayPage(1);
						} else {
							googleMap.setDisplayPage(0);
						}
					}
				} else if (preTag.equals("DisplayTarget")) {
					// A display target is kept only when it names a known source.
					if (googleMap != null
							&& DataManager.getInstance().getSourceConfig()
									.get(data) != null) {
						googleMap.setDisplayTarget(data);
					}
				} 
			}
		}

		// ===========================================================
		// Methods
		// ===========================================================

		public void addChild(String sequence, Element element,
				DisplayMode displayMode, DisplayMode defaultDisplayMode) {
			// Builds a Child from the sequence, the default display mode, the element and a Filter
			// made from that element, then appends it to childList.
			Child child = new Child();
			child.setSequence(sequence);
			child.setDefaultDisplayMode(defaultDisplayMode);
			child.setElement(element);
			child.setFilter(new Filter(element));
			childList.add(child);
		}

		public GoogleMapView ChangeToGoogleMapOnView(Element element){
			// Builds a tracking pane named "Google Maps" around the element, using the handler's
			// EventAlert and zoomLevel defaults. It also replaces the handler's typeFilter and
			// marks the view as sendable to the TV wall.
			GoogleMapView googleMapView = new GoogleMapView();
			googleMapView.setDefaultDisplayMode(DisplayMode.Map);
			googleMapView.setEventAlert(EventAlert);
			googleMapView.setTrackingTarget(element);
			googleMapView.setGoogleMapMode(GoogleMapMode.Tracking);
			googleMapView.setName("Google Maps");
			
			// On CMS, a non-Source element whose source id resolves opens on page 1 with that
			// source as target; every other case opens on page 0.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS 
					&& element.getStructType() != StructType.Source && element.getSourceId() != null ) {
				Source s = DataManager.getInstance().getSourceConfig().get(element.getSourceId());
				if(s != null){
					googleMapView.setDisplayPage(1);
					googleMapView.setDisplayTarget(element.getSourceId());
				}else{
					googleMapView.setDisplayPage(0);
				}
			} else {
				googleMapView.setDisplayPage(0);
			}
			// Only the flag for the element's own type is set. An item takes the type of its
			// parent device, and a Source element leaves all six flags off.
			typeFilter = new boolean[] {  false, false, false, false, false, false };
			if(element.getStructType() == StructType.Device){
				typeFilter[0] = true;
			}else if(element.getStructType() == StructType.ExtendedDevice){
				ExtendedDevice extDevice = (ExtendedDevice)element;
				if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO){
					typeFilter[1] = true;
				}else if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.Park){
					typeFilter[2] = true;
				}else if(extDevice.getExtendedDeviceType() == ExtendedDeviceType.Door){
					typeFilter[3] = true;
				}
			}else if(element.getStructType() == StructType.Item){
				Item item = (Item)element;
				if(item.getParent().getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO){
					typeFilter[1] = true;
				}else if(item.getParent().getExtendedDeviceType() == ExtendedDeviceType.Park){
					typeFilter[2] = true;
				}else if(item.getParent().getExtendedDeviceType() == ExtendedDeviceType.Door){
					typeFilter[3] = true;
				}
			}else if(element.getStructType() == StructType.POS){
				typeFilter[4] = true;
			}
			googleMapView.setTypeFilterCheck(typeFilter);
			// Coordinates and zoom are copied only for enabled manual GPS with both coordinates
			// present; otherwise the pane has none.
			if(element.getGPSMode() == GPSAttribute.GPSMode.Manual 
					&& element.getGPSEnable()
					&& element.getLatitude() != null
					&& element.getLongitude() != null){
				googleMapView.setLatitude(element.getLatitude());
				googleMapView.setLongitude(element.getLongitude());
				googleMapView.setZoom(zoomLevel);
			}
			if (view != null && !view.getCanSendToTVWall()) {
				view.setCanSendToTVWall(true);
			}
			return googleMapView;
		}
		
		public void setLayoutproto(String value){
			// With "*", the count is the number of stars plus the number of distinct other
			// characters after commas are removed. For example, "1,1,2,*" becomes "112*" and gives
			// 3. A plain digit string such as "4" gives 4; too many digits for an int throw and
			// make parse return false. Other text gives 1.
			if (value != null && value.length() > 0) {
				view.setLayoutproto(value);
				if(value.contains("*")){
					HashMap<String, Boolean> countL = new HashMap<String, Boolean>();
					String value2 = value.replace(",", "");
					int count = 0 ;
					for(int i = 0 ; i< value2.length() ; i++){
						String Isplit = value2.substring(i , (i + 1));
						if(Isplit.equals("*")){
							count ++;
						}else if( countL.get(Isplit) == null ){
							count ++;
							countL.put(Isplit, true);
						}
					}
					view.setLayoutprotoCount(count);
				}else{
					Pattern pattern2 = Pattern.compile("[0-9]+"); 
			        Matcher isNum = pattern2.matcher(value);
			        if( isNum.matches() ){
			        	view.setLayoutprotoCount(Integer.valueOf(value));
			        }else{
			        	view.setLayoutprotoCount(1);
			        }
				}
			}else{
	        	// A missing or empty value falls back to a single "*" slot.
	        	view.setLayoutproto("*");
	        	view.setLayoutprotoCount(1);
			}
		}
	}

}
