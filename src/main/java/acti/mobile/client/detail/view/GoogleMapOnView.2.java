package acti.mobile.client.detail.view;

import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.SitesListData;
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
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.PlaybackTool;
import acti.tool.view.TouchableMapView;
import acti.xml.action.XmlHandler;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MapMessageStream;
import com.zendeza.connection.Stream;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;

public class GoogleMapOnView extends JActivity implements View.OnClickListener,  GlobalMenuListListener, GoogleMap.OnMarkerClickListener , OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener, OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener, SearchViewListener, OnActionItemClickListener, OnTimetrackerChangedListener, OnConnectStatusChangeListener, GoogleMapSourceGPSListener, OnActionFinishedListener, OnDateTimeChangedListener, SensorEventListener, MapStatusChangeListener, View.OnTouchListener, PlaybackUILockListener, DialogFragmentReturnListener {
	
	private ImageView menu;
	private GlobalMenuList mGlobalMenuList;
	
	private ArrayList<GlobalItem> mLiveGlobalItems;
	private ArrayList<GlobalItem> mPlaybackGlobalItems;
	
	private DetailView.ToolSettings toolSettings;
	private int modeIndex;
	
	private boolean isLeaveGoogleMap;
	private boolean isMove;
	
	private TouchableMapView mapView;
	private ArrayList<String> dataList;
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	
	private GoogleMap mapV2;
	private LatLng mCurrentLatLng;
	private LatLng mLastLiveLatLng;
	private int compassModeIndex;
	
	private HashMap<String, LatLng> autoGPSList;
	private HashMap<String, Boolean> checkAddDevice;
	private HashMap<String, Boolean> showRoteMap;
	private String currenTrackKey;
	private String lastTrackKey;
	private String currentSourceId;
	private String keyWord;
	private long eventTime;
	private GoogleMapMode googleMapMode;
	private boolean havePlayServices;
	private boolean isPlayServicesAvailable;
	private boolean isEventAlert;
	private boolean[] isEventCheck;
	private boolean isInitToDeviceLayer;
	private boolean isPlayOn;
	private boolean isSetCurrentTime;
	private boolean keepCurrentTrackTime;
	private int mapLayer;
	private TextView noGPSavailable;
	private ArrayList<Event> trackSourceEvent;
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetic;
	
	private XmlHandler mXmlHandler;
	private Stream messageStream;
	private Stream playbackStream;
	private PlaybackTool playbackTool;
	
	private enum CompassMode {
		Manual,
		North,
		Follow;
		/**
		 * Looks the mode up by ordinal. The ordinal is what goes into the "CompassMode" extra, so
		 * reordering the constants changes what saved values mean. An index outside 0..2 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private static CompassMode getStatus(int index) {
			return values()[index];  
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The handler saved by onPause is reused so a request still running across the pause keeps
		// its loading indicator. Loading is cancelled below only once it has finished.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if(mXmlHandler == null) {
			mXmlHandler = new XmlHandler();
		} 
		if(mXmlHandler.isRunning()) {
			showLoading();
		}
		mXmlHandler.setListener(this);
		if(havePlayServices) {
			mapView.onResume();
			if(mapV2 != null) {
				// Sensors are registered only after the map exists. onPause unregisters every
				// sensor for this listener.
				if(mSensorManager != null) {
					mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					mSensorManager.registerListener(this, mMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
				}
				modeIndex = getIntent().getIntExtra("Mode Index", DetailView.Mode.Live.ordinal());
				compassModeIndex = getIntent().getIntExtra("CompassMode", CompassMode.Manual.ordinal());
				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					isSetCurrentTime = true;
				}
				setParameter();
				// A ToolSettings extra exists only if the previous pause stored its streams (the
				// else branch in onPause). Then resumeShow reattaches to them. Without it,
				// startShow opens new ones.
				toolSettings = (DetailView.ToolSettings) getIntent().getParcelableExtra("ToolSettings");
				if (toolSettings == null) {
					toolSettings = new DetailView.ToolSettings();
					startShow();
				} else {
					if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
						messageStream = toolSettings.messageStream;
					} else {
						playbackStream = toolSettings.stream;
					}
					resumeShow();
				}
				if(!mXmlHandler.isRunning()) {
					cancelLoading();
				}
			}
		} else {
			cancelLoading();
		}
		// Cleared on every resume, so a later pause counts as leaving only if it is set again
		// after this point.
		isLeaveGoogleMap = false;
	}
	
	public void startShow() {
		if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
			SitesListData sitesListData = DataManager.getInstance().getSitesListData();
			MessageParameter paramter = new MessageParameter();
			paramter.userId = sitesListData.LoginAccount;
			paramter.password = sitesListData.LoginPassword;
			paramter.ip = sitesListData.LoginHost;
			paramter.port = sitesListData.LoginPort;
			paramter.connectTimeOut = sitesListData.TimeoutValue;
			paramter.MapLiveListener = this;
			paramter.ConnectStatusChangeListener = this;
			paramter.deviceHasGPSDBHelper = mDeviceHasGPSDBHelper;
			messageStream = new MapMessageStream(paramter);
			messageStream.start();
		} else {
			// The UI is put into the not-playing state before playback is started.
			onPlaybackStatusChanged(false);
			start_Playback();
		}
	}
	
	public void resumeShow() {
		if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
			if (messageStream != null) {
				ListenerGroup listenerGroup = new ListenerGroup();
				listenerGroup.MapLiveListener = this;
				messageStream.resume(listenerGroup);
			}
		} else {
			if (playbackStream != null) {
				playbackTool.setPlaybackStream((IPlayback)playbackStream);
				ListenerGroup listenerGroup = new ListenerGroup();
				listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
				listenerGroup.ConnectStatusChangeListener = this;
				listenerGroup.GoogleMapSourceGPSListener = this;
				playbackStream.resume(listenerGroup);
				// The play/pause UI is resynced from the stream's actual state, since the stream
				// may have been paused while playing or while stopped.
				isPlayOn = ((IPlayback) playbackStream).isPlay();
				if(!isPlayOn) {
					onPlaybackStatusChanged(false);
				} else {
					onPlaybackStatusChanged(true);
				}
			} else {
				// No stream was handed over, so playback starts from scratch.
				start_Playback();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		if (isPlayServicesAvailable) {
			
			closePopWindow(DetailViewContent.ButtonType.None);
			getIntent().putExtra("Mode Index", modeIndex);
			getIntent().putExtra("GoogleMapMode", googleMapMode.ordinal());
			getIntent().putExtra("CompassMode", compassModeIndex);
			getIntent().putExtra("isEventCheck", isEventCheck);
			getIntent().putExtra("showRoteMap", showRoteMap);	
			getIntent().putExtra("keyword", keyWord);
			getIntent().putExtra("CurrenTrackKey", currenTrackKey);
			getIntent().putExtra("LastTrackKey", lastTrackKey);
			getIntent().putExtra("trackSourceEvent", trackSourceEvent);

			// Written as a String, so readers must use getStringExtra and parse it.
			getIntent().putExtra("isEventAlert", String.valueOf(isEventAlert));
			getIntent().putExtra("XmlHandler", mXmlHandler);
			getIntent().putExtra("MapLayer", mapLayer);
			getIntent().putExtra("CurrentSourceId", currentSourceId);
			getIntent().putExtra("isInitToDeviceLayer", isInitToDeviceLayer);
			getIntent().putExtra("CheckAddDevice", checkAddDevice);

			if(mLastLiveLatLng != null) {
				getIntent().putExtra("LastLiveLatitude", mLastLiveLatLng.latitude);
				getIntent().putExtra("LastLiveLongitude", mLastLiveLatLng.longitude);
			}

			if(noGPSavailable.getVisibility() == View.VISIBLE) {
				getIntent().putExtra("isNoGPSavailable", true);
			} else {
				getIntent().putExtra("isNoGPSavailable", false);
			}

			if(mapV2 != null) {
				// The camera target is saved so the next instance can restore position and zoom.
				mCurrentLatLng = mapV2.getCameraPosition().target;
				getIntent().putExtra("CurrentLatitude", mCurrentLatLng.latitude);
				getIntent().putExtra("CurrentLongitude", mCurrentLatLng.longitude);
				getIntent().putExtra("CurrentZoom", mapV2.getCameraPosition().zoom);
			}
			
			if(googleMapMode == GoogleMapMode.Tracking) {
				getIntent().putExtra("isMapMove", isMove);
			}
			
			// Both must hold to treat this pause as really leaving the map: the recorded
			// orientation still matches the current one, and isLeaveGoogleMap is set. Streams are
			// then stopped and ToolSettings cleared. Any other pause, such as a rotation, takes
			// the else branch, which keeps the streams for the next instance.
			if(orientation == getResources().getConfiguration().orientation && isLeaveGoogleMap) {

				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					// keepCurrentTrackTime is one-shot. It is cleared here, so only this exit
					// carries eventTime. Other exits pass -1.
					if(keepCurrentTrackTime) {
						keepCurrentTrackTime = false;
						getIntent().putExtra("PlaybackTime", eventTime);
					} else {
						getIntent().putExtra("PlaybackTime", -1);
					}
				}
				getIntent().putExtra("ToolSettings", (DetailView.ToolSettings)null);
				getIntent().putExtra("evenetTime", -1);
				getIntent().putExtra("modeSwitchCurrentTime", -1);
				
				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
					if(messageStream != null) {
						messageStream.stop();
					}
				} else {
					if(playbackStream != null) {
						playbackStream.stop();
					}
					if(playbackTool != null) {
						playbackTool.stop();
					}
				}

				removeAllMarkerStatus();
			} else {
				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					getIntent().putExtra("PlaybackTime", eventTime);
				}
				// The streams are paused, not stopped, and handed over through ToolSettings. The
				// next onResume reads them back and resumes them instead of reconnecting.
				if (toolSettings != null) {
					toolSettings.orientation = orientation;
					toolSettings.messageStream = messageStream;
					toolSettings.stream = playbackStream;
					getIntent().putExtra("ToolSettings", toolSettings);
					if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
						if(messageStream != null) {
							messageStream.pause();
						} 
					} else {
						if(playbackStream != null) {
							playbackStream.pause();
						}
						if(playbackTool != null) {
							playbackTool.stop();
						}
					}
				}
			}			
			mapView.onPause();
			// The map view is torn down only when the configuration orientation differs from the
			// recorded one.
			if(getResources().getConfiguration().orientation != orientation) {
				mapView.onDestroy();
				System.gc();
			}
			
			cancelLoading();
		}
	}
    
	private synchronized void removeAllMarkerStatus() {
		for (int i = 0; i < dataList.size(); i++) {
			acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
			if(googleMap != null) {
				// Notification and UserAlarm entries exist only while the map is shown. They are
				// dropped from dataList, the map config and the shared-position list. Other
				// entries keep their markers and only lose events and status.
				if(googleMap.getElement().getStructType() == Element.StructType.Notification || googleMap.getElement().getStructType() == Element.StructType.UserAlarm) {
					dataList.remove(googleMap.getKey());
					googleMap.removeAllMarker();
					DataManager.getInstance().getMapOnViewConfig().remove(googleMap.getKey());
					
					LatLng latLng = new LatLng(Double.valueOf(googleMap.getElement().getLatitude()), Double.valueOf(googleMap.getElement().getLongitude()));
					ArrayList<String> sameList = DataManager.getInstance().getSameGPSList(latLng);
					
					if(sameList != null) {
						// Scans from the end and removes only one occurrence of this key, then
						// stops.
						for (int j = sameList.size() - 1; j >= 0; j--) {
							if(sameList.get(j).equals(googleMap.getKey())) {
								sameList.remove(j);
								break;
							}
						}
						DataManager.getInstance().putSameGPSList(latLng, sameList);
					}
				}
				
				googleMap.removeAllEvent();
				googleMap.removeAllStatus();
				
				// Redraws the marker after events and status are cleared, keeping the denied-event
				// look if one remains.
				this.updateMarker(googleMap, false, googleMap.hasDeniedEvent());
				
				// A temporary position overrides the element's own. Auto-GPS elements lose their
				// markers and their slot at the last auto position. Manual ones move back to the
				// configured latitude and longitude.
				if(googleMap.getTempLatLng() != null) {
					googleMap.setTempLatLng(null);
					if(googleMap.getElement().getGPSMode() == GPSAttribute.GPSMode.Auto) {
						googleMap.removeAllMarker();
						if(autoGPSList.get(googleMap.getKey()) != null) {
							ArrayList<String> sameList = DataManager.getInstance().getSameGPSList(autoGPSList.get(googleMap.getKey()));
							if(sameList != null) {
								for(int j = sameList.size() - 1; j >= 0; j--) {
									if(sameList.get(j).equals(googleMap.getKey())) {
										sameList.remove(j);
										break;
									}
								}
							}
						}
					} else if(googleMap.getElement().getGPSMode() == GPSAttribute.GPSMode.Manual) {
						googleMap.setAllMarkerGPSChange(new LatLng(Double.valueOf(googleMap.getElement().getLatitude()), Double.valueOf(googleMap.getElement().getLongitude())));
					}
				}
				
				removeRoute(googleMap.getKey());
			}
		}
		// Runs once after every entry has been cleared.
		mDeviceHasGPSDBHelper.deleteOtherDataFromTable();

	}
	
		
	private void initGlobalItems() {
		mLiveGlobalItems = new ArrayList<GlobalItem>();
		mPlaybackGlobalItems = new ArrayList<GlobalItem>();
		// The factory fills both item lists. Only the list for the current mode is shown.
		mGlobalMenuList = GlobalMenuFactory.getInstance().createGoogleMapOnViewMenu(this, this, mLiveGlobalItems, mPlaybackGlobalItems, isEventAlert);
		if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
			mGlobalMenuList.setData(mLiveGlobalItems);
			if(mLiveGlobalItems.size() == 0) {
				// In portrait the empty menu button keeps its space (INVISIBLE). In landscape it
				// frees it (GONE).
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menu.setVisibility(View.INVISIBLE);
				} else {
					menu.setVisibility(View.GONE);
				}
			} else {
				menu.setVisibility(View.VISIBLE);
			}
		} else {
			mGlobalMenuList.setData(mPlaybackGlobalItems);
			if(mPlaybackGlobalItems.size() == 0) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menu.setVisibility(View.INVISIBLE);
				} else {
					menu.setVisibility(View.GONE);
				}
			} else {
				menu.setVisibility(View.VISIBLE);
			}
		}
	}
}
