/*
 * Holds the per-element map state: an event list, a notification list and an IU detection map
 * under one lock, a table of map markers keyed by role under a second lock, and a GPS track
 * history under a third. Adding an event or a notification marks the info window as shown, while
 * removeInfowWindow deletes the Info, close and list markers and clears that flag. The IU
 * detection map records the first event key seen for each item id, and a later detection for the
 * same id drops that item's events. Status, video status, playback and GPS modification fields
 * take no lock of their own.
 */
package acti.data.struct;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GoogleMap{
	
	/**
	 * Map element this state belongs to; hasDeniedEvent reads its struct type, so it must be set
	 * before that call.
	 */
	private Element element;
	/**
	 * Guards eventList, notifyEventList and IUDetectionList; the private clearItemEvent takes no
	 * lock itself and is only called while this one is held.
	 */
	private Object EventLock = new Object();
	/**
	 * Created on first add and set back to null by the clearing methods, so readers treat null as
	 * an empty list.
	 */
	private ArrayList<LiveMessageEvent> eventList;
	private ArrayList<LiveMessageEvent> notifyEventList;
	private ArrayList<long[]> modificationGroup;
	private ArrayList<GPSSearchModification> modifyGPSData;
	
	/**
	 * Markers keyed by role, such as Info, close, list and DefaultTarget; guarded by MarkerLock
	 * and null until the first putMarker.
	 */
	private HashMap<String, Marker> markerList;
	private Object MarkerLock = new Object();
	private boolean hasInfoWindow = true;
	private boolean infoWindowIsShow = false;
	private boolean isShowTracking;
	private String key;
	
	
	/**
	 * Item id mapped to the first event key reported for it; if an id is present,
	 * removeDifferentIUEvent treats the next detection as a repeat.
	 */
	private HashMap<String, String> IUDetectionList;
	
	
	
	/**
	 * 臨時寫入再加入地圖
	 * */
	private LatLng tempLatLng = null;
	private LatLng lastTempLatLng = null;
	
	
	/**
	 * 單一的GPS歷史軌跡，但包含不同時間區段，可能有斷點
	 * */
	private Object TrackLock = new Object();
	private ArrayList<Event> sourceTrackList;
	private long firstSearchTime, currentSearchTime;
	
	/**
	 * 模式的區分
	 * */
	private boolean isGettingTrack;
	private String status, statusCode;
	private HashMap<String, Boolean> videoStatusList = null;
	private boolean live, playback;
	
	
	/**
	 * 非Server GPS程式註冊
	 * */
	private boolean isGPSEnable = false;
	
	/**
	 * Stays -1 until setLastEventTime is called.
	 */
	private int lastReceiveEventTime = -1;
	
	
	public GoogleMap(){
		hasInfoWindow = true;
		infoWindowIsShow = false;
		tempLatLng = null;
		lastTempLatLng = null;
		
		status = "";
		statusCode = "";
		
	}

	public void setElement(Element element){
		this.element = element;
	}
	
	public Element getElement(){
		return element;
	}
	
	/**
	 * When isAllow is false, first drops the newest entry with the same eventKey, so adding key A
	 * twice this way leaves a single A at the end of the list. The info window is marked shown in
	 * both cases.
	 */
	public void addEventList(LiveMessageEvent liveeventinfo, boolean isAllow){
		synchronized(EventLock){
			if(eventList == null){
				eventList = new ArrayList<LiveMessageEvent>();
			}

			if(!isAllow){
				for( int i=eventList.size()-1 ; i>=0 ; i--){
					if(eventList.get(i).eventKey.equals(liveeventinfo.eventKey)){
						eventList.remove(i);
						break;
					}
				}
			}

			eventList.add(liveeventinfo);
			
			setInfoWindowIsShow(true);
		}
	}
	
	/**
	 * Removes only the first entry whose eventKey matches and reports whether one was found; a
	 * null or empty list gives false.
	 */
	public boolean removeEvent( String eventkey ){
		synchronized(EventLock){
			if(eventList == null || eventList.size() == 0){
				return false;
			}else{
				for( int i=0 ; i<eventList.size() ; i++){
					if(eventList.get(i).eventKey.equals(eventkey)){
						eventList.remove(i);
						return true;
					}
				}
				return false;
			}
		}
		
	}
	
	/**
	 * Like the single-argument form, but TimeInUTC must also match exactly, so two events with one
	 * key and different times are told apart.
	 */
	public void removeEvent(String eventkey, long timeinutc){
		synchronized(EventLock){
			if(eventList != null && eventList.size() != 0){
				for( int i=0 ; i<eventList.size() ; i++){
					if(eventList.get(i).eventKey.equals(eventkey) && eventList.get(i).TimeInUTC == timeinutc){
						eventList.remove(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Drops notifications and IU detections too, not just the general events.
	 */
	public void removeAllEvent(){
		synchronized(EventLock){
			eventList = null;
			notifyEventList = null;
			IUDetectionList = null;
		}
	}
	
	/**
	 * Keeps only entries whose id is Notification; walking backwards means a removal never shifts
	 * an index still to be visited.
	 */
	public void removeGeneralEvent(){
		synchronized(EventLock){
			if(eventList == null || eventList.size() == 0){
				eventList = null;
			}else{
				for( int i=eventList.size()-1 ; i>=0 ; i--){
					if(!eventList.get(i).id.equals("Notification")){
						eventList.remove(i);
					}
				}
			}
			
			IUDetectionList = null; 
		}
	}
	
	public int getEventListSize(){
		synchronized(EventLock){
			if(eventList != null){
				return eventList.size();
			}else{
				return 0;
			}
		}
	}
	
	/**
	 * Hands back the live list itself, so a caller iterating it does so outside EventLock.
	 */
	public ArrayList<LiveMessageEvent> getEventList(){
		synchronized(EventLock){
			if(eventList != null){
				return eventList;
			}else{
				return null;
			}
		}
	}

	public boolean hasEvent(){
		synchronized(EventLock){
			if(eventList != null && eventList.size() > 0){
				return true;
			}else{
				return false;
			}
		}
		
	}
	
	/**
	 * Gives null for a missing list or a negative index; an index at or past the size reaches
	 * ArrayList.get, which throws IndexOutOfBoundsException.
	 */
	public LiveMessageEvent getEvent( int index ){

		synchronized(EventLock){
			if( eventList == null ){
				return null;
			}

			if( index >= 0 ){
				if(eventList.get(index) != null){
					return eventList.get(index);
				}else{
					return null;
				}
			}else{
				return null;
			}
		}

	}
	
	public void addNotifyEventList(LiveMessageEvent liveeventinfo){
		synchronized(EventLock){
			if(notifyEventList == null){
				notifyEventList = new ArrayList<LiveMessageEvent>();
			}

			notifyEventList.add(liveeventinfo);
			
			setInfoWindowIsShow(true);
		}
	}
	
	public LiveMessageEvent getNotifyEvent( int index ){

		synchronized(EventLock){
			if( notifyEventList == null ){
				return null;
			}

			if( index >= 0 ){
				if(notifyEventList.get(index) != null){
					return notifyEventList.get(index);
				}else{
					return null;
				}
			}else{
				return null;
			}
		}

	}
	
	/**
	 * Matches when eventKey contains eventtype as a substring, and removes only the first such
	 * entry.
	 */
	public boolean removeNotifyEvent( String eventtype ){
		synchronized(EventLock){
			if(notifyEventList == null || notifyEventList.size() == 0){
				return false;
			}else{
				for( int i=0 ; i<notifyEventList.size() ; i++){
					if(notifyEventList.get(i).eventKey.contains(eventtype)){
						notifyEventList.remove(i);
						return true;
					}
				}
				return false;
			}
		}
		
	}
	
	public boolean hasNotifyEvent(){
		synchronized(EventLock){
			if(notifyEventList != null && notifyEventList.size() > 0){
				return true;
			}else{
				return false;
			}
		}
		
	}
	
	public int getNotifyEventListSize(){
		synchronized(EventLock){
			if(notifyEventList != null){
				return notifyEventList.size();
			}else{
				return 0;
			}
		}
	}
	
	/**
	 * True only when the element is a Door extended device or a Reader item and some event has
	 * code "1102"; every other element kind gives false.
	 */
	public boolean hasDeniedEvent(){
		synchronized(EventLock){
			if((element.getStructType() == Element.StructType.ExtendedDevice && 
					((ExtendedDevice)element).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) || 
					(element.getStructType() == Element.StructType.Item && 
					((Item)element).getItemType() == Item.ItemType.Reader)){
				
				if(eventList == null || eventList.size() == 0){
					return false;
				}else{
					for( int i=0 ; i<eventList.size() ; i++){
						if(eventList.get(i).code.equals("1102")){
							return true;
						}
					}
					
				}
			}
			
			return false;
		}
	}
	
	/**
	 * The first detection for itemId records its eventkey. A repeat detection clears events
	 * instead: the whole list, notifications included, for an Item, otherwise only that item's
	 * non-notification events. The recorded key is kept.
	 */
	public void removeDifferentIUEvent(String eventkey, String itemId, Element.StructType structType){
		synchronized(EventLock){
			if(IUDetectionList != null && IUDetectionList.get(itemId) != null){
				if(structType == Element.StructType.Item){
					eventList = null;
				}else{
					clearItemEvent(itemId);
				}
			}else{
				if(IUDetectionList == null){
					IUDetectionList = new HashMap<String, String>();
				}
				IUDetectionList.put(itemId, eventkey);
			}
		}
	}
	
	/**
	 * Clears events the same way a repeat detection does, then forgets the item id so that the
	 * next detection counts as the first.
	 */
	public void resetIUDetection(String element, Element.StructType struct){
		synchronized(EventLock){
			if(struct == Element.StructType.Item){
				eventList = null;
			}else if(eventList != null){
				clearItemEvent(element);
			}
			
			if(IUDetectionList != null){
				IUDetectionList.remove(element);
			}
		}
	}
	
	/**
	 * The caller must hold EventLock and pass a non-null eventList; the backward walk keeps the
	 * remaining indices valid while entries are removed.
	 */
	private void clearItemEvent(String itemId){
		for( int i=eventList.size()-1 ; i>=0 ; i--){
			if(eventList.get(i).itemId.equals(itemId) && !eventList.get(i).id.equals("Notification")){
				eventList.remove(i);
			}
		}
	}
	
	/**
	 * A marker already stored under type is replaced in the table but is not removed from the map.
	 */
	public void putMarker( String type, Marker mk ){
		synchronized(MarkerLock){
			if( markerList == null ){
				markerList = new HashMap<String, Marker>();
			}
			markerList.put(type, mk);
		}
	}
	
	public Marker getMarker( String type ){
		synchronized(MarkerLock){
			if( markerList != null ){
				return markerList.get(type);
			}else{
				return null;
			}
		}
	}
	
	public int getMarkSize(){
		synchronized(MarkerLock){
			if(markerList != null){
				return markerList.size();
			}else{
				return 0;
			}
		}
	}
	
	/**
	 * Removes each marker from the map, then nulls the table, so getMarkSize returns 0 and the
	 * next putMarker starts a fresh table.
	 */
	public void removeAllMarker(){
		synchronized(MarkerLock){
			if(markerList != null){
				Iterator<String> it= markerList.keySet().iterator();

				while(it.hasNext()){
					String type = it.next();

					markerList.get(type).remove();
					it.remove();
					markerList.remove(type);
				}

				markerList.clear();
				markerList = null;
			}
		}
	}
	
	/**
	 * Moves every stored marker, whatever its role, to the same new position.
	 */
	public void setAllMarkerGPSChange( LatLng newgps ){
		synchronized(MarkerLock){
			if(markerList != null){
				for( String type: markerList.keySet() ){
					markerList.get(type).setPosition(newgps);
				}
			}
		}
	}
	
	public void removeMarker( String type ){
		synchronized(MarkerLock){
			if( markerList != null ){		
				if( markerList.get(type) != null ){
					markerList.get(type).remove();
					markerList.remove(type);
				}
			}
		}
	}
	
	/**
	 * Removes the Info, close and list markers when present, and clears the shown flag even when
	 * no table exists.
	 */
	public void removeInfowWindow(){
		synchronized(MarkerLock){
			if( markerList != null ){		
				if( markerList.get("Info") != null ){
					markerList.get("Info").remove();
					markerList.remove("Info");
				}
				
				if( markerList.get("close") != null ){
					markerList.get("close").remove();
					markerList.remove("close");
				}
				
				if( markerList.get("list") != null ){
					markerList.get("list").remove();
					markerList.remove("list");
				}
			}
			
			setInfoWindowIsShow(false);
		}
	}
	
	/**
	 * Removes every marker except DefaultTarget, then resets the status to empty, which also
	 * discards the video status set.
	 */
	public void removeAllStatus(){
		synchronized(MarkerLock){
			if(markerList != null){
				Iterator<String> it= markerList.keySet().iterator();

				while(it.hasNext()){
					String type = it.next();

					if(!"DefaultTarget".equals(type)){
						markerList.get(type).remove();
						it.remove();
						markerList.remove(type);
					}		
				}
			}
			setStatus("");
		}
	}
	
	public void setIsShowTracking(boolean ischange){
		isShowTracking = ischange;
	}
	
	public boolean getIsShowTracking(){
		return isShowTracking;
	}

	public void setHasInfoWindow( boolean ishave ){
		hasInfoWindow = ishave;
	}
	
	public boolean getHasInfoWindow(){
		return hasInfoWindow;
	}
	
	public void setInfoWindowIsShow( boolean isshow ){
		infoWindowIsShow = isshow;
	}
	
	public boolean getInfoWindowIsShow(){
		return infoWindowIsShow;
	}

	public void setKey(String key){
		this.key = key;
	}
	
	public String getKey(){
		return key;
	}
	
	public void setTempLatLng( LatLng tmp ){
		tempLatLng = tmp;
	}

	public LatLng getTempLatLng(){
		return tempLatLng;
	}	
	
	public void setLastTempLatLng( LatLng tmp ){
		lastTempLatLng = tmp;
	}

	public LatLng getLastTempLatLng(){
		return lastTempLatLng;
	}
	
	/**
	 * Null installs a fresh empty list; a non-null list is stored as given and stays shared with
	 * the caller.
	 */
	public void setSourceTrackList( ArrayList<Event> source ){
		synchronized(TrackLock){
			if( source == null ){
				sourceTrackList = new ArrayList<Event>();
			}else{
				sourceTrackList = source;
			}
		}
	}
	
	public void addSourceTrackEvent( Event ev ){
		synchronized(TrackLock){
			if( sourceTrackList == null ){
				sourceTrackList = new ArrayList<Event>();
			}
			
			sourceTrackList.add(ev);
		}
	}	
	
	/**
	 * Creates the list on demand, so the result is never null.
	 */
	public ArrayList<Event> getSourceTrackList(){
		synchronized(TrackLock){
			if( sourceTrackList == null ){
				sourceTrackList = new ArrayList<Event>();
			}
			
			return sourceTrackList;
		}
	}
	
	/**
	 * Resets both search times only when a list exists; otherwise they keep their values.
	 */
	public void clearSourceTrackList(){
		synchronized(TrackLock){
			if( sourceTrackList != null ){
				sourceTrackList.clear();
				
				currentSearchTime = 0;
				firstSearchTime = 0;
			}
		}
	}

	public void setCurrentSearchTime( long time ){
		currentSearchTime = time;
	}	
	
	public long getCurrentSearchTime(){
		return currentSearchTime;
	}
	
	public void setFirstSearchTime( long time ){
		firstSearchTime = time;
	}	
	
	public long getFirstSearchTime(){
		return firstSearchTime;
	}
	
	public void setGettingTracking( boolean isgetting ){
		isGettingTrack = isgetting;
	}
	
	public boolean getIsGettingTrack(){
		return isGettingTrack;
	}
	
	/**
	 * An empty string also discards the video status set, after which getVideoStatusListSize
	 * returns 0.
	 */
	public void setStatus( String stat ){
		if( stat.equals("") ){
			if(videoStatusList != null ){
				videoStatusList.clear();
				videoStatusList = null;
			}
		}
		
		status = stat;
	}
	
	public String getStatus(){
		return status;
	}
	
	public void setStatusCode( String code ){
		statusCode = code;
	}
	
	public String getStatusCode(){
		return statusCode;
	}
	
	/**
	 * Used as a set: each key maps to true, so adding the same status twice still counts once.
	 */
	public void putVideoStatusList(String status){
		if(videoStatusList == null){
			videoStatusList = new HashMap<String, Boolean>();
		}
		
		videoStatusList.put(status, true);
	}
	
	public void removeVideoStatusList(String status){
		if(videoStatusList != null){
			videoStatusList.remove(status);
		}
	}
	
	public int getVideoStatusListSize(){
		if(videoStatusList != null){
			return videoStatusList.size();
		}else{
			return 0;
		}
		
	}
	
	public void setLive( boolean islive ){
		live = islive;
	}
	
	public boolean getLive(){
		return live;
	}
	
	public void setPlayback( boolean playback ){
		this.playback = playback;
	}
	
	public boolean getPlayback(){
		return playback;
	}
	
	public void setIsGPSEnable( boolean isenable ){
		isGPSEnable = isenable;
	}
	
	public boolean getIsGPSEnable(){
		return isGPSEnable;
	}
	
	/**
	 * Appends to a list created on first use; getModificationData returns null until this has been
	 * called.
	 */
	public void setModifyGPSData( GPSSearchModification mfdata ){
		if(modifyGPSData == null){
			modifyGPSData = new ArrayList<GPSSearchModification>();
		}
		
		modifyGPSData.add(mfdata);
	}
	
	public ArrayList<GPSSearchModification> getModificationData(){
		return modifyGPSData;
	}
	
	public void setLastEventTime( int time ){
		lastReceiveEventTime = time;
	}
	
	public int getLastEventTime(){
		return lastReceiveEventTime;
	}
	
	public void setModificationGroup(ArrayList<long[]> groupList){
		if(modificationGroup == null){
			modificationGroup = new ArrayList<long[]>();
		}
		
		modificationGroup = groupList;
	}
	
	public ArrayList<long[]> getModificationGroup(){
		return modificationGroup;
	}
}
