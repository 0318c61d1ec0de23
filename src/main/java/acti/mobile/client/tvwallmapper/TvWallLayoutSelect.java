/*
 * Lets the user pick one cell of a TV wall screen and sends the current stream to it. onCreate
 * builds the screen cell from the parcelable intent data, and a tap on a cell posts a
 * TVWallSendAction through the XmlHandler. The XmlHandler calls back onFinished, which passes
 * success or failure to MyHandler; on success it closes the selection activities and returns a
 * result, on failure it shows an error. Zoom state and the XmlHandler are stored in the activity's
 * own intent so they survive pause and stop. The static showError flag and static taskList are
 * shared by every instance of the activity.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallMapper;
import acti.com.tvwall.TvWallSettingHandler;
import acti.com.tvwall.TvWallView;
import acti.com.tvwall.TvWallZoomStatus;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.zendeza.data.UrlManager;

public class TvWallLayoutSelect
		extends JActivity
		implements OnActionFinishedListener
{
	
	public static final String TAG   = "TvWallLayoutSelect";
	
	private TvWallView         tvWallViewer;
	private RelativeLayout     titleFrame;
	
	private TextView           screenName;
	private ImageView          back;
	private TextView           title;
	
	private XmlHandler         mXmlHandler;
	private TvWallIntentData   intentData;
	private String             windowId;
	
	/**
	 * Message codes that onFinished posts to MyHandler.
	 */
	private final int SendSuccess = 0;
	private final int SendFail    = 1;
	private MyHandler          mMyHandler;
	
	/**
	 * Static, so a failure from an earlier instance is shown again by showLastErrorAlert in the
	 * next onCreate. It is cleared when the alert is dismissed, on success and in onFinish.
	 */
	private static boolean     showError;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tvwall_screen_select);
		
		// Without a DataManager instance the activity closes before reading intent data, so views
		// and the wall are never set up.
		if (DataManager.isInstanceNull())
			finish();
		else {
			intentData = getIntent().getParcelableExtra("TVWall Data");
			initView();
			initTvWall();
			showLastErrorAlert();
			
			// Handler's default constructor binds to the looper of the creating thread, here the
			// UI thread, so handleMessage can touch views.
			mMyHandler = new MyHandler();
		}
	}
	
	public void initView()
	{
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		tvWallViewer = (TvWallView) findViewById(R.id.tvWallViewer);
		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
		
		// EachCell focus makes every cell of the layout a separate tap target for onClickCell.
		tvWallViewer.setFocusType(TvWallView.FocusType.EachCell);
		tvWallViewer.setTvWallViewListener(tvWallViewListener);
		
		title.setText("Layout Selection");
		back.setOnClickListener(clickListener);
	}
	
	public void initTvWall()
	{
		TvWallMapper layoutCell = new TvWallMapper(intentData.layoutproto);
		
		// The rect must hold at least four comma-separated floats in the order left, top, right,
		// bottom. For example "0,0,0.5,0.5" gives left 0, top 0, right 0.5, bottom 0.5. Fewer
		// parts throw ArrayIndexOutOfBoundsException and a non-numeric part throws
		// NumberFormatException.
		String[] rect = intentData.rect.split(",");
		layoutCell.left = Float.parseFloat(rect[0]);
		layoutCell.top = Float.parseFloat(rect[1]);
		layoutCell.right = Float.parseFloat(rect[2]);
		layoutCell.bottom = Float.parseFloat(rect[3]);
		
		layoutCell.screenName = intentData.screenName;
		
		tvWallViewer.setScreenCell(layoutCell);
	}
	
	private void showLastErrorAlert()
	{
		if(showError == true)
			showErrorMessage(getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
	}
	
	private DialogInterface.OnClickListener errorAlertListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			showError = false;
		}
	};
	
	private void adjustZoomByLastTouch()
	{
		// Restores the zoom that saveZoomStatus stored under the TAG key in onStop.
		if (getIntent() != null && getIntent().getParcelableExtra(TAG) != null) {
			TvWallZoomStatus zoomStatus = getIntent().getParcelableExtra(TAG);
			tvWallViewer.setZoomStatus(zoomStatus.saveScale, zoomStatus.viewSize, zoomStatus.drawPoint);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		tvWallViewer.resetTouchTimeStamp();
		adjustZoomByLastTouch();
		
		// A non-empty static taskList means a task from triggerTvWallCommend is still running, so
		// the loading indicator is shown again.
		if(taskList.size() > 0)
			showLoading();
		
		// Reuses the handler saved in onPause, and setListener rebinds its callbacks to this
		// instance.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null)
			mXmlHandler = new XmlHandler();
		mXmlHandler.setListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		getIntent().putExtra("XmlHandler", mXmlHandler);
	}
	
	@Override
	protected void onStop()
	{
		// Zoom is captured before super.onStop while the view still holds its state.
		saveZoomStatus();
		super.onStop();
	}
	
	private void saveZoomStatus()
	{
		TvWallZoomStatus zoomStatus = new TvWallZoomStatus();
		zoomStatus.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
		zoomStatus.viewSize = tvWallViewer.getZoomHandler().getViewSize();
		zoomStatus.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();
		
		getIntent().putExtra(TAG, zoomStatus);
	}
	
	@Override
	public void onFinish()
	{
		// Same guard as onCreate: after its early exit, tvWallViewer and the other fields were
		// never set.
		if(!DataManager.isInstanceNull())
		{
			mXmlHandler.stop();
			mXmlHandler = null;
			
			showError = false;
			tvWallViewer.stopDraw();
			
			// The running task is cancelled and the list cleared, so a later onResume does not
			// show loading.
			stopLastTask();
			taskList.clear();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		tvWallViewer.stopDraw();
		super.onConfigurationChanged(newConfig);
	}
	
	//Close Activity Event
	private OnClickOnceListener clickListener = new OnClickOnceListener(TvWallLayoutSelect.this)
	{
		@Override
		protected boolean handleClick(View v)
		{
			int viewId = v.getId();
			
			// Returns true whether or not the back view was clicked.
			if (viewId == R.id.back)
				finish();
			
			return true;
		}
	};
	
	// Running task is always kept under key 0
	private static SparseArray<AsyncTask<Void, Void, Void>> taskList = new SparseArray<AsyncTask<Void, Void, Void>>();
	
	/**
	 * Sends the cell setting off the UI thread and handles the HTTP status afterwards on the UI
	 * thread.
	 */
	private void triggerTvWallCommend(final String screenId, final String windowId, final String deviceIdInCMS)
	{
		AsyncTask<Void, Void, Void> screenSelectTask = new AsyncTask<Void, Void, Void>()
		{
			private int statusCode = 400;
			
			@Override
			protected void onPreExecute()
			{
				showLoading();
			}
			
			@Override
			protected Void doInBackground(Void... params)
			{
				statusCode = TvWallSettingHandler.dispatchTvWallCellSetting(intentData.tvWallId, screenId, windowId, deviceIdInCMS);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				cancelLoading();
				
				// Only 200, 202 and 204 count as success; any other status, including the initial
				// 400, takes the error branch.
				switch (statusCode)
				{
					case HttpURLConnection.HTTP_OK:		// 200
					case HttpURLConnection.HTTP_ACCEPTED: // 202
					case HttpURLConnection.HTTP_NO_CONTENT: // 204
						// Resets TvWallList paging so the list starts again from its first page.
						TvWallList.currentPageNumber = 0;
						TvWallList.pageFirstIndexInList = 0;
						showError = false;
						getIntent().putExtra("Current Page", intentData.pageNumberInActivity);
						setResult(Activity.RESULT_OK, getIntent());
						
						// Closes this activity and the two selection screens, and DetailView too
						// when the flow started from OverView.
						AppManager.finishActivity(TvWallLayoutSelect.class);
						AppManager.finishActivity(TvWallScreenSelect.class);
						AppManager.finishActivity(TvWallList.class);
						switch(intentData.fromActivity)
						{
							case OverView:
								AppManager.finishActivity(DetailView.class);
								break;
							default:
								break;
						}
						break;
						
					default:
						showError = true;
						handleError(getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
						break;
				}

				UIAdjuster.enableViewClick(back, clickListener);
				taskList.clear();
			}
		};
		
		// Stored under key 0, the only key used, so stopLastTask can cancel it.
		screenSelectTask.execute();
		taskList.put(0, screenSelectTask);
	}
	
	private static void stopLastTask()
	{
		// get(0) cannot return null here because key 0 is the only key ever stored.
		if ( taskList.size() > 0 )
			taskList.get(0).cancel(true);
	}
	
	private TvWallViewListener tvWallViewListener = new TvWallViewListener()
	{
		// Time of the last accepted tap. Taps less than 500 ms later are ignored; for example,
		// after a tap at 1000 ms one at 1300 ms is dropped and one at 1600 ms is sent.
		private long invokeListenerTime = 0l;

		@Override
		public void onClickCell(int cellPosition, TvWallMapper layoutCell)
		{
			// showError becomes true when hasInternet reports no connection, and then nothing is
			// sent.
			showError = !hasInternet(R.string.sending_to_tv_wall_failed);
			if (showError == false && ((System.currentTimeMillis() - invokeListenerTime) > 500l))
			{
				// Back stays disabled until MyHandler handles the result.
				UIAdjuster.disableViewClick(back);
				showLoading();
				SitesListData sitesListData = DataManager.getInstance().getSitesListData();
				
				TVWallSendAction mTVWallSendAction = new TVWallSendAction();
				mTVWallSendAction.setParameter(UrlManager.getInstance().getSendToTVWallUrl(sitesListData.LoginHost,
						sitesListData.LoginPort, intentData.tvWallId), sitesListData.LoginAccount, sitesListData.LoginPassword,
						TvWallLayoutSelect.this);
				// The tapped cell's position is sent as the window number.
				mTVWallSendAction.setData(intentData.ScreenId, String.valueOf(cellPosition), intentData.streamId,
						DetailView.Mode.getStatus(intentData.mode), intentData.currentTime, intentData.hasDisplayMode);
				mXmlHandler.start(mTVWallSendAction);
				
				invokeListenerTime = System.currentTimeMillis();
				windowId = String.valueOf(cellPosition);
			}
			else if (showError == true)
				UIAdjuster.enableViewClick(back, clickListener);
		}
	};
	
	@Override
	public void onFinished(acti.xml.action.XmlHandler.XmlType type, boolean success, Object data)
	{
		// TVWallSend and TVWallSetCurrentTime map to the same two messages; other types post
		// nothing. Posting through mMyHandler moves the handling onto the UI thread.
		Message msg = new Message();
		
		if (type == XmlHandler.XmlType.TVWallSend) {
			if (success == true) {
				msg.what = SendSuccess;
				mMyHandler.sendMessage(msg);
			} else {
				msg.what = SendFail;
				mMyHandler.sendMessage(msg);
			}
		}
		else if(type == XmlHandler.XmlType.TVWallSetCurrentTime)
		{
			if (success == true) {
				msg.what = SendSuccess;
				mMyHandler.sendMessage(msg);
			} else {
				msg.what = SendFail;
				mMyHandler.sendMessage(msg);
			}
		}
	}
	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The loading indicator that onClickCell showed is cancelled for both outcomes.
			cancelLoading();
			
			switch (msg.what) {
				case SendSuccess:
					TvWallList.currentPageNumber = 0;
					TvWallList.pageFirstIndexInList = 0;
					showError = false;
					// Keeps the serialized XmlHandler out of the intent returned with setResult.
					getIntent().removeExtra("XmlHandler");
					getIntent().putExtra("Current Page", intentData.pageNumberInActivity);
					getIntent().putExtra("mapPage", "0");
					setResult(Activity.RESULT_OK, getIntent());

					AppManager.finishActivity(TvWallLayoutSelect.class);
					AppManager.finishActivity(TvWallScreenSelect.class);
					AppManager.finishActivity(TvWallList.class);
					switch(intentData.fromActivity)
					{
						case OverView:
							AppManager.finishActivity(DetailView.class);
							break;
						default:
							break;
					}
					break;
				case SendFail:
					showError = true;
					showErrorMessage(null, getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
					break;
				default:
					break;
			}
			
			// Back is enabled again after either outcome, so the user can leave after a failure.
			UIAdjuster.enableViewClick(back, clickListener);
		}
	}
}
