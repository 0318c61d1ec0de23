package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.ProductInfo;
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
import acti.tool.view.MapOnViewFilterFragmentDialog;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GoogleMapOnView extends JActivity implements View.OnClickListener,
GlobalMenuListListener, GoogleMap.OnMarkerClickListener,
OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener,
OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener,
GoogleMap.OnCameraMoveListener, SearchViewListener,
OnActionItemClickListener, OnTimetrackerChangedListener,
OnConnectStatusChangeListener, GoogleMapSourceGPSListener,
OnActionFinishedListener, OnDateTimeChangedListener,
SensorEventListener, MapStatusChangeListener, View.OnTouchListener,
PlaybackUILockListener, DialogFragmentReturnListener {

	private GoogleMap mapV2 = null;
	private int mapLayer = 0;
	private TextView frameTimeText = null;
	private ProductInfo.ServerType mServerType;
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	private MapOnViewFilterFragmentDialog mapdialog;
	private String currentSourceId = null;

	private HashMap<String, LatLng> autoGPSList;
	private GoogleMapSearchView searchView;
	private int modeIndex;
	private GoogleMapFilterDialog_new filterDialog2;

	private GoogleMapMode googleMapMode;
	private String currenTrackKey;
	private ArrayList<String> dataList;
	private long eventTime;
	private boolean[] isEventCheck;
	private boolean isMove;

	private enum CompassMode {

		Manual,

		North,

		Follow;

		/**
		 * Index is an ordinal: 0 gives Manual, 1 North, 2 Follow. Any other value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private static CompassMode getStatus(int index) {
			return values()[index];
		}
	}

	// the google map filter dialog listener

	public class FilterListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.apply) {
				// 直接所有的GPS配置做處理
				filter(false, true);

				if (searchView.isShown()) {
					setSearchViewData(false);
				}
			}
			if (filterDialog2 != null && filterDialog2.isShow) {
				filterDialog2.dismiss();
			} else {
				mapdialog = (MapOnViewFilterFragmentDialog) getFragmentManager().findFragmentByTag("dialog");
				mapdialog.dismiss();
				if (mapdialog != null){
					mapdialog = null;
				}
			}
		}
	}

	public class MyHandler extends Handler {

		/**
		 * Decides the target marker's event state. With an info window, only the event list
		 * counts. Without one, pending notify events also keep the marker in the event state, and
		 * the info window is removed once no notify events remain.
		 */
		private void updateTargetEventStatus(acti.data.struct.GoogleMap map){

			if (map.getHasInfoWindow()) {
				if (map.getEventListSize() == 0) {
					updateMarker(map, false, false);
				} else {
					updateMarker(map, true, map.hasDeniedEvent());
				}
			} else {
				if (map.getEventListSize() == 0 && map.getNotifyEventListSize() == 0) {
					updateMarker(map, false, false);
				} else {
					updateMarker(map, true, map.hasDeniedEvent());
				}
				if (map.getNotifyEventListSize() == 0) {
					map.removeInfowWindow();
				}
			}
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// For event mark color change

				String MGPS = msg.getData().getString("key");
				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(MGPS);

				if (map != null) {

					if (map.getMarker("DefaultTarget") != null) {

						updateTargetEventStatus(map);
					}
				}

			}
				break;

			case 3: {
				// GPS is moving

				String key = msg.getData().getString("key");

				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);

				if (map != null) {

					// On the first fix, a marker is only created for the current layer: sources on
					// layer 0, and non-sources of the current source on layer 1. Other keys stay
					// without a marker.
					if (map.getMarker("DefaultTarget") == null) { // first
						// time
						// do

						map.setStatus("");
						if (mapLayer == 0
								&& map.getElement().getStructType() == Element.StructType.Source) {
							addMarker(map);
						} else if (mapLayer == 1
								&& map.getElement().getStructType() != Element.StructType.Source) {
							if (map.getElement().getSourceId() != null
									&& map.getElement().getSourceId()
									.equals(currentSourceId)) {
								addMarker(map);
							}
						}
					} else { // after init

						if (map.getMarker("DefaultTarget") != null) {

							updateTargetEventStatus(map);
						}

						// autoGPSList remembers the last position of each key. Before the new
						// position is recorded, the key must leave the shared-position list of the
						// old one, or it would stay listed at a stale location.
						map.setAllMarkerGPSChange(map.getTempLatLng());

						// old gps
						if (autoGPSList.get(key) != null) {

							ArrayList<String> list = DataManager.getInstance()
									.getSameGPSList(autoGPSList.get(key));
							if (list != null) {
								int size = list.size();
								// Scans backwards and removes only one occurrence. A key listed
								// twice would keep its other entry.
								for (int i = size - 1; i >= 0; i--) {
									if (list.get(i).equals(key)) {
										list.remove(i);
										break;
									}
								}
							}

							autoGPSList.put(key, map.getTempLatLng()); // remove
							// old
							// gps
						} else {

							autoGPSList.put(key, map.getTempLatLng());
						}
					}

					// new gps
					ArrayList<String> list = DataManager.getInstance()
							.getSameGPSList(map.getTempLatLng());

					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(key);

					DataManager.getInstance().putSameGPSList(
							map.getTempLatLng(), list);
					// follow mode

					if (googleMapMode == GoogleMapMode.Tracking) {

						if (currenTrackKey != null
								&& currenTrackKey.equals(map.getKey())) {

							// The camera follows only the tracked key, and not while isMove is
							// set. The track line is updated either way.
							if (!isMove && map.getTempLatLng() != null) {
								mapV2.moveCamera(CameraUpdateFactory
										.newLatLng(map.getTempLatLng()));
							}

							changeTrackPolyLine(map);
						}

					} else {
						// multi tracking mode

						if (map.getIsShowTracking()) {
							if (mServerType == ProductInfo.ServerType.CMS) {
								if ((mapLayer == 0 && map.getElement()
										.getStructType() == Element.StructType.Source)
										|| (mapLayer == 1
										&& map.getElement()
										.getStructType() != Element.StructType.Source && map
										.getElement().getSourceId() != null)
										&& (map.getElement().getSourceId()
										.equals(currentSourceId))) {
									changeTrackPolyLine(map);
								}

							} else {
								changeTrackPolyLine(map);
							}
						}

					}
				}
			}
				break;
			case 4: {
				// For initialization

				String key = msg.getData().getString("key");
				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);

				if (map != null) {

					// Non-device elements are saved to the table and listed in dataList. Devices
					// are not.
					if (map.getElement().getStructType() != Element.StructType.Device) {
						mDeviceHasGPSDBHelper.addDataToTable(map.getElement(),
								key);
					}

					LatLng latLng = null;

					// The live position takes precedence. The element's stored coordinates are
					// used only before any position has arrived.
					if (map.getTempLatLng() != null) {
						latLng = map.getTempLatLng();

					} else {

						latLng = new LatLng(
								Double.valueOf(map.getElement().getLatitude()),
								Double.valueOf(map.getElement().getLongitude()));

					}

					ArrayList<String> list = DataManager.getInstance()
							.getSameGPSList(latLng);

					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(key);

					if (map.getElement().getStructType() != Element.StructType.Device) {
						dataList.add(key);
					}
					DataManager.getInstance().putSameGPSList(latLng, list);

					if (map.getElement().getStructType() == Element.StructType.Device) {

						Device device = (Device) DataManager.getInstance()
								.getDevice(map.getElement().getId());

						if (device != null) {

							boolean isRegister = false;
							// Live mode checks the live permission and every other mode checks
							// playback. Without that permission no marker is added, even when
							// isEventCheck[0] is set.
							if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
								isRegister = device.getDevicePermission()
										.getLive();
							} else {
								isRegister = device.getDevicePermission()
										.getPlayback();
							}

							if (isRegister) {
								if (mServerType == ProductInfo.ServerType.CMS) {
									if (isEventCheck[0] && mapLayer == 1
											&& map.getElement()
											.getStructType() != Element.StructType.Source
											&& map.getElement().getSourceId() != null
											&& map.getElement().getSourceId()
											.equals(currentSourceId)) {
										// Only show marker on filter map

										addMarker(map);
									}
								} else {
									// server

									if (isEventCheck[0]) {
										addMarker(map);
									}
								}
							}
						}
					} else {

						addMarker(map);
					}

				}
			}
				break;
			case 5: {
				// For non GPS.

				String key = msg.getData().getString("key");

				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);
				if (map != null) {

					// This order matters: the key leaves the shared-position list at its last
					// known position first, and only then is the temp position cleared, since
					// after that the position cannot be found again.
					map.removeAllMarker();

					LatLng latLng = null;

					if (map.getTempLatLng() != null) {

						latLng = map.getTempLatLng();

					} else if (map.getElement() != null) {
						if (map.getElement().getLatitude() != null
								&& map.getElement().getLongitude() != null) {
							latLng = new LatLng(Double.valueOf(map
									.getElement().getLatitude()), Double
									.valueOf(map.getElement().getLongitude()));
						}
					}

					if (latLng != null) {

						ArrayList<String> list = DataManager.getInstance()
								.getSameGPSList(latLng);

						if (list != null) {
							int size = list.size();

							for (int i = size - 1; i >= 0; i--) {
								if (list.get(i).equals(key)) {
									list.remove(i);
									break;
								}
							}

							DataManager.getInstance().putSameGPSList(latLng,
									list);

						}

						map.setTempLatLng(null);

						// Non-device entries are dropped everywhere: config, table and dataList.
						// Device entries stay in the config with no position.
						if (map.getElement().getStructType() != Element.StructType.Device) {
							// delete key
							DataManager.getInstance().getMapOnViewConfig()
									.remove(key);
							mDeviceHasGPSDBHelper.deleteDataFromTable(key);
							dataList.remove(key);
						}
					}
				}
			}
				break;
			case 7: {
				// A new formatter is built for each message because SimpleDateFormat is not
				// thread-safe. The value passed is eventTime as a Long, which format accepts as a
				// Number. The output is in the default time zone with millisecond precision.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss SSS");
				frameTimeText
						.setText(sdf.format((new Date(eventTime)).getTime()));
			}

			break;
			case 8: {
				Bundle bundle = msg.getData();
				ArrayList logList = (ArrayList) bundle
						.getSerializable("sourceGPSList");
				String _key = bundle.getString("key");

				drawRouteLine(logList, _key);
			}

			break;
			case 9: {

				String key = msg.getData().getString("key");
				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);
				if (map != null) {
					// Clears the markers, status, position and route, but leaves the key in the
					// config, so a later message can restore it.
					map.removeAllMarker();

					// For the map status change
					map.setStatus("");
					map.setTempLatLng(null);

					removeRoute(key);

					if (map.getElement().getStructType() == Element.StructType.Device) {

						for (int i = 0; i < dataList.size(); i++) {
							if (dataList.get(i).equals(key)) {

								dataList.remove(i);
								break;
							}
						}
					}
				}
			}
				break;
			case 10: {
				removeAllMarkerStatus();
			}
				break;
			case 11: {

				cancelLoading();
				handleError(
						getResources().getString(
								R.string.unable_to_retrieve_tv_wall_list), null);
			}
				break;
			case 12: {
				Bundle b = msg.getData();
				boolean isShow = b.getBoolean("isShow");
				showNoGPSavailable(isShow);
			}
				break;
			case 13: {
				Bundle data = msg.getData();
				// Runs the filter only when the message names a map key.
				if (data.get("googlemapKey") != null) {
					acti.data.struct.GoogleMap gmap = DataManager.getInstance()
							.getMapOnViewConfig().get(data.get("googlemapKey"));
					filter(false, gmap, true);
				}
			}
				break;
			case 14:
				Bundle bundle = msg.getData();
				DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(), DialogFragmentManager.FragmentType.TvWallList, bundle);
				break;

			case 15:
				if (filterDialog2 != null) {
					filterDialog2.update();
				}
				break;
			}
		}
	}
}
