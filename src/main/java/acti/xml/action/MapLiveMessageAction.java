/*
 * Keeps one long-lived HTTP GET open, splits the streamed text into <Message> blocks line by line,
 * and turns each parsed block into status changes on the shared map targets held by DataManager.
 * The worker thread created in start runs run, which hands each parsed event list to
 * onEventReceived once for each non-empty parser key. onEventReceived changes GoogleMap status and
 * event lists and reports each change to the listener as a map of a what code and a Bundle.
 * Changes that must expire are posted as delayed messages to MyHandler, which undoes them on the
 * handler's thread. onEventReceived and the handler both lock this instance, so event handling and
 * expiry never interleave.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GPSAttribute.GPSMode;
import acti.data.struct.GoogleMap;
import acti.data.struct.Item;
import acti.data.struct.LiveMessageEvent;
import acti.data.struct.Park;
import acti.data.struct.Reader;
import acti.data.struct.Station;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.parser.MapMessageXMLPullParser;
import acti.xml.action.XmlHandler.XmlType;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Action that handles the map live messages.
 * 
 */
public class MapLiveMessageAction extends Action {

	/**
	 * Constants for updating target event status.
	 */
	private final int UpdateTargetEventStatus = 0;
	/**
	 * Constants for GPS change event.
	 */
	private final int GPSChange = 3;
	/**
	 * Constants for adding target event.
	 */
	private final int AddTarget = 4;
	/**
	 * Constants for removing target event.
	 */
	private final int RemoveTarget = 5;
	/**
	 * Constants for removing some kind of event.
	 */
	private final int RemoveEvent = 6;
	/**
	 * Constants for removing all notification events.
	 */
	private final int RemoveAllEvent = 7;
	/**
	 * XML parser.
	 */
	private MapMessageXMLPullParser messageParser;
	/**
	 * Handler for node/device tree live message events.
	 */
	private MyHandler handler;
	
	/**
	 * Source of the device keys that belong to a Source element. It is read only when a network
	 * loss or recovery event arrives for a Source key, so setDeviceHasGPSDBHelper must be called
	 * before the stream can deliver such an event.
	 */
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	
	/**
	 * The parser and handler are built once and reused for every message and every restart.
	 * MyHandler uses the implicit no-argument Handler constructor, so it binds to the Looper of
	 * the thread that builds this action, and that thread must have one; expiry messages then run
	 * on that thread rather than on the reading thread.
	 */
	public MapLiveMessageAction() {
		messageParser = new MapMessageXMLPullParser();
		handler = new MyHandler();
	}
	
	/**
	 * The helper is read only inside onEventReceived, on the Source branches of network events.
	 */
	public void setDeviceHasGPSDBHelper(DeviceHasGPSDBHelper helper) {
		mDeviceHasGPSDBHelper = helper;
	}

	@Override
	public void start() {
		super.start();
		// A fresh request is built from url on each start, and run adds the auth header to it, so
		// each run begins from a request without added headers.
		request = new HttpGet(url);
		// The stream is read on its own thread because readLine blocks until the server sends the
		// next line.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		// Delegates entirely to Action. The read loop checks isRuning only between lines, so a
		// thread blocked in readLine keeps waiting until a line arrives or the connection fails.
		super.stop();
	}
	
	@Override
	public void run() {
		try {
			// The auth header is added here on the worker thread, just before the request is sent.
			request = addAuthHeader(request);

			// The call returns once the headers arrive; the body stays open and is consumed below
			// for as long as the connection lives.
			HttpResponse response = client.execute(request);
			// Any status other than 200 is reported as a disconnection in the else branch, and the
			// body is never read.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// No charset is given to InputStreamReader, so the platform default is used to
				// decode the stream.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				// Accumulates the lines of the message being assembled. It is replaced by a new
				// builder whenever a line opens a <Message> or an <Event> line is discarded, so
				// parse only ever sees one message.
				StringBuilder beforeMessage = null;
				
				// true while inside a <Mark> block
				boolean gotfirst = false;
				// true while a <Message> is being collected
				boolean isSlash = false;
				
				// Reads line by line until isRuning is cleared by stop or by an error path. A null
				// line means the stream has closed and is reported as a disconnection.
				while(isRuning) {
					// readLine blocks until a whole line arrives; null means the server closed the
					// body.
					String line = reader.readLine();
					if(line == null)
						throw new SocketException();
					if(line != null) {
						// An <Event> line outside a <Mark> block either starts a message itself,
						// when it also holds <Message, or continues the one in progress; the
						// filter below then decides whether collection goes on.
						if(line.contains("<Event ") && !gotfirst) {
							if(line.contains("<Message ")) {
								beforeMessage = new StringBuilder();
								// Text before <Message on the line is dropped, so the buffer
								// starts at the message element.
								beforeMessage.append(line.substring(line.indexOf("<Message")));
								isSlash = true;
							} else {
								beforeMessage.append(line);
							}
							
							// A line naming GPS, Notification or UserAlarm as its id is always
							// kept; the empty statement leaves both the buffer and isSlash
							// unchanged.
							if(line.indexOf("id=\"GPS\"") != -1 || line.indexOf("id=\"Notification\"") != -1 || line.indexOf("id=\"UserAlarm\"") != -1)
								;
							else {
								// For any other event, the buffer is discarded and collection
								// stops when the line has no src=, when it has src= but no id=, or
								// when its id is one of the three listed values; any other id with
								// src= keeps collecting.
								if (line.indexOf("src=") != -1) {
									if(line.indexOf("id=") != -1) {
										// Skips id= and the opening quote, then cuts at the next
										// quote; for id="LiveCheck" src="x" the value is
										// LiveCheck.
										String temp = line.substring(line.indexOf("id=") + 4);
										temp = temp.substring(0, temp.indexOf("\""));
										if(temp.equals("LiveCheck")||temp.equals("TVWall:ScreenStatus")||temp.equals("MessageReceiver")) {
											beforeMessage = new StringBuilder();
											isSlash = false;
										}
									} else {
										beforeMessage = new StringBuilder();
										isSlash = false;
									}
								} else {
									beforeMessage = new StringBuilder();
									isSlash = false;
								}	
							}
							
							// A message that opens and closes on one line is parsed at once.
							// isSlash is already false here if the filter above discarded the
							// line, so dropped events are never parsed.
							if(isSlash && line.contains("</Message>")) {
								
								// The same event list is delivered under the parser's key and
								// again under its extended key, skipping whichever is empty, so
								// one message can update two map targets. Both keys are read from
								// the parser right after parse.
								ArrayList<LiveMessageEvent> eventList = messageParser.parse(beforeMessage);
								// Delivery runs under listenerLock, the lock the failure paths
								// also take before reporting, and onEventReceived in turn locks
								// this instance.
								synchronized(listenerLock) {
									if(eventList!= null && eventList.size() != 0) {
										if(!messageParser.getKey().equals(""))
											onEventReceived(messageParser.getKey(), eventList);
										if(!messageParser.getExtendedKey().equals(""))
											onEventReceived(messageParser.getExtendedKey(), eventList);
									}
								}
								// Collection ends after delivery; plain lines are ignored until a
								// new message opens.
								isSlash = false;
							}	
						} else if(line.contains("<Message ")) {
							// A <Message line outside any <Event> starts a fresh buffer and
							// discards any partial message still being collected.
							beforeMessage = new StringBuilder();
							beforeMessage.append(line);
							isSlash = true;	
						} else if(isSlash && line.contains("</Message>") && !gotfirst) {
							// The closing line is appended first so the buffer holds the whole
							// element, then it is parsed and delivered like the single-line case.
							// Inside a <Mark> block this branch is skipped.
							beforeMessage.append(line);
							
							ArrayList<LiveMessageEvent> eventList = messageParser.parse(beforeMessage);
							synchronized(listenerLock) {
								if(eventList!=null && eventList.size() != 0) {
									if(!messageParser.getKey().equals(""))
										onEventReceived(messageParser.getKey(), eventList);
									if(!messageParser.getExtendedKey().equals(""))
										onEventReceived(messageParser.getExtendedKey(), eventList);
								}
							}
							isSlash = false;
						} else if(line.contains("<Mark>")) {
							// <Mark> lines are appended even when no message is open. While
							// gotfirst is true, </Message> and <Event lines are appended by the
							// last branch instead of closing or filtering the message.
							beforeMessage.append(line);
							gotfirst = true;
						} else if(line.contains("</Mark>")) {
							beforeMessage.append(line);
							// Leaving the block restores normal handling, so the next </Message>
							// closes the message.
							gotfirst = false;
						} else if(isSlash) {
							// Any other line is kept only while a message is open.
							beforeMessage.append(line);
						}
					}
				}
			} else {
				// A non-200 reply shuts the client down and reports a failed finish with
				// Disconnection status; nothing is retried here.
				synchronized(listenerLock) {
					client.getConnectionManager().shutdown();
					isRuning = false;
					if(listener != null)
						listener.onFinished(XmlType.LiveMessage, false, ConnectStatus.Disconnection);
				}
			}
		} catch(SocketException e) {
			// A null read is thrown as SocketException above, so a closed stream takes this path
			// too.
			synchronized(listenerLock) {
				client.getConnectionManager().shutdown();
				isRuning = false;
				if(listener != null)
					listener.onFinished(XmlType.LiveMessage, false, ConnectStatus.Disconnection);
			}
		} catch(SocketTimeoutException e) {
			// SocketTimeoutException is not a SocketException, so a read timeout needs its own
			// catch; it is reported the same way as a disconnection.
			synchronized(listenerLock) {
				client.getConnectionManager().shutdown();
				isRuning = false;
				if(listener != null)
					listener.onFinished(XmlType.LiveMessage, false, ConnectStatus.Disconnection);
			}
		} catch(Exception e) {
			// Any other failure, including one thrown while parsing or applying events, ends the
			// stream and reports a null status instead of Disconnection.
			synchronized(listenerLock) {
				client.getConnectionManager().shutdown();
				isRuning = false;
				if(listener != null)
					listener.onFinished(XmlType.LiveMessage, false, null);
			}
		}
	}
	
	/**
	 * This method is called when survelliance node/device tree live message event is sent from server.
	 * @param key Key of item related to this event.
	 * @param eventList New events from server.
	 */
	public synchronized void onEventReceived(String key, ArrayList<LiveMessageEvent> eventList) {
		
		// Set when a video status entry is added or removed, so the target status is recomputed
		// from the list size after the loop.
		boolean isRefresh = false;
		// handle the event
		// NETWORKDIO events of an item
		if(eventList.size() > 0 && eventList.get(0).id.contains("NETWORKDIO") && key.contains(StructType.Item.toString())) {
			// Only the first event decides this branch. Every event is then treated as a
			// NETWORKDIO item event and looked up by its own eventKey rather than by key, and each
			// change is reported at once, one listener call per event, with what 0 and a bundle
			// holding that event key.
			int size = eventList.size();
			for(int i = 0; i < size; i++) {
				int what = -1;
				Bundle bundle = new Bundle();
				bundle.putString("key", eventList.get(i).eventKey);
				GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(eventList.get(i).eventKey);
				if (map != null) {
					// Codes 2 and 3 toggle Stop: 2 clears the status only when it is Stop, and 3
					// sets it only when it is not, so a repeated code reports nothing. The bundle
					// gets status Stop either way, but it is sent only when what has changed from
					// -1.
					if(eventList.get(i).code.equals("2") || eventList.get(i).code.equals("3")) {
						bundle.putString("status", "Stop");
						if(eventList.get(i).code.equals("2") && map.getStatus().equals("Stop")) {
							what = UpdateTargetEventStatus;	
							map.setStatus("");
						} else if(eventList.get(i).code.equals("3") && !map.getStatus().equals("Stop")) {
							what = UpdateTargetEventStatus;	
							map.setStatus("Stop");
						}
					} else if(eventList.get(i).code.equals("4") || eventList.get(i).code.equals("5")) {
						// Codes 4 and 5 do the same for Network; going to Network with 5 also
						// drops the target's general events.
						bundle.putString("status", "Network");
						if(eventList.get(i).code.equals("4") && map.getStatus().equals("Network")) {
							what = UpdateTargetEventStatus;	
							map.setStatus("");
						} else if(eventList.get(i).code.equals("5") && !map.getStatus().equals("Network")) {
							what = UpdateTargetEventStatus;	
							map.setStatus("Network");
							map.removeGeneralEvent();
						}
					} else {
						// For any other code, an event without an itemId is ignored; 101 adds the
						// event, and other codes remove the event with that eventKey, reporting
						// only when something was removed.
						if(eventList.get(i).itemId.equals("")) {}
						else if(eventList.get(i).code.equals("101")) {
							what = UpdateTargetEventStatus;
							map.addEventList(eventList.get(i), false);
						} else {
							if(map.removeEvent(eventList.get(i).eventKey))
								what = UpdateTargetEventStatus;
						}
					}

					// what is still -1 when the event changed nothing, and no call is made for it.
					if(what != -1) {
						HashMap<String, Object> param = new HashMap<String, Object>();
						param.put("what", what);
						param.put("bundle", bundle);
						if(listener != null)
							listener.onFinished(XmlType.LiveMessage, true, param);
					}
				}
			}
		} else { // other event happen!!
			// Here the target is the map stored under key. The block runs for a GPS-enabled
			// target, for any Notification or UserAlarm key even when no map exists yet, or for an
			// extended device whose first event is a status event; any other list is ignored.
			GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(key);
			if((map != null && map.getIsGPSEnable()) || key.contains("Notification") 
					|| key.contains("UserAlarm") || (map != null && isExtendedDeviceStatusEvent(key, eventList))) { 
				// Video status list size before the loop. It is compared afterwards to decide
				// whether the target status becomes Video or is cleared.
				int oldSize = 0;
				if (map != null)
					oldSize = map.getVideoStatusListSize();
				// Collects the what codes to report. The map removes duplicates, so however many
				// events set UpdateTargetEventStatus, the listener is told once after the loop.
				HashMap<Integer, Boolean> events = new HashMap<Integer, Boolean>();
				// This bundle is sent with every collected code after the loop. Branches that
				// replace it change what is sent for all codes, and the last replacement wins.
				Bundle bundle = new Bundle();
				bundle.putString("key", key);
				
				for(int i = 0; i < eventList.size(); i++) {
					
					// A GPS event counts only for a live target whose element has GPS enabled in
					// Auto mode; any other GPS event is ignored and leaves the timeout alone.
					if(eventList.get(i).id.contains("GPS")) {
						if(map.getLive() && map.getElement().getGPSEnable() && map.getElement().getGPSMode() == GPSMode.Auto) {
							boolean isGPS = eventList.get(i).GPSStatus;
							if(isGPS) {
								// A fix is applied when there is no stored position, when the new
								// position differs from it, or when the target is currently in GPS
								// status.
								if(map.getTempLatLng() == null || !map.getTempLatLng().equals(eventList.get(i).lng) || map.getStatus().equals("GPS")) {
									// A fix at a new position, or the first fix after the GPS
									// status, clears any status except NoDisk and DiskFull,
									// which persist until a DiskAvailable event.
									if(!map.getStatus().equals("NoDisk") && !map.getStatus().equals("DiskFull"))
										map.setStatus("");
									map.setTempLatLng(eventList.get(i).lng);
									events.put(GPSChange, true);
									map.setIsGPSEnable(true);
								}	
							} else if(!isGPS) {
								// A lost fix marks the target GPS; the update is reported only
								// when a DefaultTarget marker exists to redraw.
								map.setStatus("GPS");
								if(map.getMarker("DefaultTarget") != null)
									events.put(UpdateTargetEventStatus, true);
							}
							// The message what is the negated milliseconds since UTC midnight, so
							// it is zero or negative. It never equals RemoveTarget, RemoveEvent or
							// RemoveAllEvent, so it lands in the handler's default case. Example:
							// 3,600,000 ms past midnight gives -3,600,000.
							int timeNow = (int) -(System.currentTimeMillis() % (24 * 60 * 60 * 1000));
							// Cancels this target's pending timeout before scheduling the next
							// one, so the target turns GPS only after 15 seconds without a GPS
							// event. removeMessages drops every queued message with that what.
							removeMessage(map.getLastEventTime());
							map.setLastEventTime(timeNow);
							sendMessage(map.getLastEventTime(), bundle, 15000);		
						}
					} else if(eventList.get(i).id.equals("Notification")) {
						// A notification without a position is attached to an existing target that
						// has marks, in the info window list or the notify list. It expires after
						// 10 seconds through RemoveEvent.
						if(eventList.get(i).lng == null && map != null && map.getMarkSize() != 0) {
							if(map.getHasInfoWindow()) {
								map.addEventList(eventList.get(i), true);
							}	
							else {
								map.addNotifyEventList(eventList.get(i));
							}
							events.put(UpdateTargetEventStatus, true);
							Bundle removeBundle = new Bundle();
							removeBundle.putString("key", key);
							removeBundle.putString("eventKey", eventList.get(i).eventKey);
							removeBundle.putLong("time",eventList.get(i).TimeInUTC);
							sendMessage(RemoveEvent, removeBundle, 10000);
						} else if(key.contains("Notification") && eventList.get(i).lng != null
								&& DataManager.getInstance().getServerPermission().PermitLive == 1) {
							// add temp event
							GoogleMap tempMap = new GoogleMap();
							// A positioned notification on a Notification key, when live
							// permission is granted, becomes a temporary target at that position.
							// It is stored under key, replacing any map already there.
							// RemoveTarget fires after 10 seconds but only reports the removal, so
							// the entry stays in DataManager.
							tempMap.addEventList(eventList.get(i), false);
							Element tempElement = new Element();
							tempElement.setStructType(StructType.Notification);
							tempElement.setLatitude(String.valueOf(eventList.get(i).lng.latitude));
							tempElement.setLongitude(String.valueOf(eventList.get(i).lng.longitude));
							tempElement.setGPSEnable(true);
							tempElement.setName(eventList.get(i).sender);
							tempMap.setElement(tempElement);
							tempMap.setKey(key);
							tempMap.setHasInfoWindow(false);
							tempMap.setLive(true);
							tempMap.setPlayback(true);
							DataManager.getInstance().getMapOnViewConfig().put(key, tempMap);
							events.put(AddTarget, true);
							Bundle targetBundle = new Bundle();
							targetBundle.putString("key", key);
							sendMessage(RemoveTarget, targetBundle, 10000);
						}
					} else if(eventList.get(i).id.equals("PushVideo")) {
						// A push video is drawn only when active is on, the target is live and
						// both coordinates are non-zero. The position is stored as both the last
						// and the current temporary position.
						if(eventList.get(i).lng != null && eventList.get(i).lng.latitude != 0 && eventList.get(i).lng.longitude != 0 && eventList.get(i).active.equals("on") && map.getLive()) {
							map.addEventList(eventList.get(i), false);
							map.setLastTempLatLng(eventList.get(i).lng);
							map.setTempLatLng(eventList.get(i).lng);
							events.put(AddTarget, true);
						} else if(map != null && eventList.get(i).active.equals("off") && map.getMarker("DefaultTarget") != null && map.getLive()) {
							// An off event removes it only while a live target still shows a
							// DefaultTarget marker.
							map.removeEvent(eventList.get(i).eventKey);
							events.put(RemoveTarget, true);
						}	
					}else if(eventList.get(i).id.equals("UserAlarm")) {
						// Builds the same temporary target as a positioned notification, but only
						// for non-zero coordinates, and typed UserAlarm.
						if(eventList.get(i).lng != null && eventList.get(i).lng.latitude != 0 && eventList.get(i).lng.longitude != 0 && DataManager.getInstance().getServerPermission().PermitLive == 1) {
							// add temp event
							GoogleMap tempMap = new GoogleMap();
							tempMap.addEventList(eventList.get(i), false);
							Element tempElement = new Element();
							tempElement.setStructType(StructType.UserAlarm);
							tempElement.setLatitude(String.valueOf(eventList.get(i).lng.latitude));
							tempElement.setLongitude(String.valueOf(eventList.get(i).lng.longitude));
							tempElement.setGPSEnable(true);
							tempElement.setName(eventList.get(i).sender);
							tempMap.setElement(tempElement);
							tempMap.setKey(key);
							tempMap.setHasInfoWindow(false);
							tempMap.setLive(true);
							tempMap.setPlayback(true);
							DataManager.getInstance().getMapOnViewConfig().put(key, tempMap);
							// Replaced with a fresh bundle holding only key, so any status put
							// into the bundle by an earlier event in the list is not sent.
							bundle = new Bundle();
							bundle.putString("key", key);
							events.put(AddTarget, true);
							Bundle targetBundle = new Bundle();
							targetBundle.putString("key", key);
							sendMessage(RemoveTarget, targetBundle, 10000);
						}
					}
					else if (!eventList.get(i).id.contains("NetworkStatus")  && !eventList.get(i).id.contains("VideoStatus") && !eventList.get(i).id.contains("NetworkRecovery") && !eventList.get(i).id.contains("NetworkLoss") && !eventList.get(i).id.contains("VideoRecovery") && !eventList.get(i).id.contains("VideoLoss")) {
						// DiskAvailable clears only a NoDisk or DiskFull status, so it never
						// overrides a Network, Stop or GPS status.
						if(eventList.get(i).id.contains("DiskAvailable")) {
							if(map.getStatus().equals("NoDisk") || map.getStatus().equals("DiskFull")) {
								map.setStatus("");
								events.put(UpdateTargetEventStatus, true);
							} 
						} else if(eventList.get(i).id.contains("DiskFull") || eventList.get(i).id.contains("NoDisk")) {
							// Each disk event sets its own status once; a repeat of the same
							// status reports nothing.
							if(!map.getStatus().equals("DiskFull") && eventList.get(i).id.contains("DiskFull")) {
								map.setStatus("DiskFull");
								events.put(UpdateTargetEventStatus, true);
							} else if(!map.getStatus().equals("NoDisk") && eventList.get(i).id.contains("NoDisk")) {
								map.setStatus("NoDisk");
								events.put(UpdateTargetEventStatus, true);
							}
						} else if(eventList.get(i).id.contains("NETWORKDIO")) {
							// On this path NETWORKDIO acts only for extended device keys. The
							// device id is key with the ExtendedDevice type string and a space
							// removed. Each child key joins the Item type string, the device id
							// and the item id with spaces. Only children with GPS enabled are
							// updated, and each is reported at once under its own key.
							if(key.contains(StructType.ExtendedDevice.toString())) {
								if(eventList.get(i).code.equals("2") || eventList.get(i).code.equals("3")) {
								// Code 2 clears the device status unless it is already clear or
								// Network, so a Stop change never clears Network; the same value
								// is pushed to each child.
								if(eventList.get(i).code.equals("2") && !map.getStatus().equals("") && !map.getStatus().equals("Network")) {
										events.put(UpdateTargetEventStatus, true);
										map.setStatus("");
										ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
										if(extended != null && extended.getItems() != null) {
											for(int j = 0; j < extended.getItems().size(); j++) {
												String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
												GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
												if(itemMap != null && itemMap.getIsGPSEnable()) {
													itemMap.setStatus("");
													HashMap<String, Object> param = new HashMap<String, Object>();
													param.put("what", UpdateTargetEventStatus);
													Bundle b = new Bundle();
													b.putString("key", itemKey);
													param.put("bundle", b);
													if(listener != null)
														listener.onFinished(XmlType.LiveMessage, true, param);
												}
											}
										}									
									} else if(eventList.get(i).code.equals("3") && !map.getStatus().equals("Stop") && !map.getStatus().equals("Network")) {
										// Code 3 sets Stop unless the device is already Stop or
										// Network, and copies Stop to the children.
										events.put(UpdateTargetEventStatus, true);
										map.setStatus("Stop");
										events.put(UpdateTargetEventStatus, true);	
										ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
										if(extended != null && extended.getItems() != null) {
											for(int j = 0; j < extended.getItems().size(); j++) {
												String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
												GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
												if(itemMap != null && itemMap.getIsGPSEnable()) {
													itemMap.setStatus("Stop");
													HashMap<String, Object> param = new HashMap<String, Object>();
													param.put("what", UpdateTargetEventStatus);
													Bundle b = new Bundle();
													b.putString("key", itemKey);
													param.put("bundle", b);
													if(listener != null)
														listener.onFinished(XmlType.LiveMessage, true, param);
												}
											}
										}								
									}
								} else if(eventList.get(i).code.equals("4") || eventList.get(i).code.equals("5")) {
								
									// Code 4 clears any non-empty status, and code 5 sets Network
									// unless it is already set; both also update every GPS-enabled
									// child.
									if(eventList.get(i).code.equals("4") && !map.getStatus().equals("")) {
											events.put(UpdateTargetEventStatus, true);
											map.setStatus("");	
											ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
											if(extended != null && extended.getItems() != null) {
												for(int j = 0; j < extended.getItems().size(); j++) {
													String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
													GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
													if(itemMap != null && itemMap.getIsGPSEnable()) {
														itemMap.setStatus("");
														HashMap<String, Object> param = new HashMap<String, Object>();
														param.put("what", UpdateTargetEventStatus);
														Bundle b = new Bundle();
														b.putString("key", itemKey);
														param.put("bundle", b);
														if(listener != null)
															listener.onFinished(XmlType.LiveMessage, true, param);
													}
												}
											}										
									} else if(eventList.get(i).code.equals("5") && !map.getStatus().equals("Network")) {
											events.put(UpdateTargetEventStatus, true);	
											map.setStatus("Network");	
											ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
											if(extended != null && extended.getItems() != null) {
												for(int j = 0; j < extended.getItems().size(); j++) {
													String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
													GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
													if(itemMap != null && itemMap.getIsGPSEnable()) {
														itemMap.setStatus("Network");
														HashMap<String, Object> param = new HashMap<String, Object>();
														param.put("what", UpdateTargetEventStatus);
														Bundle b = new Bundle();
														b.putString("key", itemKey);
														param.put("bundle", b);
														if(listener != null)
															listener.onFinished(XmlType.LiveMessage, true, param);
													}
												}
											}										
									}
								} else {
									// Other codes apply only to events that carry an itemId: 101
									// adds the event, and any other code removes the matching
									// event.
									if(!eventList.get(i).itemId.equals("")) {
										if(eventList.get(i).code.equals("101")) {
											map.addEventList(eventList.get(i), false);
											events.put(UpdateTargetEventStatus, true);
										} else {
											if(map.removeEvent(eventList.get(i).eventKey))
												events.put(UpdateTargetEventStatus, true);
										}		
									}
								}
							}
						} else if(eventList.get(i).id.contains("PARK")) {
							// The park is the element itself for an extended device and the parent
							// of a Station otherwise; any other element type fails the cast.
							Park park = null;
							if(map.getElement().getStructType() == StructType.ExtendedDevice)
								park = (Park) map.getElement();
							else{
								Station s = (Station) map.getElement();
								park = (Park) s.getParent();
							}
							// Mode1 shows only code 101, and the event expires after 10 seconds.
							if(park.getMode().equals("Mode1") && eventList.get(i).code.equals("101")) {
								map.addEventList(eventList.get(i), false);
								events.put(UpdateTargetEventStatus, true);
								Bundle removeBundle = new Bundle();
								removeBundle.putString("key", key);
								removeBundle.putString("eventKey", eventList.get(i).eventKey);
								removeBundle.putLong("time", eventList.get(i).TimeInUTC);
								sendMessage(RemoveEvent, removeBundle, 10000);
							} else if(park.getMode().equals("Mode2") && eventList.get(i).code.equals("400")) {
								// In Mode2, code 400 resets detection for that item. If that
								// empties the event list, RemoveAllEvent is posted with no delay
								// instead of an update; it runs after this call returns, because
								// the handler needs the lock this method holds.
								map.resetIUDetection(eventList.get(i).itemId,map.getElement().getStructType());
								if(map.getEventListSize() == 0) {
									sendMessage(RemoveAllEvent, bundle, 0);
								}
								else {
									events.put(UpdateTargetEventStatus, true);
								}
							} else if(park.getMode().equals("Mode2")) {
								// if the IU has parked, remove its other events first
								if(eventList.get(i).code.equals("101"))
									map.removeDifferentIUEvent(eventList.get(i).identify, eventList.get(i).itemId, map.getElement().getStructType());
								// Every other Mode2 event is added and kept, with no expiry
								// message.
								map.addEventList(eventList.get(i), false);
								events.put(UpdateTargetEventStatus, true);
							}
						} else if(eventList.get(i).id.contains("DOOR") || eventList.get(i).id.contains("AccessControl")) {
							if(eventList.get(i).code.equals("1002") || eventList.get(i).code.equals("1003")) {
								// Codes 1002 and 1003 replace the shared bundle with one that
								// carries status Stop, and that bundle is sent for every code
								// collected from this list.
								bundle = new Bundle();
								bundle.putString("key", key);
								bundle.putString("status", "Stop");
								// 1002 clears the status and 1003 sets Stop; neither acts while
								// the device is Network. Changes are copied to each GPS-enabled
								// child.
								if(eventList.get(i).code.equals("1002") && !map.getStatus().equals("") && !map.getStatus().equals("Network")) {
									events.put(UpdateTargetEventStatus, true);
									map.setStatus("");
									ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
									if(extended != null && extended.getItems() != null) {
										for(int j = 0; j < extended.getItems().size(); j++) {
											String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
											GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
											if(itemMap != null && itemMap.getIsGPSEnable()) {
												itemMap.setStatus("");
												HashMap<String, Object> param = new HashMap<String, Object>();
												param.put("what", UpdateTargetEventStatus);
												Bundle b = new Bundle();
												b.putString("key", itemKey);
												param.put("bundle", b);
												if(listener != null)
													listener.onFinished(XmlType.LiveMessage, true, param);
											}
										}
									}									
								} else if(eventList.get(i).code.equals("1003") && !map.getStatus().equals("Stop") && !map.getStatus().equals("Network")) {
									events.put(UpdateTargetEventStatus, true);
									map.setStatus("Stop");
									events.put(UpdateTargetEventStatus, true);		
									ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
									if(extended != null && extended.getItems() != null) {
										for(int j = 0; j < extended.getItems().size(); j++) {
											String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
											GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
											if(itemMap != null && itemMap.getIsGPSEnable()) {
												itemMap.setStatus("Stop");
												HashMap<String, Object> param = new HashMap<String, Object>();
												param.put("what", UpdateTargetEventStatus);
												Bundle b = new Bundle();
												b.putString("key", itemKey);
												param.put("bundle", b);
												if(listener != null)
													listener.onFinished(XmlType.LiveMessage, true, param);
											}
										}
									}									
								}	
							} else if(eventList.get(i).code.equals("4") || eventList.get(i).code.equals("5")) {
								// Codes 4 and 5 move the device between clear and Network.
								// Children whose status code is 1005 are skipped, so a reader that
								// reported its own 1005 keeps Network until a 1004 arrives.
								if(eventList.get(i).code.equals("4") && !map.getStatus().equals("")) {
									events.put(UpdateTargetEventStatus, true);
									map.setStatus("");
									ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
									if(extended != null && extended.getItems() != null) {
										for(int j = 0; j < extended.getItems().size(); j++) {
											String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
											GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
											if(itemMap != null && itemMap.getIsGPSEnable() && !itemMap.getStatusCode().equals("1005")) {
												itemMap.setStatus("");
												HashMap<String, Object> param = new HashMap<String, Object>();
												param.put("what", UpdateTargetEventStatus);
												Bundle b = new Bundle();
												b.putString("key", itemKey);
												param.put("bundle", b);
												if(listener != null)
													listener.onFinished(XmlType.LiveMessage, true, param);
											}
										}
									}
								} else if(eventList.get(i).code.equals("5") && !map.getStatus().equals("Network")) {
									events.put(UpdateTargetEventStatus, true);	
									map.setStatus("Network");
									ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
									if(extended != null && extended.getItems() != null) {
										for(int j = 0; j < extended.getItems().size(); j++) {
											String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
											GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
											if(itemMap != null && itemMap.getIsGPSEnable() && !itemMap.getStatusCode().equals("1005")) {
												itemMap.setStatus("Network");
												HashMap<String, Object> param = new HashMap<String, Object>();
												param.put("what", UpdateTargetEventStatus);
												Bundle b = new Bundle();
												b.putString("key", itemKey);
												param.put("bundle", b);
												if(listener != null)
													listener.onFinished(XmlType.LiveMessage, true, param);
											}
										}
									}
								}	
							} else if(eventList.get(i).code.equals("1101") || eventList.get(i).code.equals("1102") || 
									eventList.get(i).code.equals("1103") || eventList.get(i).code.equals("1104") || eventList.get(i).code.equals("1105") || 
									eventList.get(i).code.equals("1106") || eventList.get(i).code.equals("1107") || eventList.get(i).code.equals("1108") || 
									eventList.get(i).code.equals("1200") || eventList.get(i).code.equals("1202") || eventList.get(i).code.equals("1203") || 
									eventList.get(i).code.equals("4") || eventList.get(i).code.equals("5") || 
									eventList.get(i).code.equals("1004") || eventList.get(i).code.equals("1005")) {
								// The listed codes are shown in the info window and expire after
								// 10 seconds.
								map.addEventList(eventList.get(i), true);
								events.put(UpdateTargetEventStatus, true);
								Bundle removeBundle = new Bundle();
								removeBundle.putString("key", key);
								removeBundle.putString("eventKey", eventList.get(i).eventKey);
								removeBundle.putLong("time", eventList.get(i).TimeInUTC);
								sendMessage(RemoveEvent, removeBundle, 10000);
								// 1004 and 1005 also update each child reader whose interface
								// equals the event's interface: the code becomes the reader's
								// status code, 1005 sets Network and 1004 clears the status. Every
								// child is cast to Reader.
								if((eventList.get(i).code.equals("1004") || eventList.get(i).code.equals("1005"))) {
									ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
									if(extended != null && extended.getItems() != null && eventList.get(i).interFace != null) {
										for(int j = 0; j < extended.getItems().size(); j++) {
											String readerInterface = ((Reader) extended.getItems().get(j)).getInterface();
											if(readerInterface != null && readerInterface.equals(eventList.get(i).interFace)) {
												String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
												GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
												if(itemMap != null && itemMap.getIsGPSEnable()) {
													itemMap.setStatusCode(eventList.get(i).code);
													if(eventList.get(i).code.equals("1005") && !itemMap.getStatus().equals("Network")) {
														itemMap.setStatus("Network");
													} else if(eventList.get(i).code.equals("1004") && !itemMap.getStatus().equals("")) {
														itemMap.setStatus("");
													}
													HashMap<String, Object> param = new HashMap<String, Object>();
													param.put("what", UpdateTargetEventStatus);
													Bundle b = new Bundle();
													b.putString("key", itemKey);
													param.put("bundle", b);
													if(listener != null)
														listener.onFinished(XmlType.LiveMessage, true, param);
												}
											}
										}								
									}
								}										
							}
						} else if(eventList.get(i).id.contains("POS")) {
							// POS uses 1002 to clear the status and 1003 to set Network; no
							// children are updated.
							if(eventList.get(i).code.equals("1002") || eventList.get(i).code.equals("1003")) {
								if(eventList.get(i).code.equals("1002") && !map.getStatus().equals("")) {
									events.put(UpdateTargetEventStatus, true);
									map.setStatus("");								
								} else if(eventList.get(i).code.equals("1003") && !map.getStatus().equals("Network")) {
									events.put(UpdateTargetEventStatus, true);	
									map.setStatus("Network");	
								}									
							} else if(eventList.get(i).code.equals("1108") || eventList.get(i).code.equals("1109")
									|| eventList.get(i).code.equals("1112") || eventList.get(i).code.equals("1202")
									|| eventList.get(i).code.equals("1312") || eventList.get(i).code.equals("1351")
									|| eventList.get(i).code.equals("1352")) {
								// The listed POS codes are shown in the info window and expire
								// after 10 seconds.
								map.addEventList(eventList.get(i), true);
								events.put(UpdateTargetEventStatus, true);
								Bundle removeBundle = new Bundle();
								removeBundle.putString("key", key);
								removeBundle.putString("eventKey", eventList.get(i).eventKey);
								removeBundle.putLong("time", eventList.get(i).TimeInUTC);
								sendMessage(RemoveEvent, removeBundle, 10000);									
							}
						} else if(eventList.get(i).id.contains("VideoAnalytic") && (eventList.get(i).code.contains("41") || eventList.get(i).code.contains("42") 
									|| eventList.get(i).code.contains("43") || eventList.get(i).code.contains("44")|| eventList.get(i).code.contains("47") 
									|| eventList.get(i).code.contains("48") || eventList.get(i).code.contains("50") || eventList.get(i).code.contains("52") 
									|| eventList.get(i).code.contains("55") || eventList.get(i).code.contains("64"))) {
							// Codes are matched by substring, so code 141 passes through 41. Any
							// active value except off, in any letter case, adds the event and
							// schedules its removal after 10 seconds.
							if(!eventList.get(i).active.toLowerCase().equals("off")) {
								map.addEventList(eventList.get(i), false);
								bundle = new Bundle();
								bundle.putString("key", key);
								events.put(UpdateTargetEventStatus, true);
								// remove event later
								Bundle removeBundle = new Bundle();
								removeBundle.putString("key", key);
								removeBundle.putString("eventKey", eventList.get(i).eventKey);
								removeBundle.putLong("time", eventList.get(i).TimeInUTC);
								sendMessage(RemoveEvent, removeBundle, 10000);
							}
						} else if(eventList.get(i).id.contains("RFIDDetection")) {
							// RFID detections are always shown, whatever their active value, and
							// expire after 10 seconds.
							map.addEventList(eventList.get(i), false);
							bundle = new Bundle();
							bundle.putString("key", key);
							events.put(UpdateTargetEventStatus, true);
							// remove event later
							Bundle removeBundle = new Bundle();
							removeBundle.putString("key", key);
							removeBundle.putString("eventKey", eventList.get(i).eventKey);
							removeBundle.putLong("time", eventList.get(i).TimeInUTC);
							sendMessage(RemoveEvent, removeBundle, 10000);
						} else if(eventList.get(i).active.equals("on")) {
							// Any other event is kept while active is on and removed when it goes
							// off; an off event on an empty list is ignored without calling
							// removeEvent.
							map.addEventList(eventList.get(i), false);
							events.put(UpdateTargetEventStatus, true);
						} else if(eventList.get(i).active.equals("off")) {
							if(map.getEventListSize() != 0 && map.removeEvent(eventList.get(i).eventKey))
								events.put(UpdateTargetEventStatus, true);
						}
					} else {
						// Network and video status events both write key into the shared bundle
						// before anything else.
						bundle.putString("key", key);
						if(eventList.get(i).id.contains("Network")){
							// A recovery is applied only while the target is Network, and a loss
							// only while it is not, so repeated events report nothing.
							boolean previousStatusIsDisconnect = map.getStatus().equals("Network");
							bundle.putString("status", "Network");
							if((eventList.get(i).active.equals("on") || eventList.get(i).id.contains("NetworkRecovery") || eventList.get(i).id.contains("VideoRecovery"))&& previousStatusIsDisconnect) {
								events.put(UpdateTargetEventStatus, true);
								map.setStatus("");
								// The cleared status is pushed to every child of an extended
								// device, whether or not GPS is enabled, with status Network in
								// each child's bundle.
								if(key.contains(StructType.ExtendedDevice.toString())) {
									ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
									if(extended != null && extended.getItems() != null) {
										for(int j = 0; j < extended.getItems().size(); j++) {
											String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
											GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
											if(itemMap != null) {
												itemMap.setStatus("");
												HashMap<String, Object> param = new HashMap<String, Object>();
												param.put("what", UpdateTargetEventStatus);
												Bundle b = new Bundle();
												b.putString("status", "Network");
												b.putString("key", itemKey);
												param.put("bundle", b);
												if(listener != null)
													listener.onFinished(XmlType.LiveMessage, true, param);
											}
										}
									}									
								} else if(key.contains(StructType.Source.toString())) {
									// For a Source, the device keys come from the database helper,
									// looked up by the element id. Each device's key is rebuilt
									// from its element type, parent id and id for items, or from
									// type and id otherwise.
									ArrayList<String> arrayList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(map.getElement().getId());
									for(int j = 0; j < arrayList.size(); j++) {
										GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(arrayList.get(j));
										if(itemMap != null) {
											String itemKey;
											if(itemMap.getElement().getStructType() == StructType.Item) {
												Item item = (Item) itemMap.getElement();
												itemKey = item.getStructType().toString()+" "+item.getParent().getId()+" "+item.getId();
											}else {
												itemKey = itemMap.getElement().getStructType().toString()+" "+itemMap.getElement().getId();
											}
											itemMap.setStatus("");
											HashMap<String, Object> param = new HashMap<String, Object>();
											param.put("what", UpdateTargetEventStatus);
											Bundle b = new Bundle();
											b.putString("status", "Network");
											b.putString("key", itemKey);
											param.put("bundle", b);
											if(listener != null)
												listener.onFinished(XmlType.LiveMessage, true, param);
										}
									}
								} 
							} else if(!previousStatusIsDisconnect && !eventList.get(i).active.equals("on") && !(eventList.get(i).id.contains("NetworkRecovery") || eventList.get(i).id.contains("VideoRecovery"))) {
								// A loss drops general events and sets Network on the target, then
								// on each child or Source device, mirroring the recovery path.
								events.put(UpdateTargetEventStatus, true);
								map.removeGeneralEvent();
								map.setStatus("Network");
								if(key.contains(StructType.ExtendedDevice.toString())) {
									ExtendedDevice extended = DataManager.getInstance().getExtendedDeviceConfig().get(key.replace(StructType.ExtendedDevice.toString()+" ", ""));
									if(extended != null && extended.getItems() != null) {
										for(int j = 0; j < extended.getItems().size(); j++) {
											String itemKey = StructType.Item.toString()+" "+extended.getId()+" "+extended.getItems().get(j).getId();
											GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(itemKey);
											if(itemMap != null) {
												itemMap.removeGeneralEvent();
												itemMap.setStatus("Network");
												HashMap<String, Object> param = new HashMap<String, Object>();
												param.put("what", UpdateTargetEventStatus);
												Bundle b = new Bundle();
												b.putString("status", "Network");
												b.putString("key", itemKey);
												param.put("bundle", b);
												if(listener != null)
													listener.onFinished(XmlType.LiveMessage, true, param);
											}
										}
									}									
								} else if(key.contains(StructType.Source.toString())) {
									ArrayList<String> arrayList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(map.getElement().getId());
									for(int j = 0; j < arrayList.size(); j++) {
										GoogleMap itemMap = DataManager.getInstance().getMapOnViewConfig().get(arrayList.get(j));
										if(itemMap != null) {
											String itemKey;
											if(itemMap.getElement().getStructType() == StructType.Item) {
												Item item = (Item) itemMap.getElement();
												itemKey = item.getStructType().toString()+" "+item.getParent().getId()+" "+item.getId();
											}else {
												itemKey = itemMap.getElement().getStructType().toString()+" "+itemMap.getElement().getId();
											}
											itemMap.removeGeneralEvent();
											itemMap.setStatus("Network");
											HashMap<String, Object> param = new HashMap<String, Object>();
											param.put("what", UpdateTargetEventStatus);
											Bundle b = new Bundle();
											b.putString("status", "Network");
											b.putString("key", itemKey);
											param.put("bundle", b);
											if(listener != null)
												listener.onFinished(XmlType.LiveMessage, true, param);
										}
									}
								} 
							}  
						} else {
							// update the video status list
							String videoStatus = "Video";
							// The port, when present, names the entry: port 2 gives Video2. Events
							// without a port share the entry Video.
							if(!eventList.get(i).port.equals(""))
								videoStatus = "Video"+eventList.get(i).port;
							// Recovery or active on removes the entry, and anything else adds it;
							// the target status is settled after the loop from the change in list
							// size.
							if(eventList.get(i).active.equals("on") || eventList.get(i).id.contains("VideoRecovery"))
								map.removeVideoStatusList(videoStatus);
							else 
								map.putVideoStatusList(videoStatus);
							isRefresh = true;
						}
					}
				}
				

				// HashMap iteration has no set order, so the listener cannot rely on the order of
				// codes; every code gets the same final bundle.
				Iterator<Integer> iter = events.keySet().iterator();
				while(iter.hasNext()) {
					int key2 = iter.next();
					if(events.get(key2)) {
						HashMap<String, Object> param = new HashMap<String, Object>();
						param.put("what", key2);
						param.put("bundle", bundle);
						if(listener != null)
							listener.onFinished(XmlType.LiveMessage, true, param);
					}
				}

			// refresh the target status when the video status list size changed
			if(map != null && isRefresh && oldSize!= map.getVideoStatusListSize()) {
				// A larger list means a new video loss, so the target shows Video; a smaller list
				// clears the status. Example: oldSize 0 and a loss on port 2 make the size 1 and
				// set Video. The map is read again from DataManager by key.
				HashMap<String, Object> param = new HashMap<String, Object>();
					if(oldSize < map.getVideoStatusListSize()) {
						DataManager.getInstance().getMapOnViewConfig().get(key).setStatus("Video");
						param.put("what", UpdateTargetEventStatus);
					} else {
						DataManager.getInstance().getMapOnViewConfig().get(key).setStatus("");
						param.put("what", UpdateTargetEventStatus);
					}
					Bundle b = new Bundle();
					b.putString("key", key);
					param.put("bundle", b);
					if(listener != null)
						listener.onFinished(XmlType.LiveMessage, true, param);
				}
			}
		}
	}
	
	/**
	 * Only the first event is examined. Returns true for an extended device key when that event is
	 * AccessControl with 1002 to 1005, 4 or 5, or NETWORKDIO with 2, or, because of how the ors
	 * are grouped, any event whose code is 3, 4 or 5.
	 */
	private boolean isExtendedDeviceStatusEvent(String key, ArrayList<LiveMessageEvent> eventList) {
		return (key.contains(StructType.ExtendedDevice.toString()) && (
				(eventList.get(0).id.contains("AccessControl") && 
						(eventList.get(0).code.equals("1002") || eventList.get(0).code.equals("1003") || eventList.get(0).code.equals("1004") || eventList.get(0).code.equals("1005")
								|| eventList.get(0).code.equals("4")|| eventList.get(0).code.equals("5"))) 
				|| (eventList.get(0).id.contains("NETWORKDIO") && eventList.get(0).code.equals("2") ) || eventList.get(0).code.equals("3")
				 || eventList.get(0).code.equals("4") || eventList.get(0).code.equals("5")));
	}
	
	/**
	 * Send the message to the node/device tree handler, this handler is used to update target status
	 * @param what Event type.
	 * @param bundle Data included in event.
	 * @param delay Delay time.
	 */
	private void sendMessage(int what, Bundle bundle, long delay) {
		// what selects the handler case: 5, 6 and 7 pick the removal cases, and anything else is
		// read as a GPS timeout. The delay is in milliseconds.
		Message message = new Message();
		message.what = what;
		message.setData(bundle);
		handler.sendMessageDelayed(message, delay);
	}
	
	/**
	 * Remove the message from node/device tree handler.
	 * @param time event time
	 */
	private void removeMessage(int time) {
		// Cancels every pending message with this what. It is used only for GPS timeouts, whose
		// what is the target's last event time.
		handler.removeMessages(time);
	}
	
	/**
	 * Handler for node/device tree live message events.
	 */
	public class MyHandler extends Handler {
		
		/**
		 * Runs on the Looper thread the handler was built on. Taking the outer lock makes each
		 * case wait for any onEventReceived call in progress, so a removal never sees a
		 * half-applied event list.
		 */
		@Override
	    public synchronized void handleMessage(Message msg) {
			synchronized(MapLiveMessageAction.this) {
			switch(msg.what) {
			case RemoveEvent:
				// This is the bundle built when the event was shown. Removal uses the stored time
				// when the target has an info window, and the notify list otherwise; an update is
				// reported even when no map remains.
				Bundle bundle = msg.getData();
				String key = bundle.getString("key");
				String eventKey = bundle.getString("eventKey");
				long time = bundle.getLong("time");
				GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(key);
				if(map != null && map.getHasInfoWindow())
					map.removeEvent(eventKey,time);
				else if(map != null)
					map.removeNotifyEvent(eventKey);
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("what", UpdateTargetEventStatus);
				param.put("bundle", bundle);
				if(listener != null)
					listener.onFinished(XmlType.LiveMessage, true, param);
				break;
			case RemoveAllEvent:
				// Clears the target's general events. The map is looked up without a null check,
				// so the key must still be in DataManager.
				Bundle b = msg.getData();
				String k = b.getString("key");
				GoogleMap m = DataManager.getInstance().getMapOnViewConfig().get(k);
				m.removeGeneralEvent();
				HashMap<String, Object> param2 = new HashMap<String, Object>();
				param2.put("what", UpdateTargetEventStatus);
				param2.put("bundle", b);
				if(listener != null)
					listener.onFinished(XmlType.LiveMessage, true, param2);
				break;
			case RemoveTarget:
				HashMap<String, Object> param3 = new HashMap<String, Object>();
				// Removal is reported only while the target still shows a DefaultTarget marker;
				// the entry itself stays in DataManager.
				String k2 = msg.getData().getString("key");
				GoogleMap m2 = DataManager.getInstance().getMapOnViewConfig().get(k2);
				if(m2 != null && m2.getMarker("DefaultTarget") != null) {
					param3.put("what", RemoveTarget);
					param3.put("bundle", msg.getData());
					if(listener != null)
						listener.onFinished(XmlType.LiveMessage, true, param3);
				}
				break;
			default:
				// GPS timeout
				String key2 = msg.getData().getString("key");
				// Any other what is a GPS timeout: the target is set to GPS and an update is
				// reported with a fresh bundle, unless the map is gone.
				GoogleMap map2 = DataManager.getInstance().getMapOnViewConfig().get(key2);
				if(map2 != null) {
					map2.setStatus("GPS");
					HashMap<String, Object> param4 = new HashMap<String, Object>();
					Bundle b2 = new Bundle();
					b2.putString("key", key2);
					param4.put("what", UpdateTargetEventStatus);
					param4.put("bundle", b2);
					if(listener != null)
						listener.onFinished(XmlType.LiveMessage, true, param4);
				}
				break;
			}
			}
		}
		
	}
}
