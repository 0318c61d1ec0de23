/*
 * Shows one sub-item of an extended device in a one-page pager, in live or playback mode and in
 * event or camera display mode, and routes toolbar, global-menu, search, TV-wall and notification
 * actions for it. State lives mainly in the activity's own intent extras: onPause writes the page,
 * mode, playback times, tool settings and the XML handler, and onResume and getItem read them
 * back, so the view can be rebuilt after rotation or after returning from another screen. The
 * pager calls getItem to build fragments. The first fragment built after isInitFinish is cleared
 * becomes MyHandler's current view and is started at once; later page changes go through
 * onPageSelected, which stops the old view and posts a delayed START_SHOW. Playback-command
 * results (onFinished with an action name) and the TV-wall request result (onFinished with an
 * XmlType) are turned into Message codes and handled on MyHandler, which unlocks the playback UI,
 * flips the play state or opens the TV-wall dialog.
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
import acti.com.util.UIAdjuster;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.LinkedDevice;
import acti.data.struct.NotificationMessage;
import acti.data.struct.PlaybackAction;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SearchType;
import acti.data.struct.SingleChannelSetting;
import acti.data.struct.SitesListData;
import acti.mobile.client.PushVideo;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.detail.view.DetailView.Mode;
import acti.mobile.client.detail.view.DetailView.ToolSettings;
import acti.mobile.client.detail.view.DetailViewContent.ButtonType;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.mobile.client.search.SearchResult;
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

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;

/**
 * Acts as its own click, touch, global-menu, pager-page, playback-lock, HTTP-result and
 * dialog-return listener, so all of these callbacks meet in the fields below.
 */
public class SubItemDetailView extends JActivity implements OnClickListener, GlobalMenuListListener, NotificationSendedListener
, OnActionFinishedListener, OnTouchListener, ViewPagerChangedListener, PlaybackUILockListener, OnHttpGetListener, DialogFragmentReturnListener{

	/**
	 * pager.init receives this activity, whose getCount, getItem and onPageSelected drive the
	 * pages.
	 */
	private TouchableViewPager pager;
	private SlideableToolBar toolBar;
	
	private ImageView back;
	private ImageView menu;
	private ImageView playback;
	private ImageView displayModeSwitch;
	private ImageView sendNotification;
	
	private TextView mainTitle;
	private View blackScreen;
	private View toolbarTip;
	private View popWindowOutsidView;
	private RelativeLayout titleFrame;
	
	/**
	 * Holds each Item of the extended device whose id equals the "Item id" extra; pager page
	 * indexes point into this list, and most code casts its entries to Item.
	 */
	private ArrayList<Element> elementList;
	/**
	 * Each entry has the form "structType,parentId,itemId" and is handed to SearchResult as
	 * "searchExtenedDeviceList".
	 */
	private ArrayList<String> searchEventDeviceList;
	
	private GlobalMenuList mGlobalMenuList; 
	
	/**
	 * Both lists are filled by GlobalMenuFactory in initGlobalItems; the mode decides which one
	 * backs mGlobalMenuList.
	 */
	private ArrayList<GlobalItem> mLiveGlobalItems;
	private ArrayList<GlobalItem> mPlaybackGlobalItems;
	
	/**
	 * Created in onCreate with the no-argument Handler constructor, so its messages run on the
	 * main thread's looper; it also holds the fragment treated as the current view.
	 */
	private MyHandler myHandler;
	/**
	 * Stores a DetailView.Mode ordinal; every use converts it with Mode.getStatus before
	 * comparing.
	 */
	private int modeIndex;
	private SingleDialog singleDialog;
	/**
	 * Index into the single-channel setting list whose display-mode map holds displayMode under
	 * the key "parentId,itemId".
	 */
	private int listIndex;
	
	private DisplayMode displayMode;
	
	/**
	 * Non-null only after onPause saw an orientation change; in that case getItem resumes the
	 * saved streams instead of starting a new show.
	 */
	private ToolSettings toolSettings;
	private SharedPreferences sharedPreferences;
	
	private String sourceId;
	private String viewId;
	private int childIndex;
	/**
	 * Once set by a search result, onPageSelected no longer resets "blueLineTime" to 0.
	 */
	protected boolean backFromSearch;
	
	/**
	 * Set by the mode toggle in onClick, which starts the show itself, so the next onPageSelected
	 * skips its delayed START_SHOW; it is cleared there.
	 */
	private boolean isChange;
	/**
	 * When true, the next onPause stores the current playback time as "evenetTime" instead of -1,
	 * so returning from TV wall or search keeps the track position.
	 */
	private boolean keepCurrentTrackTime;
	
	/**
	 * START_SHOW and CANCEL_LOAGING share the `what` space with UnLockUI through
	 * CreateDialogFragment below, so the values 0 to 6 must stay distinct within that set.
	 */
	private final int START_SHOW = 0;
	private final int CANCEL_LOAGING = 1;
	/**
	 * TV_Wall, Search_Event and Search_Result are activity request codes, a separate space from
	 * the message codes, which is why they reuse 0 to 2.
	 */
	private final int TV_Wall = 0;
	private final int Search_Event = 1;
	private final int Search_Result = 2;
	private final int UnLockUI = 3;
	private final int ChangePlaybackStatus = 4;
	private final int PlaybackSetPlay = 5;
	private final int CreateDialogFragment = 6;
	
	/**
	 * While false, the next getItem call makes its fragment the current view and starts it;
	 * onResume and ChangeDisplayMode clear it before pager.reset.
	 */
	private boolean isInitFinish;
	/**
	 * The playback action recorded by LockUI; onFinished(String, boolean) uses it to decide
	 * whether a finished command should unlock the UI or trigger play.
	 */
	private int playbackAction;
	private boolean lockPlaybackUI;
	/**
	 * Passed through the intent as a Serializable in onPause, so a request still running at pause
	 * is picked up again in onResume and keeps the loading overlay up.
	 */
	private XmlHandler mXmlHandler;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_view_slide);
        UIAdjuster.hideStatusBar(this);
        
		// Without a DataManager instance there is no device data to show, so the activity finishes
		// instead of running initShow.
		if(DataManager.isInstanceNull())
			finish();
		else
			initShow();

        // Must exist before the pager builds its first fragment, since getItem stores that
        // fragment in myHandler.
        myHandler = new MyHandler();
        // For a notification launch, a playback reaction puts the event time into "evenetTime",
        // which getItem uses as the start time when no "extendedDeviceCurrentTime" is set.
        if(DataManager.getInstance().getNotification()){
			final NotificationMessage notificationMsg = DataManager.getInstance().getNotificationMsg();				
			if(notificationMsg.reaction == DetailView.Mode.Playback.ordinal())
				getIntent().putExtra("evenetTime", notificationMsg.eventTime);
			// Posted to the pager, so the dispatcher service is stopped only after the current
			// main-thread work has finished.
			pager.post(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(SubItemDetailView.this, ActivityDispatcher.class);
					stopService(intent);	
				}
			});
		}
	}
	
	/**
	 * Builds elementList from the extended device named by the intent, then binds views, listeners
	 * and the first visibility rules; it runs before myHandler exists.
	 */
	private void initShow(){
		ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(getIntent().getStringExtra("Extended Device id"));
		elementList = new ArrayList<Element>();
		searchEventDeviceList = new ArrayList<String>();
		
	 	listIndex = getIntent().getIntExtra("ListIndex", 0);
	 	String itemId = getIntent().getStringExtra("Item id");
	 	// Each item whose id matches is added. displayMode is read for each match, so the last
	 	// match wins; for parent "5" and item "2" the key is "5,2".
	 	for(int i = 0; i< extendedDevice.getItems().size(); i++)
			{
				Item item = extendedDevice.getItems().get(i);
				if(itemId.equals(item.getId())){
					elementList.add(item);
					searchEventDeviceList.add(item.getStructType() + "," + item.getParent().getId() + "," + item.getId());
					
					displayMode = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getDisplayModeList().get(item.getParent().getId() + "," + item.getId());
				}
					
			}
		
		// The preferences file is named after the package plus " Preferences"; here it holds the
		// per-orientation toolbar-tip flag and "isViewSelect".
		sharedPreferences = getSharedPreferences(getPackageName()+" Preferences", Context.MODE_PRIVATE);
		
		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
		blackScreen = findViewById(R.id.balck_screen);
		pager = (TouchableViewPager)findViewById(R.id.pager);
		back = (ImageView)findViewById(R.id.back);
		menu = (ImageView)findViewById(R.id.global_menu);
		playback = (ImageView)findViewById(R.id.playback);
		toolbarTip = findViewById(R.id.toolbar_tip);
		displayModeSwitch = (ImageView)findViewById(R.id.display_mode_switch);
		mainTitle = (TextView) findViewById(R.id.title);
		sendNotification = (ImageView) findViewById(R.id.send_notification);
		toolBar = (SlideableToolBar) findViewById(R.id.scroller);
		popWindowOutsidView = findViewById(R.id.pop_window_outside_view);
		
		back.setOnClickListener(this);
		menu.setOnClickListener(this);
		playback.setOnClickListener(this);
		toolbarTip.setOnClickListener(this);
		displayModeSwitch.setOnClickListener(this);
		sendNotification.setOnClickListener(this);
		toolBar.setOnTouchListener(this);
		popWindowOutsidView.setOnTouchListener(this);
		
		playbackAction = PlaybackAction.Playback_None;
		lockPlaybackUI = false;
		// The playback tool reports command results and lock requests back to this activity
		// through onFinished(String, boolean) and LockUI/UnLockUI.
		PlaybackTool playbackTool = (PlaybackTool)findViewById(R.id.playback_tool);
		playbackTool.setOnHttpGetListener(this);
		playbackTool.setPlaybackUILockListener(this);
		
		pager.init(getSupportFragmentManager(), this);
		
		singleDialog = new SingleDialog(this);
		
		// The title bar is shown only in portrait; in landscape the whole frame is removed from
		// layout.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			titleFrame.setVisibility(View.VISIBLE);
		}else{
			titleFrame.setVisibility(View.GONE);
		} 
		
		// For Cam and VideoServer products, the playback button follows the playback permission of
		// device "0", and the global menu is always hidden.
		if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cam || DataManager.getInstance().getProductInfo().getProduct() == ServerType.VideoServer){
			if(!DataManager.getInstance().getDevice("0").getDevicePermission().getPlayback())
				playback.setVisibility(View.GONE);
			menu.setVisibility(View.GONE);
		}
			
		// The key is prefixed with the orientation value, so dismissing the tip in one orientation
		// leaves it shown in the other.
		if(sharedPreferences.getBoolean(String.valueOf(orientation) + ":isToolBarTipVisible", true))
			toolbarTip.setVisibility(View.VISIBLE);
		else
			toolbarTip.setVisibility(View.GONE);
		
		// Both start hidden; adjustModeSwitchIcon and adjustSendNotification later decide
		// visibility from the item and its permissions.
		displayModeSwitch.setVisibility(View.GONE);
		sendNotification.setVisibility(View.GONE);
	}
	
	/**
	 * The factory fills both item lists and returns the menu. The list for the current mode is
	 * bound, and an empty list makes the menu button INVISIBLE, which keeps its layout space,
	 * rather than GONE.
	 */
	private void initGlobalItems( int currentIndex){
		mLiveGlobalItems = new ArrayList<GlobalItem>();
		mPlaybackGlobalItems = new ArrayList<GlobalItem>();
		ServerType type = DataManager.getInstance().getProductInfo().getProduct();
		Element element = elementList.get(currentIndex);
		mGlobalMenuList = GlobalMenuFactory.getInstance().createLinkDeviceMenu(this, this, type, 
				 element, mLiveGlobalItems, mPlaybackGlobalItems, displayMode, getIntent().getStringExtra("SourceId"));
		
		if(Mode.getStatus(modeIndex) == Mode.Live){
			mGlobalMenuList.setData(mLiveGlobalItems);
			if(mLiveGlobalItems.size() == 0)
				menu.setVisibility(View.INVISIBLE);
			else
				menu.setVisibility(View.VISIBLE);
		}else
		{
			mGlobalMenuList.setData(mPlaybackGlobalItems);
			if(mPlaybackGlobalItems.size() == 0)
				menu.setVisibility(View.INVISIBLE);
			else
				menu.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The order of these three labels is the order of cases 0, 1 and 2 in the navigation dialog
	 * handler in onItemClick.
	 */
	private String[] getNavigationList(){
		String[] str = {getResources().getString(R.string.SiteMenu_item_Str), 
						getResources().getString(R.string.ViewSelectionMenu_Item_Str),
						getResources().getString(R.string.ChannelPreviewMenu_Item_Str)};
		return str;
	}
	
	/**
	 * Rebuilds the screen from the extras saved by onPause, or from the launch extras on the first
	 * run, then resets the pager so getItem builds and starts a new current view.
	 */
	@Override
    protected void onResume() {
		super.onResume();
        
		// Points the notification handler at this activity so its send results reach the
		// NotificationSendedListener callbacks below.
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);
		
        toolSettings = (ToolSettings) getIntent().getParcelableExtra("ToolSettings");
		modeIndex = getIntent().getIntExtra("Mode Index", Mode.Live.ordinal());
		
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if(mXmlHandler == null)
			mXmlHandler = new XmlHandler();
		
		// Reopens the loading overlay if the restored handler still has a request in flight, and
		// sets this activity as its listener again.
		setLoadingEnable(mXmlHandler.isRunning());
		mXmlHandler.setListener(this);
		
		sourceId = getIntent().getStringExtra("SourceId");
		viewId = getIntent().getStringExtra("ViewId");
		childIndex = getIntent().getIntExtra("ChildIndex", 0);
		
		// Shows the TV-wall error dialog again if it was showing when onPause ran.
		if(getIntent().getBooleanExtra("isShowError", false))
			handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
		
		// The playback button switches to the other mode, so in live mode it shows a playback icon
		// and in playback mode a live icon, enabled by checkLivePlayBackPermission.
		if(Mode.getStatus(modeIndex) == Mode.Live){
			if(checkLivePlayBackPermission(pager.getCurrentItem())){
				playback.setBackgroundResource(R.drawable.playback_enable_2x);
			}else{
				playback.setBackgroundResource(R.drawable.playback_disable_2x);
				playback.setEnabled(false);
			}
			mainTitle.setText(R.string.LiveViewTitleStr);
			JUtil.setTextEllipsizeToEnd(mainTitle);
			adjustSendNotification(0);
				
		}else{
			if(checkLivePlayBackPermission(pager.getCurrentItem())){
				playback.setBackgroundResource(R.drawable.live_enable_2x);
			}else{
				playback.setBackgroundResource(R.drawable.live_disable_2x);
				playback.setEnabled(false);
			}
			mainTitle.setText(R.string.playback);
			JUtil.setTextEllipsizeToEnd(mainTitle);
			sendNotification.setVisibility(View.GONE);
		}
		
		// Cleared before pager.reset so that the first fragment built afterwards becomes the
		// current view and is started in getItem.
		isInitFinish = false;
		int index = getIntent().getIntExtra("Current Page", 0);
		
		adjustModeSwitchIcon();
		
		// The menu is always built for element 0; with one page this is also the current element.
		initGlobalItems(0);
		pager.setCurrentItem(index);
		pager.reset();
	}
	
	/**
	 * Shows the send-notification button only in live mode on a site with SNS. It is enabled only
	 * when the server permission equals 1 and the element is an Item whose parent has the Live
	 * permission.
	 */
	private void adjustSendNotification(int currentIndex){
		if(Mode.getStatus(modeIndex) == Mode.Live && DataManager.getInstance().getSitesListData().bHasSNS){
			sendNotification.setVisibility(View.VISIBLE);
			boolean isEnable = false;
			if(DataManager.getInstance().getServerPermission().PermitSendNotification == 1){
				Element element = elementList.get(currentIndex);
				
				if(element.getStructType() == StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Live)
					isEnable = true;
				sendNotification.setEnabled(isEnable);
			}else
				sendNotification.setEnabled(false);
		}else
			sendNotification.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the permission of the mode the button would switch to: playback permission while
	 * live, live permission while in playback. Non-Item elements always give false.
	 */
	private boolean checkLivePlayBackPermission(int currengIndex){
		Element element = elementList.get(currengIndex);
		boolean result = false;
		if(Mode.getStatus(modeIndex) == Mode.Live){
			result = element.getStructType() == StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Playback;
		}else if(Mode.getStatus(modeIndex) == Mode.Playback){
			result = element.getStructType() == StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Live;
		}
		return result;
	}
	
	/**
	 * Checks the current mode's permission on the first linked device only; false when there are
	 * no linked devices or DataManager does not know that device id.
	 */
	private boolean CheckVideoPermission(int currentIndex){
		Element element = elementList.get(currentIndex);
		boolean result = false;
		if(Mode.getStatus(modeIndex) == Mode.Live){
			if(element.getStructType() == StructType.Item && ((Item)element).getLinkedDevices() != null && ((Item)element).getLinkedDevices().size() > 0){
				Device device = DataManager.getInstance().getDevice(((Item)element).getLinkedDevices().get(0).id);
				if(device != null)
					result = device.getDevicePermission().getLive();
			}
			
		}else if(Mode.getStatus(modeIndex) == Mode.Playback)
			if(element.getStructType() == StructType.Item && ((Item)element).getLinkedDevices() != null && ((Item)element).getLinkedDevices().size() > 0){
				Device device = DataManager.getInstance().getDevice(((Item)element).getLinkedDevices().get(0).id);
				if(device != null)
					result = device.getDevicePermission().getPlayback();
			}
		return result;
	}
 

	/**
	 * Writes the state that onResume and getItem read back into the intent, then stops or pauses
	 * the current view.
	 */
	@Override
	protected void onPause() {
		if(singleDialog.isListShowing())
			singleDialog.dissmissList();
		
		getIntent().putExtra("Current Page", pager.getCurrentItem());
		
		// The handler messages are removed so that a pending START_SHOW or loading timeout cannot
		// fire on a paused activity.
		if(myHandler != null && myHandler.getCurrentView() != null){
			myHandler.removeMessages(START_SHOW);
			myHandler.removeMessages(CANCEL_LOAGING);
			getIntent().putExtra("Mode Index", modeIndex);
			getIntent().putExtra("Playback Current Time", myHandler.getCurrentView().getPlaybackCurrentTime());
			getIntent().putExtra("playbackStreamId", (String) null);
			toolSettings = myHandler.getCurrentView().getToolSettings();
			// On rotation with stream settings available, the tool settings are kept and the view
			// is only paused, so getItem can resume the same streams; in any other case they are
			// cleared and the view is stopped.
			if(orientation != getResources().getConfiguration().orientation && toolSettings != null){
				toolSettings.orientation = orientation;
				getIntent().putExtra("ToolSettings", toolSettings);
				myHandler.getCurrentView().pause(Mode.getStatus(modeIndex));
			}else{
				getIntent().putExtra("ToolSettings", (ToolSettings) null);
				
				// Consumes the flag set before opening TV wall or search, so only that one pause
				// keeps the current track time; other pauses store -1, which getItem treats as
				// unset.
				if(keepCurrentTrackTime){
					keepCurrentTrackTime = false;
					getIntent().putExtra("evenetTime", myHandler.getCurrentView().getPlaybackCurrentTime());
				}else
					getIntent().putExtra("evenetTime", -1);
				getIntent().putExtra("extendedDeviceCurrentTime", -1);
				myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
			}
		}
		
		getIntent().putExtra("ListIndex", listIndex);
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
		super.onPause();
	}

	/**
	 * Runs before onResume, so the extras written here are what onResume and getItem use to
	 * rebuild the view.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == TV_Wall)
			setLoadingEnable(false);
		else if((requestCode == Search_Event || requestCode == Search_Result) && data != null)
		{
			backFromSearch = true;
			String exrendedDeviceId = data.getStringExtra("extendedDeviceId");
			String itemId = data.getStringExtra("itemId");
			// Only a result that carries an extended-device id changes the page and mode.
			if(exrendedDeviceId != null)
			{
				int i;
				for(i = 0; i < elementList.size(); i++)
				{
					if(elementList.get(i).getStructType() == StructType.ExtendedDevice && elementList.get(i).getId().equals(exrendedDeviceId))
						break;
					else if(elementList.get(i).getStructType() == StructType.Item)
						((Item)elementList.get(i)).getParent().getId().equals(exrendedDeviceId);
				}
				// If no element matches the returned id, page 0 is used.
				if(i == elementList.size())
					i = 0;
				getIntent().putExtra("Current Page", i);
				// Without an event time in the result, playback starts 15000 ms, that is 15
				// seconds, before now.
				getIntent().putExtra("evenetTime", data.getLongExtra("evenetTime", System.currentTimeMillis() - 15000));
				getIntent().putExtra("playbackStreamId", data.getStringExtra("playbackStreamId"));
				
				// A search result always reopens the view in playback mode.
				getIntent().putExtra("Mode Index", Mode.Playback.ordinal());
				getIntent().putExtra("blueLineTime", data.getLongExtra("blueLineTime", 0));
				adjustModeSwitchIcon();
				
			}
		}
	}
	/**
	 * Clears the linked-device search results (the table first, then the reference), stops any XML
	 * request, and returns the current playback time to the caller as "evenetTime".
	 */
	@Override
	public void onFinish() {
    	if(!DataManager.isInstanceNull()){
    		if(DataManager.getInstance().getLinkedDeviceSearchResultPerferences() != null){
    			if(DataManager.getInstance().getLinkedDeviceSearchResultPerferences().DBHelper != null)
    				DataManager.getInstance().getLinkedDeviceSearchResultPerferences().DBHelper.truncateTable();
    			DataManager.getInstance().setLinkedDeviceSearchResultPerferences(null);
    		}
    		mXmlHandler.stop();
    		
    		Intent intent = new Intent();
			intent.putExtra("evenetTime", myHandler.getCurrentView().getPlaybackCurrentTime());
			setResult(RESULT_OK, intent);
    	}
    }
	
	/**
	 * The global-menu button toggles the menu; every other button dismisses it first so it does
	 * not stay open over the new state.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.global_menu){
			myHandler.getCurrentView().closePopWindow(ButtonType.Global_Menu);
			if(!mGlobalMenuList.isShow()){
				mGlobalMenuList.show(menu, false);
			}else
				mGlobalMenuList.dismiss();
		}else{
			if(mGlobalMenuList != null)
				mGlobalMenuList.dismiss();
			if(id == R.id.back)
				finish();
			else if(id == R.id.playback){
				// The current view is stopped in the old mode before modeIndex is flipped.
				myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
				if(Mode.getStatus(modeIndex) == Mode.Live){
					mainTitle.setText(R.string.playback);
					JUtil.setTextEllipsizeToEnd(mainTitle);
					modeIndex = Mode.Playback.ordinal();
					if(checkLivePlayBackPermission(pager.getCurrentItem())){
						playback.setBackgroundResource(R.drawable.live_enable_2x);
						playback.setEnabled(true);
					}else{
						playback.setBackgroundResource(R.drawable.live_disable_2x);
						playback.setEnabled(false);
					}
					
					
					mGlobalMenuList.setData(mPlaybackGlobalItems);
					if(mPlaybackGlobalItems.size() == 0)
						menu.setVisibility(View.INVISIBLE);
					else
						menu.setVisibility(View.VISIBLE);
					sendNotification.setVisibility(View.GONE);
				}else{
					mainTitle.setText(R.string.LiveViewTitleStr);
					JUtil.setTextEllipsizeToEnd(mainTitle);
					modeIndex = Mode.Live.ordinal();
					if(checkLivePlayBackPermission(pager.getCurrentItem())){
						playback.setBackgroundResource(R.drawable.playback_enable_2x);
						playback.setEnabled(true);
					}else{
						playback.setBackgroundResource(R.drawable.playback_disable_2x);
						playback.setEnabled(false);
					}

					mGlobalMenuList.setData(mLiveGlobalItems);
					if(mLiveGlobalItems.size() == 0)
						menu.setVisibility(View.INVISIBLE);
					else
						menu.setVisibility(View.VISIBLE);
					adjustSendNotification(0);
				}
				// isChange stops the onPageSelected that follows this reset from posting a second
				// START_SHOW, because the show is started directly below at 15 seconds before now.
				pager.isChangeMode(true);
				isChange = true;
				pager.reset();
				myHandler.getCurrentView().setParameter(null, Mode.getStatus(modeIndex), null);
				myHandler.getCurrentView().startShow(Mode.getStatus(modeIndex), System.currentTimeMillis() - 15000);
				adjustModeSwitchIcon();
			}else if(id == R.id.toolbar_tip){
				// The dismissal is stored per orientation, matching the key read in initShow.
				sharedPreferences.edit().putBoolean(String.valueOf(orientation) + ":isToolBarTipVisible", false).commit();
				toolbarTip.setVisibility(View.GONE);
			}else if(id == R.id.display_mode_switch){
				// Ignored while a playback command holds the UI lock.
				if(!lockPlaybackUI)
					ChangeDisplayMode();
			}else if(id == R.id.send_notification){
				// Each topic, group and user gets a new Filter of its own type before the send
				// dialog opens.
				for(int i = 0; i < NotificationHandler.getInstance().getTopicList().size(); i ++)
					NotificationHandler.getInstance().getTopicList().get(i).setFilter(new Filter(StructType.Topic));
				for(int i = 0; i < NotificationHandler.getInstance().getGroupList().size(); i ++)
					NotificationHandler.getInstance().getGroupList().get(i).setFilter(new Filter(StructType.UserGroup));
				for(int i = 0; i < NotificationHandler.getInstance().getUserList().size(); i ++)
					NotificationHandler.getInstance().getUserList().get(i).setFilter(new Filter(StructType.User));
				
				// The dialog receives the current item's ids and UIDs and those of its parent
				// device, with "ExtendedDevice" as the device type.
				NotificationSendFragmentDialog fragment = new NotificationSendFragmentDialog();
				Bundle bundle = new Bundle();
				Item item = (Item)elementList.get(pager.getCurrentItem());
				bundle.putString("deviceId", item.getParent().getId());
				bundle.putString("deviceUID", item.getParent().getUID());
				bundle.putString("itemId", item.getId());
				bundle.putString("itemUID", item.getUID());
				bundle.putString("deviceType", "ExtendedDevice");
				fragment.setArguments(bundle);
				fragment.show(getFragmentManager().beginTransaction(), "NotificationSendDialog");
			}
		}
		
	}
	
	/**
	 * Toggles between Event and Camera for the item on the saved "Current Page", stores the new
	 * mode in the display-mode map, and rebuilds the page. The switch icon shows the mode it would
	 * switch to next.
	 */
	private void ChangeDisplayMode(){
		if(myHandler.getCurrentView() != null)
			myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));		
		
		// Clearing toolSettings makes getItem start rather than resume, because the new fragment
		// type differs from the one the settings came from.
		toolSettings = null;
		int index = getIntent().getIntExtra("Current Page", 0);
		Item item = (Item)elementList.get(index);
		
		if(item.getLinkedDevices().size() > 0){
			displayModeSwitch.setVisibility(View.VISIBLE);
			if(displayMode == DisplayMode.Event){
				displayMode = DisplayMode.Camera;
				displayModeSwitch.setBackgroundResource(R.drawable.change_event_mode_enable_2x);
			}else if(displayMode == DisplayMode.Camera){
				displayMode = DisplayMode.Event;
				if(CheckVideoPermission(index)){
					displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_enable_2x);
					displayModeSwitch.setEnabled(true);
				}
				else{
					displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_disable_2x);
					displayModeSwitch.setEnabled(false);
				}
			}
		}else
			displayModeSwitch.setVisibility(View.GONE);
		
		DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getDisplayModeList().put(item.getParent().getId() + "," + item.getId(), displayMode);
		
		// A non-zero playback time is carried over, since getItem checks
		// "extendedDeviceCurrentTime" before any other time; for example 1000 starts the new view
		// at 1000, and 0 or no view gives -1.
		if(myHandler.getCurrentView() != null && myHandler.getCurrentView().getPlaybackCurrentTime() != 0)
			getIntent().putExtra("extendedDeviceCurrentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
		else
			getIntent().putExtra("extendedDeviceCurrentTime", -1);
		
		//再次初始化currentview保留時間軸
		isInitFinish = false;
		pager.reset();
		
		// The menu is rebuilt because GlobalMenuFactory receives the new displayMode.
		initGlobalItems(0);
	}
	
	/**
	 * Holds the current DetailViewContent and runs all the message codes on the main thread.
	 */
	private class MyHandler extends Handler{
		private DetailViewContent currentView;
		
		public void setCurrentView(DetailViewContent view){
			currentView = view;
		}
		
		public DetailViewContent getCurrentView(){
			return currentView;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case START_SHOW:
					// Locks on myHandler, the same lock as onPageSelected, so a start cannot run
					// in the middle of a page switch.
					synchronized (myHandler) {
						currentView.startShow(Mode.getStatus(modeIndex), System.currentTimeMillis() - 15000);
					}
					break;
				case CANCEL_LOAGING:
					setLoadingEnable(false);
					handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
					break;
				case UnLockUI:
					UnLockUI();
					break;
				case PlaybackSetPlay:
					myHandler.getCurrentView().playbackTool.play(false);
					break;
				case ChangePlaybackStatus:
					// msg.obj carries a Boolean: true after a Play result, false after a Pause
					// result.
					final boolean isPlay = (Boolean)msg.obj;
					UnLockUI();
					myHandler.getCurrentView().getMonitorFragment().onPlaybackStatusChanged(isPlay);
					break;
				case CreateDialogFragment:
					DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(), FragmentType.TvWallList, msg.getData());
					break;
			}
		}
	}
	
	/**
	 * Sets the switch icon for the saved page. If the view is in Camera mode but the first linked
	 * device lacks video permission, it calls ChangeDisplayMode, which falls back to Event;
	 * ChangeDisplayMode does not call back here, so there is no loop.
	 */
	private void adjustModeSwitchIcon(){
		int index = getIntent().getIntExtra("Current Page", 0);
		Item item = (Item)elementList.get(index);
		
		if(item.getLinkedDevices().size() > 0){
			if(displayMode == DisplayMode.Camera && !CheckVideoPermission(index))
				ChangeDisplayMode();
			else{
				displayModeSwitch.setVisibility(View.VISIBLE);
				if(displayMode == DisplayMode.Event){
					if(CheckVideoPermission(index)){
						displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_enable_2x);
						displayModeSwitch.setEnabled(true);
					}else{
						displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_disable_2x);
						displayModeSwitch.setEnabled(false);
					}
				}else{
					displayModeSwitch.setBackgroundResource(R.drawable.change_event_mode_enable_2x);
					displayModeSwitch.setEnabled(true);
				}
			}
		}else
			displayModeSwitch.setVisibility(View.GONE);
	}
	
	@Override
	public void onItemClick(int id) {
		// The dialog's "which" follows getNavigationList. Each case sends DetailView a "mapPage"
		// value and finishes the activities above the target screen.
		if(id == GlobalMenuFactory.Navigation_Menu){
			final Intent intent = new Intent(SubItemDetailView.this, ViewSelectionActivity.class);
			myHandler.getCurrentView().closePopWindow(ButtonType.NavigationMenu);
			singleDialog.showListDialog(R.string.ListMenuAlertDialogTitle, getNavigationList(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch(which){
					case 0:
						DialogFragmentManager.needChangePage = 1;
						AppManager.sendMessage(DetailView.class, "mapPage", "1");
						AppManager.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(SubItemDetailView.class);
						AppManager.finishActivity(DetailView.class);
	    				AppManager.finishActivity(Overview.class);
	    				AppManager.finishActivity(ViewSelectionActivity.class);
						break;
					case 1:
						DialogFragmentManager.needChangePage = 2;
						AppManager.sendMessage(DetailView.class, "mapPage", "2");
						AppManager.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(SubItemDetailView.class);
						AppManager.finishActivity(DetailView.class);
	    				AppManager.finishActivity(Overview.class);
	    				// Only when launched with "addViewSelect" equal to 1 and "isViewSelect"
	    				// not set is ViewSelectionActivity restarted, with "changeGoogleMapView"
	    				// set to -1.
	    				if(getIntent().getIntExtra("addViewSelect", 0) == 1){
	    					if(!sharedPreferences.getBoolean("isViewSelect", false)){
	    						AppManager.finishActivity(ViewSelectionActivity.class);
	    						Bundle bundle = new Bundle();
	    						bundle.putInt("changeGoogleMapView", -1);
								intent.putExtras(bundle);
								startActivity(intent);
	    					}
						}
						break;
					case 2:
						AppManager.sendMessage(DetailView.class, "mapPage", "0");
						AppManager.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(DetailView.class);
						AppManager.finishActivity(SubItemDetailView.class);
						break;
					default:
						break;
					}
				}
			});
		}else if(id == GlobalMenuFactory.Push_Video){
			String exsitingSourceId = getIntent().getStringExtra("SourceId");
			// An existing SourceId counts as status 2; otherwise the site's registration status is
			// used, and PushVideo opens only at 2 or higher.
			int pushStatus = exsitingSourceId != null ? 2 : DataManager.getInstance().getSitesListData().isPushVideoRegistration;
			if(pushStatus >= 2){
				Intent intent = new Intent(SubItemDetailView.this, PushVideo.class);
				intent.putExtra("SourceId", exsitingSourceId);
				startActivity(intent);
			}
		}
		else if(id == GlobalMenuFactory.Send_To_TV_Wall){
			Element element = elementList.get(pager.getCurrentItem());
			// The request is sent only if the parent device has the permission for the current
			// mode; keepCurrentTrackTime keeps the track position across the pause that follows.
			if(Mode.getStatus(modeIndex) == Mode.Live){
				if(element.getStructType() == StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Live){
					keepCurrentTrackTime = true;
					sendTVWallSettingAction();
				}
			}else{
				if(element.getStructType() == StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Playback){
					keepCurrentTrackTime = true;
					sendTVWallSettingAction();			
				}
			}
		}else if(id == GlobalMenuFactory.Bookmark){
			myHandler.getCurrentView().bookmark();
			
		}else if(id == GlobalMenuFactory.Filter){
			myHandler.getCurrentView().eventFilter();
			
		}else if(id == GlobalMenuFactory.TimeTrack_Filter){
			myHandler.getCurrentView().timeTrackFilter();
		}else if(id == GlobalMenuFactory.Search){
			
			myHandler.getCurrentView().closePopWindow(ButtonType.SearchEvent);
			Item item = (Item)elementList.get(pager.getCurrentItem());
			
			Intent intent = new Intent(this, SearchResult.class);
			// The search type follows the item type; for other item types no "SearchType" extra is
			// added.
			if(item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO)
				intent.putExtra("SearchType", SearchType.NetworkDIOSearch);
			else if(item.getItemType() == ItemType.Station)
				intent.putExtra("SearchType", SearchType.CarParkSearch);
			else if(item.getItemType() == ItemType.Reader)
				intent.putExtra("SearchType", SearchType.AccessControlSearch);
			intent.putExtra("StructType", elementList.get(pager.getCurrentItem()).getStructType().toString());
			
			intent.putExtra("Name", item.getParent().getName());
			intent.putExtra("itemName", item.getName());
			intent.putExtra("itemType", item.getStructType());
			intent.putExtra("deviceId", item.getParent().getId());
			intent.putExtra("itemId", item.getId());
			intent.putExtra("searchExtenedDeviceList", searchEventDeviceList);
			intent.putExtra("isLinkedDevice", true);
			intent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
			// Set before leaving so the next onPause saves the current playback time as
			// "evenetTime".
			keepCurrentTrackTime = true;
			startActivityForResult(intent, Search_Event);
		}else if(id == GlobalMenuFactory.Search_Result){
			Intent intent = new Intent(this, SearchResult.class);
			intent.putExtra("SearchType", DataManager.getInstance().getLinkedDeviceSearchResultPerferences().searchType);
			intent.putExtra("isLinkedDevice", true);
			intent.putExtra("isFromSearchResult", true);
			
			keepCurrentTrackTime = true;
			startActivityForResult(intent, Search_Result);
		}
	}
	/**
	 * Starts the TV-wall setting request with the site's login host, port, account and password.
	 * In camera mode it also needs the first linked device to be known and to have the current
	 * mode's permission. The result arrives in onFinished(XmlType, ...).
	 */
	private void sendTVWallSettingAction(){
		Item item = (Item)elementList.get(pager.getCurrentItem());
		SitesListData sitesListData;
		if(displayMode == DisplayMode.Camera){
			String linkedDeviceId = item.getLinkedDevices().get(0).id;
			if(DataManager.getInstance().getDevice(linkedDeviceId) != null){
				if((Mode.getStatus(modeIndex) == Mode.Live && DataManager.getInstance().getDevice(linkedDeviceId).getDevicePermission().getLive())
						|| (Mode.getStatus(modeIndex) == Mode.Playback && DataManager.getInstance().getDevice(linkedDeviceId).getDevicePermission().getPlayback())){
					setLoadingEnable(true);
					TVWallSettingAction action = new TVWallSettingAction();
					sitesListData = DataManager.getInstance().getSitesListData();
					action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort), 
    						sitesListData.LoginAccount, sitesListData.LoginPassword, this);
					mXmlHandler.start(action);
				}
			} 
		}else {
			setLoadingEnable(true);
			TVWallSettingAction action = new TVWallSettingAction();
			sitesListData = DataManager.getInstance().getSitesListData();
			action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort), 
					sitesListData.LoginAccount, sitesListData.LoginPassword, this);
			mXmlHandler.start(action);
		}
	}
	/**
	 * The black overlay follows the loading indicator: visible while loading, invisible otherwise.
	 */
	private void setLoadingEnable(boolean isLoading){
		if(!isLoading){
			blackScreen.setVisibility(View.INVISIBLE);
			cancelLoading();
		}
		else{
			showLoading();
			blackScreen.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only TV-wall results are handled. Success posts CreateDialogFragment with a filled
	 * TvWallIntentData; failure posts CANCEL_LOAGING, which hides loading and shows the error.
	 */
	@Override
	public void onFinished(XmlType type, boolean isSuccess, Object resultObject) {
		if(type == XmlType.TVWallSetting){
			boolean result = isSuccess;
			Message msg = new Message();
			if(result){
				TvWallIntentData tvWallData = new TvWallIntentData();
				tvWallData.fromActivity = TvWallSettingPlace.LiveView;
				// pageNumberInActivity uses integer division of the page index; page 13 would give
				// 2, and the single page 0 gives 0.
				tvWallData.deviceIdInCMS = (elementList.get(pager.getCurrentItem())).getId();
				if(DataManager.isInstanceNull())
					tvWallData.pageNumberInActivity = 0;
				else
					tvWallData.pageNumberInActivity = pager.getCurrentItem() / 6;
				if(myHandler != null && myHandler.getCurrentView() != null){
					if(myHandler.getCurrentView().getToolSettings() != null)
						tvWallData.streamId = myHandler.getCurrentView().getToolSettings().streamId;
				}
				
				tvWallData.mode = modeIndex;
				// Uses the view's playback time when it is non-zero; otherwise the current time.
				if(myHandler != null && myHandler.getCurrentView() != null && myHandler.getCurrentView().getPlaybackCurrentTime() != 0)
    				tvWallData.currentTime = String.valueOf(myHandler.getCurrentView().getPlaybackCurrentTime());
    			else
    				tvWallData.currentTime = String.valueOf(System.currentTimeMillis());

				tvWallData.hasDisplayMode = true;
				DataManager.getInstance().setTVWallData((elementList.get(pager.getCurrentItem())), displayMode);
				Bundle bundle = new Bundle();
				bundle.putParcelable("TVWall Data", tvWallData);
				msg.what = CreateDialogFragment;
				msg.setData(bundle);
			}
			else
				msg.what = CANCEL_LOAGING;
			// The dialog or error is shown from myHandler on the main thread, not in this
			// callback.
			myHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(myHandler != null && myHandler.getCurrentView() != null)
			myHandler.getCurrentView().closePopWindow(ButtonType.None);
		return false;
	}

	@Override
	public int getCount() {
		return 1;
	}

	/**
	 * Builds the fragment for the current display mode: in Event mode one of three list or DIO
	 * layouts chosen by item type, in Camera mode a video layout. The fragment is tagged
	 * "Extended:" or "CameraMointor:" plus the element id.
	 */
	@Override
	public Fragment getItem(int count, int currentIndex) {
		Element element = elementList.get(currentIndex);
		final Item item = (Item)element;
		DetailViewContent fragment = null;
		if(displayMode == DisplayMode.Event){
			if(item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO)
				fragment = NetworkDIODetailViewContent.newInstance(this, R.layout.networkdio_detail_view_content, 
						getSupportFragmentManager(), count, "Extended:" + element.getId());
			else if(item.getItemType() == ItemType.Station)
				fragment = ParkListModeDetailViewContent.newInstance(this, R.layout.carpark_list_detail_view_content, 
						getSupportFragmentManager(), count, "Extended:" + element.getId());
			else if(item.getItemType() == ItemType.Reader)
				fragment = AccessListModeDetailViewContent.newInstance(this, R.layout.access_list_detail_view_content, 
						getSupportFragmentManager(), count, "Extended:" + element.getId());
		}else{
			fragment = VideoModeDetailViewContent.newInstance(this, R.layout.linked_device_detail_view_content, 
					getSupportFragmentManager(), count, "CameraMointor:" + element.getId());
		}
			
		fragment.setlistIndex(listIndex);
		fragment.setlistIndexkey(item.getParent().getId() + "," + item.getId());
		fragment.setOnHttpGetListener(this);
		fragment.setPlaybackUILockListener(this);
		
		// The filter source is chosen in this order: source child, view child, map element filter,
		// Google map view filter, and finally the parent device's own filter.
		if(sourceId != null)
			fragment.setFilter(DataManager.getInstance().getSource(sourceId).getChildList().get(childIndex).getFilter());
		else if(viewId != null)
			fragment.setFilter(DataManager.getInstance().getView(viewId).getChildList().get(childIndex).getFilter());
		else if(new MapLiveView().getMapElementFilter() != null)
			fragment.setFilter(new MapLiveView().getMapElementFilter().get(listIndex));
		else if(getIntent().getStringExtra("GoogleMapOnViewDeviceKey") != null)
			fragment.setFilter(((GoogleMapView) DataManager.getInstance().getView(getIntent().getStringExtra("GoogleMapViewId")).getChildList().get(getIntent().getIntExtra("GoogleMapViewIndex", 0)).getElement()).getFilterList().get(getIntent().getStringExtra("GoogleMapOnViewDeviceKey")));
		else 
			fragment.setFilter(item.getParent().getFilter());

		fragment.initView(element, Mode.getStatus(modeIndex));
		fragment.setGlobalMenuList(mGlobalMenuList);
		// Only the first fragment after a reset becomes the current view and is started here;
		// later fragments are started through onPageSelected.
		if(!isInitFinish){
			isInitFinish = true;
			fragment.setParameter(toolSettings, Mode.getStatus(modeIndex), getIntent().getStringExtra("playbackStreamId"));
			myHandler.setCurrentView(fragment);
			
			if(toolSettings == null){
				// Start time order: "extendedDeviceCurrentTime", then "evenetTime", then "Playback
				// Current Time", then 15 seconds before now; -1 marks each earlier one as unset.
				long currentTime = getIntent().getLongExtra("extendedDeviceCurrentTime", -1);
				if(currentTime == -1){
					currentTime = getIntent().getLongExtra("evenetTime", -1);
					if(currentTime == -1)
						currentTime = getIntent().getLongExtra("Playback Current Time", System.currentTimeMillis() - 15000);
				}
				fragment.startShow(Mode.getStatus(modeIndex), currentTime);
			}
			else
				fragment.resumeShow(DetailView.Mode.getStatus(modeIndex), getIntent().getLongExtra("Playback Current Time", System.currentTimeMillis() - 15000)
    					, toolSettings.stream, toolSettings.messageStream, toolSettings.transfer);
			
			pager.setPTZHandler(fragment.getPTZHandler());
		}
		return fragment;
	}

	/**
	 * Stops any XML request and, unless the content id already equals the selected index, moves
	 * the current view to the new fragment.
	 */
	@Override
	public void onPageSelected(Fragment currentFragment, int currentIndex) {
		mXmlHandler.stop();
		pager.scrollTo(0, 0);
		
		if(currentFragment == null)
			return;
		
		synchronized (myHandler) {
			if(Mode.getStatus(modeIndex) == Mode.Live){
				if(checkLivePlayBackPermission(currentIndex)){
					playback.setBackgroundResource(R.drawable.playback_enable_2x);
					playback.setEnabled(true);
				}else{
					playback.setBackgroundResource(R.drawable.playback_disable_2x);
					playback.setEnabled(false);
				}
			}else{
				if(checkLivePlayBackPermission(currentIndex)){
					playback.setBackgroundResource(R.drawable.live_enable_2x);
					playback.setEnabled(true);
				}else{
					playback.setBackgroundResource(R.drawable.live_disable_2x);
					playback.setEnabled(false);
				}
					
			}
			
			// The same page selected again keeps the running view; only the playback button is
			// refreshed.
			if(myHandler.getCurrentView().getContentView().getId() == currentIndex)
				return;
			
			initGlobalItems(0);
			adjustSendNotification(0);
			
			myHandler.removeMessages(START_SHOW);
			myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
			
			myHandler.setCurrentView((DetailViewContent)currentFragment);
			myHandler.getCurrentView().setParameter(null, Mode.getStatus(modeIndex), null);
			// The new view starts 500 ms later through START_SHOW, unless the mode toggle already
			// started it.
			if(!isChange){
				Message msg = new Message();
				msg.what = START_SHOW;
				myHandler.sendMessageDelayed(msg, 500);
			}
			isChange = false;
			pager.setPTZHandler(myHandler.getCurrentView().getPTZHandler());
			
			getIntent().putExtra("Current Page", currentIndex);
			// "blueLineTime" from a search result survives page changes only after backFromSearch
			// has been set.
			if(!backFromSearch)
				getIntent().putExtra("blueLineTime", 0);
			adjustModeSwitchIcon();
			
			// A page change drops any pending playback action and lock.
			playbackAction = PlaybackAction.Playback_None;
			lockPlaybackUI = false;
		}
		
	}

	@Override
	public synchronized void LockUI(int playbackAction) {
		this.playbackAction = playbackAction;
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
	 * Does nothing when no current view exists yet.
	 */
	private void adjustPlaybackUILock(){
		if(myHandler != null && myHandler.getCurrentView() != null){
			myHandler.getCurrentView().playbackSpeed.setEnabled(!lockPlaybackUI);
			myHandler.getCurrentView().playbackTool.setEnable(!lockPlaybackUI);
		}
	}

	@Override
	public boolean getLockUIStatus() {
		return lockPlaybackUI;
	}
	
	/**
	 * Posts the unlock so it runs on the main thread through MyHandler.
	 */
	private void SendUnLockUIMessage(){
		Message msg = new Message();
    	msg.what = UnLockUI;
    	myHandler.sendMessage(msg);
	}

	/**
	 * The notification send and alarm results are accepted with no action on this screen.
	 */
	@Override
	public void onAlarmFail() {}

	@Override
	public void onAlarmSuccess() {}

	@Override
	public void onNotifyFail() {}

	@Override
	public void onNotifySuccess() {}

	/**
	 * Reacts only while an action is pending. Any failure unlocks. SetCurrentTime, when a Play is
	 * pending, posts PlaybackSetPlay, and when GoToPreviousNext is pending, unlocks; with any
	 * other pending action the UI stays locked. Play or Pause posts ChangePlaybackStatus with true
	 * or false; GoToPreviousNext and Set_PlayRate unlock.
	 */
	@Override
	public void onFinished(String actionName, boolean isSuccess) {
		if(playbackAction != PlaybackAction.Playback_None){
			if(isSuccess){
				if(actionName.equals(String.valueOf(PlaybackAction.Playback_SetCurrentTime))){
					if(playbackAction == PlaybackAction.Playback_Play){
						Message msg = new Message();
						msg.what = PlaybackSetPlay;
						myHandler.sendMessage(msg);
					}
					else if(playbackAction == PlaybackAction.Playback_GoToPreviousNext){
						SendUnLockUIMessage();
					}
				}else if(actionName.equals(String.valueOf(PlaybackAction.Playback_Play))){
					Message msg = new Message();
					msg.what = ChangePlaybackStatus;
					msg.obj = true;
					myHandler.sendMessage(msg);
				}else if(actionName.equals(String.valueOf(PlaybackAction.Playback_Pause))){
					Message msg = new Message();
					msg.what = ChangePlaybackStatus;
					msg.obj = false;
					myHandler.sendMessage(msg);
				}else if(actionName.equals(String.valueOf(PlaybackAction.Playback_GoToPreviousNext))){
					SendUnLockUIMessage();
				}else if(actionName.equals(String.valueOf(PlaybackAction.Playback_Set_PlayRate))){
					SendUnLockUIMessage();
				}
			
			}else
				SendUnLockUIMessage();
		}
	}

	/**
	 * Returning from the TV-wall list dialog hides the loading overlay shown when the request
	 * started.
	 */
	@Override
	public void onDialogFragmentReturnListener(String tag, Intent data) {
		if(tag.equals(FragmentType.TvWallList.name()))
			setLoadingEnable(false);
	}
	
	/**
	 * Also dismisses the global menu.
	 */
	public void finish(){
		super.finish();
		if(mGlobalMenuList != null)
			mGlobalMenuList.dismiss();
	}
}
