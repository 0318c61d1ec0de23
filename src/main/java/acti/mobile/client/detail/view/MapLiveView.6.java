package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.xml.action.XmlHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener
{
	/* Bitmap */
	private Bitmap mapBitmap;
	private SurfaceHolder mapHolder;
	private float viewWidth, viewHeight;

	/* Message */
	private MyHandler myHandler;

	/* Matrix */
	private float anglewidth, angleHeight;
	private Matrix matrix = new Matrix();
	private float saveScale;
	float touchX;
	float touchY;
	private boolean isMaxScale;

	private float MaxScale = 1F;
	// 0: none, 1: drag, 2: zoom
	private int mode = 0;
    private Matrix savedMatrix = new Matrix();  
      
    // 放大缩小倍率  
    private float dist = 1f;  
    //temp variable  
	private PointF mid=new PointF();
	private PointF last=new PointF();
	private PointF start=new PointF();

	/* Gesture */
	private GestureDetector mGesture;

	/* Map */
	private Map map;
	private ArrayList<Map.MapDeviceChild> mapDeviceChild;
	private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;
	private ArrayList<Map.MapPOSChild> MapPOSChild;
	private static String viewTitleName;
	/* Filter */
	private static ArrayList<Filter> filterList;
	private static ArrayList<Element> mapElementList;

	private DrawMapBitmap drawMap;

	private XmlHandler msgXmlHandler;

	private class TimeOutMsg
	{
		String code;
		long time;
		boolean isNetworkLoss;
	}

	private String goToId;
	private SingleDialog singleDialog;
	private boolean isView;
	private String currentType;

	private void viewDialog(final acti.data.struct.View viw, final String type)
	{
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Boolean> enableList = new ArrayList<Boolean>();;
		list.add(getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
		enableList.add(true);

		// The TV wall entry appears only on CMS, for views without their own TV wall, when a TV
		// wall list exists. It is shown disabled without permission or when the view cannot be
		// sent.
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

					// The choice is matched by its displayed string, so list and enableList must
					// stay in the same order.
					if (type1.equals(getResources().getString(R.string.ChannelPreviewMenu_Item_Str)))
					{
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
		myHandler.removeMessages(1);
		myHandler.removeMessages(2);
	}

	// 開啟THREAD和MESSAGE
	private void startThread()
	{
		if (!msgXmlHandler.isRunning())
			StartMessage();

		// Every call starts another thread running the same drawMap instance.
		new Thread(drawMap).start();
	}

	// 檢查是否有Network loss事件沒關閉
	private boolean getNetworkLoss(final String code)
	{
		if (code != null)
		{
			String[] eventArray = code.split(",");

			// True only for at least two comma-separated fields whose first is "0". "0,1" gives
			// true, while "0" and null give false.
			if ((eventArray.length > 1) && eventArray[0].equals("0"))
				return true;
		}

		return false;
	}

	/* Message Event */
	private HashMap<String, ArrayList<String>> deviceEventList;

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
		// Only non-empty lists are removed; an empty list stays in the map.
		if (deviceEventList.get(deviceId) != null && deviceEventList.get(deviceId).size() > 0)
			deviceEventList.remove(deviceId);
	}

	// 找要顯示事件
	private String showEvent(final String[] eventListArray)
	{
		String showEvent = null;

		// Scans from the end, so the highest index set to "on" wins, returned as a string.
		// ["off","on","on"] gives "2", and no "on" gives null.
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
		for (String key : timeOutList.keySet())
		{
			// Uses wall-clock milliseconds set by TimeOutMsg.time. Any entry younger than 10 000
			// ms counts.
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
		// mapElementList and filterList are static, so every call replaces the lists for all
		// instances.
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
				Device device = (Device) DataManager.getInstance().getDeviceConfig().get(mapDeviceChild.get(i).deviceId);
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
				POS pos = (POS) DataManager.getInstance().getPOSConfig().get(MapPOSChild.get(i).POSId);
				// 顯示用定位
				elementMap.put(Integer.parseInt(MapPOSChild.get(i).sequence), pos);
				// + Filter
				filterMap.put(Integer.parseInt(MapPOSChild.get(i).sequence), MapPOSChild.get(i).filter);
			}

		// 開始搜尋點擊的元件，取得其在清單中的位置
		int currentPosition = 0;
		Iterator<Integer> iterator = elementMap.keySet().iterator();

		while (iterator.hasNext())
		{
			Integer key = iterator.next();
			Object object = elementMap.get(key);
			((Element) object).getStructType();
			mapElementList.add((Element) object);

			// Returns the list position whose sequence equals deviceId, or 0 if none does.
			// Example: sequences 3, 1, 7 give the order 1, 3, 7, so deviceId "7" returns 2.
			if (key.intValue() == Integer.parseInt(deviceId))
				currentList = currentPosition;

			currentPosition++;
		}

		// + Filter
		iterator = filterMap.keySet().iterator();

		// filterMap receives the same keys as elementMap, so filterList index i belongs to
		// mapElementList index i.
		while (iterator.hasNext())
			filterList.add(filterMap.get(iterator.next()));

		return currentList;
	}

	// 依螢幕密度換算
	double getDPFromPixels(double pixels)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double densityDpi = metrics.densityDpi;
		// The result is pixels × densityDpi / 160. For example, 10 at 320 dpi gives 20.
		return pixels * (densityDpi / 160.0);
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		try
		{
			mGesture.onTouchEvent(event);

			PointF point = new PointF(event.getX(), event.getY());

			// Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
			// finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK)
    		{
			case MotionEvent.ACTION_MOVE:
			{
				// Drag only moves the map while the finger is inside the image.
				if (mode == 1 && isPointInImage(point.x, point.y))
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
				else if (mode == 2)
				{
					float newDist = spacing(event);
					float[] m = new float[9];
					matrix.getValues(m);
					saveScale = m[Matrix.MSCALE_X];

					if (saveScale < MaxScale)
						isMaxScale = false;
					else
						isMaxScale = true;

					// Spreads of 10 px or less are ignored so that a near-zero finger distance
					// cannot produce a huge scale factor.
					if (newDist > 10f)
					{
						// Each move restarts from the matrix saved at pointer-down and scales by
						// newDist/dist, so zoom is relative to the gesture's starting spread and
						// does not compound frame by frame.
						matrix.set(savedMatrix);

						float tScale = newDist / dist;

						// Enlarging is allowed only while the scale read before the reset is below
						// MaxScale. Shrinking (tScale < 1) is always allowed. checkScale and
						// checkCenter then run after every event.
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
					mode = 1;
					break;
				}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				{
					// Keeps the last release position for later hit testing.
					touchX = event.getX();
					touchY = event.getY();
					mode = 0;
					break;
				}
			case MotionEvent.ACTION_POINTER_DOWN:
				{
					// dist is stored even when the spread is 10 px or less. In that case mode
					// stays 1 and the gesture remains a drag.
					dist = spacing(event);

					// 如果連續兩點距離大於10，則判為多點模式
					if (spacing(event) > 10f)
					{
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = 2;
					}

					break;
				}
			}

			checkScale();
			checkCenter();
		}
		catch (Exception e)
		{

		}

		// The event is always consumed and exceptions are swallowed, so this view keeps receiving
		// the rest of the touch sequence.
		return true;
	}

	public class DrawMapBitmap implements Runnable
	{
		/**
		 * Read once when the runnable is constructed, so drawMap must be created after mapHolder
		 * is set.
		 */
		SurfaceHolder getHolder = mapHolder;
		Canvas canvas;

	}

	@Override
	public void onDialogFragmentReturnListener(final String fragmentType, final Intent returnIntent)
	{
		if (fragmentType.equals(DialogFragmentManager.FragmentType.TvWallList.name()))
		{
			Message msg = new Message();
			msg.what = 6;
			msg.obj = true;
			myHandler.sendMessage(msg);
		}
	}

	// 取得固定Drag的x,y軸
	private float getFixDragTrans(float delta, float min, float max, float left, float right)
	{
		// Allows the move only if, afterwards, the image still covers the whole band from min to
		// max. Otherwise the whole delta is dropped rather than clamped. Example: min 50, max 950,
		// left 0, right 1200. A delta of -100 gives -100..1100 and is allowed. A delta of -300
		// gives right 900 < 950, so it returns 0.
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
		if (aXmlType == XmlHandler.XmlType.TVWallSetting)
		{
			if (isSuccess)
			{
				TvWallIntentData tempTVWallData = new TvWallIntentData();
				tempTVWallData.fromActivity = TvWallSettingPlace.OverView;
				// Reads the extra stored by the dialogs under the same "TVWallDeviceId" key. Both
				// sides must keep that name.
				tempTVWallData.deviceIdInCMS = this.getIntent().getStringExtra("TVWallDeviceId");
				tempTVWallData.pageNumberInActivity = 0;

				Bundle bundle = new Bundle();
				Message msg = new Message();

				bundle.putParcelable("TVWall Data", tempTVWallData);

				msg.what = 7;
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			}

			// Message 6 is always sent, with isSuccess as obj. On success, 7 is queued first, so
			// the handler sees the TV wall data before 6.
			Message msg = new Message();
			msg.what = 6;
			msg.obj = isSuccess;
			myHandler.sendMessage(msg);
		}
		else if (aXmlType == XmlHandler.XmlType.MessageEvent)
		{
			if (isSuccess && data != null)
				getMessage((String) data);
		}
	}
}
