package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.SourceGPS;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MapStatusChangeListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.SearchViewListener;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.GoogleMapSearchView;
import acti.tool.view.PlaybackTool;
import acti.xml.action.XmlHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GoogleMapOnView extends JActivity implements
		View.OnClickListener, GlobalMenuListListener, GoogleMap.OnMarkerClickListener,
		OnSlideableToolBarChangedListener,
		AdapterView.OnItemClickListener, OnMapReadyCallback,
		DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener,
		SearchViewListener, OnActionItemClickListener,
		OnTimetrackerChangedListener, OnConnectStatusChangeListener,
		GoogleMapSourceGPSListener, OnActionFinishedListener,
		OnDateTimeChangedListener, SensorEventListener, MapStatusChangeListener, View.OnTouchListener, PlaybackUILockListener, DialogFragmentReturnListener{
	
	private final int Draw_tracking;
	private int modeIndex = 0, compassModeIndex = 0,
				mapLayer = 0, screenHeight = 0;
	private float mCurrentBearing, lastRotateDegree = 0;
	private long eventTime = 0, lastAdjustBearingTime = 0;
	private long[] routDurationTimeList;

	private String currenTrackKey, lastTrackKey, currentSourceId;

	private GoogleMapView viewData;

	private ArrayList<Event> trackSourceEvent;
	private ArrayList<String> dataList;
	private HashMap<String, Boolean> checkAddDevice;

	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	private MyHandler handler;
	private GoogleMapMode googleMapMode;
	private ProductInfo.ServerType mServerType;

	private PlaybackTool playbackTool;
	private HashMap<String, Boolean> showRoteMap;
	private boolean isMove = false, keepCurrentTrackTime = false, followCompass,isInitToDeviceLayer = false;
	private RelativeLayout reTrackingFrame, defaultViewFrame, compassFrame,backToSourceframe;


	private TextView title, noGPSavailable;
	private ImageView routeDuration;
	private Button reTracking, defaultView, compass;

	private GoogleMap mapV2;

	private GoogleMapFilterDialog_new filterDialog2;
	private GoogleMapSearchView searchView;
	
	/**
	 * Appends the map's current position as a new track point stamped with the device clock, trims
	 * the track to the selected route duration, redraws it, and may request older history.
	 */
	private void changeTrackPolyLine(acti.data.struct.GoogleMap googlemap) {

		if (googlemap.getTempLatLng() != null) {
			Event e = new SourceGPS();
			e.TimeInUTC = System.currentTimeMillis();
			((SourceGPS) e).Latitude = googlemap.getTempLatLng().latitude;
			((SourceGPS) e).Lonitude = googlemap.getTempLatLng().longitude;
			googlemap.addSourceTrackEvent(e);

			ArrayList<Event> trackList = googlemap.getSourceTrackList();

			boolean isSearching = false;
			long first = 0;
			long last = 0;

			// A single point has no span, so trimming needs at least two. The loop stops at one
			// point and never empties the list.
			if (trackList.size() > 1) {

				// drop the oldest points until the track fits the selected route duration
				do {
					first = trackList.get(0).TimeInUTC;
					last = trackList.get(trackList.size() - 1).TimeInUTC;
					long duration = last - first;

					// The track is kept once its span from oldest to newest point fits the limit
					// at the selected route-duration index. Any index above 0 also marks that
					// older history may still be fetched.
					if (duration <= routDurationTimeList[viewData.getRouteDuration()]) {

						if (viewData.getRouteDuration() > 0) {
							isSearching = true;
						}

						break;

					}
					else {

						trackList.remove(0);

					}

				} while (trackList.size() > 1);

			}

			Draw_tracking(googlemap.getKey(), trackList);

			// No new request is made while this map is flagged as already fetching its track.
			if (isSearching && !googlemap.getIsGettingTrack()) {
				long durationStart = (last - first);
				long durationEnd = routDurationTimeList[viewData.getRouteDuration()] - durationStart;

				// durationEnd is the time the track still lacks. Example: with a limit of 7200000
				// and a span of 1800000, durationEnd is 5400000; dividing by 3600000 gives 1, so
				// the index 1 entry is requested. Under an hour, 1795000 ms (29 min 55 s) or more
				// requests the index 0 entry, and less requests nothing.
				if (durationEnd / 3600000 != 0) {
					sourceGPSParser(googlemap, String.valueOf(first), routDurationTimeList[1]);
				}
				else {
					if (durationEnd >= 1795000) {
						sourceGPSParser(googlemap, String.valueOf(first), routDurationTimeList[0]);
					}

				}
			}
		}

	}

	/**
	 * Drawing goes through the handler as message 8, with the points and the map key in the
	 * Bundle.
	 */
	private void Draw_tracking(String googlemapKey,
			ArrayList<Event> sourceGPSList) {

		Bundle b = new Bundle();
		b.putSerializable("sourceGPSList", sourceGPSList);
		b.putString("key", googlemapKey);
		sendMessage(8, b);
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean result, Object obj) {
		if (type == XmlHandler.XmlType.GetSourceGPS) {

			if (result) {

				HashMap<?, ?> resultMap = (HashMap<?, ?>) obj;
				HashMap<String, ArrayList<Event>> hashMap = (HashMap<String, ArrayList<Event>>) resultMap.get("gpsData");
				String googlemapKey = (String) resultMap.get("googlemapKey");
				acti.data.struct.GoogleMap GMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(googlemapKey);

				if (hashMap.get(googlemapKey) != null) {

					// Fetched points come first, then the stored points with a positive timestamp
					// are appended. Points at 0 or below are dropped, and the merged list replaces
					// the stored one.
					if (GMap.getSourceTrackList() != null && GMap.getSourceTrackList().size() != 0) {
						ArrayList<Event> temp = GMap.getSourceTrackList();

						for (int i = 0; i < temp.size(); i++) {
							if (temp.get(i).TimeInUTC > 0) {
								hashMap.get(googlemapKey).add(temp.get(i));
							}
						}
						GMap.setSourceTrackList((hashMap.get(googlemapKey)));
					}
					else {
						GMap.setSourceTrackList((hashMap.get(googlemapKey)));
					}

					if (mServerType == ProductInfo.ServerType.CMS) {

						// On CMS only the visible layer is drawn: Source elements on layer 0, all
						// other types on layer 1. Other server types always draw.
						if (((mapLayer == 0) &&
							 (GMap.getElement().getStructType() == Element.StructType.Source)) ||
								((mapLayer == 1) &&
							 (GMap.getElement().getStructType() != Element.StructType.Source))) {
							Draw_tracking(googlemapKey, (hashMap.get(googlemapKey)));
						}

					}
					else {
						Draw_tracking(googlemapKey, (hashMap.get(googlemapKey)));
					}

					if (GMap.getIsShowTracking() || googleMapMode == GoogleMapMode.Tracking) {

						// The first search time minus the current search time is how far back
						// history has been fetched. Example: 10:00 minus 09:30 gives 1800000. Each
						// GetSourceGPS result decides here whether to fetch another chunk further
						// back.
						long durationStart = (GMap.getFirstSearchTime() -
											  GMap.getCurrentSearchTime());

						if (durationStart < routDurationTimeList[viewData.getRouteDuration()]) {

							long durationEnd = routDurationTimeList[viewData.getRouteDuration()] - durationStart;

							if (durationEnd / 3600000 != 0) {
								sourceGPSParser(GMap, String.valueOf(GMap.getCurrentSearchTime()), routDurationTimeList[1]);
							} else {
								// 1800000 ms is 30 minutes. A smaller remaining gap ends the
								// fetching by clearing the getting-tracking flag.
								if (durationEnd >= 1800000) {
									sourceGPSParser(GMap, String.valueOf(GMap.getCurrentSearchTime()), routDurationTimeList[0]);
								} else {
									GMap.setGettingTracking(false);
								}
							}

						} else {
							GMap.setGettingTracking(false);
						}

					} else {
						GMap.setGettingTracking(false);
					}
				}

			}

		} else if(type == XmlHandler.XmlType.TVWallSetting){

			if(result){

				final TvWallIntentData sendData = new TvWallIntentData();
				sendData.fromActivity = TvWallSettingPlace.OverView;
				sendData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				sendData.pageNumberInActivity = 0;
				sendData.mode = modeIndex;
				// The TV wall starts at the last event time if one was set, otherwise at the
				// current time.
				if (eventTime != 0) {
					sendData.currentTime = String.valueOf(eventTime);
				} else {
					sendData.currentTime = String.valueOf(System.currentTimeMillis());
				}
				keepCurrentTrackTime = true;

				final Bundle b = new Bundle();
				Message msg = new Message();
				b.putParcelable("TVWall Data", sendData);
				msg.what = 14;
				msg.setData(b);
				// Message 14 carries the TV wall data; message 11 is sent on failure.
				handler.sendMessage(msg);

			}else{

				Message msg = new Message();
				msg.what = 11;
				handler.sendMessage(msg);

			}

		}
	}


	@Override
	public void OnSearchViewItemClick(String id) {
		boolean isMoveToEvent = false;
		acti.data.struct.GoogleMap GMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(id);
		if (GMap != null) {
			Element object = GMap.getElement();
			
			// In playback on a non-CMS server with no DefaultTarget marker there is nothing to
			// move to, and the toast below is shown.
			if (!(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && mServerType != ProductInfo.ServerType.CMS && GMap.getMarker("DefaultTarget") == null)) {
				// Candidates are tried in this order: the current position, then the last known
				// position (live only), then the element's configured coordinates (live only, GPS
				// enabled).
				if (GMap.getTempLatLng() != null) {
					mapV2.moveCamera(CameraUpdateFactory.newLatLng(GMap.getTempLatLng()));
					isMoveToEvent = true;
				} else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live
						&& GMap.getLastTempLatLng() != null) {
					mapV2.moveCamera(CameraUpdateFactory.newLatLng(GMap
							.getLastTempLatLng()));
					isMoveToEvent = true;
				} else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live
						&& object.getGPSEnable() && object.getLatitude() != null
						&& object.getLongitude() != null) {
					mapV2.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
							Double.valueOf(object.getLatitude()), Double
									.valueOf(object.getLongitude()))));
					isMoveToEvent = true;
				} else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					if (mServerType == ProductInfo.ServerType.CMS
							&& GMap.getElement().getSourceId() != null) {
						if (DataManager.getInstance().getSource(
								GMap.getElement().getSourceId()) != null) {
							Element.StructType type = object.getStructType();
							
							// Source and View elements belong to layer 0 and other types to layer
							// 1. currentSourceId must be set before changeMapLayer, which loads
							// the devices of that source.
							if (mapLayer != 0
									&& (type == Element.StructType.Source || type == Element.StructType.View)) {
								changeMapLayer();
							} else if (mapLayer != 1
									&& (type != Element.StructType.Source && type != Element.StructType.View)) {
								currentSourceId = GMap.getElement().getSourceId();
								changeMapLayer();
							}
							
							// A move needs both an entry in checkAddDevice and a DefaultTarget
							// marker.
							if (checkAddDevice.get(id) != null
									&& GMap.getMarker("DefaultTarget") != null) {
								if (object.getGPSEnable()
										&& object.getLatitude() != null
										&& object.getLongitude() != null) {
									mapV2.moveCamera(CameraUpdateFactory
											.newLatLng(new LatLng(Double.valueOf(object.getLatitude()),
													Double.valueOf(object.getLongitude()))));
									isMoveToEvent = true;
								} 
							} 
						}
					} else {
						
						if (object.getStructType() == Element.StructType.View || mServerType != ProductInfo.ServerType.CMS) {
							if (object.getLatitude() != null && object.getLongitude() != null && object.getGPSEnable()) {
								mapV2.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
										Double.valueOf(object.getLatitude()),
										Double.valueOf(object.getLongitude()))));
								isMoveToEvent = true;
							}
						}
					}
				}
			}
			
			// After a move on CMS, the layer is switched so the target is shown. If the playback
			// branch already switched, mapLayer matches and nothing changes again.
			if(isMoveToEvent){
				if(mServerType == ProductInfo.ServerType.CMS){
					Element.StructType type = object.getStructType();
					
					if(mapLayer != 0 && (type == Element.StructType.Source||type == Element.StructType.View)){
						changeMapLayer();
					}else if(mapLayer != 1 && (type != Element.StructType.Source && type != Element.StructType.View)){
						currentSourceId = GMap.getElement().getSourceId();
						changeMapLayer();	
					}
				}
			}else{
				showToastLong(getString(R.string.gps_not_found));
			}
			
		}
	}

	@Override
	public void onFinalDateTime(String date, String time) {
		long timeToLong = 0;
		// Date and time are joined with a space to match this pattern and are read in the default
		// time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		try {
			timeToLong = sdf.parse(date + " " + time).getTime();
		} catch (ParseException e) {
			// an unparsable date falls back to time 0
		}
		playbackTool.setCurrentTime(timeToLong);

	}

	private float[] accelerometerValues;
	private float[] magneticValues;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The values are cloned because the framework may reuse the SensorEvent array.
			accelerometerValues = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = event.values.clone();
		}

		float[] R = new float[9];
		float[] values = new float[3];

		SensorManager.getRotationMatrix(R, null, accelerometerValues,
				magneticValues);
		SensorManager.getOrientation(R, values);
		// values[0] is azimuth in radians from -π to π. Negative degrees are wrapped into 0..360,
		// for example -90 becomes 270.
		mCurrentBearing = (float) Math.toDegrees(values[0]);

		if (mCurrentBearing < 0) {
			mCurrentBearing = 360 + mCurrentBearing;
		}

		if (mapV2 != null && followCompass) {

			// The camera bearing follows the compass at most once every 3000 ms.
			if (System.currentTimeMillis() - lastAdjustBearingTime > 3000) {
				CameraPosition pos = new CameraPosition.Builder()
						.target(mapV2.getCameraPosition().target)
						.zoom(mapV2.getCameraPosition().zoom)
						.bearing(mCurrentBearing).build();
				mapV2.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
				lastAdjustBearingTime = System.currentTimeMillis();
			}

		}
	}

	@Override
	public void onMapRotate() {
		// Any map rotation outside Manual mode switches to Manual and stops following the compass.
		if (CompassMode.getStatus(compassModeIndex) != CompassMode.Manual) {
			compassModeIndex = CompassMode.Manual.ordinal();
			compass.setBackgroundResource(R.drawable.map_button_direction_2x);
			followCompass = false;
		} else if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual) {
			// 地圖旋轉 _ 指南針方向調整
			float compassDegree = -mapV2.getCameraPosition().bearing;
			// The compass icon turns opposite to the camera bearing, and changes of 1 degree or
			// less are skipped. setFillAfter keeps the icon at its final angle.
			if (Math.abs(compassDegree - lastRotateDegree) > 1) {
				RotateAnimation mAnimation = new RotateAnimation(lastRotateDegree,
						compassDegree, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				mAnimation.setFillAfter(true);
				compass.startAnimation(mAnimation);
				lastRotateDegree = compassDegree;
			}
		}

	}

	@Override
	public void onMapMove() {
		if (googleMapMode == GoogleMapMode.Tracking) {
			isMove = true;
			reTracking.setEnabled(true);
		}
	}
	
	@Override
	public void onDialogFragmentReturnListener(String fragmentTag, Intent data) {
		if(fragmentTag.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			cancelLoading();
		}
	}

	/**
	 * Turns the no-GPS state on or off. reTracking is only touched when its frame is visible. In
	 * tracking mode it stays disabled until the user has moved the map.
	 */
	private void showNoGPSavailable(boolean isNoGPS) {
		if (isNoGPS) {
			noGPSavailable.setVisibility(View.VISIBLE);
			mapV2.getUiSettings().setAllGesturesEnabled(false);
			routeDuration.setEnabled(false);
			compass.setEnabled(false);
			defaultView.setEnabled(false);

			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				reTracking.setEnabled(false);
			}

		} else {
			noGPSavailable.setVisibility(View.GONE);
			mapV2.getUiSettings().setAllGesturesEnabled(true);
			routeDuration.setEnabled(true);
			compass.setEnabled(true);
			defaultView.setEnabled(true);

			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				if (googleMapMode == GoogleMapMode.Tracking && isMove == false) {
					reTracking.setEnabled(false);
				} else {
					reTracking.setEnabled(true);
				}
			}

		}
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (event.getAction() == KeyEvent.KEYCODE_BACK)) {
			if (searchView.isShown()) {
				searchView.dismiss();
				return true;
			} else if (mapLayer == 1 && !isInitToDeviceLayer) {
				changeMapLayer();

				if (googleMapMode == GoogleMapMode.Tracking) {
					acti.data.struct.GoogleMap lastMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(currenTrackKey);

					// lastTrackKey is only overwritten by a non-empty key.
					if (currenTrackKey != null && !currenTrackKey.equals("")) {
						lastTrackKey = currenTrackKey;
					}
					currenTrackKey = "";
					googleMapMode = GoogleMapMode.Free;
					isMove = false;
					exitTrackPolyLineSetting();

					if (lastMap != null) {
						filter(false, lastMap, false);

						// The route is removed only when the map is not set to always show
						// tracking.
						if (!lastMap.getIsShowTracking()) {
							removeRoute(lastMap.getKey());
							lastMap.clearSourceTrackList();
						}
					}

					if (trackSourceEvent != null) {
						trackSourceEvent.clear();
						trackSourceEvent = null;
					}

					if (showRoteMap != null) {
						Iterator<?> itr = showRoteMap.keySet().iterator();

						for (; itr.hasNext();) {
							String key = (String) itr.next();

							if (!key.equals(lastMap.getKey())) {
								acti.data.struct.GoogleMap temp = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key);

								// In live mode, other maps that show tracking restart fetching
								// from the current time.
								if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
									if (temp.getIsShowTracking()) {
										long lastTime = System.currentTimeMillis();
										temp.setFirstSearchTime(lastTime);
										sourceGPSParser(temp,String.valueOf(lastTime), routDurationTimeList[0]);
									}
								}
							}
						}
					}
					
					setParameter();
				}

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("unused")
	private GlobalItem getGlobalItemData(ArrayList<GlobalItem> data, int itemId) {
		GlobalItem item = null;

		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).itemId == itemId) {
				item = data.get(i);
				break;
			}
		}
		return item;

	}

	
	/**
	 * Switches between the view layer (mapLayer 0) and the device layer of the
	 * current source (mapLayer 1).
	 * */
	private void changeMapLayer() {
		for (int i = 0; i < dataList.size(); i++) {

			acti.data.struct.GoogleMap temp = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
			if(temp.getMarker("DefaultTarget") != null){
				temp.getMarker("DefaultTarget").remove();
			}
			temp.removeAllMarker();

		}

		if (mapLayer == 1) {
			mapLayer = 0;
			currentSourceId = "";
			isInitToDeviceLayer = false;
			dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_View();
			title.setText(viewData.getName());
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				searchView.setTitle(viewData.getName());
			}
			
			backToSourceframe.setVisibility(View.GONE);
			filterDialog2.setViewFrameVisibility(View.VISIBLE);
		
			compassFrame.setVisibility(View.VISIBLE);
			
		} else {
			mapLayer = 1;
			dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(currentSourceId);
			Source source = (Source) DataManager.getInstance().getSource(currentSourceId);
			title.setText(source.getId() + " " + source.getName());
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				searchView.setTitle(source.getId() + " " + source.getName());
			}
			
			backToSourceframe.setVisibility(View.VISIBLE);
			filterDialog2.setViewFrameVisibility(View.GONE);
						
			// In landscape on layer 1 the compass is hidden when the screen is shorter than 260 dp
			// in live mode or 360 dp in playback while all other frames are visible.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				
				if(((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || 
					(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) &&
					backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility()== View.VISIBLE && defaultViewFrame.getVisibility()== View.VISIBLE &&
					compassFrame.getVisibility()== View.VISIBLE){
					compassFrame.setVisibility(View.GONE);
					
				}else{
					compassFrame.setVisibility(View.VISIBLE);
				}
			}else{
				compassFrame.setVisibility(View.VISIBLE);
			}
			
		}

		filter(true, true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		closePopWindow(DetailViewContent.ButtonType.None);
		// Returning false lets the touch continue to normal handling after the popup closes.
		return false;
	}

	@Override
	public void LockUI(int LockStatus) {
		
	}

	@Override
	public void UnLockUI() {
		
	}

	@Override
	public boolean getLockUIStatus() {
		return false;
	}
	
	private enum CompassMode {

		Manual, North, Follow;

		private static CompassMode getStatus(int index) {
			// index must be 0 to 2, otherwise values() throws ArrayIndexOutOfBoundsException.
			return CompassMode.values()[index];
		}

	}

}
