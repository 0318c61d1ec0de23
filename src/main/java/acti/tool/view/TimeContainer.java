/*
 * Draws a horizontally scrolling playback timeline made of a spacer view followed by TimePanel
 * children, and maps finger drags, flings and playback frame times onto one centre time. The view
 * stays scrolled three panel widths in, so moving through time is done by resizing the spacer and,
 * when it passes one panel width, attaching or detaching a spare panel at either end. currentTime
 * is the time under the centre of the visible area and realTime is the time last reported or
 * requested; both feed the IPlayback seek and the listener callbacks. start must follow
 * setScreenTime, since init divides by the cell count that setScreenTime sets. When a blue-line
 * time is present, MyHandler also toggles the arrow views given to setParameter.
 */
package acti.tool.view;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.tool.listener.BlueLineClickListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 時間物件
 */
public class TimeContainer extends LinearLayout implements GestureDetector.OnGestureListener, OnTimeChangedListener, BlueLineClickListener {
	/**
	 * Left and Right are the values stored in lastAddDirection, telling which end the spare panel
	 * was last attached to.
	 */
	private final int Left = 0;

	private final int Right = 1;

	private Context context;
	private MyHandler myHandler;
	private Scroller mScroller;
	private GestureDetector mGesture;
	private IPlayback playback;	
	private OnTimetrackerChangedListener timetrackerChangedListener;	//時間改變接口
	
	private View leftArrow;					//左方三角形(確認藍線是否在左方) 
	private View rightArrow;				//右方三角形(確認藍線是否在右方)
	
	private long realTime;				//現在時間(剛開始為藍線的時間後面就為目前的時間)
	private long currentTime;			//歷史時間
	private long currentFrameTime;		//現在的影像所在的時間
		
	private int Panel_Width;			//一個TimePanel的寬度
	private float Cell_Width;			//每一格的寬度(Pixel)
	/**
	 * Set by setScreenTime from the panel duration and orientation, e.g. 600000 ms gives 5 cells
	 * in landscape and 2 in portrait; it is 0 until then.
	 */
	private int Total_Cell;				//每一個panel最大幾格
	/**
	 * Equals onePanelTotalTime / Total_Cell, so 600000 ms with 2 cells gives 300000 ms.
	 */
	private long oneCellTime;			//每一格的時間差(以最大格子算出，該時間差已不管panel的大小)
	/**
	 * Child 0 of the layout; its width decides where the panels sit under the fixed scroll
	 * position, and adjustBuffer keeps it near one panel width.
	 */
	private View buffer;
	private long onePanelTotalTime;		//panel最長的時間(300000:5分鐘 , 600000:10分鐘 , 1800000:30分鐘)
	/**
	 * Integer result of onePanelTotalTime / Panel_Width, e.g. 600000 ms over 600 px gives 1000 ms
	 * per pixel; any remainder is dropped.
	 */
	private long onePixelToMSec;		//對應的px長度的時間
	private long MaxTime;				//最大時間2099/12/31 23:59:59
	private long MinTime;				//起始時間2000/1/1 00:00:00	
	private int lastAddDirection;		//前一次新增panel的位置( Left , Right)
	/**
	 * True between start and stop; while false, touches are swallowed and adjustBuffer does
	 * nothing.
	 */
	private boolean isStart;
	private boolean isDown;
	/**
	 * PLAY or PAUSE as sampled at touch-down or set by play and pause; setPlaybackPlay resumes
	 * only when it is PLAY and then resets it to NONE.
	 */
	private int lastStatus;
	
	private float lastX;				//最後的X軸位置
	private boolean isFling;			//是否有動畫
	/**
	 * The sixth panel: detached while the layout has six children, attached at one end when it has
	 * seven; adjustBuffer keeps whichever panel it removes here.
	 */
	private TimePanel temp;				//暫存的TimePanel

	private final int ADJUST_CURRENT_TIME = 0;
	private final int ADJUST_BLUELINE = 1;
	
	private final int NONE = 0;
	private final int PLAY = 1;
	private final int PAUSE = 2;	

	/**
	 * 自定義時間控制布局的構造函數
	 * @param context 物件容器
	 * @param attrs 物件所在的欄位
	 */
	public TimeContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		try {
			// If either parse fails, the stack trace is printed and that bound stays 0.
			MaxTime = s.parse("2099-12-31 23:59:59 999").getTime();
			MinTime = s.parse("2000-01-01 00:00:00 000").getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		this.context = context;

		myHandler = new MyHandler();
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, this);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int clockViewWidth = JUtil.dip2px(context, 35);
		int clothSpace = JUtil.dip2px(context, 60);

		// Panel width is the screen width less twice clockViewWidth, and in landscape less
		// clothSpace as well.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Panel_Width = screenWidth - 2 * clockViewWidth;
		} else {
			Panel_Width = screenWidth - 2 * clockViewWidth - clothSpace;
		}

		buffer = new View(context);
		addView(buffer);

		// Panels are built only when product info is present; cameras, video servers, ERC servers
		// and cloud get DeviceTimePanel, every other type ServerTimePanel. The last of the six is
		// kept as temp, leaving the buffer at index 0 and panels at 1 to 5.
		TimePanel tp[] = new TimePanel[6];
		if(DataManager.getInstance().getProductInfo()!=null){
			ProductInfo.ServerType type = DataManager.getInstance().getProductInfo().getProduct();
			for (int i = 0; i < tp.length; i++) {
				if (type == ProductInfo.ServerType.Cam || type == ProductInfo.ServerType.VideoServer || type == ProductInfo.ServerType.ERCServer || type == ProductInfo.ServerType.Cloud) {
					tp[i] = new DeviceTimePanel(context, Panel_Width, this);
				} else {
					tp[i] = new ServerTimePanel(context, Panel_Width, this);
				}
				if (i < tp.length - 1) {
					this.addView(tp[i]);
				}
			}
			temp = tp[(tp.length - 1)];
			// Nothing else in this class scrolls the view; with the buffer one panel wide, child 3
			// fills the visible area.
			scrollTo(Panel_Width * 3, 0);
		}
	}

	/**
	 * 抓取現在時間
	 * @return 現在時間
	 */
	public long getCurrentTime() {
		return realTime;
	}

	/**
	 * 將現在時間更新
	 */
	private void adjustCurrentTime(long time) {
		// Converts the time change into pixels at the current scale; e.g. at 1000 ms per pixel a
		// 45 s advance gives 45 px.
		int value = (int) ((time - currentTime) / onePixelToMSec);
		realTime = time;
		if (value != 0) {
			// A jump of half a panel or more (300 px for a 600 px panel) rebuilds all panels
			// through init; smaller ones slide the buffer as a drag would, clamped to MinTime and
			// MaxTime.
			if (Math.abs(value) >= Panel_Width / 2) {
				init(time);
			} else {
				adjustBuffer(value, false);
			}
		}
	}

	/**
	 * 呼叫使用者實作的方法並回傳目前時間
	 * @param time 目前時間
	 */
	private void callBackTime(long time) {
		if (timetrackerChangedListener != null) {
			timetrackerChangedListener.OnCurrentTimeChanged(time);
		}

		// The arrows are updated only when the activity's intent carries a nonzero blueLineTime,
		// and the update is queued to MyHandler.
		if (((Activity) context).getIntent().getLongExtra("blueLineTime", 0) != 0) {
			sendMessage(ADJUST_BLUELINE, time);
		}

		// Loops start at 1 because child 0 is the buffer.
		synchronized (this) {
			for (int i = 1; i < getChildCount(); i++) {
				TimePanel child = (TimePanel) getChildAt(i);
				child.updateTrack(time);
			}
		}
	}

	/**
	 * 將OnTimetrackerChangedListener物件填入
	 * @param listener 監聽物件
	 */
	public void setOnTimetrackerChangedListener(OnTimetrackerChangedListener listener) {
		timetrackerChangedListener = listener;
	}

	/**
	 * 設定一個panel的總時間
	 * @param totalTime 一個panel的總時間
	 */
	public void setScreenTime(long totalTime) {
		onePanelTotalTime = totalTime;
		int orientation = getContext().getResources().getConfiguration().orientation;
		if (onePanelTotalTime == 300000) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Total_Cell = 5;
			} else {
				Total_Cell = 1;
			}
		} else if (onePanelTotalTime == 600000) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Total_Cell = 5;
			} else {
				Total_Cell = 2;
			}
		} else if (onePanelTotalTime == 1800000) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Total_Cell = 6;
			} else {
				Total_Cell = 3;
			}
		} else {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Total_Cell = 6;
			} else {
				Total_Cell = 4;
			}
		}

		// Before start only the scale is stored; once started, the timeline is rebuilt around
		// realTime at the new scale.
		if (isStart) {
			init(realTime);
		}

		if (((Activity) context).getIntent().getLongExtra("blueLineTime", 0) != 0) {
			sendMessage(ADJUST_BLUELINE, realTime);
		}
	}

	/**
	 * 初始化現在時間(改變ScreenTime的時候有使用)
	 * @param time 現在時間
	 */
	private void init(long time) {
		realTime = time;
		currentTime = time;

		synchronized (this) {
			for (int i = 1; i < getChildCount(); i++) {
				TimePanel p = (TimePanel) getChildAt(i);
				p.stop();
			}
		}

		// Detaches the spare so the layout is back to the buffer plus five panels before their
		// times are reassigned.
		if (getChildCount() == 7) {
			removeView(temp);
		}

		onePixelToMSec = onePanelTotalTime / Panel_Width;
		oneCellTime = onePanelTotalTime / Total_Cell;
		// Cell width in pixels as a float; 300000 ms cells at 1000 ms per pixel give 300 px.
		Cell_Width = (float) ((oneCellTime * 1.0) / (onePixelToMSec * 1.0));

		// startTime is the start of the panel holding currentTime, found by stepping back
		// cellCount whole cells and the remainder diff. Example: 600000 ms panels, 2 cells, 600
		// px, currentTime 1000000000: mod 3333, diff 100000, cellCount 1, startTime 999600000,
		// startWidth 100 px.
		long mod = currentTime / oneCellTime;
		long diff = currentTime % oneCellTime;
		long cellCount = mod % Total_Cell;
		long startTime = currentTime - cellCount * oneCellTime - diff;
		long startWidth = diff / onePixelToMSec;

		for (int i = 1; i < getChildCount(); i++) {
			TimePanel child = (TimePanel) getChildAt(i);
			child.init(Cell_Width, oneCellTime, onePixelToMSec, onePanelTotalTime);

		}
		// The detached spare gets the same scale so it fits when adjustBuffer attaches it.
		temp.init(Cell_Width, oneCellTime, onePixelToMSec, onePanelTotalTime);

		// The buffer is reset to exactly one panel width, matching the constructor's scroll
		// position; children 1 to 5 then cover two panels before startTime through three after.
		buffer.setLayoutParams(new LinearLayout.LayoutParams(Panel_Width, JUtil.dip2px(getContext(), 60)));

		((TimePanel) getChildAt(1)).setTime(startTime - onePanelTotalTime - onePanelTotalTime, startTime - onePanelTotalTime);
		((TimePanel) getChildAt(2)).setTime(startTime - onePanelTotalTime, startTime);
		((TimePanel) getChildAt(3)).setTime(startTime, startTime + onePanelTotalTime);
		((TimePanel) getChildAt(4)).setTime(startTime + onePanelTotalTime, startTime + onePanelTotalTime + onePanelTotalTime);
		((TimePanel) getChildAt(5)).setTime(startTime + onePanelTotalTime + onePanelTotalTime, startTime + onePanelTotalTime + onePanelTotalTime + onePanelTotalTime);

		// bufferW is how far currentTime lies right of the visible centre when child 3 fills the
		// view; in the example round(300 + 100 - 300) = 100, so the buffer becomes 500 px and the
		// spare is attached on the right. Landscape shifts one extra pixel.
		int bufferW = Math.round(cellCount * Cell_Width + startWidth - Panel_Width / 2);
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adjustBuffer(bufferW + 1, true);
		} else {
			adjustBuffer(bufferW, true);
		}

		synchronized (this) {
			for (int i = 1; i < getChildCount(); i++) {
				TimePanel child = (TimePanel) getChildAt(i);
				child.updateTrack(realTime);
			}
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		synchronized (mScroller) {
			// X is read before computeScrollOffset advances the scroller, so the difference is the
			// distance moved since the last frame.
			int X = mScroller.getCurrX();
			if (mScroller.computeScrollOffset()) {
				adjustBuffer(Math.round(mScroller.getCurrX() - X), false);
				callBackTime(currentTime);
				setCurrentTime(currentTime, false);
				postInvalidate();
			} else {
				// When a fling ends with the finger lifted, the landing time goes to playback,
				// which resumes if lastStatus is PLAY.
				if (isFling && !isDown) {
					setCurrentTime(currentTime, false);
					setPlaybackPlay(false, true);
				}
				isFling = false;
				mScroller.setFinalX(0);
				mScroller.computeScrollOffset();
			}
		}
	}

	/**
	 * 設定其他值
	 * @param ip 主機IP
	 * @param account 帳號
	 * @param password 密碼
	 * @param port 通訊埠
	 * @param streamID 通道ID
	 * @param targetInfo 目標物件
	 * @param mediaName 媒體名稱
	 * @param prodType 產品類型
	 * @param defaultDisplayMode 在預設狀況需要顯示的模式
	 * @param leftView 按下時顯示在左邊的View
	 * @param rightView 按下時顯示在右邊的View
	 */
	public void setParameter(String ip, String account, String password, String port, String streamID, Element targetInfo, String mediaName, ProductInfo.ServerType prodType,DisplayMode defaultDisplayMode, View leftView, View rightView) {
		// The spare is configured separately so it is ready when attached.
		for (int i = 1; i < getChildCount(); i++) {
			TimePanel p = (TimePanel) getChildAt(i);
			p.setParameter(ip, account, password, port, streamID, targetInfo, mediaName, prodType, defaultDisplayMode);
		}
		temp.setParameter(ip, account, password, port, streamID, targetInfo, mediaName, prodType, defaultDisplayMode);
		leftArrow = leftView;
		rightArrow = rightView;
	}

	/**
	 * 開始使用TimeControl
	 * @param time 從某個時間開始
	 * @param streamId 通道ID
	 */
	public void start(long time, String streamId) {
		isStart = true;
		isFling = false;
		lastStatus = NONE;
		// init needs setScreenTime first; with Total_Cell still 0 its division throws.
		init(time);

		synchronized (this) {
			for (int i = 1; i < getChildCount(); i++) {
				TimePanel p = (TimePanel) getChildAt(i);
				p.setStreamId(streamId);
			}
		}
		sendMessage(ADJUST_BLUELINE, time);
	}

	/**
	 * 設定時間解析函式
	 * @param playback IPlayback
	 */
	public void setPlaybackStream(IPlayback playback) {
		this.playback = playback;
	}

	/**
	 * 停止所有時間控制和執行續
	 */
	@SuppressWarnings("deprecation")
	public void stop() {
		// Pending timeline moves are dropped; queued blue-line messages are not.
		myHandler.removeMessages(ADJUST_CURRENT_TIME);
		isStart = false;
		synchronized (mScroller) {
			mScroller.forceFinished(true);
		}

		synchronized (this) {
			for (int i = 1; i < getChildCount(); i++) {
				TimePanel p = (TimePanel) getChildAt(i);
				p.stop();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Until start, every event is consumed and none reaches the children.
		if (isStart) {
			// The gesture detector runs first, so a fling raised by this ACTION_UP has already set
			// isFling when the ACTION_UP branch below runs.
			mGesture.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isDown = true;

				// Sampling only when lastStatus is NONE means a touch that interrupts a fling
				// keeps the state sampled before that fling.
				if (lastStatus == NONE) {
					if (playback != null && playback.isPlay()) {
						lastStatus = PLAY;
					} else {
						lastStatus = PAUSE;
					}
				}

				if (!isFling) {
					setPlaybackPause(true);				
				}

				lastX = event.getX();

				synchronized (mScroller) {
					mScroller.forceFinished(true);
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Dragging right by 20 px calls adjustBuffer(-20): the buffer grows 20 px and
				// currentTime moves back 20 s at 1000 ms per pixel.
				adjustBuffer(Math.round((event.getX() - lastX) * -1), false);
				callBackTime(currentTime);
				setCurrentTime(currentTime, false);
				lastX = event.getX();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				isDown = false;
				// If this lift started a fling, computeScroll commits the time when the fling ends
				// instead.
				if (!isFling) {
					setCurrentTime(currentTime, false);
					setPlaybackPlay(false, true);
				}
			}
			super.dispatchTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized (mScroller) {
			// Speed is halved and negated to match the drag direction in ACTION_MOVE; the range is
			// unbounded because adjustBuffer clamps the time.
			mScroller.fling(0, 0, (int) -(velocityX) / 2, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			isFling = true;
			// invalidate leads to computeScroll, which advances the fling frame by frame.
			invalidate();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * 調整buffer的長度使其增加或減少，並塞入或刪減panel
	 * @param value 長度調整值
	 * @param isResetTime	是否重設時間
	 */
	private void adjustBuffer(int value, boolean isResetTime) {
		synchronized (this) {
			if (!isStart)
				return;

			if (!isResetTime) {
				// If the move would pass a bound, value is cut to the whole pixels left, e.g. 2500
				// ms before MaxTime at 1000 ms per pixel gives 2 px, and currentTime is pinned to
				// the bound.
				long tempCurrentTime = currentTime + value * onePixelToMSec;
				if (tempCurrentTime >= MaxTime) {
					value = (int) ((MaxTime - currentTime) / onePixelToMSec);
					currentTime = MaxTime;
				} else if (tempCurrentTime <= MinTime) {
					value = (int) ((MinTime - currentTime) / onePixelToMSec);
					currentTime = MinTime;
				} else {
					currentTime = tempCurrentTime;
				}
			} else {
				// Moves from init skip the clamp.
				currentTime = currentTime + value * onePixelToMSec;
			}

			ViewGroup.LayoutParams bufferParams = buffer.getLayoutParams();
			// Shrinking the buffer shifts every panel left under the fixed scroll position, i.e.
			// forward in time.
			bufferParams.width -= value;
			buffer.setLayoutParams(bufferParams);

			// Each branch keeps the child count at 6 or 7 and recomputes currentTime from child 3:
			// the centre lies P/2 + (P - buffer) pixels into it, e.g. a 500 px buffer on 600 px
			// panels gives start + 400 px of time. Here the spare takes the period after the last
			// panel and is appended.
			if (bufferParams.width < Panel_Width && getChildCount() == 6) {
				TimePanel last = (TimePanel) getChildAt(getChildCount() - 1);
				temp.setTime(last.getStartTime() + onePanelTotalTime, last.getStartTime() + onePanelTotalTime + onePanelTotalTime);
				temp.start();
				addView(temp, getChildCount());
				lastAddDirection = Right;

				currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - bufferParams.width) * onePixelToMSec;
			} else if (bufferParams.width > Panel_Width && getChildCount() == 7 && lastAddDirection == Right && value < 0) {
				temp = (TimePanel) getChildAt(getChildCount() - 1);
				temp.stop();
				this.removeViewAt(getChildCount() - 1);

				currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - bufferParams.width) * onePixelToMSec;
			} else if (bufferParams.width <= 0 && getChildCount() == 7) {
				temp = (TimePanel) getChildAt(1);
				temp.stop();
				this.removeViewAt(1);
				bufferParams.width += Panel_Width;
				buffer.setLayoutParams(bufferParams);

				currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - bufferParams.width) * onePixelToMSec;
			} else if (bufferParams.width > Panel_Width && getChildCount() == 6) {
				TimePanel first = (TimePanel) getChildAt(1);
				temp.setTime(first.getStartTime() - onePanelTotalTime, first.getStartTime());
				temp.start();
				addView(temp, 1);
				lastAddDirection = Left;
				bufferParams.width -= Panel_Width;
				buffer.setLayoutParams(bufferParams);

				// After the insert, the panel that was child 3 is child 4; measuring from it with
				// the previous buffer width gives the same centre time.
				currentTime = ((TimePanel) getChildAt(4)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - (bufferParams.width + Panel_Width)) * onePixelToMSec;
			} else if (bufferParams.width < Panel_Width && getChildCount() == 7 && lastAddDirection == Left && value > 0) {
				temp = (TimePanel) getChildAt(1);
				temp.stop();
				this.removeViewAt(1);

				bufferParams.width += Panel_Width;
				buffer.setLayoutParams(bufferParams);

				currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - bufferParams.width) * onePixelToMSec;
			} else if (bufferParams.width >= Panel_Width && getChildCount() == 7) {
				temp = (TimePanel) getChildAt(this.getChildCount() - 1);
				temp.stop();
				this.removeViewAt(getChildCount() - 1);

				currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - bufferParams.width) * onePixelToMSec;
			}
		}
	}

	/**
	 * Handler傳送資料給UI Thread
	 * @param msgId 傳送的訊息ID( 0 : 將現在時間更新	1 : 調整藍線時間)
	 * @param time 時間
	 */
	private void sendMessage(int msgId, long time) {
		Message m = new Message();
		m.what = msgId;
		// The time travels under the key "Time" in the message's Bundle, which MyHandler reads
		// back.
		m.getData().putLong("Time", time);
		myHandler.sendMessage(m);
	}

	@Override
	public void onFrameTimeChanged(long time, boolean updateCurrentTime) {
		currentFrameTime = time;
		// While dragging or flinging, frame times do not move the listener or tracks, so they do
		// not fight the gesture.
		if (!isScrolling()) {
			callBackTime(time);
		}

		// The timeline itself moves through MyHandler, on the thread that created it.
		if (updateCurrentTime) {
			realTime = time;
			sendMessage(ADJUST_CURRENT_TIME, time);
		}
	}

	@Override
	public void onFrameTimeGreater() {
		// Posting runs the jump on the UI thread: the timeline goes to MaxTime and playback pauses
		// with a status notice.
		this.post(new Runnable() {

			@Override
			public void run() {
				TimeContainer.this.onFrameTimeChanged(MaxTime, true);
				TimeContainer.this.pause(true);
			}
		});
	}

	public class MyHandler extends Handler {

		/**
		 * 改變使用者接收訊息顯示方式( 0 : 更新現在時間	1 : 調整藍線時間)
		 */
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ADJUST_CURRENT_TIME:
				adjustCurrentTime(msg.getData().getLong("Time"));
				break;
			case ADJUST_BLUELINE:
				long time = msg.getData().getLong("Time");
				long blueLineTime = ((Activity) context).getIntent().getLongExtra("blueLineTime", 0);
				if (blueLineTime != 0) {
					// Left arrow when the blue-line time is more than half a panel plus one pixel
					// before the centre, right arrow when that far after, neither otherwise; with
					// 600000 ms panels at 1000 ms per pixel, left shows when blueLineTime < time -
					// 301000.
					if ((time - (onePanelTotalTime / 2) - onePixelToMSec) > blueLineTime) {
						leftArrow.setVisibility(View.VISIBLE);
						rightArrow.setVisibility(View.GONE);
					} else if ((time + (onePanelTotalTime / 2) + onePixelToMSec) < blueLineTime) {
						leftArrow.setVisibility(View.GONE);
						rightArrow.setVisibility(View.VISIBLE);
					} else {
						leftArrow.setVisibility(View.GONE);
						rightArrow.setVisibility(View.GONE);
					}
				}
				break;
			}

		}
	}

	/**
	 * 時間停止
	 * @param isJump 是否通知播放狀態改變
	 */
	public void pause(boolean isJump) {
		// PAUSE stops a later touch-up or fling end from resuming playback.
		lastStatus = PAUSE;
		setPlaybackPause(isJump);
	}

	/**
	 * 時間開始
	 * @param isJump 是否通知播放狀態改變
	 */
	public void play(boolean isJump) {
		// Ignored while a finger is down. During a fling the scroller is stopped, and
		// computeScroll then sees the finished fling and resumes playback because lastStatus is
		// now PLAY.
		if (!isDown) {
			lastStatus = PLAY;
			if (isFling) {
				synchronized (mScroller) {
					mScroller.forceFinished(true);
				}
			} else {
				setPlaybackPlay(true, isJump);
			}
		}
	}

	/**
	 * 設定現在時間
	 * @param time 現在時間
	 * @param isPause	是否立即跳至該時間(false:只清除佇列)
	 */
	public void setCurrentTime(long time, boolean isPause) {
		realTime = time;
		// Without a playback only realTime changes.
		if (playback != null) {
			// False clears pending HTTP requests and seeks without changing play state; true stops
			// any fling, resumes if lastStatus is PLAY, moves timeline and tracks through
			// onFrameTimeChanged, then seeks.
			if (!isPause) {
				playback.clearHttpQueue();
			} else {
				isFling = false;
				setPlaybackPlay(false, true);
				synchronized (mScroller) {
					mScroller.forceFinished(true);
				}
				onFrameTimeChanged(realTime, true);
			}
			playback.setCurrentTime(realTime);
		}
	}

	/**
	 * 設定是否為播放狀態
	 * @param onlyCallBack	是否只設定回傳
	 * @param isJump 是否通知播放狀態改變
	 */
	private void setPlaybackPlay(boolean onlyCallBack, boolean isJump) {
		// Acts only when lastStatus is PLAY and resets it to NONE so the next touch-down samples
		// again; onlyCallBack picks setBitmapCallBack over setBitmapCallBackAndDecode.
		if (lastStatus == PLAY) {
			if (onlyCallBack) {
				playback.setBitmapCallBack(false);
			} else {
				playback.setBitmapCallBackAndDecode(false);
			}
			playback.setPlay();
			if (timetrackerChangedListener != null && isJump) {
				timetrackerChangedListener.onPlaybackStatusChanged(playback.isPlay());
			}
			lastStatus = NONE;
		}
	}

	/**
	 * 設定是否為暫停狀況
	 * @param isJump 是否通知播放狀態改變
	 */
	private void setPlaybackPause(boolean isJump) {
		// Queued requests are cleared before setPause; isJump decides whether the listener hears
		// the new state.
		if (playback != null) {
			playback.setBitmapCallBackAndDecode(true);
			playback.clearHttpQueue();
			playback.setPause();

			if (timetrackerChangedListener != null && isJump) {
				timetrackerChangedListener.onPlaybackStatusChanged(playback.isPlay());
			}
		}
	}

	/**
	 * 清除Stream佇列
	 */
	public void clearStreamQueue() {
		((PlaybackStream) playback).clearStreamQueue();
	}

	/**
	 * 取得當前影像時間
	 * @return 當前影像時間
	 */
	public long getCurrentFrameTime() {
		return currentFrameTime;
	}

	/**
	 * 可搜尋到的時間
	 * @param time 該時間
	 */
	public void setNearTime(long time) {
		setCurrentTime(time, true);
		// After the jump, a playing stream gets the same decode setting setPlaybackPlay gives on
		// resume.
		if (playback.isPlay()) {
			playback.setBitmapCallBackAndDecode(false);
		}
	}

	/**
	 * TimePanel是否被按下或正在動畫尚未完成
	 * @return 是否被按下或正在動畫尚未完成
	 */
	public boolean isScrolling() {
		return (isFling || isDown);
	}

	/**
	 * 設定可以搜尋到的時間範圍
	 * @param filter 時間範圍陣列
	 */
	public void setEnableFilter(boolean[] filter) {
		synchronized (this) {
			for (int i = 1; i < this.getChildCount(); i++) {
				TimePanel child = (TimePanel) getChildAt(i);
				child.setEnableFilter(filter);
			}

			// With seven children the spare is attached and already covered by the loop, so it is
			// set separately only when detached.
			if (getChildCount() < 7) {
				temp.setEnableFilter(filter);
			}
		}
	}

	@Override
	public void onBlueLineClick(long time) {
		// A blue-line click is a seek with the same effects as setCurrentTime(time, true).
		setCurrentTime(time, true);
	}
}
