/*
 * Keeps the app's shared session data in one lazily created singleton: device, extended-device,
 * POS, source, view and map configurations keyed by ID strings, plus product info, server
 * permission, filters, TV-wall targets and small lookup tables. Callers load the configuration
 * maps through the setters and then derive views of them. setDevicesList fills the element list
 * for a chosen type; getUserDefinedList builds and caches a sorted menu of sources, views,
 * devices, extended devices, items and POS entries; setMapOnView builds marker settings, writes
 * each element to a GPS database helper and groups marker keys by identical coordinates. init
 * resets most per-session fields, and setInstanceNull drops the whole instance so the next
 * getInstance starts from field defaults. The derived results expect productInfo, serverPermission
 * and the configuration maps to be set first.
 */
package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.detail.view.MapLiveView;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.sort.Sort;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class DataManager 
{
	/**
	 * The single shared instance; null before the first getInstance call and again after
	 * setInstanceNull.
	 */
	private static DataManager instance = null;
	
	/**
	 * Map configurations keyed by ID; getUserDefinedList treats a non-empty map here as enough
	 * reason to build the menu even without device data.
	 */
	private HashMap<String, Map> mapConfig;
	/**
	 * UID string to element ID, filled by putUIDList; UIDtoID returns an empty string rather than
	 * null for an unknown UID or an unset table.
	 */
	private HashMap<String, String> UIDList;
	/**
	 * Created on the first putDeviceIdToID call; init does not clear it, so entries survive a
	 * session reset.
	 */
	private HashMap<String, String> DeviceIdToID;
	private HashMap<String, View> views;
	/**
	 * Cameras keyed by device ID; setDevicesList falls back to key "0" when asked for a device
	 * without an ID.
	 */
	private HashMap<String, Device> deviceConfig;
	private HashMap<String, POS> POSConfig;
	private HashMap<String, ExtendedDevice> extendedDeviceConfig;
	private HashMap<String, Source> sourceConfig;	
	private HashMap<String, GoogleMap> mapOnViewConfig; 
	/**
	 * Coordinate pair to the marker keys placed exactly there, rebuilt by setMapOnView; two
	 * elements share a list only when their parsed latitude and longitude are equal.
	 */
	private HashMap<LatLng, ArrayList<String>> sameGPSGroup;
	/**
	 * ID to password string, created on first put and dropped by clearnBookMarkData.
	 */
	private HashMap<String, String> bookMarkData;
	/**
	 * Per-key channel setting lists, created on first put and set to null by init or
	 * setSingleChannelSettingHashMapIsNull.
	 */
	private HashMap<String, ArrayList<SingleChannelSetting>> singleChannelSettingHashMap;
	
	private VideoServer videoServer;
	private SitesListData sitesListData;
	private ProductInfo productInfo;
	/**
	 * userDefinedList caches the finished menu; the two Tmp lists are staging lists for devices
	 * and POS entries that setUserDefinedList fills, sorts and then appends.
	 */
	private ArrayList<UserDefinedItem> userDefinedList, userDefinedListTmp,userDefinedListPosTmp;
	/**
	 * Per-category staging lists for the menu: DI, DO and Reader items of extended devices, and
	 * NetworkDIO and Door extended devices.
	 */
	private ArrayList<UserDefinedItem> userDefinedListItemDI, userDefinedListItemDO, userDefinedListItemReader, userDefinedListExtendNetWork, userDefinedListExtendDoor;
	/**
	 * Replaced, not appended to, by each setDevicesList call.
	 */
	private ArrayList<Element> elementList;
	private ArrayList<Element> mUserList;
	private ArrayList<Element> mUserGroupList;
	private ArrayList<Element> mTopicList;
	private ServerPermission serverPermission;
	private SearchResultPerferences searchResultPerferences;
	private SearchResultPerferences linkedDeviceSearchResultPerferences;	// search peferences
	private PlaybackParameter playbackParameter;
	/**
	 * TreeMap, so iterating the walls follows the string order of their keys.
	 */
	private TreeMap<String, TvWall> tvWallList;
	private HashMap<String, ScreenInList> screenInList;
	private ArrayList<Preset> mapPresetList;
	private ArrayList<CloudProject> projectList;
	private ArrayList<CloudGroup> groupList;
	private ArrayList<SingleChannelSetting> singleChannelSettingList;
	private NotificationMessage notificationMessage;
	/**
	 * Location name to route list; init sets an empty map, so it is non-null after init.
	 */
	private HashMap<String, ArrayList<String>> GPSModificationList;
	
	private String uuid;
	private String APIKey;
	/**
	 * Set to 2 by init; only stored and returned here.
	 */
	private int PTZSpeedIndex;
	/**
	 * Read and written only inside locationLock blocks.
	 */
	private GPSAttribute mobileLatLng;
	private boolean isNotification;
	private String routeColor;
	private Element TVWallTarget;
	private DisplayMode TVWallDisplayMode;
	private String userExtAddress;
	private HashMap<String, String> AccessCommandIsOld;
	
	
	/**
	 * Seven flags, all enabled by default; setSiteFilter stores the caller's array itself, so
	 * later changes through either reference are shared.
	 */
	private boolean isSiteFilterEnable[] = {true, true, true, true, true, true, true};	// Filter 
	private boolean baidu_isSiteFilterEnable[] = {true, true, true, true, true, true, true};	// Filter 
	private HashMap<String, Boolean> isItemsFilterEnable;	// Filter Item
	private boolean ExtendedFilterData[];	// remember Extended User select
	private boolean ExtendedItemFilterData[];	// remember Extended Item User select
	/**
	 * Holds a copy of the array given to setTimetrackFilter, or null after clearnTimetrackFilter.
	 */
	private boolean[] timetrackFilter;
	
	private String permissionTostName;
	private String filterType;
	private boolean isFilterOPEN; // Filter Open/Close
	
	private boolean hasBackFacingCamera;
	private boolean hasFrontFacingCamera;
	/**
	 * Stored as the caller's array reference, not a copy.
	 */
	private int[] rotationToOrientation;
	
	/**
	 * Guards only mobileLatLng; no other field is read under this lock.
	 */
	private Object locationLock = new Object();
	
	/**
	 * Private so instances come only from getInstance.
	 */
	private DataManager()
	{
	}
	
	public void setRotationToOrientation(int[] rotationToOrientation) {
		this.rotationToOrientation = rotationToOrientation;
	}
	
	public int[] getRotationToOrientation() {
		return this.rotationToOrientation;
	}
	
	public void setBackFacingCamera(boolean hasBackFacingCamera) {
		this.hasBackFacingCamera = hasBackFacingCamera;
	}
	
	public boolean hasBackFacingCamera() {
		return this.hasBackFacingCamera;
	}
	
	public void setFrontFacingCamera(boolean hasFrontFacingCamera) {
		this.hasFrontFacingCamera = hasFrontFacingCamera;
	}
	
	public boolean hasFrontFacingCamera() {
		return this.hasFrontFacingCamera;
	}
	
	/**
	 * Creates the instance on the first call or after setInstanceNull; a new instance has only the
	 * field initializers applied until init and the setters run.
	 */
	public static DataManager getInstance() 
	{
		if(instance == null)
			instance = new DataManager();

		return instance;
	}
	
	/**
	 * Drops the static reference so the next getInstance builds a fresh object; callers still
	 * holding the old instance keep using it, and System.gc only requests a collection.
	 */
	public static void setInstanceNull()
	{
		instance = null;
		System.gc();
	}
	
	/**
	 * Lets callers test whether the state was discarded without triggering creation, which
	 * getInstance would do.
	 */
	public static boolean isInstanceNull()
	{
		if(instance == null)
			return true;
		else
			return false;
	}
	
	public String getUUID() {
		return this.uuid;
	}
	
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
	
	public boolean getNotification() {
		return this.isNotification;
	}
	
	public void setNotification(boolean isNotification) {
		this.isNotification = isNotification;
	}
	
	public NotificationMessage getNotificationMsg() {
		return notificationMessage;
	}
	
	public void setNotificationMsg(NotificationMessage notificationMessage) {
		this.notificationMessage = notificationMessage;
	}
	
	/**
	 * Resets per-session state: the device, extended-device, POS, map and marker maps become
	 * empty, the cached menu and most lists become null, and PlaybackParameter is replaced. UID
	 * tables, GPS groups, filters, UUID, API key, mobile location, route color, TV-wall lists and
	 * camera flags are left as they were.
	 */
	public void init()
	{		
		extendedDeviceConfig = new HashMap<String, ExtendedDevice>(); 
		deviceConfig = new HashMap<String, Device>();
		POSConfig = new HashMap<String, POS>();
		mapConfig = new HashMap<String, Map>();
		mapOnViewConfig = new HashMap<String, GoogleMap>();
		mapPresetList = null;
		productInfo = null;
		sourceConfig = null; 
		elementList = null;
		// Clearing the cache makes the next getUserDefinedList rebuild the menu from the new
		// configuration.
		userDefinedList = null;
		sitesListData = null;
		mUserList = null;
		mUserGroupList = null;
		mTopicList = null;
		views = null;
		searchResultPerferences = null;
		linkedDeviceSearchResultPerferences = null;
		playbackParameter = new PlaybackParameter();
		serverPermission = null;
		videoServer = null;
		projectList = null;
		groupList = null;
		
		// A MapLiveView is created only to call setMapElementNull on it.
		MapLiveView mapLiveView = new MapLiveView();
		mapLiveView.setMapElementNull();
		
		this.isNotification = false;
		this.notificationMessage = null;
		PTZSpeedIndex = 2;
		
		TVWallTarget = null;
		TVWallDisplayMode = DisplayMode.Unknow;	
		singleChannelSettingList = null;
		singleChannelSettingHashMap = null;
		// Unlike most fields reset here, this becomes an empty map rather than null.
		GPSModificationList = new HashMap<String, ArrayList<String>>();
		
		userExtAddress = null;
		AccessCommandIsOld = null;
		bookMarkData = null;
		filterType = null;
		permissionTostName = null;
	}
		
	public void setTopicList (ArrayList<Element> list)
	{
		mTopicList = list;
	}
	
	public ArrayList<Element> getTopicList()
	{
		return mTopicList;
	}
	
	public void setUserList (ArrayList<Element> list)
	{
		mUserList = list;
	}
	
	public ArrayList<Element> getUserList()
	{
		return mUserList;
	}
	
	public void setUserGroupList(ArrayList<Element> list)
	{
		mUserGroupList = list;
	}
	
	public ArrayList<Element> getUserGroupList()
	{
		return mUserGroupList;
	}
	
	public void setServerPermission(ServerPermission p)
	{
		serverPermission = p;
	}
	
	public ServerPermission getServerPermission()
	{
		return serverPermission;
	}
	
	public void setSearchResultPerferences(SearchResultPerferences s)
	{
		searchResultPerferences = s;
	}
	
	public SearchResultPerferences getSearchResultPerferences()
	{
		return searchResultPerferences;
	}
	
	public void setLinkedDeviceSearchResultPerferences(SearchResultPerferences s)
	{
		linkedDeviceSearchResultPerferences = s;
	}
	
	public SearchResultPerferences getLinkedDeviceSearchResultPerferences()
	{
		return linkedDeviceSearchResultPerferences;
	}
	
	public boolean hasViews()
	{
		// True only when the view map exists and has at least one entry.
		return (views != null && views.size() > 0) ? true : false;
	}
	
	public boolean hasDeviceData()
	{
		// True when any one of the three device maps is non-empty and has an entry with live or
		// playback permission. Example: two cameras with neither permission and one POS with
		// playback give true; with no POS the result is false.
		if((deviceConfig == null || deviceConfig.size() <= 0 || !checkALLCameraPermission()) 
				&&(extendedDeviceConfig == null || extendedDeviceConfig.size() <= 0 || !checkALLExtendedDevicePermission())&&
				(POSConfig == null || POSConfig.size() <= 0 || !checkALLPOSPermission() ))
			return false;
		else
			return true;
	}
	
	// true when at least one device has live or playback permission
	private boolean checkALLCameraPermission()
	{
		boolean hasPermission = false;
		
		if(deviceConfig != null)
		{
			for(String key : deviceConfig.keySet())
			{
				if(deviceConfig.get(key).getDevicePermission().getLive() ||
						deviceConfig.get(key).getDevicePermission().getPlayback())
				{
					hasPermission = true;
					break;
				}
			}
		}
		
		return hasPermission;
	}
	
	/**
	 * Same rule as the camera check, read from the Live and Playback fields of each extended
	 * device's permission.
	 */
	private boolean checkALLExtendedDevicePermission()
	{
		boolean hasPermission = false;
		
		if(extendedDeviceConfig != null)
		{
			for(String key : extendedDeviceConfig.keySet())
			{
				if(extendedDeviceConfig.get(key).getExtendedDevicePermission().Live ||
						extendedDeviceConfig.get(key).getExtendedDevicePermission().Playback)
				{
					hasPermission = true;
					break;
				}
			}
		}
		
		return hasPermission;
	}
	/**
	 * Same rule for POS entries, read from their Live and Playback fields.
	 */
	private boolean checkALLPOSPermission()
	{
		boolean hasPermission = false;
		
		if(POSConfig != null)
		{
			for(String key : POSConfig.keySet())
			{
				if(POSConfig.get(key).getPOSPermission().Live ||
						POSConfig.get(key).getPOSPermission().Playback)
				{
					hasPermission = true;
					break;
				}
			}
		}
		
		return hasPermission;
	}
	public boolean hashSource()
	{
		// True only when the source map exists and has at least one entry.
		return (sourceConfig != null && sourceConfig.size() > 0) ? true : false;
	}
	
	public void setVideoServer(VideoServer v)
	{
		videoServer = v;
	}
	
	public VideoServer getVideoServer()
	{
		return videoServer;
	}
	
	public void setSitesListData(SitesListData data)
	{
		sitesListData = data;
	}
	
	public SitesListData getSitesListData()
	{
		return sitesListData;
	}
	
	/**
	 * Creates an empty map when none is set, so callers can add to it; the stored map itself is
	 * returned, so changes made through it change this shared state.
	 */
	public HashMap<String, Device> getDeviceConfig() 
	{
		if(deviceConfig == null)
			deviceConfig = new HashMap<String, Device>();
		
		return deviceConfig;
	}

	public void setDeviceConfig(HashMap<String, Device> deviceConfig) 
	{
		this.deviceConfig = deviceConfig;
	}
	
	/**
	 * Same lazy creation as getDeviceConfig, for extended devices.
	 */
	public HashMap<String, ExtendedDevice> getExtendedDeviceConfig() 
	{
		if(this.extendedDeviceConfig == null)
			this.extendedDeviceConfig = new HashMap<String, ExtendedDevice>(); 
		return extendedDeviceConfig;
	}

	public void setExtendedDeviceConfig(HashMap<String, ExtendedDevice> extendedDeviceConfig) 
	{
		this.extendedDeviceConfig = extendedDeviceConfig;
	}
	
	/**
	 * Never returns null: a missing map is created and stored first.
	 */
	public HashMap<String, POS> getPOSConfig() 
	{
		if(this.POSConfig == null)
			this.POSConfig = new HashMap<String, POS>(); 
		return POSConfig;
	}

	public void setPOSConfig(HashMap<String, POS> POSConfig) 
	{
		this.POSConfig = POSConfig;
	}
	
	public Device getDevice(String key) 
	{
		// Returns null both when the map is unset and when the key is absent.
		if(deviceConfig == null)
			return null;
		else
			return deviceConfig.get(key);
	}
	
	public void setMapConfig(HashMap<String, Map> map)
	{
		mapConfig = map;
	}
	
	public Map getMap(String ID)
	{
		if(mapConfig != null)
			return mapConfig.get(ID);
		else
			return null;
	}
	
	public HashMap<String, Map> getMapConfig()
	{
		return mapConfig;
	}

	public void setProductInfo(ProductInfo productInfo) 
	{
		this.productInfo = productInfo;
	}

	public ProductInfo getProductInfo() 
	{
		return productInfo;
	}

	public void setSourceConfig(HashMap<String, Source> sourceConfig) 
	{
		this.sourceConfig = sourceConfig;
	}
	
	public int getSourceSize() 
	{
		// Returns 0 instead of failing when no source map is set.
		if(sourceConfig == null)
			return 0;
		else
			return sourceConfig.size();
	}
	
	public Source getSource(String ID)
	{
		// Direct lookup with no null check, so the source map must already exist (getSourceConfig
		// creates it).
		return sourceConfig.get(ID);
	}
	
	public HashMap<String, Source> getSourceConfig() 
	{
		if(sourceConfig == null)
			sourceConfig = new HashMap<String, Source>();
		
		return sourceConfig;
	}
	
	public String getSourceName(String key)
	{	
		// A non-null map is looked up and getName is called on the result, so the key must be
		// present.
		if(sourceConfig != null)
		{
			return sourceConfig.get(key).getName();
		}
		else
			return null;
	}
	
	public void setViews(HashMap<String, View> v)
	{
		views = v;
	}
	
	public HashMap<String, View> getViews()
	{
		return views;
	}
	
	public View getView(String key)
	{
		if(views != null)
			return views.get(key);
		else
			return null;
	}
	
	public ArrayList<Element> getElementList()
	{
		return elementList;
	}

	/**
	 * Rebuilds elementList for one selection. All gathers every device, extended device and POS;
	 * Source and View take the container's children in stored order; Device/VideoServer,
	 * Door/NetworkDIO and POS add the single entry for id. DI, DO and Reader leave the list empty
	 * here.
	 */
	public void setDevicesList(Type type, String id) 
	{
		// The stored search result is marked absent because the element list it was taken from is
		// being replaced.
		if(searchResultPerferences != null)
			searchResultPerferences.hasResult = false;
		
		elementList = new ArrayList<Element>();
		
		if(type == Type.All)
		{
			// productInfo must be set; CMS and BKS servers list devices through their sources
			// rather than the device maps.
			if(productInfo.getProduct() == ProductInfo.ServerType.CMS ||
					productInfo.getProduct() == ProductInfo.ServerType.BKS)
			{
				ArrayList<Element> listSource = new ArrayList<Element>();
				Iterator<String> it = sourceConfig.keySet().iterator();

				while (it.hasNext()) 
				{
					Source s = sourceConfig.get(it.next());
					listSource.add(s);
				}
				
				// The sort takes inclusive bounds, so an empty list passes a high index of -1.
				Sort.ElementSortByID(listSource, 0, listSource.size() - 1); 
				
				ArrayList<Element> listDevice = new ArrayList<Element>();
				ArrayList<Element> listExtendDevice = new ArrayList<Element>();
				ArrayList<Element> listPOS = new ArrayList<Element>();
				
				// Children are split by struct type and other types are dropped; nothing removes
				// an element reached through two sources, so it would be added twice.
				for(int i = 0; i < listSource.size(); ++i)
				{
					Source s = (Source) listSource.get(i);
					
					ArrayList<Child> childList = s.getChildList();
					
					for(int j = 0; j < childList.size(); ++j)
					{
						if(childList.get(j).getElement().getStructType() == Element.StructType.Device)
							listDevice.add(childList.get(j).getElement());
						else if(childList.get(j).getElement().getStructType() == Element.StructType.ExtendedDevice)
							listExtendDevice.add(childList.get(j).getElement());
						else if(childList.get(j).getElement().getStructType() == Element.StructType.POS)
							listPOS.add(childList.get(j).getElement());
					}
				}
				
				// Final order is all devices, then extended devices, then POS; within each group
				// order follows source ID order, then child order.
				elementList.addAll(listDevice);
				elementList.addAll(listExtendDevice);
				elementList.addAll(listPOS);
			}
			else
			{
				// Other products sort each configuration map by ID separately;
				// extendedDeviceConfig and POSConfig must be non-null, which init ensures.
				ArrayList<Element> listDevice = new ArrayList<Element>();
	
				Iterator<String> it = deviceConfig.keySet().iterator();
	
				while (it.hasNext()) 
				{
					Device device = deviceConfig.get(it.next());
	
					listDevice.add(device);
				}
				
				Sort.ElementSortByID(listDevice, 0, listDevice.size() - 1); 
	
				elementList.addAll(listDevice);
				ArrayList<Element> listExtendDevice = new ArrayList<Element>();
	
				Iterator<String> extendedDeviceIT = extendedDeviceConfig.keySet().iterator();
				
				while(extendedDeviceIT.hasNext())
				{
					ExtendedDevice extendedDevice = extendedDeviceConfig.get(extendedDeviceIT.next());
					
					listExtendDevice.add(extendedDevice);
					
				}
				
				Sort.ElementSortByID(listExtendDevice, 0, listExtendDevice.size() - 1); 
	
				elementList.addAll(listExtendDevice);
				
				ArrayList<Element> listPOS = new ArrayList<Element>();
				
				Iterator<String> posIT = POSConfig.keySet().iterator();
				
				while(posIT.hasNext())
				{
					POS pos = POSConfig.get(posIT.next());
					
					listPOS.add(pos);
					
				}
				
				Sort.ElementSortByID(listPOS, 0, listPOS.size() - 1); 
	
				elementList.addAll(listPOS);
				
				
			}
		}
		else if(type == Type.Source)
		{
			// The source must exist, since getChildList is called on the lookup result.
			Source ss = getSource(id);
			ArrayList<Child> list = ss.getChildList();
			
			for(int i = 0; i < list.size(); ++i)
				elementList.add(list.get(i).getElement());
		}
		else if(type == Type.View)
		{
			// Likewise the view must exist for this ID.
			View vv = getView(id);
			ArrayList<Child> list = vv.getChildList();
			
			for(int i = 0; i < list.size(); ++i)
				elementList.add(list.get(i).getElement());
		}
		else if(type == Type.Device || type == Type.VideoServer)
		{
			if(id != null)
			{
				elementList.add(deviceConfig.get(id));
			}
			else
			{
				// With no ID the device stored under key "0" is used; if that key is absent a null
				// element is added to the list.
				elementList.add(deviceConfig.get("0"));
			}
		}
		else if(type == Type.Door || type == Type.NetworkDIO)
		{
			elementList.add(extendedDeviceConfig.get(id));
		}
		else if(type == Type.POS)
		{
			elementList.add(getPOSConfig().get(id));
		}		
	}
	
	/**
	 * Item selection: for DI, DO or Reader it adds item id2 of extended device id; any other type
	 * leaves an empty list.
	 */
	public void setDevicesList(Type type, String id, String id2) 
	{
		if(searchResultPerferences != null)
			searchResultPerferences.hasResult = false;
		
		elementList = new ArrayList<Element>();
		
		if(type == Type.DI || type == Type.DO || type == Type.Reader)
		{
			// The extended device must exist, since getItem is called on the lookup result.
			ExtendedDevice e = extendedDeviceConfig.get(id);
			Item item = e.getItem(id2);
			elementList.add(item);
		}
	}
	
	public void setDevicesList(CloudGroup group)
	{
		// Uses the group's own list as the element list and, unlike the other overloads, does not
		// reset the search result flag.
		elementList = group.getDeviceList();
	}
	
	/**
	 * Returns the cached menu. It is built only when device data or maps exist; otherwise the
	 * result stays null and the check repeats on the next call.
	 */
	public ArrayList<UserDefinedItem> getUserDefinedList(Context context)
	{
		if(userDefinedList == null)
		{
			if(hasDeviceData() || (mapConfig != null && mapConfig.size() > 0))
			{
				setUserDefinedList(context);
			}
		}
		
		return userDefinedList;
	}
	
	
	/**
	 * Builds the menu in section order: sources (CMS/BKS only), views, devices, doors, readers,
	 * NetworkDIO devices, DI, DO, POS, with an All entry put in front when device data exists.
	 * Each section is sorted on its own before the sections are joined.
	 */
	private void setUserDefinedList(Context context)
	{
		userDefinedList = new ArrayList<UserDefinedItem>();
		
		int firstDeviceIndex = 0;
		
		// Sources get their own sort routine and are placed first.
		if(productInfo.getProduct() == ProductInfo.ServerType.CMS ||
				productInfo.getProduct() == ProductInfo.ServerType.BKS)
		{
			Iterator<String> iterSource = sourceConfig.keySet().iterator();
			
			while(iterSource.hasNext())
			{
				String key = iterSource.next();
				
				UserDefinedItem item = new UserDefinedItem();
				item.setType(Type.Source);
				item.setId(key);
				item.setName(sourceConfig.get(key).getName());
				userDefinedList.add(item);
			}
			
			Sort.UserDefinedItemSort_CMS(userDefinedList, firstDeviceIndex, userDefinedList.size() - 1);
		}
		
		// Marks where the view section starts so the view sort below leaves the sources in place.
		firstDeviceIndex = userDefinedList.size();
		
		// views without children are removed after the list is built
		ArrayList<String> hiddenList = new ArrayList<String>();
		
		if(views != null)
		{
			Iterator<String> viewIterator = views.keySet().iterator();
			
			while(viewIterator.hasNext())
			{		
				String key = viewIterator.next();
				
				ArrayList<Child> list = views.get(key).getChildList();
				
				// Views without children are not listed and are deleted from the views map after
				// the loop.
				if(list == null || list.size() == 0)
					hiddenList.add(key);
				else
				{
					UserDefinedItem item = new UserDefinedItem();
					item.setType(Type.View);
					item.setId(key);
					item.setName(views.get(key).getName());
					item.setViewType(views.get(key).getType());
					userDefinedList.add(item);
				}
				
				// Sorts only the view section, from firstDeviceIndex to the end.
				Sort.UserDefinedItemSort(userDefinedList, firstDeviceIndex, userDefinedList.size() - 1);
			}
		}
		
		
		
		if(deviceConfig != null)
		{
			Iterator<String> deviceIT = deviceConfig.keySet().iterator();
			
			// Devices are staged separately and appended after all sections are built, so the view
			// sort never touches them.
			userDefinedListTmp = new ArrayList<UserDefinedItem>();
			
			while(deviceIT.hasNext())
			{
				String key = deviceIT.next();
				
				UserDefinedItem item = new UserDefinedItem();
				item.setType(Type.Device);
				item.setId(key);
				item.setName(deviceConfig.get(key).getName());
				item.setElement(deviceConfig.get(key));
				
				userDefinedListTmp.add(item);
			}
			
			Sort.UserDefinedItemSort(userDefinedListTmp, 0, userDefinedListTmp.size() - 1);
		}
		
		
		if(extendedDeviceConfig != null)
		{
			Iterator<String> iterator = extendedDeviceConfig.keySet().iterator();
			userDefinedListExtendNetWork = new ArrayList<UserDefinedItem>();
			userDefinedListExtendDoor = new ArrayList<UserDefinedItem>();
			
			while(iterator.hasNext())
			{
				String key = iterator.next();
				
				UserDefinedItem item = new UserDefinedItem();
				// The type is the enum name; only NetworkDIO and Door devices are kept, and other
				// extended types fall through to default and are skipped.
				item.setType(extendedDeviceConfig.get(key).getExtendedDeviceType().name());
				item.setId(key);
				item.setName(extendedDeviceConfig.get(key).getName());
				item.setElement(extendedDeviceConfig.get(key));
				
				switch(extendedDeviceConfig.get(key).getExtendedDeviceType())
				{
					case NetworkDIO:
						userDefinedListExtendNetWork.add(item);
						
						break;
					case Door:
						userDefinedListExtendDoor.add(item);
						
						break;
					default:
						break;
				}
				
			}
			
			Sort.UserDefinedItemSort(userDefinedListExtendNetWork, 0, userDefinedListExtendNetWork.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListExtendDoor, 0, userDefinedListExtendDoor.size() - 1);
			
		}
		// getPOSConfig creates the map when it is null, so this branch always runs and the POS
		// staging list is always rebuilt.
		if(getPOSConfig() != null)
		{
			Iterator<String> iterator = POSConfig.keySet().iterator();
			userDefinedListPosTmp = new ArrayList<UserDefinedItem>();
			
			
			while(iterator.hasNext())
			{
				String key = iterator.next();
				
				UserDefinedItem item = new UserDefinedItem();
				Log.e("jordan", "POSConfig:"+POSConfig.get(key).getName());
				item.setType(Type.POS);
				item.setId(key);
				item.setName(POSConfig.get(key).getName());
				item.setElement(POSConfig.get(key));
				
				userDefinedListPosTmp.add(item);
			}
			
			Sort.UserDefinedItemSort(userDefinedListPosTmp, 0, userDefinedListPosTmp.size() - 1);
		}
		
		
		if(extendedDeviceConfig != null)
		{
			Iterator<String> iterator = extendedDeviceConfig.keySet().iterator();
			userDefinedListItemDI = new ArrayList<UserDefinedItem>();
			userDefinedListItemDO = new ArrayList<UserDefinedItem>();
			userDefinedListItemReader = new ArrayList<UserDefinedItem>();
			
			
						
			while(iterator.hasNext())
			{
				String key = iterator.next();
				
				// Every item of every extended device is visited and routed by item type into the
				// DI, DO or Reader lists.
				ArrayList<Item> itemList = extendedDeviceConfig.get(key).getItems();
				
				for(Item ii : itemList)
				{
					UserDefinedItem item = new UserDefinedItem();
					item.setType(ii.getItemType().name());
					item.setId(ii.getId());
					item.setName(ii.getName());
					item.setElement(ii);
					
					switch(ii.getItemType())
					{
						case DI:
							// An item already present, as judged by UserDefinedItem.equals, is not
							// added again.
							if(!userDefinedListItemDI.contains(item))
								userDefinedListItemDI.add(item);
							
							break;
						case DO:
							if(!userDefinedListItemDO.contains(item))
								userDefinedListItemDO.add(item);
							
							break;
						case Reader:
							if(!userDefinedListItemReader.contains(item))
								userDefinedListItemReader.add(item);
							
							break;
						default:
							break;
					}
				}
			}
			
			Sort.UserDefinedItemSort(userDefinedListItemDI, 0, userDefinedListItemDI.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListItemDO, 0, userDefinedListItemDO.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListItemReader, 0, userDefinedListItemReader.size() - 1);
		}
		
		
		// Removal waits until after the view iteration because removing from a HashMap while
		// iterating its key set throws ConcurrentModificationException. It also changes the shared
		// views map, so hasViews and getView no longer see childless views.
		for(int i = 0; i < hiddenList.size(); ++i)
			views.remove(hiddenList.get(i));
		
		// Joins the staged sections in display order after the sources and views already in the
		// list.
		userDefinedList.addAll(userDefinedListTmp);
		userDefinedList.addAll(userDefinedListExtendDoor);
		userDefinedList.addAll(userDefinedListItemReader);
		userDefinedList.addAll(userDefinedListExtendNetWork);
		userDefinedList.addAll(userDefinedListItemDI);
		userDefinedList.addAll(userDefinedListItemDO);	
		userDefinedList.addAll(userDefinedListPosTmp);		
		
		if(hasDeviceData())
		{
			// A CMS server with no sources gets no All entry, even when device data exists.
			if(getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
			{
				if(getProductInfo().getProduct() == ProductInfo.ServerType.CMS &&
						(sourceConfig == null || sourceConfig.size() <= 0))
				{
					return;
				}
			}
			
			// The All entry uses ID "0" and is put at index 0, ahead of the sources.
			UserDefinedItem item = new UserDefinedItem();
			item.setType(Type.All);
			item.setId("0");

			// The label comes from a string resource, so it needs a valid Context; the view type
			// is set to "Public".
			item.setName(context.getString(R.string.AllcameraSectionStr));
			item.setViewType("Public");
			
			userDefinedList.add(0, item);
		}
	}
	
	public HashMap<String, ScreenInList> getScreenInList()
	{
		return screenInList;
	}
	
	public void setScreenInList(HashMap<String, ScreenInList> list)
	{
		screenInList = list;
	}
	
	public TreeMap<String, TvWall> getTvWallList()
	{
		return tvWallList;
	}
	
	public void setTvWallList(TreeMap<String, TvWall> list)
	{
		tvWallList = list;
	}
	
	public PlaybackParameter getPlaybackParameter()
	{
		return playbackParameter;
	}
	
	public boolean[] getSiteFilter()
	{
		// Returns the stored array itself, so callers that change it change the shared filter.
		return isSiteFilterEnable;
	}
	
	public void setSiteFilter(boolean[] valueFilter)
	{
		isSiteFilterEnable = valueFilter;
	}
	
	public boolean[] getBaiduSiteFilter()
	{
		return baidu_isSiteFilterEnable;
	}
	
	public void setBaiduSiteFilter(boolean[] valueFilter)
	{
		baidu_isSiteFilterEnable = valueFilter;
	}
	
	public ArrayList<CloudProject> getCloudProjectList()
	{
		return projectList;
	}

	public void setCloudProjectList(ArrayList<CloudProject> list)
	{
		projectList = list;
	}
	
	public ArrayList<CloudGroup> getCloudGroupList()
	{
		return groupList;
	}

	public void setCloudGroupList(ArrayList<CloudGroup> list)
	{
		groupList = list;
	}
	
	public ArrayList<Preset> getMapPresetList()
	{
		return mapPresetList;
	}

	public void setMapPresetList(ArrayList<Preset> mappresetList)
	{
		this.mapPresetList = mappresetList;
	}
	
	public void setMobileLocation(GPSAttribute latlng)
	{
		// Writes under locationLock, matching the locked read in getMobileLocation.
		synchronized(locationLock)
		{
			mobileLatLng = latlng;
		}
	}
	
	public GPSAttribute getMobileLocation()
	{
		synchronized(locationLock)
		{
			// With no location set, a placeholder with GPS disabled and coordinates "0","0" is
			// created and stored, so later calls return that same object until setMobileLocation
			// replaces it.
			if(mobileLatLng == null)
			{
				mobileLatLng = new GPSAttribute();
				mobileLatLng.setGPSEnable(false);
				mobileLatLng.setLatitude("0");
				mobileLatLng.setLongitude("0");
			}
			
			return mobileLatLng;
		}
	}
	
	public void setPTZSpeed(int speed)
	{
		PTZSpeedIndex = speed;
	}
	
	public int getPTZSpeed()
	{
		return PTZSpeedIndex;
	}
	
	public void setAPIKey(String apikey) {
		this.APIKey = apikey;
	}
	
	public String getAPIKey() {
		return APIKey;
	}
	
	/* Builds the map marker settings and groups of elements sharing the same GPS position */
	@SuppressWarnings("unchecked")
	public void setMapOnView(DeviceHasGPSDBHelper deviceHasGPSDB)
	{
		// Rebuilds both the marker map and the coordinate groups from scratch on each call.
		Iterator it;
		mapOnViewConfig = new HashMap<String, GoogleMap>(); 
		sameGPSGroup = new HashMap<LatLng, ArrayList<String>>();
		
		// The table is truncated and recreated, so the database holds only the rows written by
		// this run.
		deviceHasGPSDB.truncateTable();
		deviceHasGPSDB.createTable();
		
		ArrayList<Element> devicelist = new ArrayList<Element>();
		Iterator<String> tempIT;
		
		devicelist.clear();
		
		String key = null;		
		tempIT = deviceConfig.keySet().iterator();
		
		//Device
		it = deviceConfig.keySet().iterator();
		
		while (it.hasNext()) 
		{
			Device device = deviceConfig.get(it.next());
			
			devicelist.add(device);
		}
		
		Sort.ElementSortByID(devicelist, 0, devicelist.size() - 1); 
		
		for(int i = 0; i < devicelist.size(); i++)
		{
			Device d = (Device) devicelist.get(i);
			
			// Marker keys are the struct type's string form, a space and the element ID, so a
			// device and a POS with the same ID still get distinct keys.
			key = Element.StructType.Device + " " + d.getId();
			
			deviceHasGPSDB.addDataToTable(d, key);
			
			GoogleMap map = new GoogleMap();
			map.setElement(d);
			map.setKey(key);
			map.setLive(d.getDevicePermission().getLive());
			map.setPlayback(d.getDevicePermission().getPlayback());
			map.setIsGPSEnable(d.getGPSEnable());
			
			// Mobile units get no info window and a GPS-enabled marker, but grouping below still
			// uses the device's own getGPSEnable value.
			if(d.getUnitType().equals("Mobile"))
			{	
				map.setHasInfoWindow(false);
				map.setIsGPSEnable(true);
			}			
			
			mapOnViewConfig.put(key, map);
			
			// Only elements with GPS enabled and both coordinates present are grouped; the
			// coordinates are parsed with Double.valueOf, which throws NumberFormatException on
			// text that is not a number.
			if(d.getGPSEnable() && d.getLatitude() != null && d.getLongitude() != null)
			{
				LatLng latlng = new LatLng(Double.valueOf(d.getLatitude()).doubleValue(), Double.valueOf(d.getLongitude()).doubleValue());
				
				// Get-or-create then put back. Example: devices 1 and 2 both at the same parsed
				// position end up in one list holding both keys, device 1 first because the list
				// was sorted by ID.
				ArrayList<String> list = sameGPSGroup.get(latlng);
				
				if(list == null)
					list = new ArrayList<String>();
				
				list.add(key);
				
				sameGPSGroup.put(latlng, list);	
			}
		}
		
		//Extended Device
		devicelist.clear();
		
		// The extended-device map must be non-null here, as must POSConfig below; init creates
		// both.
		it = extendedDeviceConfig.keySet().iterator();
		
		while(it.hasNext())
			devicelist.add(extendedDeviceConfig.get(it.next()));
		
		Sort.ElementSortByID(devicelist, 0, devicelist.size() - 1); 
		
		for(int i = 0; i < devicelist.size(); ++i)
		{
			ExtendedDevice e = (ExtendedDevice) devicelist.get(i);
			key = Element.StructType.ExtendedDevice + " " + e.getId();
			
			deviceHasGPSDB.addDataToTable(e, key);
			
			GoogleMap map = new GoogleMap();
			map.setElement(e);
			map.setKey(key);
			map.setLive(e.getExtendedDevicePermission().Live);
			map.setPlayback(e.getExtendedDevicePermission().Playback);
			map.setIsGPSEnable(e.getGPSEnable());
				
			mapOnViewConfig.put(key, map);
			
			if(e.getGPSEnable() && e.getLatitude() != null && e.getLongitude() != null)
			{
				LatLng latlng = new LatLng(Double.valueOf(e.getLatitude()).doubleValue(), Double.valueOf(e.getLongitude()).doubleValue());
				
				ArrayList<String> list = sameGPSGroup.get(latlng);
				
				if(list == null)
					list = new ArrayList<String>();
				
				list.add(key);
				
				sameGPSGroup.put(latlng, list);	
			}
			
			// Items share the parent's live and playback permission and get keys holding both IDs,
			// e.g. the Item type string, then extended device ID 3 and item ID 7, separated by
			// spaces.
			if(e.getItems().size() > 0)
			{
				for(int j = 0; j < e.getItems().size(); ++j)
				{
					Item item = e.getItems().get(j);
					key = Element.StructType.Item + " " + e.getId() + " " + item.getId();
					deviceHasGPSDB.addDataToTable(item, key);
					
					map = new GoogleMap();
					map.setElement(item);
					map.setKey(key);
					map.setLive(e.getExtendedDevicePermission().Live);
					map.setPlayback(e.getExtendedDevicePermission().Playback);
					map.setIsGPSEnable(item.getGPSEnable());
					
					// DI and DO markers have no info window; Reader and other item markers keep
					// the default.
					if(item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
						map.setHasInfoWindow(false);
					
					mapOnViewConfig.put(key, map);
					
					if(item.getGPSEnable() && item.getLatitude() != null && item.getLongitude() != null)
					{
						LatLng latlng = new LatLng(Double.valueOf(item.getLatitude()).doubleValue(), Double.valueOf(item.getLongitude()).doubleValue());
						
						ArrayList<String> list = sameGPSGroup.get(latlng);
						
						if(list == null)
							list = new ArrayList<String>();
						
						list.add(key);
						
						sameGPSGroup.put(latlng, list);	
					}
				}
			}
		}
		
		//POS
		devicelist.clear();
		it = POSConfig.keySet().iterator();
		
		while (it.hasNext()) 
		{
			POS device = POSConfig.get(it.next());
			
			devicelist.add(device);
		}
		
		Sort.ElementSortByID(devicelist, 0, devicelist.size() - 1); 
		
		for(int i = 0; i < devicelist.size(); i++)
		{
			POS d = (POS) devicelist.get(i);
			
			key = Element.StructType.POS + " " + d.getId();
			
			deviceHasGPSDB.addDataToTable(d, key);
			GoogleMap map = new GoogleMap();
			map.setElement(d);
			map.setKey(key);
			map.setLive(d.getPOSPermission().Live);
			map.setPlayback(d.getPOSPermission().Playback);
			map.setIsGPSEnable(d.getGPSEnable());
			
						
			mapOnViewConfig.put(key, map);
			
			if(d.getGPSEnable() && d.getLatitude() != null && d.getLongitude() != null)
			{
				LatLng latlng = new LatLng(Double.valueOf(d.getLatitude()).doubleValue(), Double.valueOf(d.getLongitude()).doubleValue());
				
				ArrayList<String> list = sameGPSGroup.get(latlng);
				
				if(list == null)
					list = new ArrayList<String>();
				
				list.add(key);
				
				sameGPSGroup.put(latlng, list);	
			}
		}
		//View
		if(hasViews())
		{
			// Views and sources carry no permission of their own, so their markers take live and
			// playback from the server permission, which must be set; a value of 1 means
			// permitted.
			devicelist.clear();
			it = views.keySet().iterator();
			
			while (it.hasNext()) 
			{
				View device = views.get(it.next());
				
				devicelist.add(device);
			}
			
			Sort.ElementSortByID(devicelist, 0, devicelist.size() - 1); 
			
			for(int i = 0; i < devicelist.size(); i++)
			{
				View d = (View) devicelist.get(i);
				
				key = Element.StructType.View + " " + d.getId();
				
				deviceHasGPSDB.addDataToTable(d, key);
				GoogleMap map = new GoogleMap();
				map.setElement(d);
				map.setKey(key);
				map.setLive(serverPermission.PermitLive == 1 ? true : false);
				map.setPlayback(serverPermission.PermitPlayback == 1 ? true : false);
				map.setIsGPSEnable(d.getGPSEnable());
									
				mapOnViewConfig.put(key, map);
				
				if(d.getGPSEnable() && d.getLatitude() != null && d.getLongitude() != null)
				{
					LatLng latlng = new LatLng(Double.valueOf(d.getLatitude()).doubleValue(), Double.valueOf(d.getLongitude()).doubleValue());
					
					ArrayList<String> list = sameGPSGroup.get(latlng);
					
					if(list == null)
						list = new ArrayList<String>();
					
					list.add(key);
					
					sameGPSGroup.put(latlng, list);	
				}
			}
		}
		
		//Source
		if(hashSource())
		{
			devicelist.clear();
			it = sourceConfig.keySet().iterator();
			
			while (it.hasNext()) 
			{
				Source device = sourceConfig.get(it.next());
				
				devicelist.add(device);
			}
			
			Sort.ElementSortByID(devicelist, 0, devicelist.size() - 1); 
			
			for(int i = 0; i < devicelist.size(); i++)
			{
				Source d = (Source) devicelist.get(i);
				
				key = Element.StructType.Source + " " + d.getId();
				
				deviceHasGPSDB.addDataToTable(d, key);
				GoogleMap map = new GoogleMap();
				map.setElement(d);
				map.setKey(key);
				map.setLive(serverPermission.PermitLive == 1 ? true : false);
				map.setPlayback(serverPermission.PermitPlayback == 1 ? true : false);
				map.setIsGPSEnable(d.getGPSEnable());
									
				mapOnViewConfig.put(key, map);
				
				if(d.getGPSEnable() && d.getLatitude() != null && d.getLongitude() != null)
				{
					LatLng latlng = new LatLng(Double.valueOf(d.getLatitude()).doubleValue(), Double.valueOf(d.getLongitude()).doubleValue());
					
					ArrayList<String> list = sameGPSGroup.get(latlng);
					
					if(list == null)
						list = new ArrayList<String>();
					
					list.add(key);
					
					sameGPSGroup.put(latlng, list);	
				}
			}
		}
	}
	
	public HashMap<String, GoogleMap> getMapOnViewConfig()
	{
		return mapOnViewConfig;
	}
	
	public ArrayList<String> getSameGPSList(LatLng latlng)
	{
		// Null before setMapOnView has run, and also when no element sits at exactly these
		// coordinates.
		if(sameGPSGroup == null)
			return null;
		
		return sameGPSGroup.get(latlng);
	}
	
	/**
	 * Replaces any list already stored for the coordinates rather than merging into it.
	 */
	public void putSameGPSList(LatLng latlng, ArrayList<String> tempList)
	{
		if(sameGPSGroup == null)
			sameGPSGroup = new HashMap<LatLng, ArrayList<String>>();
		
		sameGPSGroup.put(latlng, tempList);
	}
	
	public void putDeviceIdToID(String id, String deviceId) {
		
		if(DeviceIdToID == null)
			DeviceIdToID = new HashMap<String, String>();
		
		DeviceIdToID.put(id, deviceId);
	}
	
	public String getDeviceIdToID(String id) {
		
		if(DeviceIdToID != null)
		{
			return  DeviceIdToID.get(id);
		}
		else
		{
			return null;
		}
	}
	
	public void putUIDList(String UID, String id) {
		
		if(UIDList == null)
			UIDList = new HashMap<String, String>();
		
		UIDList.put(UID, id);
	}
	
	/**
	 * Returns an empty string rather than null when there is no table or no entry.
	 */
	public String UIDtoID(String UID) {
		
		if(UIDList != null)
		{
			String mUID = UIDList.get(UID);
			
			if(mUID != null)
			{
				return mUID;
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}
	
	public void setGoogleRouteColor(String color) {
		
		routeColor = color;
	}
	
	public String getRouteColor()
	{
		// A default color is stored on first read when none was set.
		if(routeColor == null)
		  routeColor = "#00FFFF";
		
		return routeColor;
	}
	
	/*------TV Wall------*/
	public void setTVWallData(Element e, DisplayMode mode)
	{
		TVWallTarget = e;
		TVWallDisplayMode = mode;
	}
	
	public Element getTVWallTarget()
	{
		return TVWallTarget;
	}
	
	public DisplayMode getTVWallDisplayMode()
	{
		return TVWallDisplayMode;
	}
	
	/*------ Single Channel Setting List ------*/
	public void setSingleChannelSettingList(ArrayList<SingleChannelSetting> list)
	{
		singleChannelSettingList = list;
	}
	
	/**
	 * Never returns null: a missing list is created and stored first.
	 */
	public ArrayList<SingleChannelSetting> getSingleChannelSettingList()
	{
		if(singleChannelSettingList == null)
			singleChannelSettingList = new ArrayList<SingleChannelSetting>();
		
		return singleChannelSettingList;
	}
	
	public void putSingleChannelSettingHashMap(String key, ArrayList<SingleChannelSetting> list)
	{
		if(singleChannelSettingHashMap == null)
			singleChannelSettingHashMap = new HashMap<String, ArrayList<SingleChannelSetting>>();
		
		singleChannelSettingHashMap.put(key, list);
	}
	
	/**
	 * Null when no map exists or the key was never put.
	 */
	public ArrayList<SingleChannelSetting> getSingleChannelSettingHashMap(String key)
	{
		if(singleChannelSettingHashMap == null)
			return null;
		else
			return singleChannelSettingHashMap.get(key);
	}
	
	public void setSingleChannelSettingHashMapIsNull()
	{
		singleChannelSettingHashMap = null;
	}
	
	/**
	 * Replaces the route already stored under the same location name.
	 */
	public void addTOGPSModificationList(String locationName, ArrayList<String> route)
	{
		if(GPSModificationList == null)
			GPSModificationList = new HashMap<String, ArrayList<String>>();
		
		GPSModificationList.put(locationName, route);
	}
	
	public HashMap<String, ArrayList<String>> getGPSModificationList()
	{
		return GPSModificationList;
	}
	
	public void setUserExtAddress(String name)
	{
		userExtAddress = name;
	}
	
	public String getUserExtAddress()
	{
		return userExtAddress;
	}
	
	/**
	 * The map is created on first put; a later put for the same device overwrites the earlier
	 * value.
	 */
	public void putAccessCommandIsOld(String device, String Address) {
		if(AccessCommandIsOld == null)
			AccessCommandIsOld = new HashMap<String, String>();
		AccessCommandIsOld.put(device, Address);
	}
	
	public String getAccessCommandIsOld(String device) {
		if(AccessCommandIsOld == null)
			return null;
		else
			return AccessCommandIsOld.get(device);
	}
	
	public void putBookMarkData(String ID, String password) 
	{
		if(bookMarkData == null)
		{
			bookMarkData = new HashMap<String, String>();
		}	
		
		bookMarkData.put(ID, password);
	}
	
	public String getBookMarkData(String id)
	{
		if(bookMarkData == null)
			return null;
		else
			return bookMarkData.get(id);
	}
	
	/**
	 * Clearing and nulling makes getBookMarkData return null until the next put.
	 */
	public void clearnBookMarkData()
	{
		if(bookMarkData != null)
		{
			bookMarkData.clear();
			bookMarkData = null;
		}
	}
	
	/**
	 * Stores a copy, so later changes to the caller's array do not reach the stored filter; the
	 * array given must not be null, and the getter returns the stored copy itself.
	 */
	public void setExtendedItemFilterData(boolean Customize[])
	{
		if(ExtendedItemFilterData == null)
			ExtendedItemFilterData = new boolean[Customize.length];
		
		ExtendedItemFilterData = Arrays.copyOf(Customize, Customize.length);
	}
	
	public boolean[] getExtendedItemFilterData()
	{
		return ExtendedItemFilterData;
	}
	
	/**
	 * Same copy-on-set rule as the item filter above.
	 */
	public void setExtendedFilterData(boolean Customize[])
	{
		if(ExtendedFilterData == null)
			ExtendedFilterData = new boolean[Customize.length];
		
		ExtendedFilterData = Arrays.copyOf(Customize, Customize.length);
	}
	
	public void clearnExtendedFilterData()
	{
		ExtendedFilterData = null;
	}
	
	public  boolean[] getExtendedFilterData()
	{
		return ExtendedFilterData;
	}
	
	/**
	 * Same copy-on-set rule; clearnTimetrackFilter later resets it to null.
	 */
	public void setTimetrackFilter(boolean Customize[])
	{
		if(timetrackFilter == null)
			timetrackFilter = new boolean[Customize.length];
		timetrackFilter = Arrays.copyOf(Customize, Customize.length);
	}
	
	public void clearnTimetrackFilter()
	{
		timetrackFilter = null;
	}
	
	public boolean[] getTimetrackFilter()
	{
		return timetrackFilter;
	}
	
	public void setIsFilterOPEN(boolean isOPEN)
	{
		isFilterOPEN = isOPEN;
	}
	
	public boolean getIsFilterOPEN()
	{
		return isFilterOPEN;
	}
	
	public void setFilterType(String type)
	{
		filterType = type;
	}
	public String getFilterTyp()
	{
		return filterType;
	}
	
	/*---Item Filter---*/
	public void setItemFilter(String key, boolean enable)
	{
		if(isItemsFilterEnable == null)
			isItemsFilterEnable = new HashMap<String, Boolean>();
		
		isItemsFilterEnable.put(key, enable);
	}
	
	public HashMap<String, Boolean> getItemsFilterEnable()
	{
		return isItemsFilterEnable;
	}
	
	/**
	 * After this, getItemsFilterEnable returns null until setItemFilter runs again.
	 */
	public void cleanItemsFilterEnable()
	{
		if(isItemsFilterEnable != null)
		{
			isItemsFilterEnable.clear();
			isItemsFilterEnable = null;
		}
	}
	
	public void setShowPermissionInfo(String tostName)
	{
		permissionTostName = tostName;
	}
	public String getShowPermission()
	{
		return permissionTostName;
	}
	
	/**
	 * Selection kinds used by setDevicesList and the menu entries; DI, DO and Reader are handled
	 * only by the item overload of setDevicesList.
	 */
	public static enum Type
	{
		All, Source, View, Device, VideoServer, NetworkDIO, Door, POS, DI, DO, Reader
	}
}
