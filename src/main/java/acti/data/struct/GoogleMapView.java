/*
 * Map view element that carries the screen state: the current mode, an optional tracking target,
 * type and keyword filters, a route duration index, an event alert flag, and the displayed page
 * and target. The constructor sets the struct type, a fixed name and a zoom of "15", turns event
 * alerts on, sets the page to -1 and the target to empty, and leaves the filters null. The mode
 * string grows by concatenation on each set, and the filter table is created on first use.
 */
package acti.data.struct;

import java.util.HashMap;

public class GoogleMapView extends Element{
	private GoogleMapMode googleMapMode;
	private boolean[] typeFilterCheck;
	private Element trackingTarget;
	
	/**
	 * 記錄上一動作的動作是什麼。
	 * 如果發生GPS click這類不阻斷現有模式的作法，會把click寫入。
	 * */
	private String googleMapModeStr;
	private String sequence; //for googlemap打開後要跑的serial command
	private String filterKeyWord;
	private int routeDurationIndex;
	private boolean isEventAlert;
	
	private int displayPage;
	private String displayTarget;
	private HashMap<String, Filter> filterList;
	
	public GoogleMapView() {
		structType = StructType.GoogleMap;
		setName("Google Maps");
		routeDurationIndex = 0;
		isEventAlert = true;
		setZoom("15");
		
		// Stays -1 until setDisplayPage is called.
		displayPage = -1;
		displayTarget = "";
		filterList = null;
		filterKeyWord = null;
		typeFilterCheck = null;
	}
	
	public void setSequence(String sequence){
		this.sequence = sequence;
	}
	
	public String getSequence(){
		return sequence;
	}
	
	public void setGoogleMapMode(GoogleMapMode mode){
		googleMapMode = mode;
	}
    
	public GoogleMapMode getGoogleMapMode(){
		return googleMapMode;
	}	
	
	/**
	 * Appends rather than replaces: setting "Lock" and then "click" yields "Lockclick"; only the
	 * first call, while the field is null, assigns it.
	 */
	public void setGoogleMapModeStr(String mode){
		if( googleMapModeStr == null){
			googleMapModeStr = mode;
		}
		else{
			googleMapModeStr += mode;
		}
		
	}
	
	public String getGoogleMapModeStr(){
		return googleMapModeStr;
	}
	
	public void setTrackingTarget(Element target){
		trackingTarget = target;
	}
	
	public Element getTrackingTarget(){
		return trackingTarget;
	}	
	
	public void setTypeFilterCheck(boolean[] check){
		typeFilterCheck = check;
	}
	
	public boolean[] getTypeFilterCheck(){
		return typeFilterCheck;
	}
	
	public void setFilterKeyWord(String keyWord){
		filterKeyWord = keyWord;
	}
	
	public String getFilterKeyWord(){
		return filterKeyWord;
	}
	
	public void setRouteDuration(int mode){
		routeDurationIndex = mode;
	}
	
	public int getRouteDuration(){
		return routeDurationIndex;
	}
	
	public void setEventAlert(boolean iseventalert){
		isEventAlert = iseventalert;
	}
	
	public boolean getEventAlert(){
		return isEventAlert;
	}
	
	public void putFilter(String type, Filter filter){
		if(filterList == null){
			filterList = new HashMap<String, Filter>();
		}
		
		filterList.put(type, filter);
	}
	
	/**
	 * Returns null until putFilter or getFilterList has created the table.
	 */
	public Filter getFilter(String type){
		if(filterList == null){
			return null;
		}
		
		return filterList.get(type);
	}
	
	/**
	 * Never returns null: creates an empty table on demand and returns the live table, so callers
	 * can add filters to it directly.
	 */
	public HashMap<String, Filter> getFilterList(){
		
		if(filterList == null){
			filterList = new HashMap<String, Filter>();
		}
		
		return filterList;
	}
	
	public void setDisplayPage(int page){
		displayPage = page;
	}
	
	public int getDisplayPage(){
		return displayPage;
	}

	public void setDisplayTarget(String target){
		displayTarget = target;
	}
	
	public String getDisplayTarget(){
		return displayTarget;
	}
	
	
}
