/*
 * Draws a server-side timeline: it asks for recording and event track data over the shown time
 * range, turns the reply into per-pixel colours in eventData, and loads bookmarks for the same
 * range. updateTrack builds a request URL from the element's struct type and starts it on
 * xmlHandler with this panel as listener. onFinished takes each reply, calls setData to paint it,
 * and may chain more requests: a linked camera's track, then bookmarks, or an older access search.
 * On ZNR servers upDateZnrTrack instead fills per-second byte arrays from
 * DeviceSearchTrackHandler's cache and merges later DeviceSearchTrack replies into them. Reply
 * handling and painting share the eventData lock, and isTrckInit is set once a result has been
 * shown.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.ZnrUtil;
import acti.data.struct.Bookmark;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.LinkedDevice;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.TrackEvent;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.BlueLineClickListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.SearchBookmarkAction;
import acti.xml.action.SearchTrackAction;
import acti.xml.action.XmlHandler.XmlType;
import acti.xml.action.ZnrDeviceSearchTrackAction;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.MotionEvent;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerTimePanel extends TimePanel implements OnActionFinishedListener {

	/**
	 * Latest successful SearchTrack reply, mapping keys such as Record, Motion or TimeTrack to
	 * dash-separated strings that setTrackData splits and paints.
	 */
	private HashMap<String, String> trackData;
	
	/**
	 * During the two-step linked-camera search, holds the element's own reply so its TimeTrack
	 * entry can be copied into the camera's reply.
	 */
	private HashMap<String, String> extendedDevicetrackData;
	
	/**
	 * True between the element's reply and the linked camera's reply; while set, setData paints
	 * trackData as if the element were a Device.
	 */
	private boolean isLinkedDevice;
	private Context context;
	private BookmarkDetailDialogFragment dialog;
	private BookmarkListDialog listdialog;
	
	/**
	 * ZNR only: per-second arrays under Recording, DI and Motion, where index 0 is the second at
	 * startTime / 1000 and each value is 0 or 1.
	 */
	private HashMap<String, byte[]> camTrcakData;
	/**
	 * Camera resolved in setParameter; only assigned in Camera display mode, and the linked-camera
	 * and bookmark requests in onFinished read it.
	 */
	private Device device;
	
	public ServerTimePanel(Context context, int atterSetId, BlueLineClickListener blueLineClickListener) {
		super(context, atterSetId, blueLineClickListener);
		this.context = context;
		// Placeholder so onSingleTapUp can call isVisible before any bookmark has been opened; a
		// tap replaces it with a new instance.
		dialog = new BookmarkDetailDialogFragment();
		listdialog = new BookmarkListDialog(context, null, null);
	}
	
	@Override
	public void setParameter(String ip, String port, String deviceId, String account, String password,
			Element element, String title, ServerType serverType, DisplayMode displayMode) {
		super.setParameter(ip, port, deviceId, account, password, element, title, serverType, displayMode);

		// In Camera mode the track and bookmarks come from a camera: the first linked device of an
		// ExtendedDevice, Item or POS, or the element itself for a Device. get(0) expects at least
		// one linked device.
		if (displayMode == DisplayMode.Camera){
			String tempId = "";
			if(element.getStructType() == StructType.ExtendedDevice) {
				ExtendedDevice temp = (ExtendedDevice)element;
				tempId = temp.getLinkedDevices().get(0).id;
			} else if (element.getStructType() == StructType.Item) {
				Item temp = (Item)element;
				tempId = temp.getLinkedDevices().get(0).id;
			} else if (element.getStructType() == StructType.POS) {
				POS temp = (POS)element;
				tempId = temp.getLinkedDevices().get(0).id;
			} else if (element.getStructType() == StructType.Device) {
				tempId = element.getId();
			}
			device = DataManager.getInstance().getDevice(tempId);
		}
		
	}

	@Override
	public void init(float scale, long start, long onePixelToTimeMSec,
			long height) {
		super.init(scale, start, onePixelToTimeMSec, height);
		// Time spanned by 5 dp of screen, used in onFinished as the minimum gap between redraws
		// while ZNR replies stream in.
		period = JUtil.dip2px(getContext(), 5) * onePixelToTimeMSec;
	}

	@Override
	protected void updateTrack() {
		// GoogleMap elements have no track and send no request.
		if (element.getStructType() != StructType.GoogleMap) {
			String url = null;
			SearchTrackAction action = new SearchTrackAction();
			
			if (element.getStructType() == StructType.Device) {
				// ZNR devices are handled by upDateZnrTrack, which starts its own action; the
				// non-ZNR check at the end keeps this method from starting a second one.
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR) {
					upDateZnrTrack();
				} else {
					// When the range has fewer seconds than the panel has pixels, the request asks
					// for a few more points and extends the end by one second. Example: 60 s over
					// width 300 gives spanRate ceil(300/60) = 5 and searchWidth 305.
					int searchRange = (int)(endTime - startTime) / 1000;
					if (searchRange < width) {
						int spanRate = (int)Math.ceil((double)width / (double)searchRange);
						int searchWidth = width + spanRate;
						url = UrlManager.getInstance().getSearchTrackUrl(ip, port, deviceId,
								String.valueOf(startTime), String.valueOf(endTime + 1000), String.valueOf(searchWidth));
					} else {
						url = UrlManager.getInstance().getSearchTrackUrl(ip, port, deviceId,
								String.valueOf(startTime), String.valueOf(endTime), String.valueOf(width));
					}
				}
			}
			else if(element.getStructType() == StructType.ExtendedDevice) {
				ExtendedDevice temp = (ExtendedDevice)element;
				if(temp.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
					url = UrlManager.getInstance().getNetworkDIOSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
							String.valueOf(endTime), String.valueOf(width));
				} else if(temp.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
					url = UrlManager.getInstance().getCarParkSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
							String.valueOf(endTime), String.valueOf(width), null);
				} else if(temp.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
					// Whether the access server takes the old door command is cached per source id
					// on CMS and per server type otherwise; onFinished records the answer after a
					// reply.
					String accessCommandIsOld = serverType == ServerType.CMS ? DataManager.getInstance().getAccessCommandIsOld(temp
							.getSourceId()) : DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
					if(accessCommandIsOld != null
							&& Boolean.valueOf(accessCommandIsOld)){
						url = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(ip, port, deviceId, String.valueOf(startTime),
								String.valueOf(endTime), String.valueOf(width), null);
						// The search type travels with the action so that onFinished can tell
						// which command form answered.
						action.setSearchType("Access_Search_Old");
					} else {
						url = UrlManager.getInstance().getAccessSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
								String.valueOf(endTime), String.valueOf(width), null);
						action.setSearchType("Access_Search");
					}
				}
			}
			else if (element.getStructType() == StructType.Item) {
				Item temp = (Item) element;
				if (temp.getItemType() == ItemType.DI || temp.getItemType() == ItemType.DO) {
					url = UrlManager.getInstance().getNetworkDIOSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
							String.valueOf(endTime), String.valueOf(width), deviceId + "-" + temp.getId());
				} else if (temp.getItemType() == ItemType.Station) {
					url = UrlManager.getInstance().getCarParkSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
							String.valueOf(endTime), String.valueOf(width), deviceId + "-" + temp.getId());
				} else if (temp.getItemType() == ItemType.Reader)  {
					String accessCommandIsOld = serverType == ServerType.CMS ? DataManager.getInstance().getAccessCommandIsOld(temp
							.getSourceId()) : DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
					if(accessCommandIsOld != null
							&& Boolean.valueOf(accessCommandIsOld)){
						url = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(ip, port, deviceId, String.valueOf(startTime),
								String.valueOf(endTime), String.valueOf(width), deviceId + "-" + temp.getId());
						action.setSearchType("Access_Search_Old");
					} else {
						url = UrlManager.getInstance().getAccessSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
								String.valueOf(endTime), String.valueOf(width),  "3-" + deviceId + "-" + temp.getId());
						action.setSearchType("Access_Search");
					}
				}
			}
			else if (element.getStructType() == StructType.POS) {
				url = UrlManager.getInstance().getPOSSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
						String.valueOf(endTime), String.valueOf(width));
			}
			
			// Under ZNR no SearchTrackAction is sent from here, for any struct type.
			if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR) {
				action.setParameter(url, account, password, this );
			
				xmlHandler.start(action);
			}
		}
	}

	@Override
	public void updateTrack(long currentTime) {

		// if current time within overlap area, don't stop task
		long showStartTime = currentTime + onePanelTotalTime / 2L;
		long showEndTime = currentTime - onePanelTotalTime / 2L;
		long overlapTime = JUtil.dip2px (getContext(), 10) * onePixelToMSec;

		if ((showStartTime >= startTime && showStartTime <= (endTime+overlapTime))
				|| (showEndTime >= startTime && showEndTime <= (endTime+overlapTime)) ) {
			startUpdateTrack();
		} else {
			stopUpdateTrack();
		}
	}

	@Override
	protected void setData() {
		// initEventData runs first so each repaint starts from a reset eventData before the track
		// colours are applied.
		initEventData();

		if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR) {
			if (trackData != null) {
				// isLinkedDevice makes the camera reply, which arrives while the element is not a
				// Device, paint like a Device track.
				if ((element.getStructType() ==StructType.Device) || isLinkedDevice) {
					setTrackData();
				} else if (element.getStructType() ==StructType.ExtendedDevice) {
					ExtendedDevice temp = (ExtendedDevice) element;
					if ((temp.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
							|| (temp.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
							|| (temp.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)) {
						setTrackData();
					}
				}
				else if (element.getStructType() ==StructType.Item) {
					Item temp = (Item) element;
					if ((temp.getItemType() == ItemType.DI) || (temp.getItemType() == ItemType.DO)
							|| (temp.getItemType() == ItemType.Station)
							|| (temp.getItemType() == ItemType.Reader)) {
						setTrackData();
					}
				}
				else if (element.getStructType() ==StructType.POS) {
					setTrackData();
				}
			}
		} else {
			// ZNR path: each pixel column i covers the seconds from (onePixelToMSec * i) / 1000 to
			// (onePixelToMSec * (i + 1)) / 1000, both included. Example: 2500 ms per pixel puts
			// column 2 on seconds 5 to 7.
			if (camTrcakData.size() > 0) {

				byte[] r = camTrcakData.get("Recording");
				byte[] d = camTrcakData.get("DI");
				byte[] m = camTrcakData.get("Motion");
				
				int startIdx = 0;
				int endIdx = 0;
				for(int i = 0; i < eventData.length; i++) {		// i is index of TimePanel
					startIdx = (int)(startTime + (onePixelToMSec * i) - startTime) / 1000;		// get data array's index
					endIdx = (int)(startTime + (onePixelToMSec * (i + 1)) - startTime) / 1000;

					for(int j = startIdx; j <= endIdx; j++) {
						// Seconds beyond the shortest array are skipped, so columns past the
						// fetched data keep their initial value.
						if (d.length > j && m.length > j && r.length > j) {
							// DI, when enabled, wins and stops the column; motion is painted only
							// when enabled; recording colour is applied only when the column is
							// not already motion colour, so a recorded second never hides an
							// event.
							if (isEventEnable[1] && d[j] == 1 ) {
								eventData[i] = getContext().getResources().getColor(R.color.timetracker_motion);
								break;
							}
							else if (isEventEnable[0] && m[j] == 1 && (eventData[i] != getContext().getResources().getColor(R.color.timetracker_motion)) ) {
								eventData[i] = getContext().getResources().getColor(R.color.timetracker_motion);
							} 
							else if (r[j] == 1 && (eventData[i] != getContext().getResources().getColor(R.color.timetracker_motion)) ) {
								eventData[i] = getContext().getResources().getColor(R.color.timetracker_schedule_record);
							}
						}
					}
				}
			}
		}
	}
	
	private void upDateZnrTrack() {
		// The ZNR device works in whole seconds, so the panel's millisecond bounds are divided by
		// 1000 here.
		long deviceStartTime = startTime / 1000;
    	long deviceEndTime = endTime / 1000;
    	DeviceSearchTrackHandler handler = DeviceSearchTrackHandler.getInstance(getContext());
    	long deviceCurrentTime = handler.getDeviceCurrentTime();

    	ZnrUtil.Log("ZnrTrack", "deviceStartTime:" + deviceStartTime);
    	ZnrUtil.Log("ZnrTrack", "deviceEndTime:" + deviceEndTime);
    	
        ZnrDeviceSearchTrackAction action = new ZnrDeviceSearchTrackAction();
        
        
        // Before the range has been fully read the whole range is queried; afterwards only the
        // last 60 seconds up to the device's current time.
        if (!isQueryFinished) {
        	action.setStartTime(deviceStartTime);
        	action.setEndTime(deviceEndTime);
        } else {
        	action.setStartTime(deviceCurrentTime - 60);
        	action.setEndTime(deviceCurrentTime);
        }
        
        // The URL always carries the full range in seconds; the action's start and end times set
        // above are separate.
        action.setParameter(UrlManager.getInstance().getZNRPlayBackEventUrl(ip, port, deviceId, startTime / 1000,
				endTime / 1000), account, password, this);
        action.setQueryTime(deviceCurrentTime);
        
        int startBit = 0;
        int idx = 0;
		long _id = -1;
		int id = 0;
		
		Integer tempId = null;
		// Local map of byte arrays, separate from the String-valued trackData field; it stays null
		// when isTrckInit is already true, and then nothing below uses it.
		HashMap<String, byte[]> trackData = null;
		
		// Range contains the device's current time: decode whatever the handler has cached. Each
		// int from getTrackByIndex packs 8 seconds at 4 bits each.
		if(deviceCurrentTime != 0 && (deviceCurrentTime >= deviceStartTime && deviceCurrentTime <= deviceEndTime)) {
			if(!isTrckInit) {
				trackData = new HashMap<String, byte[]>();
				id = 0;
				byte[] _r = new byte[(int)(deviceEndTime - deviceStartTime + 1)];
				byte[] _d = new byte[(int)(deviceEndTime - deviceStartTime + 1)];
				byte[] _m = new byte[(int)(deviceEndTime - deviceStartTime + 1)];
					for(int i = 0; i < _r.length; i++) {
						// isStop aborts the decode mid-loop, and then no action is started either.
						if (isStop) {
							return;
						}
						// Example: second 1000013 reads int 125001 (1000013 / 8) at bit 20
						// ((1000013 % 8) * 4); of that nibble, bit 0 is recording, bit 1 motion
						// and bit 2 DI.
						startBit = (int)(((id + deviceStartTime) % 8) * 4);
						idx = (int)((id + deviceStartTime) / 8);
						
						// Eight consecutive seconds share one int, so the handler is queried only
						// when the index changes.
						if (_id != idx) {
							tempId = handler.getTrackByIndex(idx);
							_id = idx;
						}
						if (tempId == null) {
							_r[id] = 0;
							_d[id] = 0;
							_m[id] = 0;
						} else {
							byte data = (byte)((tempId) >>> startBit);
							_r[id] = (byte)(data & 0x01);
							_m[id] = (byte)((data & 0x02) >>> 1);
							_d[id] = (byte)((data & 0x04) >>> 2);
						}
						id++;
					}
					trackData.put("Recording", _r);
					trackData.put("DI", _d);
					trackData.put("Motion", _m);
			}	
		} else if(deviceCurrentTime != 0 && deviceStartTime > deviceCurrentTime) {
			if(!isTrckInit) {
				trackData = new HashMap<String, byte[]>();
				id = 0;
				byte[] _r = new byte[(int)(deviceEndTime - deviceStartTime + 1)];
				byte[] _d = new byte[(int)(deviceEndTime - deviceStartTime + 1)];
				byte[] _m = new byte[(int)(deviceEndTime - deviceStartTime + 1)];

				for(int i = 0; i < _r.length; i++) {
					if (isStop) {
						return;
					}
					_r[id] = 0;
					_d[id] = 0;
					_m[id] = 0;
					id++;
				}
				trackData.put("Recording", _r);
				trackData.put("DI", _d);
				trackData.put("Motion", _m);
			}
		} else {
			// Current time unknown (0) or range wholly before it: decode as above and also check
			// whether the range is complete.
			if(!isTrckInit) {
				trackData = new HashMap<String, byte[]>();
				id = 0;
				byte[] _r = new byte[(int)(deviceEndTime - deviceStartTime + 1)];
				byte[] _d = new byte[(int)(deviceEndTime - deviceStartTime + 1)];
				byte[] _m = new byte[(int)(deviceEndTime - deviceStartTime + 1)];

					// flag becomes 1 as soon as a second has no cached int or its nibble's fourth
					// bit is clear; it stays 0 only if every second has that bit set.
					byte[] flag = {0};
					for(int i = 0; i < _r.length; i++) {
						if (isStop) {
							return;
						}
						startBit = (int)(((id + deviceStartTime) % 8) * 4);
						idx = (int)((id + deviceStartTime) / 8);
						
						if (_id != idx) {
							tempId = handler.getTrackByIndex(idx);
							_id = idx;
						}
						
						 if (tempId == null) {
							flag[0] = 1;
							_r[id] = 0;
							_d[id] = 0;
							_m[id] = 0;
						} else {
							byte data = (byte)((tempId) >>> startBit);
							_r[id] = (byte)(data & 0x01);
							_m[id] = (byte)((data & 0x02) >>> 1);
							_d[id] = (byte)((data & 0x04) >>> 2);
							if (flag[0] == 0 && (data & 0x08) == 0) {
								flag[0] = 1;
							}
						}
						id++;
					}
					trackData.put("Recording", _r);
					trackData.put("DI", _d);
					trackData.put("Motion", _m);

				// A complete cache marks the query finished, so the next call asks only for the
				// last 60 seconds.
				if (flag[0] == 0) {
					isQueryFinished = true;
				}
			}
		}
		
		// The first result is published under the eventData lock so painting never sees a half-set
		// camTrcakData; later calls leave the array in place and only send the query.
		if(!isTrckInit) {
			synchronized (eventData) {
				camTrcakData = trackData;
				setData();
			}
			postInvalidate();
			isTrckInit = true;
		}

		xmlHandler.start(action);
	}

	/**
	 * Each entry is a dash-separated list handed to setEventData with its colour; scheduled and
	 * manual recording always apply, Motion, DI, Sound and Track only when isEventEnable slots 0
	 * to 3 are set, and Sound and Track only on NVR, CMS or BKS servers.
	 */
	private void setTrackData() {

		if (trackData != null) {

			if (trackData.get("Record") != null) {
				String[] s = trackData.get("Record").split("-");
				setEventData(s, getContext().getResources().getColor(R.color.timetracker_schedule_record));
			}

			if (trackData.get("ManualRecord") != null) {
				String[] s = trackData.get("ManualRecord").split("-");
				setEventData(s, getContext().getResources().getColor(R.color.timetracker_manual_record));
			}

			if (isEventEnable[0] && trackData.get("Motion") != null) {
				String[] s = trackData.get("Motion").split("-");
				setEventData(s, getContext().getResources().getColor(R.color.timetracker_motion));
			}

			if (isEventEnable[1] && trackData.get("DI") != null) {
				String[] s = trackData.get("DI").split("-");
				setEventData(s, getContext().getResources().getColor(R.color.timetracker_motion));
			}

			if (isEventEnable[2] && trackData.get("Sound") != null) {
				if (serverType == ServerType.NVR || serverType == ServerType.CMS) {
					String[] s = trackData.get("Sound").split("-");
					setEventData(s, getContext().getResources().getColor(R.color.timetracker_motion));
				} else if (serverType == ServerType.BKS) {
					String[] s = trackData.get("Sound").split("-");
					setEventData(s, getContext().getResources().getColor(R.color.timetracker_motion));				
				}
			}

			if (isEventEnable[3] && trackData.get("Track") != null) {
				if (serverType == ServerType.NVR || serverType == ServerType.CMS) {
					String[] s = trackData.get("Track").split("-");
					setEventData(s, getContext().getResources().getColor(R.color.timetracker_motion));
				} else if (serverType == ServerType.BKS) {
					String[] s = trackData.get("Track").split("-");
					setEventData(s, getContext().getResources().getColor(R.color.timetracker_motion));				
				}
			}

			if (trackData.get("TimeTrack") != null) {
				String[] s = trackData.get("TimeTrack").split("-");
				setEventData(s, getContext().getResources().getColor(R.color.timetracker_motion));
			}
		}

	}

	@Override
	public void onFinished(XmlType type, boolean success, Object object) {
		// Replies arrive on the listener; they are applied under the eventData lock that
		// upDateZnrTrack and the DeviceSearchTrack branch also hold.
		if (type == XmlType.SearchTrack) {
			if (success) {
				synchronized (eventData) {
				
					trackData = (HashMap<String, String>) object;

					// For doors and readers, any successful search type other than Access_Search
					// is stored as old, so the next updateTrack goes straight to the form that
					// worked.
					if (((element.getStructType() == StructType.ExtendedDevice) && ((ExtendedDevice)element).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door )
						||	(element.getStructType() == StructType.Item && ((Item) element).getItemType() == ItemType.Reader) ) {			
						if(trackData.get("SearchType") != null){
							boolean isOld = trackData.get("SearchType").equals("Access_Search") == true ? false : true;

							if(serverType == ServerType.CMS) {
								DataManager.getInstance().putAccessCommandIsOld(element.getSourceId(), String.valueOf(isOld));
							} else
								DataManager.getInstance().putAccessCommandIsOld(serverType.toString(), String.valueOf(isOld));	
						}
					}
					
					if (element.getStructType() ==StructType.Device) {
						if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR) {
							setData();
							isTrckInit = true;
						} else {
							setData();

							// Bookmarks are searched over the range widened on both sides by the
							// bookmark icon's width in time, so icons straddling an edge are still
							// found.
							Long overlapTime = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_bookmark_2x).getWidth()
									* onePixelToMSec;
							String url = UrlManager.getInstance().getSearchBookmark(ip, port, deviceId,
									String.valueOf(startTime - overlapTime), String.valueOf(endTime + overlapTime));

							SearchBookmarkAction action = new SearchBookmarkAction();

							// On CMS, sources whose product id contains ENR get no bookmark search
							// and the track counts as shown at once; ENR products outside CMS skip
							// bookmarks above.
							if (serverType == ServerType.CMS) { // skip ENR products
								if (DataManager.getInstance().getSource(element.getSourceId())
										.getProductId().contains("ENR") == false) {
									url = UrlManager.getInstance().getSearchBookmark(ip, port, deviceId,
											String.valueOf(startTime - overlapTime), String.valueOf(endTime + overlapTime));
									action.set_CMS_deviceId(element.getId());
									action.setParameter(url, account, password, this);
									xmlHandler.start(action);	
								} else {
									isTrckInit = true;
								}
							} else {
								action.setParameter(url, account, password, this);
								xmlHandler.start(action);	
							}
						}
					} else if (( (element.getStructType() == StructType.ExtendedDevice) || (element.getStructType() == StructType.Item ) || (element.getStructType() == StructType.POS))
							&& displayMode != null && displayMode == DisplayMode.Camera) {
						// First reply for a camera-mode element: keep it and request the linked
						// camera's track; CMS addresses the camera by getDeviceId, others by
						// getId.
						if (isLinkedDevice == false) {
							extendedDevicetrackData = trackData;
							isLinkedDevice = true;
							
							String searchTrackUrl = (serverType == ServerType.CMS ? UrlManager.getInstance().getSearchTrackUrl(ip, port,
									device.getDeviceId(), String.valueOf(startTime), String.valueOf(endTime),
									String.valueOf(width)) : UrlManager.getInstance().getSearchTrackUrl(ip,
											port, device.getId(), String.valueOf(startTime), String.valueOf(endTime), String.valueOf(width)));

							SearchTrackAction action = new SearchTrackAction();

							action.setParameter(searchTrackUrl, account, password, this);

							xmlHandler.start(action);
						} else {
							// Second reply: the camera's track gains the element's TimeTrack, is
							// painted while isLinkedDevice is still true, and the flag is cleared
							// only after the bookmark request is built.
							trackData.put("TimeTrack", extendedDevicetrackData.get("TimeTrack"));
							setData();

							Long overlapTime = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_bookmark_2x).getWidth()
									* onePixelToMSec;
							String url = UrlManager.getInstance().getSearchBookmark(ip, port, device.getId(),
									String.valueOf(startTime - overlapTime), String.valueOf(endTime + overlapTime));

							SearchBookmarkAction action = new SearchBookmarkAction();

							if (serverType == ServerType.CMS) { // skip ENR products
								if (DataManager.getInstance().getSource(device.getSourceId())
										.getProductId().contains("ENR") == false) {
									url = UrlManager.getInstance().getSearchBookmark(ip, port, device.getDeviceId(),
											String.valueOf(startTime - overlapTime), String.valueOf(endTime + overlapTime));
									action.set_CMS_deviceId(device.getId());
									action.setParameter(url, account, password, this);
									xmlHandler.start(action);	
								}
								else {
									isTrckInit = true;
								}
							} else {
								action.setParameter(url, account, password, this);
								xmlHandler.start(action);	
							}
							isLinkedDevice = false;
						}
						
					} else {
						setData();
						isTrckInit = true;
					}

					postInvalidate();

				}
			} else {
				// On failure, a 404 from the new access command retries once with the old door
				// URL; any other failure restarts the normal search through updateTrack.
				if(object != null) {
					HashMap<String, String> info = (HashMap<String, String>)object;
					String errorCode = info.get("StatusCode");
					String searchType = info.get("SearchType");
					if(errorCode != null && errorCode.equals("404") && "Access_Search".equals(searchType)) {
						
						SearchTrackAction action = new SearchTrackAction();
						action.setSearchType("Access_Search_Old");
						String url = "";
						if (element.getStructType() == StructType.ExtendedDevice) {
							if(((ExtendedDevice)element).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) 
								url = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(ip, port, deviceId, String.valueOf(startTime),
										String.valueOf(endTime), String.valueOf(width), null);
						} else if(element.getStructType() == StructType.Item) {
							Item temp = (Item) element;
							if(temp.getItemType() == ItemType.Reader) 
								url = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(ip, port, deviceId, String.valueOf(startTime),
										String.valueOf(endTime), String.valueOf(width), deviceId + "-" + temp.getId());
						}
								
						action.setParameter(url, account, password, this);						
						xmlHandler.start(action);
					} else
						updateTrack();
				} else {
					updateTrack();
				}
			}
		}
		else if (type == XmlType.SearchBookmark) {
			if (success) {
				synchronized (bookmarkList) {
					bookmarkList.clear();
					// The reply replaces the whole list under its own lock, which stop and
					// onSingleTapUp also rely on.
					bookmarkList.addAll((ArrayList<Bookmark>) object);
					postInvalidate();
					isTrckInit = true;
				}

			} else {
				updateTrack();
			}
		}
		else if (type == XmlType.DeviceSearchTrack) {
			if (success && object != null) {
				// DeviceSearchTrack replies carry lists of recording and event intervals in device
				// seconds plus flags saying whether each list is complete; a missing QueryTime
				// falls back to the handler's device time.
				HashMap<String, Object> map = (HashMap<String, Object>) object;
				
				ArrayList<TrackEvent> mList = null;
				ArrayList<TrackEvent> eList = null;
				if (map.containsKey("Recording")) {
					mList = (ArrayList<TrackEvent>) map.get("Recording");
				}
				if (map.containsKey("Event")) {
					eList = (ArrayList<TrackEvent>) map.get("Event");
				}
				
				boolean isRecordingFinished = false;
				if (map.containsKey("isRecordingFinished")) {
					isRecordingFinished = (Boolean) map.get("isRecordingFinished");
				}
				boolean isEventFinished = false;
				if (map.containsKey("isEventFinished")) {
					isEventFinished = (Boolean) map.get("isEventFinished");
				}
				
				long queryTime = 0;
				if (map.containsKey("QueryTime")) {
					queryTime = (Long) map.get("QueryTime");
				}
				if (queryTime == 0) {
					queryTime = DeviceSearchTrackHandler.getInstance(getContext()).getDeviceCurrentTime();
				}
				byte[] rBuf = null;
				byte[] dBuf = null;
				byte[] mBuf = null;
				// Buffers are taken under the lock, filled outside it, and put back under it
				// before repainting.
				synchronized(eventData) {
					rBuf = camTrcakData.get("Recording");
					dBuf = camTrcakData.get("DI");
					mBuf = camTrcakData.get("Motion");
				}
				int len = rBuf.length;
				long startTime = this.startTime / 1000;
				if (mList != null && rBuf != null) {
					if (mList.size() > 0) {
						int offset = -1;
						int end = -1;
						for (int i = 0; i < mList.size(); i++) {
							TrackEvent event = mList.get(i);
							// Intervals are turned into array indexes relative to the panel's
							// start second and clamped to the array. Example: start second 1000,
							// interval 995 to 1003, length 60 gives indexes 0 to 3.
							int start = (int) (event.startTime - startTime);
							if (start < 0) {
								start = 0;
							}
							if (offset == -1) {
								offset = start;
							}
							end = (int) (event.endTime - startTime);
							if (end >= len) {
								end = len -1;
							}
							for (int j = start; j <= end; j++) {
								rBuf[j] = 1;
							}
						}
						
						// offset and end give the span sent to the handler's cache; once recording
						// is complete the whole array is stored.
						if (isRecordingFinished) {
							end = len - 1;
							offset = 0;
						}
						DeviceSearchTrackHandler.getInstance(getContext()).addRecording(startTime, queryTime, rBuf, offset, end);
					}
				}
				if (eList != null && eList.size() > 0) {
					int offset = -1;
					int end = -1;
					for(int i = 0; i < eList.size(); i++) {
						TrackEvent event = eList.get(i);
						int start = (int)(event.startTime - startTime);
						if (start < 0) {
							start = 0;
						}
						if (offset == -1) {
							offset = start;
						}
						end = (int)(event.endTime - startTime);
						// An end below zero is clamped to the last index as well.
						if (end < 0 || end >= len) {
							end = len - 1;
						}
						for(int j = start; j <= end; j++) {
							// Events are marked only on seconds already flagged as recorded; DI
							// events go to dBuf and all other types to mBuf.
							if (rBuf[j] == 1) {
								if (event.eventType == TrackEvent.EventType.DI) {
									dBuf[j] = 1;
								} else {
									mBuf[j] = 1;
								}	
							}
						}
					}
					// A complete event list marks the query finished, so later ZNR queries cover
					// only the last 60 seconds.
					if (isEventFinished) {
						isQueryFinished = true;
						end = len - 1;
						offset = 0;
					}
					DeviceSearchTrackHandler.getInstance(getContext()).addEvent(startTime, queryTime, rBuf, dBuf, mBuf,
							offset, end);
				}
				synchronized(eventData) {
					camTrcakData.put("Recording", rBuf);
					camTrcakData.put("DI", dBuf);
					camTrcakData.put("Motion", mBuf);
				}
				
				long currentTimeMillis = System.currentTimeMillis();
				// Redraws are throttled to one per period, except that the final event reply
				// always repaints.
				if (currentTimeMillis - lastReDrawTime >= period || isEventFinished) {
					synchronized(eventData) {
						setData();
					}
					postInvalidate();
					lastReDrawTime = System.currentTimeMillis();
				}
				isTrckInit = true;
			} else {
				updateTrack();
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		// Cleared before super handles the tap, so only a blue-line hit during this tap blocks the
		// bookmark check.
		isBlueLineTrigger=false;
		super.onSingleTapUp(e);
		
		float x,y;
		x = e.getX();
		y = e.getY();
		// Bookmarks are checked only when no dialog is already showing; every bookmark whose
		// rectangle contains the tap is collected.
		if(isBlueLineTrigger==false&&bookmarkList.size()!=0&&dialog.isVisible()==false&&listdialog.isShow() == false){
			ArrayList<Bookmark> list = new ArrayList<Bookmark>();
			for(int i=0; i<bookmarkList.size(); i++) {

				if(bookmarkList.get(i).left<=x&&bookmarkList.get(i).right>=x&&bookmarkList.get(i).top<=y&&bookmarkList.get(i).bottom>=y) {
					list.add(bookmarkList.get(i));
				}
			}
			if(list.size()!=0) {
				// One hit opens its detail dialog through the Activity's fragment manager, so
				// context must be an Activity; several hits open the list dialog. Either way the
				// tap is consumed.
				if(list.size()==1) {
					dialog = BookmarkDetailDialogFragment.newInstance(list.get(0));
					FragmentTransaction TFT = ((Activity)context).getFragmentManager().beginTransaction();
					dialog.show(TFT ,"dialog");
				}
				else{
					listdialog.setData(list);
					Log.d("look", "BookmarkListDialog  show");
					listdialog.show();
				}
				return true;
			}
		}
		return false;
		
	}

	@Override
	public void stop() {
		// Dialog and bookmarks are cleared before the base class stops the panel.
		listdialog.dismiss();	
		synchronized (bookmarkList) {
			bookmarkList.clear();
		}
		super.stop();
	}
}
