package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.mobile.client.site.LoginConnection;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.XmlHandler;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

/**
 * Activity showing sites, devices, I/O points and POS terminals as markers on a Google map (v2).
 * When paused, it stores its state in its own intent and in shared preferences.
 */
@RuntimePermissions
public class G_Map extends JActivity 
implements View.OnClickListener, OnActionFinishedListener, 
GoogleMap.OnMarkerClickListener, OnActionItemClickListener,
AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener,
TextWatcher, GlobalMenuListListener,
GoogleMap.OnMyLocationChangeListener, NotificationSendedListener, 
OnMapReadyCallback, DialogFragmentReturnListener{	
	
	private Bundle bundle;
	
	// variable for google map (v2)
	private GoogleMap mapV2;
	
	// message handler
	private XmlHandler messageHandler, xmlHandler;
	
	// search UI
	private EditText searchAutoComplete;
	
	/**
	 * Marker chosen through the search box; its title, position and type are kept across pauses in
	 * onPause.
	 */
	private Marker searchMarker;
	
	private String searchMarkerType;
	
	/**
	 * Written back to DataManager on every pause, so it must be non-null whenever a DataManager
	 * instance exists.
	 */
	private boolean[] isSiteFilterEnable;
	
	// Share preference for UI state
	private SharedPreferences sharedPreferences;
	
	// Secondary module
	private GlobalMenuList mGlobalMenuList;
	
	private boolean isToLiveView;
	
	// progress dilog for Update Server
	private ProgressDialog progressDialog;
	
	/**
	 * Markers are only placed when mapPage is 3. onPause sets it to -1 after handing the page over
	 * for live view.
	 */
	private int progressUpdateNum, mapPage;
	
	private LoginConnection loginConn;
	
	// keyboard manage to close or open
	private InputMethodManager keyboardManager;	
	
	/**
	 * xmlHandler and bundle are dereferenced in onPause without a null check whenever this is
	 * true.
	 */
	private boolean havePlayServices;

	private Double lng;
	
	private ArrayList<MarkerData> searchList;
	
	private class TimeOutMsg {
		String code;
		long time;
	}
	
	private List<HashMap<String, Object>> data;
	
	/**
	 * Keyed by the same marker key used for DeviceHashMap and deviceMarker. A non-empty list gives
	 * a device the "DeviceEvent" marker.
	 */
	private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
	
	/**
	 * Keyed by marker key. Only an entry equal to true changes the icon; null entries are skipped
	 * before unboxing.
	 */
	private HashMap<String, Boolean> recordStatus, VideoLoss;
	
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
    
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
    
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
    
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
    
    private ConcurrentHashMap<String, TimeOutMsg> posEvent;
    
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent;
	
	/**
	 * Markers that share one coordinate, filled through setSameGPSDialogData during each overview
	 * pass.
	 */
	private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;
	
	/**
	 * Keyed by marker key. In CMS or BKS products every key except POS keys starts with "Device:",
	 * e.g. device "5" becomes "Device:5".
	 */
	private HashMap<String,Element> ExtendedDeviceHashMap, DeviceHashMap;
	private HashMap<String,Marker> ExtendedMarker, deviceMarker, POSMarker;
	
	/**
	 * Indices used in getOverViewToMap: 0 devices, 1 NetworkDIO and DI/DO items, 2 Park and
	 * Station, 5 Door and Reader, 6 POS.
	 */
	private boolean[] initFilter;
	
	/**
	 * One searchable marker entry. index is the element's position in the overview list, and
	 * markKey selects it in the marker maps.
	 */
	public class MarkerData {
		public LatLng node;
		public String name;
		public int index;
		public String type;
		public String markKey;
	}
	
	/**
	 * Places a marker for every element of the list that passes the filters and has GPS enabled,
	 * and rebuilds the search list.
	 * 
	 * @param elements overview elements
	 */
	@SuppressWarnings("unchecked")
	public void getOverViewToMap(ArrayList<Element> elements) {
		
		// k is only set just before a device marker is made, so it always equals i when used.
		int k=0;
		// Cleared even when the page is not 3 or elements is null, so no stale search or same-GPS
		// entries survive a pass.
		searchList.clear();
		sameGPSGroup.clear();
		
		// Markers are placed only on page 3. On other pages the call leaves both lists empty.
		if (elements != null && mapPage == 3) {
			for (int i = 0; i < elements.size(); i++) {
				if(elements.get(i).getStructType() == Element.StructType.Device && initFilter[0]) {
					
					Device d = (Device)elements.get(i);
					String deviceId = null;
					String serverName = null;
					String deviceName = null;
					
					if(d.getSourceId() != null) {
						serverName = DataManager.getInstance().getSource(d.getSourceId()).getName();
						deviceId = d.getSourceId() + " " + serverName + " " + d.getDeviceId();
					} else {
						deviceId = d.getId();
					}
					
					// The config must hold an entry for every overview device id; a missing one
					// throws on the lookups below.
					HashMap<String,Device> deviceConfig = new HashMap<String, Device>();
					deviceConfig = DataManager.getInstance().getDeviceConfig();
					String latitude = checkPoint(deviceConfig.get(d.getId()).getLatitude());
					String longitude = checkPoint(deviceConfig.get(d.getId()).getLongitude());
					boolean gpsEnable = deviceConfig.get(d.getId()).getGPSEnable();
					
					if (latitude != null && longitude != null && gpsEnable) {
						Marker DeviceName;
						LatLng nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						k=i;
						
						String markKey = d.getId();
						
						// Must match the key shape used by devcieEvent, recordStatus and
						// VideoLoss, or the event icons are never found.
						if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS &&
								DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.BKS) {
							deviceName = String.valueOf(d.getName());
						} else {
							markKey = "Device:" + markKey;
							deviceName = d.getName();
						}
						
						if(devcieEvent != null && devcieEvent.get(markKey) != null && 
								devcieEvent.get(markKey).size() > 0) {
							DeviceName = makeMark(nodeA, String.valueOf(k), "DeviceEvent", deviceId + " " + deviceName, true);						

							// Record status is checked before video loss, so a device with both
							// shows only the "NetworkLoss" overlay.
							if (recordStatus != null && recordStatus.get(markKey) != null && 
									recordStatus.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("Device"), 
										deviceId + " " + deviceName, true, "NetworkLoss")));

							} else if (VideoLoss != null && VideoLoss.get(markKey) != null && 
									VideoLoss.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent"), 
										deviceId + " " + deviceName, true, "VideoLoss")));
							}
						} else {
							DeviceName = makeMark(nodeA, String.valueOf(k), String.valueOf(ProductInfo.ServerType.Device), 
									deviceId + " " + deviceName, true);						

							if (recordStatus != null && recordStatus.get(markKey) != null && 
									recordStatus.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("Device"), 
										deviceId + " " + deviceName, true, "NetworkLoss")));

							} else if (VideoLoss != null && VideoLoss.get(markKey) != null && 
									VideoLoss.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("Device"), 
										deviceId + " " + deviceName, true, "VideoLoss")));
							}
						}
						
						
						DeviceHashMap.put(markKey, d);
						deviceMarker.put(markKey, DeviceName);

						MarkerData s2 = new MarkerData();
						s2.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						s2.name = deviceId + " " + deviceName;
						s2.type = String.valueOf(ProductInfo.ServerType.Device);
						s2.index = k;
						s2.markKey = markKey;
						searchList.add(s2);
						
						setSameGPSDialogData(s2);
					}
				} else if(elements.get(i).getStructType() == Element.StructType.ExtendedDevice) {

					ExtendedDevice d = (ExtendedDevice)elements.get(i);
					
					HashMap<String,ExtendedDevice> deviceConfig = 
							new HashMap<String,ExtendedDevice>();
					deviceConfig = DataManager.getInstance().getExtendedDeviceConfig();
					
					
					// Every extended device in the overview must have a config entry, or this cast
					// chain throws.
					ExtendedDevice.ExtendedDeviceType type = ((ExtendedDevice)(
							deviceConfig.get(d.getId()))).getExtendedDeviceType();
					
					// && binds tighter than ||, so the Door term still groups as (Door &&
					// initFilter[5]).
					if((type == ExtendedDevice.ExtendedDeviceType.NetworkDIO && initFilter[1]) || 
							(type == ExtendedDevice.ExtendedDeviceType.Park && initFilter[2]) ||
							(type == ExtendedDevice.ExtendedDeviceType.Door) && initFilter[5]) {
						
						String latitude = ((ExtendedDevice)(
								deviceConfig.get(d.getId()))).getLatitude();
						String longitude = ((ExtendedDevice)(
								deviceConfig.get(d.getId()))).getLongitude();
						boolean gpsEnable = ((ExtendedDevice)(
								deviceConfig.get(d.getId()))).getGPSEnable();
						String serverId = null;
						String deviceId = null;
						Source source = null;
						Marker DeviceName;
						LatLng nodeA;
						String gPSEnable;
						String markKey;
						
						// Labels take the form "sourceId sourceName deviceId name" when a source
						// is set, otherwise "id name".
						if(((ExtendedDevice)(deviceConfig.get(d.getId()))).getSourceId() != null) {
							serverId = ((ExtendedDevice)(deviceConfig.get(d.getId()))).getSourceId();
							source = DataManager.getInstance().getSource(serverId);
							
							deviceId = source.getId() + " " + source.getName() + " " + 
									 ((ExtendedDevice)(deviceConfig.get(d.getId()))).getDeviceId() + 
									 " " + elements.get(i).getName();
						}  else {
							deviceId = elements.get(i).getId() + " " + d.getName();
						}
						
						if(latitude != null && longitude != null && gpsEnable){
							
							if(type == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
								gPSEnable = "NetworkDIO";
							} else if(type == ExtendedDevice.ExtendedDeviceType.Park) {
								gPSEnable = "Park";
							} else {
								gPSEnable = "Door";
							}
							
							nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							
							markKey = d.getId();
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + markKey;
							}
							
							// Extended devices use the raw i as the marker index, unlike devices,
							// which pass k.
							DeviceName = makeMark(nodeA, String.valueOf(i), gPSEnable, deviceId, true);						
							ExtendedDeviceHashMap.put(markKey, d);
							ExtendedMarker.put(markKey, DeviceName);
							
							MarkerData s2 = new MarkerData();
							s2.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							s2.name = deviceId;
							s2.type = gPSEnable;
							s2.index = i;
							s2.markKey = markKey;
							searchList.add(s2);
							
							setSameGPSDialogData(s2);
						}
					}
				} else if(elements.get(i).getStructType() == Element.StructType.Item) {
					Item item = (Item)elements.get(i);
					// The same filter slots as for extended devices: DI/DO follow NetworkDIO,
					// Station follows Park and Reader follows Door.
					if(((item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) &&
							initFilter[1]) || (item.getItemType() == Item.ItemType.Station && initFilter[2]) ||
							(item.getItemType() == Item.ItemType.Reader && initFilter[5])) {
						
						String itemId = null, gPSEnable = null, deviceId = null;
						LatLng nodeA;
						Marker DeviceName;
						
						String markKey = null;
						String latitude = item.getLatitude();
						String longitude = item.getLongitude();
						boolean GPSEnable = item.getGPSEnable();
						// The item's parent must be an ExtendedDevice, or the cast throws.
						ExtendedDevice ed = (ExtendedDevice)item.getParent();
						// Parsed for every item type, so even DI/DO item ids must be numeric or
						// NumberFormatException is thrown.
						int id = Integer.parseInt(item.getId());
						
						if(ed.getSourceId() != null) {
							String serverId = ed.getSourceId();
							Source source = DataManager.getInstance().getSource(serverId);

							deviceId = source.getId() + " " + source.getName() + " " + ed.getDeviceId() +
									   " " + ed.getName() + " " + item.getName();
						} else {
							deviceId = ed.getId() + " " + ed.getName() + " " + item.getName();
						}
						
						// Item keys are parent id, kind and port or id, e.g. parent "3", DI port
						// "1" gives "3input1" or, in CMS/BKS, "Device:3input1".
						if(item.getItemType() == Item.ItemType.DI) {
							itemId = ((DI)item).getPort();
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "input" + itemId;
							} else {
								markKey = ed.getId() + "input" + itemId;
							}
							
							gPSEnable = "NetworkDI";
						} else if(item.getItemType() == Item.ItemType.DO) {
							itemId = ((DO)item).getPort();
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "output" + itemId;
							} else {
								markKey = ed.getId() + "output" + itemId;
							}
							
							gPSEnable = "NetworkDO";
						} else if(item.getItemType() == Item.ItemType.Station) {
							itemId = String.valueOf(id);
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "station" + itemId;
							} else {
								markKey = ed.getId() + "station" + itemId;
							}
							
							gPSEnable = "Station";
						} else if(item.getItemType() == Item.ItemType.Reader) {
							itemId = String.valueOf(id);
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "reader" + itemId;
							} else {
								markKey = ed.getId() + "reader" + itemId;
							}
							
							gPSEnable = "Reader";
						}

						if (latitude != null && longitude != null && GPSEnable) {
							nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							DeviceName = makeMark(nodeA, String.valueOf(i), gPSEnable, deviceId, true);						
							ExtendedDeviceHashMap.put(markKey, item);
							ExtendedMarker.put(markKey, DeviceName);
							MarkerData s2 = new MarkerData();
							s2.node = nodeA;
							s2.name = deviceId;
							s2.type = gPSEnable;
							s2.markKey = markKey;
							s2.index = i;
							searchList.add(s2);
							
							setSameGPSDialogData(s2);
						}
					}
				} else if(elements.get(i).getStructType() == Element.StructType.POS) {
					POS p = (POS)elements.get(i);
					HashMap<String,POS> deviceConfig = 
							new HashMap<String,POS>();
					deviceConfig = DataManager.getInstance().getPOSConfig();
					
					// POS needs only filter 6 and has no type check.
					if(initFilter[6]) {
						String latitude = ((POS)(
								deviceConfig.get(p.getId()))).getLatitude();
						String longitude = ((POS)(
								deviceConfig.get(p.getId()))).getLongitude();
						boolean gpsEnable = ((POS)(
								deviceConfig.get(p.getId()))).getGPSEnable();
						String serverId = null;
						String deviceId = null;
						Source source = null;
						LatLng nodeA;
						String gPSEnable = "POS";
						Marker marker;
						
						if(((POS)(deviceConfig.get(p.getId()))).getSourceId() != null) {
							serverId = ((POS)(deviceConfig.get(p.getId()))).getSourceId();
							source = DataManager.getInstance().getSource(serverId);
							
							deviceId = source.getId() + " " + source.getName() + " " + 
									 ((POS)(deviceConfig.get(p.getId()))).getDeviceId() + 
									 " " + elements.get(i).getName();
						}  else {
							deviceId = elements.get(i).getId() + " " + p.getName();
						}
						
						if(latitude != null && longitude != null && gpsEnable){
							
							nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							marker = makeMark(nodeA, String.valueOf(i), gPSEnable, deviceId, true);
							
							// makeMark may return null here; the null is still stored in POSMarker
							// below.
							if(marker != null) {
								marker.setSnippet(deviceId);
							}
							
							// POS keys never get the "Device:" prefix, whatever the product.
							String markKey = p.getId();
							
							MarkerData s2 = new MarkerData();
							s2.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							s2.name = deviceId;
							s2.type = gPSEnable;
							
							POSMarker.put(markKey, marker);
							
							s2.index = i;
							s2.markKey = markKey;
							searchList.add(s2);
							
							setSameGPSDialogData(s2);
						}
					}
				}
			}
			// 8 is sent only when network events exist, 9 always, 28 only when both park maps are
			// non-empty.
			if(networkEvent != null && networkEvent.size() > 0) {
				sendMessage(8);
			}
			
			sendMessage(9);
			
			if(parkEvent != null && parkEvent.size() > 0 && 
					parkTimeOutEvent != null && parkTimeOutEvent.size() > 0) {
				sendMessage(28);
			}
			
			if(accessEvent != null && accessEvent.size() > 0) {
				sendMessage(18);
			}
			
			// Runs last so the search list reflects every marker placed above.
			reflashSearchList();
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// State goes into the activity's own intent, so a later getIntent in this activity can
		// read it back.
		getIntent().putExtra("LoginConnection", loginConn);
		
		// Progress is saved only while the update dialog is on screen.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressUpdateNum = progressDialog.getProgress();
			getIntent().putExtra("UpdateNum", progressUpdateNum);
		}
		
		// Guarded so getInstance is not reached when no DataManager instance exists.
		if(!DataManager.isInstanceNull()) {
			DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
		}

		if (keyboardManager != null && keyboardManager.isActive()) {
			sendMessageCloseKeyboard();
		}
		
		// These members are only used when Play Services are present.
		if(havePlayServices) {
			xmlHandler.stop();
			getIntent().putExtra("MsgHandler", messageHandler);
			
			bundle.clear();
			
			if(mGlobalMenuList != null) {
				mGlobalMenuList.dismiss();
			}
		}
		
		// The camera is saved unless it is exactly at zoom 2 over latitude 0, longitude 0; any one
		// difference is enough.
		if (mapV2 != null && (mapV2.getCameraPosition().zoom != 2.0f || 
				mapV2.getCameraPosition().target.latitude != 0.0 || 
				mapV2.getCameraPosition().target.longitude != 0.0)) {
			sharedPreferences.edit().putFloat("lastZoomLevel", mapV2.getCameraPosition().zoom).commit();
			sharedPreferences.edit().putString("lastLat", String.valueOf(mapV2.getCameraPosition().target.latitude)).commit();
			sharedPreferences.edit().putString("lastLng", String.valueOf(mapV2.getCameraPosition().target.longitude)).commit();
		}
		
		// With text in the search box the query and marker are saved. Otherwise the stored query
		// and marker keys are removed, so a cleared search is not restored.
		if (searchAutoComplete != null && searchAutoComplete.getText().length() > 0) {
			sharedPreferences.edit().putString("searchAutoComplete", searchAutoComplete.getText().toString()).commit();
			if (searchMarker != null) {
				sharedPreferences.edit().putString("searchMarkerTitle", searchMarker.getTitle()).commit();
				sharedPreferences.edit().putString("searchMarkerLat", 
						String.valueOf(searchMarker.getPosition().latitude)).commit();
				sharedPreferences.edit().putString("searchMarkerLng", 
						String.valueOf(searchMarker.getPosition().longitude)).commit();
				sharedPreferences.edit().putString("searchMarkerType", searchMarkerType).commit();
			}
		} else {
			if (sharedPreferences != null) {
				if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
					sharedPreferences.edit().remove("searchAutoComplete").commit();
				}
				// The four marker keys are written together, so the title alone decides whether
				// they are removed.
				if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
					sharedPreferences.edit().remove("searchMarkerTitle").commit();
					sharedPreferences.edit().remove("searchMarkerLat").commit();
					sharedPreferences.edit().remove("searchMarkerLng").commit();
					sharedPreferences.edit().remove("searchMarkerType").commit();
				}
			}
		}
		
		// Must run before the "changeGoogleMapView" extra is written, which then carries -1. The
		// flag is reset so the next pause saves the page normally.
		if(isToLiveView) {
			getIntent().putExtra("BackMapView", mapPage);
			mapPage = -1;
			isToLiveView = false;
		}
		
		getIntent().putExtra("changeGoogleMapView", mapPage);
		
		// Each non-null event map goes into the intent under its own field name, so the spelling
		// of each key must not change.
		if(devcieEvent != null) {
			getIntent().putExtra("devcieEvent", devcieEvent);
		}
		
		if(networkEvent != null) {
			getIntent().putExtra("networkEvent", networkEvent);
		}
		if(parkEvent != null) {
			getIntent().putExtra("parkEvent", parkEvent);
		}
		if(parkTimeOutEvent != null) {
			getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
		}
		if(accessEvent != null) {
			getIntent().putExtra("accessEvent", accessEvent);
		}
		if(notifacationEvent != null) {
			getIntent().putExtra("notifacationEvent", notifacationEvent);
		}
		if(posEvent != null) {
			getIntent().putExtra("posEvent", posEvent);
		}
		if(deviceTimeOutEvent != null) {
			getIntent().putExtra("deviceTimeOutEvent", deviceTimeOutEvent);
		}
	}
}
