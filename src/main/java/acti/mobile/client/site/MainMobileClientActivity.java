/*
 * Shows the saved sites as pages of rows in a view pager and lets the user add, edit, delete, sort
 * and log into them. On creation it persists a client UUID and whether the device has front and
 * back cameras, then loads site rows from SiteDBHelper into allSitesListData. PagerRunnable sizes
 * one row and derives Cell_Count; prepareData then rebuilds the list and the page count. Login and
 * unsubscribe results arrive as Message codes in MyHandler, which opens the next screen or shows
 * an error. Intent extras such as CurrentSiteFirstIndex and isFromNotifi carry the current page
 * and notification state across these screens.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.DialogFragmentManager.FragmentType;
import acti.com.framework.JActivity;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.mobile.client.CloudProject;
import acti.mobile.client.G_Map;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.sort.Sort;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MyViewPager;
import acti.xml.action.UnsubscribeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.UUID;

public class MainMobileClientActivity extends JActivity implements OnClickListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener {
	/**
	 * Message.what codes handled by MyHandler; MyHandler also handles the literal HTTP-style codes
	 * 400 and 401, which do not collide with these values 0 to 7.
	 */
	private final int SettingError = 0, ChangeToViewSelection = 1, ChangeToLiveView = 2, UnsubscribeSuccessed = 3, UnsubscribeFailed = 4,
			NO_UNIT_TYPE = 5, ChangeToCloudProject = 6, DeviceConnectedFail = 7;

	public static DeviceConnectionHandler mDeviceConnectionHandler;

	private GlobalMenuList mGlobalMenuList;
	private boolean isEdit = false;
	private ImageView addSiteBtn, menu;
	private Handler mHandler = new Handler();
	private Animation showAddSiteTip, closeAddSiteTip;
	private ViewGroup tiplayout;

	/**
	 * Cell_Count is the number of site rows per page, and stays 0 until PagerRunnable measures the
	 * pager; every page calculation divides by it.
	 */
	private int Cell_Count, One_Cell_Hight, dataCount, currentPage = 0, totalPage;
	/**
	 * 0 in normal mode, 1 in site-management mode; editSiteEvent and exitFromEdit switch it, and
	 * onClick uses it to let the close button through the double-click filter.
	 */
	private byte mCurrentStatus;
	private TextView siteManagerTitle;
	private SiteDBHelper mSiteDBHelper;
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	private ArrayList<SitesListData> allSitesListData = new ArrayList<SitesListData>();
	private MyViewPager pager;
	private ScreenSlidePagerAdapter adapter;
	private PagerRunnable pagerRunnable;
	private long lastClickTime = 0;
	public LoginConnection loginConn;
	private MyHandler handler;
	private static boolean showPermission = true;
	private String versionName;
	/**
	 * Position of the notified site within its page, or -1 when no notification is being shown; it
	 * is reset on each prepareData.
	 */
	private int notifyItemIndex = -1;
	private boolean mIsInitOrientation;

	private SharedPreferences sortModeSetting; // 站台排序設定
	private int choiceSortMode = 0; // 選擇站台排序的狀態

	private XmlHandler mXmlHandler = new XmlHandler();
	/**
	 * Site waiting for a remote unsubscribe; the UnsubscribeSuccessed message deletes it from the
	 * database.
	 */
	private String mDeleteSiteID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_mobile_client);

		// The main dialog fragment is shown only once, so a recreated activity does not stack a
		// second copy.
		if (DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient) == null) {
			DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(), FragmentType.MainMoblieClient, null);
		}

		// The client UUID is generated once and then reused from preferences on every later start.
		// Camera presence is probed once and then read back from the cache. Each branch also
		// pushes the value into DataManager so other screens can read it without touching
		// preferences.
		SharedPreferences UUID_FrontFacingCamera_BackFacingCamera = getSharedPreferences("Acti_Push_Video_Camera_Setting", Activity.MODE_PRIVATE);
		String uuid;

		if (!UUID_FrontFacingCamera_BackFacingCamera.contains("ACTi_Mobile_Client_UUID")) {
			uuid = UUID.randomUUID().toString();
			Editor editor = UUID_FrontFacingCamera_BackFacingCamera.edit();
			editor.putString("ACTi_Mobile_Client_UUID", uuid);
			editor.commit();
			DataManager.getInstance().setUUID(uuid);
		} else
			DataManager.getInstance().setUUID(UUID_FrontFacingCamera_BackFacingCamera.getString("ACTi_Mobile_Client_UUID", ""));

		if (!UUID_FrontFacingCamera_BackFacingCamera.contains("ACTi_Mobile_Client_Front_facing_Camera")) {
			boolean isFrontFacingCamera;
			isFrontFacingCamera = hasFrontFacingCamera();
			Editor editor = UUID_FrontFacingCamera_BackFacingCamera.edit();
			editor.putBoolean("ACTi_Mobile_Client_Front_facing_Camera", isFrontFacingCamera);
			editor.commit();
			DataManager.getInstance().setFrontFacingCamera(isFrontFacingCamera);
		} else
			DataManager.getInstance().setFrontFacingCamera(UUID_FrontFacingCamera_BackFacingCamera.getBoolean("ACTi_Mobile_Client_Front_facing_Camera", false));

		if (!UUID_FrontFacingCamera_BackFacingCamera.contains("ACTi_Mobile_Client_Back_facing_Camera")) {
			boolean isBankFacingCamera;
			isBankFacingCamera = hasBackFacingCamera();
			Editor editor = UUID_FrontFacingCamera_BackFacingCamera.edit();
			editor.putBoolean("ACTi_Mobile_Client_Back_facing_Camera", isBankFacingCamera);
			editor.commit();
			DataManager.getInstance().setBackFacingCamera(isBankFacingCamera);
		} else
			DataManager.getInstance().setBackFacingCamera(UUID_FrontFacingCamera_BackFacingCamera.getBoolean("ACTi_Mobile_Client_Back_facing_Camera", false));

		// An instance brought to the front without CLEAR_TOP duplicates an existing task entry, so
		// it closes itself right after setup.
		if (isRepeatActivity())
			finish();
	}

	@Override
	public void onFinish() {
		// Clears the status of the main dialog fragment, but only if one is registered.
		if (DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient) != null) {
			DialogFragmentManager.getInstance().clearStatus(DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient));
			Log.e("peter", "clearStatusclearStatus");
		}
	}

	/**
	 * Returns false below Gingerbread because the CameraInfo API is used here. Otherwise it scans
	 * every camera and returns true on the first one whose facing matches. A device with no
	 * cameras gives false.
	 */
	private boolean checkCameraFacing(final int facing) {
		if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
			return false;
		}
		final int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}

	//@formatter:off
	@SuppressWarnings("unused")
	private void fullScreenDisplay() {
		// API 12 to 18 gets a single fixed visibility flag. API 19 and up hides the navigation and
		// status bars in sticky immersive mode.
		if (android.os.Build.VERSION.SDK_INT > 11 && android.os.Build.VERSION.SDK_INT < 19) {
			View decorView = getWindow().getDecorView();
			int uiOptions = 8;
			decorView.setSystemUiVisibility(uiOptions);
		} else if (android.os.Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	//@formatter:on

	private boolean hasBackFacingCamera() {
		return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private boolean hasFrontFacingCamera() {
		return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	private boolean isRepeatActivity() {
		// True only when FLAG_ACTIVITY_BROUGHT_TO_FRONT is set and FLAG_ACTIVITY_CLEAR_TOP is not.
		return (0 != (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) && (0 == (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void createSiteTable() {
		// Runs the helper's table-creation SQL for both site tables, then calls the notification
		// helper's onCreate on its own writable database.
		mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlMainTable);
		mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlSecondTable);
		NotificationMsgDBHelper dbhelper = NotificationMsgDBHelper.getInstance(this);
		dbhelper.onCreate(dbhelper.getWritableDatabase());
	}

	/**
	 * Binds the views and reads the starting mode from the currentStatus extra, which defaults to
	 * 0 (normal mode). The exit animation's end callback sets the tip layout to GONE, which is why
	 * closeAddSitePopup only has to start the animation.
	 */
	private void initShow() {
		showAddSiteTip = AnimationUtils.loadAnimation(this, R.anim.popup_enter);
		closeAddSiteTip = AnimationUtils.loadAnimation(this, R.anim.popup_exit);
		addSiteBtn = (ImageView) findViewById(R.id.AddSiteBtn);
		menu = (ImageView) findViewById(R.id.global_menu);
		siteManagerTitle = (TextView) findViewById(R.id.SiteManagerTitle);
		pager = (MyViewPager) findViewById(R.id.pager);
		tiplayout = (ViewGroup) findViewById(R.id.Tiplayout);
		mCurrentStatus = getIntent().getByteExtra("currentStatus", (byte) 0);

		adjustBtn(true);
		pager.setOnPageChangeListener(new PageChangedListener());
		pager.setScroll(true);
		closeAddSiteTip.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tiplayout.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// needChangePage is a one-shot request from another screen: 1 switches to the main
		// fragment, 2 to the view-selection fragment. It is reset to 0 in either case so the
		// switch happens only once.
		if (DialogFragmentManager.needChangePage == 1) {
			if (DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient) != null) {
				DialogFragmentManager.getInstance().changeFragment(FragmentType.MainMoblieClient, null, null);
			}
			DialogFragmentManager.needChangePage = 0;
		} else if (DialogFragmentManager.needChangePage == 2) {
			if (DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient) != null) {
				DialogFragmentManager.getInstance().changeFragment(FragmentType.ViewSelection, null, null);
			}
			DialogFragmentManager.needChangePage = 0;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void adjustTotalPage() {
		Cursor cursor = mSiteDBHelper.selectAll();
		dataCount = cursor.getCount();

		// Ceiling division of the row count by rows per page; for example 17 sites at 8 per page
		// gives 2 remainder 1, so 3 pages.
		if (dataCount % Cell_Count == 0) {
			totalPage = dataCount / Cell_Count;
		} else {
			totalPage = (dataCount / Cell_Count) + 1;
		}

		cursor.close();
	}

	/**
	 * Rebuilds the site list from the database in the chosen sort order, rebuilds the menu,
	 * computes the page count and the starting page, and then resets the pager. With no rows it
	 * only swaps the menu and, outside edit mode, shows the add-site tip after 500 ms.
	 */
	private void prepareData() {
		// 每次讀取站台資料前都要先 clear
		allSitesListData.clear();

		Cursor cursor;
		int mSortSetting = sortModeSetting.getInt("SortMode", 0);
		// The newest-first order comes straight from the query. A-to-Z and Z-to-A are applied
		// after loading by Sort.SiteSort, which is given the full index range.
		if (Sort.SortMode.getStatus(mSortSetting) == Sort.SortMode.LastToOld)
			cursor = mSiteDBHelper.selectAll_DESC();
		else
			cursor = mSiteDBHelper.selectAll();

		dataCount = cursor.getCount();

		if (dataCount == 0) {
			mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(this, this, false);
			if (isEdit) {
				pager.removeAllViews();
			} else
				mHandler.postDelayed(mRunnable, 500);
		} else {
			mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(this, this, true);
			for (int index = 0; index < dataCount; index++) {
				cursor.moveToPosition(index);

				SitesListData tmp = new SitesListData();
				tmp.SITE_ID = cursor.getString(cursor.getColumnIndex("SITE_ID"));
				tmp.name = cursor.getString(cursor.getColumnIndex("NAME"));
				tmp.type_id = cursor.getString(cursor.getColumnIndex("TYPE_ID"));
				tmp.LoginHost = cursor.getString(cursor.getColumnIndex("HOST"));
				tmp.LoginPort = cursor.getString(cursor.getColumnIndex("PORT"));
				tmp.LoginAccount = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
				tmp.LoginPassword = cursor.getString(cursor.getColumnIndex("PASSWORD"));
				tmp.TimeoutValue = cursor.getString(cursor.getColumnIndex("TIMEOUT"));
				tmp.latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
				tmp.longitude = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
				tmp.SubscriptionArn = cursor.getString(cursor.getColumnIndex("SUBSCRIPTIONARN"));
				// Null ARN and URI columns become empty strings, so later contains and equals
				// calls on them do not see null.
				if (tmp.SubscriptionArn == null)
					tmp.SubscriptionArn = "";
				String protocol = cursor.getString(cursor.getColumnIndex("PROTOCOL"));
				// Rows with no stored protocol get a default by server type: 0 for the media, ENR,
				// ERC, NVR, CMS and cloud types, and 1 for every other type.
				if (protocol == null) {
					ServerType type = ServerType.getType(tmp.type_id);
					if (type == ServerType.MediaServer || type == ServerType.ENR || type == ServerType.ERCServer || type == ServerType.NVR || type == ServerType.CMS || type == ServerType.Cloud)
						tmp.protocol = 0;
					else
						tmp.protocol = 1;
				} else {
					tmp.protocol = Byte.valueOf(protocol);
				}
				tmp.uri = cursor.getString(cursor.getColumnIndex("URI"));
				if (tmp.uri == null)
					tmp.uri = "";
				if (cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")) != null && !cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")).equals("false"))
					tmp.isReceived = true;
				else
					tmp.isReceived = false;
				// The local flag is stored inside TYPE_ID; updateData writes it back as typeId
				// plus "/" plus isLocal.
				if (tmp.type_id.contains("true"))
					tmp.isLocal = "true";
				else
					tmp.isLocal = "false";
				allSitesListData.add(tmp);
			}

			if (Sort.SortMode.getStatus(mSortSetting) == Sort.SortMode.AtoZ || Sort.SortMode.getStatus(mSortSetting) == Sort.SortMode.ZtoA)
				Sort.SiteSort(allSitesListData, 0, allSitesListData.size() - 1, Sort.SortMode.getStatus(mSortSetting));

			if (dataCount % Cell_Count == 0) {
				totalPage = dataCount / Cell_Count;
			} else {
				totalPage = (dataCount / Cell_Count) + 1;
			}
			// Restores the page that holds the remembered first index; for example index 19 with 8
			// rows per page opens page 2.
			currentPage = getIntent().getIntExtra("CurrentSiteFirstIndex", 0) / Cell_Count;

			notifyItemIndex = -1;

			if (getIntent().getBooleanExtra("isFromNotifi", false)) {
				String siteID = getIntent().getStringExtra("Site_id");
				String index = getIntent().getStringExtra("NotifyDBIndex");
				NotificationMsgDBHelper dbhelper = NotificationMsgDBHelper.getInstance(this);
				NotificationMessage tmp = dbhelper.selectNotifiMsg(index);

				// The notification is matched on sourceKey when it has a channel type and on
				// sourceArn when it does not. A site matches when its SITE_ID is equal and its
				// subscription ARN contains that value.
				String topicArn = "";
				if (!tmp.channelType.equals(""))
					topicArn = tmp.sourceKey;
				else
					topicArn = tmp.sourceArn;

				boolean hasDevice = false;

				// On a match, i picks the page and the row; for example i = 10 with 8 rows per
				// page gives page 1, row 2, and the message is marked read. The flag is set only
				// when the last index is reached without any match, which leads to the not-found
				// error.
				for (int i = 0; i < allSitesListData.size(); i++) {
					if (allSitesListData.get(i).SITE_ID.equals(siteID) && allSitesListData.get(i).SubscriptionArn.contains(topicArn)) {
						currentPage = i / Cell_Count;
						notifyItemIndex = i % Cell_Count;

						// update message's status
						ContentValues contentValue = new ContentValues();
						contentValue.put("Read", String.valueOf(true));
						dbhelper.updateData(index, contentValue);

						break;
					} else if (i == allSitesListData.size() - 1) {
						hasDevice = true;
					}
				}

				if (hasDevice) {
					showErrorMessage(getString(R.string.error), getString(R.string.not_found), null);
					stopService(new Intent(this, ActivityDispatcher.class));
				}
			}

			// Edit mode rebuilds its own adapter through editSiteEvent; otherwise a fresh adapter
			// is set and the computed page is selected.
			if (isEdit)
				editSiteEvent();
			else {
				pager.setAdapter(new ScreenSlidePagerAdapter());
				pager.setCurrentItem(currentPage);
			}
		}
		cursor.close();
	}

	/**
	 * Returns the sites at positions index up to, but not including, end. It holds the same
	 * objects as allSitesListData, so end must not exceed that list's size.
	 */
	public ArrayList<SitesListData> getOnePageData(int index, int end) {
		ArrayList<SitesListData> onePageData = new ArrayList<SitesListData>();

		for (int i = index; i < end; i++) {
			onePageData.add(allSitesListData.get(i));
		}
		return onePageData;
	}

	/**
	 * Rewrites type_id from the server type the login reported, keeping the local flag. It then
	 * saves every field of the site to the database. Video servers go through an update overload
	 * that also takes DataManager's video server.
	 */
	private void updateData(SitesListData sitesListData, ServerType serverType) {
		ContentValues val = new ContentValues();

		sitesListData.type_id = ServerType.getTypeId(serverType) + "/" + sitesListData.isLocal;
		val.put("SITE_ID", sitesListData.SITE_ID);
		val.put("NAME", sitesListData.name);
		val.put("TYPE_ID", sitesListData.type_id);
		val.put("HOST", sitesListData.LoginHost);
		val.put("PORT", sitesListData.LoginPort);
		val.put("ACCOUNT", sitesListData.LoginAccount);
		val.put("PASSWORD", sitesListData.LoginPassword);
		val.put("TIMEOUT", sitesListData.TimeoutValue);
		val.put("LATITUDE", sitesListData.latitude);
		val.put("LONGITUDE", sitesListData.longitude);
		val.put("SUBSCRIPTIONARN", sitesListData.SubscriptionArn);

		if (serverType == ServerType.VideoServer)
			mSiteDBHelper.update(val, sitesListData.SITE_ID, DataManager.getInstance().getVideoServer());
		else
			mSiteDBHelper.update(val, sitesListData.SITE_ID);
	}

	/**
	 * Runs on the thread whose looper created it, so results posted from onFinished are handled
	 * here. Loading is cancelled before every case. After the switch, isFromNotifi is cleared so
	 * notification data is applied only once per launch.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			cancelLoading();

			switch (msg.what) {
			case SettingError:
				stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
				showMessage(getString(R.string.InvalidServerType));
				break;

			case 400:
				stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));

				// String.valueOf turns a missing ErrorCode into the text "null", which is why that
				// literal marks the no-code case; 1006 gets the maximum-connections message.
				String code = String.valueOf(msg.getData().getString("ErrorCode"));
				if (code.equals("1006")) {
					showMessage(getString(R.string.loginMaximumConnectionsfailMsgStr) + " (" + code + ")");
				} else if (!code.equals("null")) {
					showMessage(getString(R.string.loginNetworkfailMsgStr) + " (" + code + ")");
				} else {
					showMessage(getString(R.string.loginNetworkfailMsgStr));
				}
				break;

			case 401:
				stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
				showMessage(getString(R.string.loginfailContentMsgStr));
				break;

			case NO_UNIT_TYPE:
				stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
				showMessage(getString(R.string.NoUnitType));
				break;

			// Before opening view selection, it saves the site with the server type the login
			// reported. It also stores the clicked item's index as CurrentSiteFirstIndex so
			// returning reopens that page. A notification launch with no product info only stops
			// the dispatcher service. The modification service is started in every branch.
			case ChangeToViewSelection:
				if (getIntent().getBooleanExtra("isFromNotifi", false)) {
					if (DataManager.getInstance().getProductInfo() != null) {
						String index = getIntent().getStringExtra("NotifyDBIndex");
						NotificationMessage notification = NotificationMsgDBHelper.getInstance(MainMobileClientActivity.this).selectNotifiMsg(index);

						DataManager.getInstance().setNotification(getIntent().getBooleanExtra("isFromNotifi", false));
						DataManager.getInstance().setNotificationMsg(notification);

						updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
						startActivityForResult(new Intent(MainMobileClientActivity.this, ViewSelectionActivity.class), 1);
						getIntent().putExtra("CurrentSiteFirstIndex", getIntent().getIntExtra("OnItemClickIndex", currentPage));
					} else {
						stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
					}
				} else {
					updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
					startActivityForResult(new Intent(MainMobileClientActivity.this, ViewSelectionActivity.class), 1);
					getIntent().putExtra("CurrentSiteFirstIndex", getIntent().getIntExtra("OnItemClickIndex", currentPage));
				}

				startService(new Intent(MainMobileClientActivity.this, GetModificationDataService.class));
				break;

			case DeviceConnectedFail:
				stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
				break;
			case ChangeToCloudProject:
				updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
				// Request code 1 is shared by the cloud, view-selection and live-view screens, so
				// onActivityResult treats their returns the same way.
				startActivityForResult(new Intent(MainMobileClientActivity.this, CloudProject.class), 1);
				break;

			case ChangeToLiveView:
				boolean isFromNotifi = getIntent().getBooleanExtra("isFromNotifi", false);
				if (isFromNotifi) {
					String index = getIntent().getStringExtra("NotifyDBIndex");
					NotificationMessage notification = NotificationMsgDBHelper.getInstance(MainMobileClientActivity.this).selectNotifiMsg(index);
					DataManager.getInstance().setNotification(isFromNotifi);
					DataManager.getInstance().setNotificationMsg(notification);
				}

				updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
				startActivityForResult(new Intent(MainMobileClientActivity.this, DetailView.class), 1);
				getIntent().putExtra("CurrentSiteFirstIndex", getIntent().getIntExtra("OnItemClickIndex", currentPage));
				break;

			case UnsubscribeSuccessed:
				deleteSite(mDeleteSiteID);
				break;

			case UnsubscribeFailed:
				int errorCode = msg.getData().getInt("errorCode");
				String errorMessage = getString(R.string.connect_to_notification_server_failed);
				errorMessage += "(" + errorCode + ")";
				showErrorMessage(getString(R.string.error), errorMessage, null);
				break;
			default:
				break;
			}

			getIntent().putExtra("isFromNotifi", false);
			super.handleMessage(msg);
		}
	}

	public void setOnItemClickIndex(int index) {
		// Turns a row on the current page into an absolute list index; for example page 2, row 3,
		// with 8 rows per page gives 19.
		getIntent().putExtra("OnItemClickIndex", pager.getCurrentItem() * Cell_Count + index);
	}

	/**
	 * Dismissing the error dialog also turns pager scrolling back on.
	 */
	public void showMessage(String message) {
		showErrorMessage(getString(R.string.loginFailErrorTitle), message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pager.setScroll(true);
			}
		});
	}

	private class PageChangedListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Ignored when the pager has no child with an id equal to the position. A position at or
		 * past totalPage wraps back to page 0. The global menu is dismissed on every selection.
		 */
		@Override
		public void onPageSelected(int arg0) {
			mGlobalMenuList.dismiss();
			if (pager.findViewById(arg0) == null) {
				return;
			}
			currentPage = arg0;

			if (currentPage >= totalPage)
				currentPage = 0;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Clicks within 800 ms of the last accepted click are dropped. The global menu and the
		// close button in edit mode are exceptions and always go through.
		if (isFastDoubleClick()) {
			if (!(id == R.id.AddSiteBtn && mCurrentStatus == 1) && id != R.id.global_menu)
				return;
		}

		if (id == R.id.global_menu) {
			if (!mGlobalMenuList.isShow())
				mGlobalMenuList.show(menu, true);
			else
				mGlobalMenuList.dismiss();
		} else if (id == R.id.AddSiteBtn) {
			if (!isEdit)
				addSiteEvent();
			else
				exitFromEdit();
		}
	}

	public boolean isFastDoubleClick() {
		// lastClickTime is updated only on accepted clicks, so a quick run of taps is measured
		// from the first one. The first click ever (lastClickTime 0) is never treated as fast.
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;

		if (timeD < 800 && lastClickTime != 0) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public void addSiteEvent() {
		closeAddSitePopup();
		// At most 256 sites can be stored. SiteEdit receives the add flag and the current row
		// count, read before the new site is created.
		if (dataCount < 256) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromAddSite", true);
			bundle.putBoolean("STATUS", true); // add
			bundle.putInt("DB_SIZE", dataCount); // get db size before create
			Intent intent = new Intent(MainMobileClientActivity.this, SiteEdit.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		} else {
			showErrorMessage(getString(R.string.InvalidSiteNumberSizeWarningTitle), getString(R.string.InvalidSitesNumberSizeMsg), null);
		}
	}

	private void closeAddSitePopup() {
		// The exit animation runs only while the tip is visible; its listener hides the tip when
		// the animation ends.
		if (tiplayout.getVisibility() != View.GONE && tiplayout.getVisibility() != View.INVISIBLE)
			tiplayout.startAnimation(closeAddSiteTip);
	}

	/**
	 * Switches to site-management mode: it rebuilds the pager on the same page, retitles the
	 * screen, hides the menu and turns the add button into a close button.
	 */
	public void editSiteEvent() {
		isEdit = true;
		pager.setAdapter(new ScreenSlidePagerAdapter());
		pager.setCurrentItem(currentPage);
		siteManagerTitle.setText(R.string.SitesManagerTitleStr);
		menu.setVisibility(View.INVISIBLE);
		addSiteBtn.setImageResource(R.drawable.close_icon2x);
		mCurrentStatus = 1;
	}

	public void exitFromEdit() {
		isEdit = false;
		// Stores the first index of the visible page before prepareData rebuilds the list, so the
		// user stays on that page.
		getIntent().putExtra("CurrentSiteFirstIndex", pager.getCurrentItem() * Cell_Count);

		prepareData();
		addSiteBtn.setImageResource(R.drawable.global_menu_addsite_2x);
		mCurrentStatus = 0;
		siteManagerTitle.setText(R.string.SitesLoginStr);
		menu.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("peter", "requestCode:" + requestCode);
		// Returns from the screens opened with request code 1 copy the notification flag back from
		// DataManager into the intent and stop the loading indicator. Other request codes are
		// ignored here.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			getIntent().putExtra("isFromNotifi", DataManager.getInstance().getNotification());
			cancelLoading();
		}
	}

	private class ScreenSlidePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return totalPage;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager treat every page as changed, so all pages are rebuilt
			// when the data set changes.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Attaches or detaches this activity as the click listener of both header buttons.
	 */
	private void adjustBtn(boolean en) {
		if (en) {
			addSiteBtn.setOnClickListener(this);
			menu.setOnClickListener(this);
		} else {
			addSiteBtn.setOnClickListener(null);
			menu.setOnClickListener(null);
		}
	}

	private class PagerRunnable implements Runnable {
		@Override
		public void run() {
			// Measures the row layout only once. For example, if the pager is 1000 px tall and 56
			// dip is 112 px, Cell_Count is 8. The 104 px left over is shared out as 13 px per row,
			// so a row is 125 px. One dip is then taken off each row.
			if (Cell_Count == 0) {
				int height = pager.getHeight();
				One_Cell_Hight = JUtil.dip2px(MainMobileClientActivity.this, 56);
				Cell_Count = height / One_Cell_Hight;

				One_Cell_Hight = One_Cell_Hight + ((height % One_Cell_Hight) / Cell_Count);
				One_Cell_Hight = One_Cell_Hight - JUtil.dip2px(MainMobileClientActivity.this, 1);
			}
			prepareData();
		}
	}

	/**
	 * Shows the add-site tip with its enter animation; prepareData posts it when there are no
	 * sites.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			tiplayout.setVisibility(View.VISIBLE);
			tiplayout.startAnimation(showAddSiteTip);
		}
	};

	public void startLoading() {
		showLoading();
	}

	public void delectDialog(final SitesListData sitesListData) {
		JDialog.showDialog(this, getString(R.string.EditDeleteAlertDialogTitle), getString(R.string.EditDeleteAlertDialogMsg) + " " + sitesListData.name + "?", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sites that receive notifications may first need a remote unsubscribe, and then
				// the row is deleted only when the reply arrives. Cameras and devices always
				// unsubscribe first. A video server is deleted at once when hasRegisterVideoServer
				// returns true for its ARN, and otherwise unsubscribes first. All other types, and
				// sites without notifications, are deleted at once.
				ServerType serverType = ServerType.getType(sitesListData.type_id);
				if (sitesListData.isReceived) {
					if (serverType == ServerType.VideoServer) {
						if (mSiteDBHelper.hasRegisterVideoServer(sitesListData.SubscriptionArn)) {
							deleteSite(sitesListData.SITE_ID);
						} else {
							mDeleteSiteID = sitesListData.SITE_ID;
							unsubscribeCamera(sitesListData.SubscriptionArn);
						}
					} else if (serverType == ServerType.Cam || serverType == ServerType.Device) {
						mDeleteSiteID = sitesListData.SITE_ID;
						unsubscribeCamera(sitesListData.SubscriptionArn);
					} else {
						deleteSite(sitesListData.SITE_ID);
					}
				} else {
					deleteSite(sitesListData.SITE_ID);
				}
				dialog.dismiss();
			}
		});
	}

	private void deleteSite(String deleteSiteID) {
		mSiteDBHelper.delete(deleteSiteID);
		// Keeps the user on the current page while the list is reloaded without the deleted site.
		getIntent().putExtra("CurrentSiteFirstIndex", pager.getCurrentItem() * Cell_Count);
		prepareData();
	}

	private void unsubscribeCamera(String arn) {
		// Loading stays visible until MyHandler cancels it for the unsubscribe result. The device
		// token, user name, login token and key come from the first row of the notification table
		// and build the request. The result comes back through onFinished, since this activity is
		// passed as the listener.
		showLoading();
		UnsubscribeAction action = new UnsubscribeAction();
		action.setIsRegisterNotificationServer(true);
		Cursor c = mSiteDBHelper.selectNotifiTable_All();
		c.moveToPosition(0);
		String deviceToken = c.getString(c.getColumnIndex(SiteDBHelper.NotificationTable_Field[1]));
		String userName = c.getString(c.getColumnIndex(SiteDBHelper.NotificationTable_Field[2]));
		String loginToken = c.getString(c.getColumnIndex(SiteDBHelper.NotificationTable_Field[3]));
		String loginKey = c.getString(c.getColumnIndex(SiteDBHelper.NotificationTable_Field[4]));
		c.close();
		String host = UrlManager.getInstance().getUnsubscriptionUrl(deviceToken, userName);
		action.setParameter(host, loginToken, loginKey, this);
		action.setSubscriptionArn(arn);
		mXmlHandler.start(action);
	}

	public void editItem(SitesListData sitesListData) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(MainMobileClientActivity.this, SiteEdit.class);
		bundle.putBoolean("STATUS", false);
		bundle.putBoolean("isFromAddSite", false);
		bundle.putString("SITE_ID", sitesListData.SITE_ID);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
		// Remembers the current page so the list reopens there after SiteEdit returns.
		getIntent().putExtra("CurrentSiteFirstIndex", pager.getCurrentItem() * Cell_Count);
	}

	@Override
	public void onBackPressed() {
		// Both shared singletons are released after the normal back handling, so the next launch
		// starts with fresh instances.
		super.onBackPressed();
		DataManager.setInstanceNull();
		DialogFragmentManager.setInstanceNull();
	}

	@Override
	public void onItemClick(int item) {
		// Only the first map choice (Google) is acted on. It clears any saved search text and
		// marker before opening G_Map. Request code 2 is used, so onActivityResult ignores its
		// result.
		if (item == GlobalMenuFactory.Map) {
			String[] maps = { getString(R.string.google_map), getString(R.string.baidu_map) };
			final SingleDialog s = new SingleDialog(MainMobileClientActivity.this);
			final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Activity.MODE_PRIVATE);
			s.showListDialog(R.string.choose_map, maps, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == 0) {
						if (!sharedPreferences.getString("searchAutoComplete", "").equals(""))
							sharedPreferences.edit().remove("searchAutoComplete").commit();

						if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
							sharedPreferences.edit().remove("searchMarkerTitle").commit();
							sharedPreferences.edit().remove("searchMarkerLat").commit();
							sharedPreferences.edit().remove("searchMarkerLng").commit();
							sharedPreferences.edit().remove("searchMarkerType").commit();
						}

						Bundle bundle = new Bundle();
						bundle.putInt("changeGoogleMapView", 1);
						Intent gmap_intent = new Intent(MainMobileClientActivity.this, G_Map.class);
						gmap_intent.putExtras(bundle);
						startActivityForResult(gmap_intent, 2);
					}
				}
			});
		} else if (item == GlobalMenuFactory.ManageSite) {
			editSiteEvent();
		} else if (item == GlobalMenuFactory.Sorting) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sort_dialog_title);
			// choiceSortMode holds the pending selection. It is saved only when OK is pressed, and
			// the list then reloads from the first page; Cancel discards it.
			choiceSortMode = sortModeSetting.getInt("SortMode", 0);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sortModeSetting.edit().putInt("SortMode", choiceSortMode).commit();
					getIntent().putExtra("CurrentSiteFirstIndex", 0);
					prepareData();
				}
			});

			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setSingleChoiceItems(R.array.SiteSortItem, sortModeSetting.getInt("SortMode", 0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int sort) {
					choiceSortMode = sort;
				}
			});

			AlertDialog coustomDialog = builder.create();
			coustomDialog.setCanceledOnTouchOutside(false);
			coustomDialog.show();
		} else if (item == GlobalMenuFactory.Version) {
			JDialog.showMessage(this, getString(R.string.VersionInfoStr), getString(R.string.VersionMsgStr) + " " + versionName);
		} else if (item == GlobalMenuFactory.Notification_Server) {
			startActivity(new Intent(this, NotificationServerSetting.class));
		}
	}

	@Override
	public void onFinished(XmlType xmlType, boolean success, Object result) {
		// Only unsubscribe results are handled. Both outcomes are passed to MyHandler as messages,
		// and on failure the result object is read as an Integer error code.
		if (xmlType == XmlType.UnsubscribeAction) {
			if (success) {
				Message m = new Message();
				m.what = UnsubscribeSuccessed;
				handler.sendMessage(m);
			} else {
				int errorCode = (Integer) result;
				Message m = new Message();
				Bundle b = new Bundle();
				b.putInt("errorCode", errorCode);
				m.setData(b);
				m.what = UnsubscribeFailed;
				handler.sendMessage(m);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent reads, such as isFromNotifi and the
		// notification index, see the newest launch's extras.
		setIntent(intent);
	}

	@Override
	public void onDialogFragmentReturnListener(String fragmentTag, Intent intent) {
		// When the TV wall list fragment returns, the loading indicator of the current common
		// fragment is cancelled.
		if (fragmentTag.equals(DialogFragmentManager.FragmentType.TvWallList.name()))
			DialogFragmentManager.getInstance().getuCrrentCommonFragment().cancelLoading();
	}
}
