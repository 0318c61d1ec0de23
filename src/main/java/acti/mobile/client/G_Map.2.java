package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.XmlHandler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener,
		GoogleMap.OnMarkerClickListener, OnActionItemClickListener, AdapterView.OnItemClickListener,
		View.OnTouchListener, View.OnKeyListener, TextWatcher, GlobalMenuListListener,
		GoogleMap.OnMyLocationChangeListener, NotificationSendedListener, OnMapReadyCallback,
		DialogFragmentReturnListener {
	private String toOverviewTitle;
	private HashMap<String, SitesListData> sitesDataMap;
	private SiteDBHelper helper;
	private SharedPreferences sharedPreferences;
	private HashMap<String, String> SourcePositionState;
	private HashMap<String, String> SourceEvent;
	private boolean canAction;
	private int mapPage;
	private ProductInfo.ServerType loginServerType;
	private LocationManager locationManager;
	private GlobalMenuList mGlobalMenuList;
	private boolean ismyplace;
	private LatLng latLng;
	private boolean[] isSiteFilterEnable;
	private boolean[] initFilter;
	private ProgressDialog progressDialog;
	public MyHandler handler;
	private String siteDataKey;
	private Iterator<String> siteDataKeySet;
	private final int getNextSiteLocation;
	private Marker serverMark;
	private ImageView menu;
	private TextView ManagerTitle;
	private ImageView BackBtn;
	private int progressUpdateNum;
	private int UpdateNum;
	private LatLng currentDevice;
	private View search_view;
	private InputMethodManager keyboardManager;
	private EditText searchAutoComplete;
	private ListView searchDropDownList;
	private RelativeLayout dropDownLaout;
	private Drawable clear;
	private String AutoCompleteText;
	private HashMap<String, com.google.android.gms.maps.model.Marker> deviceMarker;
	private double anchor;
	private int siteToMapPage;
	private int filterResultSize;
	private ArrayList<MarkerData> saveMark;
	private GoogleMap mapV2;
	private XmlHandler messageHandler;
	private Marker searchMarker;
	private ArrayList<MarkerData> searchList;
	private List<HashMap<String, Object>> data;
	private Bundle bundle;
	private Double lng;
	private ArrayList<Element> D_ElementList;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The menu button toggles the global menu; any other click dismisses it first.
		if (id != R.id.global_menu) {
			if (this.mGlobalMenuList != null) {
				this.mGlobalMenuList.dismiss();
			}
			if (id == R.id.mylocation) {
				if (this.canAction) {
					// With both GPS and network location off, the user is offered the location
					// settings. The camera moves only once a position has been received.
					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
							&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						DialogInterface.OnClickListener accpetListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						};

						DialogInterface.OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						};

						new AlertDialog.Builder(this, 4).setTitle(R.string.location_services_disable)
								.setMessage(R.string.google_map_Location_dialog).setCancelable(false)
								.setPositiveButton(R.string.map_Location_setting, accpetListener)
								.setNegativeButton(R.string.map_Location_dialog_ignore, ignoreListener).show();
					} else if (this.ismyplace) {
						this.mapV2.animateCamera(CameraUpdateFactory.newLatLngZoom(this.latLng, 14.636328F));
					}
				}
			} else if (id == R.id.BackBtn) {
				// Page 1 is the top page; Back does nothing there.
				if (mapPage > 1) {
					bundle.clear();
					mapV2.clear();
					mapPage--;
					if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
						sharedPreferences.edit().remove("searchAutoComplete").commit();
					}
					searchAutoComplete.setText("");
					// The extras are removed before checkMapPage, because it builds the menu from
					// SourceId and ViewId.
					if(getIntent().getStringExtra("SourceId")!=null){
						getIntent().removeExtra("SourceId");
					}
					if(getIntent().getStringExtra("ViewId")!=null){
						getIntent().removeExtra("ViewId");
					}
					checkMapPage(mapPage);
					CloseSearchView(true);
					if (keyboardManager != null) {
						if (keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
					}
					searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
					if (searchDropDownList.getVisibility() == View.VISIBLE) {
						searchDropDownList.setVisibility(View.INVISIBLE);
						dropDownLaout.setVisibility(View.INVISIBLE);
					}
					// A remembered siteToMapPage is kept only while it still matches the page
					// shown.
					if (siteToMapPage > 0) {
						if (siteToMapPage != mapPage) {
							siteToMapPage = 0;
						}
					}

					// True only when stepping from page 2 back to page 1; the view selection flag
					// is reset there.
					if (mapPage + 1 == 2) {
						if (sharedPreferences.getBoolean("isViewSelect", false))
							sharedPreferences.edit().putBoolean("isViewSelect", false).commit();
					}
				}
			}
		} else if(!this.mGlobalMenuList.isShow()) {
			this.mGlobalMenuList.show(this.menu, true);
		}else {
			this.mGlobalMenuList.dismiss();
		}

	}


	private void refreshSite() {
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setMessage(getString(R.string.loading_data));
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
		// One progress step per site, so the bar is full when every site has been handled.
		this.progressDialog.setMax(sitesDataMap.size());

		siteDataKeySet = this.sitesDataMap.keySet().iterator();
		getNextSiteLocation();
	}

	private void sendMessage(int code) {
		Message msg = new Message();
		msg.what = code;
		handler.sendMessage(msg);
	}
	private void sendMessage(int code, Bundle bundle) {
		Message msg = new Message();
		msg.what = code;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Walks the site keys one per call: the first progressUpdateNum keys are only skipped, then
	 * the bar gains progressUpdateNum in one step and each later key is looked up. Finishing is
	 * signalled by message 5 once progress reaches max; during skipping, message 17 is sent
	 * instead.
	 */
	private void getNextSiteLocation() {
			if (G_Map.this.siteDataKeySet.hasNext()) {
				if (progressUpdateNum > 0 && UpdateNum < progressUpdateNum) {
					G_Map.this.siteDataKey = G_Map.this.siteDataKeySet.next();
					UpdateNum++;
				} else {
					// Runs once, on the first key after the skipped ones, because UpdateNum is
					// raised past progressUpdateNum here. With progressUpdateNum 3, keys 1 to 3
					// are skipped and the bar jumps by 3 when key 4 is read.
					if (progressUpdateNum > 0 && UpdateNum == progressUpdateNum) {
						UpdateNum++;
						G_Map.this.progressDialog.incrementProgressBy(progressUpdateNum);
					}

					G_Map.this.siteDataKey = G_Map.this.siteDataKeySet.next();
					SitesListData sitesListData = G_Map.this.sitesDataMap
							.get(G_Map.this.siteDataKey);
					ProductInfo.ServerType type = ProductInfo.ServerType
							.getType(sitesListData.type_id);
					if ((type == ProductInfo.ServerType.Device)
							|| (type == ProductInfo.ServerType.Cam)) {
						G_Map.this.DeviceGPSParser(sitesListData.LoginHost,
								sitesListData.LoginPort, sitesListData.LoginAccount,
								sitesListData.LoginPassword);
					} else if (type == ProductInfo.ServerType.VideoServer) {
						// A video server is parsed through the device IP in the first joined row;
						// with no row, no parser runs for this site.
						SiteDBHelper helper = new SiteDBHelper(G_Map.this);
						Cursor deviceCursor = helper
								.selectWithJoin(sitesListData.SITE_ID);
						String deviceIp = null;
						if (deviceCursor.getCount() > 0) {
							deviceCursor.moveToPosition(0);
							deviceIp = deviceCursor.getString(deviceCursor
									.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3]));
						}
						// The cursor and helper are closed before parsing, so no database handle
						// stays open during the network work.
						deviceCursor.close();
						helper.close();
						if (deviceIp != null)
							G_Map.this
									.DeviceGPSParser(sitesListData.LoginHost,
											sitesListData.LoginPort,
											sitesListData.LoginAccount,
											sitesListData.LoginPassword,
											deviceIp);
					} else {
						G_Map.this.ServerGPSParser(sitesListData.LoginHost,
								sitesListData.LoginPort, sitesListData.LoginAccount,
								sitesListData.LoginPassword);
					}
				}
			}
			// Both counters are reset here, so the next refresh starts without skipping.
			if (progressDialog.getProgress() == progressDialog.getMax()) {
				progressUpdateNum = 0;
				UpdateNum = 0;
				sendMessage(5);
			}else {
				if ((progressUpdateNum>0)&&(UpdateNum<=progressUpdateNum)){
					sendMessage(17);
				}
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; repeats from a held key go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && 0== event.getRepeatCount()) {
			if(mGlobalMenuList.isShow()){
				mGlobalMenuList.dismiss();
			}
			// With the search view closed, Back steps back one page, as the Back button does.
			if(mapPage > 1 && search_view.getVisibility() == View.GONE){
				bundle.clear();
				mapV2.clear();
				if(!sharedPreferences.getString("searchAutoComplete", "").equals(""))
					sharedPreferences.edit().remove("searchAutoComplete").commit();
				searchAutoComplete.setText("");
				mapPage--;
				if(getIntent().getStringExtra("SourceId")!=null){
					getIntent().removeExtra("SourceId");
				}
				if(getIntent().getStringExtra("ViewId")!=null){
					getIntent().removeExtra("ViewId");
				}
				checkMapPage(mapPage);
				if(siteToMapPage > 0){
					if(siteToMapPage != mapPage)
						siteToMapPage = 0;
				}

				if(mapPage + 1 == 2){
					if(sharedPreferences.getBoolean("isViewSelect",false))
					{
						sharedPreferences.edit().putBoolean("isViewSelect",false).commit();
					}
				}

				return true;
			}else {
				// On page 1, MainMobileClientActivity is finished and the event falls through to
				// the default handling. Otherwise the search view is open and Back only closes it.
				if(mapPage == 1 && search_view.getVisibility() == View.GONE){
					AppManager.finishActivity(MainMobileClientActivity.class);
				}else{
					if(searchMarker!= null){
						searchMarker.remove();
						searchMarker = null;
					}
					CloseSearchView(true);
					if (keyboardManager != null) {
						if (keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
					}
					// The text is cleared only when a right-hand drawable is set.
					if(searchAutoComplete.getCompoundDrawables()[2] != null)
						searchAutoComplete.setText("");
					searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x,0,0,0);
					if(searchDropDownList.getVisibility() == View.VISIBLE){
						searchDropDownList.setVisibility(View.INVISIBLE);
						dropDownLaout.setVisibility(View.INVISIBLE);
					}
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	private void adjustTitleBar(int page) {
		BackBtn = (ImageView) findViewById(R.id.BackBtn);
		ManagerTitle = (TextView) findViewById(R.id.ManagerTitle);

		switch (page){
			case 1:
				BackBtn.setVisibility(View.INVISIBLE);
				ManagerTitle.setText(R.string.SitesLoginStr);
				break;

			case 2:
			{
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText(R.string.ViewSectionTitleStr);
				break;
			}

			case 3:{
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText("Map View");
			}

		}
	}

	/**
	 * Rebuilds the screen for page m (1 sites, 2 views of the chosen site, 3 map view). The menu
	 * is recreated each time from the current SourceId and ViewId extras.
	 */
	public void checkMapPage(int m){
		// The server type is read only once; if no product info is present it stays null and is
		// tried again on the next call.
		if(loginServerType==null)
		{
			if (DataManager.getInstance().getProductInfo()!= null) {
				loginServerType = DataManager.getInstance().getProductInfo().getProduct();
			}
		}
		mGlobalMenuList = GlobalMenuFactory.getInstance().createGMapMenu(
				this, this, m, loginServerType,getIntent().getStringExtra("SourceId"),getIntent().getStringExtra("ViewId"));
		if(searchAutoComplete.getText().length()>0){
			searchAutoComplete.setText("");
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
		}

		switch(m){
			case 1:
				BackBtn.setVisibility(View.INVISIBLE);
				if(mapV2!=null){
					mapV2.clear();
				}
				saveMark.clear();
				ManagerTitle.setText(R.string.SitesLoginStr);
				searchAutoComplete.setHint("Search Server / Device");

				// The sites data is handed to the handler before message 14 is sent.
				handler.setSitesData(sitesDataMap);
				Message siteMsg = new Message();
				siteMsg.what = 14;
				handler.sendMessage(siteMsg);

				sharedPreferences.edit().putBoolean("isViewSelect",false).commit();
				finishTheEndActivity(m);
				// Only filters 0, 1, 2 and 5 are reset; the other entries keep their state.
				isSiteFilterEnable[0] = true;
				isSiteFilterEnable[1] = true;
				isSiteFilterEnable[2] = true;
				isSiteFilterEnable[5] = true;
				initFilter[0] = true;
				initFilter[1] = true;
				initFilter[2] = true;
				initFilter[5] = true;

				if(deviceMarker!=null)
				{
					if(!deviceMarker.isEmpty())
						deviceMarker.clear();
				}

				if(getIntent().getStringExtra("SourceId")!=null){
					getIntent().removeExtra("SourceId");
				}
				break;
			case 2:
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText(R.string.ViewSectionTitleStr);

				finishTheEndActivity(m);
				searchAutoComplete.setHint("Search Source / View");
				if(mapV2!=null){
					mapV2.clear();
				}
				searchList.clear();

				// The selected site's coordinates; its marker is drawn only if latitude is at most
				// 90 and longitude at most 180.
				double tmplat=sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).latitude;
				double tmplng=sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).longitude;

				if(serverMark!=null) serverMark =null;
				if((tmplat <= 90) && (tmplng <= 180)){
					LatLng tmplatLng = new LatLng(tmplat, tmplng);
					String current_device = "";
					String marker_name = "";

					// The marker title and icon name depend on whether device data is loaded:
					// "current" with "self" plus type_id, otherwise "lockCurrent" with "lock" plus
					// type_id.
					if(DataManager.getInstance().hasDeviceData()){
						// Device
						current_device = "current";
						marker_name = "self"+sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
					}else{
						// Server
						current_device = "lockCurrent";
						marker_name = "lock"+sitesDataMap.get(DataManager.getInstance()
								.getSitesListData().SITE_ID).type_id;
					}

					currentDevice = tmplatLng;
					BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
							convertViewToBitmap(
									LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),
									MapIcon.getInstance().googleMapDeviceIcon(marker_name),
									sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).name,
									true,
									null
							)
					);
					serverMark = mapV2.addMarker(new MarkerOptions()
							.position(tmplatLng)
							.title(current_device)
							.snippet(sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).name)
							.icon(icon)
							.anchor(0.5F, (float) anchor));
					serverMark.hideInfoWindow();
				}

				getViewSelectToMap(DataManager.getInstance().getUserDefinedList(this));

				// On page 2 messaging starts only for CMS; on page 3 it starts for every product
				// but BKS.
				if(!messageHandler.isRunning())
				{
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
						StartMessage();
				}

				if(deviceMarker!=null)
				{
					if(!deviceMarker.isEmpty())
						deviceMarker.clear();
				}

				break;
			case 3:
				// D_ElementList is cleared first so it holds only the current element list.
				D_ElementList.clear();
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText("Map View");
				searchAutoComplete.setHint("Search Device");

				Bundle outems = getIntent().getExtras();
				finishTheEndActivity(m);
				String titleName = outems.getString("titleName");
				// The overview title is replaced only when the extras carry one.
				if (titleName != null) {
					toOverviewTitle = titleName;
				}
				if(DataManager.getInstance().getElementList()!=null)
				{
					for (int i = 0; i < DataManager.getInstance().getElementList().size(); i++) {
						D_ElementList.add(DataManager.getInstance().getElementList().get(i));
					}
					getOverViewToMap(DataManager.getInstance().getElementList());
				}

				if(!messageHandler.isRunning())
				{
					if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.BKS)
						StartMessage();
				}
				break;
		}


		// The saved search text is read and then removed, so it is applied only once.
		AutoCompleteText = new String(sharedPreferences.getString("searchAutoComplete", ""));
		if(!sharedPreferences.getString("searchAutoComplete", "").equals(""))
			sharedPreferences.edit().remove("searchAutoComplete").commit();
		if (AutoCompleteText != null) {
			if(AutoCompleteText.length()>0) {
				Message msg = new Message();
				msg.what = 11;
				handler.sendMessage(msg);

				// Without a saved marker title, only the search view is closed. With one, the
				// saved marker is restored through message 12.
				if(sharedPreferences.getString("searchMarkerTitle", "").equals(""))
				{
					CloseSearchView(false);
				}else {
					if(filterResultSize > 0){
						CloseSearchView(false);
					}
					//filter view
					String searchMarkerTitle = sharedPreferences.getString("searchMarkerTitle", "");
					String searchMarkerType = sharedPreferences.getString("searchMarkerType", "");
					Double searchMarkerLat = Double.parseDouble(sharedPreferences.getString("searchMarkerLat", ""));
					Double searchMarkerLng = Double.parseDouble(sharedPreferences.getString("searchMarkerLng", ""));

					// The saved marker keys are removed before message 12 is sent, so a later page
					// change does not restore the marker again.
					sharedPreferences.edit().remove("searchMarkerTitle").commit();
					sharedPreferences.edit().remove("searchMarkerLat").commit();
					sharedPreferences.edit().remove("searchMarkerLng").commit();
					sharedPreferences.edit().remove("searchMarkerType").commit();
					msg = new Message();
					msg.what = 12;

					handler.setTitle(searchMarkerTitle);
					handler.setType(searchMarkerType);
					handler.setLatLng(new LatLng(searchMarkerLat, searchMarkerLng));

					handler.sendMessage(msg);
				}
			}
		}

		// Messaging is stopped only on page 1.
		if((m !=3)&&(m !=2)){
			messageHandler.stop();
		}

		// The icon timeout check runs on pages 2 and 3, on a new thread each call.
		if((m == 2)||(m==3)){
			Thread checkIcon = new Thread(new CheckIconTimeOut());
			checkIcon.start();
		}

		// Source events and positions belong to page 2 and are cleared on every other page.
		if(m !=2){
			// Clean Source Position
			if(SourceEvent!=null){
				if(SourceEvent.size()>0)
					SourceEvent.clear();
			}

			if(SourcePositionState!=null){
				if(SourcePositionState.size()>0)
					SourcePositionState.clear();
			}
		}
	}
}
