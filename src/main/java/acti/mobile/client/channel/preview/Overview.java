/*
 * Shows the elements from DataManager as pages of six in a ViewPager, with one
 * OverviewContentForSlide per page, and opens map, push-video and TV wall screens from a global
 * menu. onCreate builds the views and menu through initShow. onResume restores the XmlHandler and
 * page that onPause saved into this activity's own intent, works out the page count, and may move
 * to the page holding a pending notification's channel before attaching the adapter. MyHandler
 * tracks the page that is playing: page swipes send it delayed start messages, and onFinished
 * sends it the TV wall request result. The static snapshot tool array is shared between instances,
 * and whether it is null decides if the first page starts its show or resumes it.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.mobile.client.G_Map;
import acti.mobile.client.PushVideo;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.connection.SnapShotDownloadTool;
import com.zendeza.data.UrlManager;
import com.google.android.gms.maps.MapFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The global menu list, the XmlHandler and NotificationHandler are all given this instance as
 * their listener, so their callbacks arrive in the methods below.
 */
public class Overview extends JActivity implements View.OnClickListener,
		GlobalMenuListListener, OnActionFinishedListener,NotificationSendedListener,DialogFragmentReturnListener {
	/**
	 * Message codes for MyHandler: START_SHOW is sent 500 ms after a page swipe, CANCEL_LOAGING
	 * after a failed TV wall request, and CreateDialogFragment after a successful one.
	 */
	private final int START_SHOW = 0;
	private final int CANCEL_LOAGING = 1;
	private final int CreateDialogFragment = 2;
	/**
	 * Null means no show has been started. instantiateItem allocates six slots and calls startShow
	 * when it is null, or resumeShow otherwise. onPause clears it when stopping, or when every
	 * slot is null.
	 */
	public static SnapShotDownloadTool[] downloadnSapshotTools;
	private MapLiveView mapLiveView;
	private XmlHandler mXmlHandler; 
	private RelativeLayout mapLayout;
	private View blackScreen;
	private RelativeLayout titleFrame;
	private RelativeLayout page_control_container;
	private TextView title;
	private ImageView back;
	private ImageButton menu;
	/**
	 * onResume sets this to false before attaching an adapter, and the first instantiateItem call
	 * for the saved page sets it to true, so only that page is started automatically.
	 */
	private boolean isInitFinish;
	// for pager
	private ViewPager pager;
	/**
	 * The page count is the ceiling of elements divided by this value: for 13 elements, 13 % 6 =
	 * 1, so totalPage = 13 / 6 + 1 = 3.
	 */
	private final int SizeOfOverview = 6;
	private final int PageCount = 10;
	private ArrayList<Element> elementList;
	private int totalPage;
	private GlobalMenuList mGlobalMenuList;
	
	/**
	 * Absolute index in elementList of the channel a notification points to; index %
	 * SizeOfOverview gives its slot on its page.
	 */
	private int notifiChannelIndex;
	private MyHandler myHandler;
	
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview);
		// Without a DataManager instance the activity finishes without building views, and
		// onFinish then reports RESULT_CANCELED.
		if(DataManager.isInstanceNull()){
			finish();
		}else{
			if(DataManager.getInstance().getElementList()==null){
				// This path returns before myHandler is created, so onPause and onLowMemory check
				// it for null.
				JUtil.restartApp(this);
				return;
			}
			
			initShow();
			mGlobalMenuList = GlobalMenuFactory.getInstance()
					.createOverViewMenu(
							this,
							this,
							getIntent().getStringExtra("SourceId"),
							getIntent().getStringExtra("ViewId")					
					);
		}
		myHandler = new MyHandler();
	}
	/**
	 * Shows the loading indicator and sends the TV wall setting request built from the site login
	 * host, port, account and password. The result comes back through onFinished. mXmlHandler must
	 * already be set, which onResume does.
	 */
	public void getTvWallSettingXml(){
		setLoadingEnable(true);
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData siteData = DataManager.getInstance().getSitesListData();
		action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(siteData.LoginHost, siteData.LoginPort),siteData.LoginAccount, siteData.LoginPassword, this);
		mXmlHandler.start(action);
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (myHandler != null) {
			// Pending start and cancel messages are dropped so that no page begins playing, and no
			// error appears, after the activity is paused.
			myHandler.removeMessages(START_SHOW);
			myHandler.removeMessages(CANCEL_LOAGING);
			// When the current orientation differs from the stored one, the page is only paused
			// and the snapshot tools are kept for the next instance, unless no slot holds a tool.
			// Otherwise the page is stopped and the tools are dropped.
			if (getResources().getConfiguration().orientation != orientation) {
				myHandler.pause();
				boolean isAllNull = true;
				for (int counter = 0; downloadnSapshotTools != null && counter < downloadnSapshotTools.length; ++counter) {
					if (downloadnSapshotTools[counter] != null) {
						isAllNull = false;
						break;
					}
				}
				if (isAllNull) {
					downloadnSapshotTools = null;
				} 
			} else {
				myHandler.stop();
				downloadnSapshotTools = null;
			}
		}
		// onResume and instantiateItem read these extras back, so the page, a running request and
		// a visible error survive a recreated activity.
		getIntent().putExtra("Current Page", pager.getCurrentItem());
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
		// onResume reloads the element list and title only when a title name is set, so clearing
		// it here means that branch runs only if the name is set again while paused.
		mapLiveView.setViewTitleNameNull();
		mGlobalMenuList.dismiss();
	}

	@Override
	public void onFinish() {
		// If the data is still present, the running request is stopped and any map fragments
		// tagged "0" to "5" are removed. Each removal is executed at once, and
		// commitAllowingStateLoss lets it go through even after state has been saved.
		if (DataManager.isInstanceNull()) {
			setResult(RESULT_CANCELED);
		} else {
			// Null when the activity is finished from onCreate, before onResume created it.
			if (mXmlHandler != null)
				mXmlHandler.stop();
			setResult(RESULT_OK);
			for (int counter = 0; counter < SizeOfOverview; ++counter) {
				MapFragment fragment = (MapFragment) (getFragmentManager()
						.findFragmentByTag(String.valueOf(counter)));
				if (fragment != null) {
					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					fragmentTransaction.remove(fragment);
					fragmentTransaction.commitAllowingStateLoss();
					getFragmentManager().executePendingTransactions();
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Passes the low-memory signal on to the page that is currently playing, if any.
		if (myHandler != null) {
			myHandler.lowMemory();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reuses the handler saved by onPause, so a request still in progress keeps running, and
		// the loading indicator matches its state.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if(mXmlHandler==null){
			mXmlHandler = new XmlHandler();
		}
		
		setLoadingEnable(mXmlHandler.isRunning());
		
		// A recreated instance has to register itself again with the request and notification
		// handlers.
		mXmlHandler.setListener(this);
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);
		// The error dialog is shown again if it was open when the activity was paused.
		if (getIntent().getBooleanExtra("isShowError",false)) {
			handleError(getResources().getString(
					R.string.unable_to_retrieve_tv_wall_list), null);
		}
		mapLiveView.setMapElementNull();
		if (mapLiveView.getViewTitleName() != null) {
			elementList = DataManager.getInstance().getElementList();
			title.setText(mapLiveView.getViewTitleName());
			// Same ceiling page count as in initShow, applied to the reloaded list.
			if (elementList.size() % SizeOfOverview == 0) {
				totalPage = elementList.size() / SizeOfOverview;
			} else {
				totalPage = elementList.size() / SizeOfOverview + 1;
			}
		} else if(getIntent().getBooleanExtra("isFromGoogleMapOnView",false)){
			elementList = DataManager.getInstance().getElementList();
			title.setText(getIntent().getStringExtra("Title"));
			if (elementList.size() % SizeOfOverview == 0) {
				totalPage = elementList.size() / SizeOfOverview;
			} else {
				totalPage = elementList.size() / SizeOfOverview + 1;
			}
		} 
		if (elementList != null && elementList.size() > 0) {
			isInitFinish = false;
			int nextPage = getIntent().getIntExtra("Current Page", 0);
			// A pending notification is kept only if its channel exists for its type: "Camera" is
			// checked with getDevice, "ExtendedDevice" and "POS" with their config maps. Otherwise
			// the notification state is cleared, a toast is shown and the ActivityDispatcher
			// service is stopped.
			if(DataManager.getInstance().getNotification()){
				NotificationMessage notificationMsg = DataManager.getInstance().getNotificationMsg();
				boolean isFound = false;
				if(notificationMsg.channelType.contains("Camera")
						&& DataManager.getInstance().getDevice(notificationMsg.channel)!=null){
					isFound=true;
				}else if(notificationMsg.channelType.contains("ExtendedDevice")
						&& DataManager.getInstance().getExtendedDeviceConfig().get(notificationMsg.channel)!=null){
					isFound=true;
				}else if(notificationMsg.channelType.contains("POS")
						&& DataManager.getInstance().getPOSConfig().get(notificationMsg.channel)!=null){
					isFound=true;
				}
				if(!isFound){
					DataManager.getInstance().setNotification(false);
					DataManager.getInstance().setNotificationMsg(null);
					showToastShort(getString(R.string.not_found));
					stopService(new Intent(this, ActivityDispatcher.class));
				}else{
					Element.StructType type = null;
					if (notificationMsg.channelType.contains("Camera"))
						type = Element.StructType.Device;
					else if (notificationMsg.channelType
							.contains("ExtendedDevice"))
						type = Element.StructType.ExtendedDevice;
					else if (notificationMsg.channelType
							.contains("POS"))
						type = Element.StructType.POS;
					// Linear search for the element matching both type and id. For example, index
					// 14 gives page 14 / 6 = 2 and slot 14 % 6 = 2. With no match, nextPage stays
					// the saved page.
					for (int counter = 0; counter < elementList.size(); ++counter) {
						if (elementList.get(counter).getStructType() == type
								&& elementList.get(counter).getId()
										.equals(notificationMsg.channel)) {
							nextPage = counter / SizeOfOverview;
							notifiChannelIndex = counter;
							getIntent().putExtra("Current Page",
							nextPage);
							break;
						}
				}
				}
				
			}
			// A fresh adapter is attached on every resume. Its instantiateItem for nextPage is the
			// call that starts the show.
			pager.setAdapter(new ScreenSlidePagerAdapter());
			pager.setCurrentItem(nextPage);
		} else {
			Toast.makeText(this, getString(R.string.no_device),
					Toast.LENGTH_LONG).show();
		}
		
		// A "titleName" extra, as passed to G_Map by onItemClick, takes precedence over the other
		// title sources.
		String titleName = getIntent().getExtras().getString("titleName");
		if(titleName != null ){
			title.setText(titleName);
		}

	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// The returning activity's page is stored so the next onResume shows it, even when the
		// result is not OK.
		getIntent().putExtra("Current Page",
				data.getIntExtra("Current Page", 0));
		setLoadingEnable(false);
		// For request code 1 with RESULT_OK, a returned ViewId or SourceId replaces the current
		// selection. When SourceId is present, ViewId is removed so SourceId wins, and the menu is
		// rebuilt for the new selection.
		if (request == 1 && result == RESULT_OK) {
			if (data.getStringExtra("ViewId") != null
					|| data.getStringExtra("SourceId") != null) {
				getIntent().putExtra("ViewId",
						data.getStringExtra("ViewId"));
				getIntent().putExtra("SourceId",
						data.getStringExtra("SourceId"));
				getIntent().putExtra("isFromGoogleMapOnView",data.getBooleanExtra("isFromGoogleMapOnView", false));
				if(data.getStringExtra("Title")!=null){
					getIntent().putExtra("Title", data.getStringExtra("Title"));
				}
				
				if (data.getStringExtra("SourceId") != null) {
					getIntent().removeExtra(
							"ViewId");
				}
				mGlobalMenuList = GlobalMenuFactory
						.getInstance()
						.createOverViewMenu(
								this,
								this,
								getIntent().getStringExtra(
										"SourceId"),
								getIntent().getStringExtra("ViewId"));
			}
		}		
	}

	/**
	 * Creates one OverviewContentForSlide per page on demand and keeps it in contentList keyed by
	 * position, so onPageSelected can find the page's content again.
	 */
	private class ScreenSlidePagerAdapter extends PagerAdapter {
		private HashMap<Integer, Object> contentList;

		@Override
		public int getCount() {
			return totalPage;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public Object getItem(int position) {
			return contentList.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			OverviewContentForSlide content = new OverviewContentForSlide(Overview.this);
			content.setGlobalMenuList(mGlobalMenuList);
			View contentView = content.getContentView();
			contentView.setTag(content);
			// Using the position as the view id lets onPageSelected check with
			// findViewById(position) whether the page exists, and lets MyHandler compare pages by
			// id.
			contentView.setId(position);
			container.addView(contentView);
			if (contentList == null) {
				contentList = new HashMap<Integer, Object>();
			}
			contentList.put(Integer.valueOf(position), content);
			// Fills slots from position * 6 up to the end of the page or of the list. For 13
			// elements on page 2, only index 12 is copied into slot 0, and slots 1 to 5 stay null.
			Element[] pageElements = new Element[SizeOfOverview];
			for (int counter = position * SizeOfOverview, temp = counter; counter < elementList
					.size()
					&& (counter < (temp + SizeOfOverview)); ++counter) {
				pageElements[counter % SizeOfOverview] = elementList.get(counter);
			}
			content.setParameter(position, pageElements, mapLayout);
			// Pages created later, such as neighbours the pager builds in advance, stay idle until
			// onPageSelected starts them.
			if ((!isInitFinish)
					&& (position == getIntent().getIntExtra("Current Page", 0))) {
				isInitFinish = true;
				myHandler.setCurrentView(content);
				if (downloadnSapshotTools == null) {
					downloadnSapshotTools = new SnapShotDownloadTool[SizeOfOverview];
					content.startShow();

				} else {
					content.resumeShow();
				}
				// When no DetailView is already open, the notified channel is opened on its slot
				// of this page.
				if(DataManager.getInstance().getNotification()){
					if(!AppManager.hasActivity(DetailView.class))
					myHandler.currentView.goToSingleChannel(notifiChannelIndex%SizeOfOverview, DataManager.getInstance().getNotificationMsg().reaction);
				}
			}
			return contentView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	private class PageChangedListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mGlobalMenuList.dismiss();
			// A page whose view has not been instantiated yet is not switched to.
			if(pager.findViewById(position)==null){
				return;
			}
			// Locks the same monitor as the START_SHOW handling. Re-selecting the playing page
			// does nothing. Removing the earlier START_SHOW means fast swipes start only the last
			// page, and setCurrentView runs before the 500 ms delay ends, so the message starts
			// the new page.
			synchronized (myHandler) {
				if (myHandler.getCurrentViewId() == position) {
					return;
				}
				myHandler.removeMessages(START_SHOW);
				myHandler.stop();
				Message message = new Message();
				message.what = START_SHOW;
				myHandler.sendMessageDelayed(message, 500);
				myHandler
						.setCurrentView((OverviewContentForSlide) ((ScreenSlidePagerAdapter) pager
								.getAdapter()).getItem(position));
			}

		}
	}

	/**
	 * Looks up the views, computes the page count, shows the title bar only in portrait, hides the
	 * menu button for the Cloud product type, and opens the shared preferences.
	 */
	private void initShow() {
		elementList = DataManager.getInstance().getElementList();
		
		title = (TextView) findViewById(R.id.title);
		if (elementList.size() % SizeOfOverview == 0) {
			totalPage = elementList.size() / SizeOfOverview;
		} else {

			totalPage = elementList.size() / SizeOfOverview + 1;
		}
		pager = (ViewPager) findViewById(R.id.pager);
		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
		page_control_container = (RelativeLayout) findViewById(R.id.page_control_container);
		page_control_container.setVisibility(View.GONE);
		back = (ImageView) findViewById(R.id.back);
		blackScreen = findViewById(R.id.black_screen);
		mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleFrame.setVisibility(View.VISIBLE);
		} else {
			titleFrame.setVisibility(View.GONE);
		}
		back.setOnClickListener(this);
		pager.setOnPageChangeListener(new PageChangedListener());
		title.setText(getIntent().getStringExtra("Title"));
		mapLiveView = new MapLiveView();
		menu = (ImageButton) findViewById(R.id.global_menu);
		menu.setOnClickListener(this);
		if(DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.Cloud){
			menu.setVisibility(View.INVISIBLE);
		}
		sharedPreferences = getSharedPreferences(getPackageName()+" Preferences", 0);
		if (changeGoogleMap != 0) {
			getIntent().putExtra("changeGoogleMapView", 0);
		}
	}

	@Override
	public void onClick(View v) {
		// Back closes the menu and finishes; the menu button toggles the menu anchored to itself.
		if (v.getId() == R.id.back) {
			mGlobalMenuList.dismiss();
			finish();
		} else if (v.getId() == R.id.global_menu) {
			if (!mGlobalMenuList.isShow()) {
				mGlobalMenuList.show(menu, true);
			} else {
				mGlobalMenuList.dismiss();
			}
		}
	}
	
	// Once laid out, ellipsizes the title between the back and menu buttons if it overlaps the back button
	private void titleSet(final TextView title) {
		// The title may be ellipsized to the screen width minus dip2px of 100, less a further 5
		// px. The listener removes itself first so the adjustment runs once, and the title stays
		// invisible while its layout changes.
		final int padding = 100;
		title.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						title.getViewTreeObserver().removeGlobalOnLayoutListener(
								this);
						title.setVisibility(View.INVISIBLE);
						int totalWidth = getResources().getDisplayMetrics().widthPixels
								- JUtil.dip2px(Overview.this, padding);
						if (title.getLeft() < back.getRight()) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title
									.getLayoutParams();
							params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
							params.addRule(RelativeLayout.RIGHT_OF, back.getId());
							params.addRule(RelativeLayout.LEFT_OF, menu.getId());
							CharSequence text = TextUtils.ellipsize(
									title.getText(),
									title.getPaint(),
									totalWidth - 5, TextUtils.TruncateAt.END);
							title.setGravity(Gravity.CENTER);
							title.setText(text);
							title.setLayoutParams(params);
						}
						title.setVisibility(View.VISIBLE);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity directly; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	private class MyHandler extends Handler {

		/**
		 * Stays null until the first setCurrentView call, which comes from instantiateItem or
		 * onPageSelected.
		 */
		private OverviewContentForSlide currentView;

		public void setCurrentView(OverviewContentForSlide currentView) {
			this.currentView = currentView;
		}

		public void stop() {
			if (currentView != null) {
				currentView.stop();
			}
		}

		public int getCurrentViewId() {
			return currentView.getContentView().getId();
		}

		public void pause() {
			if (currentView != null) {
				currentView.pause();
			}
		}

		public void lowMemory() {
			if (currentView != null) {
				currentView.lowMemory();
			}
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Starts the page chosen by onPageSelected while holding the same lock used there.
			case START_SHOW:
				synchronized (myHandler) {
					currentView.startShow();
				}
				break;
			// Failed TV wall request: hide the loading indicator and show the retrieval error.
			case CANCEL_LOAGING:
				setLoadingEnable(false);
				handleError(
						getResources().getString(
								R.string.unable_to_retrieve_tv_wall_list), null);
				break;
			case CreateDialogFragment:
				// Successful TV wall request: opens the TV wall list dialog with the bundle built
				// in onFinished.
				DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(), DialogFragmentManager.FragmentType.TvWallList, message.getData());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(int id) {
		// Map: clears any saved search autocomplete and search marker entries, each removal
		// committed separately, then opens G_Map with changeGoogleMapView 3, the current title,
		// and the ViewId or, failing that, the SourceId.
		if (id == GlobalMenuFactory.Map) {
			String[] mapTypeName = new String[] {
					getString(R.string.google_map),
					getString(R.string.baidu_map),
			};
			new SingleDialog(this);
			
			SharedPreferences sharedPreferences = getSharedPreferences(getPackageName()+" Preferences", 0);
			if(!sharedPreferences.getString("searchAutoComplete", "").equals("")){
				sharedPreferences.edit().remove("searchAutoComplete").commit();
			}
			if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")){
				sharedPreferences.edit().remove("searchMarkerTitle").commit();
				sharedPreferences.edit().remove("searchMarkerLat").commit();
				sharedPreferences.edit().remove("searchMarkerLng").commit();
				sharedPreferences.edit().remove("searchMarkerType").commit();
			}
			
			Bundle metaData = new Bundle();
			metaData.putInt("changeGoogleMapView", 3);
			metaData.putString("titleName", title.getText().toString());
			Intent intent = new Intent(this, G_Map.class);
			if(getIntent().getStringExtra("ViewId")!=null){
				intent.putExtra("ViewId", getIntent().getStringExtra("ViewId"));
			}else if(getIntent().getStringExtra("SourceId")!=null){
				intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
			}
			
			intent.putExtras(metaData);
			startActivity(intent);
		} else if (id == GlobalMenuFactory.Push_Video) {
			String sourceId = getIntent().getStringExtra("SourceId");
			// Without a SourceId the site's isPushVideoRegistration value must be at least 2. With
			// a SourceId the compared value is 2, so PushVideo always opens.
			if( (sourceId==null?DataManager.getInstance().getSitesListData().isPushVideoRegistration:(byte) 2)>= 2){
				Intent intent = new Intent(this, PushVideo.class);
				intent.putExtra("SourceId", sourceId);
				startActivity(intent);			
			}
		} else if (id == GlobalMenuFactory.Send_To_TV_Wall) {
			// The request is sent only when there is no TV wall target yet and the selected source
			// or view allows sending to the TV wall; it is the same request as
			// getTvWallSettingXml.
			if (DataManager.getInstance().getTVWallTarget() == null
					&& ((getIntent().getStringExtra("SourceId") != null && DataManager
							.getInstance()
							.getSource(getIntent().getStringExtra("SourceId"))
							.getCanSendToTVWall()) || (getIntent().getStringExtra(
							"ViewId") != null && DataManager.getInstance()
							.getView(getIntent().getStringExtra("ViewId"))
							.getCanSendToTVWall()))) {
				setLoadingEnable(true);
				TVWallSettingAction action = new TVWallSettingAction();
				SitesListData siteData = DataManager.getInstance()
						.getSitesListData();
				action.setParameter(UrlManager.getInstance()
						.getTVWallSettingUrl(siteData.LoginHost,
								siteData.LoginPort), siteData.LoginAccount,
						siteData.LoginPassword, this);
				mXmlHandler.start(action);
			}
		}
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object extraData) {
		// The result is posted to myHandler, so the dialog or the error is shown from
		// handleMessage. With no TV wall target yet, the selected source or view becomes the TV
		// wall data with an unknown display mode, and its id replaces the TVWallDeviceId extra.
		if (type == XmlHandler.XmlType.TVWallSetting) {
			Message message = new Message();
			if (isSuccess) {
				TvWallIntentData tvWallIntentData = new TvWallIntentData();
				tvWallIntentData.fromActivity = TvWallSettingPlace.OverView;
				tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				tvWallIntentData.streamId = getIntent().getStringExtra("StreamId");
				if (DataManager.isInstanceNull()) {
					tvWallIntentData.pageNumberInActivity = 0;
				} else {
					tvWallIntentData.pageNumberInActivity = pager
							.getCurrentItem();
				}
				if(DataManager.getInstance().getTVWallTarget()==null){
					if (getIntent().getStringExtra("SourceId") != null) {
						DataManager.getInstance().setTVWallData(
								DataManager
										.getInstance()
										.getSource(
												getIntent().getStringExtra(
														"SourceId")),
								DisplayMode.Unknow);
						tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("SourceId");
					} else if (getIntent().getStringExtra("ViewId") != null) {
						DataManager.getInstance().setTVWallData(
								DataManager.getInstance().getView(
										getIntent().getStringExtra("ViewId")),
								DisplayMode.Unknow);
						tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("ViewId");
					} 
				}
				tvWallIntentData.hasDisplayMode = true;
				Bundle bundle = new Bundle();
				bundle.putParcelable("TVWall Data", tvWallIntentData);
				message.what = CreateDialogFragment;
				message.setData(bundle);
				myHandler.sendMessage(message);
			} else {
				message.what = CANCEL_LOAGING;
				myHandler.sendMessage(message);
			}

		}

	}

	/**
	 * The single switch used everywhere for the loading indicator.
	 */
	private void setLoadingEnable(boolean enable) {
		if (!enable) {
			cancelLoading();
		} else {
			showLoading();
		}
	}

	@Override
	public void onDialogFragmentReturnListener(String fragmentName,
			Intent intent) {
		// The loading indicator shown for the TV wall request is hidden when the TV wall list
		// dialog returns.
		if(fragmentName.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			setLoadingEnable(false);
		}
	}
	/**
	 * onResume registers this activity with NotificationHandler, so the notify and alarm results
	 * arrive here, but none of them changes this screen.
	 */
	@Override
	public void onNotifySuccess() {
		
	}
	@Override
	public void onNotifyFail() {
	}
	@Override
	public void onAlarmSuccess() {
		
	}
	@Override
	public void onAlarmFail() {
		
	}

}
