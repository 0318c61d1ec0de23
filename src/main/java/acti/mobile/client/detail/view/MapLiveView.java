/*
 * Shows one e-map, chosen by the "mapId" extra, as a zoomable bitmap on a SurfaceView, and draws
 * device, view, source, extended-device and POS markers over it from a background thread that
 * redraws in a loop. Event text pushed by the server through msgXmlHandler reaches getMessage,
 * which updates shared status maps (events, network, video and record loss, DIO, park, access and
 * POS codes). The drawing loop reads those maps on every pass to pick icons and overlays. Touches
 * change the transform matrix and leave a tap position that the drawing loop tests against marker
 * bounds; a hit becomes a MyHandler message that opens an action dialog on the UI thread. onPause
 * saves the matrix and status maps into MapMatrixData and the intent, and mapInit and onResume
 * restore them, so zoom and state survive a trip to a detail screen.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GlobalItem;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.MessageAction;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Map screen that opens a list dialog of actions for a chosen map element. The actions are live,
 * playback, sending a notification, sending to the TV wall and switching a DO.
 * <p>
 * Activity that draws a live e-map with device, view, source, extended-device and POS markers and
 * their status overlays, and turns taps on markers into handler messages.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener
{
	// Status record for door, reader, POS and Mode1 park events: the raw code, a network-loss flag
	// and a time in milliseconds. A time of 0 means not yet stamped. On its first draw the drawing
	// loop replaces such an entry with a copy stamped with the current time, and highlights the
	// marker for 10,000 ms after that stamp.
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
	// Last map image decoded from the network. It is also stored in MapMatrixData, and later calls
	// of getBitmapFromURL return that stored image instead of downloading again, until onFinish
	// clears it.
	private Bitmap myBitmap;

	//用於對圖片進行移動和縮放變換的矩陣
	/**
	 * matrix is the transform currently drawn. beforMatrix holds an earlier transform whose zoom
	 * and centre are restored when the map is entered again.
	 */
	// These matrices will be used to move and zoom image
	private Matrix matrix = new Matrix();

	//設置對圖片變換的矩陣
	private Matrix savedMatrix = new Matrix();
	private Matrix beforMatrix = new Matrix();
	// Screen position of a pending tap, set on ACTION_UP and read by the drawing thread. -1 in
	// either coordinate means no tap is pending. The first marker whose hit box contains the point
	// resets both to -1, so one tap selects at most one marker: the first hit in mapData order.
	float touchX, touchY;
	// MinScale is set on the first draw to the fit scale scaleMin. MaxScale stays 1.0, so pinch
	// and double tap stop at the image's own pixel size. Example: a 2000-pixel-wide map in a
	// 500-pixel view gives MinScale 0.25.
	private float MinScale;
	private float MaxScale = (float) 1.0;

	private DrawMapBitmap drawMap;

	/* Message */
	private MyHandler myHandler;

	/* Gesture */
	private GestureDetector mGesture;

	// Marker lists taken in mapInit from the map config entry for mapId. setMapElementList reads
	// the device, extended-device and POS lists to build the detail navigation order, while the
	// drawing loop walks mapData instead.
	private ArrayList<Map.MapDeviceChild> mapDeviceChild;
	private ArrayList<Map.MapDeviceChild> mapDevicePermissionChild;
	private ArrayList<Map.MapViewsChild> mapViewsChild;
	private ArrayList<Map.MapSourceLinkChild> mapSourceLinkChild;
	private ArrayList<Map.MapSourceLinkChild> mapSourcePermissionChild;
	private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;
	private ArrayList<Map.MapPOSChild> MapPOSChild;
	// All markers of the map, keyed by an integer. The drawing loop iterates in ascending key
	// order, so markers with higher keys are drawn on top of those with lower keys.
	private TreeMap<Integer, Map.MapData> mapData;

	private boolean isDraw;
	// isMaxScale is set once a pinch reaches MaxScale, so further spreading is ignored. isBack
	// makes the drawing loop pause 300 ms once after each onResume.
	private boolean isMaxScale;
	private boolean isBack;
	/* Map */
	private Map map;
	private String mapId;
	// Fit ratios of the view to the map image, computed when the image loads. scaleMin is the
	// smaller ratio, capped at 1, so a map smaller than the view is shown at its own size and is
	// never enlarged to fit.
	private float scaleX, scaleY, scaleMin;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// Message codes for MyHandler. Before sending showDeviceDialog or ViewOrSourceDialog, the
	// drawing thread fills MyHandler's fields through its setters, and handleMessage reads those
	// fields when it runs. If two such messages queue up, both see the values written by the later
	// setters.
	private static final int showDeviceDialog = 0x1;
	private static final int ViewOrSourceDialog = 0x2;
	private static final int removeProgress = 0x3;
	// Shares the what-code space with the other message codes 1 to 7, so it must stay distinct
	// from them.
	private static final int networkDIODialog = 0x4;
	// removeEventlist is sent 10,000 ms after a timed event is added and switches that event off.
	// CancelLoading carries a Boolean success in obj, and CreateDialogFragment carries the TV wall
	// bundle.
	private static final int removeEventlist = 0x5;
	private static final int CancelLoading = 0x6;
	private static final int CreateDialogFragment = 0x7;

	// surfaceView
	private SurfaceView mapSurface;
	private SurfaceHolder mapHolder;
	// Matrix scale as tracked for double tap. onTouch refreshes it from MSCALE_X during a pinch,
	// and the first draw sets it to the fit scale or the restored scale.
	private float saveScale;
	//用于记录拖拉图片移动的状态
	// 0: none, 1: drag, 2: zoom
	private int mode = NONE;

	//temp variable  
	// Remember some things for zooming
	private PointF mid = new PointF();
	// last is the pointer position at the previous drag step and gives the move delta. start is
	// the ACTION_DOWN position and decides whether a release counts as a tap.
	private PointF last = new PointF();
	private PointF start = new PointF();
	// 放大缩小倍率  
	private float dist = 1f;
	// Surface size from surfaceChanged. Both values are 0 until the surface is laid out, and the
	// fit scale and centring in the drawing loop depend on them.
	private float viewWidth;
	private float viewHeight;
	// Set by viewDialog or sourceDialog just before finish. onFinish returns goToId as "ViewId" or
	// "SourceId", according to currentType.
	private String currentType;
	private String goToId;

	// Static, so they outlive this instance and the accessors below serve them to other code.
	// onResume resets mapElementList and filterList to null, and setMapElementList rebuilds both
	// each time an action dialog opens.
	private static ArrayList<Element> mapElementList;
	private static ArrayList<Element> mapExtentDeviceList;
	private static String viewTitleName;
	/* Filter */
	private static ArrayList<Filter> filterList;

	// Login credentials of the site, used only for the authenticated map image download.
	private String userName;
	private String userPassword;
	// NetworkDIO point values per raw event source. The inner key is the io attribute joined with
	// the port attribute, and the value is the event code. The drawing loop looks up "input"+port
	// for DI items and "output"+port for DO items, and treats "101" as on.
	private HashMap<String, HashMap<String, String>> networkDIOMsg = new HashMap<String, HashMap<String, String>>();
	// Carried across pause and resume in the intent extra "getNetworkDIO", and cleared on every
	// pause.
	private HashMap<String, String[]> getNetworkDIO;
	// Keyed by event source. NetworkStatus events store their active value, and the drawing loop
	// treats "off" as a lost device. NetworkDIO socket loss adds "DIO_"+source with "on"; the mere
	// presence of such a key marks the DIO as lost.
	private HashMap<String, String> networkLoss;
	// Maps "Source:"+id to "on" or "off" from NetworkLoss and NetworkRecovery events. "on" draws
	// the loss overlay on the source marker.
	private HashMap<String, String> sourceNetworkLoss;
	// Maps a source to "on" or "off". "on" draws the video-loss overlay, unless the device already
	// shows network loss.
	private HashMap<String, String> videoLoss;
	//key is source+"_p"+port
	private HashMap<String, String> checkVideoLoss;
	// Maps a source to the raw active value of its RecordStatus events. getNetworkLoss reads that
	// value as a comma list and reports loss when the first field is "0".
	private HashMap<String, String> recordStatus;
	// Maps a POS source to its latest kept code; the POS branch of getMessage decides which codes
	// replace which.
	private HashMap<String, TimeOutMsg> posEvent;
	// Door state is stored under the event source, and reader state under source+";"+item id.
	// getMessage writes the entries, and the drawing loop stamps them with a time.
	private HashMap<String, TimeOutMsg> access;
	/* Message Event */
	private HashMap<String, ArrayList<String>> deviceEventList;
	// Park Mode2 state: source to item id to "1" when the last code was not 400, or "0" when it
	// was. Any "1" presses the park icon.
	private HashMap<String, HashMap<String, String>> parkEventlist;
	// Park Mode1 state: source to item id to the time a code 101 arrived. Concurrent maps, so the
	// drawing thread can iterate them in hasParkTimeOutEvent while entries are added.
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;

	public float M1x = -10;
	public float M1y = -10;
	public float S1x = -10;
	public float S1y = -10;

	// Sizes measured once in mapInit from sample drawables. The view-linker size sets the tap box
	// of device, view, source and POS markers. The angle icon size sets the margin kept between
	// the map edge and the view edge. The DI icon size sets the box of extended-device markers.
	private float deviceIconHeight;
	private float deviceIconWidth;
	/* Matrix */
	private float anglewidth;
	/* Matrix */
	private float angleHeight;
	private float extendDevicewidth;
	private float extendDeviceHeight;

	// Items of the global menu, filled by GlobalMenuFactory; an empty list hides the menu button.
	private ArrayList<GlobalItem> mLiveGlobalItems;
	private GlobalMenuList mGlobalMenuList;

	/* Bitmap */
	private Bitmap mapBitmap;
	// Image URL built in mapInit from the login host, the port and the map's file name.
	private String mapUrl;

	// firstScale makes the next drawing pass fit or restore the transform. firstx and firsty are
	// the offsets that centre the fitted image; they are reused whenever checkScale or double tap
	// returns to the minimum scale.
	private boolean firstScale;
	private float firstx, firsty;

	// Loop condition of the drawing thread. onResume sets it, and onPause and surfaceDestroyed
	// clear it.
	private boolean isThreadRunning;

	private SingleDialog singleDialog;

	// mXmlHandler runs one-off TV wall setting requests. msgXmlHandler runs the event stream whose
	// chunks go to getMessage. Both are stored in the intent on pause and taken back in onResume,
	// so a running stream is kept across a trip to another screen.
	private XmlHandler mXmlHandler;
	private XmlHandler msgXmlHandler;

	// Carry a door event's code and source from the chunk that held the event to a later chunk
	// that holds its Interface tag. They are reset when "/Message" ends the message.
	private String AccessMsgCode;
	private String AccessMsgSrc;
	// True once the user has chosen a view or source preview; onFinish then returns that id
	// instead of the page number.
	private boolean isView;

	// Sends the DO switch request from networkDIODialog; this activity is its listener.
	private HttpGetTool httpGetTool = new HttpGetTool();
	// Event parsing stays blocked until some chunk carries a Content-Length header whose value
	// parses as an integer. The flag never returns to true after that.
	boolean isContentLengthToobig = true;

	// isNotificationMsg skips event parsing inside notification messages. isAccessMsg makes later
	// chunks be read for a door Interface tag. Both span several calls of getMessage, and both are
	// cleared by "/Message".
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
				// Acts only on taps inside the image, and only when the scale range is wider than
				// 0.05. A map that already fits at its own size therefore ignores double tap apart
				// from the recentring below.
				if (isPointInImage(x, y) && MaxScale - MinScale > 0.05)
				{
					float oldScale = saveScale;
					// Each double tap adds half the range. Example: MinScale 0.25 and MaxScale 1.0
					// give a step of 0.375, so the scale goes 0.25, 0.625, 1.0. The next tap
					// overshoots to 1.375 and resets to 0.25 at the fitted position.
					float step = (MaxScale - MinScale) / 2.0f;
					saveScale = saveScale + step;
					if (saveScale > MaxScale)
					{
						saveScale = MinScale;
						matrix.set(savedMatrix);
						matrix.setScale(saveScale, saveScale);
						matrix.postTranslate(firstx, firsty);
					}
					else
					{
						// postScale multiplies the current matrix, so the factor is the ratio of
						// new to old scale, for example 0.625 / 0.25 = 2.5.
						float scale = saveScale / oldScale;
						matrix.postScale(scale, scale);
						// Scaling about the origin moves the tapped point x to x*scale; this
						// translation brings that point to the view centre.
						float dx = viewWidth / 2.0f - x * scale;
						float dy = viewHeight / 2.0f - y * scale;
						matrix.postTranslate(dx, dy);
					}
				}
				// Pulls the image back inside the margins after either branch.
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

		// With no DataManager instance there is no site data to show, so the activity closes at
		// once.
		if (DataManager.isInstanceNull())
		{
			finish();
		}
		else
		{
			SitesListData sitesListData = DataManager.getInstance().getSitesListData();
			// Without site list data, the whole activity stack is cleared and the site screen is
			// started afresh.
			if (sitesListData != null)
			{
				initShow();

				userName = sitesListData.LoginAccount;
				userPassword = sitesListData.LoginPassword;
				// 打開執行線程
				isThreadRunning = true;
				// The first drawing pass fits or restores the transform. onPause clears this flag,
				// so a resumed instance keeps its current matrix.
				firstScale = true;
				isView = false;
				// Created on the UI thread, so messages posted by the drawing thread are handled
				// there, where dialogs can be shown.
				myHandler = new MyHandler();
				mapInit();
			}
			else
			{
				AppManager.removeAllActivityStack();

				Intent mainViewintent = new Intent(this, MainMobileClientActivity.class);
				mainViewintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainViewintent);
			}
		}
	}

	// setMapElement and getMapElement work on the static list built by setMapElementList.
	// setMapElement needs that list to exist and the index to lie within it.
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

	// Clears the static title and returns it, so the result is always null.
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
		// Requires the "mapId" extra, and the map config must hold an entry for that id; every
		// marker list below is taken from that entry.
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
		// DO switch responses come back to this activity.
		httpGetTool.setOnHttpGetListener(this);
		// Fresh status maps. Several are replaced below by state saved in MapMatrixData or in the
		// intent.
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
		// Each sample drawable is decoded only to read its size, and is recycled right after.
		int index = R.drawable.view_linker_enable;
		temp = BitmapFactory.decodeResource(getResources(), index);
		deviceIconHeight = temp.getHeight();
		deviceIconWidth = temp.getWidth();

		bitmapRecycle(temp);

		// One angle icon serves as the size sample. Half its size is the margin that checkCenter
		// and drag keep free at each side.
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
		// A matrix saved by an earlier visit lets the first drawing pass restore that zoom and
		// centre.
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

		// surfaceChanged supplies the size that the fit scale and centring use; surfaceDestroyed
		// stops the drawing loop.
		mapHolder.addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				isThreadRunning = false;
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				viewWidth = width;
				viewHeight = height;
			}
		});
		// The site toolbar of the shared layout is not used on this screen.
		LinearLayout bottem_bar = (LinearLayout) findViewById(R.id.SiteViewtoolbar);
		bottem_bar.setVisibility(View.GONE);

		// Device, network-loss and video-loss state saved in onPause survives in MapMatrixData
		// until onFinish clears it.
		if (MapMatrixData.getInstance().getDeviceEvent() != null)
			deviceEventList = MapMatrixData.getInstance().getDeviceEvent();
		if (MapMatrixData.getInstance().getNetworkLossEvent() != null)
			networkLoss = MapMatrixData.getInstance().getNetworkLossEvent();
		if (MapMatrixData.getInstance().getVideoLossEvent() != null)
			videoLoss = MapMatrixData.getInstance().getVideoLossEvent();

		// The remaining state was written to this activity's intent in onPause. Any missing extra
		// starts as an empty map.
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
		// The element and filter lists of an earlier screen are dropped; opening an action dialog
		// rebuilds them for this map.
		mapElementList = null;
		filterList = null;
		isThreadRunning = true;
		isBack = true;

		// Reuses the handlers saved in onPause, or creates new ones on the first visit. Both
		// report to this activity.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null)
			mXmlHandler = new XmlHandler();
		mXmlHandler.setListener(this);

		msgXmlHandler = (XmlHandler) getIntent().getSerializableExtra("MsgXmlHandler");
		if (msgXmlHandler == null)
			msgXmlHandler = new XmlHandler();
		msgXmlHandler.setListener(this);

		// Drawing and the event stream start only once product info is known. The map is then
		// marked as the shown e-map, which the drawing loop checks on every pass.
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
		// Portrait shows the title bar. Landscape goes fullscreen and shows a tip that can be
		// dismissed; its hidden state is kept per orientation in the preference file named after
		// the package.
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
		// Kept to hand back in onFinish, divided by 6.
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
		// An empty menu hides the button. INVISIBLE keeps its space in portrait, while GONE frees
		// the space in landscape.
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
		// A normal exit returns the caller's page as CurrentPage / 6 (for example 14 gives page
		// 2), or 0 when DataManager is gone. After a preview choice it returns page 0 together
		// with the chosen id.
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
			if (currentType.equals("View"))
				intent.putExtra("ViewId", goToId);
			else if (currentType.equals("Source"))
				intent.putExtra("SourceId", goToId);
			setResult(RESULT_OK, intent);
		}

		// The saved event state and the cached image end with this screen. Both XML handlers are
		// stopped while data is still loaded.
		MapMatrixData.getInstance().setDeviceEvent(null);
		MapMatrixData.getInstance().setNetworkLossEvent(null);
		MapMatrixData.getInstance().setVideoLossEvent(null);
		MapMatrixData.getInstance().setMapImage(null);
		MapMatrixData.getInstance().stopEMap();

		if (!DataManager.isInstanceNull())
		{
			mXmlHandler.stop();
			DataManager.getInstance().setSingleChannelSettingHashMapIsNull();
			msgXmlHandler.stop();
		}
	}

	private int CurrentPage;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The menu button toggles the menu; any other click first closes the menu.
        if(id == R.id.global_menu){
        	// the global menu button
        	if(!mGlobalMenuList.isShow()){
        		mGlobalMenuList.show(menu, false);
        	} else {
        		mGlobalMenuList.dismiss();
        	}
        } else {
        	mGlobalMenuList.dismiss();
        	if(id == R.id.back){
        		finish();
        	}else if(id == R.id.toolbar_tip){
                // Hiding the tip is stored per orientation, so the tip stays hidden on later
                // visits in that orientation.
                SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Context.MODE_PRIVATE); 
                sharedPreferences.edit().putBoolean(String.valueOf(orientation)+":isToolBarTipVisible", false).apply();
                toolbarTip.setVisibility(View.GONE);
        	}
         }
    }

	@Override
	public void onItemClick(int code) {
		// Sends the whole map to the TV wall. The id put in the intent is read back in onFinished
		// when the setting list arrives.
		if(code == GlobalMenuFactory.Send_To_TV_Wall){
			DataManager.getInstance().setTVWallData(map, DisplayMode.Map);
			getIntent().putExtra("TVWallDeviceId", map.getId());
			getTvWallSettingXml();
		}else if(code == GlobalMenuFactory.Navigation_Menu){
	        // Used only by choice 1, which relaunches this activity class with
	        // "changeGoogleMapView" set to -1.
	        Intent intent = new Intent(MapLiveView.this, MapLiveView.class);
			String[] items = {
					getResources().getString(
							R.string.SiteMenu_item_Str),
					getResources().getString(
							R.string.ViewSelectionMenu_Item_Str),
					getResources()
							.getString(
									R.string.ChannelPreviewMenu_Item_Str) };
			singleDialog.showListDialog(
					R.string.ListMenuAlertDialogTitle, items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								// Choice 0 sets needChangePage to 1 and closes every map, detail,
								// preview and view-selection screen. Choice 1 sets it to 2 and
								// keeps view selection, unless the caller added it and the
								// "isViewSelect" preference is false. Choice 2 closes only the map
								// and detail screens.
								DialogFragmentManager.needChangePage = 1;
								AppManager
										.finishActivity(GoogleMapOnView.class);
								AppManager
                                    .finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);
								AppManager.finishActivity(Overview.class);
								AppManager
										.finishActivity(ViewSelectionActivity.class);
								break;
							case 1:
								DialogFragmentManager.needChangePage = 2;
								AppManager
										.finishActivity(GoogleMapOnView.class);
								AppManager
                                    .finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);
								AppManager.finishActivity(Overview.class);
                                 if(getIntent().getIntExtra("addViewSelect", 0) == 1 && !getSharedPreferences(getPackageName()+" Preferences", Context.MODE_PRIVATE).getBoolean("isViewSelect", false)){
                                     AppManager.finishActivity(ViewSelectionActivity.class);
                                     Bundle bundle = new Bundle();
                                   bundle.putInt("changeGoogleMapView", -1);
                                   intent.putExtras(bundle);
                                   MapLiveView.this.startActivity(intent);
                                 }
								
								break;	
							case 2:
								AppManager
										.finishActivity(GoogleMapOnView.class);
								AppManager
                                    .finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);

								break;	
							default:
								break;
							}
						}
					});
		}	
	}

    // Needs the "TVWallDeviceId" extra to be set first. The reply reaches onFinished as
    // TVWallSetting, which posts CreateDialogFragment on success and CancelLoading in every case,
    // ending the loading state shown here.
    public void getTvWallSettingXml() {
        showLoading();
        TVWallSettingAction action = new TVWallSettingAction();
        SitesListData sitesListData = DataManager.getInstance().getSitesListData();
        action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort),
                sitesListData.LoginAccount, sitesListData.LoginPassword, this);
        mXmlHandler.start(action);
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        // The handlers and the transform are saved so that onResume and the next first drawing
        // pass can pick them up. The saved view centre lets that pass keep the same map point
        // centred even if the view size changes.
        getIntent().putExtra("XmlHandler", mXmlHandler);
        getIntent().putExtra("MsgXmlHandler", msgXmlHandler);
        MapMatrixData.getInstance().setMatrix(matrix);
        MapMatrixData.getInstance().setViewCenter(viewWidth/2, viewHeight/2);
        // Only non-empty maps are saved. MapMatrixData keeps the device, network and video state,
        // and the intent keeps the rest for mapInit.
        if(deviceEventList!=null && deviceEventList.size()>0){
        	MapMatrixData.getInstance().setDeviceEvent(deviceEventList);
        }
        
        if(networkLoss!=null && networkLoss.size()>0){
        	MapMatrixData.getInstance().setNetworkLossEvent(networkLoss);
        }
        if(videoLoss!=null && videoLoss.size()>0){
        	MapMatrixData.getInstance().setVideoLossEvent(videoLoss);
        }
        if(getNetworkDIO!=null && getNetworkDIO.size()>0){
        	getIntent().putExtra("getNetworkDIO", getNetworkDIO);
        }
        if(sourceNetworkLoss!=null && sourceNetworkLoss.size()>0){
        	getIntent().putExtra("sourceNetworkLoss", sourceNetworkLoss);
        }
        
        if(access!=null && access.size()>0){
        	getIntent().putExtra("access", access);
        }
        if(posEvent!=null && posEvent.size()>0){
        	getIntent().putExtra("posEvent", posEvent);
        }
        if(parkEventlist!=null && parkEventlist.size()>0){
        	getIntent().putExtra("parkEventlist", parkEventlist);
        }
        if(parkTimeOutEvent!=null && parkTimeOutEvent.size()>0){
        	getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
        }
        
        // Stops the drawing loop and keeps the current matrix for a resume of this instance.
        isThreadRunning = false;
        firstScale = false;
        if (getNetworkDIO != null)
            getNetworkDIO.clear();
        // Drops dialog messages still queued, so a tap made just before pausing does not open a
        // dialog later.
        removeMessage();

    }
    
    @Override
    protected void onStop(){
    	super.onStop();
        removeMessage();
    }

	public Bitmap getBitmapFromURL(String path) {
        // The image is downloaded once per screen and then served from MapMatrixData. On any
        // failure the method returns null, and the drawing loop tries again on its next pass.
        if (MapMatrixData.getInstance().getMapImage() == null) {
            try {
                HttpClient client = BaseConnection.getHttpClient(5);
                HttpGet request = new HttpGet(path);
                HttpAuthenticate auth = new HttpAuthenticate(request, userName,
                        userPassword, true);
                HttpResponse response = client.execute((HttpGet) auth
                        .getAuthHeader());
                InputStream is = response.getEntity().getContent();
                byte[] w = readFully(is);

                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inInputShareable = true;
                option.inPurgeable = true;

                // The sample size grows by one for every halving needed to bring the byte length
                // under 1 MiB. Example: 3 MiB halves to 1.5 MiB (size 2) and then to 0.75 MiB
                // (size 3), so the image is decoded with inSampleSize 3.
                int length = w.length;
                int sampleSize = 1;
                while (length >= 1 * 1024 * 1024) {
                    length /= 2;
                    sampleSize++;
                }
                option.inSampleSize = sampleSize;

                myBitmap = BitmapFactory.decodeByteArray(w, 0, w.length, option);
                is.close();
                MapMatrixData.getInstance().setMapImage(myBitmap);
                return myBitmap;
            } catch (IllegalStateException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return MapMatrixData.getInstance().getMapImage();
        }
        return null;
    }

    // Simply read the readable bytes of given stream.

    private byte[] readFully(InputStream is) throws IOException {
        // Reads 8 KiB at a time until the end of the stream, then closes the stream.
        byte[] buff = new byte[1024 * 8];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count;
        while ((count = is.read(buff)) != -1) {
            out.write(buff, 0, count);
        }
        is.close();
        return out.toByteArray();
    }
	
	public void getMessage(String msg) {
		
		// A dropped stream is restarted at once; the same chunk is still parsed below.
		if(msg.equals("Disconnection")){
			msgXmlHandler.stop();
			StartMessage();
		}

		// Takes everything after "Content-Length: ", skipping its 16 characters. Example:
		// "Content-Length: 512" yields "512", which parses and enables event parsing. Text after
		// the number makes the parse fail, and nothing changes.
		if(msg.contains("Content-Length")){
			String Content_Length_Section = msg.substring(msg.indexOf("Content-Length: "));
			String Content_Length = Content_Length_Section.substring(16);
			try {
				Integer.parseInt(Content_Length);
				isContentLengthToobig = false;
			} catch (Exception e1) {
			}
		}
		// A chunk that opens an Event and mentions Notification starts a notification message. A
		// chunk without an Event tag that contains "/Message" ends it, along with any pending door
		// message.
		if(msg.indexOf("<Event") >= 0 && msg.indexOf(" id=") != -1){
			//In case of Notification Messages.
			if(msg.contains("Notification")){
				isNotificationMsg = true;
			}
		}else{
			//End of the Notification Message
			if(msg.contains("/Message")){
				isNotificationMsg = false;
				
				if(isAccessMsg){
					
					isAccessMsg = false;
					AccessMsgCode = "";
					AccessMsgSrc = "";
				}
			}
		}
		
		// While a door message is pending, only its Interface tag is examined, and event parsing
		// of this chunk is skipped.
		if (isAccessMsg) {
			//Check if the reader or door message
			
			if(msg.contains("<Interface>")){
				//Get the reader interface ID
				String Interface_Section = msg.substring(msg.indexOf("<Interface>")+ 11);
	               
				// Takes the text between <Interface> and </Interface>; for example
				// "<Interface>2</Interface>" gives "2".
				String InterfaceID = Interface_Section.substring(0,Interface_Section.indexOf("</Interface>"));

				String deviceID = AccessMsgSrc;

				// Sources written as "Source:" plus an id are mapped to the extended-device id
				// that the config is keyed by.
				if (deviceID.contains("Source")) {
					String sourceID= deviceID.replace("Source:", "");
					deviceID = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
				}

				if(DataManager.getInstance().getExtendedDeviceConfig().get(deviceID) != null
						&&DataManager.getInstance().getExtendedDeviceConfig().get(deviceID).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Door){
					
					Door tempRecorderDevice = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(deviceID);
					TimeOutMsg tempRecorderMsg = new TimeOutMsg();
					tempRecorderMsg.time = 0;
					tempRecorderMsg.code = AccessMsgCode;
					// 1005 marks the readers as lost and 1004 as reconnected; other codes keep the
					// default false.
					if(AccessMsgCode.equals("1005"))
						tempRecorderMsg.isNetworkLoss = true;
					else if(AccessMsgCode.equals("1004"))
						tempRecorderMsg.isNetworkLoss = false;
					
					
					if(tempRecorderDevice.getItems().size()>0){
						for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {
							
						// Only readers on the named interface are updated, under the key
						// source+";"+item id. The if governs only the put below it.
						if(((Reader) tempRecorderDevice.getItems().get(i)).getInterface().equals(InterfaceID))
							
						access.put(AccessMsgSrc+";"+tempRecorderDevice.getItems().get(i).getId(), tempRecorderMsg);
					}
				}
			}
			}
			
		}else if(msg.indexOf("<Event") >= 0 && msg.indexOf(" id=") != -1 && !isContentLengthToobig && !isNotificationMsg){

			String msgEvents = msg;

			// Reads the first event's id by skipping the 5 characters of ' id="' and ending at the
			// next quote. If that first id is one of the five listed, the whole chunk is ignored.
			msg = msg.substring(msg.indexOf(" id="));
			msg = msg.substring(5);
			msg = msg.substring(0, msg.indexOf("\""));

			if(msg.equals("TVWall:ScreenStatus")){
				return ;
			}else if(msg.equals("OnlineUserCounts")){
				return ;
			}else if(msg.equals("LiveCheck")){
				return ;
			}else if(msg.equals("RecordStopped")){
				return ;
			}else if(msg.equals("DiskAvailable")){
				return ;
			}

			String msgSrc=null, msgSrcType = null, eventActive=null, msgportChannel = null, msgCode = null, msgItemId = null;


			int findNextEvent = 0;
			// Walks every <Event tag in the chunk. findNextEvent moves to the end of the current
			// tag, and the loop ends when no further tag is found.
			while(msgEvents != null){
				int msgPosition = msgEvents.indexOf("<Event", findNextEvent);

				if(msgPosition != -1){
					// The tag text without its closing '>'. Each attribute is then read the same
					// way: skip the attribute name, the '=' and the opening quote, then stop at
					// the next quote.
					String event = msgEvents.substring(msgPosition, msgEvents.indexOf(">", msgPosition));
					findNextEvent = msgEvents.indexOf(">", msgPosition);
					String parseResult = event.substring(event.indexOf(" id="));
					parseResult = parseResult.substring(5);
					msg = parseResult.substring(0, parseResult.indexOf("\""));

					if(event.indexOf("src=") != -1){
						parseResult = event.substring(event.indexOf("src="));
						parseResult = parseResult.substring(5);
						msgSrc = parseResult.substring(0, parseResult.indexOf("\""));
						// "Device:12" is cut to "12". Other forms such as "Source:..." keep their
						// prefix, which is why later lookups try several key forms.
						if(msgSrc.contains("Device:")){
							parseResult = msgSrc.substring(msgSrc.indexOf("Device:"));
							parseResult = parseResult.substring(7);
							msgSrc = parseResult;
						}
					}else
						msgSrc = null;

					if(event.indexOf("srctype=") != -1){
						parseResult = event.substring(event.indexOf("srctype="));
						parseResult = parseResult.substring(9);
						msgSrcType = parseResult.substring(0, parseResult.indexOf("\""));
					}else
						msgSrcType = null;

					if(event.indexOf(" active=") != -1){
						parseResult = event.substring(event.indexOf(" active="));
						parseResult = parseResult.substring(9);
						eventActive = parseResult.substring(0, parseResult.indexOf("\""));
					}else
						eventActive = null;

					// Motion ids must end in a number, and only Motion1 to Motion12 are kept. A
					// non-numeric suffix makes Integer.parseInt throw out of getMessage.
					if(msg != null && msg.contains("Motion") && !msg.contains("MotionAlarm") && msgSrc != null && eventActive != null){
						
						if(Integer.parseInt(msg.substring(6)) < 13){
							changeEventlist(msgSrc, msg, eventActive, false);
						}
						continue;
						
					}else if(msg != null && msg.equals("RecordStatus") && msgSrc != null && eventActive != null){
						recordStatus.put(msgSrc, eventActive);
						continue;
					}else if(msg != null && msg.equals("NetworkStatus") && msgSrc != null && eventActive != null){
						// A device going off the network also loses all its event badges.
						networkLoss.put(msgSrc, eventActive);
						
						if(eventActive.equals("off")){
							closeDeviceEvent(msgSrc);
						}
						continue;
					}else if(msg != null && (msg.equals("VideoLoss1") || msg.equals("VideoLoss2") || msg.equals("VideoLoss3") || msg.equals("VideoLoss4")) && msgSrc != null){
						videoLoss.put(msgSrc, "on");
						continue;
					}else if(msg != null && (msg.equals("VideoRecovery1") || msg.equals("VideoRecovery2") || msg.equals("VideoRecovery3") || msg.equals("VideoRecovery4")) && msgSrc != null){
						videoLoss.put(msgSrc, "off");
						continue;
					}else if(msg != null && msg.equals("VideoStatus")){
						
						// With a port, per-port loss is kept in checkVideoLoss, and the device
						// counts as lost while any port key of that source remains. Example: src
						// 12 port 2 "off" adds "12_p2" and sets loss on; port 2 "on" removes that
						// key, and with no "12_p" key left, loss goes off.
						if(event.indexOf(" port=") != -1){
							parseResult = event.substring(event.indexOf(" port="));
							parseResult = parseResult.substring(7);
							msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
						}else msgportChannel = null;
						
						if(eventActive != null && eventActive.equals("off")){
							if(msgportChannel == null)
								videoLoss.put(msgSrc, "on");
							else if(!checkVideoLoss.containsKey(msgSrc+"_p"+msgportChannel))
									checkVideoLoss.put(msgSrc+"_p"+msgportChannel,"on");
						}else{
							if(msgportChannel == null)
								videoLoss.put(msgSrc, "off");
							else if(checkVideoLoss.containsKey(msgSrc+"_p"+msgportChannel))
								checkVideoLoss.remove(msgSrc+"_p"+msgportChannel);
						}
						
						if(checkVideoLoss != null && checkVideoLoss.size()>0 ){
							int keySize = 0;
							for(String key: checkVideoLoss.keySet()){
								if(key.contains(msgSrc+"_p")) keySize++;
							}
							if(keySize > 0){
								videoLoss.put(msgSrc, "on");
							}else{
								videoLoss.put(msgSrc, "off");
							}
						}else
							videoLoss.put(msgSrc, "off");
						continue;
					}else if(msg != null && msg.equals("PIR") && msgSrc != null && eventActive != null){
						changeEventlist(msgSrc, msg, eventActive, false);
						continue;
					}else if(msg != null && msg.equals("PushVideo") && eventActive != null){
						changeEventlist(msgSrc, msg, eventActive, false);
						continue;
					}else if(msg != null && msg.contains("DI") && !msg.equals("NETWORKDIO") && msgSrc != null && eventActive != null){
						// DI ids other than NETWORKDIO keep events for numbers below 17, read
						// after the first two characters; for example "DI4" gives 4.
						if(msg.substring(2) != null && Integer.parseInt(msg.substring(2)) < 17){
							changeEventlist(msgSrc, msg, eventActive, false);
						}
						continue;
					}else if(msg != null && msg.equals("VideoAnalytic") && eventActive != null){
						// Analytics events are stored as id_port_code, with port "0" when absent.
						// Codes 57, 62 and 63 follow their on/off state. The other listed codes
						// only switch on and are removed after 10,000 ms, and unlisted codes are
						// ignored.
						if(event.indexOf(" code=") != -1){
							if(event.indexOf(" port=") != -1){
								parseResult = event.substring(event.indexOf(" port="));
								parseResult = parseResult.substring(7);
								msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
							}else msgportChannel = "0";
							parseResult = event.substring(event.indexOf(" code="));
							parseResult = parseResult.substring(7);
							msgCode = parseResult.substring(0, parseResult.indexOf("\""));
							
							if(msgCode.equals("57") || msgCode.equals("62") || msgCode.equals("63")){
								changeEventlist(msgSrc, msg+"_"+msgportChannel+"_"+msgCode, eventActive, false);
							}else if(msgCode.equals("41") || msgCode.equals("42") || msgCode.equals("43") || msgCode.equals("44") || 
								     msgCode.equals("47") || msgCode.equals("48") || msgCode.equals("50") || msgCode.equals("52") || msgCode.equals("55") || msgCode.equals("64")){
								if(eventActive.equals("off")) continue;
								changeEventlist(msgSrc, msg+"_"+msgportChannel+"_"+msgCode, eventActive, true);
							}
						}
						continue;
					}else if(msg != null && msg.equals("RFIDDetection") && eventActive != null){
						// RFID events need port and code attributes. The active value is folded
						// into the stored id, which is switched on and removed after 10,000 ms.
						parseResult = event.substring(event.indexOf(" port="));
						parseResult = parseResult.substring(7);
						msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
						parseResult = event.substring(event.indexOf(" code="));
						parseResult = parseResult.substring(7);
						msgCode = parseResult.substring(0, parseResult.indexOf("\""));
						changeEventlist(msgSrc, msg+"_"+msgportChannel+"_"+msgCode+"_"+eventActive, "on", true);
						continue;
					}else if(msg != null && msg.equals("AccessControl") && msgSrcType != null && msgSrcType.equals("Camera")){
						// Camera access events are likewise stored as id_code and expire after
						// 10,000 ms.
						parseResult = event.substring(event.indexOf(" code="));
						parseResult = parseResult.substring(7);
						msgCode = parseResult.substring(0, parseResult.indexOf("\""));
						changeEventlist(msgSrc, msg+"_"+msgCode, "on", true);
						continue;
					}else if(msg != null && msg.equals("AudioIn") && eventActive != null){
						changeEventlist(msgSrc, msg, eventActive, false);
						continue;
					}else if(msg != null && msg.equals("NETWORKDIO") && msgSrc != null){

						// orgSrc keeps the raw source, which keys networkDIOMsg and the "DIO_"
						// loss entry; msgSrc is resolved only for the config lookup.
						String orgSrc = msgSrc;
						if (msgSrc.contains("Source")) {

							String sourceID= msgSrc.replace("Source:", "");
							msgSrc = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
						}

						if(DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc) != null
								&&DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.NetworkDIO){
							String code = null;

							if(event.indexOf(" io=") != -1){
								parseResult = event.substring(event.indexOf(" io="));
								parseResult = parseResult.substring(5);
								msgItemId = parseResult.substring(0, parseResult.indexOf("\""));		

							}else
								msgItemId = null;
							if(event.indexOf(" port=") != -1){
								parseResult = event.substring(event.indexOf(" port="));
								parseResult = parseResult.substring(7);
								msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
							}else
								msgportChannel = null;


							if(event.indexOf(" code=") != -1){
								parseResult = event.substring(event.indexOf(" code="));
								parseResult = parseResult.substring(7);
								code = parseResult.substring(0, parseResult.indexOf("\""));

							}

							//Port socket loss
							if(code.equals("2") || code.equals("3") || code.equals("4") || code.equals("5") )
							{
								// Codes 2 to 5 never reach networkDIOMsg. Without a port, 5 marks
								// the whole DIO as lost and 4 clears that mark.
								if((code.equals("4") || code.equals("5")) && msgportChannel==null)
								{
									if(code.equals("5"))
									{
										networkLoss.put("DIO_"+orgSrc, "on");
									}
									else
									{

										if(networkLoss.containsKey("DIO_"+orgSrc))
											networkLoss.remove("DIO_"+orgSrc);
									}
								}
								continue;
							}


							// Any other code is stored under io+port for this source, replacing
							// the previous code of that point.
							if(networkDIOMsg.get(orgSrc) == null)
							{
								HashMap<String ,String> iocode = new HashMap<String,String>();
								iocode.put(msgItemId+msgportChannel, code);
								networkDIOMsg.put(orgSrc, iocode);
							}
							else
							{
								HashMap<String ,String> iocode = new HashMap<String,String>();
								iocode = networkDIOMsg.get(orgSrc);
								iocode.put(msgItemId+msgportChannel, code);
								networkDIOMsg.put(orgSrc, iocode);

							}
						}

						continue;
					}else if(msg != null && msg.equals("NetworkLoss")){
						// Source-level loss and recovery are stored under the source as it appears
						// in the event.
						sourceNetworkLoss.put(msgSrc, "on");
						continue;
					}else if(msg != null && msg.equals("NetworkRecovery")){
						sourceNetworkLoss.put(msgSrc, "off");
						continue;
					}
					else if(msg != null && msg.equals("PARK") && msgSrc != null){

						String orgSrc = msgSrc;
						if (msgSrc.contains("Source")) {

							String sourceID= msgSrc.replace("Source:", "");
							msgSrc = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
						}

						if(DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc) != null
								&&DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Park){

							Park parkSystem = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc);

							// Mode1 stamps each code 101 with its arrival time, so a Station or
							// park icon is pressed for 10,000 ms; other codes are ignored. Mode2
							// keeps per-item presence: 400 stores "0", any other code stores "1",
							// and a missing itemid uses the key "noId".
							if(parkSystem.getMode().equals("Mode1")){


								ConcurrentHashMap<String, TimeOutMsg> tempParkTimeOutMsg = new ConcurrentHashMap<String, TimeOutMsg>();
								if(parkTimeOutEvent.containsKey(orgSrc))
									tempParkTimeOutMsg = parkTimeOutEvent.get(orgSrc);

								if(event.indexOf(" itemid=") != -1){
									parseResult = event.substring(event.indexOf(" itemid="));
									parseResult = parseResult.substring(9);
									msgItemId = parseResult.substring(0, parseResult.indexOf("\""));

								}else
									msgItemId = null;

								if(event.indexOf(" code=") != -1){
									parseResult = event.substring(event.indexOf(" code="));
									parseResult = parseResult.substring(7);
									msgCode = parseResult.substring(0, parseResult.indexOf("\""));
								}else
									msgCode = null;

								if(msgCode != null && msgCode.equals("101")){

									TimeOutMsg tempParkMsg = new TimeOutMsg();
									tempParkMsg.code = msgCode;
									tempParkMsg.time = System.currentTimeMillis();
									tempParkTimeOutMsg.put(msgItemId, tempParkMsg);
									parkTimeOutEvent.put(orgSrc, tempParkTimeOutMsg);
								}

							}else if(parkSystem.getMode().equals("Mode2")){

								HashMap<String, String> tempParkEventList = new HashMap<String, String>();

								if(parkEventlist.containsKey(orgSrc))
									tempParkEventList = parkEventlist.get(orgSrc);


								if(event.indexOf(" itemid=") != -1){
									parseResult = event.substring(event.indexOf(" itemid="));
									parseResult = parseResult.substring(9);
									msgItemId = parseResult.substring(0, parseResult.indexOf("\""));

								}else
									msgItemId = "noId";

								parseResult = event.substring(event.indexOf(" code="));
								parseResult = parseResult.substring(7);
								msgCode = parseResult.substring(0, parseResult.indexOf("\""));

								if(msgCode.equals("400"))
									tempParkEventList.put(msgItemId, "0");
								else
									tempParkEventList.put(msgItemId, "1");

								parkEventlist.put(orgSrc, tempParkEventList);
							}
						}
						continue;
					}  
					else if(msg != null && (msg.equals("AccessControl") || msg.equals("DOOR"))){

						if(event.indexOf("code=") != -1){
							// Remembering the code and source lets a later chunk's Interface tag
							// update the readers. 1004 and 1005 end processing of this chunk here,
							// and take effect only through that Interface path.
							isAccessMsg = true;
							parseResult = event.substring(event.indexOf("code="));
							parseResult = parseResult.substring(6);
							msgCode = parseResult.substring(0, parseResult.indexOf("\""));

							TimeOutMsg tempAccessMsg = new TimeOutMsg();
							tempAccessMsg.time = 0;
							tempAccessMsg.code = msgCode;
							
							AccessMsgCode = msgCode;
							AccessMsgSrc = msgSrc;
							if(msgCode.equals("1005") || msgCode.equals("1004")){
								return;
							}

							// The raw source keys the access map; the resolved id is used only to
							// find the Door config.
							String orgSrc = msgSrc;
							if (msgSrc.contains("Source")) {

								String sourceID= msgSrc.replace("Source:", "");
								msgSrc = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
							}

							if(DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc) != null
									&&DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Door){

								Door tempRecorderDevice = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc);


								// An existing entry marked lost changes only on 1002, 1003, 1004
								// or 4. 1002 and 1003 keep it lost, while 1004 and 4 clear the
								// loss flag, keeping code 1003 if that was the previous code. The
								// result is copied to the door and to every one of its items.
								if(access.get(orgSrc) != null)
								{
									if( (access.get(orgSrc).code.equals("1005") && access.get(orgSrc).code.equals("5")) ||  access.get(orgSrc).isNetworkLoss )
									{
										if(msgCode.equals("1002") || msgCode.equals("1003") || msgCode.equals("1004") ||
												msgCode.equals("4") )
										{

											if(msgCode.equals("1004") || msgCode.equals("4") ){
												if(access.get(orgSrc).code.equals("1003"))
													tempAccessMsg.code = "1003";
												else
													tempAccessMsg.isNetworkLoss = false;
											}else
												tempAccessMsg.isNetworkLoss = true; 

											access.put(orgSrc, tempAccessMsg);

											if(tempRecorderDevice.getItems().size()>0){
												for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {

													access.put(orgSrc+";"+tempRecorderDevice.getItems().get(i).getId(), tempAccessMsg);
												}
											}
										}
									}
									else
									{
										// Otherwise 1005 and 5 mark loss, and other codes inherit
										// the previous flag. The same TimeOutMsg object goes under
										// several keys. The drawing loop puts a new stamped copy
										// under one key at a time, so each key times out
										// separately.
										if(msgCode.equals("1005") || msgCode.equals("5"))
										{
											tempAccessMsg.isNetworkLoss = true;
										}
										else
										{
											tempAccessMsg.isNetworkLoss = access.get(orgSrc).isNetworkLoss;
										}

										access.put(orgSrc, tempAccessMsg);
										// The door's new state reaches all its items on 1002,
										// 1003, 5 or 1005. When an itemid is present, that item is
										// also updated on its own.
										if ((!access.get(orgSrc).code.equals("1003") && (msgCode.equals("1003") || msgCode.equals("5") || msgCode.equals("1005")))
												|| msgCode.equals("1002") || msgCode.equals("1003") || msgCode.equals("5") || msgCode.equals("1005")) {
											if(tempRecorderDevice.getItems().size()>0){
												for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {
													access.put(orgSrc+";"+tempRecorderDevice.getItems().get(i).getId(), tempAccessMsg);
												}
											}
										}

										if(event.indexOf("itemid=") != -1){
											parseResult = event.substring(event.indexOf("itemid="));
											parseResult = parseResult.substring(8);
											msgItemId = parseResult.substring(0, parseResult.indexOf("\""));
											access.put(orgSrc+";"+msgItemId, tempAccessMsg);
										}
									}

								}else{
									if(msgCode.equals("5"))
										tempAccessMsg.isNetworkLoss = true;
									else
										tempAccessMsg.isNetworkLoss = false;

									access.put(orgSrc, tempAccessMsg);
									if(msgCode.equals("1003") || msgCode.equals("5")){
										if(tempRecorderDevice.getItems().size()>0){
											for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {
												access.put(orgSrc+";"+tempRecorderDevice.getItems().get(i).getId(), tempAccessMsg);
											}
										}
									}
									if(event.indexOf("itemid=") != -1){
										
										if(msgCode.equals("1005"))
										tempAccessMsg.isNetworkLoss = true;
										
										parseResult = event.substring(event.indexOf("itemid="));
										parseResult = parseResult.substring(8);
										msgItemId = parseResult.substring(0, parseResult.indexOf("\""));
										access.put(orgSrc+";"+msgItemId, tempAccessMsg);
									}

								}
							}
						}
						continue;
					}else if(msg != null && msg.equals("POS")){

						// Only the listed codes are kept. A first code other than 1002 creates the
						// entry, with loss on for 1003. Later, 1002 replaces a 1003, and any
						// listed code replaces an entry holding neither 1003 nor 1002. An entry
						// holding 1002 is not replaced.
						parseResult = event.substring(event.indexOf("code="));
						parseResult = parseResult.substring(6);
						msgCode = parseResult.substring(0, parseResult.indexOf("\""));

						if( msgCode.equals("1108") || msgCode.equals("1109") || msgCode.equals("1112") ||
								msgCode.equals("1202") || msgCode.equals("1351") || msgCode.equals("1352") || msgCode.equals("1312") ||
								msgCode.equals("1002") || msgCode.equals("1003")){


							TimeOutMsg tempPosMsg = new TimeOutMsg();
							if(posEvent.get(msgSrc) == null && !msgCode.equals("1002")){

								tempPosMsg.time = 0;
								tempPosMsg.code = msgCode;
								if(msgCode.equals("1003"))
									tempPosMsg.isNetworkLoss = true;
								else
									tempPosMsg.isNetworkLoss = false;

								posEvent.put(msgSrc, tempPosMsg);
							}
							else if(posEvent.get(msgSrc) != null){

								//A 1002 clears a previous 1003 error code
								if( (posEvent.get(msgSrc).code.equals("1003") && msgCode.equals("1002")) || (!posEvent.get(msgSrc).code.equals("1003") && !posEvent.get(msgSrc).code.equals("1002")) ){
									tempPosMsg.time = 0;
									tempPosMsg.code = msgCode;
									tempPosMsg.isNetworkLoss = false;
									posEvent.put(msgSrc, tempPosMsg);

								}
							}
						}
					}
				}else msgEvents = null;
			}

		}
	}
    
    

	public synchronized void changeEventlist(String src, String EventId,String action,boolean checkTime)
	{
		ArrayList<String> tempList;
		// For a known source, "off" removes the first equal id, and "on" appends the id if it is
		// absent and fewer than 32 are listed. An unknown source gets a list only through "on".
		// Example: source "12" with [Motion1] plus PIR on gives [Motion1, PIR].
		if(deviceEventList.get(src)!=null)
		{
			tempList = new ArrayList<String>();
			tempList = deviceEventList.get(src);
			if(action.equals("off"))
			{
				
				for(int i=0;i<tempList.size();i++)
				{
					if(tempList.get(i).equals(EventId))
					{
						tempList.remove(i);
						break;
					}

				}
				
			}
			else if(action.equals("on"))
			{
				boolean ExistEvent = false;
				for(int i=0;i<tempList.size();i++)
				{
					if(tempList.get(i).equals(EventId))
					{
						ExistEvent = true;
						break;
					}

				}
				if(tempList.size()<32 && !ExistEvent)	
					tempList.add(EventId);

				// A timed event posts removeEventlist for 10,000 ms later. A repeat within that
				// time does not postpone it, so the earliest pending message removes the id.
				if(checkTime)
				{
					Bundle bundle = new Bundle();
					bundle.putString("src", src);
					bundle.putString("eventId", EventId);

					Message msg = new Message();
					msg.what = removeEventlist;
					msg.setData(bundle);
					myHandler.sendMessageDelayed(msg, 10000);
				}
			}
			deviceEventList.put(src, tempList);
		}
		else
		{
			if(action.equals("on"))
			{
				tempList = new ArrayList<String>();
				tempList.add(EventId);
				deviceEventList.put(src, tempList);
				if(checkTime)
				{
					Bundle bundle = new Bundle();
					bundle.putString("src", src);
					bundle.putString("eventId", EventId);

					Message msg = new Message();
					msg.what = removeEventlist;
					msg.setData(bundle);
					myHandler.sendMessageDelayed(msg, 10000);
				}
			}

		}
		
	}

	public static DefaultHttpClient getHttpClient() {
		
		// Builds a client with 1,000 ms connect and read timeouts, HTTP/1.1, UTF-8 content, at
		// most 5 pooled connections, and plain http on port 80 only, shared across threads through
		// ThreadSafeClientConnManager.
		BasicHttpParams params = new BasicHttpParams();
    	
		
		//設定連線超時和 Socket 超時    	
		HttpConnectionParams.setConnectionTimeout(params, 1000);    	
		HttpConnectionParams.setSoTimeout(params, 1000);
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);    	
	    HttpProtocolParams.setContentCharset(params, "UTF-8");
		ConnManagerParams.setMaxTotalConnections(params, 5);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();        
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    
	    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(manager, params);
	}

  	//縮放時將比例限制在 MinScale 與 MaxScale 之間
    public void checkScale(){
    	float[] value = new float[9];
		matrix.getValues(value);
		
		// Acts only during a pinch. Below MinScale the map snaps back to the fitted transform at
		// firstx and firsty.
		if (mode == ZOOM) {
			if (value[Matrix.MSCALE_X]<MinScale)
				{

					matrix.setScale(MinScale, MinScale);
					matrix.postTranslate(firstx, firsty);
				}

			// The first time the scale passes MaxScale, it is clamped there with the translation
			// kept. savedMatrix is updated so that later pinch steps start from the clamped state.
			if (value[Matrix.MSCALE_X] > MaxScale && isMaxScale == false) {

				isMaxScale = true;
				matrix.setScale(MaxScale, MaxScale);
				matrix.postTranslate(value[Matrix.MTRANS_X],
						value[Matrix.MTRANS_Y]);
				savedMatrix.set(matrix);
			}
		}
    }
    
  //檢查當前圖片的邊界，防止圖片可以平移出邊界
  //平移有三種情況
    public void checkCenter(){

    	// x1 and y1 are the top-left corner of the drawn image, and x2 and y2 its bottom-right
    	// corner. Half the angle icon size is kept as a margin at each view edge.
    	float[] value = new float[9];
		matrix.getValues(value);
		
		float x1 = value[Matrix.MTRANS_X];
		float y1 = value[Matrix.MTRANS_Y];
		float x2 = value[Matrix.MTRANS_X] + mapBitmap.getWidth()
				* value[Matrix.MSCALE_X];
		float y2 = value[Matrix.MTRANS_Y] + mapBitmap.getHeight()
				* value[Matrix.MSCALE_Y];

		// When the spare height exceeds half an icon and the image is at least as wide as the
		// view, the image is centred vertically and only the horizontal gap is checked.
		if (((viewHeight - mapBitmap.getHeight()
			* value[Matrix.MSCALE_Y]) / 2) > angleHeight / 2
			&&
			viewWidth <= (mapBitmap.getWidth()
			* value[Matrix.MSCALE_X])
			){
			// 圖片高度小於螢幕：垂直置中，僅檢查左右邊界

			matrix.postTranslate(
					0,
					((viewHeight - mapBitmap.getHeight()
							* value[Matrix.MSCALE_Y]) / 2)
							- value[Matrix.MTRANS_Y]);

			// An image that overhangs on the left but ends inside the right margin is shifted
			// right until its edge sits at the margin. Example: view 1000, margin 20, image from
			// -300 to 900 moves by 80 to span -220 to 980.
			if (x1 < anglewidth / 2 && x2 < viewWidth - anglewidth / 2) {
				matrix.postTranslate(viewWidth - anglewidth / 2
						- x2, 0);

			}
			// Mirror case: a gap on the left is closed by moving the left edge to the margin.
			if (x1 > anglewidth / 2
					&& x2 > viewWidth
							- anglewidth / 2) {

				matrix.postTranslate(anglewidth / 2 - x1, 0);
			}
		} 
		else if (
				(viewWidth - mapBitmap.getWidth()
			* value[Matrix.MSCALE_X])  / 2 > anglewidth / 2
			&&
			viewHeight <= (mapBitmap.getHeight()
			* value[Matrix.MSCALE_Y])
			){
			// 圖片寬度小於螢幕：水平置中，僅檢查上下邊界
	   
	    	matrix.postTranslate(
	    			((viewWidth - mapBitmap.getWidth()
	    	* value[Matrix.MSCALE_X])  / 2)
	    	- value[Matrix.MTRANS_X],
	    	0);


	    	// The same edge rules apply vertically for an image centred horizontally.
	    	if (y1 > angleHeight / 2
					&& y2 > viewHeight
							- angleHeight / 2) {

				matrix.postTranslate(
						0,
						angleHeight / 2 - y1);
			}
			if (y1 < angleHeight / 2 && y2 < viewHeight
					- angleHeight / 2) {
				matrix.postTranslate(0, viewHeight
						- angleHeight / 2 - y2);
			}    	
	   }
		else {

			// When neither axis has room for centring, both axes get the edge rules.
			if (x1 < anglewidth / 2
					&& x2 < viewWidth - anglewidth / 2) {

				matrix.postTranslate(viewWidth
						- anglewidth / 2 - x2, 0);
			}
			if (x1 > anglewidth / 2
					&& x2 > viewWidth - anglewidth / 2) {

				matrix.postTranslate(anglewidth / 2 - x1, 0);
			}

			if (y1 > angleHeight / 2
					&& y2 > viewHeight - angleHeight / 2) {

				matrix.postTranslate(0, angleHeight / 2 - y1);
			}
			if (y1 < angleHeight / 2 && y2 < viewHeight
					- angleHeight / 2) {
				matrix.postTranslate(0, viewHeight
						- angleHeight / 2 - y2);
			}
			
		}
    }
	//計算兩個觸控點的距離
	public float spacing(MotionEvent event)
   {
           // Euclidean distance between the first two pointers. Callers must use it only with two
           // or more pointers down.
           float x = event.getX(0) - event.getX(1); 
           float y = event.getY(0) - event.getY(1); 
           return (float) Math.sqrt(x * x + y * y);
   }
   
	//計算兩個觸控點的中點
   public void midPoint(PointF point, MotionEvent event)
   {
           // Midpoint of the first two pointers, written into the given point.
           float x = event.getX(0) + event.getX(1); 
           float y = event.getY(0) + event.getY(1); 
           point.set(x / 2, y / 2); 
   }
   
   private boolean isPointInImage(float x, float y)
   {
           // Tests against the transformed image bounds, edges included; mapBitmap must already be
           // loaded.
           float[] values = new float[9];
           matrix.getValues(values);
           // 圖片左上角與右下角的座標
           float x1 = values[Matrix.MTRANS_X];
           float y1 = values[Matrix.MTRANS_Y];
           float x2 = x1 + mapBitmap.getWidth()*values[Matrix.MSCALE_X];
           float y3 = y1 + mapBitmap.getHeight()*values[Matrix.MSCALE_Y];

           if (x >= x1 && x <= x2 && y >= y1 && y <= y3)
                   return true;
           return false;
   }
   
   
    private void StartMessage() {
		// Opens the event stream with the site login; chunks arrive in onFinished as MessageEvent
		// and go to getMessage. Called from startThread when the stream is idle, and from
		// getMessage on "Disconnection".
		MessageAction action = new MessageAction();
	    action.setParameter(
	    		UrlManager.getInstance().getDeviceEventMessageUrl(DataManager.getInstance().getSitesListData().LoginHost,DataManager.getInstance().getSitesListData().LoginPort), 
	    									DataManager.getInstance().getSitesListData().LoginAccount,
	    									DataManager.getInstance().getSitesListData().LoginPassword,														
	    									this);		

	    msgXmlHandler.start(action);
	    msgXmlHandler.setListener(this);	
	}
    
    public void bitmapRecycle(Bitmap bitmap) {
		
		// Ignores null and already recycled bitmaps, so it can be called twice on the same bitmap.
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();	
		}
	}
	
	public void mapDialog(String deviceId, String deviceUid, String type, String deviceType, String itemId)
	{
    	// list and enabled are parallel: entry i of enabled decides whether label i can be chosen.
    	List<String> list = new ArrayList<String>();
    	ArrayList<Boolean> enabled = new ArrayList<Boolean>();
    	
    	final String mapElementId 	= deviceId;
    	final String mapElementType = type;
    	final String extendedDeviceType = deviceType;
    	final String mapExtendedDeviceId = itemId;
    	
    	// deviceUid is the marker's sequence string. The call rebuilds the static element and
    	// filter lists and returns the position of that sequence, which is passed on as "Current
    	// Page".
    	final int index = setMapElementList(deviceUid);
    	
    	
    	if( type.equals("device") )
    	{
    		Device device = DataManager.getInstance().getDeviceConfig().get(deviceId);
    		
    		list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
    		enabled.add(device.getDevicePermission().getLive());
    		
    		list.add(getResources().getString(R.string.playback));
    		// Device playback is enabled by permission, or always on an ERC server.
    		if( !device.getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer )
    			enabled.add(false);
    		else
    			enabled.add(true);
    		
    		// The notification row appears only when the site has notifications. It is enabled
    		// when live is allowed and the server permits sending.
    		if(DataManager.getInstance().getSitesListData().bHasSNS)
    		{
    			list.add(getResources().getString(R.string.notification_send));
    			enabled.add(device.getDevicePermission().getLive()&&(DataManager.getInstance().getServerPermission().PermitSendNotification==1?true:false));
    		}
    		
    		// The TV wall row appears only on CMS servers that have a TV wall list.
    		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
    		{
    			list.add(getResources().getString(R.string.send_to_tv_wall));
    			enabled.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
    		}
    	}
    	else if( type.equals("extendedDevice") )
    	{
    	    ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);

   	    	list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	    	enabled.add(extendedDevice.getExtendedDevicePermission().Live);
	    	
	    	list.add(getResources().getString(R.string.playback));
	    	enabled.add(extendedDevice.getExtendedDevicePermission().Playback);
    		
    	    if(DataManager.getInstance().getSitesListData().bHasSNS)
    		{
				list.add(getResources().getString(R.string.notification_send));
				enabled.add(extendedDevice.getExtendedDevicePermission().Live&&(DataManager.getInstance().getServerPermission().PermitSendNotification==1?true:false));
			}
    		
    		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
    		{
    			list.add(getResources().getString(R.string.send_to_tv_wall));
    			enabled.add(JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live);
    		}
    	}
    	else if( type.equals("pos") )
    	{
    		POS pos = DataManager.getInstance().getPOSConfig().get(deviceId);
    		
    		// Add Live
			list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
			enabled.add(pos.getPOSPermission().Live);
    		
    		// Add Playback
			list.add(getResources().getString(R.string.playback));
	    	enabled.add(pos.getPOSPermission().Playback);
	    	
	    	if(DataManager.getInstance().getSitesListData().bHasSNS)
    		{
				list.add(getResources().getString(R.string.notification_send));
				enabled.add(pos.getPOSPermission().Live&&(DataManager.getInstance().getServerPermission().PermitSendNotification==1?true:false));
			}
	    	
	    	if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
    		{
    			list.add(getResources().getString(R.string.send_to_tv_wall));
    			enabled.add(JUtil.hasTvWallPermission() && pos.getPOSPermission().Live);
    		}
    	}
    	
    	singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), enabled, new DialogInterface.OnClickListener()
    	{
    		
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();
				
				Intent intent = null;
				
				// Rows are told apart by their label text, so the labels must stay distinct.
				if( which >= 0 && which < list.size() )
       	        {
					String pageName = list.get(which);
					if( pageName.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr) ) )
        	        {
						// DetailView gets the element position, the mode, the caller's page (or
						// -1) as "Map Index", and this map's id.
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
        	        }
					else if( pageName.equals(getResources().getString(R.string.playback)))
					{
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
					}
					else if( pageName.equals(getResources().getString(R.string.send_to_tv_wall)))
					{
						// Devices, POS and whole extended devices are sent as themselves. DO, DI,
						// Station and Reader markers send the item named by mapExtendedDeviceId.
						if( mapElementType.equals("device") )
						{
							Device device = DataManager.getInstance().getDeviceConfig().get(mapElementId);
							if( device != null )
							{
								DataManager.getInstance().setTVWallData(device, device.getDefaultDisplayMode());
								getIntent().putExtra("TVWallDeviceId", device.getId());
								getTvWallSettingXml();
							}
						}
						else if( mapElementType.equals("extendedDevice") )
						{
							if( extendedDeviceType.equals("NetworkDIO") || extendedDeviceType.equals("Park") || extendedDeviceType.equals("Door") )
							{
								ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
								DataManager.getInstance().setTVWallData(extendedDevice, extendedDevice.getDefaultDisplayMode());
								getIntent().putExtra("TVWallDeviceId", extendedDevice.getId());
								getTvWallSettingXml();
							}
							else if( extendedDeviceType.equals("DO") || extendedDeviceType.equals("DI") || extendedDeviceType.equals("Station") || extendedDeviceType.equals("Reader"))
					    	{
					    		ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
					    		Item item = extendedDevice.getItem(mapExtendedDeviceId);
					    		if( item != null )
					    		{
					    			DataManager.getInstance().setTVWallData(item, item.getDefaultDisplayMode());
					    			getIntent().putExtra("TVWallDeviceId", item.getId());
									getTvWallSettingXml();
					    		}
					    	}
						}
						else if( mapElementType.equals("pos") )
						{
							POS pos = DataManager.getInstance().getPOSConfig().get(mapElementId);
							if( pos != null )
							{
								DataManager.getInstance().setTVWallData(pos, pos.getDefaultDisplayMode());
								getIntent().putExtra("TVWallDeviceId", pos.getId());
								getTvWallSettingXml();
							}
						}
					}
					else if(pageName.equals(getResources().getString(R.string.notification_send)))
        	    	{
						
        	        	// Filters on all topics, groups and users are reset before the send dialog
        	        	// opens.
        	        	for(int j=0; j<NotificationHandler.getInstance().getTopicList().size(); j++)
    	        			NotificationHandler.getInstance().getTopicList().get(j).setFilter(new Filter(Element.StructType.Topic)); 
    	        	
    	        	
    	        	for(int k=0; k<NotificationHandler.getInstance().getGroupList().size(); k++)
    	    			NotificationHandler.getInstance().getGroupList().get(k).setFilter(new Filter(Element.StructType.UserGroup));
    	        	
    	        	for(int i=0; i<NotificationHandler.getInstance().getUserList().size(); i++)
    	    			NotificationHandler.getInstance().getUserList().get(i).setFilter(new Filter(Element.StructType.User));
    	        	
					Element element = null;
					NotificationSendFragmentDialog dialog = new NotificationSendFragmentDialog();		
					Bundle b = new Bundle();
    	            // Item markers are sent as their parent device together with the item ids.
    	            // Other markers are sent by their own id and UID, typed Camera, ExtendedDevice
    	            // or POS.
    	            if(extendedDeviceType!=null&&(extendedDeviceType.equals("DO") || extendedDeviceType.equals("DI") || extendedDeviceType.equals("Station") || extendedDeviceType.equals("Reader")))
    	            {
    	            	ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
			    		Item item = extendedDevice.getItem(mapExtendedDeviceId);
			    		b.putString("deviceId", item.getParent().getId());
			    		b.putString("deviceUID", item.getParent().getUID());
			    		b.putString("itemId", item.getId());
			    		b.putString("itemUID", item.getUID());
            		  	b.putString("deviceType", "ExtendedDevice");
					  
    	            }
    	            else
    	            {
        	        	if( mapElementType.equals("device") )
        	        	{
    						element = DataManager.getInstance().getDeviceConfig().get(mapElementId);
    						
    	            		b.putString("deviceType", "Camera");
        	        	}
        	        	else if( extendedDeviceType!=null&&(extendedDeviceType.equals("NetworkDIO") || extendedDeviceType.equals("Park") || extendedDeviceType.equals("Door")) )
        	        	{
    						element = DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
            		  	  b.putString("deviceType", "ExtendedDevice");
    					}
        	        	else if( mapElementType.equals("pos") )
        	        	{
    						element = DataManager.getInstance().getPOSConfig().get(mapElementId);
    						
    	            		b.putString("deviceType", "POS");
        	        	}
        	        	
					  b.putString("deviceId", element.getId());
					  b.putString("deviceUID", element.getUID());
        	        	
    	            }
					dialog.setArguments(b);
					
					dialog.show(getFragmentManager().beginTransaction(), "NotificationSendDialog");    	    
				}
				
       	        
				if( intent != null )
				{
					// Event state in MapMatrixData is cleared before DetailView opens; onPause
					// then writes back any non-empty state.
					MapMatrixData.getInstance().setDeviceEvent(null);
       	        	startActivityForResult(intent, 0);
				}
       	        				
			}
			}
        });
	}
	
	private void networkDIODialog(String deviceUid, String doValue, String ip, String port, String account, String password, String ioNumber, String pageName, String doName, String cmsDeviceUid, String doUid)
	{
		// The first row is the DO name with a switch icon showing its state. Live and Playback
		// follow, then TV wall on CMS servers that have a TV wall list.
		List<String> list = new ArrayList<String>();
		final List<String> finalList = list;
		List<Boolean> enabled = new ArrayList<Boolean>();
		
		final List<Boolean> finalEnabled = enabled;
		final String ipAddress 		= ip;
		final String portNumber 	= port;
		final String id 			= account;
		final String key 			= password;
		final String itemUid 		= deviceUid;
		final String currentDoValue 	= doValue;
		final String itemId 		= ioNumber;
		final String DOName 		= doName;
		final String CMSDeviceUid 	= cmsDeviceUid;
		final String extendedDeviceId = doUid;
		
		ExtendedDevice extendedDevice = null;
		
		// CMS servers key the extended device by CMSDeviceUid; other servers key it by the item
		// uid.
		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
			extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(CMSDeviceUid);
		else
			extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(itemUid);
		
		/* $ Add DO Name $ */
		list.add(DOName);
		enabled.add(true);
		
		/* $ Add Live $ */
		list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
		enabled.add(extendedDevice.getExtendedDevicePermission().Live);
		
		/* $ Add Playback $ */
		list.add(getResources().getString(R.string.playback));
		enabled.add(extendedDevice.getExtendedDevicePermission().Playback);
		
		/* $ Add TV Wall $ */
		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
		{
			boolean isEnable = JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live;
			if( extendedDevice.getDefaultDisplayMode() == DisplayMode.Camera )
			{
				// For a device shown as a camera, TV wall also needs live permission on its first
				// linked device.
				isEnable = isEnable && DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id).getDevicePermission().getLive();
			}
			list.add(getResources().getString(R.string.send_to_tv_wall));
			enabled.add(isEnable);
		}
		
		final int index = setMapElementList(pageName);
		
		final ArrayAdapter<String> adapter  = new ArrayAdapter<String>(getApplicationContext(), R.layout.dialog_list_with_icon, list)
		{
			 @Override
        	 public View getView(final int position, View convertView, ViewGroup parent)
			 {
			 	LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 	View view = inflater.inflate(R.layout.dialog_list_with_icon, null);
			 	ImageView ckechkBox = (ImageView)view.findViewById(R.id.ckecker);
            	TextView textViewName = (TextView)view.findViewById(R.id.text);
      		 	// "101" shows the switch as on; any other value shows it as off.
      		 	int resId = currentDoValue.equals("101") ? R.drawable.switch_on_2x : R.drawable.switch_off_2x;
      		 	Drawable statusImage = getResources().getDrawable(resId);
            	/*$ Set properties $*/
      		 	textViewName.setText(finalList.get(position));
      		 	textViewName.setPadding(10, 0, 0, 0);
            	
            	if( finalList.get(position).equals(DOName) )
            		ckechkBox.setImageDrawable(statusImage);
            	else
            		ckechkBox.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
            		
            	// Rows whose entry in finalEnabled is false are drawn disabled and lose their
            	// click listener.
            	if( !finalEnabled.get(position) )
            	{
            		textViewName.setEnabled(false);
            		view.setEnabled(false);
            		view.setOnClickListener(null);
            	}
            	
            	return view;
			 }
		};
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ListAlertDialogTitle);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        		Intent intent = null;
        		
        		if( which >= 0 && which < finalList.size() )
        		{
        			/* $ Activate $ */
        			String cmd = finalList.get(which);
        			
        			if( cmd.equals(DOName) )
        			{
        				String paramValue = null, url = null;
        				// Toggling from "102" sends "1" with a parameter ending in 101; from any
        				// other value it sends "0" with a parameter ending in 102. The parameter
        				// starts with CMSDeviceUid when given, otherwise the item uid, followed by
        				// the io number.
        				if( currentDoValue.equals("102") )
        				{
        					if( CMSDeviceUid != null )
        						paramValue = CMSDeviceUid + "," + itemId + "," + "101";
        					else
        						paramValue = itemUid + "," + itemId + "," + "101";
        					
        					url = UrlManager.getInstance().getExtendedDOUrl(ipAddress, portNumber, itemUid, itemId, "1");
        				}
        				else
        				{
        					if( CMSDeviceUid != null )
        						paramValue = CMSDeviceUid + "," + itemId + "," + "102";
        					else
        						paramValue = itemUid + "," + itemId + "," + "102";
        					
        					url = UrlManager.getInstance().getExtendedDOUrl(ipAddress, portNumber, itemUid, itemId, "0");
        				}
        				// Sent with the account and password passed to this dialog; the tool
        				// reports back to this activity.
        				httpGetTool.execute(url, id, key, paramValue);
        			}
        			else if( cmd.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr) ) )
            	    {
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
            	    }
            		else if( cmd.equals(getResources().getString(R.string.playback)))
            		{
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
            		}
            		else if( cmd.equals(getResources().getString(R.string.send_to_tv_wall)))
            		{
						ExtendedDevice extendedDevice = null;
						if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
							extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(CMSDeviceUid);
						else
							extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(itemUid);
						
						Item item = extendedDevice.getItem(extendedDeviceId);
						if( item != null )
			    		{
			    			DataManager.getInstance().setTVWallData(item, item.getDefaultDisplayMode());
			    			getIntent().putExtra("TVWallDeviceId", item.getId());
							getTvWallSettingXml();
			    		}
            		}
            		
            		/* $ Go to DetailView $ */
        			if( intent != null )
        			{
        				MapMatrixData.getInstance().setDeviceEvent(null);
        				startActivityForResult(intent, 0);
        			}
        		}
        		
        		// The dialog is dismissed after any row is chosen.
        		dialog.dismiss();
        	}
        });
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
        
        final AlertDialog dialog = builder.create();
        dialog.show();
	}

	private void viewDialog(final acti.data.struct.View viw, final String type)
	{
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Boolean> enableList = new ArrayList<Boolean>();;
		list.add(getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
		enableList.add(true);

		// The TV wall row is offered on CMS servers with a TV wall list, and only for views that
		// do not have a TV wall of their own.
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && !viw.getHasTVWall() && JUtil.hasTvWallList())
		{
			list.add(getResources().getString(R.string.send_to_tv_wall));
			enableList.add(JUtil.hasTvWallPermission() && viw.getCanSendToTVWall());
		}

		singleDialog.showListDialog(R.string.ListAlertDialogTitle,
									list.toArray(new String[0]),
									enableList,
									new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();

				if ((which < 0) || (which >= list.size()))
				{

				}
				else
				{
					String type1 = list.get(which);

					if (type1.equals(getResources().getString(R.string.ChannelPreviewMenu_Item_Str)))
					{
						// Choosing preview records the view as the next device list, stores its
						// id, name and type, then finishes; onFinish returns "ViewId".
						isView = true;
						DataManager.getInstance().setDevicesList(DataManager.Type.View, viw.getId());
						currentType = type.toString();

						if (isView)
							goToId = viw.getId();

						viewTitleName = new String();
						viewTitleName = viw.getName();
						finish();
					}
					else if (type1.equals(getResources().getString(R.string.send_to_tv_wall)))
					{
						// Sent with DisplayMode.Unknow, using the view id as the TV wall target.
						DataManager.getInstance().setTVWallData(viw, DisplayMode.Unknow);
						MapLiveView.this.getIntent().putExtra("TVWallDeviceId", viw.getId());
						MapLiveView.this.getTvWallSettingXml();
					}
				}
			}
		});
	}

	private void sourceDialog(final Source source, final String type)
	{
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Boolean> enableList = new ArrayList<Boolean>();;
		list.add(getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
		enableList.add(true);

		// Works like viewDialog but without the view's own TV wall check; preview returns
		// "SourceId".
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList())
		{
			list.add(getResources().getString(R.string.send_to_tv_wall));
			enableList.add(JUtil.hasTvWallPermission() && source.getCanSendToTVWall());
		}

		singleDialog.showListDialog(R.string.ListAlertDialogTitle,
									list.toArray(new String[0]),
									enableList,
									new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();

				if ((which < 0) || (which >= list.size()))
				{

				}
				else
				{
					String type1 = list.get(which);

					if (type1.equals(getResources().getString(R.string.ChannelPreviewMenu_Item_Str)))
					{
						isView = true;
						DataManager.getInstance().setDevicesList(DataManager.Type.Source, source.getId());
						currentType = type.toString();

						if (isView)
							goToId = source.getId();

						viewTitleName = new String();
						viewTitleName = source.getName();
						finish();
					}
					else if (type1.equals(getResources().getString(R.string.send_to_tv_wall)))
					{
						DataManager.getInstance().setTVWallData(source, DisplayMode.Unknow);
						MapLiveView.this.getIntent().putExtra("TVWallDeviceId", source.getId());
						MapLiveView.this.getTvWallSettingXml();
					}
				}
			}
		});
	}

	// 刪除MESSAGE
	private void removeMessage()
	{
		// Only dialog messages are dropped; delayed event removals and the other codes stay
		// queued.
		myHandler.removeMessages(showDeviceDialog);
		myHandler.removeMessages(ViewOrSourceDialog);
	}

	// 開啟THREAD和MESSAGE
	private void startThread()
	{
		// The event stream starts only if it is not running. Each call starts a new thread on the
		// same DrawMapBitmap, whose synchronized run makes a new thread wait until an earlier loop
		// has exited.
		if (!msgXmlHandler.isRunning())
			StartMessage();

		new Thread(drawMap).start();
	}

	// 檢查是否有Network loss事件沒關閉
	private boolean getNetworkLoss(final String code)
	{
		if (code != null)
		{
			// Example: "0,5" gives true, while "0" or "1,0" gives false.
			String[] eventArray = code.split(",");

			if ((eventArray.length > 1) && eventArray[0].equals("0"))
				return true;
		}

		return false;
	}

	// 檢查是否還有事件沒關閉
	private boolean getDeviceEvent(final String deviceId)
	{
		if (deviceEventList.get(deviceId) != null && deviceEventList.get(deviceId).size() > 0)
			return true;
		else
			return false;
	}

	// 關閉事件
	private void closeDeviceEvent(final String deviceId)
	{
		// Removes every event of the device at once.
		if (deviceEventList.get(deviceId) != null && deviceEventList.get(deviceId).size() > 0)
			deviceEventList.remove(deviceId);
	}

	// 找要顯示事件
	private String showEvent(final String[] eventListArray)
	{
		String showEvent = null;

		// Scans from the end and returns the highest index whose value is "on", as a string, or
		// null if there is none. Example: {on, null, on, off} gives "2".
		for (int i = eventListArray.length - 1; i >= 0; i--)
		{
			if ((eventListArray[i] != null) && eventListArray[i].equals("on"))
			{
				showEvent = String.valueOf(i);
				break;
			}
		}

		return showEvent;
	}

	// network中的DIO有on出來
	private boolean isNetworkDIOOn(HashMap<String, String> eventMap)
	{
		// True if any point holds code "101".
		for (String key : eventMap.keySet())
		{
			if (eventMap.get(key).equals("101"))
				return true;
		}

		return false;
	}

	// 檢查是否有車位進來
	private boolean hasParkEvent(HashMap<String, String> parkEventList)
	{
		// True if any item holds "1".
		for (String key : parkEventList.keySet())
		{
			if (parkEventList.get(key).equals("1"))
				return true;
		}

		return false;
	}

	// 檢查車位OUT event是否10秒內到。
	private boolean hasParkTimeOutEvent(ConcurrentHashMap<String, TimeOutMsg> timeOutList)
	{
		// True if any item was stamped less than 10,000 ms ago.
		for (String key : timeOutList.keySet())
		{
			long timeInterval = System.currentTimeMillis() - timeOutList.get(key).time;

			if (timeInterval < 10 * 1000)
				return true;
		}

		return false;
	}

	// 地圖可顯示的元素
	private int setMapElementList(final String deviceId)
	{
		// 根據SenquenceId排序，取出deviceId
		int currentList = 0;
		// Elements are keyed by sequence number, so the TreeMap yields them in ascending numeric
		// order, and a later put with the same sequence replaces an earlier one. Devices go in
		// first, then extended devices, then POS. Views and sources are not included.
		mapElementList = new ArrayList<Element>();
		// Filter
		filterList = new ArrayList<Filter>();
		// 暫時儲存用 key=SequenceId
		TreeMap<Integer, Object> elementMap = new TreeMap<Integer, Object>();
		// + Filter
		TreeMap<Integer, Filter> filterMap = new TreeMap<Integer, Filter>();

		// 1. 裝devices元件
		// 希望依照SequenceId顯示
		if (mapDeviceChild != null && mapDeviceChild.size() > 0)
			for (int i = 0; i < mapDeviceChild.size(); i++)
			{
				Device device = DataManager.getInstance().getDeviceConfig().get(mapDeviceChild.get(i).deviceId);
				elementMap.put(Integer.parseInt(mapDeviceChild.get(i).sequence), device);
				// + Filter
				filterMap.put(Integer.parseInt(mapDeviceChild.get(i).sequence), mapDeviceChild.get(i).filter);
			}

		// 2. 裝ExtendedDevice、ExtendedDevice中的item元件，或ExtendedDevice下attribute元件
		// 希望依照SequenceId顯示
		if (MapExtendedDevicesChild != null && MapExtendedDevicesChild.size() > 0)
		{
			HashMap<String, ExtendedDevice> extendedDeviceMap = DataManager.getInstance().getExtendedDeviceConfig();

			for (int i = 0; i < MapExtendedDevicesChild.size(); i++)
			{
				// network的元件本身就是一個Element可以顯示，剩下部分元件依照他的ItemId取得item，該item才是Element，可以顯示
				if (MapExtendedDevicesChild.get(i).type.equals("NetworkDIO") || MapExtendedDevicesChild.get(i).type.equals("Park") || MapExtendedDevicesChild.get(i).type.equals("Door"))
				{
					// Network DIO、停車場、Door Node。
					ExtendedDevice extendedDevice = extendedDeviceMap.get(MapExtendedDevicesChild.get(i).extendedDevicesId);

					// Whole extended devices are included only when they are found in the config.
					if (extendedDevice != null)
					{
						// 顯示用定位
						elementMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence), extendedDevice);
						// + Filter
						filterMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence), MapExtendedDevicesChild.get(i).filter);
					}
				}
				else if (MapExtendedDevicesChild.get(i).type.equals("DO") || MapExtendedDevicesChild.get(i).type.equals("DI") || MapExtendedDevicesChild.get(i).type.equals("Station") || MapExtendedDevicesChild.get(i).type.equals("Reader"))
				{
					// 一般DI、一般DO、Station、Reader
					int itemId = Integer.parseInt(MapExtendedDevicesChild.get(i).itemid);
					ExtendedDevice extendedDevice = extendedDeviceMap.get(MapExtendedDevicesChild.get(i).extendedDevicesId);
					Item item = extendedDevice.getItem(String.valueOf(itemId));

					// 顯示用定位
					elementMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence), item);
					// + Filter
					filterMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence), MapExtendedDevicesChild.get(i).filter);
				}
			}
		}

		// 3. 裝Pos元件
		// POS的元件本身是一Element可呈現
		// 希望依照SequenceId顯示
		if (MapPOSChild != null && MapPOSChild.size() > 0)
			for (int i = 0; i < MapPOSChild.size(); i++)
			{
				POS pos = DataManager.getInstance().getPOSConfig().get(MapPOSChild.get(i).POSId);
				// 顯示用定位
				elementMap.put(Integer.parseInt(MapPOSChild.get(i).sequence), pos);
				// + Filter
				filterMap.put(Integer.parseInt(MapPOSChild.get(i).sequence), MapPOSChild.get(i).filter);
			}

		// 開始搜尋點擊的元件，取得其在清單中的位置
		int currentPosition = 0;
		// Returns the list position of the element whose sequence equals deviceId, or 0 if there
		// is none. Example: sequences 2 (POS), 5 (device) and 9 (DI item) with deviceId "5" give
		// the list [POS, device, item] and return 1.
		Iterator<Integer> iterator = elementMap.keySet().iterator();

		while (iterator.hasNext())
		{
			Integer key = iterator.next();
			Object object = elementMap.get(key);
			((Element) object).getStructType();
			mapElementList.add((Element) object);

			if (key.intValue() == Integer.parseInt(deviceId))
				currentList = currentPosition;

			currentPosition++;
		}

		// + Filter
		iterator = filterMap.keySet().iterator();

		// Filters are collected in the same key order, so filterList lines up with mapElementList.
		while (iterator.hasNext())
			filterList.add(filterMap.get(iterator.next()));

		return currentList;
	}

	// 依螢幕密度換算
	double getDPFromPixels(double pixels)
	{
		// Multiplies by densityDpi / 160; for example 12 at 320 dpi gives 24.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double densityDpi = metrics.densityDpi;
		return pixels * (densityDpi / 160.0);
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		try
		{
			// The gesture detector sees every event first, so double taps are caught alongside the
			// drag and pinch logic.
			mGesture.onTouchEvent(event);

			PointF point = new PointF(event.getX(), event.getY());

			switch (event.getAction() & MotionEvent.ACTION_MASK)
    		{
			case MotionEvent.ACTION_MOVE:
			{
				// A drag moves the map only while the finger is over the image. Each axis moves
				// only when getFixDragTrans allows the full delta.
				if (mode == DRAG && isPointInImage(point.x, point.y))
				{
					float dx = point.x - last.x;
					float dy = point.y - last.y;
					float[] m = new float[9];
					matrix.getValues(m);
					float leftx = m[Matrix.MTRANS_X];
					float topy = m[Matrix.MTRANS_Y];
					float rightx = leftx + (m[Matrix.MSCALE_X] * mapBitmap.getWidth());
					float bottomy = topy + (m[Matrix.MSCALE_Y] * mapBitmap.getHeight());
					double attitudeSpace = (angleHeight / 2f);
					float weightSpace = (anglewidth / 2f);

					float fixTransX = getFixDragTrans(dx, weightSpace, viewWidth - weightSpace, leftx, rightx);
					float fixTransY = getFixDragTrans(dy, (float) attitudeSpace, viewHeight - (float) attitudeSpace, topy, bottomy);

					if ((fixTransX != 0) || (fixTransY != 0))
						matrix.postTranslate(fixTransX, fixTransY);

					last.set(point.x, point.y);
				}
				else if (mode == ZOOM)
				{
					// During a pinch, the matrix is rebuilt from savedMatrix (the state when the
					// second finger went down) and scaled around the view centre by the ratio of
					// the current spread to the initial spread. Example: a spread of 200 at down
					// and 300 now gives 1.5 times the saved scale.
					float newDist = spacing(event);
					float[] m = new float[9];
					matrix.getValues(m);
					saveScale = m[Matrix.MSCALE_X];

					if (saveScale < MaxScale)
						isMaxScale = false;
					else
						isMaxScale = true;

					if (newDist > 10f)
					{
						matrix.set(savedMatrix);

						float tScale = newDist / dist;

						// Enlarging applies only below MaxScale. Shrinking always applies, and
						// checkScale catches scales under MinScale.
						if ((m[Matrix.MSCALE_X] <= MaxScale) && !isMaxScale || (tScale < 1))
							matrix.postScale(tScale, tScale, viewWidth / 2, viewHeight / 2);
					}
				}

				break;
			}

			case MotionEvent.ACTION_DOWN:
				{
					last.set(point);
					start.set(last);
					// Each new touch starts as a drag; a second finger may turn it into a zoom.
					mode = DRAG;
					break;
				}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				{
					// Keeps the last release position for later hit testing, only when the last
					// finger lifts from a drag that stayed within the touch slop. Any other release
					// drops a tap still pending, so it cannot hit a marker moved under it.
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && mode == DRAG
							&& Math.hypot(event.getX() - start.x, event.getY() - start.y) <= ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
					{
						touchX = event.getX();
						touchY = event.getY();
					}
					else
					{
						touchX = -1;
						touchY = -1;
					}
					mode = NONE;
					break;
				}
			case MotionEvent.ACTION_POINTER_DOWN:
				{
					// Spreads of 10 pixels or less are too close to measure, so they keep the drag
					// mode.
					dist = spacing(event);

					// 如果連續兩點距離大於10，則判為多點模式
					if (spacing(event) > 10f)
					{
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}

					break;
				}
			}

			// The scale and edge rules run after every event.
			checkScale();
			checkCenter();
		}
		catch (Exception e)
		{

		}

		// Any exception is dropped, including the one raised while mapBitmap is still null before
		// the image has loaded. The event is always consumed.
		return true;
	}

	public class DrawMapBitmap implements Runnable
	{
		/**
		 * The holder is taken when the runnable is created in mapInit.
		 */
		SurfaceHolder getHolder = mapHolder;
		Canvas canvas;

        public synchronized void run() {
            // Redraws continuously while isThreadRunning; there is no sleep between passes, only
            // Thread.yield.
            while (isThreadRunning) {
                // After a resume, the loop waits 300 ms once before drawing.
                if (isBack) {
                    try {
                        Thread.sleep(300);
                        isBack = false;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                // The image is fetched until it loads; then the fit ratios are computed and the
                // progress bar is removed. A failed load leaves mapBitmap null, the catch skips
                // the ratios, and the next pass tries again.
                if (mapBitmap == null){
                    mapBitmap = getBitmapFromURL(mapUrl);
                    try {
                        scaleX = viewWidth / mapBitmap.getWidth();
                        scaleY = viewHeight / mapBitmap.getHeight();
                        scaleMin = Math.min(scaleX, scaleY);
                        if (scaleMin > 1){
                            scaleMin = 1;
                        }
                    } catch (Exception e) {
                    }
                    if (mapBitmap != null){
                        Message message = new Message();
                        message.what = removeProgress;
                        myHandler.sendMessageDelayed(message, 0);
                    }
                }
                if (getHolder != null && mapBitmap != null) {
                    try {
                        canvas = null;
                        // The loop draws only while MapMatrixData reports the e-map as shown;
                        // otherwise run returns and the thread ends.
                        if (MapMatrixData.getInstance().getIsEmap()) {
                            canvas = getHolder.lockCanvas();
                            // Clears the surface, then paints black under the map.
                            Paint p = new Paint();
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            canvas.drawPaint(p);
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                            canvas.drawColor(Color.BLACK);

                            // Transparency is a percentage: "25" gives 255 - 63.75 = 191.25, which
                            // is cast to alpha 191.
                            int alpha = (int)(255-(Float.parseFloat(map.getTransparency())*255)/100);
                            p.setAlpha(alpha);
                            // When the fitted image fills the width, only a vertical offset
                            // centres it; when it fills the height, only a horizontal offset does;
                            // otherwise both offsets apply.
                            if (firstScale) {
                                if (mapBitmap.getHeight() * scaleMin < viewHeight && mapBitmap.getWidth() * scaleMin == viewWidth)
                                {
                                    firstx = 0;
                                    firsty = Math.abs(viewHeight-mapBitmap.getHeight() * scaleMin)/2;
                                }
                                else if (mapBitmap.getWidth() * scaleMin < viewWidth && mapBitmap.getHeight() * scaleMin == viewHeight)
                                {
                                    firstx =Math.abs(viewWidth-mapBitmap.getWidth() * scaleMin)/2;
                                    firsty = 0;
                                }
                                else
                                {
                                    firstx =Math.abs(viewWidth-mapBitmap.getWidth() * scaleMin)/2;
                                    firsty = Math.abs(viewHeight-mapBitmap.getHeight() * scaleMin)/2;
                                }
                                saveScale = scaleMin;
                                MinScale = scaleMin;

                                float[] mapValues = new float[9];
                                beforMatrix.getValues(mapValues);
                                // On a return visit with a saved scale above MinScale, that scale
                                // is kept and the image is shifted by the change of view centre.
                                // This simplifies to left = saved left + new centre x - saved
                                // centre x. Example: saved left -200, saved centre 540 and new
                                // centre 960 give left 220, so the same map point stays centred.
                                if(!MapMatrixData.getInstance().getFirstInMap() && mapValues[Matrix.MSCALE_X] > MinScale){
                                    float left = mapValues[Matrix.MTRANS_X] ;
                                    float top = mapValues[Matrix.MTRANS_Y];

                                    float right =  mapBitmap.getWidth() * mapValues[Matrix.MSCALE_X] + left;
                                    float bottom =  mapBitmap.getHeight() * mapValues[Matrix.MSCALE_Y] + top;

                                    float x =  viewWidth /2 - (right - left)/2 + ((left + right)/2 - MapMatrixData.getInstance().getCenterX());
                                    float y =  viewHeight /2 - (bottom - top)/2 + ((top + bottom)/2 - MapMatrixData.getInstance().getCenterY());
                                        matrix.reset();
                                        matrix.setScale(mapValues[Matrix.MSCALE_X], mapValues[Matrix.MSCALE_X]);
                                        matrix.postTranslate(x,y);
                                        saveScale = mapValues[Matrix.MSCALE_X];
                                }
                                else{
                                    // Otherwise the image starts fitted and centred.
                                    matrix.reset();
                                    matrix.setScale(scaleMin, scaleMin);
                                    matrix.postTranslate(firstx,firsty);
                                }
                                checkCenter();
                                firstScale = false;
                                MapMatrixData.getInstance().setIsFirstIn(false);
                            }

                            canvas.drawBitmap(mapBitmap, matrix, p);
                            float[] values = new float[9];
                            matrix.getValues(values);
                            // Drawn bounds of the image; marker positions are percentages of these
                            // bounds.
                            float left = values[Matrix.MTRANS_X];
                            float top = values[Matrix.MTRANS_Y];
                            float height = mapBitmap.getHeight() * values[Matrix.MSCALE_Y];
                            float width = mapBitmap.getWidth() * values[Matrix.MSCALE_X];

                            Bitmap deviceBitmap = null;
                            Bitmap bitmapStatus = null;
                            // Markers are drawn in ascending key order.
                            for(Integer i : mapData.keySet()){
                                Map.MapData mapChild = mapData.get(i);
                                float x = 0;
                                float y = 0;

                                if(mapChild.objectType.equals("Device")){
                                    Map.MapDeviceChild child = (Map.MapDeviceChild)mapChild;
                                    int src = MapIcon.getInstance().deviceAngleDirection(child.angle,child.direction);
                                    deviceBitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), src);
                                    int xLength = child.x.length();
                                    int yLength = child.y.length();
                                    // x and y are percentages of the drawn image. Values from 0 to
                                    // 100 map linearly, values above 100 go to the far edge, and
                                    // values below 0 go to the near edge. Example: "25" on an
                                    // 800-wide image at left 100 gives 300.
                                    float absx = Float.parseFloat(child.x.substring(0,xLength));
                                    float absy = Float.parseFloat(child.y.substring(0,yLength));
                                    if(absx >= 0 && absx <= 100){
                                        x = (absx * width) / 100;
                                        x = x + left;
                                    }
                                    else if(absx > 100){
                                        x = (100 * width) / 100;
                                        x = x + left;
                                    }
                                    else{
                                        x = left;
                                    }
                                    if(absy >= 0 && absy <= 100){
                                        y = (absy * height) / 100;
                                        y = y + top;
                                    }
                                    else if(absy > 100){
                                        y = top + (100* height) / 100;
                                    }
                                    else{
                                        y = top;
                                    }

                                    int loss = 0;
                                    int event = 0;
                                    Device device = DataManager.getInstance().getDevice(child.deviceId);
                                    // A device counts as lost when a NetworkStatus "off", or a
                                    // RecordStatus that getNetworkLoss reports, exists under its
                                    // plain id, its "Device:" id, or its "Source:" source,device
                                    // key.
                                    if(networkLoss.get(child.deviceId)!=null&&networkLoss.get(child.deviceId).equals("off")||
                                            networkLoss.get("Device:"+child.deviceId)!=null&&networkLoss.get("Device:"+child.deviceId).equals("off")||
                                            device.getSourceId()!=null&&networkLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId())!=null&&networkLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId()).equals("off")||
                                            (recordStatus.get(child.deviceId)!=null && getNetworkLoss(recordStatus.get(child.deviceId)))||
                                            (recordStatus.get("Device:"+child.deviceId)!=null && getNetworkLoss(recordStatus.get("Device:"+child.deviceId)))||
                                            (recordStatus.get("Source:"+device.getSourceId()+","+device.getDeviceId())!=null && device.getSourceId()!=null && getNetworkLoss(recordStatus.get("Source:"+device.getSourceId()+","+device.getDeviceId())))){
                                        loss = 1;
                                    }
                                    // Event badges are shown only when the device is not lost.
                                    if((getDeviceEvent("Device:"+child.deviceId)||getDeviceEvent(child.deviceId)||getDeviceEvent("Source:"+device.getSourceId()+","+device.getDeviceId()))&&loss!=1){
                                        event = 1;
                                    }

                                    // a touch only selects an icon while mode is neither 1 nor 2
                                    boolean clickFlag = false;
                                    if(mode != ZOOM && mode != DRAG){
                                        // The tap box around the marker centre uses half the
                                        // view-linker icon size; a match consumes the tap.
                                        if(touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            clickFlag = true;
                                        }
                                    }
                                    int iconsrc=0;
                                    if(event == 0 || event == 2){
                                        iconsrc = MapIcon.getInstance().deviceIcon(child.deviceId, 0);
                                    }
                                    else{
                                        iconsrc = MapIcon.getInstance().deviceIcon(child.deviceId, 1);
                                    }
                                    Bitmap iconBitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);

                                    // The icon is pulled inside the image bounds.
                                    if((x - iconBitmap.getWidth()/2)<left){
                                        x = left + iconBitmap.getWidth()/2;
                                    }else if((x + iconBitmap.getWidth()/2)>left+width){
                                        x = (left+width) - iconBitmap.getWidth()/2;
                                    }

                                    if((y - iconBitmap.getHeight()/2)<top){
                                        y = top + iconBitmap.getHeight()/2;
                                    }else if((y + iconBitmap.getHeight()/2)>top+height){
                                        y = (top+height) - iconBitmap.getHeight()/2;
                                    }

                                    // The direction cone is drawn for every device except units of
                                    // type Mobile.
                                    if(!DataManager.getInstance().getDevice(child.deviceId).getUnitType().equals("Mobile"))
                                        canvas.drawBitmap(deviceBitmap, x - deviceBitmap.getWidth() / 2, y - deviceBitmap.getHeight() / 2, null);
                                    canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, null);

                                    int statusSrc = 0;
                                    // Network loss takes precedence over the video-loss overlay.
                                    if(loss == 1){
                                        if(event == 1 || event == 0){
                                            event = 0;
                                        }
                                        statusSrc = R.drawable.map_status_network_loss;
                                    }
                                    else if (videoLoss.get(child.deviceId)!=null&&videoLoss.get(child.deviceId).equals("on")||
                                            videoLoss.get("Device:"+child.deviceId)!=null&&videoLoss.get("Device:"+child.deviceId).equals("on")||
                                            (device.getSourceId()!=null&&videoLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId())!=null&&videoLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId()).equals("on"))){
                                        statusSrc = R.drawable.map_status_video_loss;
                                    }
                                    if (statusSrc != 0) {
                                        bitmapStatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), statusSrc);
                                        canvas.drawBitmap(bitmapStatus, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, null);
                                        bitmapRecycle(bitmapStatus);
                                    }
                                    // A tap sets the handler's fields and posts showDeviceDialog
                                    // for this device.
                                    if(event == 2 || clickFlag){
                                        myHandler.setNewSequence(child.sequence);
                                        myHandler.setDeviceId(child.deviceId);
                                        myHandler.setElementType("device");
                                        Message message = new Message();
                                        message.what = showDeviceDialog;
                                        myHandler.sendMessageDelayed(message, 0);
                                    }

                                    // When the device belongs to a source, the label names the
                                    // source too. The label sits at the icon's bottom edge.
                                    if(device.getSourceId() != null){
                                        Source source = DataManager.getInstance().getSource(device.getSourceId());
                                        setName(device.getSourceId()+" "+source.getName()+ " " +device.getDeviceId()+" "+device.getName(), canvas, x,  y-iconBitmap.getHeight()/2+iconBitmap.getHeight());
                                    }
                                    else{
                                        setName(device.getId()+" "+device.getName(), canvas, x,   y-iconBitmap.getHeight()/2+iconBitmap.getHeight());
                                    }

                                    // The badge list is chosen by key preference: the source key
                                    // first, then the "Device:" key, then the plain id. Only the
                                    // first 8 events are drawn.
                                    if(event == 1) {
                                        String key = null;
                                        if(device.getSourceId() != null && deviceEventList.get("Source:"+device.getSourceId()+","+device.getDeviceId()) != null){
                                            key = "Source:"+device.getSourceId()+","+device.getDeviceId();
                                        }
                                        else if(deviceEventList.get("Device:"+child.deviceId) != null){
                                            key = "Device:"+child.deviceId;
                                        }
                                        else if(deviceEventList.get(child.deviceId) != null){
                                            key = child.deviceId;
                                        }
                                        if(key != null) {
                                            ArrayList<String> arrayList = deviceEventList.get(key);
                                            for (int j = 0; j < arrayList.size(); j++) {
                                                if (j < 8) {
                                                    MapIcon.getInstance().evenIcon(canvas, mapBitmap, iconBitmap, x, y, arrayList.get(j), getResources(), j + 1);
                                                }
                                            }
                                        }
                                    }
                                    bitmapRecycle(iconBitmap);
                                    bitmapRecycle(deviceBitmap);
                                }
                                else if(mapChild.objectType.equals("Views")){
                                    Map.MapViewsChild child = (Map.MapViewsChild)mapChild;
                                    // View markers are positioned with getPoint using the
                                    // view-linker size, and are skipped if the view is unknown. A
                                    // tap posts ViewOrSourceDialog with the view id.
                                    if(DataManager.getInstance().getView(child.viewId) != null){
                                        x = getPoint(child.x, left, width, left, deviceIconWidth);
                                        y = getPoint(child.y, top, height, top, deviceIconHeight);
                                        Bitmap bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), R.drawable.view_linker_enable);
                                        canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight() / 2, null);

                                        if(mode != ZOOM && mode != DRAG && touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            myHandler.setId(child.viewId);
                                            myHandler.setType(DataManager.Type.View);
                                            Message message = new Message();
                                            message.what = ViewOrSourceDialog;
                                            myHandler.sendMessageDelayed(message, 0);
                                        }

                                        String name = DataManager.getInstance().getView(child.viewId).getName();
                                        setName(name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                        bitmapRecycle(bitmap);
                                    }
                                }
                                else if(mapChild.objectType.equals("Source")){
                                    Map.MapSourceLinkChild child = (Map.MapSourceLinkChild)mapChild;
                                    Source source = DataManager.getInstance().getSource(child.sourcesId);
                                    // Source markers draw the same icon whether tapped or not. A
                                    // tap posts ViewOrSourceDialog, and "on" in sourceNetworkLoss
                                    // adds the loss overlay.
                                    if(source != null){
                                        x = getPoint(child.x, left, width, left, deviceIconWidth);
                                        y = getPoint(child.y, top, height, top, deviceIconHeight);
                                        int iconsrc = 0;
                                        Bitmap bitmap = null;
                                        if(mode != ZOOM && mode != DRAG && touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1){
                                            touchX = -1;
                                            touchY = -1;
                                            iconsrc = R.drawable.source_enable;
                                            bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                            myHandler.setId(child.sourcesId);
                                            myHandler.setType(DataManager.Type.Source);
                                            Message message = new Message();
                                            message.what = ViewOrSourceDialog;
                                            myHandler.sendMessageDelayed(message, 0);
                                        }else{
                                            iconsrc = R.drawable.source_enable;
                                            bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                        }

                                        if(sourceNetworkLoss.get("Source:"+child.sourcesId)!=null&&sourceNetworkLoss.get("Source:"+child.sourcesId).equals("on")){
                                            iconsrc = R.drawable.map_status_network_loss;
                                            bitmapStatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmapStatus, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                            bitmapRecycle(bitmapStatus);
                                        }
                                        String name = DataManager.getInstance().getSource(child.sourcesId).getName();
                                        setName(child.sourcesId+" "+name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                        bitmapRecycle(bitmap);
                                    }
                                }
                                else if(mapChild.objectType.equals("Extended")){
                                    Map.MapExtendedDevicesChild child = (Map.MapExtendedDevicesChild)mapChild;
                                    if(child.type.equals("NetworkDIO") || child.type.equals("DI") ||
                                            child.type.equals("DO") || child.type.equals("Station") || child.type.equals("Door")
                                            || child.type.equals("Reader") || child.type.equals("Park")){
                                        x = getPoint(child.x, left, width, left, extendDevicewidth);
                                        y = getPoint(child.y, top, height, top, extendDeviceHeight);
                                        int iconsrc = 0;
                                        HashMap<String,ExtendedDevice> hashMap = DataManager.getInstance().getExtendedDeviceConfig();
                                        String extendId = child.extendedDevicesId;
                                        String itemId = child.itemid;
                                        String itemType = child.type;
                                        // The device's source and device ids build the "Source:"
                                        // key form, which is tried along with the plain and
                                        // "Device:" forms for every status map below.
                                        String sourceId = hashMap.get(extendId).getSourceId();
                                        String deviceId = hashMap.get(extendId).getDeviceId();
                                        boolean loss = false;
                                        boolean time = false;
                                        String itemName = null;
                                        // NetworkDIO is lost while any "DIO_" loss key exists, and
                                        // pressed when it is not lost and any of its points holds
                                        // 101.
                                        if(itemType.equals("NetworkDIO")){
                                            iconsrc = R.drawable.networkdio_map_icon;
                                            if(networkLoss.get("DIO_"+extendId)!=null || networkLoss.get("DIO_"+"Device:"+extendId)!=null || networkLoss.get("DIO_"+"Source:"+sourceId+","+deviceId)!=null){
                                                loss = true;
                                            }
                                            if(!loss && (networkDIOMsg.get(extendId) != null || networkDIOMsg.get("Device:"+extendId)!=null || networkDIOMsg.get("Source:"+sourceId+","+deviceId)!=null) &&
                                                    ((networkDIOMsg.get(extendId) != null && isNetworkDIOOn(networkDIOMsg.get(extendId))) ||
                                                            (networkDIOMsg.get("Device:"+extendId) != null && isNetworkDIOOn(networkDIOMsg.get("Device:"+extendId))) ||
                                                            (networkDIOMsg.get("Source:"+sourceId+","+deviceId) != null && isNetworkDIOOn(networkDIOMsg.get("Source:"+sourceId+","+deviceId))))){
                                                iconsrc = R.drawable.networkdio_map_icon_press;
                                            }
                                        }
                                        else if(itemType.equals("Park")){
                                            // A park with no Mode2 entry is pressed while a Mode1
                                            // stamp is under 10,000 ms old. With a Mode2 entry, it
                                            // is pressed when any item is "1".
                                            iconsrc = R.drawable.carpark_icon;
                                            if(parkEventlist.get(extendId) == null && parkEventlist.get("Device:"+extendId) == null && parkEventlist.get("Source:"+sourceId+","+deviceId) == null) {
                                                if((parkTimeOutEvent.get(extendId) != null || parkTimeOutEvent.get("Device:"+extendId) != null || parkTimeOutEvent.get("Source:"+sourceId+","+deviceId) != null) &&
                                                        ((parkTimeOutEvent.get(extendId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get(extendId))) ||
                                                                (parkTimeOutEvent.get("Device:"+extendId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Device:"+extendId))) ||
                                                                (parkTimeOutEvent.get("Source:"+sourceId+","+deviceId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Source:"+sourceId+","+deviceId))))){
                                                    iconsrc = R.drawable.carpark_icon_press;
                                                }
                                            }
                                            else if((parkEventlist.get(extendId) != null && hasParkEvent(parkEventlist.get(extendId))) ||
                                                    (parkEventlist.get("Device:"+extendId) != null && hasParkEvent(parkEventlist.get("Device:"+extendId))) ||
                                                    (parkEventlist.get("Source:"+sourceId+","+deviceId) != null && hasParkEvent(parkEventlist.get("Source:"+sourceId+","+deviceId)))){
                                                iconsrc = R.drawable.carpark_icon_press;
                                            }
                                        }
                                        else if(itemType.equals("DI")){
                                            // DI reads "input" plus the item's port in the first
                                            // DIO map found (port 3 reads "input3"), and shows on
                                            // at 101.
                                            iconsrc = R.drawable.networkdio_map_di_off;
                                            if(networkLoss.get("DIO_"+extendId)!=null || networkLoss.get("DIO_"+"Device:"+extendId)!=null || networkLoss.get("DIO_"+"Source:"+sourceId+","+deviceId)!=null){
                                                loss = true;
                                            }
                                            if(!loss && (networkDIOMsg.get(extendId) != null || networkDIOMsg.get("Device:"+extendId)!=null || networkDIOMsg.get("Source:"+sourceId+","+deviceId)!=null)){
                                                HashMap<String, String> dio;
                                                if(networkDIOMsg.get(extendId) != null)
                                                    dio = networkDIOMsg.get(extendId);
                                                else if(networkDIOMsg.get("Device:"+extendId)!=null)
                                                    dio = networkDIOMsg.get("Device:"+extendId);
                                                else
                                                    dio = networkDIOMsg.get("Source:"+sourceId+","+deviceId);
                                                String inPort = "input"+((DI)hashMap.get(extendId).getItem(itemId)).getPort();
                                                if(dio.get(inPort) != null && dio.get(inPort).equals("101"))
                                                    iconsrc = R.drawable.networkdio_map_di_on;
                                            }
                                            itemName = hashMap.get(child.extendedDevicesId).getItem(String.valueOf(itemId)).getName();
                                        }
                                        else if(itemType.equals("DO")) {
                                            // DO reads "output" plus the item's port in the same
                                            // way.
                                            iconsrc = R.drawable.networkdio_map_do_off;
                                            if (networkLoss.get("DIO_" + extendId) != null || networkLoss.get("DIO_" + "Device:" + extendId) != null || networkLoss.get("DIO_" + "Source:"+sourceId+","+deviceId) != null) {
                                                loss = true;
                                            }
                                            if (!loss &&(networkDIOMsg.get(extendId) != null || networkDIOMsg.get("Device:" + extendId) != null || networkDIOMsg.get("Source:"+sourceId+","+deviceId)!=null)) {
                                                HashMap<String, String> dio;
                                                if(networkDIOMsg.get(extendId) != null)
                                                    dio = networkDIOMsg.get(extendId);
                                                else if(networkDIOMsg.get("Device:"+extendId)!=null)
                                                    dio = networkDIOMsg.get("Device:"+extendId);
                                                else
                                                    dio = networkDIOMsg.get("Source:"+sourceId+","+deviceId);
                                                String outPort = "output" + ((DO) hashMap.get(extendId).getItem(itemId)).getPort();
                                                if (dio.get(outPort) != null && dio.get(outPort).equals("101"))
                                                    iconsrc = R.drawable.networkdio_map_do_on;
                                            }
                                        }
                                        else if(itemType.equals("Station")){
                                            // A Station with no park state shows the plain icon.
                                            // Under Mode1 it is pressed for 10,000 ms after its
                                            // item's stamp; under Mode2 it is pressed unless its
                                            // item is missing or "0".
                                            Item parkItem = hashMap.get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            String itemKey = String.valueOf(parkItem.getParent().getId())+";"+parkItem.getId();
                                            itemName = parkItem.getName();
                                            if(parkEventlist.get(extendId) == null && parkEventlist.get("Device:"+extendId) == null && parkEventlist.get("Source:"+sourceId+","+deviceId) == null) {
                                                if(parkTimeOutEvent.get(extendId) == null && parkTimeOutEvent.get("Device:"+extendId) == null && parkTimeOutEvent.get("Source:"+sourceId+","+deviceId) == null) {
                                                    iconsrc = R.drawable.station_icon;
                                                }
                                                else {
                                                    ConcurrentHashMap<String, TimeOutMsg> parkTimeOutmap  = null;
                                                    if(parkTimeOutEvent.get(extendId) != null) {
                                                        parkTimeOutmap = parkTimeOutEvent.get(extendId);
                                                    }
                                                    else if(parkTimeOutEvent.get("Device:"+extendId)!=null) {
                                                        parkTimeOutmap = parkTimeOutEvent.get("Device:"+extendId);
                                                    }
                                                    else if(parkTimeOutEvent.get("Source:"+sourceId+","+deviceId)!=null) {
                                                        parkTimeOutmap = parkTimeOutEvent.get("Source:"+sourceId+","+deviceId);
                                                    }
                                                    if(parkTimeOutmap != null && parkTimeOutmap.get(parkItem.getId()) != null) {
                                                        time = System.currentTimeMillis() - parkTimeOutmap.get(parkItem.getId()).time < 10000;
                                                        if (time) {
                                                            iconsrc = R.drawable.station_icon_press;
                                                        } else {
                                                            iconsrc = R.drawable.station_icon;
                                                        }
                                                    } else {
                                                        iconsrc = R.drawable.station_icon;
                                                    }
                                                }
                                            }
                                            else {
                                                HashMap<String, String> hashmap = null;
                                                if(parkEventlist.get(extendId) != null)
                                                    hashmap = parkEventlist.get(extendId);
                                                else if(parkEventlist.get("Device:"+extendId)!=null)
                                                    hashmap = parkEventlist.get("Device:"+extendId);
                                                else if(parkEventlist.get("Source:"+sourceId+","+deviceId)!=null)
                                                    hashmap = parkEventlist.get("Source:"+sourceId+","+deviceId);
                                                if (hashmap != null && (hashmap.get(parkItem.getId()) == null || hashmap.get(parkItem.getId()).equals("0"))) {
                                                    iconsrc = R.drawable.station_icon;
                                                } else {
                                                    iconsrc = R.drawable.station_icon_press;
                                                }
                                            }
                                        }
                                        else if(itemType.equals("Door")){
                                            // Door: lost when flagged and the code is not 1003.
                                            // Listed codes are stamped on first draw and shown for
                                            // 10,000 ms, as pressed for 1101 and as denied for the
                                            // others. 1003 shows the stopped icon.
                                            long nowtime = System.currentTimeMillis();
                                            iconsrc = R.drawable.map_access;
                                            String key = null;
                                            if(access.get(extendId) != null || access.get("Device:"+extendId) != null || access.get("Source:"+sourceId+","+deviceId) != null) {
                                                if (access.get(extendId) != null)
                                                    key = extendId;
                                                else if (access.get("Device:" + extendId) != null)
                                                    key = "Device:" + extendId;
                                                else if (access.get("Source:" + sourceId + "," + deviceId) != null)
                                                    key = "Source:" + sourceId + "," + deviceId;
                                                String codevalue = access.get(key).code;
                                                if (access.get(key).isNetworkLoss && !access.get(key).code.equals("1003")) {
                                                    loss = true;
                                                } else {
                                                    if (access.get(key).code.equals("1101") || access.get(key).code.equals("1102") || access.get(key).code.equals("1103") ||
                                                            access.get(key).code.equals("1104") || access.get(key).code.equals("1105") || access.get(key).code.equals("1106") ||
                                                            access.get(key).code.equals("1107") || access.get(key).code.equals("1108") || access.get(key).code.equals("1200") ||
                                                            access.get(key).code.equals("1202") || access.get(key).code.equals("1203")) {
                                                        if (access.get(key).time == 0) {
                                                            TimeOutMsg timeMsg = new TimeOutMsg();
                                                            timeMsg.time = nowtime;
                                                            timeMsg.code = access.get(key).code;
                                                            access.put(key, timeMsg);
                                                        }
                                                        time = nowtime - access.get(key).time < 10000;
                                                        if (time) {
                                                            if (codevalue.equals("1101"))
                                                                iconsrc = R.drawable.map_access_press;
                                                            else
                                                                iconsrc = R.drawable.map_access_denied;
                                                        }
                                                    } else if (access.get(key).code.equals("1003")) {
                                                        iconsrc = R.drawable.extended_device_stop;
                                                    }
                                                }
                                            }
                                        }
                                        else if(itemType.equals("Reader")){
                                            // Reader: the same rules as Door, keyed by
                                            // source+";"+item id.
                                            long nowtime = System.currentTimeMillis();
                                            iconsrc = R.drawable.map_reader;
                                            String key = null;
                                            if(access.get(extendId+";"+itemId) != null || access.get("Device:"+extendId+";"+itemId) != null || access.get("Source:"+sourceId+","+deviceId+";"+itemId) != null) {
                                                if (access.get(extendId + ";" + itemId) != null)
                                                    key = extendId + ";" + itemId;
                                                else if (access.get("Device:" + extendId + ";" + itemId) != null)
                                                    key = "Device:" + extendId + ";" + itemId;
                                                else if (access.get("Source:" + sourceId + "," + deviceId + ";" + itemId) != null)
                                                    key = "Source:" + sourceId + "," + deviceId + ";" + itemId;
                                                if (access.get(key).isNetworkLoss && !access.get(key).code.equals("1003")) {
                                                    loss = true;
                                                } else {
                                                    if (access.get(key).code.equals("1101") || access.get(key).code.equals("1102") || access.get(key).code.equals("1103") ||
                                                            access.get(key).code.equals("1104") || access.get(key).code.equals("1105") || access.get(key).code.equals("1106") ||
                                                            access.get(key).code.equals("1107") || access.get(key).code.equals("1108") || access.get(key).code.equals("1200") ||
                                                            access.get(key).code.equals("1202") || access.get(key).code.equals("1203")) {
                                                        String codevalue = access.get(key).code;
                                                        if (access.get(key).time == 0) {
                                                            TimeOutMsg timeMsg = new TimeOutMsg();
                                                            timeMsg.time = nowtime;
                                                            timeMsg.code = access.get(key).code;
                                                            access.put(key, timeMsg);
                                                        }
                                                        time = nowtime - access.get(key).time < 10000;
                                                        if (time) {
                                                            if (codevalue.equals("1101"))
                                                                iconsrc = R.drawable.map_reader_press;
                                                            else
                                                                iconsrc = R.drawable.map_reader_denied;
                                                        }
                                                    } else if (access.get(key).code.equals("1003")) {
                                                        iconsrc = R.drawable.extended_device_stop;
                                                    }
                                                }
                                            }
                                            itemName = hashMap.get(child.extendedDevicesId).getItem(String.valueOf(itemId)).getName();
                                        }
                                        if(iconsrc != 0){
                                            Bitmap bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                            if(loss){
                                                iconsrc = R.drawable.map_status_network_loss;
                                                Bitmap bitmapstatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                                canvas.drawBitmap(bitmapstatus, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                                bitmapRecycle(bitmapstatus);
                                            }
                                            // For DO markers, the label uses the item at list
                                            // position itemid-1; for example itemid 3 uses the
                                            // third item.
                                            int v = 0;
                                            if(itemType.equals("DO")) {
                                                v = Integer.parseInt(child.itemid);
                                            }
                                            String outputName = null;
                                            if(v-1 >=0){
                                                outputName = hashMap.get(child.extendedDevicesId).getItems().get(v - 1).getName();
                                            }
                                            // Extended markers use the DI icon size as their tap
                                            // box. A hit posts showDeviceDialog with the type,
                                            // sequence, device and item id.
                                            if(mode != ZOOM && mode != DRAG && touchX > (x - extendDeviceHeight/2) && touchX < (x + extendDeviceHeight/2) && touchY > (y - extendDevicewidth/2) && touchY < (y + extendDevicewidth/2) && touchX != -1 && touchY != -1){
                                                touchX = -1;
                                                touchY = -1;
                                                myHandler.setExtendedType(itemType);
                                                myHandler.setNewSequence(child.sequence);
                                                myHandler.setDeviceId(extendId);
                                                myHandler.setItemId(itemId);
                                                myHandler.setElementType("extendedDevice");
                                                Message message = new Message();
                                                message.what = showDeviceDialog;
                                                myHandler.sendMessageDelayed(message, 0);
                                            }
                                            // When the extended device belongs to a source, the
                                            // label adds the source id and name and the device id,
                                            // then the output or item name when known.
                                            String extendedName = hashMap.get(child.extendedDevicesId).getName();
                                            if(v-1 >= 0){
                                                if(hashMap.get(child.extendedDevicesId).getSourceId() == null){
                                                    extendedName = child.extendedDevicesId + " " + extendedName+" "+outputName;
                                                }
                                                else{
                                                    String device1 = hashMap.get(child.extendedDevicesId).getDeviceId();
                                                    String id = hashMap.get(child.extendedDevicesId).getSourceId();
                                                    extendedName = id + " " + DataManager.getInstance().getSource(id).getName()+" " + device1 + " " + extendedName+" "+outputName;
                                                }
                                            }
                                            else{
                                                if(hashMap.get(child.extendedDevicesId).getSourceId() == null){
                                                    extendedName = itemName != null ? (child.extendedDevicesId + " " + extendedName + " " + itemName) : (child.extendedDevicesId + " " + extendedName);
                                                }
                                                else{
                                                    String device1 = hashMap.get(child.extendedDevicesId).getDeviceId();
                                                    String id = hashMap.get(child.extendedDevicesId).getSourceId();
                                                    extendedName = itemName != null ? (id + " " + DataManager.getInstance().getSource(id).getName() + " " + device1 + " " + extendedName + " " + itemName) : (id + " " + DataManager.getInstance().getSource(id).getName() + " " + device1 + " " + extendedName);
                                                }
                                            }
                                            setName(extendedName, canvas, x, (y - bitmap.getHeight() / 2 + bitmap.getHeight()));
                                            bitmapRecycle(bitmap);
                                        }
                                    }
                                }
                                else if(mapChild.objectType.equals("POS")){
                                    Map.MapPOSChild child = (Map.MapPOSChild)mapChild;
                                    x = getPoint(child.x, left, width, left, deviceIconWidth);
                                    y = getPoint(child.y, top, height, top, deviceIconHeight);
                                    boolean time = false;
                                    long nowtime = System.currentTimeMillis();
                                    int iconsrc = R.drawable.map_pos;
                                    // The POS icon is pressed for 10,000 ms after its listed code
                                    // is first drawn; isNetworkLoss adds the loss overlay.
                                    if(posEvent.get(child.POSId) != null && (posEvent.get(child.POSId).code.equals("1112")||posEvent.get(child.POSId).code.equals("1108")||posEvent.get(child.POSId).code.equals("1109")||posEvent.get(child.POSId).code.equals("1202")
                                            ||posEvent.get(child.POSId).code.equals("1351")||posEvent.get(child.POSId).code.equals("1352")||posEvent.get(child.POSId).code.equals("1312"))){
                                        if(posEvent.get(child.POSId).time == 0){
                                            TimeOutMsg timemsg = new TimeOutMsg();
                                            timemsg.time = nowtime;
                                            timemsg.code = posEvent.get(child.POSId).code;
                                            posEvent.put(child.POSId, timemsg);
                                        }
                                        time = nowtime - posEvent.get(child.POSId).time<10000;
                                        if(time){
                                            iconsrc = R.drawable.map_pos_press;
                                        }
                                    }
                                    Bitmap bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                    canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight() / 2, null);
                                    if(posEvent.get(child.POSId) != null && posEvent.get(child.POSId).isNetworkLoss){
                                        iconsrc = R.drawable.map_status_network_loss;
                                        Bitmap bitmapstatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                        canvas.drawBitmap(bitmapstatus, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                        bitmapRecycle(bitmapstatus);
                                    }
                                    // A tap posts showDeviceDialog with the POS id and the element
                                    // type "pos".
                                    if(mode != ZOOM && mode != DRAG && touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1) {
                                        touchX = -1;
                                        touchY = -1;
                                        myHandler.setNewSequence(child.sequence);
                                        myHandler.setDeviceId(child.POSId);
                                        myHandler.setElementType("pos");
                                        Message message = new Message();
                                        message.what = showDeviceDialog;
                                        myHandler.sendMessageDelayed(message, 0);
                                    }
                                    POS pos = DataManager.getInstance().getPOSConfig().get(child.POSId);
                                    if(pos.getSourceId() == null){
                                        String name = child.POSId+" "+pos.getName();
                                        setName(name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                    }
                                    else{
                                        String sourceId = pos.getSourceId();
                                        String name = sourceId + " " +   DataManager.getInstance().getSource(sourceId).getName()+" " + String.valueOf(pos.getDeviceId())+" "+pos.getName();
                                        setName(name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                    }
                                    bitmapRecycle(bitmap);
                                }
                            }

                        } else {
                            // the map is no longer shown as an e-map: stop the drawing thread
                            return;
                        }
                    } catch (Exception gf) {
                        // A failed pass is logged and the loop goes on; an OutOfMemoryError skips
                        // the pass. Once the canvas is locked, it is posted in every case.
                        gf.printStackTrace();
                    } catch (OutOfMemoryError e) {

                    }
                    finally {
                        // 最後一定要做的事情
                        if (canvas != null)
                            getHolder.unlockCanvasAndPost(canvas);
                    }
                }
                // 把時間讓給其它的Thread
                Thread.yield();
            }
        }

		public void setName(String name, Canvas canvas, float x, float y)
		{
			// Text of size 12 scaled by getDPFromPixels, white with a black shadow, wrapped to a
			// box 160 scaled units wide whose origin is translated to x, y.
			TextPaint paint = new TextPaint();
			paint.setTextSize((float) getDPFromPixels(12f));
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(2, 0, 0, Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			int TEXT_WIDTH = (int) getDPFromPixels(160);
			StaticLayout layout = new StaticLayout(name, paint, TEXT_WIDTH, Layout.Alignment.ALIGN_NORMAL,1.0F, 0.0F, true);
			canvas.save();
			canvas.translate(x, y);
			layout.draw(canvas);
			canvas.restore();
		}

		public float getPoint(String position, float source, float target, float boundary, float initialLength)
		{
			// Maps a percentage string along one axis the same way as device markers, then keeps
			// the icon inside the image by holding half of initialLength away from boundary and
			// from boundary + target. Example: "100" with left 100, width 800 and icon 40 gives
			// 900, which is pulled back to 880.
			float p = Float.parseFloat(position.substring(0, position.length()));
			if ((p >= 0) && (p <= 100))
			{
				float full = p * target;
				source += full / 100;
		    } 
			else if (p > 100)
			{
				float full = 100 * target;
				source += full / 100;
			}
			if ((source - initialLength/2) < boundary)
			{
				source = boundary + initialLength/2;
			} 
			else
			{
				if ((source + initialLength/2) > (boundary + target))
				{
					source = (boundary + target) - initialLength/2;
				}
			}
			return source;
		}

	}

	@Override
	public void onDialogFragmentReturnListener(final String fragmentType, final Intent returnIntent)
	{
		// When the TV wall list returns, the loading state ends as a success.
		if (fragmentType.equals(DialogFragmentManager.FragmentType.TvWallList.name()))
		{
			Message msg = new Message();
			msg.what = CancelLoading;
			msg.obj = true;
			myHandler.sendMessage(msg);
		}
	}

	// 取得固定Drag的x,y軸
	private float getFixDragTrans(float delta, float min, float max, float left, float right)
	{
		// Allows a delta only if, after the move, the image still spans from min to max: its low
		// edge at or below min and its high edge at or above max. Otherwise the whole delta is
		// refused and 0 is returned. Example: min 20, max 980, image -100 to 1100: delta -50 gives
		// -150 to 1050 and passes; delta -150 gives -250 to 950 and returns 0.
		if ((left + delta < max) && (right + delta < max) || (left + delta > min) && (right + delta > min))
			return 0F;
		else
			return delta;
	}

	@Override
	public void onFinished(final String aView, final boolean isSuccess)
	{

	}

	@Override
	public void onFinished(final XmlHandler.XmlType aXmlType, final boolean isSuccess, Object data)
	{
		// A successful setting reply opens the TV wall list for the id stored in "TVWallDeviceId".
		// Loading ends either way, and a failure shows an error.
		if (aXmlType == XmlHandler.XmlType.TVWallSetting)
		{
			if (isSuccess)
			{
				TvWallIntentData tempTVWallData = new TvWallIntentData();
				tempTVWallData.fromActivity = TvWallSettingPlace.OverView;
				tempTVWallData.deviceIdInCMS = this.getIntent().getStringExtra("TVWallDeviceId");
				tempTVWallData.pageNumberInActivity = 0;

				Bundle bundle = new Bundle();
				Message msg = new Message();

				bundle.putParcelable("TVWall Data", tempTVWallData);

				msg.what = CreateDialogFragment;
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			}

			Message msg = new Message();
			msg.what = CancelLoading;
			msg.obj = isSuccess;
			myHandler.sendMessage(msg);
		}
		else if (aXmlType == XmlHandler.XmlType.MessageEvent)
		{
			// Stream chunks are passed on to getMessage as strings.
			if (isSuccess && data != null)
				getMessage((String) data);
		}
	}
		
	private class MyHandler extends Handler
	{
		/**
		 * The drawing thread fills these fields through the setters, and handleMessage reads them
		 * on the UI thread.
		 */
		private String deviceId;
		private String newSequence;
		private String id;
		private String account;
		private String password;
		private String code;
		private String ip;
		private String port;
		private DataManager.Type type;
		private String name;
		private String ExtendedType = null;
		private String itemPort;
		private String CMSNetworkDIOId;
		private String elementType;
		private String itemId;
		
		public void setDeviceId(String deviceId)
		{
			this.deviceId = deviceId;
		}
		public void setNewSequence(String newSequence)
		{
			this.newSequence = newSequence;
		}
		public void setId(String id)
		{
			this.id = id;
		}
		public void setType(DataManager.Type type) 
		{
			this.type = type;
		}
		public void setElementType(String elementType)
		{
			this.elementType = elementType;
		}
		public void setCode(String code)
		{
			this.code = code;
		}
		public void setItemPort(String itemPort)
		{
			this.itemPort = itemPort;
		}
		public void setDIOName(String name)
		{
			this.name = name;
		}
		public void setIP(String ip)
		{
			this.ip = ip;
		}
		public void setPort(String port)
		{
			this.port = port;
		}
		public void setAccount(String account)
		{
			this.account = account;
		}
		public void setPassword(String password)
		{
			this.password = password;
		}
		public void setCMSNetworkDIOId(String CMSNetworkDIOId)
		{
			this.CMSNetworkDIOId = CMSNetworkDIOId;
		}
		public void setExtendedType(String ExtendedType)
		{
			this.ExtendedType = ExtendedType;
		}
		public void setItemId(String itemId)
		{
			this.itemId = itemId;
		}

		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case showDeviceDialog:
				{
					// Opens the action dialog for the last tapped device, extended device or POS.
					mapDialog(deviceId, newSequence, elementType, ExtendedType, itemId);
					break;
				}
				case ViewOrSourceDialog:
				{
					if (type == DataManager.Type.Source) 
					{
						Source source = DataManager.getInstance().getSource(id);

						sourceDialog(source, type.toString());
					} 
					else if (type == DataManager.Type.View) 
					{
						acti.data.struct.View view = DataManager.getInstance().getView(id);

						viewDialog(view, type.toString());
					}
					break;
				}
				case networkDIODialog:
				{
					networkDIODialog(id, code, ip, port, account, password, itemPort, newSequence,name, CMSNetworkDIOId, itemId);
					break;
				}
				case removeProgress:
					{
						progressBarFrame.setVisibility(View.GONE);
						break;
					}
				case removeEventlist:
				{
					Bundle data = message.getData();
					// The timed removal runs only while the source is still listed.
					if(deviceEventList != null && deviceEventList.containsKey(data.getString("src")))
					{
						changeEventlist(data.getString("src"), data.getString("eventId"), "off", true);
					}
					break;
				}
				case CancelLoading:
				{
					cancelLoading();
					// obj must be a Boolean; false shows the TV wall error.
					boolean result = (Boolean) message.obj;
					if(!result)
					{
						handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
					}
					break;
				}
				case CreateDialogFragment:
				{
					Bundle bundle = message.getData();
					DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(),
							DialogFragmentManager.FragmentType.TvWallList, bundle);
					break;
				}
				default:
					break;
			}
		}
	}	
}
