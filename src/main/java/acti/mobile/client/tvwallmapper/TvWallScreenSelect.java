/*
 * Shows the screens of the chosen TV wall as cells of a zoomable TvWallView and acts on a tapped
 * cell. When DataManager's target is a Source or View, it sends that target to the cell with a
 * TVWallSendAction and posts the result to MyHandler. On success it resets TvWallList's paging and
 * finishes the chain of TV wall activities. For other targets it passes the chosen screen on to
 * TvWallLayoutSelect. Zoom state, the XmlHandler and whether an error dialog was open are kept in
 * this activity's own intent across stop and pause, and read back in onResume.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallMapper;
import acti.com.tvwall.TvWallView;
import acti.com.tvwall.TvWallZoomStatus;
import acti.com.util.JLog;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ScreenInList;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.util.Iterator;
import java.util.Map;

public class TvWallScreenSelect extends JActivity implements OnActionFinishedListener {
	
	/**
	 * Also serves as the intent extra key for the saved zoom state.
	 */
	public static final String TAG = TvWallScreenSelect.class.getSimpleName();
	
	private final int SendSuccess = 0;
	private final int SendFail    = 1;
	
	/**
	 * Time of the last accepted cell tap, used by the 1500 ms guard.
	 */
	private Long invokeListenerTime = (long) 0;
	
	private TvWallView tvWallViewer;
	private RelativeLayout titleFrame;
	private TextView title, screenName;
	private ImageView back;
	
	private TvWallIntentData intentData;
	private MyHandler mMyHandler;
	private XmlHandler mXmlHandler;
	
	/**
	 * Result intent and bundle, filled only in onFinish.
	 */
	private Intent intent = new Intent();
	private Bundle bundle = new Bundle();
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.tvwall_screen_select);
        if (DataManager.isInstanceNull()) {
			this.finish();
		} else {
			intentData = getIntent().getParcelableExtra("TVWall Data");
			initView();
			fillScreenData();
			mMyHandler = new MyHandler();
		}
	}
	
	public void initView(){
		title = (TextView)findViewById(R.id.title);
		back = (ImageView)findViewById(R.id.back);
		tvWallViewer = (TvWallView)findViewById(R.id.tvWallViewer);
		titleFrame = (RelativeLayout)findViewById(R.id.title_frame);
		
		tvWallViewer.setFocusType(TvWallView.FocusType.Entire);
		tvWallViewer.setTvWallViewListener(tvWallViewListener);
		tvWallViewer.setIsScreenLayout(true);
		title.setText("Screen Selection");
		back.setOnClickListener(clickListener);
	}
	
	private void fillScreenData(){
		// Builds one TvWallMapper per entry of DataManager's screen map, in the map's iteration
		// order, copying its id, layout, bounds, name and number. If the map is null or empty, no
		// cells are set.
		if (DataManager.getInstance().getScreenInList() != null && DataManager.getInstance().getScreenInList().size() > 0) {
			JLog.d("TvWallDebug", "fillScreenData size "+DataManager.getInstance().getScreenInList().size());
			Iterator<Map.Entry<String, ScreenInList>> searIter = DataManager.getInstance().getScreenInList().entrySet().iterator();
			TvWallMapper[] cell = new TvWallMapper[DataManager.getInstance().getScreenInList().size()];
			int count = 0;
			while(searIter.hasNext()){
				ScreenInList scre = searIter.next().getValue();
				TvWallMapper mapper = new TvWallMapper(scre.layoutproto);
				mapper.setScreenId(scre.id);
				mapper.left = scre.leftInScreen;
				mapper.top = scre.topInScreen;
				mapper.right = scre.rightInScreen;
				mapper.bottom = scre.bottomInScreen;
				mapper.screenName = scre.screenName;
				mapper.screenNumber = scre.screenNumber;
				cell[count] = mapper;
				count ++;
			}
			tvWallViewer.setScreenCell(cell);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the zoom saved in onStop, so returning from the layout screen keeps the same
		// view.
		tvWallViewer.resetTouchTimeStamp();
		adjustZoomByLastTouch();
		if(getIntent().getBooleanExtra("isShowError", false)){
			handleError(getResources().getString(R.string.sending_to_tv_wall_failed), null);
		}
		// Reuses the handler stored by onPause and points its callbacks at this instance.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if(mXmlHandler == null){
			mXmlHandler = new XmlHandler();
		}
		mXmlHandler.setListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
	}
	@Override
	protected void onStop() {
		// Saved before super.onStop so that onResume can read it back from the intent.
		saveZoomStatus();
		super.onStop();
	}
	private void adjustZoomByLastTouch(){
		if(getIntent() != null && getIntent().getParcelableExtra(TAG) != null){
			TvWallZoomStatus status = getIntent().getParcelableExtra(TAG);
			tvWallViewer.setZoomStatus(status.saveScale, status.viewSize, status.drawPoint);
		}
	}
	
	private OnClickOnceListener clickListener = new OnClickOnceListener(this){
		@Override
		protected boolean handleClick(View v) {
			if (v.getId() == R.id.back) {
				finish();
			}
			return true;
		}
	};
	
	private TvWallViewListener tvWallViewListener = new TvWallViewListener(){
		@Override
		public void onClickCell(int clickedCell, TvWallMapper cell) {
			// Ignores taps within 1500 ms of the last accepted one, or while a request is still
			// running.
			if(System.currentTimeMillis() - invokeListenerTime > 1500 && !mXmlHandler.isRunning()){
				Element target = DataManager.getInstance().getTVWallTarget();
				// A Source or View target is sent straight to the tapped cell. clickedCell goes
				// out as the cell index, together with the stream, mode and time taken from
				// intentData.
				if(target.getStructType() == Element.StructType.Source || target.getStructType() == Element.StructType.View){
					showLoading();
					
					intentData.ScreenId = cell.getScreenId();
					intentData.layoutproto = cell.getLayoutproto();
					intentData.rect = cell.getRectString();
					SitesListData loginData = DataManager.getInstance().getSitesListData();
					TVWallSendAction action = new TVWallSendAction();
					action.setParameter(UrlManager.getInstance().getSendToTVWallUrl(loginData.LoginHost, 
							loginData.LoginPort, intentData.tvWallId), loginData.LoginAccount, 
							loginData.LoginPassword, TvWallScreenSelect.this);
					action.setData(intentData.ScreenId, String.valueOf(clickedCell), 
							intentData.streamId, DetailView.Mode.getStatus(intentData.mode), 
							intentData.currentTime, intentData.hasDisplayMode);
					mXmlHandler.start(action);
					invokeListenerTime = System.currentTimeMillis();
				}else{
					// For other targets, back stays disabled while the screen is recorded, drawing
					// is stopped and the layout screen is started.
					UIAdjuster.disableViewClick(back);
					intentData.ScreenId = cell.getScreenId();
					intentData.layoutproto = cell.getLayoutproto();
					intentData.rect = cell.getRectString();
					intentData.screenName = cell.screenName;
					tvWallViewer.resetTouchTimeStamp();
					tvWallViewer.stopDraw();
					Intent intent = new Intent(TvWallScreenSelect.this,TvWallLayoutSelect.class);
					intent.putExtra("TVWall Data", intentData);
					startActivityForResult(intent, 0);
					invokeListenerTime = System.currentTimeMillis();
					UIAdjuster.enableViewClick(back, clickListener);
				}
			}
		}
	};
	
	@Override
	public void onFinish() {
		// Stops the request and drawing, drops the screen list, and returns selectIndexInTotal so
		// TvWallList reopens on the page that holds the chosen wall.
		if(DataManager.isInstanceNull()) return;
		
		mXmlHandler.stop();
		tvWallViewer.stopDraw();
		DataManager.getInstance().setScreenInList(null);
		bundle.putInt("selectIndexInTotal", intentData.selectIndexInTotal);
		intent.putExtra("mapPage", "0");
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Drawing is stopped before the configuration change is applied.
		tvWallViewer.stopDraw();
		super.onConfigurationChanged(newConfig);
	}
	
	private void saveZoomStatus(){
		TvWallZoomStatus status = new TvWallZoomStatus();
		status.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
		status.viewSize = tvWallViewer.getZoomHandler().getViewSize();
		status.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();
		getIntent().putExtra(TAG, status);
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Loading is dismissed for both outcomes, and back is re-enabled after either one.
			cancelLoading();
			switch (msg.what) {
			case SendSuccess:
				// A completed send resets TvWallList's saved page and drops the stored XmlHandler.
				// It then finishes the layout, screen and list activities, and DetailView too when
				// the flow began from OverView.
				TvWallList.currentPageNumber = 0;
				TvWallList.pageFirstIndexInList = 0;
				getIntent().removeExtra("XmlHandler");
				getIntent().putExtra("Current Page", intentData.pageNumberInActivity);
				setResult(Activity.RESULT_OK, getIntent());
				AppManager.finishActivity(TvWallLayoutSelect.class);
				AppManager.finishActivity(TvWallScreenSelect.class);
				AppManager.finishActivity(TvWallList.class);
				switch(intentData.fromActivity){
				case OverView:
					AppManager.finishActivity(DetailView.class);
					break;				
				}
				break;
			case SendFail:
				handleError(getResources().getString(R.string.sending_to_tv_wall_failed), null);
				break;
			}
			UIAdjuster.enableViewClick(back, clickListener);
		}
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object message) {
		// Posts the outcome to MyHandler, which was created in onCreate and so handles it on the
		// main thread.
		Message msg = new Message();
		if(isSuccess){
			msg.what = SendSuccess;
			mMyHandler.sendMessage(msg);
		}else{
			msg.what = SendFail;
			mMyHandler.sendMessage(msg);
		}
	}
}
