package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Filter;
import acti.data.struct.GlobalItem;
import acti.data.struct.Map;
import acti.data.struct.SitesListData;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.XmlHandler;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener
{
	/**
	 * Per-key event record: the event code, whether it came from a network loss, and a timestamp.
	 * It is a value type in the access, posEvent and parkTimeOutEvent maps.
	 */
	private class TimeOutMsg
	{
		String code;
		boolean isNetworkLoss;
		long time;
	}

	private RelativeLayout titleFrame;

	private ProgressBar progressBarFrame;
	private ImageView back, menu;
	private TextView title;
	private TextView titlebar;
	private View toolbarTip;
	private Bitmap myBitmap;

	// These matrices will be used to move and zoom image
	private Matrix matrix = new Matrix();

	private Matrix savedMatrix = new Matrix();
	private Matrix beforMatrix = new Matrix();
	float touchX, touchY;
	private float MinScale;
	private float MaxScale = (float) 1.0;

	private DrawMapBitmap drawMap;

	private MyHandler myHandler;

	private GestureDetector mGesture;

	private ArrayList<Map.MapDeviceChild> mapDeviceChild;
	private ArrayList<Map.MapDeviceChild> mapDevicePermissionChild;
	private ArrayList<Map.MapViewsChild> mapViewsChild;
	private ArrayList<Map.MapSourceLinkChild> mapSourceLinkChild;
	private ArrayList<Map.MapSourceLinkChild> mapSourcePermissionChild;
	private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;
	private ArrayList<Map.MapPOSChild> MapPOSChild;
	private TreeMap<Integer, Map.MapData> mapData;

	private boolean isDraw;
	private boolean isMaxScale;
	private boolean isBack;
	private Map map;
	private String mapId;
	private float scaleX, scaleY, scaleMin;

	/**
	 * Touch modes held in mode: no gesture, one-finger drag, or pinch zoom.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private static final int showDeviceDialog = 0x1;
	private static final int ViewOrSourceDialog = 0x2;
	private static final int removeProgress = 0x3;
	private static final int networkDIODialog = 0x4;
	private static final int removeEventlist = 0x5;
	private static final int CancelLoading = 0x6;
	private static final int CreateDialogFragment = 0x7;

	// surfaceView
	private SurfaceView mapSurface;
	private SurfaceHolder mapHolder;
	private float saveScale;
	private int mode = NONE;

	// Remember some things for zooming
	private PointF mid = new PointF();
	private PointF last = new PointF();
	private PointF start = new PointF();
	private float dist = 1f;
	private float viewWidth;
	private float viewHeight;
	private String currentType;
	private String goToId;

	/**
	 * These are static, so every instance of this activity shares them. onResume clears
	 * mapElementList and filterList, so data set before a resume does not survive it.
	 */
	private static ArrayList<Element> mapElementList;
	private static ArrayList<Element> mapExtentDeviceList;
	private static String viewTitleName;
	private static ArrayList<Filter> filterList;

	private String userName;
	private String userPassword;
	private HashMap<String, HashMap<String, String>> networkDIOMsg = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, String[]> getNetworkDIO;
	private HashMap<String, String> networkLoss;
	private HashMap<String, String> sourceNetworkLoss;
	private HashMap<String, String> videoLoss;
	private HashMap<String, String> checkVideoLoss;
	private HashMap<String, String> recordStatus;
	private HashMap<String, TimeOutMsg> posEvent;
	private HashMap<String, TimeOutMsg> access;
	private HashMap<String, ArrayList<String>> deviceEventList;
	private HashMap<String, HashMap<String, String>> parkEventlist;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;

	public float M1x = -10;
	public float M1y = -10;
	public float S1x = -10;
	public float S1y = -10;

	private float deviceIconHeight;
	private float deviceIconWidth;
	private float anglewidth;
	private float angleHeight;
	private float extendDevicewidth;
	private float extendDeviceHeight;

	private ArrayList<GlobalItem> mLiveGlobalItems;
	private GlobalMenuList mGlobalMenuList;

	private Bitmap mapBitmap;
	private String mapUrl;

	private boolean firstScale;
	private float firstx, firsty;

	private boolean isThreadRunning;

	private SingleDialog singleDialog;

	private XmlHandler mXmlHandler;
	private XmlHandler msgXmlHandler;

	private String AccessMsgCode;
	private String AccessMsgSrc;
	private boolean isView;

	private HttpGetTool httpGetTool = new HttpGetTool();
	boolean isContentLengthToobig = true;

	private boolean isNotificationMsg = false;
	private boolean isAccessMsg = false;

	// Double tap zooms in by half the scale range, or resets to the minimum scale once past the maximum
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			if (matrix != null)
			{
				float x = event.getX();
				float y = event.getY();
				// Taps outside the drawn image are ignored. Zoom is also skipped when MaxScale and
				// MinScale are within 0.05, because there is no useful range to step through.
				if (isPointInImage(x, y) && MaxScale - MinScale > 0.05)
				{
					float oldScale = saveScale;
					// Each tap adds half the range. With MinScale 0.5 and MaxScale 1.0 the step is
					// 0.25, so the scale goes 0.5, 0.75, 1.0, then 1.25, which passes the maximum
					// and snaps back to 0.5.
					float step = (MaxScale - MinScale) / 2.0f;
					saveScale = saveScale + step;
					// Past the maximum, the matrix is rebuilt from scratch at MinScale and shifted
					// by firstx/firsty, returning the map to its first-fit position.
					if (saveScale > MaxScale)
					{
						saveScale = MinScale;
						matrix.set(savedMatrix);
						matrix.setScale(saveScale, saveScale);
						matrix.postTranslate(firstx, firsty);
					}
					else
					{
						// postScale takes a ratio, not an absolute scale. Going from 0.5 to 0.75
						// gives a factor of 1.5.
						float scale = saveScale / oldScale;
						matrix.postScale(scale, scale);
						// postScale scales about the origin, so the tapped point ends up at x *
						// scale. This translation moves that point to the view centre, using the
						// size recorded in surfaceChanged.
						float dx = viewWidth / 2.0f - x * scale;
						float dy = viewHeight / 2.0f - y * scale;
						matrix.postTranslate(dx, dy);
					}
				}
				// Runs even when no zoom happened, so the image is re-centred after every double
				// tap.
				checkCenter();
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_view);

		// Without the shared DataManager there is no session, so the activity closes before any
		// view setup.
		if (DataManager.isInstanceNull())
		{
			finish();
		}
		else
		{
			SitesListData sitesListData = DataManager.getInstance().getSitesListData();
			if (sitesListData != null)
			{
				initShow();

				userName = sitesListData.LoginAccount;
				userPassword = sitesListData.LoginPassword;
				// 打開執行線程
				isThreadRunning = true;
				firstScale = true;
				isView = false;
				myHandler = new MyHandler();
				mapInit();
			}
			else
			{
				// The site list is missing, so the whole activity stack is cleared and the main
				// client screen is opened as a fresh task.
				AppManager.removeAllActivityStack();

				Intent mainViewintent = new Intent(this, MainMobileClientActivity.class);
				mainViewintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainViewintent);
			}
		}
	}

	/**
	 * Writes into the shared static list. It must be non-null and the index must be in range,
	 * which onResume does not guarantee since it sets the list to null.
	 */
	public void setMapElement(int index, Element mapElement)
	{
		mapElementList.set(index, mapElement);
	}

	public ArrayList<Element> getMapElement()
	{
		return mapElementList;
	}

	public void setMapElementNull()
	{
		mapElementList = null;
	}

	public String getViewTitleName()
	{
		return viewTitleName;
	}

	/**
	 * Always returns null.
	 */
	public String setViewTitleNameNull()
	{
		viewTitleName = null;
		return viewTitleName;
	}

	public ArrayList<Filter> getMapElementFilter()
	{
		return filterList;
	}

	private void mapInit()
	{
		// The launching intent must carry "mapId", and getMapConfig() must hold an entry for it,
		// or the lookups below fail.
		Bundle bundle = getIntent().getExtras();
		singleDialog = new SingleDialog(this);
		mapId = bundle.getString("mapId");

		mapDeviceChild = new ArrayList<Map.MapDeviceChild>();
		mapDevicePermissionChild = new ArrayList<Map.MapDeviceChild>();
		mapDeviceChild = DataManager.getInstance().getMapConfig().get(mapId).getDeviceChildList();
		mapViewsChild = new ArrayList<Map.MapViewsChild>();
		mapViewsChild = DataManager.getInstance().getMapConfig().get(mapId).getViewsChildList();

		mGesture = new GestureDetector(mOnGesture);
		mapSourceLinkChild = new ArrayList<Map.MapSourceLinkChild>();
		mapSourcePermissionChild = new ArrayList<Map.MapSourceLinkChild>();
		mapSourceLinkChild = DataManager.getInstance().getMapConfig().get(mapId).getSourceLinkChildList();
		MapExtendedDevicesChild = new ArrayList<Map.MapExtendedDevicesChild>();
		MapExtendedDevicesChild = DataManager.getInstance().getMapConfig().get(mapId).getExtendedDevicesChildList();
		MapPOSChild = new ArrayList<Map.MapPOSChild>();
		MapPOSChild = DataManager.getInstance().getMapConfig().get(mapId).getPOSChildList();
		mapData = new TreeMap<Integer, Map.MapData>();
		mapData = DataManager.getInstance().getMapConfig().get(mapId).getMapData();
		httpGetTool.setOnHttpGetListener(this);
		recordStatus = new HashMap<String, String>();
		networkLoss = new HashMap<String, String>();
		videoLoss = new HashMap<String, String>();
		checkVideoLoss = new HashMap<String, String>();
		getNetworkDIO = new HashMap<String, String[]>();
		sourceNetworkLoss = new HashMap<String, String>();
		access = new HashMap<String, TimeOutMsg>();
		posEvent = new HashMap<String, TimeOutMsg>();
		deviceEventList = new HashMap<String, ArrayList<String>>();
		parkEventlist = new HashMap<String, HashMap<String, String>>();
		parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
		Bitmap temp;
		int index = R.drawable.view_linker_enable;
		// The icon bitmaps are decoded only to measure them. Each is recycled right away and only
		// its width and height are kept.
		temp = BitmapFactory.decodeResource(getResources(), index);
		deviceIconHeight = temp.getHeight();
		deviceIconWidth = temp.getWidth();

		bitmapRecycle(temp);

		int angleIndex = MapIcon.getInstance().deviceAngleDirection("1", "1");
		temp = BitmapFactory.decodeResource(getResources(), angleIndex);

		angleHeight = temp.getHeight();
		anglewidth = temp.getWidth();

		bitmapRecycle(temp);

		int extendDeviceIndex = R.drawable.networkdio_map_di_off;
		temp = BitmapFactory.decodeResource(getResources(), extendDeviceIndex);
		extendDeviceHeight = temp.getHeight();
		extendDevicewidth = temp.getWidth();

		bitmapRecycle(temp);

		map = DataManager.getInstance().getMap(mapId);
		String ip = DataManager.getInstance().getSitesListData().LoginHost;
		String port = DataManager.getInstance().getSitesListData().LoginPort;

		mapUrl = UrlManager.getInstance().getMapImageUrl(ip, port, map.getFileName());
		// 取得surface保留該屏幕所有內容
		mapSurface = (SurfaceView) findViewById(R.id.map_surfaceView);
		mapSurface.setBackgroundColor(Color.TRANSPARENT);
		// Carries over the matrix kept in MapMatrixData, so the map can reopen at the previous pan
		// and zoom.
		if (MapMatrixData.getInstance().getMatrix() != null)
			beforMatrix = MapMatrixData.getInstance().getMatrix();
		// 打開繪圖檔
		mapHolder = mapSurface.getHolder();
		// 焦點是在該view上
		mapSurface.setFocusable(true);
		// 這個設定時以touch 操控代替鍵盤
		mapSurface.setFocusableInTouchMode(true);

		mapSurface.setOnTouchListener(this);
		drawMap = new DrawMapBitmap();

		mapHolder.addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				// Stops the drawing loop as soon as the surface goes away, so nothing draws to a
				// dead holder.
				isThreadRunning = false;
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				// The view size is only known here. Until this callback runs, viewWidth and
				// viewHeight stay 0.
				viewWidth = width;
				viewHeight = height;
			}
		});
		LinearLayout bottem_bar = (LinearLayout) findViewById(R.id.SiteViewtoolbar);
		bottem_bar.setVisibility(View.GONE);

		// Event state kept in MapMatrixData replaces the empty maps above only when present.
		// onFinish sets it back to null.
		if (MapMatrixData.getInstance().getDeviceEvent() != null)
			deviceEventList = MapMatrixData.getInstance().getDeviceEvent();
		if (MapMatrixData.getInstance().getNetworkLossEvent() != null)
			networkLoss = MapMatrixData.getInstance().getNetworkLossEvent();
		if (MapMatrixData.getInstance().getVideoLossEvent() != null)
			videoLoss = MapMatrixData.getInstance().getVideoLossEvent();

		// Each serialized extra falls back to an empty map, so later code never sees null for
		// these fields.
		if ((HashMap<String, String[]>) getIntent().getSerializableExtra("getNetworkDIO") != null)
			getNetworkDIO = (HashMap<String, String[]>) getIntent().getSerializableExtra("getNetworkDIO");
		else
			getNetworkDIO = new HashMap<String, String[]>();
		if ((HashMap<String, String>) getIntent().getSerializableExtra("sourceNetworkLoss") != null)
			sourceNetworkLoss = (HashMap<String, String>) getIntent().getSerializableExtra("sourceNetworkLoss");
		else
			sourceNetworkLoss = new HashMap<String, String>();

		if ((HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("access") != null)
			access = (HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("access");
		else
			access = new HashMap<String, TimeOutMsg>();
		if ((HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("posEvent") != null)
			posEvent = (HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("posEvent");
		else
			posEvent = new HashMap<String, TimeOutMsg>();
		if ((HashMap<String, HashMap<String, String>>) getIntent().getSerializableExtra("parkEventlist") != null)
			parkEventlist = (HashMap<String, HashMap<String, String>>) getIntent().getSerializableExtra("parkEventlist");
		else
			parkEventlist = new HashMap<String, HashMap<String, String>>();
		if ((ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("parkTimeOutEvent") != null)
			parkTimeOutEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("parkTimeOutEvent");
		else
			parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the shared static lists on every resume, including resumes after returning from
		// another screen.
		mapElementList = null;
		filterList = null;
		isThreadRunning = true;
		isBack = true;

		// A handler passed in the intent is reused. Otherwise a new one is made. The listener is
		// rebound on every resume because this instance may be new.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null)
			mXmlHandler = new XmlHandler();
		mXmlHandler.setListener(this);

		msgXmlHandler = (XmlHandler) getIntent().getSerializableExtra("MsgXmlHandler");
		if (msgXmlHandler == null)
			msgXmlHandler = new XmlHandler();
		msgXmlHandler.setListener(this);

		// The refresh thread and the map updates start only when product info has loaded.
		if (DataManager.getInstance().getProductInfo() != null)
		{
			startThread();
			MapMatrixData.getInstance().startEMap();
		}
	}

	private void initShow()
	{
		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
		title = (TextView) findViewById(R.id.title);
		titlebar = (TextView) findViewById(R.id.camera_title);
		back = (ImageView) findViewById(R.id.back);
		menu = (ImageView) findViewById(R.id.global_menu);
		progressBarFrame = (ProgressBar) findViewById(R.id.map_progressbar);
		progressBarFrame.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		menu.setOnClickListener(this);
		toolbarTip = findViewById(R.id.toolbar_tip);
		toolbarTip.setOnClickListener(this);
		// Portrait keeps the title bar. Landscape goes fullscreen, hides it, and shows the toolbar
		// tip unless the preference stored for this orientation says otherwise (default: shown).
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			titleFrame.setVisibility(View.VISIBLE);
			toolbarTip.setVisibility(View.GONE);
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			titleFrame.setVisibility(View.GONE);
			if (getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE).getBoolean(String.valueOf(orientation) + ":isToolBarTipVisible", true))
				toolbarTip.setVisibility(View.VISIBLE);
			else
				toolbarTip.setVisibility(View.GONE);
		}
		CurrentPage = getIntent().getIntExtra("Current Page", 0);
		String mapTitle = getIntent().getExtras().getString("mapTitle");
		titlebar.setText(mapTitle);
		title.setText("Map View");
		initGlobalItems();
	}

	private void initGlobalItems()
	{
		mLiveGlobalItems = new ArrayList<GlobalItem>();
		mGlobalMenuList = GlobalMenuFactory.getInstance().createEmapMenu(this, this, mLiveGlobalItems);
		mGlobalMenuList.setData(mLiveGlobalItems);
		// With no menu entries the button is hidden. In portrait it is INVISIBLE, so it still
		// holds its place in the title bar. In landscape it is GONE.
		if (mLiveGlobalItems.size() == 0)
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				menu.setVisibility(View.INVISIBLE);
			else
				menu.setVisibility(View.GONE);
		}
		else
		{
			menu.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFinish()
	{
		filterList = null;
		// Normal exit returns CurrentPage / 6 using integer division, so page 14 returns 2. With
		// no DataManager it returns 0.
		if (!isView)
		{
			Intent intent = new Intent();
			if (DataManager.isInstanceNull())
			{
				intent.putExtra("Current Page", 0);
			}
			else
			{
				intent.putExtra("Current Page", CurrentPage / 6);
			}
			setResult(RESULT_OK, intent);
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("Current Page", 0);
			// When isView is true, currentType must be set, because it is dereferenced here. Only
			// "View" and "Source" add a target id.
			if (currentType.equals("View"))
				intent.putExtra("ViewId", goToId);
			else if (currentType.equals("Source"))
				intent.putExtra("SourceId", goToId);
			setResult(RESULT_OK, intent);
		}

		// Shared MapMatrixData state is cleared so the next map opens without this map's events or
		// image.
		MapMatrixData.getInstance().setDeviceEvent(null);
		MapMatrixData.getInstance().setNetworkLossEvent(null);
		MapMatrixData.getInstance().setVideoLossEvent(null);
		MapMatrixData.getInstance().setMapImage(null);
		MapMatrixData.getInstance().stopEMap();

		// The XML handlers are stopped only while the DataManager still exists.
		if (!DataManager.isInstanceNull())
		{
			mXmlHandler.stop();
			DataManager.getInstance().setSingleChannelSettingHashMapIsNull();
			msgXmlHandler.stop();
		}
	}

	private int CurrentPage;
}
