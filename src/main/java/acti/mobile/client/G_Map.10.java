package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuFactory;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView.OnItemClickListener;

import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class G_Map extends JActivity implements OnClickListener, 
											    OnActionFinishedListener, 
											    OnMarkerClickListener, 
												OnActionItemClickListener,
												OnItemClickListener,
												OnTouchListener,
												OnKeyListener,
												TextWatcher,
												GlobalMenuListListener,
												OnMyLocationChangeListener,
												NotificationSendedListener,
												OnMapReadyCallback,
												DialogFragmentReturnListener
{

    /**
     * name holds the marker title used to match searchList and same-position entries.
     */
    public class MarkerData{
    	public String type = null;
    	public String markKey = null;
    	public LatLng node = null;
    	public String name = null;
    	public int index = 0;
    }


    private class TimeOutMsg{
    	String code;
    	long   time;
    }

    private HashMap<String,Element> DeviceHashMap;
    private HashMap<String,Marker> deviceMarker;
	private HashMap<String,Marker> SourceMarker;
	private HashMap<String,String> SourcePositionState;
	/**
	 * Last label drawn per source id.
	 */
	private HashMap<String,String> SourceEvent;
	/**
	 * Keyed by the "<sourceId> <source name>" title, not by the source id alone.
	 */
	private HashMap<String,com.google.android.gms.maps.model.LatLng> SourcePositionData;
	private HashMap<String,Boolean> recordStatus;
	private HashMap<String,Boolean> VideoLoss;

    private boolean ismyplace=false;
	private SiteDBHelper helper;
	/**
	 * Keyed by exact LatLng, so markers share a group only at identical coordinates.
	 */
	private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;
	private HashMap<String, SitesListData> noGPSDataMap;
	private Iterator<String> noGPSDataKeySet;
	private String noGPSDataKey;
	/**
	 * Guards canAction.
	 */
	private Object canActionLock;
	private boolean canAction;
	private LatLng latLng;
	private Marker searchMarker;
	private String versionName;
	private ArrayList<MarkerData> searchList;
	private List<HashMap<String, Object>> data;
    /**
     * Active event ids per key. An empty or absent list means no active events.
     */
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
    /**
     * Outer keys seen here are "Camera" and "Source"; inner keys are source ids.
     */
    private ConcurrentHashMap<String,ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
	private ConcurrentHashMap<String,ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent;

    /**
     * Returns true when any pending timeout code is in the fixed set below. An empty map gives
     * false, and every code must be non-null.
     */
    private boolean isExtendedDeviceOn_TimeOutEvent(ConcurrentHashMap<String, TimeOutMsg> m){

        Iterator<String> sourceEventKeySet = m.keySet().iterator();
        String eventType = null;
        while( sourceEventKeySet.hasNext() ){

            eventType =  m.get( sourceEventKeySet.next()).code;
            if(    eventType.equals("101")
                    || eventType.equals("1101")
                    || eventType.equals("1102")
                    || eventType.equals("1103")
                    || eventType.equals("1104")
                    || eventType.equals("1105")
                    || eventType.equals("1106")
                    || eventType.equals("1107")
                    || eventType.equals("1108")
                    || eventType.equals("1200")
                    || eventType.equals("1202")
                    || eventType.equals("1203")
                    || eventType.equals("1004")
                    || eventType.equals("1005")
                    ){

                return true;
            }
        }

        return false;

    }
	private int mapPage = 0;
	private GoogleMap mapV2;
   	
	@Override
	public void onMyLocationChange(Location location) {
		// Keeps the latest fix; ismyplace is set on the first fix and stays true.
		double my_latitude = location.getLatitude();  
		double my_longtitude = location.getLongitude();  
		G_Map.this.latLng = new LatLng(my_latitude,my_longtitude);
		if(ismyplace==false){
			ismyplace=true;
		}
	}
	@Override 
	public void onItemClick(int viewId) { 
		if(viewId==GlobalMenuFactory.List) {
			
			// canAction is cleared under the lock, so repeated taps run clickChangeMode once until
			// something sets it true again.
			synchronized(canActionLock){
				if(!canAction)return;
				else{
					clickChangeMode();
					canAction=false;	
					}	
			}
      }else if(viewId==GlobalMenuFactory.Push_Video){
          // When a SourceId extra is present, registration is treated as 2 and the check always
          // passes. Otherwise the site's isPushVideoRegistration must be at least 2.
          String src=getIntent().getStringExtra("SourceId");
          int registePushVideo=src==null?DataManager.getInstance().getSitesListData().isPushVideoRegistration:2;
          if(registePushVideo>=2){
              Intent i = new Intent(G_Map.this,acti.mobile.client.PushVideo.class);
              i.putExtra("SourceId",src);
              startActivity(i);
          }
      }else if(viewId==GlobalMenuFactory.Site_Filter) {
			// The site filter item has no action on this screen
      }else if(viewId==GlobalMenuFactory.Site_Refresh) {
    	  	refreshSite();
      }else if(viewId==GlobalMenuFactory.Version){
          String title = getString(R.string.VersionInfoStr);
          String message = getString(R.string.VersionMsgStr) + " " + versionName ;
          showErrorMessage(title,message,null);
      }else if(viewId==GlobalMenuFactory.Filter){
          sendMessage(30);
      }else if(viewId==GlobalMenuFactory.Send_To_TV_Wall) {
          	getTvWallSettingXml();
        }

	}

    /**
     * Returns the input unchanged if it parses as a double, otherwise null. "NaN" and "Infinity"
     * also parse and are returned.
     */
    private String checkPoint(String point){
    	if(point!=null){
	    	try{
	    		Double.valueOf(Double.parseDouble(point));
	    		return point;
	    	}catch (Exception e) {
	    		return null;
	    		}
    	}
    	return null;
    }

  	/**
  	 * Groups markers by exact coordinates, using LatLng equality, for the same-position dialog. It
  	 * appends to an existing group or starts a one-element group.
  	 */
  	private void setSameGPSDialogData(MarkerData node){
  		if(sameGPSGroup.get(node.node)!=null){
    		ArrayList<MarkerData> array = new ArrayList<>();
    		array = sameGPSGroup.get(node.node);
    		array.add(node);
    		sameGPSGroup.put(node.node,array);
    	}else{
    		ArrayList<MarkerData> array = new ArrayList<>();
    		array.add(node);
    		sameGPSGroup.put(node.node,array);
    	}
  	} 
  	private void changeSourcePosition(String src,LatLng node,String type){

		if( SourceMarker.containsKey(src)  && mapPage == 2){
			Marker marker =SourceMarker.get(src);
			String srcName = DataManager.getInstance().getSource(src).getName();

			// Only a real move with a known type does anything. Only type "A" moves the marker;
			// other types only relabel the icon "GPS".
			if( marker!=null && marker.getPosition().equals(node) == false && type!=null){

				if(type.equals("A")){
					// The icon is rebuilt only when the stored state changes. With
					// SourcePositionState null, no icon is ever redrawn.
					if(SourcePositionState!=null && SourcePositionState.get(src)!=null){
						if( SourcePositionState.get(src).equals(type)==false ){

							SourcePositionState.put(src,type);

							LayoutInflater inflater = LayoutInflater.from(this);
							View marker_view = inflater.inflate(R.layout.map_icon_view, null);
							Bitmap iconBitmap =convertViewToBitmap(marker_view
									,R.drawable.marker_map_source2x
									,src+" "+srcName
									,true,
									null);

							BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
							marker.setIcon(des);

						}
					}else if(SourcePositionState!=null && SourcePositionState.get(src)==null){

						SourcePositionState.put(src,type);

						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);
						Bitmap iconBitmap =convertViewToBitmap(marker_view
								,R.drawable.marker_map_source2x
								,src+" "+srcName
								,true,
								null);

						BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						marker.setIcon(des);
					}
					marker.setPosition(node);
					for( int u =0; u< searchList.size();u++){

						if(searchList.get(u).name.equals(src+" "+srcName)){

							searchList.get(u).node=node;
							break;

						}
					}

					// Keeps the search pin on the moved source and follows it at the current zoom.
					if( searchMarker!=null && searchMarker.getTitle().equals(src+" "+srcName)){
						searchMarker.setPosition(node);
						mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(node, mapV2.getCameraPosition().zoom));
					}

					// SourcePositionData still holds the old position here. The entry is added to
					// the new group before it is removed from the old one, and the stored position
					// is updated last, because the removal looks up the old key.
					ArrayList<MarkerData> sameSourceMarker = sameGPSGroup.get(SourcePositionData.get(src+" "+srcName));
					if(sameSourceMarker != null){
						for( int u =0; u< sameSourceMarker.size();u++) {

							if(sameSourceMarker.get(u).name.equals(src+" "+srcName)){
								MarkerData k = sameSourceMarker.get(u);
								k.node = node;
								setSameGPSDialogData(k);
								// Removal is by index in the old group; the new group is a
								// different list because the position changed.
								sameGPSGroup.get(SourcePositionData.get(src+" "+srcName)).remove(u);
								SourcePositionData.put(src+" "+srcName,node);
								break;
							}

						}
					}

					Source s = DataManager.getInstance().getSource(src);
					// Stores the new position on the Source as decimal strings.
					s.setLatitude( String.valueOf(node.latitude));
					s.setLongitude( String.valueOf(node.longitude));

				}else{
					if(SourcePositionState!=null && SourcePositionState.get(src)!=null){
						if( SourcePositionState.get(src).equals(type)==false ){

							SourcePositionState.put(src,type);

							LayoutInflater inflater = LayoutInflater.from(this);
							View marker_view = inflater.inflate(R.layout.map_icon_view, null);
							Bitmap iconBitmap =convertViewToBitmap(marker_view
									,R.drawable.marker_map_source2x
									,src+" "+srcName
									,true,
									"GPS");

							BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
							marker.setIcon(des);

						}
					}else if(SourcePositionState!=null && SourcePositionState.get(src)==null){

						SourcePositionState.put(src,type);

						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);
						Bitmap iconBitmap =convertViewToBitmap(marker_view
								,R.drawable.marker_map_source2x
								,src+" "+srcName
								,true,
								"GPS");

						BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						marker.setIcon(des);

					}
				}
			}
		}
	}

    /**
     * Converts NMEA ddmm.mmmm values to decimal degrees. Example: 2503.1234 / 100 = 25.031234,
     * whole degrees 25, minutes 3.1234 / 60 = 0.052057, giving 25.052057. ns and we must be
     * non-null; "S" and "W" negate the result.
     */
    private double[] changeNMEAToWGS84(double[] location,String ns,String we){    	

    	double[] newLocatiom = {0.0,0.0};
    	
    	// Dividing by 100 splits degrees (integer part) from minutes (fraction × 100).
    	double newLat = location[0]/100.0;
    	double tempLat = (double)((int)newLat);
		newLat = (( 100 * (newLat - tempLat)) / 60 )+tempLat;
		if(ns.equals("S"))newLat*=-1;
    	
    	double newLon = location[1]/100.0;
    	double tempLon = (double)((int)newLon);
    	newLon = (( 100 * (newLon - tempLon)) / 60 )+tempLon;
    	if(we.equals("W"))newLon*=-1;
    	
    	newLocatiom[0] = newLat;
    	newLocatiom[1] = newLon;
    	
    	return newLocatiom;
	}

    private LatLng checklatlon(LatLng data,String ns,String ew){
    	Double lon = data.latitude;
    	Double lat = data.longitude;
    	if( ew!=null && ew.equals("W")){
    		if( lon.doubleValue()>0 ){
    			lon = Double.valueOf( lon.doubleValue()* (-1));
    		} 
    	}
    	
    	if( ns!=null && ns.equals("S")){
    		if( lat.doubleValue()>0 ){
    			lat = Double.valueOf( lat.doubleValue()* (-1));
    		}	    		
    	}
    	return new LatLng(lon, lat);
    }
    
    /**
     * Handles one entry per call and does nothing once the iterator is exhausted.
     */
    private void getNextNoGPSData(){

		ServerType type;
		if( noGPSDataKeySet.hasNext() == true ){
			noGPSDataKey = noGPSDataKeySet.next();

			type = ServerType.getType(noGPSDataMap.get(noGPSDataKey).type_id);
			if( type == ServerType.Device || type == ServerType.Cam){

				DeviceGPSParser(
						noGPSDataMap.get(noGPSDataKey).LoginHost,
						noGPSDataMap.get(noGPSDataKey).LoginPort,
						noGPSDataMap.get(noGPSDataKey).LoginAccount,
						noGPSDataMap.get(noGPSDataKey).LoginPassword);	
			}else if( type == ServerType.VideoServer){			
				// A video server also needs the server value from the first joined row. With no
				// row, no request is made for this entry.
				String nextServer= null;
				SiteDBHelper helper = new SiteDBHelper(this);
				Cursor cursor = helper.selectWithJoin(noGPSDataMap.get(noGPSDataKey).SITE_ID);
				if(cursor.getCount()>0){
					cursor.moveToPosition(0);	
					nextServer = cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3]));
				}
				cursor.close();
				helper.close();
				if( nextServer!=null	){
					DeviceGPSParser(
							noGPSDataMap.get(noGPSDataKey).LoginHost,
							noGPSDataMap.get(noGPSDataKey).LoginPort,
							noGPSDataMap.get(noGPSDataKey).LoginAccount,
							noGPSDataMap.get(noGPSDataKey).LoginPassword,
							nextServer);	
				}		
			}else{				
				ServerGPSParser(
						noGPSDataMap.get(noGPSDataKey).LoginHost,
						noGPSDataMap.get(noGPSDataKey).LoginPort,
						noGPSDataMap.get(noGPSDataKey).LoginAccount,
						noGPSDataMap.get(noGPSDataKey).LoginPassword);
			}
		}
    }


    private Object cEventList;
    /**
     * Runs under both the instance monitor and cEventList. The lock is created lazily, which is
     * safe because the method itself is synchronized.
     */
    public synchronized void changeEventlist(String sourceId,String id,String flag,boolean isKeepNotifactionEvent){
    	if(cEventList == null)
    		cEventList = new Object();
    	
    	synchronized(cEventList){
    	if(devcieEvent.get(sourceId)!=null){
			ArrayList<String> deviceList =	new ArrayList<>();
			deviceList = devcieEvent.get(sourceId);
			// "off" removes the id. When the source's list becomes empty and no Camera
			// notification is pending for it, message 21 is sent. NetworkLoss takes priority over
			// VideoLoss as the loss type.
			if(flag.equals("off")){
				if(deviceList.size()>0){
					for(int y=0; y<deviceList.size();y++){
						if(deviceList.get(y).equals(id)){
							deviceList.remove(y);
							devcieEvent.put(sourceId,deviceList);
							break;
						}
					}

					if(deviceList.size()==0 && (notifacationEvent.get("Camera")==null || (notifacationEvent.get("Camera")!=null && notifacationEvent.get("Camera").get(sourceId)==null) ) ){
						Bundle b = new Bundle();		
						b.putString("DeviceRemoveKey", sourceId);
						
						if(recordStatus.get(sourceId)!=null && recordStatus.get(sourceId).booleanValue()){
							b.putString("lossType", "NetworkLoss");
						}else if(VideoLoss.get(sourceId)!=null && VideoLoss.get(sourceId).booleanValue()){
							b.putString("lossType", "VideoLoss");
						}
						
						sendMessage(21, b);
					}

					// Drops the id's pending timeout entry so it no longer counts for this source.
					if(isKeepNotifactionEvent == true){

						if(    deviceTimeOutEvent!=null
								&& deviceTimeOutEvent.get(sourceId)!=null ){

							ConcurrentHashMap<String,TimeOutMsg> k = new ConcurrentHashMap<>();

							k = deviceTimeOutEvent.get(sourceId);
							k.remove(id);

							deviceTimeOutEvent.put(sourceId,k);

						}
					}
				}else{
					// An "off" on an already empty list does nothing.
					return;
				}
			
			}else if(flag.equals("on")){
				// Removes any earlier copy so the id appears once, at the end.
				for( int z=0 ; z < deviceList.size() ; z++ ){ 
					if( deviceList.get(z).equals(id)  ){			
						deviceList.remove(z);
						break;
					}
				}
				deviceList.add(id);
						
				// Message 20 is sent only when the list holds one id. Re-adding the only id
				// therefore sends it again.
				if(deviceList.size()==1){
					devcieEvent.put(sourceId,deviceList);
					Bundle b = new Bundle();	
					b.putString("src",sourceId);
					sendMessage(20, b);	
					
				}
			}
		}else{
			// An "off" for a source with no entry is ignored.
			if(flag.equals("on")){
				ArrayList<String> deviceList =	new ArrayList<>();
				deviceList.add(id);
				devcieEvent.put(sourceId,deviceList);
				
				Bundle b = new Bundle();	
				b.putString("src",sourceId);
				sendMessage(20, b);			
			}
		}
    
    	}
    
    }

	public void drawDeviceEvent(ConcurrentHashMap<String, ArrayList<String>> event, String deviceId, boolean force){
		if( DeviceHashMap.get(deviceId)!=null ) {

			final ArrayList<String> list = event != null ? event.get(deviceId) : null;

			boolean lossEvent = list != null && list.size() > 0;
			// Equivalent to lossEvent || force: forced redraws happen even without events.
			if ( lossEvent == true && force == false || force == true) {
				int videoIcon_id = 0;
				String markerTitle = null;

				videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent");
				String sId;
				if (DeviceHashMap.get(deviceId).getSourceId() != null) {
					String srcName = DataManager.getInstance().getSource(DeviceHashMap.get(deviceId).getSourceId()).getName();
					// Title example: "<sourceId> <source name> <deviceId> <device name>"; without
					// a source it is "<id> <device name>".
					sId = DeviceHashMap.get(deviceId).getSourceId() + " " + srcName + " " + DeviceHashMap.get(deviceId).getDeviceId();
				} else {
					sId = DeviceHashMap.get(deviceId).getId();
				}
				markerTitle = sId + " " + DeviceHashMap.get(deviceId).getName();

				Bitmap iconBitmap;
				String text = null;

				if (deviceMarker != null && deviceMarker.get(deviceId) != null) {
					// NetworkLoss wins over VideoLoss and switches back to the plain device icon,
					// carrying the label as text.
					if (recordStatus != null && recordStatus.get(deviceId) != null && recordStatus.get(deviceId) == true) {
						videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("Device");
						text = "NetworkLoss";
					} else if (VideoLoss != null && VideoLoss.get(deviceId) != null && VideoLoss.get(deviceId) == true) {
						text = "VideoLoss";
					}

					LayoutInflater inflater = LayoutInflater.from(this);
					View marker_view = inflater.inflate(R.layout.map_icon_view, null);
					iconBitmap = convertViewToBitmap(marker_view, videoIcon_id, markerTitle, true, text);
					deviceMarker.get(deviceId).setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));

				}
			}

		}
	}
	
	/**
	 * A marker for deviceKey implies DeviceHashMap holds the same key; its entry is dereferenced
	 * without a check.
	 */
	private void removeDeviceEvent(final String deviceKey,final String event){
    	if(deviceMarker != null && deviceMarker.get(deviceKey) != null){

			Bitmap iconBitmap;

			int videoIcon_id = 0;

			String sId;
			if(DeviceHashMap.get(deviceKey).getSourceId()!=null){
				String srcName	= DataManager.getInstance().getSource(DeviceHashMap.get(deviceKey).getSourceId()).getName();
				sId = DeviceHashMap.get(deviceKey).getSourceId() +" "+ srcName +" "+ DeviceHashMap.get(deviceKey).getDeviceId();
			}else{
				sId = DeviceHashMap.get(deviceKey).getId();
			}
    		String title = sId+" "+DeviceHashMap.get(deviceKey).getName();

			if(devcieEvent!=null && devcieEvent.get(deviceKey) != null &&  devcieEvent.get(deviceKey).size()>0){
				// While events remain, the event icon is kept for a null or VideoLoss event. Any
				// other event clears the device's event list and shows the plain icon.
				if(event==null || (event!=null && event.equals("VideoLoss"))){
					videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent");
					LayoutInflater inflater = LayoutInflater.from(this);
					View marker_view = inflater.inflate(R.layout.map_icon_view, null);

					iconBitmap =convertViewToBitmap(marker_view,videoIcon_id,title,true,event);
					BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
					deviceMarker.get(deviceKey).setIcon(des);
				}else{
					devcieEvent.remove(deviceKey);
					videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("Device");

					LayoutInflater inflater = LayoutInflater.from(this);
					View marker_view = inflater.inflate(R.layout.map_icon_view, null);

					iconBitmap =convertViewToBitmap(marker_view,videoIcon_id,title,true,event);
					BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
					deviceMarker.get(deviceKey).setIcon(des);
				}

			}else{
				videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("Device");

				LayoutInflater inflater = LayoutInflater.from(this);
				View marker_view = inflater.inflate(R.layout.map_icon_view, null);

				iconBitmap =convertViewToBitmap(marker_view,videoIcon_id,title,true,event);
				BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
				deviceMarker.get(deviceKey).setIcon(des);
			}
    	}
    }

	private synchronized void drawSourceEvent(String sourceId, String event, boolean networklost,boolean saveIcon) {
		Source server = DataManager.getInstance().getSource(sourceId);
		int source_id = R.drawable.marker_map_source2x;
		if (server != null) {
			String sId = server.getId();
			String title = sId + " " + server.getName();
			

			LatLng p = SourcePositionData.get(sId + " " + server.getName());
			// The event icon is used when the source has a pending Source notification, or when
			// networklost is set. A NetworkLoss event always keeps the plain source icon.
			if (networklost == false) {
				if (notifacationEvent!=null && notifacationEvent.get("Source") != null && notifacationEvent.get("Source").containsKey(sourceId)) {
					if(event==null || (event!=null && !event.equals("NetworkLoss"))){
						source_id = R.drawable.marker_map_source_event_2x;
					}
				}
			} else {

				if(event==null || (event!=null && !event.equals("NetworkLoss"))){
					source_id = R.drawable.marker_map_source_event_2x;
				}}


			if (SourceEvent != null && event != null) {
				String k = SourceEvent.get(sourceId);

				// On network loss the icon is redrawn even if the label is unchanged.
				if (networklost == true) {
					Marker m = SourceMarker.get(server.getId());
					if (m != null) {
						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);

						Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, event);
						BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						m.setIcon(des);
					}
				} else if ((k !=null && k.equals(event) == false) || (saveIcon == true)) {
					if(checkSourceEvent(k)  || checkSourceEvent(event)  ){
						Marker m;
						String result = event;
						// Clears the label when DiskAvailable follows a non-network event, or when
						// NetworkRecovery follows NetworkLoss.
						if( k.contains("Network") == false && event.equals("DiskAvailable") ||	(k.equals("NetworkLoss") && event.equals("NetworkRecovery")) ){
							result = null;
						}

						// DiskAvailable and NetworkRecovery are never stored or drawn as a label;
						// the previous state stays.
						if(result!=null && result.equals("DiskAvailable") || result!=null && result.equals("NetworkRecovery")){

						}else{
							SourceEvent.put(sourceId, result);
							m = SourceMarker.get(server.getId());
							if (m != null) {
								LayoutInflater inflater = LayoutInflater.from(this);
								View marker_view = inflater.inflate(R.layout.map_icon_view, null);

								Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, result);
								BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
								m.setIcon(des);

							}
						}
					}
				} else if (k == null) {

					// The first label for a source is stored even when it is DiskAvailable or
					// NetworkRecovery, but only other events are drawn.
					SourceEvent.put(sourceId, event);

					if (event.equals("DiskAvailable") || event.equals("NetworkRecovery")) {

					} else {

						Marker m;
						m = SourceMarker.get(server.getId());

						if (m != null) {
							LayoutInflater inflater = LayoutInflater.from(this);
							View marker_view = inflater.inflate(R.layout.map_icon_view, null);

							Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, event);
							BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
							m.setIcon(des);
						}
					}
				}

			} else {
				// With no event, the icon is refreshed only on map page 2.
				Marker m = SourceMarker.get(server.getId());
				if (SourceMarker.get(server.getId()) != null) {
					m = SourceMarker.get(server.getId());
					if (m != null && mapPage == 2) {
						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);

						Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, event);
						BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						m.setIcon(des);
					}
				}
			}
		}
	}

	/**
	 * True for events other than DiskAvailable and NetworkRecovery; event must be non-null.
	 */
	private boolean checkSourceEvent(String event){
		return  event.equals("DiskAvailable")==false
                && event.equals("NetworkRecovery") == false;
	}


    private Bundle bundle;

}
