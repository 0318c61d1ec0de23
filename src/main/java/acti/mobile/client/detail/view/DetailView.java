/*
 * Shows one full-screen page for each non-map element of a site (camera, extended device, item or
 * POS) in a swipeable pager, and switches that page between live view and playback. initShow
 * builds the element lists, the two index maps between the full list and the pageable list, the
 * de-duplicated id lists handed to the search screens, and one SingleChannelSetting per page
 * holding its stream id and display mode. onResume reads mode, page and saved tool settings back
 * from the activity's own intent and positions the pager. getItem then builds or reuses each
 * page's fragment and starts streaming only the first page; onPageSelected stops the old page and
 * starts the new one. Callbacks from the XML handler, the device connection handler and the
 * playback tool reach MyHandler as messages, and onPause writes state into the intent so a
 * recreated instance can carry on.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.DialogFragmentManager.FragmentType;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Filter;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMap;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.LinkedDevice;
import acti.data.struct.NotificationMessage;
import acti.data.struct.POS;
import acti.data.struct.PlaybackAction;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchType;
import acti.data.struct.SingleChannelSetting;
import acti.data.struct.SitesListData;
import acti.mobile.client.PushVideo;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.detail.view.DetailViewContent.ButtonType;
import acti.mobile.client.detail.view.PTZHandler.PTZOption;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.mobile.client.search.SearchResult;
import acti.mobile.client.site.DeviceConnectionHandler;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.DeviceConnectedListener;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.ViewPagerChangedListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;
import acti.tool.view.TouchableViewPager;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves several roles at once. It supplies pages to the TouchableViewPager through getItem,
 * getCount and onPageSelected. It handles global menu items, receives TV wall XML results,
 * device-connection results and playback HTTP results, and serves as the lock target for the
 * playback UI. Most of its state lives in fields that onPause copies into getIntent() as extras,
 * so a new instance can rebuild it from them.
 */
public class DetailView extends JActivity implements View.OnClickListener,
		GlobalMenuListListener, OnActionFinishedListener,
		NotificationSendedListener, DeviceConnectedListener,
		View.OnTouchListener, ViewPagerChangedListener,
		PlaybackUILockListener, OnHttpGetListener, DialogFragmentReturnListener {

	/**
	 * Mode ordinals travel through the "Mode Index" extra and the modeIndex field: Live is 0 and
	 * Playback is 1. getStatus turns an ordinal back into a constant, and any index outside 0..1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static enum Mode {
		Live, Playback;
		public static Mode getStatus(int index) {
			return values()[index];
		}
	}

	private SlideableToolBar toolBar;
	private TextView mainTitle;
	private ImageView back, menu, playback, displayModeSwitch, sendNotification;
	private View toolbarTip, blackScreen, popWindowOutsidView;
	private RelativeLayout titleFrame;
	private TouchableViewPager pager;
	private GlobalMenuList mGlobalMenuList;
	private SharedPreferences sharedPreferences;
	/**
	 * modeIndex holds a Mode ordinal. devicePlace is the index, within deviceElementList, of the
	 * page that receives the initial start when getItem first builds it.
	 */
	private int modeIndex, devicePlace;
	private SingleDialog singleDialog;
	private MyHandler myHandler;
	private XmlHandler mXmlHandler;
	/**
	 * The presence flags are set in initShow whenever at least one element of that kind exists,
	 * and getSearchMenu turns each one into a search menu entry. All five are forced back to false
	 * for BKS servers at the end of initShow. isInitFinish turns true once the starting page has
	 * begun streaming. isChange tells onPageSelected that a mode toggle has already started the
	 * stream.
	 */
	private boolean hasCamera = false, hasAccess = false, hasNetworkDIO = false,
			hasCarPark = false, hasPOS = false, isInitFinish, isChange;
	/**
	 * Each permission flag turns true only when at least one element of that kind grants playback
	 * permission. getSearchMenu uses it as the enabled state of the matching entry, so an entry
	 * can be listed but greyed out.
	 */
	private boolean hasCameraPermission = false, hasAccessPermission = false,
			hasNetworkDIOPermission = false, hasCarParkPermission = false,
			hasPOSPermission = false;
	/**
	 * elementList is the full source list and still holds map-like elements. deviceElementList
	 * keeps only the pageable ones, in the same order. Pager positions, singleChannelSettingList
	 * and viewChildList are all indexed like deviceElementList.
	 */
	private ArrayList<Element> elementList, deviceElementList;
	/**
	 * These are id lists passed to SearchResult as intent extras. Device and POS entries are bare
	 * ids. Extended-device entries are "structType,deviceId" and item entries are
	 * "structType,parentId,itemId". A local map in initShow keeps each entry from being added
	 * twice.
	 */
	private ArrayList<String> searchEventDeviceList, searchExtendedDeviceList,
			searchCarParkList, searchPOSList, searchAccessList, searchDeviceHasRFIDList;
	private ArrayList<GlobalItem> mLiveGlobalItems, mPlaybackGlobalItems;
	private acti.data.struct.View mapView;
	/**
	 * These are the message codes MyHandler switches on. They share the values 0..2 with the
	 * request codes below, which is harmless because request codes and message codes are never
	 * compared with each other.
	 */
	private final int START_SHOW = 0, CANCEL_LOAGING = 1, RESET_PARAMETER = 2;
	/**
	 * This is the number of pageable elements and is returned by getCount, so it fixes the pager
	 * size.
	 */
	private int deviceNum = 0;
	private ArrayList<Child> viewChildList;
	/**
	 * The two arrays convert between full-list indexes and pageable indexes. For elementList [Map,
	 * Device A, Item B], mAll_To_No_Map_Index is [-1, 0, 1] and mNo_Map_To_All_Index starts [1,
	 * 2]. Both are sized to the full list, so only the first deviceNum entries of the second array
	 * have meaning.
	 */
	private int[] mAll_To_No_Map_Index, mNo_Map_To_All_Index;
	/**
	 * TV_Wall, Search_Event, Search_Result and Sub_Item are request codes for
	 * startActivityForResult. The values from 4 up are extra MyHandler message codes, chosen so
	 * they do not collide with 0..2 above.
	 */
	private final int TV_Wall = 0, Search_Event = 1, Search_Result = 2,
			Sub_Item = 3, UnLockUI = 4, ChangePlaybackStatus = 5,
			PlaybackSetPlay = 6, CreateDialogFragment = 7;
	private ToolSettings toolSettings;
	/**
	 * This is set when a search screen returns. onResume then resets the pager before moving to
	 * the page, and onPageSelected keeps the "blueLineTime" extra instead of clearing it.
	 */
	protected boolean backFromSearch;
	/**
	 * This holds the last page fragment that getItem or instantiateItem built or reused.
	 */
	DetailViewContent content = null;
	/**
	 * This is set just before leaving for a search screen or a TV wall request. The next onPause
	 * then stops the stream and saves its playback time as "evenetTime", so the returning page
	 * restarts at that moment. It is cleared as soon as it has been used.
	 */
	private boolean keepCurrentTrackTime;
	/**
	 * backMapPage and backPage go back to the caller in the result intent as "mapPage" and
	 * "MainPage". onItemClick sets them when the user navigates to the site or view selection
	 * screen.
	 */
	private int backMapPage = 0;
	/**
	 * This holds the PlaybackAction that locked the playback UI. It stays at Playback_None while
	 * unlocked, and onFinished(String, boolean) ignores results in that state.
	 */
	private int playbackAction;
	protected boolean lockPlaybackUI;
	private boolean noOverView = false;
	private int backPage = 0;
	/**
	 * There is one setting per deviceElementList entry, in the same order. Each holds maps from
	 * element id (or "deviceId,itemId") to stream id and display mode. The list object comes from
	 * DataManager, so changes made here are seen by whoever else holds it.
	 */
	private ArrayList<SingleChannelSetting> singleChannelSettingList;
	private ArrayList<Filter> filterList;
	private MapLiveView mapLiveView;
	private ProductInfo.ServerType mServerType;
	private ScreenSlidePagerAdapter adapter;
	private HashMap<Integer, Fragment> mFragmentMap;
	/**
	 * The handler is static, so one connection handler serves every instance in the process.
	 * onCreate only points its listener at the newest activity.
	 */
	private static DeviceConnectionHandler mDeviceConnectionHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When DataManager has no instance, the activity finishes without a layout or setup.
		// myHandler is still created at the bottom, so later calls that check myHandler do not
		// meet null.
		if (DataManager.isInstanceNull()) {
			finish();

		} else {

			setContentView(R.layout.live_view_slide);

			// initShow runs only when product info exists. Without it, view fields and index maps
			// stay null, and onResume sends the user back to MainMobileClientActivity.
			if (DataManager.getInstance().getProductInfo() != null) {
				mServerType = DataManager.getInstance().getProductInfo()
						.getProduct();
				initShow();
			}

			if (mDeviceConnectionHandler == null) {
				mDeviceConnectionHandler = new DeviceConnectionHandler(this);
			}
			mDeviceConnectionHandler.setDeviceConnectedListener(this);

			// This handles a launch from a push notification whose data DataManager already holds.
			if (DataManager.getInstance().getNotification()) {
				NotificationMessage msg = DataManager.getInstance()
						.getNotificationMsg();

				// The notification's reaction value is compared with Mode ordinals. For a playback
				// reaction, the event time is placed in "evenetTime", and getItem starts playback
				// there.
				if (msg.reaction == Mode.Playback.ordinal()) {
					getIntent().putExtra("evenetTime", msg.eventTime);
				}

				// A notification about one item of an extended device with a non-empty item id
				// opens the item's own screen on top, carrying the navigation extras of this
				// screen.
				if (msg.channelType.contains("ExtendedDevice")
						&& !msg.ItemID.equals("")) {
					ExtendedDevice extendedDevice = DataManager
							.getInstance().getExtendedDeviceConfig()
							.get(msg.channel);
					if (extendedDevice.getItem(msg.ItemID) != null) {
						Intent it = new Intent(DetailView.this,
								SubItemDetailView.class);
						it.putExtra("Extended Device id",
								extendedDevice.getId());
						it.putExtra("Extended Device src",
								extendedDevice.getSourceId());
						it.putExtra("Extended Device id in src",
								extendedDevice.getDeviceId());
						it.putExtra("Item id", msg.ItemID);
						it.putExtra("addViewSelect",
								getIntent().getIntExtra("addViewSelect", 0));

						it.putExtra("SourceId",
								getIntent().getStringExtra("SourceId"));
						it.putExtra("ViewId",
								getIntent().getStringExtra("ViewId"));

						it.putExtra("ChildIndex",
								getIntent().getIntExtra("Current Page", 0));
						// Turns the full-list page into a pageable index. This relies on initShow
						// having filled mAll_To_No_Map_Index.
						it.putExtra("ListIndex", mAll_To_No_Map_Index[getIntent().getIntExtra("Current Page", 0)]);
						
						it.putExtra("GoogleMapViewIndex", getIntent()
								.getIntExtra("GoogleMapViewIndex", 0));
						it.putExtra("GoogleMapViewId", getIntent()
								.getStringExtra("GoogleMapViewId"));
						it.putExtra("GoogleMapOnViewDeviceKey", getIntent()
								.getStringExtra("GoogleMapOnViewDeviceKey"));

						// The item screen opens in the mode the notification asked for: the
						// reaction is used directly as a Mode ordinal.
						it.putExtra("Mode Index", msg.reaction);

						startActivity(it);

					} else {
						// When the item is not found, the ActivityDispatcher service is stopped
						// instead of opening a sub screen. Posting to the pager delays the
						// stopService call until after onCreate has returned.
						pager.post(new Runnable() {

							@Override
							public void run() {
								Intent stopServiceIntent = new Intent(
										DetailView.this,
										ActivityDispatcher.class);

								stopService(stopServiceIntent);
							}
						});
					}
				} else {
					// Notifications that are not about a single extended-device item also end by
					// stopping the ActivityDispatcher service from a posted task.
					pager.post(new Runnable() {

						@Override
						public void run() {
							Intent stopServiceIntent = new Intent(
									DetailView.this, ActivityDispatcher.class);
							stopService(stopServiceIntent);
						}
					});
				}
			}

		}

		myHandler = new MyHandler();
	}

	@SuppressWarnings("unchecked")
	private void initShow() {

		// The preferences file name is the package name plus " Preferences". The only key used
		// here is the per-orientation toolbar tip flag.
		sharedPreferences = getSharedPreferences(getPackageName()
				+ " Preferences", 0);

		mapLiveView = new MapLiveView();

		noOverView = getIntent().getBooleanExtra("noOverView", false);

		// childList stays null unless a view id is given. Its entries line up by index with
		// elementList.
		ArrayList<Child> childList = null;
		// The element list has three possible sources, tried in order. First the e-map elements,
		// when MapLiveView reports any. Then the single element of a Google map view, when
		// "GoogleMapOnViewDeviceKey" is set. Otherwise the global element list, optionally paired
		// with a view's child list.
		if (mapLiveView.getMapElement() != null) {
			elementList = mapLiveView.getMapElement();
			mapView = new acti.data.struct.View();
			filterList = mapLiveView.getMapElementFilter();
			
			// This restores settings that onPause stored under the "eMapID" extra. Display modes
			// chosen earlier on this map then survive reopening.
			ArrayList<SingleChannelSetting> tmp = DataManager.getInstance()
					.getSingleChannelSettingHashMap(
							getIntent().getStringExtra("eMapID"));
			if (tmp != null) {
				DataManager.getInstance().setSingleChannelSettingList(tmp);
			}
		} else if (getIntent().getStringExtra("GoogleMapOnViewDeviceKey") != null) {
			// A Google map pin yields a list with exactly one element. Its filter comes from the
			// map view's filter map for that device key, or is a new default Filter when none is
			// stored.
			elementList = new ArrayList<Element>();
			String deviceKey = getIntent().getStringExtra("GoogleMapOnViewDeviceKey");
			Element googleMapElement = DataManager.getInstance().getMapOnViewConfig().get(deviceKey).getElement();
			elementList.add(googleMapElement);

			acti.data.struct.View mView = DataManager.getInstance().getView(getIntent().getStringExtra("GoogleMapViewId"));
			int index = getIntent().getIntExtra("GoogleMapViewIndex", 0);
			GoogleMapView googleMapView = (GoogleMapView) mView.getChildList().get(index).getElement();
			filterList = new ArrayList<Filter>();
			if (googleMapView.getFilterList().get(deviceKey) != null) {
				filterList.add(googleMapView.getFilterList().get(deviceKey));
			} else {
				filterList.add(new Filter(googleMapElement));
			}
			
			// This restores per-pin settings that onPause saved under the same device key.
			ArrayList<SingleChannelSetting> tmp = DataManager.getInstance()
					.getSingleChannelSettingHashMap(deviceKey);
			if (tmp != null) {
				DataManager.getInstance().setSingleChannelSettingList(tmp);
			}
		} else {
			elementList = DataManager.getInstance().getElementList();
			String viewId = getIntent().getStringExtra("ViewId");
			// With a view id, the view's children provide filters and default display modes.
			// viewChildList later keeps only the children whose elements are pageable.
			if (viewId != null) {
				childList = DataManager.getInstance().getView(viewId).getChildList();
				viewChildList = new ArrayList<Child>();
			}
		}

		/* construct all to no map index array */
		mAll_To_No_Map_Index = new int[elementList.size()];
		mNo_Map_To_All_Index = new int[elementList.size()];

		/* device element list and search list */
		deviceElementList = new ArrayList<Element>();
		// tmpMap is used as a set; only its keys matter. Keys carry a kind prefix
		// ("ExtendedDevice"+id, "POS"+id, or "parentId,itemId" for items; bare id for devices).
		// That way equal ids of different kinds do not block each other.
		HashMap<String, Object> tmpMap = new HashMap<String, Object>();
		searchEventDeviceList = new ArrayList<String>();
		searchExtendedDeviceList = new ArrayList<String>();
		searchCarParkList = new ArrayList<String>();
		searchPOSList = new ArrayList<String>();
		searchAccessList = new ArrayList<String>();
		searchDeviceHasRFIDList = new ArrayList<String>();

		singleChannelSettingList = DataManager.getInstance()
				.getSingleChannelSettingList();
		// Settings are built here only when DataManager handed over an empty list. A restored
		// non-empty list is used as it is, and must already line up with deviceElementList.
		boolean construcSingleChannelList = singleChannelSettingList.size() == 0 ? true
				: false;

		for (int i = 0; i < elementList.size(); i++) {
			Element element = elementList.get(i);
			StructType structType = element.getStructType();
			// Map, Google map, web controller and TV wall controller elements get -1 and no page.
			// The continue also skips every block below, so they add no search entries and no
			// setting.
			if (structType == StructType.Map
					|| structType == StructType.GoogleMap
					|| structType == StructType.WebController
					|| structType == StructType.TVWallController) {
				mAll_To_No_Map_Index[i] = -1;
				continue;
			} else {
				deviceElementList.add(elementList.get(i));
				if (childList != null) {
					viewChildList.add(childList.get(i));
				}
				// This is where the two index maps are filled. For example, with [Map, Device A,
				// Item B], A gets pageable index 0 and B gets 1, and mNo_Map_To_All_Index becomes
				// [1, 2, 0]; its last slot is never used.
				mAll_To_No_Map_Index[i] = deviceNum;
				mNo_Map_To_All_Index[deviceNum] = i;
				deviceNum++;
			}

			// Any device enables the camera-based searches, and an RFID-capable device also
			// enables access search, even without permissions.
			if (structType == StructType.Device) {
				hasCamera = true;

				Device device = (Device) element;

				if (device.getSupportRFID()) {
					hasAccess = true;
				}
				
				// Only devices with playback permission become search targets. An RFID device with
				// playback permission is also listed for access search. The second put repeats the
				// same key, so it changes nothing.
				if (device.getDevicePermission().getPlayback()
						&& !tmpMap.containsKey(element.getId())) {
					searchEventDeviceList.add(element.getId());
					tmpMap.put(element.getId(), null);
					hasCameraPermission = true;
					if (device.getSupportRFID()) {
						searchDeviceHasRFIDList.add(element.getId());
						tmpMap.put(element.getId(), null);
						hasAccessPermission = true;
					}
				}
				if (construcSingleChannelList) {
					HashMap<String, String> streamIdList = new HashMap<String, String>();
					HashMap<String, DisplayMode> displayModeList = new HashMap<String, DisplayMode>();

					Device deviceConfig = DataManager.getInstance().getDevice(
							element.getId());

					// For these server types each device always uses stream "1" and Camera mode.
					// Other server types take the stream from the device's configuration.
					if (mServerType == ProductInfo.ServerType.Cam
							|| mServerType == ProductInfo.ServerType.VideoServer
							|| mServerType == ProductInfo.ServerType.ERCServer
							|| mServerType == ProductInfo.ServerType.Cloud) {
						streamIdList.put(element.getId(), "1");
						displayModeList.put(element.getId(), DisplayMode.Camera);
					} else {
						// The enlarged-live stream id is used when it is set; otherwise the
						// default live stream id is used.
						if (deviceConfig.getEnlargedLive() != null) {
							streamIdList.put(element.getId(),
									deviceConfig.getEnlargedLive());
						} else {
							streamIdList.put(element.getId(),
									deviceConfig.getDefaultLive());
						}

						if (childList != null) {
							Child child = childList.get(i);
							if (child.getDefaultDisplayMode() == DisplayMode.Map) {
								displayModeList.put(element.getId(),
										DisplayMode.Camera);
							} else {
								displayModeList.put(element.getId(),
										DisplayMode.Camera);
							}
						} else {
							if (deviceConfig.getDefaultDisplayMode() == DisplayMode.Map) {
								displayModeList.put(element.getId(),
										DisplayMode.Camera);
							} else {
								displayModeList.put(element.getId(),
										DisplayMode.Camera);
							}
						}
					}

					// A device's setting holds exactly one entry in each map, keyed by the device
					// id.
					SingleChannelSetting mSetting = new SingleChannelSetting();
					mSetting.setStreamIdList(streamIdList);
					mSetting.setDisplayModeList(displayModeList);

					singleChannelSettingList.add(mSetting);
				}

			} else if (structType == StructType.ExtendedDevice) {

				// The extended device's type picks the search category: NetworkDIO, Park or Door.
				// Each requires the device's own playback permission before its "structType,id"
				// entry is added.
				ExtendedDevice networkDIO = (ExtendedDevice) element;
				if (networkDIO.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
					hasNetworkDIO = true;
					if (networkDIO.getExtendedDevicePermission().Playback
							&& !tmpMap.containsKey("ExtendedDevice" + element.getId())) {
						searchExtendedDeviceList.add(networkDIO.getStructType()
								+ "," + networkDIO.getId());
						tmpMap.put("ExtendedDevice" + element.getId(),
								null);
						hasNetworkDIOPermission = true;
					}
				} else if (networkDIO.getExtendedDeviceType() == ExtendedDeviceType.Park) {
					hasCarPark = true;
					if (networkDIO.getExtendedDevicePermission().Playback
							&& !tmpMap.containsKey("ExtendedDevice"
									+ element.getId())) {
						searchCarParkList.add(networkDIO.getStructType() + ","
								+ networkDIO.getId());
						tmpMap.put("ExtendedDevice" + element.getId(),
								null);
						hasCarParkPermission = true;
					}
				} else if (networkDIO.getExtendedDeviceType() == ExtendedDeviceType.Door) {
					hasAccess = true;
					if (networkDIO.getExtendedDevicePermission().Playback
							&& !tmpMap.containsKey("ExtendedDevice"
									+ element.getId())) {
						searchAccessList.add(networkDIO.getStructType() + ","
								+ networkDIO.getId());
						tmpMap.put("ExtendedDevice" + element.getId(),
								null);
						hasAccessPermission = true;
					}
				}

				// An extended device gets an entry for itself (null stream, Event mode). It also
				// gets one entry per item, keyed "deviceId,itemId". An item takes the live stream
				// of its first linked camera, and is in Camera mode only when the view child or
				// the item's own default says Camera.
				if (construcSingleChannelList) {
					ExtendedDevice extendedDeviceConfig = (ExtendedDevice) element;

					HashMap<String, String> streamIdList = new HashMap<String, String>();
					HashMap<String, DisplayMode> displayModeList = new HashMap<String, DisplayMode>();

					streamIdList.put(element.getId(), null);
					displayModeList.put(element.getId(), DisplayMode.Event);

					for (int j = 0; j < extendedDeviceConfig.getItems().size(); j++) {
						Item mItem = extendedDeviceConfig.getItems().get(j);

						// Only the first linked device counts. An item with no link, or whose
						// linked camera is not in DataManager, falls back to a null stream and
						// Event mode.
						if (mItem.getLinkedDevices() != null
								&& mItem.getLinkedDevices().size() > 0) {
							Device devices = DataManager.getInstance()
									.getDevice(
											mItem.getLinkedDevices().get(0).id);

							if (devices == null) {
								streamIdList.put(element.getId() + ","
										+ mItem.getId(), null);

								displayModeList.put(element.getId() + ","
										+ mItem.getId(), DisplayMode.Event);
							} else {
								if (devices.getEnlargedLive() != null) {
									streamIdList.put(element.getId() + ","
											+ mItem.getId(),
											devices.getEnlargedLive());

								} else {
									streamIdList.put(element.getId() + ","
											+ mItem.getId(),
											devices.getDefaultLive());

								}

								// When the screen comes from a view, the view child's default mode
								// wins over the item's own default. The child is looked up by the
								// extended device's full-list index.
								if (childList != null) {
									Child child = childList.get(i);
									if (child.getDefaultDisplayMode() == DisplayMode.Camera) {
										displayModeList.put(
												element.getId() + ","
														+ mItem.getId(),
												DisplayMode.Camera);
									} else {
										displayModeList.put(
												element.getId() + ","
														+ mItem.getId(),
												DisplayMode.Event);
									}
								} else {
									if (mItem.getDefaultDisplayMode() == DisplayMode.Camera) {
										displayModeList.put(
												element.getId() + ","
														+ mItem.getId(),
												DisplayMode.Camera);
									} else {
										displayModeList.put(
												element.getId() + ","
														+ mItem.getId(),
												DisplayMode.Event);
									}
								}
							}
						} else {
							streamIdList.put(element.getId() + ","
									+ mItem.getId(), null);

							displayModeList.put(element.getId() + ","
									+ mItem.getId(), DisplayMode.Event);

						}

					}

					SingleChannelSetting mSetting = new SingleChannelSetting();
					mSetting.setStreamIdList(streamIdList);
					mSetting.setDisplayModeList(displayModeList);

					singleChannelSettingList.add(mSetting);
				}

			} else if (structType == StructType.Item) {

				// An item's category comes from its type: DI or DO go to network DIO, Station to
				// car park, Reader to access. Permission is read from the parent extended device.
				// A duplicate parent/item pair is added only once.
				Item item = (Item) element;
				if (item.getItemType() == ItemType.DI
						|| item.getItemType() == ItemType.DO) {
					hasNetworkDIO = true;
					if (item
							.getParent()
							.getExtendedDevicePermission().Playback
							&& !tmpMap.containsKey(item.getParent()
									.getId()
									+ "," + item.getId())) {
						searchExtendedDeviceList.add(item.getStructType() + ","
								+ item.getParent().getId() + "," + item.getId());
						tmpMap.put(item.getParent().getId()+","+item.getId(), null);
						hasNetworkDIOPermission = true;
					}
				} else if (item.getItemType() == ItemType.Station) {
					hasCarPark = true;
					if (item
							.getParent()
							.getExtendedDevicePermission().Playback
							&& !tmpMap.containsKey(item.getParent()
									.getId()
									+ "," + item.getId())) {
						searchCarParkList.add(item.getStructType() + ","
								+ item.getParent().getId() + "," + item.getId());
						tmpMap.put(item.getParent().getId()+","+item.getId(), null);
						hasCarParkPermission = true;
					}
				} else if (item.getItemType() == ItemType.Reader) {
					hasAccess = true;
					if (item
							.getParent()
							.getExtendedDevicePermission().Playback
							&& !tmpMap.containsKey(item.getParent()
									.getId()
									+ "," + item.getId())) {
						searchAccessList.add(item.getStructType() + ","
								+ item.getParent().getId() + "," + item.getId());
						tmpMap.put(item.getParent().getId()+","+item.getId(), null);
						hasAccessPermission = true;
					}
				}

				// An item's setting is keyed by the item id alone. A linked camera that is found
				// gives the stream and allows Camera mode. Without one, the item stays in Event
				// mode with a null stream.
				if (construcSingleChannelList) {

					HashMap<String, String> streamIdList = new HashMap<String, String>();
					HashMap<String, DisplayMode> displayModeList = new HashMap<String, DisplayMode>();

					// From a view, the view child's default display mode decides; otherwise the
					// item's own default decides.
					if (childList != null) {
						if (item.getLinkedDevices() != null
								&& item.getLinkedDevices().size() > 0) {
							Device devices = DataManager.getInstance()
									.getDevice(
											item.getLinkedDevices().get(0).id);

							if (devices == null) {
								streamIdList.put(element.getId(), null);
								displayModeList.put(element.getId(),
										DisplayMode.Event);
							} else {
								if (devices.getEnlargedLive() != null) {
									streamIdList.put(element.getId(),
											devices.getEnlargedLive());
								} else {
									streamIdList.put(element.getId(),
											devices.getDefaultLive());
								}

								Child child = childList.get(i);
								if (child.getDefaultDisplayMode() == DisplayMode.Camera) {
									displayModeList.put(element.getId(),
											DisplayMode.Camera);
								} else {
									displayModeList.put(element.getId(),
											DisplayMode.Event);
								}
							}
						} else {
							streamIdList.put(element.getId(), null);
							displayModeList.put(element.getId(),
									DisplayMode.Event);
						}
					} else {
						if (item.getLinkedDevices() != null
								&& item.getLinkedDevices().size() > 0) {
							Device devices = DataManager.getInstance()
									.getDevice(
											item.getLinkedDevices().get(0).id);

							if (devices == null) {
								streamIdList.put(element.getId(), null);
								displayModeList.put(element.getId(),
										DisplayMode.Event);
							} else {
								if (devices.getEnlargedLive() != null) {
									streamIdList.put(element.getId(),
											devices.getEnlargedLive());
								} else {
									streamIdList.put(element.getId(),
											devices.getDefaultLive());
								}

								if (item.getDefaultDisplayMode() == DisplayMode.Camera) {
									displayModeList.put(element.getId(),
											DisplayMode.Camera);
								} else {
									displayModeList.put(element.getId(),
											DisplayMode.Event);
								}
							}
						} else {
							streamIdList.put(element.getId(), null);
							displayModeList.put(element.getId(),
									DisplayMode.Event);
						}
					}

					SingleChannelSetting mSetting = new SingleChannelSetting();
					mSetting.setStreamIdList(streamIdList);
					mSetting.setDisplayModeList(displayModeList);

					singleChannelSettingList.add(mSetting);
				}
			} else if (structType == StructType.POS) {
				// POS ids go into searchPOSList bare, without the struct-type prefix used for
				// extended devices. The "POS" prefix appears only in the tmpMap key.
				POS pos = (POS) element;
				hasPOS = true;

				if (pos.getPOSPermission().Playback
						&& !tmpMap.containsKey("POS" + element.getId())) {
					searchPOSList.add(pos.getId());
					tmpMap.put("POS" + pos.getId(), null);
					hasPOSPermission = true;
				}

				// POS settings follow the same rule as items. The first linked camera supplies the
				// stream, and Camera mode is possible only when that camera is found.
				if (construcSingleChannelList) {

					HashMap<String, String> streamIdList = new HashMap<String, String>();
					HashMap<String, DisplayMode> displayModeList = new HashMap<String, DisplayMode>();
					if (childList != null) {
						if (pos.getLinkedDevices() != null
								&& pos.getLinkedDevices().size() > 0) {
							Device devices = DataManager.getInstance()
									.getDevice(
											pos.getLinkedDevices().get(0).id);

							if (devices == null) {
								streamIdList.put(element.getId(), null);
								displayModeList.put(element.getId(),
										DisplayMode.Event);
							} else {
								if (devices.getEnlargedLive() != null) {
									streamIdList.put(element.getId(),
											devices.getEnlargedLive());
								} else {
									streamIdList.put(element.getId(),
											devices.getDefaultLive());
								}

								Child child = childList.get(i);
								if (child.getDefaultDisplayMode() == DisplayMode.Camera) {
									displayModeList.put(element.getId(),
											DisplayMode.Camera);
								} else {
									displayModeList.put(element.getId(),
											DisplayMode.Event);
								}
							}
						} else {
							streamIdList.put(element.getId(), null);

							displayModeList.put(element.getId(),
									DisplayMode.Event);
						}
					} else {
						if (pos.getLinkedDevices() != null
								&& pos.getLinkedDevices().size() > 0) {
							Device devices = DataManager.getInstance()
									.getDevice(
											pos.getLinkedDevices().get(0).id);

							if (devices == null) {
								streamIdList.put(element.getId(), null);
								displayModeList.put(element.getId(),
										DisplayMode.Event);
							} else {
								if (devices.getEnlargedLive() != null) {
									streamIdList.put(element.getId(),
											devices.getEnlargedLive());
								} else {
									streamIdList.put(element.getId(),
											devices.getDefaultLive());
								}

								if (pos.getDefaultDisplayMode() == DisplayMode.Camera) {
									displayModeList.put(element.getId(),
											DisplayMode.Camera);
								} else {
									displayModeList.put(element.getId(),
											DisplayMode.Event);
								}
							}
						} else {
							streamIdList.put(element.getId(), null);

							displayModeList.put(element.getId(),
									DisplayMode.Event);
						}
					}

					SingleChannelSetting mSetting = new SingleChannelSetting();
					mSetting.setStreamIdList(streamIdList);
					mSetting.setDisplayModeList(displayModeList);

					singleChannelSettingList.add(mSetting);
				}
			}
		}

		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
		mainTitle = (TextView) findViewById(R.id.title);
		blackScreen = findViewById(R.id.balck_screen);
		pager = (TouchableViewPager) findViewById(R.id.pager);
		back = (ImageView) findViewById(R.id.back);
		menu = (ImageView) findViewById(R.id.global_menu);
		playback = (ImageView) findViewById(R.id.playback);
		toolbarTip = findViewById(R.id.toolbar_tip);
		toolBar = (SlideableToolBar) findViewById(R.id.scroller);
		popWindowOutsidView = findViewById(R.id.pop_window_outside_view);
		displayModeSwitch = (ImageView) findViewById(R.id.display_mode_switch);
		sendNotification = (ImageView) findViewById(R.id.send_notification);

		back.setOnClickListener(this);
		menu.setOnClickListener(this);
		playback.setOnClickListener(this);
		toolbarTip.setOnClickListener(this);
		displayModeSwitch.setOnClickListener(this);
		sendNotification.setOnClickListener(this);

		// Touching the toolbar or the area outside a popup calls onTouch, which closes the current
		// page's popups.
		toolBar.setOnTouchListener(this);
		popWindowOutsidView.setOnTouchListener(this);

		// A fresh screen starts with the playback controls unlocked and no pending action.
		playbackAction = PlaybackAction.Playback_None;
		lockPlaybackUI = false;

		PlaybackTool playbackTool = (PlaybackTool) findViewById(R.id.playback_tool);
		playbackTool.setOnHttpGetListener(this);
		playbackTool.setPlaybackUILockListener(this);

		// The pager receives the support fragment manager and this activity as its page source.
		// From here on it calls getItem, getCount and onPageSelected.
		pager.init(getSupportFragmentManager(), this);

		singleDialog = new SingleDialog(this);

		// The title frame is shown only in portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleFrame.setVisibility(View.VISIBLE);
		} else {
			titleFrame.setVisibility(View.GONE);
		}

		// On Cam and VideoServer products, the playback button is hidden when the device with id
		// "0" lacks playback permission.
		if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam || DataManager
				.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer)
				&& !DataManager.getInstance().getDevice("0")
						.getDevicePermission().getPlayback()) {
			playback.setVisibility(View.GONE);
		}

		// The toolbar tip flag is stored per orientation under "<orientation>:isToolBarTipVisible"
		// and defaults to visible. Tapping the tip writes false for the current orientation only.
		if (sharedPreferences.getBoolean(
				String.valueOf(orientation)+":isToolBarTipVisible", true)) {
			toolbarTip.setVisibility(View.VISIBLE);
		} else {
			toolbarTip.setVisibility(View.GONE);
		}

		// Both buttons start hidden. adjustModeSwitchIcon and adjustSendNotification decide later
		// whether to show them.
		displayModeSwitch.setVisibility(View.GONE);
		sendNotification.setVisibility(View.GONE);

		// BKS products never show the playback button. Clearing all presence flags leaves
		// getSearchMenu with only its BKS bookmark entry.
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
			playback.setVisibility(View.GONE);
			hasCamera = false;
			hasAccess = false;
			hasNetworkDIO = false;
			hasCarPark = false;
			hasPOS = false;
		}
	}

	/**
	 * The argument is an index into deviceElementList and singleChannelSettingList. The factory
	 * fills both item lists for that element and its current display mode. It returns the menu,
	 * possibly the one passed in. The list for the current mode is then attached. An empty list
	 * hides the menu button: INVISIBLE in portrait, so the title layout keeps its space, and GONE
	 * in landscape.
	 */
	private void initGlobalItems(int map_to_all_index) {

		Element element = deviceElementList.get(map_to_all_index);

		mLiveGlobalItems = new ArrayList<GlobalItem>();
		mPlaybackGlobalItems = new ArrayList<GlobalItem>();

		DisplayMode displayMode = singleChannelSettingList.get(map_to_all_index)
				.getDisplayModeList().get(element.getId());

		mGlobalMenuList = GlobalMenuFactory
				.getInstance()
				.createLiveViewMenu(
						this,
						this,
						element,
						mServerType,
						mLiveGlobalItems,
						mPlaybackGlobalItems,
						displayMode,
						getIntent().getStringExtra("SourceId"),
						mGlobalMenuList);

		if (Mode.getStatus(modeIndex) == Mode.Live) {
			mGlobalMenuList.setData(mLiveGlobalItems);

			if (mLiveGlobalItems.size() == 0) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menu.setVisibility(View.INVISIBLE);
				} else {
					menu.setVisibility(View.GONE);
				}
			} else {
				menu.setVisibility(View.VISIBLE);
			}
		} else {
			mGlobalMenuList.setData(mPlaybackGlobalItems);

			if (mPlaybackGlobalItems.size() == 0) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menu.setVisibility(View.INVISIBLE);
				} else {
					menu.setVisibility(View.GONE);
				}
			} else {
				menu.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Entry 0 is site, 1 is view selection and 2 is channel preview; onItemClick relies on these
	 * positions. With "noOverView" set, only the first two entries exist, so choice 2 cannot
	 * occur.
	 */
	private String[] getNavigationList() {
		String mSiteMenuItemStr = this.getResources().getString(
				R.string.SiteMenu_item_Str);

		String mViewSelectionItemStr = this.getResources().getString(
				R.string.ViewSelectionMenu_Item_Str);

		String mChannelPreviewItemStr = this.getResources().getString(
				R.string.ChannelPreviewMenu_Item_Str);

		if (!noOverView)
			return new String[] { mSiteMenuItemStr, mViewSelectionItemStr,
					mChannelPreviewItemStr };
		else
			return new String[] { mSiteMenuItemStr, mViewSelectionItemStr };

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// From Android O, onPause stores "oldOrientation" when it keeps the streams. If the
		// orientation has not changed on return, this was not a rotation. The saved ToolSettings
		// is then dropped, the current page is stopped, and the page restarts at the kept track
		// time or at the default time. A 0 value means nothing was stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int oldOrientation = getIntent().getIntExtra("oldOrientation", 0);

			if (oldOrientation != 0) {
				if (oldOrientation == orientation) {

					getIntent().putExtra("ToolSettings", (ToolSettings) null);
					getIntent().putExtra("oldOrientation", orientation);

					getIntent().putExtra("oldkeepCurrentTrackTime",
							keepCurrentTrackTime);

					if (myHandler != null && myHandler.getCurrentView() != null) {
						getIntent()
								.putExtra(
										"oldevenetTime",
										myHandler.getCurrentView()
												.getPlaybackCurrentTime());
					}

					// The flag was copied from the field just above. When set, the saved playback
					// time becomes the start time. Otherwise -1 tells getItem to use its
					// fallbacks.
					if (getIntent().getBooleanExtra("oldkeepCurrentTrackTime",
							false)) {
						keepCurrentTrackTime = false;
						getIntent().putExtra("evenetTime",
								getIntent().getLongExtra("oldevenetTime", -1));
					} else {
						getIntent().putExtra("evenetTime", -1);
					}

					getIntent().putExtra("modeSwitchCurrentTime", -1);

					if (myHandler != null && myHandler.getCurrentView() != null) {
						myHandler.getCurrentView().stop(
								Mode.getStatus(modeIndex));
					}

				}
			}
		}
		
		// A missing "ToolSettings" extra leaves null, which makes getItem start a new stream
		// instead of resuming one. "Mode Index" defaults to Live.
		toolSettings = getIntent().getParcelableExtra("ToolSettings");
		modeIndex = getIntent().getIntExtra("Mode Index",
				Mode.Live.ordinal());

		// The XmlHandler travels through the intent, so a TV wall request still running when the
		// activity was recreated keeps the loading screen. Its listener is pointed at this
		// instance again.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra(
				"XmlHandler");
		if (mXmlHandler == null) {
			mXmlHandler = new XmlHandler();
		}
		setLoadingEnable(mXmlHandler.isRunning());
		mXmlHandler.setListener(this);

		// If the TV wall error dialog was showing at pause time, it is shown again.
		if (getIntent().getBooleanExtra("isShowError", false)) {
			handleError(
					getResources().getString(
							R.string.unable_to_retrieve_tv_wall_list), null);
		}

		// Clearing isInitFinish lets the next getItem for devicePlace start or resume the stream.
		isInitFinish = false;

		// "Current Page" holds a full-list index; the pageable index is looked up below.
		int currentPage = getIntent().getIntExtra("Current Page", 0);

		// A null map means initShow never ran. The whole activity stack is then cleared and the
		// main site screen is opened.
		if (mAll_To_No_Map_Index != null) {
			
			devicePlace = mAll_To_No_Map_Index[currentPage];

			adjustLivePlaybackIcon(devicePlace);

			if (Mode.getStatus(modeIndex) == Mode.Live) {
				mainTitle.setText(R.string.LiveViewTitleStr);
				JUtil.setTextEllipsizeToEnd(mainTitle);
				
				adjustSendNotification(devicePlace);
				
			} else {
				mainTitle.setText(R.string.playback);
				JUtil.setTextEllipsizeToEnd(mainTitle);
				
			}

			adjustModeSwitchIcon();
			
			initGlobalItems(devicePlace);

			// Both orders rebuild the pages. After a search, the reset comes before moving to the
			// page; otherwise the move comes first.
			if (!backFromSearch) {
				pager.setCurrentItem(devicePlace);
				pager.reset();
			} else {
				pager.reset();
				pager.setCurrentItem(devicePlace);
			}

		} else {
			AppManager.removeAllActivityStack();

			Intent intent = new Intent(this, MainMobileClientActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * The same button switches to the other mode. In live it shows the playback icon and checks
	 * playback permission; in playback it shows the live icon and checks live permission. Without
	 * permission, the button stays visible but disabled.
	 */
	private void adjustLivePlaybackIcon(int position) {

		if (Mode.getStatus(modeIndex) == Mode.Live) {
			if (checkLivePlayBackPermission(position,
					Mode.Playback)) {
				playback.setBackgroundResource(R.drawable.playback_enable_2x);
				playback.setEnabled(true);
			} else {
				playback.setBackgroundResource(R.drawable.playback_disable_2x);
				playback.setEnabled(false);
			}
		} else {
			if (checkLivePlayBackPermission(position,
					Mode.Live)) {
				playback.setBackgroundResource(R.drawable.live_enable_2x);
				playback.setEnabled(true);
			} else {
				playback.setBackgroundResource(R.drawable.live_disable_2x);
				playback.setEnabled(false);
			}
		}
	}
	
	/**
	 * The button shows only in live mode, on sites with SNS, for a page with live permission. It
	 * is enabled only when the server's PermitSendNotification is 1 and the element itself grants
	 * live permission. Items take that permission from their parent.
	 */
	private void adjustSendNotification(int position) {
		
		if (Mode.getStatus(modeIndex) == Mode.Live && DataManager.getInstance().getSitesListData()
				.bHasSNS && checkLivePlayBackPermission(position, Mode.Live)) {
			sendNotification.setVisibility(View.VISIBLE);
			
			if (DataManager.getInstance().getServerPermission().PermitSendNotification == 1) {
				Element element = deviceElementList.get(position);
				boolean hasPermission = false;
				
				if (element.getStructType() == StructType.Device) {
					hasPermission = ((Device) element)
							.getDevicePermission().getLive();
				} else if (element.getStructType() == StructType.ExtendedDevice) {
					hasPermission = ((ExtendedDevice) element)
							.getExtendedDevicePermission().Live;
				} else if (element.getStructType() == StructType.Item) {
					hasPermission = ((Item) element).getParent().getExtendedDevicePermission().Live;
				} else if (element.getStructType() == StructType.POS) {
					hasPermission = ((POS) element)
							.getPOSPermission().Live;
				}
				
				if (hasPermission) {
					sendNotification.setEnabled(true);
				} else {
					sendNotification.setEnabled(false);
				}
				
			} else {
				sendNotification.setEnabled(false);
			}
			
		} else {
			sendNotification.setVisibility(View.GONE);
		}
		
	}

	/**
	 * The id is a pageable index. Items use their parent's permissions, and struct types not
	 * listed here give false.
	 */
	private boolean checkLivePlayBackPermission(int id, Mode mode) {
		boolean result = false;

		Element element = deviceElementList.get(id);
		if (mode == Mode.Playback) {
			if (element.getStructType() == StructType.Device) {
				result = ((Device) element).getDevicePermission()
						.getPlayback();
			} else if (element.getStructType() == StructType.ExtendedDevice) {
				result = ((ExtendedDevice) element)
						.getExtendedDevicePermission().Playback;
			} else if (element.getStructType() == StructType.Item) {
				result = ((Item) element).getParent().getExtendedDevicePermission().Playback;
			} else if (element.getStructType() == StructType.POS) {
				result = ((POS) element)
						.getPOSPermission().Playback;
			}
		} else if (mode == Mode.Live) {
			if (element.getStructType() == StructType.Device) {
				result = ((Device) element).getDevicePermission()
						.getLive();
			} else if (element.getStructType() == StructType.ExtendedDevice) {
				result = ((ExtendedDevice) element)
						.getExtendedDevicePermission().Live;
			} else if (element.getStructType() == StructType.Item) {
				result = ((Item) element).getParent().getExtendedDevicePermission().Live;
			} else if (element.getStructType() == StructType.POS) {
				result = ((POS) element)
						.getPOSPermission().Live;
			}
		}

		return result;
	}

	/**
	 * Devices use their own permission for the current mode. Extended devices, items and POS use
	 * the first linked camera's permission instead. The result is false when there is no link or
	 * the camera is not in DataManager.
	 */
	private boolean CheckVideoPermission(int id) {

		boolean result = false;

		Element element = deviceElementList.get(id);

		if (Mode.getStatus(modeIndex) == Mode.Live) {
			if (element.getStructType() == StructType.Device) {
				result = ((Device) element).getDevicePermission()
						.getLive();
			} else if (element.getStructType() == StructType.ExtendedDevice) {
				ExtendedDevice linkedDevice = (ExtendedDevice) element;
				if (linkedDevice.getLinkedDevices() != null
						&& linkedDevice.getLinkedDevices().size() > 0) {
					Device device = DataManager.getInstance().getDevice(
							linkedDevice.getLinkedDevices().get(0).id);
					if (device != null) {
						result = device.getDevicePermission().getLive();
					}
				}
			} else if (element.getStructType() == StructType.Item) {
				Item item = (Item) element;
				if (item.getLinkedDevices() != null
						&& item.getLinkedDevices().size() > 0) {
					Device device = DataManager.getInstance().getDevice(
							item.getLinkedDevices().get(0).id);
					if (device != null) {
						result = device.getDevicePermission().getLive();
					}
				}
			} else if (element.getStructType() == StructType.POS) {
				POS pos = (POS) element;
				if (pos.getLinkedDevices() != null
						&& pos.getLinkedDevices().size() > 0) {
					Device device = DataManager.getInstance().getDevice(
							pos.getLinkedDevices().get(0).id);
					if (device != null) {
						result = device.getDevicePermission().getLive();
					}
				}
			}
		} else if (Mode.getStatus(modeIndex) == Mode.Playback) {
			if (element.getStructType() == StructType.Device) {
				result = ((Device) element).getDevicePermission()
						.getPlayback();
			} else if (element.getStructType() == StructType.ExtendedDevice) {
				ExtendedDevice linkedDevice = (ExtendedDevice) element;
				if (linkedDevice.getLinkedDevices() != null
						&& linkedDevice.getLinkedDevices().size() > 0) {
					Device device = DataManager.getInstance().getDevice(
							linkedDevice.getLinkedDevices().get(0).id);
					if (device != null) {
						result = device.getDevicePermission().getPlayback();
					}
				}
			} else if (element.getStructType() == StructType.Item) {
				Item item = (Item) element;
				if (item.getLinkedDevices() != null
						&& item.getLinkedDevices().size() > 0) {
					Device device = DataManager.getInstance().getDevice(
							item.getLinkedDevices().get(0).id);
					if (device != null) {
						result = device.getDevicePermission().getPlayback();
					}
				}
			} else if (element.getStructType() == StructType.POS) {
				POS pos = (POS) element;
				if (pos.getLinkedDevices() != null
						&& pos.getLinkedDevices().size() > 0) {
					Device device = DataManager.getInstance().getDevice(
							pos.getLinkedDevices().get(0).id);
					if (device != null) {
						result = device.getDevicePermission().getPlayback();
					}
				}
			}
		}

		return result;

	}

	@Override
	protected void onPause() {

		Log.d("look", "onPause");

		// A null singleDialog means initShow never ran, so nothing is saved apart from the base
		// class's own pause handling.
		if (singleDialog != null) {
			if (singleDialog.isListShowing()) {
				singleDialog.dissmissList();
			}

			// The pager's pageable index is converted back to a full-list index, because onResume
			// and other screens read "Current Page" that way.
			getIntent().putExtra("Current Page",
					mNo_Map_To_All_Index[pager.getCurrentItem()]);

			if (myHandler != null && myHandler.getCurrentView() != null) {
				// Pending start, error and reset messages are dropped, so nothing starts streaming
				// while the activity is paused.
				myHandler.removeMessages(START_SHOW);
				myHandler.removeMessages(CANCEL_LOAGING);
				myHandler.removeMessages(RESET_PARAMETER);

				getIntent().putExtra("Mode Index", modeIndex);

				getIntent()
						.putExtra(
								"Playback Current Time",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());

				toolSettings = myHandler.getCurrentView().getToolSettings();

				// The stream is stopped outright when the orientation has not changed (below
				// Android O), when the page has no tool settings, or when a search or TV wall
				// visit asked to keep the track time. Otherwise the stream is only paused, and its
				// objects go into the intent through ToolSettings for resumeShow.
				if ((orientation == getResources().getConfiguration().orientation && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
						|| toolSettings == null || keepCurrentTrackTime) {

					getIntent().putExtra("ToolSettings", (ToolSettings) null);

					// With keepCurrentTrackTime set, the current playback time becomes
					// "evenetTime" and the flag is cleared, so it applies once. Otherwise -1 tells
					// getItem to fall back to "Playback Current Time".
					if (keepCurrentTrackTime) {
						keepCurrentTrackTime = false;
						getIntent()
								.putExtra(
										"evenetTime",
										myHandler.getCurrentView()
												.getPlaybackCurrentTime());
					} else {

						getIntent().putExtra("evenetTime", -1);
					}

					// -1 means no display-mode switch is pending.
					getIntent().putExtra("modeSwitchCurrentTime", -1);
					myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
				} else {

					// The current orientation is stored in the kept ToolSettings.
					toolSettings.orientation = orientation;
					getIntent().putExtra("ToolSettings", toolSettings);

					myHandler.getCurrentView().pause(Mode.getStatus(modeIndex));

					// On Android O and later, the orientation and time are recorded so onResume
					// can tell a rotation from a plain pause.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						getIntent().putExtra("oldOrientation", orientation);
						getIntent().putExtra("oldkeepCurrentTrackTime",
								keepCurrentTrackTime);
						getIntent().putExtra(
								"oldevenetTime",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());
					}
				}

				// Google-map-pin screens write their filter and settings back under the pin's
				// device key. initShow reads them from there on the next visit.
				if (getIntent().getStringExtra("GoogleMapOnViewDeviceKey") != null) {
					acti.data.struct.View mView = DataManager.getInstance().getView(getIntent().getStringExtra("GoogleMapViewId"));
					int index = getIntent().getIntExtra("GoogleMapViewIndex", 0);
					GoogleMapView googleMapView = (GoogleMapView) mView.getChildList().get(index).getElement();
					String deviceKey = getIntent().getStringExtra("GoogleMapOnViewDeviceKey");

					if (filterList != null) {
						googleMapView.putFilter(deviceKey, filterList.get(0));
					}

					if (singleChannelSettingList != null) {
						DataManager
								.getInstance()
								.putSingleChannelSettingHashMap(
										deviceKey,
										singleChannelSettingList);
					}
				}

				// E-map screens save their settings under "eMapID", which is the key initShow
				// reads.
				if (mapLiveView.getMapElement() != null) {
					if (singleChannelSettingList != null) {
						DataManager
								.getInstance()
								.putSingleChannelSettingHashMap(
										getIntent().getStringExtra("eMapID"),
										singleChannelSettingList);

					}

				}

			}
			// The XmlHandler and the error-dialog state are saved for onResume to restore.
			getIntent().putExtra("XmlHandler", mXmlHandler);
			getIntent().putExtra("isShowError",
					singleErrorDialog.isAlertShowing());
		}
		super.onPause();
	}

	@Override
	public void onFinish() {

		// When optical PTZ is active, queued PTZ requests are dropped and a stop command is sent.
		// The loop then spins until the PTZ HTTP thread is no longer alive, before the stream is
		// stopped.
		if (myHandler != null && myHandler.getCurrentView() != null
				&& myHandler.getCurrentView().getPTZHandler() != null
				&& myHandler.getCurrentView().getPTZHandler().getPTZOption() == PTZOption.Optical
				&& myHandler.getCurrentView().getPTZHandler().getHttpGet() != null) {
			myHandler.getCurrentView().getPTZHandler().getHttpGet().clearQueue();
			myHandler.getCurrentView().getPTZHandler()
					.exexuteStopOpticalPTZ();
			while (myHandler.getCurrentView().getPTZHandler()
					.getHttpGet().getHttpGetThread().isAlive()) {
			}
		}

		Intent intent = new Intent();
		// Without DataManager the caller just gets page 0.
		if (DataManager.isInstanceNull()) {
			intent.putExtra("Current Page", 0);
		} else {
			if (myHandler != null && myHandler.getCurrentView() != null) {
				myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
			}
			mXmlHandler.stop();
			mDeviceConnectionHandler.stop();
			// The full-list page goes back divided by 6 with integer division; for example, page
			// 13 returns 2.
			intent.putExtra("Current Page",
					getIntent().getIntExtra("Current Page", 0) / 6);

			// A "mapPage" extra on this activity's intent overrides the value set from the
			// navigation menu. parseInt throws when that extra is not a number.
			if (getIntent().getStringExtra("mapPage") != null) {
				backMapPage = Integer.parseInt(getIntent().getStringExtra(
						"mapPage"));
			}

			intent.putExtra("mapPage", String.valueOf(backMapPage));
			intent.putExtra("MainPage", backPage);

			// Clearing the shared list makes the next detail screen's initShow build fresh
			// settings, unless one is restored from a map key.
			DataManager.getInstance().setSingleChannelSettingList(null);
		}
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the TV wall screen only removes the loading overlay.
		if (requestCode == TV_Wall) {
			setLoadingEnable(false);

		} else if (requestCode == Search_Event || requestCode == Search_Result) {
			backFromSearch = true;
			if (data != null) {

				String deviceId = data.getStringExtra("deviceId");
				String extendedDeviceId = data
						.getStringExtra("extendedDeviceId");
				String posDeviceId = data.getStringExtra("posDeviceId");
				String itemId = data.getStringExtra("itemId");
				data.getStringExtra("io");

				int selectedPosition = -1;
				if (deviceId != null || extendedDeviceId != null
						|| posDeviceId != null) {

					for (int i = 0; i < elementList.size(); i++) {
						if (deviceId != null) {
							if (elementList.get(i).getStructType() == StructType.Device) {

								if (elementList.get(i).getId()
										.equals(deviceId)) {

									selectedPosition = i;
									break;
								}
							}
						} else if (extendedDeviceId != null) {
							if (elementList.get(i).getStructType() == StructType.ExtendedDevice) {
								if (elementList.get(i).getId()
										.equals(extendedDeviceId)) {
									selectedPosition = i;
									break;
								}
							}

							if (elementList.get(i).getStructType() == StructType.Item) {
								Item item = (Item) elementList.get(i);

								if (item.getParent().getId().equals(extendedDeviceId)) {
									if (itemId != null
											&& itemId.equals(item.getId())) {
										selectedPosition = i;
										break;
									}
								}
							}
						} else if (posDeviceId != null) {
							if (elementList.get(i).getStructType() == StructType.POS) {
								if (elementList.get(i).getId()
										.equals(posDeviceId)) {
									selectedPosition = i;
									
									break;
								}
							}
						}
					}

					// The screen returns in playback mode at the event's time, or at now minus 15
					// seconds when none was given. It uses the stream id the search screen chose.
					getIntent().putExtra("Current Page", selectedPosition);
					getIntent().putExtra(
							"evenetTime",
							data.getLongExtra("evenetTime",
									System.currentTimeMillis() - 15000));
					getIntent().putExtra("playbackStreamId",
							data.getStringExtra("playbackStreamId"));
					getIntent().putExtra("Mode Index",
							Mode.Playback.ordinal());
					
					adjustModeSwitchIcon();
				}
				
				// blueLineTime is stored even when no element was selected; 0 means none. For BKS,
				// getItem shifts the start back one hour only when it is 0.
				getIntent().putExtra("blueLineTime", data.getLongExtra("blueLineTime", 0));
				
			} else if (requestCode == Sub_Item) {
				if (data != null) {
					getIntent().putExtra(
							"evenetTime",
							data.getLongExtra("evenetTime",
									System.currentTimeMillis() - 15000));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Before the global menu toggles, the current page closes its own popups. The other
		// buttons dismiss the menu instead.
		if (v.getId() == R.id.global_menu) {
			myHandler.getCurrentView().closePopWindow(ButtonType.Global_Menu);

			if (!mGlobalMenuList.isShow()) {
				mGlobalMenuList.show(menu, false);
			} else {
				mGlobalMenuList.dismiss();
			}

		} else {
			if (mGlobalMenuList != null) {
				mGlobalMenuList.dismiss();
			}

			if (v.getId() == R.id.back) {
				finish();

			} else if (v.getId() == R.id.playback) {
				// Toggling mode stops the stream in the old mode first, then flips modeIndex. The
				// button icon and the global menu are then rebuilt for the new mode.
				// Send-notification is hidden in playback and re-checked in live.
				myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
				if (Mode.getStatus(modeIndex) == Mode.Live) {
					mainTitle.setText(R.string.playback);
					JUtil.setTextEllipsizeToEnd(mainTitle);
					modeIndex = Mode.Playback.ordinal();

					// getCurrentItem is a pageable index, so it can index deviceElementList
					// directly.
					if (checkLivePlayBackPermission(
							pager.getCurrentItem(), Mode.Live)) {
						playback.setBackgroundResource(R.drawable.live_enable_2x);
						playback.setEnabled(true);
					} else {
						playback.setBackgroundResource(R.drawable.live_disable_2x);
						playback.setEnabled(false);
					}

					mGlobalMenuList.setData(mPlaybackGlobalItems);

					if (mPlaybackGlobalItems.size() == 0) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							menu.setVisibility(View.INVISIBLE);
						} else {
							menu.setVisibility(View.GONE);
						}
					} else {
						menu.setVisibility(View.VISIBLE);
					}
					
					sendNotification.setVisibility(View.GONE);
					
				} else {
					mainTitle.setText(R.string.LiveViewTitleStr);
					JUtil.setTextEllipsizeToEnd(mainTitle);
					modeIndex = Mode.Live.ordinal();

					if (checkLivePlayBackPermission(
							pager.getCurrentItem(), Mode.Playback)) {
						playback.setBackgroundResource(R.drawable.playback_enable_2x);
						playback.setEnabled(true);
					} else {
						playback.setBackgroundResource(R.drawable.playback_disable_2x);
						playback.setEnabled(false);
					}

					mGlobalMenuList.setData(mLiveGlobalItems);

					if (mLiveGlobalItems.size() == 0) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							menu.setVisibility(View.INVISIBLE);
						} else {
							menu.setVisibility(View.GONE);
						}
					} else {
						menu.setVisibility(View.VISIBLE);
					}
					
					adjustSendNotification(pager.getCurrentItem());
				}

				// isChange tells the onPageSelected call that follows pager.reset not to start a
				// stream itself, because startShow below already does. onPageSelected clears the
				// flag.
				pager.isChangeMode(true);
				isChange = true;
				pager.reset();
				myHandler.getCurrentView().setParameter(null,
						Mode.getStatus(modeIndex), null);
				// After a mode toggle, the stream starts at now minus 15 seconds. This applies to
				// both modes.
				startShow(System.currentTimeMillis() - 15000);

				adjustModeSwitchIcon();

			} else if (v.getId() == R.id.toolbar_tip) {

				// The tip is dismissed only for the current orientation, and the flag is written
				// at once with commit.
				sharedPreferences.edit()
						.putBoolean(
								String.valueOf(orientation) + ":isToolBarTipVisible", false)
						.commit();
				toolbarTip.setVisibility(View.GONE);
			} else if (v.getId() == R.id.display_mode_switch) {
				// The display mode cannot be switched while a playback action holds the UI lock.
				if (!lockPlaybackUI) {
					ChangeDisplayMode();
				}
			} else if (v.getId() == R.id.send_notification) {
				
				// Every topic, group and user filter is reset before the send dialog opens, so
				// earlier selections do not carry over.
				for (int i = 0; i < NotificationHandler.getInstance().getTopicList().size(); i++) {
					NotificationHandler.getInstance().getTopicList().get(i).setFilter(new Filter(StructType.Topic));
				}
				for (int i = 0; i < NotificationHandler.getInstance().getGroupList().size(); i++) {
					NotificationHandler.getInstance().getGroupList().get(i).setFilter(new Filter(StructType.UserGroup));
				}
				for (int i = 0; i < NotificationHandler.getInstance().getUserList().size(); i++) {
					NotificationHandler.getInstance().getUserList().get(i).setFilter(new Filter(StructType.User));
				}
				
				NotificationSendFragmentDialog sendNotificationDialog = new NotificationSendFragmentDialog();
				
				Bundle info = new Bundle();
				
				// For an item, the parent's id and UID are sent along with the item's own, under
				// type "ExtendedDevice". Other elements send their own id and UID, with a type
				// string chosen by struct type.
				if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.Item) {
					
					Item item = ((Item) (deviceElementList.get(pager.getCurrentItem())));
					info.putString("deviceId", item.getParent().getId());
					info.putString("deviceUID", item.getParent().getUID());
					info.putString("itemId", item.getId());
					info.putString("itemUID", item.getUID());
					info.putString("deviceType", "ExtendedDevice");
					
				} else {
					
					info.putString("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
					info.putString("deviceUID", deviceElementList.get(pager.getCurrentItem()).getUID());
					
					if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.Device) {
						info.putString("deviceType", "Camera");
					} else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.ExtendedDevice) {
						info.putString("deviceType", "ExtendedDevice");
					} else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.POS) {
						info.putString("deviceType", "POS");
					}
				}
				
				sendNotificationDialog.setArguments(info);
				// The dialog is shown through the framework fragment manager under the tag
				// "NotificationSendDialog", which onNotifySuccess looks up to dismiss it.
				sendNotificationDialog.show(getFragmentManager().beginTransaction(), "NotificationSendDialog");				
				
			}
		}
	}

	/**
	 * Event and Camera swap in the current page's setting, and any other value is stored as
	 * Unknow. For a device or an Unknow result, the switch is hidden. Otherwise the playback time
	 * is kept, isInitFinish is cleared and the pager is reset. getItem then rebuilds the page with
	 * the fragment type for the new mode and restarts it. For example, an item in Event mode comes
	 * back as a VideoModeDetailViewContent in Camera mode.
	 */
	private void ChangeDisplayMode() {

		if (myHandler.getCurrentView() != null) {
			myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
		}

		toolSettings = null;

		// The page is read from the "Current Page" extra, a full-list index, not from the pager.
		int currentPage = getIntent().getIntExtra("Current Page", 0);
		devicePlace = mAll_To_No_Map_Index[currentPage];
		
		DisplayMode displayMode = DisplayMode.Unknow;

		Element element = deviceElementList.get(devicePlace);

		if (singleChannelSettingList.get(devicePlace).getDisplayModeList()
				.get(element.getId()) == DisplayMode.Event) {

			displayMode = DisplayMode.Camera;
		} else if (singleChannelSettingList.get(devicePlace).getDisplayModeList()
				.get(element.getId()) == DisplayMode.Camera) {

			displayMode = DisplayMode.Event;
		}

		singleChannelSettingList.get(devicePlace).getDisplayModeList()
				.put(element.getId(), displayMode);

		if (displayMode == DisplayMode.Unknow
				|| element.getStructType() == StructType.Device) {
			displayModeSwitch.setVisibility(View.GONE);
		} else {
			
			displayModeSwitch.setVisibility(View.VISIBLE);

			if (displayMode == DisplayMode.Event) {

				// A switch back to video is only allowed when the first linked camera grants
				// permission in the current mode.
				if (CheckVideoPermission(devicePlace)) {
					displayModeSwitch
							.setBackgroundResource(R.drawable.change_video_mode_enable_2x);
					displayModeSwitch.setEnabled(true);
				} else {
					displayModeSwitch
							.setBackgroundResource(R.drawable.change_video_mode_disable_2x);
					displayModeSwitch.setEnabled(false);
				}
			} else if (displayMode == DisplayMode.Camera) {
				displayModeSwitch
						.setBackgroundResource(R.drawable.change_event_mode_enable_2x);
				displayModeSwitch.setEnabled(true);
			}

			// A playback time of 0 is treated as "no time", and -1 is stored instead. Otherwise
			// getItem restarts the rebuilt page at that time.
			if (myHandler.getCurrentView() != null
					&& myHandler.getCurrentView().getPlaybackCurrentTime() != 0) {
				getIntent().putExtra(
						"modeSwitchCurrentTime",
						myHandler.getCurrentView().getPlaybackCurrentTime());
			} else {
				getIntent().putExtra("modeSwitchCurrentTime", -1);
			}

			isInitFinish = false;

			pager.reset();

			pager.setCurrentItem(devicePlace);

			// The global menu is rebuilt, because the factory receives the display mode as input.
			initGlobalItems(devicePlace);
		}

	}

	/**
	 * On ERCServer and Cloud, a device that is not yet ready must connect first. The connection
	 * handler then calls onDeviceConnectedSuccess, which queues a reset and a start at now minus
	 * 15 seconds. In that path currentTime is not used. Every other case starts the current page
	 * straight away at currentTime.
	 */
	private void startShow(long currentTime) {
		Device tempDevice = null;

		if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.Device) {
			// Before the first page has started, the pager may not yet sit on the starting page.
			// The device is then taken from devicePlace instead of the pager position.
			if (isInitFinish) {
				tempDevice = (Device) deviceElementList
						.get(pager.getCurrentItem());
			} else {
				if (deviceElementList.get(devicePlace).getStructType() == StructType.Device) {
					tempDevice = (Device) deviceElementList.get(devicePlace);
				}
			}
		}

		if ((mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud) && tempDevice != null && !tempDevice.isDeviceReady()) {
	
			mDeviceConnectionHandler.setLogin(false);
			mDeviceConnectionHandler.setAccount(tempDevice.getAccount());
			mDeviceConnectionHandler.setPassword(tempDevice.getPassword());

			mDeviceConnectionHandler.setIP(tempDevice.getIP());
			mDeviceConnectionHandler.setPort(tempDevice.getHTTPPort());
			mDeviceConnectionHandler.setChannel(tempDevice.getChannel());
			mDeviceConnectionHandler.setDeviceId(tempDevice.getId());

			mDeviceConnectionHandler.strat();

		} else {
			
			myHandler
					.getCurrentView()
					.startShow(Mode.getStatus(modeIndex),
							currentTime);
				
		}
	}

	/**
	 * Names and enabled flags are returned as two parallel lists under fixed keys. The order is
	 * event, bookmark (not on ENR), access, network DIO, car park, POS. For example, an ENR site
	 * with permitted cameras and a POS without permission gives [event, POS] with [true, false].
	 */
	private HashMap<String, ArrayList> getSearchMenu() {

		HashMap<String, ArrayList> searchMenu = new HashMap<String, ArrayList>();
		ArrayList<String> SearchMenuList = new ArrayList<String>();
		ArrayList<Boolean> SearchMenuListIsEnable = new ArrayList<Boolean>();

		if (hasCamera) {
			SearchMenuList.add(getString(R.string.event_Search));
			SearchMenuListIsEnable.add(hasCameraPermission);
			
			// ENR don't have bookmark search
			if (mServerType != ProductInfo.ServerType.ENR) {
				SearchMenuList.add(getString(R.string.bookmark_Search));
				SearchMenuListIsEnable.add(hasCameraPermission);	
			}
		}else{
			
			// BKS don't have event search
			if (mServerType == ProductInfo.ServerType.BKS) {
				SearchMenuList.add(getString(R.string.bookmark_Search));
				SearchMenuListIsEnable.add(hasCameraPermission);				
			}
			
		}
		
		if (hasAccess) {
			SearchMenuList.add(getString(R.string.access_Search));
			SearchMenuListIsEnable.add(hasAccessPermission);
		}
		if (hasNetworkDIO) {
			SearchMenuList.add(getString(R.string.networkDIO_Search));
			SearchMenuListIsEnable.add(hasNetworkDIOPermission);
		}
		if (hasCarPark) {
			SearchMenuList.add(getString(R.string.carpark_Search));
			SearchMenuListIsEnable.add(hasCarParkPermission);
		}
		if (hasPOS) {
			SearchMenuList.add(getString(R.string.POS_Search));
			SearchMenuListIsEnable.add(hasPOSPermission);
		}

		searchMenu.put("SearchMenuList", SearchMenuList);
		searchMenu.put("SearchMenuListIsEnable", SearchMenuListIsEnable);

		return searchMenu;
	}

	/**
	 * Showing and hiding are not symmetric: the null check on blackScreen exists only when hiding,
	 * because this can run before initShow has found the view.
	 */
	private void setLoadingEnable(boolean isEnable) {
		if (!isEnable) {
			if (blackScreen != null) {
				blackScreen.setVisibility(View.INVISIBLE);
			}
			cancelLoading();
		} else {
			showLoading();
			blackScreen.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The page comes from "Current Page", a full-list index. The switch appears only for extended
	 * devices, items and POS with at least one linked device. A page in Camera mode whose linked
	 * camera has no permission is flipped to Event through ChangeDisplayMode, which also rebuilds
	 * the page. Unknow mode hides the switch.
	 */
	private void adjustModeSwitchIcon() {

		boolean isEnable = false;

		int place = getIntent().getIntExtra("Current Page", 0);

		DisplayMode displayMode = singleChannelSettingList.get(
				mAll_To_No_Map_Index[place]).getDisplayModeList()
				.get(elementList.get(place).getId());

		if (elementList.get(place).getStructType() == StructType.ExtendedDevice) {
			ExtendedDevice extendedDevice = (ExtendedDevice) elementList
					.get(place);

			if (extendedDevice.getLinkedDevices().size() <= 0) {
				isEnable = false;
			} else {
				isEnable = true;
			}
		} else if (elementList.get(place).getStructType() == StructType.Item) {
			Item item = (Item) elementList.get(place);

			if (item.getLinkedDevices().size() <= 0) {
				isEnable = false;
			} else {
				isEnable = true;
			}
		} else if (elementList.get(place).getStructType() == StructType.Device) {
			isEnable = false;
		} else if (elementList.get(place).getStructType() == StructType.POS) {
			POS pos = (POS) elementList.get(place);
			if (pos.getLinkedDevices().size() <= 0) {
				isEnable = false;
			} else {
				isEnable = true;
			}
		}

		if (!isEnable) {
			displayModeSwitch.setVisibility(View.GONE);
		} else {
			if (displayMode == DisplayMode.Camera
					&& !CheckVideoPermission(mAll_To_No_Map_Index[place])) {
				ChangeDisplayMode();
			} else if (displayMode == DisplayMode.Unknow) {
				displayModeSwitch.setVisibility(View.GONE);
			} else {
				displayModeSwitch.setVisibility(View.VISIBLE);
				if (displayMode == DisplayMode.Event) {
					if (CheckVideoPermission(mAll_To_No_Map_Index[place])) {
						displayModeSwitch
								.setBackgroundResource(R.drawable.change_video_mode_enable_2x);
						displayModeSwitch.setEnabled(true);
					} else {
						displayModeSwitch
								.setBackgroundResource(R.drawable.change_video_mode_disable_2x);
						displayModeSwitch.setEnabled(false);
					}

				} else {
					displayModeSwitch
							.setBackgroundResource(R.drawable.change_event_mode_enable_2x);
					displayModeSwitch.setEnabled(true);
				}

			}
		}
	}

	@Override
	public void onItemClick(int id) {
		Intent it;
		// Navigation choice 0 returns to the site list and also finishes view selection. Choice 1
		// returns to view selection. Choice 2 finishes only the map and detail screens, so
		// Overview comes back. needChangePage and the back-page fields tell the screens below
		// which page to show.
		if (id == GlobalMenuFactory.Navigation_Menu) {
			it = new Intent(this, ViewSelectionActivity.class);
			myHandler.getCurrentView().closePopWindow(
					ButtonType.NavigationMenu);
			singleDialog.showListDialog(R.string.ListMenuAlertDialogTitle,
					getNavigationList(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							if (which == 0) {
								backMapPage = 1;
								backPage = 1;
								DialogFragmentManager.needChangePage = 1;
								AppManager.finishActivity(GoogleMapOnView.class);
								AppManager.finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);
								AppManager.finishActivity(Overview.class);
								AppManager
										.finishActivity(ViewSelectionActivity.class);
							} else if (which == 1) {
								backMapPage = 2;
								backPage = 2;
								DialogFragmentManager.needChangePage = 2;
								AppManager.finishActivity(GoogleMapOnView.class);
								AppManager.finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);
								AppManager.finishActivity(Overview.class);
							} else if (which == 2) {
								AppManager.finishActivity(GoogleMapOnView.class);
								AppManager.finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);
							}

						}
					});
		} else if (id == GlobalMenuFactory.Push_Video) {
			
			String sourceId = getIntent().getStringExtra("SourceId");
			
			// Without a SourceId, the site's push-video registration value decides; with one, it
			// is treated as 2. PushVideo opens only for values of 2 or more.
			byte isPushVideo = sourceId == null ? DataManager.getInstance()
					.getSitesListData().isPushVideoRegistration : 2;
			if (isPushVideo >= 2) {

				it = new Intent(this, PushVideo.class);
				it.putExtra("SourceId", sourceId);
				startActivity(it);
			}
		} else if (id == GlobalMenuFactory.Send_To_TV_Wall) {
			getIntent().putExtra("test", true);
			Element element = deviceElementList.get(pager.getCurrentItem());

			// The TV wall request is sent only when the current element has permission for the
			// current mode; otherwise nothing happens. Items use their parent's permission.
			if (Mode.getStatus(modeIndex) == Mode.Live) {
				if ((element.getStructType() == StructType.Device && ((Device) element)
						.getDevicePermission().getLive())
						|| (element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
								.getExtendedDevicePermission().Live)
						|| (element.getStructType() == StructType.Item && ((Item) element)
								.getParent().getExtendedDevicePermission().Live) || (element
						.getStructType() == StructType.POS && ((POS) element)
						.getPOSPermission().Live)) {
					// Setting keepCurrentTrackTime makes the next onPause save the playback time
					// for when this screen returns.
					keepCurrentTrackTime = true;
					sendTVWallSettingAction();
				}
			} else {

				if ((element.getStructType() == StructType.Device && ((Device) element)
						.getDevicePermission().getPlayback())
						|| (element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
								.getExtendedDevicePermission().Playback)
						|| (element.getStructType() == StructType.Item && ((Item) element)
								.getParent().getExtendedDevicePermission().Playback) || (element
						.getStructType() == StructType.POS && ((POS) element)
						.getPOSPermission().Playback)) {
					keepCurrentTrackTime = true;
					sendTVWallSettingAction();
				}
			}
		} else if (id == GlobalMenuFactory.Bookmark) {
			myHandler.getCurrentView().bookmark();
		} else if (id == GlobalMenuFactory.Filter) {
			myHandler.getCurrentView().eventFilter();
		} else if (id == GlobalMenuFactory.TimeTrack_Filter) {
			myHandler.getCurrentView().timeTrackFilter();
		} else if (id == GlobalMenuFactory.Search) {
			myHandler.getCurrentView().closePopWindow(
					ButtonType.SearchEvent);

			// Camera, video server, ERC and Cloud products skip the menu and open device event
			// search with every playback-permitted device. The current device is preselected when
			// the page is a camera.
			if (mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer || mServerType == ProductInfo.ServerType.ERCServer
					|| mServerType == ProductInfo.ServerType.Cloud) {
				it = new Intent(this, SearchResult.class);
				it.putExtra("SearchType", SearchType.EventSearch_Devcie);
				it.putExtra("searchDeviceList", searchEventDeviceList);

				if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.Device) {
					it.putExtra("deviceId",
							deviceElementList.get(pager.getCurrentItem()).getId());
				}

				keepCurrentTrackTime = true;
				startActivityForResult(it, Search_Event);
			} else {
				ArrayList<String> SearchMenuList = getSearchMenu().get(
						"SearchMenuList");
				ArrayList<Boolean> SearchMenuListIsEnable = getSearchMenu()
						.get("SearchMenuListIsEnable");
				// With several categories a list dialog is shown, with disabled entries greyed
				// out. With exactly one, that search opens directly. With none, the item does
				// nothing.
				if (SearchMenuList.size() > 1) {
					singleDialog
							.showListDialog(
									R.string.searchMenu,
									SearchMenuList.toArray(new String[] {}),
									SearchMenuListIsEnable,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											if (which >= 0
													&& which < SearchMenuList
															.size()) {
												Intent it;
												// The chosen entry is matched by comparing its label
												// with the resource strings, so labels and
												// categories must stay in step with getSearchMenu.
												if (SearchMenuList
														.get(which)
														.equals(getResources()
																.getString(
																		R.string.event_Search))) {
													it = new Intent(
															DetailView.this,
															SearchResult.class);

													// Cam and VideoServer products search on the device;
													// all other products search on the server.
													if (DataManager.getInstance()
															.getProductInfo()
															.getProduct() == ProductInfo.ServerType.Cam
															|| DataManager
																	.getInstance()
																	.getProductInfo()
																	.getProduct() == ProductInfo.ServerType.VideoServer) {
														it.putExtra(
																"SearchType",
																SearchType.EventSearch_Devcie);
													} else {
														it.putExtra(
																"SearchType",
																SearchType.EventSearch_Server);
													}

													// A device id is passed only when the current page
													// is a camera; any other page passes a null id.
													if (deviceElementList
															.get(pager
																	.getCurrentItem())
															.getStructType() != StructType.Device) {
														it.putExtra("deviceId",
																(String) null);
													} else {
														it.putExtra(
																"deviceId",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getId());
													}

													it.putExtra(
															"searchDeviceList",
															searchEventDeviceList);
													it.putExtra(
															"currentTime",
															myHandler
																	.getCurrentView()
																	.getPlaybackCurrentTime());

													keepCurrentTrackTime = true;
													startActivityForResult(
															it, Search_Event);
												} else if (SearchMenuList
														.get(which)
														.equals(getResources()
																.getString(
																		R.string.bookmark_Search))) {
													it = new Intent(
															DetailView.this,
															SearchResult.class);
													it.putExtra(
															"SearchType",
															SearchType.BookmarkSearch);

													if (deviceElementList
															.get(pager
																	.getCurrentItem())
															.getStructType() != StructType.Device) {
														it.putExtra("deviceId",
																(String) null);
													} else {
														it.putExtra(
																"deviceId",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getId());
													}

													it.putExtra(
															"searchDeviceList",
															searchEventDeviceList);
													it.putExtra(
															"currentTime",
															myHandler
																	.getCurrentView()
																	.getPlaybackCurrentTime());

													keepCurrentTrackTime = true;
													startActivityForResult(
															it, Search_Event);
												} else if (SearchMenuList
														.get(which)
														.equals(getResources()
																.getString(
																		R.string.networkDIO_Search))) {
													it = new Intent(
															DetailView.this,
															SearchResult.class);
													it.putExtra(
															"SearchType",
															SearchType.NetworkDIOSearch);
													it.putExtra(
															"StructType",
															deviceElementList
																	.get(pager
																			.getCurrentItem())
																	.getStructType()
																	.toString());

													// For a DI or DO item, the parent's name and id are
													// sent along with the item's name and id. For a
													// NetworkDIO extended device, its own id and name
													// are sent. Other pages send neither.
													if (deviceElementList.get(
															pager.getCurrentItem())
															.getStructType() == StructType.Item) {

														if (((Item) deviceElementList
																.get(pager
																		.getCurrentItem()))
																.getItemType() == ItemType.DI
																|| ((Item) deviceElementList
																		.get(pager
																				.getCurrentItem()))
																		.getItemType() == ItemType.DO) {
															Item item = (Item) deviceElementList
																	.get(pager
																			.getCurrentItem());

															it.putExtra(
																	"Name",
																	item.getParent()
																			.getName());
															it.putExtra(
																	"itemName",
																	item.getName());
															it.putExtra(
																	"deviceId",
																	item.getParent()
																			.getId());
															it.putExtra(
																	"itemId",
																	item.getId());
														}

													} else if ((deviceElementList
															.get(pager
																	.getCurrentItem())
															.getStructType() == StructType.ExtendedDevice)
															&& ((ExtendedDevice) deviceElementList
																	.get(pager
																			.getCurrentItem()))
																	.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
														it.putExtra(
																"deviceId",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getId());
														it.putExtra(
																"Name",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getName());
													}
													// "Map Index" is passed through from this activity's
													// intent, with -1 when absent.
													it.putExtra(
															"Map Index",
															getIntent()
																	.getIntExtra(
																			"Map Index",
																			-1));
													it.putExtra(
															"searchExtenedDeviceList",
															searchExtendedDeviceList);
													it.putExtra(
															"currentTime",
															myHandler
																	.getCurrentView()
																	.getPlaybackCurrentTime());

													keepCurrentTrackTime = true;
													startActivityForResult(
															it, Search_Event);

												} else if (SearchMenuList
														.get(which)
														.equals(getResources()
																.getString(
																		R.string.carpark_Search))) {
													it = new Intent(
															DetailView.this,
															SearchResult.class);
													it.putExtra("SearchType",
															SearchType.CarParkSearch);
													it.putExtra(
															"StructType",
															deviceElementList
																	.get(pager
																			.getCurrentItem())
																	.getStructType()
																	.toString());

													if (deviceElementList
															.get(pager
																	.getCurrentItem())
															.getStructType() == StructType.Item) {
														if (((Item) deviceElementList
																.get(pager
																		.getCurrentItem()))
																.getItemType() == ItemType.Station) {
															Item item = (Item) deviceElementList
																	.get(pager
																			.getCurrentItem());
															it.putExtra(
																	"Name",
																	item.getParent()
																			.getName());
															it.putExtra(
																	"itemName",
																	item.getName());
															it.putExtra(
																	"deviceId",
																	item.getParent()
																			.getId());
															it.putExtra(
																	"itemId",
																	item.getId());
														}
													} else if (deviceElementList
															.get(pager
																	.getCurrentItem())
															.getStructType() == StructType.ExtendedDevice
															&& ((ExtendedDevice) deviceElementList
																	.get(pager
																			.getCurrentItem()))
																	.getExtendedDeviceType() == ExtendedDeviceType.Park) {
														
														it.putExtra(
																"deviceId",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getId());
														it.putExtra(
																"Name",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getName());
													}

													it.putExtra(
															"Map Index",
															getIntent()
																	.getIntExtra(
																			"Map Index",
																			-1));
													it.putExtra(
															"searchExtenedDeviceList",
															searchCarParkList);
													it.putExtra(
															"currentTime",
															myHandler
																	.getCurrentView()
																	.getPlaybackCurrentTime());

													keepCurrentTrackTime = true;
													startActivityForResult(
															it, Search_Event);
												} else if (SearchMenuList
														.get(which)
														.equals(getResources()
																.getString(
																		R.string.POS_Search))) {

													it = new Intent(
															DetailView.this,
															SearchResult.class);
													it.putExtra(
															"SearchType",
															SearchType.POSSearch_Invoice);
													// POS search preselects the current page only when
													// it is a POS.
													if (deviceElementList
															.get(pager
																	.getCurrentItem())
															.getStructType() != StructType.POS) {
														it.putExtra("deviceId",
																(String) null);
													} else {
														it.putExtra(
																"deviceId",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getId());
													}

													it.putExtra(
															"searchDeviceList",
															searchPOSList);
													it.putExtra(
															"currentTime",
															myHandler
																	.getCurrentView()
																	.getPlaybackCurrentTime());

													keepCurrentTrackTime = true;
													startActivityForResult(
															it, Search_Event);
												} else if (SearchMenuList
														.get(which)
														.equals(getResources()
																.getString(
																		R.string.access_Search))) {

													it = new Intent(
															DetailView.this,
															SearchResult.class);
													it.putExtra(
															"SearchType",
															SearchType.AccessControlSearch);
													it.putExtra(
															"StructType",
															deviceElementList
																	.get(pager
																			.getCurrentItem())
																	.getStructType()
																	.toString());

													// Access search can start from a Reader item, a Door
													// extended device or a camera. It receives both the
													// RFID camera list and the access list.
													if (deviceElementList.get(
															pager.getCurrentItem())
															.getStructType() == StructType.Item) {
														if (((Item) deviceElementList
																.get(pager
																		.getCurrentItem()))
																.getItemType() == ItemType.Reader) {
															Item item = (Item) deviceElementList
																	.get(pager
																			.getCurrentItem());
															it.putExtra(
																	"Name",
																	item.getParent()
																			.getName());
															it.putExtra(
																	"itemName",
																	item.getName());
															it.putExtra(
																	"deviceId",
																	item.getParent()
																			.getId());
															it.putExtra(
																	"itemId",
																	item.getId());
														}
													} else if (deviceElementList.get(
															pager.getCurrentItem())
															.getStructType() == StructType.ExtendedDevice) {
														if (((ExtendedDevice) deviceElementList
																.get(pager
																		.getCurrentItem()))
																.getExtendedDeviceType() == ExtendedDeviceType.Door) {
															
															it.putExtra(
																	"deviceId",
																	deviceElementList
																			.get(pager
																					.getCurrentItem())
																			.getId());
															it.putExtra(
																	"Name",
																	deviceElementList
																			.get(pager
																					.getCurrentItem())
																			.getName());
														}
													} else if (deviceElementList
															.get(pager
																	.getCurrentItem())
															.getStructType() == StructType.Device) {
														it.putExtra("deviceId",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getId());
														it.putExtra("Name",
																deviceElementList
																		.get(pager
																				.getCurrentItem())
																		.getName());
													}
													
													it.putExtra(
															"Map Index",
															getIntent()
																	.getIntExtra(
																			"Map Index",
																			-1));
													it.putExtra(
															"searchDeviceList",
															searchDeviceHasRFIDList);
													it.putExtra(
															"searchExtenedDeviceList",
															searchAccessList);
													it.putExtra(
															"currentTime",
															myHandler
																	.getCurrentView()
																	.getPlaybackCurrentTime());

													keepCurrentTrackTime = true;
													startActivityForResult(
															it, Search_Event);
												}

											}

										}

									});

				} else if (SearchMenuList.size() == 1) {
					// The single-entry branches mirror the dialog branches above. They open the
					// one available search directly, with the same extras.
					if (SearchMenuList.get(0).equals(
							getResources().getString(R.string.event_Search))) {
						it = new Intent(this, SearchResult.class);

						if (DataManager.getInstance().getProductInfo()
								.getProduct() == ProductInfo.ServerType.Cam
								|| DataManager.getInstance().getProductInfo()
										.getProduct() == ProductInfo.ServerType.VideoServer) {
							it.putExtra("SearchType",
									SearchType.EventSearch_Devcie);
						} else {
							it.putExtra("SearchType",
									SearchType.EventSearch_Server);
						}

						if (deviceElementList.get(pager.getCurrentItem())
								.getStructType() != StructType.Device) {
							it.putExtra("deviceId", (String) null);
						} else {
							it.putExtra("deviceId",
									deviceElementList.get(pager.getCurrentItem()).getId());
						}
						it.putExtra("searchDeviceList", searchEventDeviceList);
						it.putExtra("currentTime",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());

						keepCurrentTrackTime = true;
						startActivityForResult(it, Search_Event);
					} else if (SearchMenuList.get(0).equals(
							getResources().getString(R.string.bookmark_Search))) {
						it = new Intent(this, SearchResult.class);
						it.putExtra("SearchType", SearchType.BookmarkSearch);
						if (deviceElementList.get(pager.getCurrentItem())
								.getStructType() != StructType.Device) {
							it.putExtra("deviceId", (String) null);
						} else {
							it.putExtra("deviceId",
									deviceElementList.get(pager.getCurrentItem()).getId());
						}
						it.putExtra("searchDeviceList", searchEventDeviceList);
						it.putExtra("currentTime",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());

						keepCurrentTrackTime = true;
						startActivityForResult(it, Search_Event);
					} else if (SearchMenuList.get(0).equals(
							getResources().getString(
									R.string.networkDIO_Search))) {
						it = new Intent(this, SearchResult.class);
						it.putExtra("SearchType", SearchType.NetworkDIOSearch);
						it.putExtra("StructType", deviceElementList
								.get(pager.getCurrentItem()).getStructType()
								.toString());

						if (deviceElementList.get(pager.getCurrentItem())
								.getStructType() == StructType.Item) {
							if (((Item) deviceElementList.get(pager
									.getCurrentItem())).getItemType() == ItemType.DI
									|| ((Item) deviceElementList.get(pager
											.getCurrentItem())).getItemType() == ItemType.DO) {
								Item item = (Item) deviceElementList.get(pager
										.getCurrentItem());
								it.putExtra("Name", item.getParent().getName());
								it.putExtra("itemName", item.getName());
								it.putExtra("deviceId", item.getParent().getId());
								it.putExtra("itemId", item.getId());
							}
						} else if ((deviceElementList
								.get(pager.getCurrentItem()).getStructType() == StructType.ExtendedDevice)
								&& ((ExtendedDevice) deviceElementList.get(pager
										.getCurrentItem()))
										.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
							it.putExtra("deviceId", deviceElementList.get(pager
									.getCurrentItem()).getId());
							
							it.putExtra("Name", deviceElementList.get(pager
									.getCurrentItem()).getName());
						}
						it.putExtra("Map Index", getIntent().getIntExtra(
								"Map Index", -1));
						it.putExtra("searchExtenedDeviceList",
								searchExtendedDeviceList);
						it.putExtra("currentTime",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());

						keepCurrentTrackTime = true;
						startActivityForResult(it, Search_Event);

					} else if (SearchMenuList.get(0).equals(
							getResources().getString(R.string.carpark_Search))) {
						it = new Intent(this, SearchResult.class);
						it.putExtra("SearchType", SearchType.CarParkSearch);
						it.putExtra("StructType", deviceElementList
								.get(pager.getCurrentItem()).getStructType()
								.toString());

						if (deviceElementList.get(pager.getCurrentItem())
								.getStructType() == StructType.Item) {
							if (((Item) deviceElementList.get(pager
									.getCurrentItem())).getItemType() == ItemType.Station) {
								Item item = (Item) deviceElementList.get(pager
										.getCurrentItem());
								it.putExtra("Name", item.getParent().getName());
								it.putExtra("itemName", item.getName());
								it.putExtra("deviceId", item.getParent().getId());
								it.putExtra("itemId", item.getId());
							}
						} else if (deviceElementList.get(pager.getCurrentItem())
								.getStructType() == StructType.ExtendedDevice
								&& ((ExtendedDevice) deviceElementList.get(pager
										.getCurrentItem()))
										.getExtendedDeviceType() == ExtendedDeviceType.Park) {
							it.putExtra("deviceId", deviceElementList.get(pager
									.getCurrentItem()).getId());
							
							it.putExtra("Name", deviceElementList.get(pager
									.getCurrentItem()).getName());
						}
						it.putExtra("Map Index", getIntent().getIntExtra(
								"Map Index", -1));
						it.putExtra("searchExtenedDeviceList", searchCarParkList);
						it.putExtra("currentTime",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());

						keepCurrentTrackTime = true;
						startActivityForResult(it, Search_Event);
					} else if (SearchMenuList.get(0).equals(
							getResources().getString(R.string.POS_Search))) {
						it = new Intent(this, SearchResult.class);
						it.putExtra("SearchType", SearchType.POSSearch_Invoice);
						if (deviceElementList.get(pager.getCurrentItem())
								.getStructType() != StructType.POS) {
							it.putExtra("deviceId", (String) null);
						} else {
							it.putExtra("deviceId",
									deviceElementList.get(pager.getCurrentItem()).getId());
						}

						it.putExtra("searchDeviceList", searchPOSList);
						it.putExtra("currentTime",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());

						keepCurrentTrackTime = true;
						startActivityForResult(it, Search_Event);
					} else if (SearchMenuList.get(0).equals(
							getResources().getString(R.string.access_Search))) {
						it = new Intent(this, SearchResult.class);
						it.putExtra("SearchType",
								SearchType.AccessControlSearch);
						it.putExtra("StructType", deviceElementList
								.get(pager.getCurrentItem()).getStructType()
								.toString());

						if (deviceElementList.get(pager.getCurrentItem())
								.getStructType() == StructType.Item) {
							if (((Item) deviceElementList.get(pager
									.getCurrentItem())).getItemType() == ItemType.Reader) {
								Item item = (Item) deviceElementList.get(pager
										.getCurrentItem());
								it.putExtra("Name", item.getParent().getName());
								it.putExtra("itemName", item.getName());
								it.putExtra("deviceId", item.getParent().getId());
								it.putExtra("itemId", item.getId());
							}
						} else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.ExtendedDevice) {
							if (((ExtendedDevice) deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDeviceType.Door) {
								it.putExtra("deviceId",
										deviceElementList.get(pager.getCurrentItem()).getId());
								it.putExtra("Name", deviceElementList.get(pager
										.getCurrentItem()).getName());
							}
						} else if(deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.Device) {
							it.putExtra("deviceId",
									deviceElementList.get(pager.getCurrentItem()).getId());
							it.putExtra("Name", deviceElementList.get(pager
									.getCurrentItem()).getName());
						}
						it.putExtra("Map Index", getIntent().getIntExtra(
								"Map Index", -1));
						it.putExtra("searchDeviceList", searchDeviceHasRFIDList);
						it.putExtra("searchExtenedDeviceList", searchAccessList);
						it.putExtra("currentTime",
								myHandler.getCurrentView()
										.getPlaybackCurrentTime());

						keepCurrentTrackTime = true;
						startActivityForResult(it, Search_Event);

					}
				}

			}
		} else if (id == GlobalMenuFactory.Search_Result) {
			// This reopens the last search using the preferences DataManager kept. The id list is
			// picked by the saved search type. Network DIO and car park both receive
			// searchExtendedDeviceList under "searchDeviceList".
			it = new Intent(this, SearchResult.class);
			SearchResultPerferences searchResultPerferences = DataManager
					.getInstance().getSearchResultPerferences();
			it.putExtra("SearchType", searchResultPerferences.searchType);

			if (searchResultPerferences.searchType == SearchType.EventSearch_Devcie
					|| searchResultPerferences.searchType == SearchType.EventSearch_Server
					|| searchResultPerferences.searchType == SearchType.BookmarkSearch) {
				it.putExtra("searchDeviceList", searchEventDeviceList);
			} else if (searchResultPerferences.searchType == SearchType.NetworkDIOSearch
					|| searchResultPerferences.searchType == SearchType.CarParkSearch) {
				it.putExtra("searchDeviceList", searchExtendedDeviceList);
			} else if (searchResultPerferences.searchType == SearchType.POSSearch_Invoice
					|| searchResultPerferences.searchType == SearchType.POSSearch_Action) {
				it.putExtra("searchDeviceList", searchPOSList);
			}else if (searchResultPerferences.searchType == SearchType.AccessControlSearch) {
				
				it.putExtra("searchDeviceList", searchDeviceHasRFIDList);
				it.putExtra("searchExtenedDeviceList", searchAccessList);
			}

			it.putExtra("isFromSearchResult", true);

			keepCurrentTrackTime = true;
			// The Search_Result request code is handled in onActivityResult the same way as
			// Search_Event.
			startActivityForResult(it, Search_Result);
		}
	}

	/**
	 * When a non-camera page is shown in Camera mode, the request needs the first linked camera's
	 * permission for the current mode. Camera mode is only set where a linked device exists, so
	 * get(0) has an entry. In every other case, the settings request is sent at once with the
	 * site's login details. The result arrives in onFinished(XmlType, boolean, Object).
	 */
	private void sendTVWallSettingAction() {

		if ((singleChannelSettingList.get(pager.getCurrentItem())
				.getDisplayModeList().get(deviceElementList.get(pager.getCurrentItem()).getId()) == DisplayMode.Camera)
				&& (deviceElementList.get(pager.getCurrentItem()).getStructType() != StructType.Device)) {

			String deviceId = "";
			if (deviceElementList.get(pager.getCurrentItem()).getStructType() == StructType.POS) {

				deviceId = ((POS) deviceElementList.get(pager.getCurrentItem())).getLinkedDevices().get(0).id;

			} else if (deviceElementList.get(pager.getCurrentItem())
					.getStructType() == StructType.ExtendedDevice) {

				deviceId = ((ExtendedDevice) deviceElementList.get(pager
						.getCurrentItem())).getLinkedDevices().get(0).id;

			} else if (deviceElementList.get(pager.getCurrentItem())
					.getStructType() == StructType.Item) {
				deviceId = ((Item) deviceElementList.get(pager.getCurrentItem())).getLinkedDevices().get(0).id;
			}

			if (DataManager.getInstance().getDevice(deviceId) != null) {
				if ((Mode.getStatus(modeIndex) == Mode.Live && DataManager
						.getInstance().getDevice(deviceId).getDevicePermission()
						.getLive())
						|| (Mode.getStatus(modeIndex) == Mode.Playback && DataManager
								.getInstance().getDevice(deviceId)
								.getDevicePermission().getPlayback())) {
					// The loading overlay stays up until the TV wall list dialog returns or the
					// request fails.
					setLoadingEnable(true);
					TVWallSettingAction tvWallSettingAction = new TVWallSettingAction();
					SitesListData sitesListData = DataManager.getInstance()
							.getSitesListData();
					tvWallSettingAction
							.setParameter(
									UrlManager.getInstance()
											.getTVWallSettingUrl(
													sitesListData.LoginHost,
													sitesListData.LoginPort),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword, this);
					mXmlHandler.start(tvWallSettingAction);
				}
			}
		} else {
			setLoadingEnable(true);
			TVWallSettingAction tvWallSettingAction = new TVWallSettingAction();
			SitesListData sitesListData = DataManager.getInstance()
					.getSitesListData();
			tvWallSettingAction
					.setParameter(UrlManager.getInstance()
							.getTVWallSettingUrl(sitesListData.LoginHost,
									sitesListData.LoginPort),
							sitesListData.LoginAccount,
							sitesListData.LoginPassword, this);
			mXmlHandler.start(tvWallSettingAction);
		}
	}

	@Override
	public void onFinished(XmlType type, boolean success, Object object) {

		// Only TV wall setting results are handled; other XML types are ignored.
		if (type == XmlType.TVWallSetting) {

			// Any UI work is handed to MyHandler, which was created in onCreate, so its messages
			// run on the main thread's looper.
			Message msg = new Message();

			if (success) {
				TvWallIntentData data = new TvWallIntentData();
				data.fromActivity = TvWallSettingPlace.LiveView;
				data.deviceIdInCMS = deviceElementList.get(pager
						.getCurrentItem()).getId();
				if (myHandler != null && myHandler.getCurrentView() != null) {
					ToolSettings temToolSettings = myHandler.getCurrentView()
							.getToolSettings();
					if (temToolSettings != null) {
						data.streamId = temToolSettings.streamId;
					}
				}

				data.mode = modeIndex;
				// The current playback time is sent, or now when the page reports 0.
				if (myHandler != null && myHandler.getCurrentView() != null
						&& myHandler.getCurrentView().getPlaybackCurrentTime() != 0) {
					data.currentTime = String.valueOf(myHandler
							.getCurrentView().getPlaybackCurrentTime());
				} else {
					data.currentTime = String.valueOf(System
							.currentTimeMillis());
				}

				if (DataManager.isInstanceNull()) {
					data.pageNumberInActivity = 0;
				} else {
					// The page number is the pageable index divided by 6 with integer division;
					// for example, index 7 gives 1.
					data.pageNumberInActivity = pager.getCurrentItem() / 6;
				}

				data.hasDisplayMode = true;

				// The element and its display mode are stored in DataManager for the TV wall list
				// screen. Only the parcelable data goes into the message bundle.
				DisplayMode displayMode = singleChannelSettingList.get(
						pager.getCurrentItem()).getDisplayModeList()
						.get(deviceElementList.get(pager.getCurrentItem()).getId());

				DataManager
						.getInstance()
						.setTVWallData(
								deviceElementList.get(pager.getCurrentItem()),
								displayMode);

				Bundle b = new Bundle();
				b.putParcelable("TVWall Data", data);
				msg.what = CreateDialogFragment;
				msg.setData(b);
				myHandler.sendMessage(msg);

			} else {
				// On failure, the overlay is removed and the "unable to retrieve TV wall list"
				// error is shown.
				msg.what = CANCEL_LOAGING;
				myHandler.sendMessage(msg);
			}

		}
	}

	@Override
	public void onNotifySuccess() {
		// The dialog is found by the tag it was shown with in onClick. A missing dialog is
		// skipped.
		NotificationSendFragmentDialog sendNotificationDialog = (NotificationSendFragmentDialog) getFragmentManager()
				.findFragmentByTag("NotificationSendDialog");

		if (sendNotificationDialog != null) {
			sendNotificationDialog.dismiss();
		}
	}

	@Override
	public void onNotifyFail() {

	}

	/**
	 * The page is cast to Device because startShow only connects for camera pages. Marking it
	 * ready makes the next startShow skip the connection. The handler processes the reset before
	 * the start, which uses now minus 15 seconds.
	 */
	@Override
	public void onDeviceConnectedSuccess() {

		((Device) deviceElementList.get(pager.getCurrentItem()))
				.setDeviceReady(true);

		Message msg = new Message();
		msg.what = RESET_PARAMETER;
		myHandler.sendMessage(msg);

		Message msg2 = new Message();
		msg2.what = START_SHOW;
		myHandler.sendMessage(msg2);
	}

	@Override
	public void onDeviceConnectedFail() {

	}

	/**
	 * Returns false so the touch still reaches the toolbar or overlay after popups close.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (myHandler != null && myHandler.getCurrentView() != null) {
			myHandler.getCurrentView().closePopWindow(ButtonType.None);
		}

		return false;
	}

	/**
	 * Runs every queued UI step on the thread that created it. It holds the content page whose
	 * stream is active, which other methods reach through getCurrentView.
	 */
	private class MyHandler extends Handler {

		private DetailViewContent currentView;

		public void setCurrentView(DetailViewContent view) {
			currentView = view;
		}

		public DetailViewContent getCurrentView() {
			return currentView;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_SHOW:

				// Locks the same object as onPageSelected, so a delayed start cannot run while a
				// page switch is swapping currentView. The start time comes from msg.obj as a Long
				// when set, or is now minus 15 seconds.
				synchronized (myHandler) {
					if (msg.obj != null) {
						currentView.startShow(
								Mode.getStatus(modeIndex),
								(Long) msg.obj);
					} else {
						currentView.startShow(
								Mode.getStatus(modeIndex),
								System.currentTimeMillis() - 15000);
					}
				}

				break;
			case CANCEL_LOAGING:
				setLoadingEnable(false);
				handleError(
						getResources().getString(R.string.unable_to_retrieve_tv_wall_list),
						null);
				break;

			// After a device connects, the play button, menu and notification button are
			// refreshed. On ERCServer and Cloud the page view is initialised again. The page's
			// parameters are then reset for the current mode.
			case RESET_PARAMETER:
				adjustLivePlaybackIcon(pager.getCurrentItem());
				
				initGlobalItems(pager.getCurrentItem());

				adjustSendNotification(pager.getCurrentItem());
				
				if (mServerType == ProductInfo.ServerType.ERCServer
						|| mServerType == ProductInfo.ServerType.Cloud) {
					currentView.initView(Mode.getStatus(modeIndex));
				}
				currentView.setParameter(null,
						Mode.getStatus(modeIndex), null);
				break;

			case UnLockUI:
				UnLockUI();
				break;
			// Unlocks first, then tells the monitor fragment whether playback is now running
			// (true) or paused (false).
			case ChangePlaybackStatus:
				boolean isPlaying = (Boolean) msg.obj;

				UnLockUI();
				currentView.getMonitorFragment()
						.onPlaybackStatusChanged(isPlaying);
				break;
			// This is the second step of a play request. After the timeline position is set,
			// play(false) is issued on the playback tool.
			case PlaybackSetPlay:
				myHandler.getCurrentView().playbackTool.play(false);
				break;
			case CreateDialogFragment:
				DialogFragmentManager.getInstance().showDialogFragment(
						getFragmentManager(),
						DialogFragmentManager.FragmentType.TvWallList,
						msg.getData());
				break;
			}
		}
	}

	@Override
	public void onAlarmSuccess() {

	}

	@Override
	public void onAlarmFail() {

	}

	@Override
	public Fragment getItem(int place, int position) {

		Element element = deviceElementList.get(position);

		String sourceId = getIntent().getStringExtra("SourceId");
		
		if (element.getStructType() == StructType.Device) {
			if ((VideoModeDetailViewContent) (getSupportFragmentManager()
					.findFragmentByTag("CameraMointor:" + element.getId())) != null) {
				content = (VideoModeDetailViewContent) (getSupportFragmentManager()
						.findFragmentByTag("CameraMointor:" + element.getId()));
			} else {
				content = VideoModeDetailViewContent
						.newInstance(this,
								R.layout.camera_detail_view_content,
								getSupportFragmentManager(), place, "CameraMointor:"
										+ element.getId());
			}
		} else if (element.getStructType() == StructType.ExtendedDevice) {

			ExtendedDevice extendedDevice = (ExtendedDevice) element;
			if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
				if ((ParkListModeDetailViewContent) (getSupportFragmentManager()
						.findFragmentByTag("Extended:" + element.getId())) != null) {
					content = (ParkListModeDetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("Extended:" + element.getId()));
				} else {
					content = ParkListModeDetailViewContent
							.newInstance(this,
									R.layout.carpark_list_detail_view_content,
									getSupportFragmentManager(), place, "Extended:"
											+ element.getId());
				}
			} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {

				if ((NetworkDIODetailViewContent) (getSupportFragmentManager()
						.findFragmentByTag("Extended:" + element.getId())) != null) {
					content = (NetworkDIODetailViewContent) (getSupportFragmentManager()
								.findFragmentByTag("Extended:" + element.getId()));
				} else {
					content = NetworkDIODetailViewContent
								.newInstance(this,
									R.layout.networkdio_detail_view_content,
									getSupportFragmentManager(), place, "Extended:"
											+ element.getId());
				}
			} else if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door){
				if ((AccessListModeDetailViewContent) (getSupportFragmentManager()
						.findFragmentByTag("Extended:" + element.getId())) != null) {
					content = (AccessListModeDetailViewContent) (getSupportFragmentManager()
								.findFragmentByTag("Extended:" + element.getId()));
				} else {
					content = AccessListModeDetailViewContent
								.newInstance(this,
									R.layout.access_list_detail_view_content,
									getSupportFragmentManager(), place, "Extended:"
											+ element.getId());
				}
			}
		} else if (element.getStructType() == StructType.Item) {

			// In Event mode, an item gets the list fragment for its type. In Camera mode it gets a
			// video fragment: DI and DO use the linked-device layout, while Station and Reader use
			// the camera layout.
			Item item = (Item) element;
			if (singleChannelSettingList.get(position).getDisplayModeList()
					.get(element.getId()) == DisplayMode.Event) {
				
				if (item.getItemType() == ItemType.DI
						|| item.getItemType() == ItemType.DO) {

					if ((NetworkDIODetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("Extended:" + element.getId())) != null) {
						content = (NetworkDIODetailViewContent) (getSupportFragmentManager()
								.findFragmentByTag("Extended:" + element.getId()));
					} else {
						content = NetworkDIODetailViewContent
									.newInstance(this,
										R.layout.networkdio_detail_view_content,
										getSupportFragmentManager(), place, "Extended:"
												+ element.getId());
					}

				}
				else if (item.getItemType() == ItemType.Station) {
					if ((ParkListModeDetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("Extended:" + element.getId())) != null) {
						content = (ParkListModeDetailViewContent) (getSupportFragmentManager()
								.findFragmentByTag("Extended:" + element.getId()));
					} else {
						content = ParkListModeDetailViewContent
								.newInstance(this,
										R.layout.carpark_list_detail_view_content,
										getSupportFragmentManager(), place, "Extended:"
												+ element.getId());
					}					
				}
				else if(item.getItemType() == ItemType.Reader)
				{
					if ((AccessListModeDetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("Extended:" + element.getId())) != null) {
						content = (AccessListModeDetailViewContent) (getSupportFragmentManager()
								.findFragmentByTag("Extended:" + element.getId()));
					} else {
						content = AccessListModeDetailViewContent
								.newInstance(this,
										R.layout.access_list_detail_view_content,
										getSupportFragmentManager(), place, "Extended:"
												+ element.getId());
					}					
				}
			} else {

				if (item.getItemType() == ItemType.DI
						|| item.getItemType() == ItemType.DO) {

					if ((VideoModeDetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("Extended:" + element.getId())) != null) {
						content = (VideoModeDetailViewContent) (getSupportFragmentManager()
								.findFragmentByTag("Extended:" + element.getId()));
					} else {
						content = VideoModeDetailViewContent
								.newInstance(
										this,
										R.layout.linked_device_detail_view_content,
										getSupportFragmentManager(), place,
										"Extended:" + element.getId());
					}
				} else if (item.getItemType() == ItemType.Station
						|| item.getItemType() == ItemType.Reader) {

					if ((VideoModeDetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("Extended:" + element.getId())) != null) {
						content = (VideoModeDetailViewContent) (getSupportFragmentManager()
								.findFragmentByTag("Extended:" + element.getId()));
					} else {
						content = VideoModeDetailViewContent
								.newInstance(this,
										R.layout.camera_detail_view_content,
										getSupportFragmentManager(), place, "Extended:"
												+ element.getId());
					}
				}
			}
		} else if (element.getStructType() == StructType.POS) {

			// A POS in Event mode uses the POS list fragment with the car-park list layout; in
			// Camera mode it uses a video fragment.
			if (singleChannelSettingList.get(position).getDisplayModeList()
					.get(element.getId()) == DisplayMode.Event) {
				if ((POSListModeDetailViewContent) (getSupportFragmentManager()
						.findFragmentByTag("POS:" + element.getId())) != null) {
					content = (POSListModeDetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("POS:" + element.getId()));
				} else {
					content = POSListModeDetailViewContent
							.newInstance(this,
									R.layout.carpark_list_detail_view_content,
									getSupportFragmentManager(), place, "POS:"
											+ element.getId());
				}
			} else {
				if ((VideoModeDetailViewContent) (getSupportFragmentManager()
						.findFragmentByTag("POS:" + element.getId())) != null) {
					content = (VideoModeDetailViewContent) (getSupportFragmentManager()
							.findFragmentByTag("POS:" + element.getId()));
				} else {
					content = VideoModeDetailViewContent
							.newInstance(this,
									R.layout.camera_detail_view_content,
									getSupportFragmentManager(), place, "POS:"
											+ element.getId());
				}
			}
		}

		content.setOnHttpGetListener(this);
		content.setPlaybackUILockListener(this);

		Filter tmpFilter = null;
		
		// The filter comes from the first source available, in this order: a view child with the
		// same pageable index, the SourceId's child list, filterList at this position, or the
		// element's own filter.
		if (viewChildList != null) {
			Child child = viewChildList.get(position);
			tmpFilter = child.getFilter();
			content.setFilter(tmpFilter);
		} else {
			
			if (sourceId != null) {
				
				Child child = DataManager.getInstance().getSource(sourceId).getChildList().get(position);
				tmpFilter = child.getFilter();
				content.setFilter(tmpFilter);
			} else {
				
				if (filterList != null) {
					content.setFilter(filterList.get(position));
				} else{
					content.setFilter(element.getFilter());
				}
			}
		}

		content.setlistIndex(position);

		content.setGlobalMenuList(mGlobalMenuList);

		content.initView(element, Mode.getStatus(modeIndex));

		// Only the starting page is set up here. It receives the saved tool settings and requested
		// stream id, and becomes the handler's current view.
		if (!isInitFinish && position == devicePlace) {
			content.setParameter(toolSettings,
					Mode.getStatus(modeIndex),
					getIntent().getStringExtra("playbackStreamId"));
			myHandler.setCurrentView(content);

			if (toolSettings == null) {
				// The start time is chosen in this order: a pending display-mode switch time, then
				// "evenetTime", then "Playback Current Time", then now minus 15 seconds. On BKS
				// with no blue-line time, the chosen time moves back one hour. For example, with
				// no extras it is now − 15000 − 3600000 ms.
				long modeSwitctCurrentTime = getIntent().getLongExtra(
						"modeSwitchCurrentTime", -1);
				if (modeSwitctCurrentTime == -1) {
					long initTime = getIntent().getLongExtra("evenetTime", -1);
					if (initTime == -1) {
						initTime = getIntent().getLongExtra(
								"Playback Current Time",
								System.currentTimeMillis() - 15000);
					}
					
					long blueLineTime = getIntent().getLongExtra("blueLineTime", 0);
					
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS && blueLineTime == 0) {
						initTime -= 60 * 60 * 1000;
					}
					
					startShow(initTime);

				} else {
					content.startShow(Mode.getStatus(modeIndex),
							modeSwitctCurrentTime);
				}
			} else {
				// Saved stream and transfer objects are resumed instead of opening new ones, at
				// the saved playback time.
				content.resumeShow(
						Mode.getStatus(modeIndex),
						getIntent().getLongExtra("Playback Current Time",
								System.currentTimeMillis() - 15000),
						toolSettings.stream, toolSettings.messageStream,
						toolSettings.transfer);
			}

			// The pager gets this page's PTZ handler. Setting isInitFinish keeps later getItem
			// calls from restarting streams.
			pager.setPTZHandler(content.getPTZHandler());
			isInitFinish = true;
		}

		return content;
	}

	@Override
	public int getCount() {
		return deviceNum;
	}

	@Override
	public void onPageSelected(Fragment currentFragment, int viewIndex) {
		mXmlHandler.stop();
		mDeviceConnectionHandler.stop();
		mGlobalMenuList.dismiss();

		pager.scrollTo(0, 0);

		adjustLivePlaybackIcon(viewIndex);

		if (currentFragment == null) {
			return;
		}
		
		synchronized (myHandler) {
			if (myHandler.getCurrentView().getContentView().getId() == viewIndex) {
				return;
			}
			
			// Pending reset and start messages are removed, so a fast run of swipes starts only
			// the last page.
			myHandler.removeMessages(RESET_PARAMETER);
			
			initGlobalItems(viewIndex);

			adjustSendNotification(viewIndex);
			
			myHandler.removeMessages(START_SHOW);
			myHandler.getCurrentView().stop(
					Mode.getStatus(modeIndex));
	
			long originalTime = myHandler.getCurrentView()
					.getPlaybackCurrentTime();
	
			myHandler.setCurrentView((DetailViewContent) currentFragment);
	
			myHandler.getCurrentView().setParameter(null,
					Mode.getStatus(modeIndex), null);
	
			// ERCServer and Cloud start at once, possibly through a device connection. Other
			// servers start after a 500 ms delay, which the next page change can still cancel. A
			// mode toggle sets isChange to skip this, because it starts the stream itself.
			if (!isChange) {
				if (mServerType == ProductInfo.ServerType.ERCServer
						|| mServerType == ProductInfo.ServerType.Cloud) {
					startShow(originalTime);
				} else {
					Message msg = new Message();
					msg.what = START_SHOW;
					msg.obj = originalTime;
					myHandler.sendMessageDelayed(msg, 500);
				}
			}
			isChange = false;
	
			pager.setPTZHandler(myHandler.getCurrentView()
					.getPTZHandler());
		
			// The full-list index of the new page is stored, since onResume and ChangeDisplayMode
			// read "Current Page" that way.
			getIntent().putExtra("Current Page", mNo_Map_To_All_Index[viewIndex]);
	
			// Leaving the page drops the blue-line time unless the screen has just returned from a
			// search.
			if (!backFromSearch)
				getIntent().putExtra("blueLineTime", 0L);
			
			getIntent().putExtra("modeSwitchCurrentTime", -1);
	
			adjustModeSwitchIcon();
	
			// reset playback UI lock after flip page
			playbackAction = PlaybackAction.Playback_None;
			lockPlaybackUI = false;
		}
	}

	/**
	 * Records which playback action holds the lock and disables the speed control and playback
	 * tool until UnLockUI runs.
	 */
	@Override
	public synchronized void LockUI(int action) {
		playbackAction = action;
		lockPlaybackUI = true;

		adjustPlaybackUILock();
	}

	@Override
	public synchronized void UnLockUI() {
		playbackAction = PlaybackAction.Playback_None;
		lockPlaybackUI = false;

		adjustPlaybackUILock();
	}

	/**
	 * Does nothing until a current page exists; the lock state is applied when the controls are
	 * next adjusted.
	 */
	private void adjustPlaybackUILock() {
		if (myHandler != null && myHandler.getCurrentView() != null) {
			myHandler.getCurrentView().playbackSpeed
					.setEnabled(!lockPlaybackUI);
			myHandler.getCurrentView().playbackTool.setEnable(!lockPlaybackUI);
		}
	}

	@Override
	public boolean getLockUIStatus() {
		return lockPlaybackUI;
	}

	/**
	 * Posts the unlock through MyHandler instead of calling UnLockUI directly, so it runs on the
	 * handler's thread.
	 */
	private void SendUnLockUIMessage() {
		Message msg = new Message();
		msg.what = UnLockUI;
		myHandler.sendMessage(msg);
	}

	/**
	 * Results count only while an action holds the lock. A failed step always unlocks. A
	 * successful set-time step continues a Play action by issuing play, or unlocks for
	 * previous/next. Play and Pause results unlock and update the monitor's playing state. For
	 * example, Play goes: set time, then play(false), then a Play result, then
	 * ChangePlaybackStatus(true).
	 */
	@Override
	public void onFinished(String action, boolean success) {
		if (playbackAction != PlaybackAction.Playback_None) {
			if (success) {
				if (action.equals(String
						.valueOf(PlaybackAction.Playback_SetCurrentTime))) {// set
																			// timeline
					if (playbackAction == PlaybackAction.Playback_Play) {
						Message msg = new Message();
						msg.what = PlaybackSetPlay;
						myHandler.sendMessage(msg);
					} else if (playbackAction == PlaybackAction.Playback_GoToPreviousNext) {
						SendUnLockUIMessage();
					}
				} else if (action.equals(String
						.valueOf(PlaybackAction.Playback_Play))) {
					Message msg = new Message();
					msg.what = ChangePlaybackStatus;
					msg.obj = true;
					myHandler.sendMessage(msg);
				} else if (action.equals(String
						.valueOf(PlaybackAction.Playback_Pause))) {
					Message msg = new Message();
					msg.what = ChangePlaybackStatus;
					msg.obj = false;
					myHandler.sendMessage(msg);
				} else if (action.equals(String
						.valueOf(PlaybackAction.Playback_GoToPreviousNext))) {
					SendUnLockUIMessage();
				} else if (action.equals(String
						.valueOf(PlaybackAction.Playback_Set_PlayRate))) {
					SendUnLockUIMessage();
				}
			} else {
				SendUnLockUIMessage();
			}
		}
	}

	@Override
	public void onDialogFragmentReturnListener(String tag, Intent data) {

		// Closing the TV wall list dialog removes the loading overlay that sendTVWallSettingAction
		// showed.
		if (tag.equals(FragmentType.TvWallList.name())) {
			setLoadingEnable(false);
		}

	}

	/**
	 * This adapter builds a new fragment for every position without looking for one by tag. It
	 * uses the container id as the place. POSITION_NONE makes a data-set change rebuild every
	 * page. Its start-time rule differs from getItem's: it uses "evenetTime", or now minus 15
	 * seconds when that extra is absent or -1, and never reads "Playback Current Time".
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return deviceNum;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Element element = deviceElementList.get(position);

			String sourceId = getIntent().getStringExtra("SourceId");
			
			if (element.getStructType() == StructType.Device) {
				content = VideoModeDetailViewContent
						.newInstance(DetailView.this,
								R.layout.camera_detail_view_content,
								getSupportFragmentManager(), container.getId(),
								"CameraMointor:" + element.getId());
			} else if (element.getStructType() == StructType.ExtendedDevice) {

				ExtendedDevice extendedDevice = (ExtendedDevice) element;
				if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
					content = ParkListModeDetailViewContent
							.newInstance(DetailView.this,
									R.layout.carpark_list_detail_view_content,
									getSupportFragmentManager(),
									container.getId(), "Extended:"
											+ element.getId());
				} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
					content = NetworkDIODetailViewContent
							.newInstance(DetailView.this,
									R.layout.networkdio_detail_view_content,
									getSupportFragmentManager(),
									container.getId(), "Extended:"
											+ element.getId());
				} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
					content = AccessListModeDetailViewContent
							.newInstance(DetailView.this,
									R.layout.access_list_detail_view_content,
									getSupportFragmentManager(),
									container.getId(), "Extended:"
											+ element.getId());
				}
			} else if (element.getStructType() == StructType.Item) {

				Item item = (Item) element;
				if (singleChannelSettingList.get(position)
						.getDisplayModeList().get(element.getId()) == DisplayMode.Event) {
					
					if (item.getItemType() == ItemType.DI
							|| item.getItemType() == ItemType.DO) {
						content = NetworkDIODetailViewContent
									.newInstance(DetailView.this,
										R.layout.networkdio_detail_view_content,
										getSupportFragmentManager(), container.getId(),
										"Extended:" + element.getId());
					}					
					
					else if (item.getItemType() == ItemType.Station) {
						content = ParkListModeDetailViewContent.newInstance(
								DetailView.this,
								R.layout.carpark_list_detail_view_content,
								getSupportFragmentManager(), container.getId(),
								"Extended:" + element.getId());
					}
					else if(item.getItemType() == ItemType.Reader)
					{
						content = AccessListModeDetailViewContent.newInstance(
								DetailView.this,
								R.layout.access_list_detail_view_content,
								getSupportFragmentManager(), container.getId(),
								"Extended:" + element.getId());
					}
				} else {

					if (item.getItemType() == ItemType.DI
							|| item.getItemType() == ItemType.DO) {
						content = VideoModeDetailViewContent
								.newInstance(
										DetailView.this,
										R.layout.linked_device_detail_view_content,
										getSupportFragmentManager(), container.getId(),
										"Extended:" + element.getId());
					} else if (item.getItemType() == ItemType.Station
							|| item.getItemType() == ItemType.Reader) {

						content = VideoModeDetailViewContent.newInstance(
								DetailView.this,
								R.layout.camera_detail_view_content,
								getSupportFragmentManager(), container.getId(),
								"Extended:" + element.getId());

					}
				}
			} else if (element.getStructType() == StructType.POS) {

				if (singleChannelSettingList.get(position)
						.getDisplayModeList().get(element.getId()) == DisplayMode.Event) {
					content = POSListModeDetailViewContent.newInstance(
							DetailView.this,
							R.layout.carpark_list_detail_view_content,
							getSupportFragmentManager(), container.getId(),
							"POS:" + element.getId());
				} else {
					content = VideoModeDetailViewContent
							.newInstance(DetailView.this,
									R.layout.camera_detail_view_content,
									getSupportFragmentManager(),
									container.getId(), "POS:"
											+ element.getId());
				}
			}

			Filter tmpFilter = null;
			
			if (viewChildList != null) {
				Child child = viewChildList.get(position);
				tmpFilter = child.getFilter();
				content.setFilter(tmpFilter);
			} else {
				
				if (sourceId != null) {
					
					Child child = DataManager.getInstance().getSource(sourceId).getChildList().get(position);
					tmpFilter = child.getFilter();
					content.setFilter(tmpFilter);
				} else {
				
					if (filterList != null) {
						content.setFilter(filterList.get(position));
					} else {
						content.setFilter(element.getFilter());
					}
				}
			}
			
			content.setlistIndex(position);

			content.setGlobalMenuList(mGlobalMenuList);

			content.initView(element, Mode.getStatus(modeIndex));

			if (!isInitFinish && position == devicePlace) {
				content.setParameter(toolSettings,
						Mode.getStatus(modeIndex),
						getIntent().getStringExtra("playbackStreamId"));
				myHandler.setCurrentView(content);

				if (toolSettings == null) {
					long modeSwitctCurrentTime = getIntent().getLongExtra(
							"modeSwitchCurrentTime", -1);
					if (modeSwitctCurrentTime == -1) {
						long initTime = getIntent().getLongExtra(
								"evenetTime",
								System.currentTimeMillis() - 15000);
						if (initTime == -1) {
							initTime = System.currentTimeMillis() - 15000;
						}
						
						long blueLineTime = getIntent().getLongExtra("blueLineTime", 0);
						
						if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS && blueLineTime == 0) {
							initTime -= 60 * 60 * 1000;
						}
						startShow(initTime);
					} else {
						content.startShow(
								Mode.getStatus(modeIndex),
								modeSwitctCurrentTime);
					}
				} else {
					content.resumeShow(
							Mode.getStatus(modeIndex),
							getIntent().getLongExtra("Playback Current Time",
									System.currentTimeMillis() - 15000),
							toolSettings.stream, toolSettings.messageStream,
							toolSettings.transfer);
				}

				pager.setPTZHandler(content.getPTZHandler());
				isInitFinish = true;
			}

			return content;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * On Android M and later, each denied RECORD_AUDIO or WRITE_EXTERNAL_STORAGE permission is
	 * recorded in DataManager. Other permissions and granted results are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						DataManager.getInstance()
								.setShowPermissionInfo(permissions[i]);
					}
				}
			}
		}
	}

	/**
	 * Carries the current page's PTZ option, PTZ speed, orientation, stream id and open stream
	 * objects through an intent extra. onPause stores it, and getItem later resumes the same
	 * streams instead of reconnecting. Stream and Transfer go through Parcel.writeValue, which
	 * throws for types it cannot write.
	 */
	public static class ToolSettings implements Parcelable {
		public PTZOption ptzOption;
		public int PTZSpeedIndex;
		public int orientation;
		public String streamId;
		public Transfer transfer;
		public Stream stream, messageStream;

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Fields are written in a fixed order: ptzOption, PTZSpeedIndex, orientation, streamId,
		 * stream, messageStream, transfer. createFromParcel must read them back in exactly that
		 * order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeValue(ptzOption);
			dest.writeValue(PTZSpeedIndex);
			dest.writeValue(orientation);
			dest.writeValue(streamId);
			dest.writeValue(stream);
			dest.writeValue(messageStream);
			dest.writeValue(transfer);
		}

		public static final Parcelable.Creator<ToolSettings> CREATOR = new Parcelable.Creator<ToolSettings>() {
			@Override
			public ToolSettings createFromParcel(Parcel source) {
				ToolSettings toolSettings = new ToolSettings();
				toolSettings.ptzOption = (PTZOption) source
						.readValue(ToolSettings.class.getClassLoader());
				toolSettings.PTZSpeedIndex = (Integer) source
						.readValue(ToolSettings.class.getClassLoader());
				toolSettings.orientation = (Integer) source
						.readValue(ToolSettings.class.getClassLoader());
				toolSettings.streamId = (String) source
						.readValue(ToolSettings.class.getClassLoader());
				toolSettings.stream = (Stream) source
						.readValue(ToolSettings.class.getClassLoader());
				toolSettings.messageStream = (Stream) source
						.readValue(ToolSettings.class.getClassLoader());
				toolSettings.transfer = (Transfer) source
						.readValue(ToolSettings.class.getClassLoader());
				return toolSettings;
			}

			@Override
			public ToolSettings[] newArray(int size) {
				return new ToolSettings[size];
			}
		};
	}
}
