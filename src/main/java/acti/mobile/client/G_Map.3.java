package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.XmlHandler;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.data.MapIcon;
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

	private TextView iconName;
	/* 圖示背景 */
	private ImageView tIcon;
	private ImageView statusIcon;
	/* 所有點位的集合 */
	private ArrayList<MarkerData> searchList;
	private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;
	/* 從後台取得的Sites資料 */
	private HashMap<String, SitesListData> sitesDataMap;
	/**
	 * Holds the sites still at 410, looked up one by one through noGPSDataKeySet.
	 */
	private HashMap<String, SitesListData> noGPSDataMap;
	private Iterator<String> noGPSDataKeySet;
	private String siteDataKey;
	private String noGPSDataKey;
	private int num;
	/* 所有設備的名字與ID映對表 */
	private HashMap<String, String> deviceMap;
	private HashMap<String, Marker> SourceMarker;
	private HashMap<String, LatLng> SourcePositionData;
	/* 鏡頭索引和它所對應的type */
	private HashMap<String, DataManager.Type> selectServer;
	/* 緯經度 */
	private Double lng;
	/* 水滴尖端位置距離地面多少 */
	private double anchor;
	/* Listview上的資料 */
	private List<HashMap<String, Object>> data;
	public MyHandler handler;
	/**
	 * True while a single no-GPS lookup is in flight, as opposed to the first-pass batch.
	 */
	private boolean update;
	private ProgressDialog progressDialog;
	private Bundle bundle;
	private int mapPage;
	private int firstInListNum;
	private final int getNextSiteLocation;
	private SiteDBHelper helper;
	private LatLng currentDevice;
	private GoogleMap mapV2;
	/**
	 * True until one reply has arrived for each site in sitesDataMap.
	 */
	private boolean firstIn;
	private boolean getNoGPSData;

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean result, Object ret) {
		if(type == XmlHandler.XmlType.GetDeviceLocation || type == XmlHandler.XmlType.GetServerLocation) {
			// During the first pass, every reply counts toward sitesDataMap.size(). Update is
			// forced false so that each reply advances the progress bar and requests the next
			// site.
			if(firstIn) {
				firstInListNum++;
				if(firstInListNum == sitesDataMap.size()) {
					firstIn = false;
				}
				update = false;
			}

			/*批次解析*/
			if(!update && progressDialog != null) {
				progressDialog.incrementProgressBy(1);
			}
			SitesListData sitesData = new SitesListData();
			if(!getNoGPSData) {
				sitesData = sitesDataMap.get(siteDataKey);
			}
			else {
				sitesData = noGPSDataMap.get(noGPSDataKey);
			}
			if(result) {
				double[] location = (double[])ret;
				sitesData.latitude = location[0];
				sitesData.longitude = location[1];
			}
			else {
				sitesData.latitude = 404.0;
				sitesData.longitude = 404.0;
			}

			ContentValues values = new ContentValues();
			values.put("LATITUDE", sitesData.latitude);
			values.put("LONGITUDE", sitesData.longitude);
			helper.update(values, sitesData.SITE_ID);

			if(!update) {
				getNextSiteLocation();
			}
			else {

				// Num counts the no-GPS lookups still pending. At zero, message 16 ends the batch.
				// Otherwise, the next lookup runs with update set again.
				num--;
				update = false;

				/*Any device has GPS data*/
				if(sitesData.latitude != 404.0 && sitesData.longitude != 404.0 && sitesData.latitude != 410.0 && sitesData.longitude != 410.0) {
					Message msg = new Message();
					msg.what = 15;
					handler.setData(sitesData);
					handler.sendMessage(msg);
				}

				if(num == 0) {
					getNoGPSData = false;
					Message msg = new Message();
					msg.what = 16;
					handler.sendMessage(msg);
				}
				else if(getNoGPSData && num > 0) {
					update = true;
					getNextNoGPSData();
				}
			}
		}
		else if(type == XmlHandler.XmlType.TVWallSetting) {
			if(result) {
				// The current page is saved in the intent before mapPage is reset, so the TV wall
				// screen can return to it.
				getIntent().putExtra("BackMapView", mapPage);
				mapPage = -1;
				TvWallIntentData tvWallIntentData = new TvWallIntentData();
				tvWallIntentData.fromActivity = TvWallSettingPlace.OverView;
				tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				tvWallIntentData.pageNumberInActivity = 0;
				// The TV wall target is only filled when none is set. A SourceId takes precedence
				// over a ViewId.
				if(DataManager.getInstance().getTVWallTarget() == null) {
					if(getIntent().getStringExtra("SourceId") != null) {
						DataManager.getInstance().setTVWallData(DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId")), DisplayMode.Unknow);
						tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("SourceId");
					}
					else if(getIntent().getStringExtra("ViewId") != null) {
						DataManager.getInstance().setTVWallData(DataManager.getInstance().getView(getIntent().getStringExtra("ViewId")), DisplayMode.Unknow);
						tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("ViewId");
					}
				}

				Bundle bundle = new Bundle();
				bundle.putParcelable("TVWall Data", tvWallIntentData);
				Message msg = new Message();
				msg.what = 31;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			else {
				Message msg = new Message();
				msg.what = 29;
				handler.sendMessage(msg);
			}
		}
		else if(type == XmlHandler.XmlType.MessageEvent) {
			if(result && ret != null) {
				getMessage((String)ret);
			}
		}
	}

	/**
	 * 在地圖上打一個標記點
	 */
	public void addMarkOnMap(LatLng pLatLng, String pTitle, String pType, String name) {
		if(mapV2 != null) {
			// An icon id of 0 means the type has no map icon, so no marker is drawn.
			if(0 != MapIcon.getInstance().googleMapDeviceIcon(pType)) {
				View v = LayoutInflater.from(this).inflate(R.layout.map_icon_view, null);
				Bitmap bmp = convertViewToBitmap(v, MapIcon.getInstance().googleMapDeviceIcon(pType), name, true, null);
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
				// The anchor argument reads the field that convertViewToBitmap just set. The
				// bitmap must therefore be built before the MarkerOptions chain runs.
				mapV2.addMarker(new MarkerOptions()
						.position(pLatLng)
						.title(pTitle)
						.icon(icon).anchor(0.5f, (float)anchor));

				bmp.recycle();
			}
		}
	}
	/**
	 * 在地圖上打一個標記點
	 */
	public Marker makeMark(LatLng pLatLng, String pTitle, String pType, String name, boolean isViewList) {
		if(mapV2 != null) {
			if(0 != MapIcon.getInstance().googleMapDeviceIcon(pType)) {
				View v = LayoutInflater.from(this).inflate(R.layout.map_icon_view, null);
				Bitmap bmp = convertViewToBitmap(v, MapIcon.getInstance().googleMapDeviceIcon(pType), name, isViewList, null);
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
				Marker marker = mapV2.addMarker((new MarkerOptions()).position(pLatLng)
						.title(pTitle)
						.icon(icon).anchor(0.5f, (float)anchor));

				bmp.recycle();

				return marker;
			}
		}

		// Null is returned when the map is not ready or the type has no icon. Callers store this
		// null in SourceMarker as it is.
		return null;
	}

	/**
	 * 將裝置名稱(Text)與背景icon合倂
	 * @param paramView
	 * @param pBGIndex: 圖示背景的id
	 * @param pName: 裝置名稱(Text)
	 * @param showText : whether the name text is shown
	 * @param status : 裝置的狀態, 若是null表示沒有錯誤訊息
	 * */
	public Bitmap convertViewToBitmap(View paramView, int pBGIndex, String pName, boolean showText,
									  String status) {
		iconName = (TextView)paramView.findViewById(R.id.map_textView1);
		if(showText) {
			iconName.setText(pName);
			/*透明的背景邊*/
			iconName.setShadowLayer(2, 0f, 0f, Color.BLACK);
		}
		// The text size is set even when no name is shown.
		iconName.setTextSize(12);
		tIcon = (ImageView)paramView.findViewById(R.id.map_imageView1);
		tIcon.setImageResource(pBGIndex);
		
		if(status != null) {
			statusIcon = (ImageView)paramView.findViewById(R.id.map_status);
			if(status.equals("NetworkLoss")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Network"));
			}
			else if(status.equals("DiskFull")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("DiskFull"));
			}
			else if(status.equals("NoDisk") ||
					status.equals("DiskSmartBad") ||
					status.equals("DiskUnknowFileSystem") ||
					status.equals("DiskWriteFailure")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NoDisk"));
			}
			else if(status.equals("VideoLoss")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Video"));
			}
			else if(status.equals("Stop")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Stop"));
			}
			else if(status.equals("GPS")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("GPS"));
			}
		}

		// The view is inflated with no parent, so it must be measured and laid out by hand.
		// Without this, its size stays zero and the drawing cache holds nothing.
		paramView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		paramView.layout(0, 0, paramView.getMeasuredWidth(), paramView.getMeasuredHeight());

		paramView.buildDrawingCache();
		
		/*水滴尖端位置距離地面多少: 圖示背景(水滴)底 / 整個圖示View(含Text與水滴)*/
		anchor = (float)(tIcon.getHeight() / 2) / paramView.getHeight();
		if(anchor == 0) {
			/*default anchor when the view has no size yet*/
			anchor = 0.45;
		}

		return paramView.getDrawingCache();
	}
	
	/**
	 * 取得從後台取得的Sites列表資料
	 */
	public void getSiteToMap(HashMap<String, SitesListData> data) {
		if(null != data) {
			searchList.clear();
			sameGPSGroup.clear();

			ArrayList<MarkerData> deviceWithSameGPSPosition = new ArrayList<MarkerData> ();
			noGPSDataMap = new HashMap<String, SitesListData>();
			Iterator<String> iterator = data.keySet().iterator();
			int sitesDataSize = data.size();
			while(iterator.hasNext()) {
				String key = iterator.next();
				
				/*No GPS data*/
				if(data.get(key).latitude == 410.0 && data.get(key).longitude == 410.0) {
					num++;
					update = true;
					siteDataKey = key;
					// The loading dialog opens once, for the first site that has no location.
					if(num == 1) {
						showLoading();
					}
					noGPSDataMap.put(key, data.get(key));
				}
				else if(data.get(key).latitude != 404.0 && data.get(key).longitude != 404.0 &&
						data.get(key).latitude != 410.0 && data.get(key).longitude != 410.0){
					LatLng lng = new LatLng(data.get(key).latitude, data.get(key).longitude);
					MarkerData mData = new MarkerData();
					mData.node = lng;
					mData.name = data.get(key).name;
					mData.type = data.get(key).type_id;
					searchList.add(mData);
					setSameGPSDialogData(mData);
					// Names are the keys here, so sites with the same name overwrite each other.
					// This map is not cleared between calls.
					deviceMap.put(data.get(key).name, data.get(key).SITE_ID);
					addMarkOnMap(lng, data.get(key).SITE_ID, data.get(key).type_id, data.get(key).name);
				}
			}

			// No-GPS lookups start only after the first pass ends, one site at a time, through
			// noGPSDataKeySet.
			if(num > 0 && !firstIn) {
				noGPSDataKeySet = noGPSDataMap.keySet().iterator();
				getNoGPSData = true;
				getNextNoGPSData();
			}

			reflashSearchList();
		}
	}

	/**
	 * 看view的gps資料
	 */
	public void getViewSelectToMap(ArrayList<UserDefinedItem> target) {
		searchList.clear();
		sameGPSGroup.clear();
		MarkerData mData = new MarkerData();
		/*For加入自己作為未顯示的flag*/
		mData.node = currentDevice;
		mData.name = "current";
		ArrayList<MarkerData> deviceWithSameGPSPosition = new ArrayList<MarkerData> ();
		deviceWithSameGPSPosition.add(mData);

		sameGPSGroup.put(mData.node, deviceWithSameGPSPosition);

		// Markers are only drawn when mapPage is 2. Either way, the search list is reset to the
		// placeholder entry.
		if(target != null && mapPage == 2) {
			for(int i=0;i<target.size();i++) {
				if(target.get(i).getType().toString().equals("Source")) {
					Source source = DataManager.getInstance().getSource(target.get(i).getId());
					if(source.getGPSEnable()) {
						try {
							LatLng lng = new LatLng(Double.parseDouble(source.getLatitude()), Double.parseDouble(source.getLongitude()));
							MarkerData nData = new MarkerData();
							nData.node = lng;
							// Source names carry their id as a prefix, while View names do not.
							nData.name = target.get(i).getId() + " " + target.get(i).getName();
							nData.type = target.get(i).getType().toString();
							searchList.add(nData);
							setSameGPSDialogData(nData);
							deviceMap.put(target.get(i).getId() + " " + target.get(i).getName(), String.valueOf(i));
							selectServer.put(String.valueOf(i), target.get(i).getType());
							// The marker title is the list index. deviceMap maps a name to that
							// index, and selectServer maps the index to its type.
							Marker marker = makeMark(lng, String.valueOf(i), target.get(i).getType().toString(),
									target.get(i).getId() + " " + target.get(i).getName(), true);
							SourceMarker.put(source.getId(), marker);
							SourcePositionData.put(nData.name, nData.node);
						}
						catch(NumberFormatException nullx) {
							/*unparsable coordinates: no marker*/
						}
					}
				} else if(target.get(i).getType().toString().equals("View")) {
					acti.data.struct.View source = DataManager.getInstance().getView(target.get(i).getId());
					try {
						if(source.getGPSEnable() && source.getLatitude() != null && source.getLongitude() != null) {
						LatLng lng = new LatLng(Double.parseDouble(source.getLatitude()), Double.parseDouble(source.getLongitude()));
						MarkerData nData = new MarkerData();
						nData.node = lng;
						nData.name = target.get(i).getName();
						nData.type = target.get(i).getType().toString();
						searchList.add(nData);
						setSameGPSDialogData(nData);
						deviceMap.put(target.get(i).getName(), String.valueOf(i));
						selectServer.put(String.valueOf(i), target.get(i).getType());
						Marker marker = makeMark(lng, String.valueOf(i), target.get(i).getType().toString(),
								target.get(i).getName(), true);
						// The "view_" prefix keeps View ids apart from Source ids in the same map.
						SourceMarker.put("view_"+source.getId(), marker);
						SourcePositionData.put(nData.name, nData.node);
					}
					}
					catch(NumberFormatException nullx) {
						/*unparsable coordinates: no marker*/
					}
				}
			}
		}

		// Once removed, the TV wall fallback in onFinished no longer sees this ViewId.
		if(getIntent().getStringExtra("ViewId") != null) {
			getIntent().removeExtra("ViewId");
		}

		reflashSearchList();
	}

	/**
	 * One point in the search list. The node is its position and the name is its display text.
	 */
	public class MarkerData {
		public LatLng node;
		public String name;
		public String type;
		public String markKey;
		public int index;
	}
}
