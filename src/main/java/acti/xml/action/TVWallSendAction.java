/*
 * Builds an XML WindowConfig document that tells a TV wall which content each window of one screen
 * should show, then posts it over HTTP on a background thread and reports the outcome to a
 * listener. setData must run before start, because start builds the request body at once through
 * createEntity, which reads the ids, playback mode and time that setData stores. createEntity
 * takes the target element and display mode from the DataManager singleton. It lays out windows
 * for a Source, a View or a single element, and calls getWindowData to write each filled window.
 * run then sends the request and calls the listener with XmlType.TVWallSend and a success flag.
 */
package acti.xml.action;

import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.Source;
import acti.data.struct.View;
import acti.data.struct.WebController;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.DetailView.Mode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class TVWallSendAction extends Action {
	private String screenId;
	private String windowId;
	private String streamId;
	/**
	 * Live or playback state of the caller; getWindowData reaches it as this.mode because its own
	 * DisplayMode parameter is also named mode.
	 */
	private DetailView.Mode mode;
	/**
	 * Null, "0", or a "seconds.millis" string built by setData; written as the playback Time of
	 * device-like windows.
	 */
	private String currentTime;
	/**
	 * When false, device-like windows hold only channel and timeout. createEntity forces it to
	 * true for View targets, and it stays true afterwards.
	 */
	private boolean hasDisplayMode;
	
	/**
	 * The body is built here rather than in run, so the DataManager target and the setData fields
	 * are read on the calling thread before the request is sent.
	 */
	public void start() {
		super.start();
		request = new HttpPost(url);
		
		StringEntity entity;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run; if it did, the request would go out without a body.
			entity = new StringEntity(createEntity(), "UTF-8");
			entity.setContentType("text/xml");
			((HttpPost)request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The thread runs this object's run method, which sends the request prepared above.
		thread = new Thread(TVWallSendAction.this);
		thread.start();
	}

	/**
	 * Stores the request parameters; it must be called before start, since createEntity reads
	 * these fields there.
	 */
	public void setData(String screenId, String windowId, String streamId, DetailView.Mode mode, String currentTime, boolean hasDisplayMode) {
		this.screenId = screenId;
		this.windowId = windowId;
		this.streamId = streamId;
		this.mode = mode;
		this.hasDisplayMode = hasDisplayMode;

		// Null and "0" are kept as they are; any other value is treated as a millisecond count and
		// reformatted below.
		if (currentTime == null || currentTime.equals("0")) {
			this.currentTime = currentTime;
		} else {
			// pad to milliseconds and format as "seconds.millis"
			String tmp = currentTime;
			// Right-pads with zeros to 13 digits and then splits after the tenth digit. For
			// example "1400000000123" becomes "1400000000.123" and "1400000000" becomes
			// "1400000000.000"; digits past the 13th are dropped.
			while(tmp.length() < 13) 
				tmp += "0";
			
			StringBuilder sb = new StringBuilder();
			sb.append(tmp.substring(0, 10));
			sb.append(".");
			sb.append(tmp.substring(10, 13));
			this.currentTime = sb.toString();
		}
	}
	
	/**
	 * Returns an empty string when DataManager has no TV-wall target; otherwise returns
	 * WindowConfig, Screens, one Screen and its Windows, filled by the branch that matches the
	 * target's type.
	 */
	private String createEntity() {
		Element e = DataManager.getInstance().getTVWallTarget();
		StringBuffer strBuffer = new StringBuffer();
		
		if (e != null) {
			// Used only by the final branch, where a single element fills the caller's window.
			DisplayMode tmpMode = DataManager.getInstance().getTVWallDisplayMode();
			strBuffer.append("<WindowConfig>");
			strBuffer.append("<Screens>");
			
			// Source target: each child becomes one window in list order, and the layout grows to
			// the next square.
			if (e.getStructType() == StructType.Source) {
				Source source = (Source)e;
				ArrayList<Child> tvWallTargets = source.getChildList();
				StringBuffer strBF2 = new StringBuffer();
				int winId = 0;
				// Stops at the first child that is not a Device. Devices without live permission
				// are skipped and do not use up a window id.
				for (int j = 0; j < tvWallTargets.size(); j++) {
					Element e2 = tvWallTargets.get(j).getElement();
					if (e2.getStructType() == StructType.Device) {
						Device tmp = (Device) e2;
						if(tmp.getDevicePermission().getLive()){
							winId++;
							DisplayMode dm = tvWallTargets.get(j).getDefaultDisplayMode();
							// Map is not used for Source windows; a child defaulting to Map is
							// shown as Event instead.
							if (dm == DisplayMode.Map) dm = DisplayMode.Event;
							strBF2.append(getWindowData(e2, dm, String.valueOf(winId), null));
						}
					} else {
						break;
					}
				}
				// fill up to the next square layout with empty windows
				int allWin = (int) Math.ceil(Math.sqrt((double)(winId)));
				allWin = allWin * allWin;
				for (; winId < allWin; winId++) {
					strBF2.append("<Window id=\"" + String.valueOf(winId+1) + "\" />");		
				}
				
				strBuffer.append("<Screen id=\"" + screenId + "\" layoutproto=\"" + allWin+"\">");
				
				strBuffer.append("<Windows>");
				if (strBF2.length() > 0)
					strBuffer.append(strBF2);
				
			} else if (e.getStructType() == StructType.View) {
				// Forces the full display-mode output in getWindowData for every window of a View.
				hasDisplayMode = true;
				View view = (View) e;
				ArrayList<Child> childs = view.getChildList();
				
				StringBuffer strBF2 = new StringBuffer();
				// winCount counts slot positions already written and is compared with each child's
				// sequence; indexOfRealEle is the id of the last window written.
				int indexOfChilds = 0;		// index of childes, include all type
				int indexOfRealEle = 0;		// id of the last written window
				int winCount = 0;			// count of window
				while (indexOfChilds < childs.size()) {
					// Children past the layout's window count are ignored once that many window
					// ids have been written.
					if (indexOfRealEle >= view.getLayoutprotoCount())
						break;
					Child child = childs.get(indexOfChilds);
					// The sequence is a zero-based slot index. Integer.valueOf throws
					// NumberFormatException on a non-numeric value, and that exception is not
					// caught here.
					int seq = Integer.valueOf(child.getSequence());
					Element element = child.getElement();
					
					// empty windows for the gap before this child's sequence
					for (; winCount < seq; winCount++) {
						indexOfRealEle++;
						strBF2.append("<Window id=\"" + String.valueOf(indexOfRealEle) + "\" />");
					}
					
					// Devices, extended devices, items and POS need live permission; maps, Google
					// maps and web controllers always qualify. A child that fails uses no window
					// id and leaves winCount unchanged, so its slot is filled empty by the next
					// gap or the trailing loop.
					if ((element.getStructType() == StructType.Device && ((Device)element).getDevicePermission().getLive()) ||
							(element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice)element).getExtendedDevicePermission().Live) ||
							(element.getStructType() == StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Live) || 
							(element.getStructType() == StructType.POS && ((POS)element).getPOSPermission().Live) || 
							element.getStructType() == StructType.Map || element.getStructType() == StructType.GoogleMap || element.getStructType() == StructType.WebController) {
						indexOfRealEle++;
						String tokenofDevice = childs.get(indexOfChilds).getDefaultStreamId();
						DisplayMode defaultDisplayMode = childs.get(indexOfChilds).getDefaultDisplayMode();
	
						// The child's stored default is overridden for Device (always Camera) and
						// ExtendedDevice (always Event). As a result, the ExtendedDevice Camera
						// path in getWindowData is reachable only from the single-element branch.
						if (element.getStructType() == StructType.Device) {
							defaultDisplayMode = DisplayMode.Camera;
						} else if (element.getStructType() == StructType.ExtendedDevice) {
							defaultDisplayMode = DisplayMode.Event;
						} else if (element.getStructType() == StructType.Item) {
							Item item = (Item) element;
							if (defaultDisplayMode == DisplayMode.Map) {
								defaultDisplayMode = DisplayMode.Event;
							} else if (defaultDisplayMode == DisplayMode.Camera) {
								// Camera needs a first linked device that DataManager knows;
								// without one, the item is shown as Event.
								if (item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 ||
										DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null) {
									defaultDisplayMode = DisplayMode.Event;
								}
							}
						} else if (element.getStructType() == StructType.POS) {
							POS pos = (POS) element;
							if (defaultDisplayMode == DisplayMode.Map) {
								defaultDisplayMode = DisplayMode.Event;
							} else if (defaultDisplayMode == DisplayMode.Camera) {
								if (pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 ||
										DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null) {
									defaultDisplayMode = DisplayMode.Event;
								}
							}
						}
						// tokenofDevice is the child's own default stream id; getWindowData
						// prefers it over the device's default live stream.
						strBF2.append(getWindowData(element, defaultDisplayMode, String.valueOf(indexOfRealEle), tokenofDevice));
						winCount++;
					}
					indexOfChilds++;
				}
				
				// Pads with empty windows until the slot count reaches the layout's window count.
				for (; winCount < view.getLayoutprotoCount(); winCount++){
					indexOfRealEle++;
					strBF2.append("<Window id=\"" + String.valueOf(indexOfRealEle) + "\" />");
				}
				
				// Here layoutproto is the view's own layout value, whereas the Source branch
				// writes its computed window count.
				strBuffer.append("<Screen id=\"" + screenId + "\" layoutproto=\"" + view.getLayoutproto() + "\">");
				strBuffer.append("<Windows>");
				if (strBF2.length() > 0)
					strBuffer.append(strBF2);
				
			} else {
				// Any other element fills the single window named by setData, using the caller's
				// stream id and DataManager's display mode; hasDisplayMode keeps the value from
				// setData.
				strBuffer.append("<Screen id=\"" + screenId + "\">");
				strBuffer.append("<Windows>");
				strBuffer.append(getWindowData(e, tmpMode, windowId, streamId));
			}
			
			strBuffer.append("</Windows>");
			strBuffer.append("</Screen>");

		// These closing tags are inside the null check, so a missing target yields "" rather than
		// an empty WindowConfig.
		strBuffer.append("</Screens>");
		strBuffer.append("</WindowConfig>");
		}

		return strBuffer.toString();
	}
	
	/**
	 * Ampersand is replaced first, so the entities added by the later replacements are not escaped
	 * twice; "a<b" becomes "a&lt;b".
	 */
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Builds one Window element for ele. Reassigning the mode parameter below changes only this
	 * call. Element types not handled here produce an empty Window with just its id.
	 */
	private StringBuffer getWindowData(Element ele, DisplayMode mode, String windowId, String tokenofDevice) {
		StringBuffer strBF = new StringBuffer();
		strBF.append("<Window id=\"" + windowId+"\">");
		
		if (ele.getStructType() == StructType.Device) {
			Device d = (Device)ele;
			
			strBF.append("<Connection type=\"cms:device\">");
			strBF.append("<ChannelNumber>" + d.getId() + "</ChannelNumber>");
			strBF.append("<ConnectionTimeout>5000</ConnectionTimeout>");
			
			// Without display mode the Connection is closed at once and no viewer mode is written.
			// The playback block below still applies.
			if (hasDisplayMode) {
				if (mode == DisplayMode.Camera) {
					// For Camera mode an ONVIF media type sends a ProfileToken, and any other type
					// sends a StreamID. An explicit token wins over the device's default live
					// stream, and nothing is written when both are null.
					if (d.getMediaType() != null && d.getMediaType().contains("ONVIF")) {
						if (tokenofDevice != null) {
							strBF.append("<ProfileToken>" + tokenofDevice + "</ProfileToken>");
						} else {
							if (d.getDefaultLive() != null)
								strBF.append("<ProfileToken>" + d.getDefaultLive() + "</ProfileToken>");
						}
					} else {
						if (tokenofDevice != null) {
							strBF.append("<StreamID>" + tokenofDevice + "</StreamID>");
						} else {
					    	if (d.getDefaultLive() != null)
					    		strBF.append("<StreamID>" + d.getDefaultLive() + "</StreamID>");
						}
					}
				}
				
				strBF.append("</Connection>");
				
				// Written as the enum constant's name.
				strBF.append("<DisplayViewerMode>" + mode + "</DisplayViewerMode>");
				
				// Map locks the viewer on this camera's map position, with item names shown,
				// vision angle off and event alerts on.
				if (mode == DisplayMode.Map) {
					strBF.append("<LockMode>DeviceMap</LockMode>");
					strBF.append("<LockTarget type=\"Camera\" id=\"" + d.getId() + "\" />");
					strBF.append("<DisplayItemName>1</DisplayItemName>");
					strBF.append("<DisplayVisionAngle>0</DisplayVisionAngle>");
					strBF.append("<EventAlert>1</EventAlert>");
				}
			} else {
				strBF.append("</Connection>");
			}
			
			// Adds a playback jump to currentTime only in playback mode; a "0" time is sent as it
			// is.
			if (this.mode == Mode.Playback && currentTime != null) {
				strBF.append("<Action mode=\"playback\">");
				strBF.append("<Time>" + currentTime + "</Time>");
				strBF.append("</Action>");
			}
		} else if (ele.getStructType() == StructType.ExtendedDevice) {
			ExtendedDevice xdevice = (ExtendedDevice)ele;
			strBF.append("<Connection type=\"cms:extendeddevice\">");
			strBF.append("<ChannelNumber>" + xdevice.getId() + "</ChannelNumber>");
			strBF.append("<ConnectionTimeout>5000</ConnectionTimeout>");
			
			if (hasDisplayMode) {
				// Only in live mode, Camera falls back to Event when there is no first linked
				// device, DataManager does not know it, or it lacks live permission. In playback,
				// Camera is kept.
				if (mode == DisplayMode.Camera) {
					if (this.mode == Mode.Live) {
						if (xdevice.getLinkedDevices() != null && xdevice.getLinkedDevices().size() > 0) {
							Device device = DataManager.getInstance().getDevice(xdevice.getLinkedDevices().get(0).id);
							if (device == null || !device.getDevicePermission().getLive()) 
								mode = DisplayMode.Event;
						} else
							mode = DisplayMode.Event;
					}
				}
				
				if (mode == DisplayMode.Event) {
					// Event view is a status panel for NetworkDIO devices and a list for every
					// other extended device type.
					if (xdevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
						strBF.append("<DisplayMode>Status</DisplayMode>");
					} else {
						strBF.append("<DisplayMode>List</DisplayMode>");
					}
				} else if (mode == DisplayMode.Camera) {
					strBF.append("<DisplayEvent>1</DisplayEvent>");
					// Looks up the same first linked device again and takes its media type and
					// default live stream to choose the stream element.
					Device device = DataManager.getInstance().getDevice(xdevice.getLinkedDevices().get(0).id);
					if (device.getMediaType() != null && device.getMediaType().contains("ONVIF")) {
						if (tokenofDevice != null) {
							strBF.append("<ProfileToken>" + tokenofDevice + "</ProfileToken>");
						} else {
							if (device.getDefaultLive() != null) 
								strBF.append("<ProfileToken>" + device.getDefaultLive() + "</ProfileToken>");
						}
					} else {
						if (tokenofDevice != null) {
							strBF.append("<StreamID>" + tokenofDevice + "</StreamID>");
						} else {
					    	if (device.getDefaultLive() != null)
					    		strBF.append("<StreamID>" + device.getDefaultLive() + "</StreamID>");
						}
					}
				}
				
				strBF.append("</Connection>");

				strBF.append("<DisplayViewerMode>" + mode + "</DisplayViewerMode>");
				
				if (mode == DisplayMode.Map) {
					strBF.append("<LockMode>DeviceMap</LockMode>");
					strBF.append("<LockTarget type=\"ExtendedDevice\" id=\"" + xdevice.getId() + "\" />");
					strBF.append("<DisplayItemName>1</DisplayItemName>");
					strBF.append("<DisplayVisionAngle>0</DisplayVisionAngle>");
					strBF.append("<EventAlert>1</EventAlert>");
				}
			} else {
				strBF.append("</Connection>");
			}
			
			if (this.mode == Mode.Playback && currentTime != null) {
				strBF.append("<Action mode=\"playback\">");
				strBF.append("<Time>" + currentTime + "</Time>");
				strBF.append("</Action>");
			}
		} else if (ele.getStructType() == StructType.Item) {
			Item item = (Item) ele;
			ExtendedDevice xdevice = item.getParent();
			strBF.append("<Connection type=\"cms:extendeddevice\">");
			strBF.append("<ChannelNumber>" + xdevice.getId() + "</ChannelNumber>");
			strBF.append("<ConnectionTimeout>5000</ConnectionTimeout>");
			strBF.append("<ItemID>" + item.getId() + "</ItemID>");
			
			if (hasDisplayMode) {
				if (mode == DisplayMode.Camera) {
					if (this.mode == Mode.Live) {
						if (item.getLinkedDevices() != null && item.getLinkedDevices().size() > 0) {
							Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
							if (device == null || !device.getDevicePermission().getLive()) 
								mode = DisplayMode.Event;
						} else
							mode = DisplayMode.Event;
					}
				}
				
				if (mode == DisplayMode.Event) {
					if (xdevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
						strBF.append("<DisplayMode>Status</DisplayMode>");
					} else {
						strBF.append("<DisplayMode>List</DisplayMode>");
					}
				} else if (mode == DisplayMode.Camera) {
					strBF.append("<DisplayEvent>1</DisplayEvent>");
					Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
					if (device.getMediaType() != null && device.getMediaType().contains("ONVIF")) {
						if (tokenofDevice != null) {
							strBF.append("<ProfileToken>" + tokenofDevice + "</ProfileToken>");
						} else {
					    	if (device.getDefaultLive() != null)
					    		strBF.append("<ProfileToken>" + device.getDefaultLive() + "</ProfileToken>");
						}
					} else {
						if (tokenofDevice != null) {
							strBF.append("<StreamID>" + tokenofDevice + "</StreamID>");
						} else {
					    	if (device.getDefaultLive() != null)
					    		strBF.append("<StreamID>" + device.getDefaultLive() + "</StreamID>");
						}
					}
				}
				
				strBF.append("</Connection>");

				strBF.append("<DisplayViewerMode>" + mode + "</DisplayViewerMode>");
				
				if (mode == DisplayMode.Map) {
					strBF.append("<LockMode>DeviceMap</LockMode>");
					strBF.append("<LockTarget type=\"ExtendedDeviceItem\" id=\"" + item.getParent().getId() + "\" itemid=\"" + item.getId() + "\" />");
					strBF.append("<DisplayItemName>1</DisplayItemName>");
					strBF.append("<DisplayVisionAngle>0</DisplayVisionAngle>");
					strBF.append("<EventAlert>1</EventAlert>");
				}
			} else {
				strBF.append("</Connection>");
			}
			
			if (this.mode == Mode.Playback && currentTime != null) {
				strBF.append("<Action mode=\"playback\">");
				strBF.append("<Time>" + currentTime + "</Time>");
				strBF.append("</Action>");
			}
			
		} else if (ele.getStructType() == StructType.POS) {
			POS pos = (POS)ele;
			strBF.append("<Connection type=\"cms:pos\">");
			strBF.append("<ChannelNumber>" + pos.getId() + "</ChannelNumber>");
			strBF.append("<ConnectionTimeout>5000</ConnectionTimeout>");
			
			if (hasDisplayMode) {
				if (mode == DisplayMode.Camera) {
					if (this.mode == Mode.Live) {
						if (pos.getLinkedDevices() != null && pos.getLinkedDevices().size() > 0) {
							Device device = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
							if (device == null || !device.getDevicePermission().getLive()) 
								mode = DisplayMode.Event;
						} else
							mode = DisplayMode.Event;
					}
				}
				
				if (mode == DisplayMode.Event) {
					strBF.append("<DisplayMode>Action</DisplayMode>");
				} else if (mode == DisplayMode.Camera) {
					strBF.append("<DisplayEvent>1</DisplayEvent>");
					Device device = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
					if (device.getMediaType() != null && device.getMediaType().contains("ONVIF")) {
						if (tokenofDevice != null) {
							strBF.append("<ProfileToken>" + tokenofDevice + "</ProfileToken>");
						} else {
					    	if (device.getDefaultLive() != null)
					    		strBF.append("<ProfileToken>" + device.getDefaultLive() + "</ProfileToken>");
						}
					} else {
						if (tokenofDevice != null) {
							strBF.append("<StreamID>" + tokenofDevice + "</StreamID>");
						} else {
					    	if (device.getDefaultLive() != null)
					    		strBF.append("<StreamID>" + device.getDefaultLive() + "</StreamID>");
						}
					}
				}
				
				strBF.append("</Connection>");

				if (mode == DisplayMode.Event)
					strBF.append("<DisplayViewerMode>POS</DisplayViewerMode>");
				else
					strBF.append("<DisplayViewerMode>" + mode + "</DisplayViewerMode>");
				
				if (mode == DisplayMode.Map) {
					strBF.append("<LockMode>DeviceMap</LockMode>");
					strBF.append("<LockTarget type=\"POS\" id=\"" + pos.getId() + "\" />");
					strBF.append("<DisplayItemName>1</DisplayItemName>");
					strBF.append("<DisplayVisionAngle>0</DisplayVisionAngle>");
					strBF.append("<EventAlert>1</EventAlert>");
				}
			} else {
				strBF.append("</Connection>");
			}
			
			if (this.mode == Mode.Playback && currentTime != null) {
				strBF.append("<Action mode=\"playback\">");
				strBF.append("<Time>" + currentTime + "</Time>");
				strBF.append("</Action>");
			}
		} else if (ele.getStructType() == StructType.Map) {
			Map map = (Map) ele;
			strBF.append("<Connection type=\"cms:map\">");
			strBF.append("<ChannelNumber>" + map.getId() + "</ChannelNumber>");
			strBF.append("<ConnectionTimeout>5000</ConnectionTimeout>");
			strBF.append("</Connection>");
			
		} else if (ele.getStructType() == StructType.GoogleMap) {
			GoogleMapView gmap = (GoogleMapView)ele;
			strBF.append("<Connection type=\"cms:googlemap\">");
			strBF.append("<ConnectionTimeout>5000</ConnectionTimeout>");
			strBF.append("</Connection>");
			
			if (gmap.getName() != null)
				strBF.append("<Name>" + escapeXml(gmap.getName()) + "</Name>");
			if (gmap.getLatitude() != null)
				strBF.append("<Latitude>" + gmap.getLatitude() + "</Latitude>");
			if (gmap.getLongitude() != null)
				strBF.append("<Longitude>" + gmap.getLongitude() + "</Longitude>");
			if (gmap.getZoom() != null)
				strBF.append("<Zoom>" + gmap.getZoom() + "</Zoom>");
			
			// Free and Lock differ only in the lock mode and Lock flag. Tracking writes no Lock
			// element, and any other mode writes none of these three elements.
			if (gmap.getGoogleMapMode() == GoogleMapMode.Free) {
				strBF.append("<LockMode>Normal</LockMode>");
				strBF.append("<Mode>Normal</Mode>");
				strBF.append("<Lock>0</Lock>");
			} else if (gmap.getGoogleMapMode() == GoogleMapMode.Lock) {
				strBF.append("<LockMode>LockMap</LockMode>");
				strBF.append("<Mode>Normal</Mode>");
				strBF.append("<Lock>1</Lock>");
			} else if (gmap.getGoogleMapMode() == GoogleMapMode.Tracking) {
				strBF.append("<LockMode>LockTarget</LockMode>");
				strBF.append("<Mode>Tracking</Mode>");
			}
			
			// The tracking target is written twice, as both lock and tracking target. An item is
			// addressed by its parent's id plus its item id, a Device is typed Camera, and any
			// other type uses its StructType name.
			if (gmap.getGoogleMapMode() == GoogleMapMode.Tracking && gmap.getTrackingTarget() != null) {
				Element trackingTarget = gmap.getTrackingTarget();
				if (trackingTarget.getStructType() == StructType.Item) {
					final Item item = (Item) trackingTarget;
					strBF.append("<LockTarget type=\"ExtendedDeviceItem\" id=\"" + item.getParent().getId() + "\" itemid=\"" + item.getId() + "\" />");
					strBF.append("<TrackingTarget type=\"ExtendedDeviceItem\" id=\"" + item.getParent().getId() + "\" itemid=\"" + item.getId() + "\" />");
				} else {
					if (trackingTarget.getStructType() == StructType.Device) {
						strBF.append("<LockTarget type=\"Camera\" id=\"" + trackingTarget.getId() + "\"/>");
						strBF.append("<TrackingTarget type=\"Camera\" id=\"" + trackingTarget.getId() + "\"/>");
					} else {
						strBF.append("<LockTarget type=\"" + trackingTarget.getStructType().toString() + "\" id=\"" + trackingTarget.getId() + "\"/>");
						strBF.append("<TrackingTarget type=\"" + trackingTarget.getStructType().toString() + "\" id=\"" + trackingTarget.getId() + "\"/>");
					}
				}
			}
			
			// -1 omits the element, 0 means All, and any other value means Source.
			if (gmap.getDisplayPage() != -1) {
				if (gmap.getDisplayPage() == 0)
					strBF.append("<DisplayPage>All</DisplayPage>");
				else
					strBF.append("<DisplayPage>Source</DisplayPage>");
			}
			
			// An empty display target is omitted.
			if (!gmap.getDisplayTarget().equals(""))
				strBF.append("<DisplayTarget>" + gmap.getDisplayTarget() + "</DisplayTarget>");
			
			strBF.append("<DisplayItemName>1</DisplayItemName>");
			strBF.append("<DisplayVisionAngle>0</DisplayVisionAngle>");
			
			if (gmap.getEventAlert())
				strBF.append("<EventAlert>1</EventAlert>");
			else
				strBF.append("<EventAlert>0</EventAlert>");
			
			strBF.append("<DisplayEvent>1</DisplayEvent>");
			// Filter flag indexes: 0 Camera, 1 NetworkDIO, 2 CarPark, 3 AccessControl, 4 POS, 5
			// View, so the array needs at least six entries. They are written in the order View,
			// Camera, the extended-device group, then POS.
			if (gmap.getTypeFilterCheck() != null) {
				strBF.append("<FilterTypes>");
				if (gmap.getTypeFilterCheck()[5])
					strBF.append("<View>1</View>");
				else
					strBF.append("<View>0</View>");
				

				if (gmap.getTypeFilterCheck()[0])
					strBF.append("<Camera>1</Camera>");
				else
					strBF.append("<Camera>0</Camera>");		
				
				strBF.append("<ExtendedDevice>");
				if (gmap.getTypeFilterCheck()[3])
					strBF.append("<AccessControl>1</AccessControl>");
				else
					strBF.append("<AccessControl>0</AccessControl>");
				
				if (gmap.getTypeFilterCheck()[1])
					strBF.append("<NetworkDIO>1</NetworkDIO>");
				else
					strBF.append("<NetworkDIO>0</NetworkDIO>");
				
				if (gmap.getTypeFilterCheck()[2])
					strBF.append("<CarPark>1</CarPark>");
				else
					strBF.append("<CarPark>0</CarPark>");
				strBF.append("</ExtendedDevice>");
				
				if (gmap.getTypeFilterCheck()[4])
					strBF.append("<POS>1</POS>");
				else
					strBF.append("<POS>0</POS>");
				strBF.append("</FilterTypes>");
			}
		} else if (ele.getStructType() == StructType.WebController) {
			// A web window carries only the escaped URL and name, each omitted when null.
			WebController webController = (WebController)ele;
			strBF.append("<Connection type=\"cms:web\">");
			strBF.append("<ConnectionTimeout>5000</ConnectionTimeout>");
			strBF.append("</Connection>");
			if (webController.getUrl() != null)
				strBF.append("<URL>" + escapeXml(webController.getUrl()) + "</URL>");
			if (webController.getName() != null)
				strBF.append("<Name>" + escapeXml(webController.getName()) + "</Name>");
		}
		
		strBF.append("</Window>");
		return strBF;
	}

	public void stop() {
		super.stop();
	}
	
	/**
	 * Runs on the thread created in start. Status 200, 202 and 204 count as success. Any
	 * exception, including one from adding the auth header, counts as failure.
	 */
	public void run() {
		boolean result = false;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200 || status == HttpStatus.SC_ACCEPTED || status == HttpStatus.SC_NO_CONTENT)
				result = true;
		} catch (Exception e) {
			result = false;
		}
		// Shuts down the client's connection manager after the request, whether it succeeded or
		// failed.
		client.getConnectionManager().shutdown();
		// The running flag is cleared before the listener is called, so the callback sees this
		// action as finished.
		super.isRuning = false;
		// The listener is read and called under listenerLock; when none is set, the result is
		// dropped.
		synchronized (super.listenerLock) {
			if (listener != null)
				listener.onFinished(XmlHandler.XmlType.TVWallSend, result, null);
		}
	}

}
