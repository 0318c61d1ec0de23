package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.SubItemDetailView;
import acti.mobile.client.notification.NotificationSend;
import acti.mobile.client.search.SearchResult;
import acti.mobile.client.site.SiteEdit;
import acti.mobile.client.tvwallmapper.TvWallLayoutSelect;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.mobile.client.tvwallmapper.TvWallScreenSelect;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.DeviceLocationAction;
import acti.xml.action.ServerLocationAction;
import acti.xml.action.XmlHandler;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, 
                                                GoogleMap.OnMarkerClickListener, OnActionItemClickListener, 
                                                AdapterView.OnItemClickListener, View.OnTouchListener, 
                                                View.OnKeyListener, TextWatcher,GlobalMenuListListener,
                                                GoogleMap.OnMyLocationChangeListener, NotificationSendedListener, 
                                                OnMapReadyCallback,
                                                DialogFragmentReturnListener{

	private GoogleMap mapV2;
	private EditText searchAutoComplete ;
	private ListView searchDropDownList ;
	private HashMap<String, SitesListData> sitesDataMap;
    private View search_view;
    private boolean havePlayServices;
    
    private SiteDBHelper helper;
    private SharedPreferences sharedPreferences;
    private InputMethodManager keyboardManager;
    private Drawable clear;
    private RelativeLayout dropDownLaout;
    private ArrayList<MarkerData> searchList;
    private Marker searchMarker;
    private String searchMarkerType;
    
    private XmlHandler xmlHandler;
    private List<HashMap<String, Object>> data;
    
    private Button myLocationBut;

    private MyAdapter Adapter;
    public MyHandler handler;
    private int filterResultSize;
    private boolean[]newFilter;
    private Double lng;
    private int mapPage;
    private int siteToMapPage;
    private String toOverviewTitle;
    private double anchor;
    private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;

    public class MarkerData {
    	public LatLng node;
    	public String name;
    	public String type;
    	public String markKey;
    	public int index;
    }
    
  //////////////////////////////server Location///////////////////////////////////
    public void DeviceGPSParser(String SystemHost, String systemPort, String account, String password, String DeviceId) {
        DeviceLocationAction action = new DeviceLocationAction();
        action.setParameter(UrlManager.getInstance().getDeviceLocationUrl(SystemHost, systemPort, DeviceId),
                account,
                password,
                this);
        xmlHandler.start(action);
    }
    public void ServerGPSParser(String SystemHost, String systemPort, String account, String password) {
        ServerLocationAction action = new ServerLocationAction();
        action.setParameter(UrlManager.getInstance().getSystemInfoUrl(SystemHost, systemPort),
                account,
                password,
                this);
        xmlHandler.start(action);
    }
    
    /**
     * Rebuilds all markers from sitesDataMap. The map, searchList and sameGPSGroup are cleared
     * first so a rebuild never duplicates entries. newFilter[3] enables server types and
     * newFilter[4] device types; a site in neither group, or without a valid location, gets no
     * marker and no search entry.
     */
    private void reMarkSiteOnMap(){
		mapV2.clear();
    	searchList.clear();
    	sameGPSGroup.clear();
    	for (String key : sitesDataMap.keySet()) {
    		SitesListData data = sitesDataMap.get(key);
    		ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(data.type_id);
    		
    		//filter servertype
    		if(newFilter[3] && (     serverType == ProductInfo.ServerType.MediaServer ||
    						serverType == ProductInfo.ServerType.CMS ||
    						serverType == ProductInfo.ServerType.BKS ||
    						serverType == ProductInfo.ServerType.ENR ||
    						serverType == ProductInfo.ServerType.NVR ||
    						serverType == ProductInfo.ServerType.ERCServer)){
		        	// 404 and 410 mark a site without a valid location
		        	if(data.latitude  != 404.0 && data.longitude != 404.0 &&
		        			data.latitude  != 410.0 && data.longitude != 410.0) {
		        		LatLng node = new LatLng(data.latitude, data.longitude);
		        		addMarkOnMap(node,data.SITE_ID,data.type_id,data.name);
		        		//put site on search dropdown
	        			MarkerData markerData = new MarkerData();
		    			markerData.node = node;
		        		markerData.name = data.name;
		    			markerData.type = data.type_id;
		    			searchList.add(markerData);
		        	    setSameGPSDialogData(markerData);  
		        	}
    		}else if(newFilter[4] && (     serverType == ProductInfo.ServerType.Device ||
    						serverType == ProductInfo.ServerType.Cam ||
    						serverType == ProductInfo.ServerType.VideoServer)){
		        	if(data.latitude  != 404.0 && data.longitude != 404.0 &&
		        			data.latitude  != 410.0 && data.longitude != 410.0) {
		        		LatLng node = new LatLng(data.latitude, data.longitude);
		        		addMarkOnMap(node,data.SITE_ID,data.type_id,data.name);
		        		//put site on search dropdown
	        			MarkerData markerData = new MarkerData();
		    			markerData.node = node;
		        		markerData.name = data.name;
		    			markerData.type = data.type_id;
		    			searchList.add(markerData);
	        			setSameGPSDialogData(markerData);  
		        	}
    		}
        }
    	// Must run after searchList is filled, since it sorts the list and binds a new adapter to
    	// it.
    	reflashSearchList();
    }
    
    
    
    @Override
    public void onBackPressed() {
    		super.onBackPressed();
         // The shared DataManager instance is dropped once this screen is left with the back key.
         DataManager.setInstanceNull();
     }

    public void getSiteDB() {
      	helper = new SiteDBHelper(this);
      	Cursor cu = helper.selectAll();
      	for (int i = 0; i < cu.getCount(); i++) {
        	cu.moveToPosition(i);
        	SitesListData data = new SitesListData();
        	data.SITE_ID = cu.getString(cu.getColumnIndex("SITE_ID"));
        	data.name = cu.getString(cu.getColumnIndex("NAME"));
        	data.type_id = cu.getString(cu.getColumnIndex("TYPE_ID"));
        	data.LoginHost= cu.getString(cu.getColumnIndex("HOST"));
        	data.LoginPort= cu.getString(cu.getColumnIndex("PORT"));
        	data.LoginAccount= cu.getString(cu.getColumnIndex("ACCOUNT"));
        	data.LoginPassword= cu.getString(cu.getColumnIndex("PASSWORD"));
        	data.TimeoutValue= cu.getString(cu.getColumnIndex("TIMEOUT"));      
        	String LAT = String.valueOf(cu.getDouble(cu.getColumnIndex("LATITUDE")));
        	String LNG = String.valueOf(cu.getDouble(cu.getColumnIndex("LONGITUDE")));
        	if(LAT != null && LNG != null) {
            	data.latitude = Double.valueOf(LAT);
            	data.longitude = Double.valueOf(LNG);
        	}else {
        		data.latitude = 404;
        		data.longitude = 404;
        	}
        	// isLocal comes from the "/true" or "/false" suffix that updateData appends to
        	// type_id.
        	if(data.type_id.contains("true")){
        		data.isLocal = "true";
        	}else{
        		data.isLocal = "false";
        	}
        	// Keyed by SITE_ID, so a later row with the same id replaces the earlier one.
        	sitesDataMap.put(data.SITE_ID, data);
      	}
      	cu.close();
      	helper.close();
    }
    
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Names can repeat, so the entry is matched on both name and position; only the first
		// match is shown.
		MarkerData text = (MarkerData) adapterView.getAdapter().getItem(i); 
        searchAutoComplete.setText(text.name);
        for(int index = 0;index < searchList.size();index++){
        	if(searchList.get(index).name.equals(text.name) && 
        	      searchList.get(index).node.equals(text.node)){
        		if(searchMarker !=null){
        			searchMarker.remove();
        			searchMarker = null;
        		}
	        	addSearchMarkerIconOnMap(searchList.get(index).name,searchList.get(index).node,searchList.get(index).type,true);
	        	searchMarkerType = searchList.get(index).type;
				CloseSearchView(true);
				if(keyboardManager !=null){
			        if(keyboardManager.isActive()){
			        	sendMessageCloseKeyboard();
			        }
				}    
        		return;
        	}
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	if(v.getId() == R.id.map_search_view) {
    		if(searchAutoComplete.getText().length()>0 
    			|| searchAutoComplete.getText().length()==0 ){
	    		if(filterResultSize>0){
		    		dropDownLaout.setVisibility(View.VISIBLE);
		    		searchDropDownList.setVisibility(View.VISIBLE);
	    		}
    		}
    	} else if(v.getId() == R.id.autoCompleteTextView) {
    		searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
			searchAutoComplete.setTextColor(Color.BLACK);
			keyboardManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			searchDropDownList.setSelection(0); // 選在第0項
			// Index 2 of the compound drawables is the right-hand one, the clear icon; without it,
			// or on any action other than ACTION_UP, the touch is left to the field itself.
			if(searchAutoComplete.getCompoundDrawables()[2] == null) return false;
            if(event.getAction() != MotionEvent.ACTION_UP) return false;
            if(searchDropDownList.getVisibility() != View.VISIBLE){
            	Adapter.getFilter().filter(searchAutoComplete.getText());
            }

            // touch on the clear icon at the right end of the field
            if(event.getX()>(searchAutoComplete.getWidth() -
            		searchAutoComplete.getPaddingRight() - clear.getIntrinsicWidth())){
            	if(search_view.getVisibility()==View.VISIBLE){
            		// The first tap on the clear icon only empties the text; a tap on it with
            		// empty text also removes the search marker and closes the search view.
            		if(searchAutoComplete.getText().length()>0){
            			searchAutoComplete.setText("");
            		} else {
            			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
            			if(searchMarker !=null){
                			searchMarker.remove();
                			searchMarker = null;
                		}
						if(keyboardManager !=null){
							if(keyboardManager.isActive()){
						        sendMessageCloseKeyboard();
							}
						}
    					CloseSearchView(true);
            		}
            	}else if(search_view.getVisibility()==View.GONE){
            		if(searchAutoComplete.getCompoundDrawables()[2] != null &&
            				searchAutoComplete.getText().length()>0){
	            		searchAutoComplete.setText("");
	            		searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
	            		searchMarker.remove();
	            		searchMarker = null;
						if(keyboardManager !=null){
							if(keyboardManager.isActive()){
						        sendMessageCloseKeyboard();
							}
						}
            		}else{
	            	    CloseSearchView(false);
	                	dropDownLaout.setVisibility(View.VISIBLE);
			    		searchDropDownList.setVisibility(View.VISIBLE);
            		}
            	}
            } else {
        	    // A touch anywhere else in the field opens the search view and shows the dropdown
        	    // when the filter has results.
        	    CloseSearchView(false);
        	    if(filterResultSize>0){
		    		if(searchAutoComplete.getText().length()>0 
		    				|| searchAutoComplete.getText().length()==0 ){
        	    		dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
        	    		dropDownLaout.setVisibility(View.VISIBLE);
        	    		searchDropDownList.setVisibility(View.VISIBLE);
        	    	}
        	    }else{
        	    	dropDownLaout.setBackgroundColor(0);
        	    }
			}
			// Any touch on the search field removes the current search marker.
			if(searchMarker !=null){
    			searchMarker.remove();
    			searchMarker = null;
    		}
    	}
		// Always returns false so the field still gets focus, the cursor and the keyboard from its
		// own touch handling.
		return false;
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			if(keyboardManager !=null){
		        if(keyboardManager.isActive()){
		        	sendMessageCloseKeyboard();
		        }
			}
		}
		return false;
    }
    
	/**
	 * Sorts by name with String.compareTo, which is case-sensitive, so "Z" comes before "a"; an
	 * entry with a null name throws during the sort.
	 */
	public void reflashSearchList() {
		data.clear();
		Collections.sort(searchList, new Comparator<MarkerData>(){
	         @Override
	         public int compare(MarkerData a, MarkerData b){
	             return a.name.compareTo(b.name);
	         }
	     });
		// A new adapter is created on every refresh so the dropdown shows the re-sorted list.
		Adapter = new MyAdapter(this, searchList);
		searchDropDownList.setAdapter(Adapter);
		
        if(search_view.getVisibility()==View.VISIBLE){
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);    	
        	searchAutoComplete.setText("");
	    	//seach_view keep active
        	if(filterResultSize>0){
	        	if(searchDropDownList.getVisibility()!=View.VISIBLE)
	        		searchDropDownList.setVisibility(View.VISIBLE);
	        	if(dropDownLaout.getVisibility()!=View.VISIBLE)
	        		dropDownLaout.setVisibility(View.VISIBLE);
	        	dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
        	}else{
        		dropDownLaout.setBackgroundColor(0);
        	}
        }else{
			if(searchAutoComplete.getText().length()>0){
				searchAutoComplete.setText("");
				searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
			}
        }
	}
	
	/**
	 * Only one search marker exists at a time; the camera is moved to it at the current zoom
	 * level, and the icon is centred horizontally with its vertical anchor taken from anchor.
	 */
	public void addSearchMarkerIconOnMap(String name,LatLng node,String type ,boolean isSearchMap){
		if(isSearchMap){
			mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(node,mapV2.getCameraPosition().zoom));
		}
		int serverIcon = MapIcon.getInstance().MapSearchIcon(type);		
		if(searchMarker !=null){
			searchMarker.remove();
			searchMarker = null;
		}

		searchMarker = mapV2.addMarker(new MarkerOptions()
					.position(node)
                	.title(name)
                	.icon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),
                	        serverIcon,
							name,
                            false,
                            null)))
					.anchor(0.5F,(float)anchor));
	}
	
	  /**
	   * Check Google Play Service, if it's available return true 
	   * @return boolean, if GPService is available
	   */
	protected boolean isPlayServicesAvailable() {
		  GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();  
		  final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);  
		        
		  if (resultCode != ConnectionResult.SUCCESS){  
		      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)){  
		      // Request code 1 here is the same one that case 1 in onActivityResult handles.
		      final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);  
		      dialog.setCancelable(false);
		          dialog.setCanceledOnTouchOutside(false);
		          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
			              G_Map.this.finish();
					}
				});
		          dialog.show(); 
		      }
		      return false;  
		  }  
		  havePlayServices = true;
		return true;  
	}  
	
	private void sendMessageCloseKeyboard(){
		sendMessage(6);
	}
	
	/**
	 * true hides the search UI and turns map gestures back on; false opens the search UI and turns
	 * off scrolling, zooming and rotating while the dropdown is shown.
	 */
	public void CloseSearchView(boolean close){
		if(close){
			this.search_view.setVisibility(View.GONE);
	    	this.myLocationBut.setVisibility(View.VISIBLE);
			this.dropDownLaout.setVisibility(View.GONE);
			this.searchDropDownList.setVisibility(View.GONE);
			this.searchAutoComplete.clearFocus();
		}else{
			this.search_view.setVisibility(View.VISIBLE);
	    	this.myLocationBut.setVisibility(View.INVISIBLE);
			this.dropDownLaout.setVisibility(View.VISIBLE);
			this.searchDropDownList.setVisibility(View.VISIBLE);
		}

		setMapUiSetting(close);
	}
	
	public void setMapUiSetting(boolean close){
		// The same flag controls all three gestures; true enables them.
		mapV2.getUiSettings().setScrollGesturesEnabled(close);
		mapV2.getUiSettings().setZoomGesturesEnabled(close);
		mapV2.getUiSettings().setRotateGesturesEnabled(close);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0 :					
				if (resultCode == RESULT_OK) {
					cancelLoading();
					//Set up return MapPage
					int tempNeedChangPage = 0;

					if(data.getStringExtra("mapPage") !=null) {
						tempNeedChangPage = Integer.parseInt(data.getStringExtra("mapPage"));
					}

					// Only pages 1 and 2 from the result are taken; otherwise the map switches to
					// page 3 if a page was already set, or just records 3 when mapPage is still
					// -1. A "mapPage" extra that is not a number throws NumberFormatException.
					if(tempNeedChangPage > 0 && tempNeedChangPage <3){
						mapPage = Integer.parseInt(data.getStringExtra("mapPage"));
						checkMapPage(mapPage);
					}else if(mapPage != -1) {
						checkMapPage(3);
					}else{
						mapPage = 3;
					}
					sendMessage(13);
				}
				break;
			case 1 :					
				if (resultCode == RESULT_OK) {
					mapPage = 1;
					sendMessage(13);
					checkMapPage(mapPage);
				}
				break;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null) {
			if(Adapter != null){
				Adapter.getFilter().filter(s.toString());
			}
		}
		
		if (s.length() == 0 &&
			this.search_view.getVisibility() == View.VISIBLE){
			
            // The filter runs asynchronously, so the result count is checked again 100 ms later,
            // and message 4 is sent only if the search view is still open and has results.
            handler.postDelayed(new Runnable(){
                @Override
                public void run(){
              	if(filterResultSize>0){
               		if(search_view.getVisibility() == View.VISIBLE)
               			sendMessage(4);
              	}
                }
            }, 100);
		}
	}
	
    /**
     * Leaves the map for the page in mapPage; G_Map is finished after the switch in every case.
     */
    public void clickChangeMode(){
    	Bundle bundleData = new Bundle();
    	bundleData.putInt("changeGoogleMapView", 400);

    	Log.e("peter","mapPage:"+mapPage);

  	  	switch(mapPage){
  	  		case 1:
  	  			DialogFragmentManager.needChangePage = 1;
  	  			break;
  	  		case 2:
  	  			// Page 2 finishes only unless view selection is on and exactly three activities
  	  			// are open.
  	  			if(!sharedPreferences.getBoolean("isViewSelect", false) 
  	  					|| AppManager.getActivitySize() != 3 ){
  	  				this.finish();
  	  				DialogFragmentManager.needChangePage = 2;
  	  			}
  	  			break;
  	  		case 3:
  	  			// Coming back to page 3 from page 3 with more than three activities open keeps the
  	  			// current Overview; only the switch is left.
  	  			if(siteToMapPage == mapPage && 
  	  					AppManager.getActivitySize() > 3 ){
  	  				break;
  	  			}
  	  			AppManager.finishActivity(Overview.class);
  				Intent intent1 = new Intent(G_Map.this, Overview.class);
			  	// Without a title, the stored "OverviewTitle" is used, or the text "null" if none
			  	// was saved.
			  	if(toOverviewTitle == null)
					bundleData.putString("titleName", sharedPreferences.getString("OverviewTitle", "null"));
			  	else
					bundleData.putString("titleName", toOverviewTitle);
				intent1.putExtras(bundleData);
				// ViewId and SourceId are forwarded only when this activity received them.
				if(getIntent().getStringExtra("ViewId") != null)
					intent1.putExtra("ViewId", getIntent().getStringExtra("ViewId"));
				if(getIntent().getStringExtra("SourceId") != null)
					intent1.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
				startActivity(intent1);
				break;
  	  	}

  	  	AppManager.finishActivity(G_Map.class);
    }

	private void updateData(SitesListData data, ProductInfo.ServerType serverType) {
		ContentValues values = new ContentValues();
		// Rewrites type_id on the passed object too. Example: type id 5 with isLocal "true" is
		// stored as "5/true".
		data.type_id = ProductInfo.ServerType.getTypeId(serverType) + "/" + data.isLocal;
		values.put("SITE_ID", data.SITE_ID);
		values.put("NAME", data.name);
		values.put("TYPE_ID", data.type_id);
		values.put("HOST", data.LoginHost);
		values.put("PORT", data.LoginPort);
		values.put("ACCOUNT", data.LoginAccount);
		values.put("PASSWORD", data.LoginPassword);
		values.put("TIMEOUT", data.TimeoutValue);
		values.put("LATITUDE", data.latitude);
		values.put("LONGITUDE", data.longitude);
		
		SiteDBHelper helper = new SiteDBHelper(G_Map.this);
		// Video servers go through the update overload that also takes DataManager's video server.
		if(serverType == ProductInfo.ServerType.VideoServer)
			helper.update(values,data.SITE_ID,DataManager.getInstance().getVideoServer());
		else
			helper.update(values,data.SITE_ID);
		
		helper.close();
  	}

    /**
     * Lower values close more screens: 1 also closes ViewSelectionActivity, Overview and
     * DetailView, 2 closes Overview and DetailView, 3 only DetailView, and any other value none of
     * these. The screens below are closed in every case.
     */
    private void finishTheEndActivity(int serverType) {
    	switch (serverType) {
		case 3:
			AppManager.finishActivity(DetailView.class);
			break;
		case 2:
			AppManager.finishActivity(Overview.class);
			AppManager.finishActivity(DetailView.class);
			break;
		case 1:
			AppManager.finishActivity(ViewSelectionActivity.class);
			AppManager.finishActivity(Overview.class);
			AppManager.finishActivity(DetailView.class);
			break;
		default:
			break;
		}
    	
		AppManager.finishActivity(SiteEdit.class);
		AppManager.finishActivity(MapLiveView.class);
		AppManager.finishActivity(SearchResult.class);
		AppManager.finishActivity(TvWallList.class);
		AppManager.finishActivity(TvWallScreenSelect.class);
		AppManager.finishActivity(TvWallLayoutSelect.class);
		AppManager.finishActivity(SubItemDetailView.class);
		AppManager.finishActivity(PushVideo.class);
		AppManager.finishActivity(NotificationSend.class);
		AppManager.finishActivity(GoogleMapOnView.class);
	}

    /**
     * True only when Integer.parseInt accepts the text, so "+7" passes while " 7" and "2147483648"
     * do not; null also gives false because the exception is caught.
     */
    private boolean StringToInteger(String value){
    	boolean isStringToInteger = false;
    	
    	try {  
    		Integer.parseInt(value.toString());      
    		
    		isStringToInteger = true;
    	} catch (Exception e) {   
    	isStringToInteger = false;
    	}
    	
    	return isStringToInteger;
    }
}
