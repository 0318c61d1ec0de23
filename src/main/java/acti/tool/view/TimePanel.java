/*
 * Draws a horizontal time strip as an abstract Android view with four layers: a label band of
 * clock times, one colored vertical line per pixel column of event data, bookmark icons, and a
 * single blue marker whose time comes from the hosting Activity's intent. Subclasses supply
 * updateTrack and setData. Once an Init_Track message reaches MyHandler, the base class starts a
 * background thread that resets the strip and then calls updateTrack repeatedly until
 * stopUpdateTrack sets isStop and joins it. The eventData array doubles as the lock for pixel
 * colors and filter flags, shared between that thread, setEnableFilter and onDraw. Call init and
 * setTime before drawing, because every pixel position is derived from startTime and
 * onePixelToMSec.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.Bookmark;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.tool.listener.BlueLineClickListener;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public abstract class TimePanel extends View implements GestureDetector.OnGestureListener{
	protected long startTime;										// Start search time
	protected long endTime;											// End search time
	protected long oneCellTime;										// The time range of each grid
	protected long onePixelToMSec;									// Milliseconds corresponding to one pixel
	protected float cellWidth;										// The pixel value of one grid
	protected long onePanelTotalTime;								// The total time that can be displayed on a panel
	
	protected final long Delay_Time = 500;
	
	protected String account;
	protected String password;
	protected String ip;
	protected String port;
	protected String deviceId;
	protected Element element;
	protected String streamId;
	protected String channel;
	protected ProductInfo.ServerType serverType;
	
	protected int width;
	protected volatile boolean isStop;								// Make sure the timer can be stopped
	protected Thread timer;
	/**
	 * Minimum gap in milliseconds between two updateTrack calls. Nothing here assigns it, so while
	 * it stays 0 the thread calls updateTrack back to back.
	 */
	protected long period;											// Scan trigger period
	protected XmlHandler xmlHandler;
	protected boolean isQueryFinished;
	/**
	 * Both flags are cleared by start and stopUpdateTrack. isTrckInit decides whether a filter
	 * change rebuilds and redraws at once.
	 */
	protected boolean isTrckInit;
	protected MyHandler myHandler;
	/**
	 * Message code that MyHandler turns into a start of the timer thread; stopUpdateTrack removes
	 * pending ones.
	 */
	protected final int Init_Track = 0;
	protected DisplayMode displayMode;
	
	protected ArrayList<Bookmark> bookmarkList;
	
	//for bluetimeline 
	private BlueLineClickListener bluelineClickListener;
	private Context context;
	private GestureDetector mGesture;
	
	/**
	 * Cached copy of the empty grid pattern, so later resets copy it instead of recomputing every
	 * column. init clears it when cellWidth changes.
	 */
	protected int[] initEventData;
	protected int[] eventData;										// Each event corresponds to an array of colors
	
	/**
	 * Guards blueLineData, which onDraw writes and onSingleTapUp reads for hit testing.
	 */
	private Object blueLineLock;
	protected Boolean isBlueLineTrigger;
	//Filter flags, indices 0-4: 1.motion 2.di 3.sound 4.auto track 5.book mark
	protected boolean[] isEventEnable;
	
	protected class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Init_Track) {
				startUpdateTrack();
			}
		}
		
	}
	
	/**
	 * Runs on the timer thread. It resets the strip once and then polls, yielding instead of
	 * sleeping, so a change of isStop ends the loop within one updateTrack call.
	 */
	private class UpdateTrackRunnable implements Runnable {
		@Override
		public void run() {
			// Starting from 0 makes the first check pass, so the first updateTrack runs with no
			// wait.
			long lastTime = 0;

			start();
			while (isStop == false) {
				if (System.currentTimeMillis() - lastTime < period) {
					Thread.yield();
					continue;
				}
				updateTrack();
				lastTime = System.currentTimeMillis();
			}
			
			// Runs only after the loop ends, that is after stopUpdateTrack set isStop, so the
			// query handler is stopped on the thread that used it.
			xmlHandler.stop();
		}
		
	}

	public TimePanel(Context context, int width, BlueLineClickListener bluelineClickListener) {
		super(context);
		this.context = context;
		this.bluelineClickListener = bluelineClickListener;
		bookmarkList = new ArrayList<Bookmark>();
		myHandler = new MyHandler();
		this.width = width;
		xmlHandler = new XmlHandler();
		// One color per pixel column, with index equal to x. Several methods also synchronize on
		// this array, so replacing it would split the locking.
		eventData = new int[width];
		setLayoutParams(new LinearLayout.LayoutParams(width, JUtil.dip2px(getContext(), 60)));
		mGesture=new GestureDetector(context,this);
		//Set to true, all items are displayed by default
		//The length of the filter array is 6
		isEventEnable = new boolean[] { true, true, true, true, true, true };
		blueLineLock = new Object();
		isBlueLineTrigger = false;
	}
	
	/**
	 * @param cellWidth
	 * 		 The pixel value of one grid
	 * @param oneCellTime
	 * 		 The time range of each grid
	 * @param onePixelToMSec
	 *       Milliseconds corresponding to one pixel
	 * @param onePanelTotalTime
	 *       The total time that can be displayed on a panel
	 */
	public void init(float cellWidth, long oneCellTime,  long onePixelToMSec, long onePanelTotalTime) {
		setBackgroundColor(getContext().getResources().getColor(R.color.timetracker_background));
		// A new cell width moves every grid line, so dropping the cache forces initEventData to
		// rebuild the pattern.
		if(this.cellWidth != cellWidth) {
			initEventData = null;
		}
		this.cellWidth = cellWidth;
		this.oneCellTime = oneCellTime;
		this.onePixelToMSec = onePixelToMSec;
		this.onePanelTotalTime = onePanelTotalTime;
	}
	
	public void setTime(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * Starts a thread only when none is running; isStop is cleared first so the new loop does not
	 * exit at once.
	 */
	protected void startUpdateTrack() {
		if (timer == null) {
			isStop = false;
			timer = new Thread(new UpdateTrackRunnable());
			timer.start();
		}
	}

	/**
	 * Pending Init_Track messages are removed before isStop is set, so the handler cannot start a
	 * new thread after this one is told to stop. join blocks the caller until the running
	 * updateTrack returns. Any exception from join is ignored and the reference is cleared anyway.
	 */
	protected void stopUpdateTrack() {
		isTrckInit = false;
		isQueryFinished = false;
		myHandler.removeMessages(Init_Track);
		isStop = true;
		if (timer != null) {
			try {
				timer.join();
			} catch (Exception e) {
			}
			timer = null;
		}
	}

	public void setParameter(String account, String password,
			String ip, String port, String deviceId, Element element,
			String channel, ProductInfo.ServerType serverType, DisplayMode displayMode) {
		this.account = account;
		this.password = password;
		this.ip = ip;
		this.port = port;
		this.deviceId = deviceId;
		this.element = element;
		this.channel = channel;
		this.serverType = serverType;
		this.displayMode = displayMode;
	}
	
	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}
	
	/**
	 * Called first on the timer thread, so it redraws with postInvalidate rather than invalidate.
	 * The grid reset holds the eventData lock to keep onDraw from reading half-reset columns.
	 */
	public void start() {
		lastReDrawTime = 0;
		isTrckInit = false;
		isQueryFinished = false;
		synchronized (eventData) {
			initEventData();
		}
		postInvalidate();
	}
	
	/**
	 * Set Filter
	 * @param enables
	 */
	public void setEnableFilter(boolean[] enables) {
		// The caller's array is copied, so later changes to it do not affect drawing. setData runs
		// under the same lock as onDraw. invalidate must be called on the UI thread.
		synchronized (eventData) {
			isEventEnable = Arrays.copyOf(enables, enables.length);
			if (isTrckInit == true) {
				setData();
				invalidate();
			}
		}
	}
	
	/**
	 * The thread is joined before the grid is reset, so no updateTrack can repaint columns after
	 * the reset.
	 */
	public void stop() {
		stopUpdateTrack();
		synchronized (eventData) {
			initEventData();
		}
		postInvalidate();
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	protected long lastReDrawTime;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		JUtil.dip2px(getContext(), 20);
		// The event band starts 22dp down, below the label band that initLabel ends at 20dp, and
		// stops 2dp above the view's bottom.
		int top = JUtil.dip2px(getContext(), 22);
		int bottom = getHeight() - JUtil.dip2px(getContext(), 2);
		Paint paint = new Paint();
		//画事件
		synchronized (eventData) {

			initLabel(canvas, paint);
			paint.setStrokeWidth(1);
			// Each index is drawn as a one-pixel vertical line at that x. Only the last column is
			// drawn two pixels wide.
			for(int i = 0; i < eventData.length; i++) {
				if(i == eventData.length - 1)
				{
					paint.setStrokeWidth(2);
				}
				paint.setColor(eventData[i]);
				canvas.drawLine(i, top, i, bottom, paint);
			}
		}
		
		//画bookmark
		synchronized (bookmarkList) {
			// Bookmarks are drawn only while filter flag 4 is on.
			if(isEventEnable[4] && bookmarkList.size() != 0){
				Bitmap bookMark = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_bookmark_2x);
				int bmpWidth = bookMark.getWidth();   
				int bmpHeight = bookMark.getHeight();
				// The icon is scaled uniformly so its height fills the event band. For example, a
				// 40px icon in a 100px band gets factor 2.5.
				float  scaleHeight = (float)(bottom - top)/bmpHeight;
				Matrix matrix = new Matrix();  
			    matrix.postScale(scaleHeight, scaleHeight);
			    Bitmap resizeBmp = Bitmap.createBitmap(bookMark,0,0,bmpWidth,bmpHeight,matrix,true);
				for(int i = 0; i < bookmarkList.size(); i++){
					// Each bookmark's rectangle is centered on its time's pixel and stored back on
					// the Bookmark object, which keeps its hit area in step with what is drawn.
					bookmarkList.get(i).timeToPiexl = timeToPixel(bookmarkList.get(i).TimeInUTC);
					bookmarkList.get(i).left = bookmarkList.get(i).timeToPiexl - resizeBmp.getWidth()/2;
					bookmarkList.get(i).right = bookmarkList.get(i).left + resizeBmp.getWidth();
					bookmarkList.get(i).top = top;
					bookmarkList.get(i).bottom = bookmarkList.get(i).top + resizeBmp.getHeight();
					canvas.drawBitmap(resizeBmp, bookmarkList.get(i).left, bookmarkList.get(i).top, paint);
				}
			}
		}
		
		//画blueTime
		synchronized (blueLineLock) {
			// A value of 0, including when the extra is absent, means no marker and clears the tap
			// target.
			long bluelineTime = ((Activity) this.context).getIntent().getLongExtra("blueLineTime", 0);
			if (bluelineTime != 0) {
				Bitmap blueLine = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_search_result_2x);
				// The visible range is widened by the icon's width in time so a marker just off
				// either edge still shows. For example, a 20px icon at 1000 ms per pixel gives
				// 20000 ms on each side.
				long margin = blueLine.getWidth() * onePixelToMSec;
				if (bluelineTime > (startTime - margin) && bluelineTime < (endTime + margin)) {
					int bmpWidth = blueLine.getWidth();
					int bmpHeight = blueLine.getHeight();
					float scaleHeight = (float) (bottom - top) / bmpHeight;
					Matrix matrix = new Matrix();
					// 缩放比例
					matrix.postScale(scaleHeight, scaleHeight);
					float sAx = timeToPixel(bluelineTime);
					Bitmap resizeBmp = Bitmap.createBitmap(blueLine, 0, 0,
							bmpWidth, bmpHeight, matrix, true);
					blueLineData = new BlueLineData();
					// The tap rectangle extends one full scaled icon width on each side of the
					// marker, while the icon itself is drawn centered, so the target is wider than
					// the image.
					blueLineData.left = sAx - resizeBmp.getWidth();
					blueLineData.right = sAx + resizeBmp.getWidth();
					blueLineData.top = top;
					blueLineData.bottom = blueLineData.top + resizeBmp.getHeight();
					blueLineData.time = bluelineTime;
					canvas.drawBitmap(resizeBmp, sAx - resizeBmp.getWidth() / 2,
							top, paint);
				}
			} else {
				blueLineData = null;
			}
		}
	}

	/**
	 * According to the time of the corresponding pixel position
	 * @param time
	 * @return
	 */
	public float timeToPixel(long time) {
		// The offset from startTime is divided as a double and then shifted one pixel left. For
		// example, startTime 0, 1000 ms per pixel and time 5000 give 4.0.
		return (float) (1.0*(time - startTime)/onePixelToMSec) - 1;
	}
	
	/**
	 * Draws a thin top rule, a label background up to 20dp and the event background. It then
	 * writes only the minute of startTime at x 0, an "HH:mm" label about 18dp left of each cell
	 * boundary, and a final "HH:" label past the last boundary. For example, cellWidth 100 and
	 * width 350 put labels at 100, 200 and 300, and the "HH:" label at 400 minus 22dp. The
	 * formatter uses the device's default time zone.
	 */
	private void initLabel(Canvas canvas, Paint paint) {
		int top = JUtil.dip2px(getContext(), 1);
		int height = JUtil.dip2px(getContext(), 15);
		int textY = JUtil.dip2px(getContext(), 16);
		int margin = JUtil.dip2px(getContext(), 18);
		int bottom = JUtil.dip2px(getContext(), 20);
		int top1 = JUtil.dip2px(getContext(), 22);
		int bottom1 = getHeight() - JUtil.dip2px(getContext(), 2);
		long time = startTime;
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(getContext().getResources().getDisplayMetrics().density);
		paint.setTextSize(height);
		paint.setColor(getContext().getResources().getColor(R.color.timetracker_cell_line));
		canvas.drawRect(0, 0, getWidth(), top, paint);
		paint.setColor(getContext().getResources().getColor(R.color.timetracker_label_background));
		canvas.drawRect(0, top, getWidth(), bottom, paint);
		paint.setColor(getContext().getResources().getColor(R.color.timetracker_interval_background));
		canvas.drawRect(0, top1, getWidth(), bottom1, paint);
		Date date = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat("mm");
		paint.setColor(getContext().getResources().getColor(R.color.timetracker_text));
		canvas.drawText(formatter.format(date), 0, textY, paint);
		// The time is advanced once before the loop, so the label at px equal to cellWidth shows
		// startTime plus one cell.
		time += oneCellTime;
		formatter.applyPattern("HH:mm");
		
		float px;
		for (px = cellWidth; px < getWidth() ; px += cellWidth) {
			date = new Date(time);
			paint.setColor(getContext().getResources().getColor(R.color.timetracker_text));
			canvas.drawText(formatter.format(date), px - margin, textY, paint);
			
			time += oneCellTime;
		}
		date = new Date(time);
		formatter.applyPattern("HH:");
		paint.setColor(getContext().getResources().getColor(R.color.timetracker_text));
		canvas.drawText(formatter.format(date), px - top1, textY, paint);
	}

	/**
	 * Query the record of the specified time
	 */
	protected abstract void updateTrack();
	
	public abstract void updateTrack(long time);
	
	/**
	 * Called while the eventData lock is held, after the filter flags change.
	 */
	protected abstract void setData();

	/**
	 * Callers hold the eventData lock. On the first build, a column becomes a cell line when its
	 * offset within the cell is below the screen density, giving lines about density pixels wide.
	 * For example, cellWidth 50 and density 2 mark columns 0, 1, 50, 51 and so on.
	 */
	protected void initEventData() {
		if(initEventData == null) {
			float strokeWidth = getContext().getResources().getDisplayMetrics().density;
			initEventData = new int[eventData.length]; 
			for(int i = 0; i < eventData.length; i++) {
				if(i % cellWidth < strokeWidth) {
					eventData[i] = getContext().getResources().getColor(R.color.timetracker_cell_line);
				} else {
					eventData[i] = getContext().getResources().getColor(R.color.timetracker_interval_background);
				}
				initEventData[i] = eventData[i];
			}
		} else {
			for(int i = 0 ; i < eventData.length; i ++) {
				eventData[i] = initEventData[i];
			}
		}
	}

	// sTimes[0] tells whether the first run is an event ("1"); the rest are alternating run lengths
	protected void setEventData(String[] sTimes,int color) {
		int index = 0;
		boolean hasEvent = true;
		if(!sTimes[index].equals("1")) {
			hasEvent = false;
		}
		index ++;
		int start = 0;
		while(index < sTimes.length) {
			int end = start + Integer.valueOf(sTimes[index]);
			for(int i = start; i < end; i++) {
				if(!hasEvent) {
					continue;
				}
				if(i < eventData.length) {
					eventData[i] = color;
				}
			}
			start = end;
			if(hasEvent) {
				hasEvent = false;
			} else {
				hasEvent = true;
			}
			index ++;
		}
	}
	
	/**
	 * Hit rectangle and time of the blue marker as last drawn.
	 */
	class BlueLineData{
		public float left;
		public float right;
		public float top;
		public float bottom;
		public long time;
	}
	
	/**
	 * Every touch goes to the gesture detector, and returning true consumes it, so this view's own
	 * touch listeners and onTouchEvent never see it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGesture.onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;	
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Tests the tap against the rectangle onDraw stored, under the same lock so onDraw cannot
	 * replace it during the check. A hit returns true even when no listener is set, but
	 * isBlueLineTrigger is set only when the listener is called.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		float rawX = e.getX();
		float rawY = e.getY();
		
		synchronized (blueLineLock) {
			if (this.blueLineData != null) {
				if ((this.blueLineData.left <= rawX && this.blueLineData.right >= rawX)
						&& (this.blueLineData.top <= rawY && this.blueLineData.bottom >= rawY)) {
					if (this.bluelineClickListener != null) {
						this.bluelineClickListener.onBlueLineClick(this.blueLineData.time);
						isBlueLineTrigger = true;
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Stays null until a marker is drawn, and becomes null again when the intent carries no marker
	 * time.
	 */
	private BlueLineData blueLineData;

	/**
	 * Flings and scrolls are consumed without moving the strip.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
}
