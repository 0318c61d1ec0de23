/*
 * Shows the screens of a TV wall as selectable cells in a dialog flow. A tap either sends the
 * current target straight to the chosen screen or passes the choice on to a layout selection step.
 * onActivityCreated reads the TvWallIntentData argument, wires the view and builds one cell per
 * screen from the shared DataManager. A send runs through the XmlHandler, whose onFinished result
 * is posted to MyHandler for the UI work. Zoom state, the XmlHandler and whether an error alert
 * was showing are kept as extras on the host activity's intent between pause or stop and resume.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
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
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Implements OnActionFinishedListener so the XmlHandler can report the send result here; onResume
 * registers this fragment as its listener.
 */
public class TvWallScreenSelectDialogFragment extends CommonFragment implements OnActionFinishedListener {
	public static final String TAG = TvWallScreenSelectDialogFragment.class.getSimpleName();

	private ImageView back;
	private TextView title;
	private RelativeLayout titleFrame;
	private TvWallView tvWallViewer;
	private TextView screenName;
	private Context mContext;

	private XmlHandler mXmlHandler;
	private MyHandler mMyHandler;
	/**
	 * Message codes that onFinished posts and MyHandler switches on.
	 */
	private final int SendSuccess = 0;
	private final int SendFail = 1;
	private TvWallIntentData intentData;

	/**
	 * Time of the last accepted cell tap. onClickCell ignores taps that come within 1500 ms, e.g.
	 * an accepted tap at 10000 followed by one at 11200 gives 1200, which is not over 1500, so the
	 * second tap is dropped.
	 */
	private Long invokeListenerTime = Long.valueOf(0);
	private DialogFragmentReturnListener mDialogFragmentReturnListener;
	private Intent intent = new Intent();
	private Bundle bundle = new Bundle();
	private static DialogFragmentManager mDialogFragmentManager;
    
	
	public TvWallScreenSelectDialogFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.tvwall_screen_select, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Without a DataManager instance the screen data this view reads is absent, so the dialog
		// is dismissed instead of being built.
		if(DataManager.isInstanceNull()){
			DialogFragmentManager.getInstance().commonDialogDismiss(DialogFragmentManager.FragmentType.TvWallList);
		}
		else{
			// All setup depends on the parcel under "TVWall Data"; the same key carries the data
			// on to the other fragments.
			Bundle bundle2 = getArguments();
			if(bundle2 !=null){
				intentData = (TvWallIntentData) bundle2.getParcelable("TVWall Data");
				
				initView();
				
				fillScreenData();
				
				// Created in this lifecycle callback, so messages posted to it are handled on this
				// thread's looper.
				mMyHandler = new MyHandler();
			}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
	}
	
	public void initView(){
		mContext = getActivity();
		
		// The host activity must implement DialogFragmentReturnListener; otherwise this cast
		// throws ClassCastException.
		mDialogFragmentReturnListener = (DialogFragmentReturnListener) getActivity();
		
		title = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.back);
		tvWallViewer =(TvWallView) findViewById(R.id.tvWallViewer);
		titleFrame = (RelativeLayout)findViewById(R.id.title_frame);


		tvWallViewer.setFocusType(TvWallView.FocusType.Entire);
		tvWallViewer.setTvWallViewListener(tvWallViewListener);
		tvWallViewer.setIsScreenLayout(true);
		title.setText("Screen Selection");
		back.setOnClickListener(clickListener);
	}
	
	private void fillScreenData(){
		// When the screen list is null or empty, no cells are set and the view shows nothing.
		if(DataManager.getInstance().getScreenInList()!=null && DataManager.getInstance().getScreenInList().size()>0){
			JLog.d("JaneDoe", "fillScreenData size "+DataManager.getInstance().getScreenInList().size());
			Iterator iter = DataManager.getInstance().getScreenInList().entrySet().iterator(); 
			// The array is sized to the map and filled in its iteration order, so a cell's index
			// follows that order, e.g. three screens fill mapperData[0] to [2].
			TvWallMapper[] mapperData = new TvWallMapper[DataManager.getInstance().getScreenInList().size()];
			int i=0;
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				ScreenInList screenInList = (ScreenInList)entry.getValue();
				// Each screen's layout, id, bounds, name and number are copied into one mapper,
				// which TvWallView draws as one cell.
				TvWallMapper tvWallMapper = new TvWallMapper(screenInList.layoutproto);
				tvWallMapper.setScreenId(screenInList.id);
				tvWallMapper.left = screenInList.leftInScreen;
				tvWallMapper.top = screenInList.topInScreen;
				tvWallMapper.right = screenInList.rightInScreen;
				tvWallMapper.bottom = screenInList.bottomInScreen;
				tvWallMapper.screenName = screenInList.screenName;
				tvWallMapper.screenNumber = screenInList.screenNumber;
				
				mapperData[i]= tvWallMapper;
				i++;				
			}
			tvWallViewer.setScreenCell(mapperData);
		}
	}
	
	private OnClickOnceListener clickListener = new OnClickOnceListener(mContext) {
		
		@Override
		protected boolean handleClick(View view){
			// Back returns to the TvWallList fragment with the same intent data, but only if that
			// fragment is still registered with the manager.
			if(view.getId() == R.id.back){

				Bundle bundle = new Bundle();
				bundle.putParcelable("TVWall Data", intentData);
				if(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.TvWallList)!=null)
				{
					DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.TvWallList, DialogFragmentManager.Animator.PREVIOUS, bundle);
				}
			}

			// Returns true for every view, including ones other than back.
			return true;
		}
	};
	
	private void adjustZoomByLastTouch() {
		// Restores the zoom that saveZoomStatus stored on the activity intent under TAG; nothing
		// changes if no zoom was saved.
		if(getActivity().getIntent() != null && getActivity().getIntent().getParcelableExtra(TvWallScreenSelectDialogFragment.TAG)!=null){
			TvWallZoomStatus last = (TvWallZoomStatus) getActivity().getIntent().getParcelableExtra(TvWallScreenSelectDialogFragment.TAG);		
	  		tvWallViewer.setZoomStatus(last.saveScale,last.viewSize,last.drawPoint);
			
		}
	}

	/**
	 * Captures scale, view size and draw point from the zoom handler so the next onResume can
	 * restore the same view.
	 */
	private void saveZoomStatus() {
		TvWallZoomStatus last = new TvWallZoomStatus();		
		last.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
		last.viewSize = tvWallViewer.getZoomHandler().getViewSize();
		last.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();
		getActivity().getIntent().putExtra(TvWallScreenSelectDialogFragment.TAG, last);
	}


	@Override
	public void onResume() {
		super.onResume();
		if(tvWallViewer != null){
			tvWallViewer.resetTouchTimeStamp();
			adjustZoomByLastTouch();
		}
		// Shows the send-failed alert again if one was showing when onPause recorded
		// "isShowError".
		if(getActivity().getIntent().getBooleanExtra("isShowError", false)==true){
			showErrorMessage(getResources().getString(R.string.loginFailErrorTitle), getResources().getString(R.string.sending_to_tv_wall_failed),null);
		}


			
		// Takes the XmlHandler that onPause stored, or creates one if none is stored, and points
		// its listener at this fragment each time.
		mXmlHandler = (XmlHandler) getActivity().getIntent().getSerializableExtra("XmlHandler");
		 if(mXmlHandler==null){
			 mXmlHandler= new XmlHandler();
		 }
		 mXmlHandler.setListener(this);			
	}
	

	
	@Override
	public void onPause(){
		super.onPause();
		getActivity().getIntent().putExtra("XmlHandler", mXmlHandler);
		// Records whether an alert is showing so onResume can show it again.
		getActivity().getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
	}
	
	@Override
	public void onStop() {
		if(tvWallViewer != null){
			// Saved in onStop and read back by adjustZoomByLastTouch in onResume.
			saveZoomStatus();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class MyHandler extends Handler{
		@Override
        public void handleMessage(Message msg)
        {
			// Hides the loading indicator that onClickCell showed, whatever the result.
			cancelLoading();
			switch(msg.what){
				case SendSuccess:{

					// On success, resets the list paging to the first page, drops the stored
					// handler, clears the TV wall data, reports to the activity with the intent
					// and then dismisses the dialog.
					TvWallList.currentPageNumber=0;
					TvWallList.pageFirstIndexInList=0;				    		
					getActivity().getIntent().removeExtra("XmlHandler");
					getActivity().getIntent().putExtra("Current Page", intentData.pageNumberInActivity);
					getActivity().getIntent().putExtra("mapPage", "0");
					DataManager.getInstance().setTVWallData(null, null);
					Log.e("john", "onDialogFragmentReturnListener:");
					mDialogFragmentReturnListener.onDialogFragmentReturnListener(DialogFragmentManager.FragmentType.TvWallList.name(),getActivity().getIntent());
					DialogFragmentManager.getInstance().commonDialogDismiss(DialogFragmentManager.FragmentType.TvWallList);
					// When the flow began from OverView, the DetailView activity is finished as
					// well.
					switch(intentData.fromActivity){
						case OverView:{
							AppManager.finishActivity(DetailView.class);
						}
						break;
						default:
						break;
					}
				}
				break;
				case SendFail:{
					showErrorMessage(getResources().getString(R.string.loginFailErrorTitle), getResources().getString(R.string.sending_to_tv_wall_failed),null);		
				}
				break;
			}
			// Back clicks are enabled again after either result.
			UIAdjuster.enableViewClick(back, clickListener);
		}
	}
	
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean success, Object obj) {
		// Only the success flag is used; type and obj are ignored. The result becomes a
		// SendSuccess or SendFail message so that MyHandler does the UI work.
		Message msg = new Message();
		if(success==true){
			msg.what = SendSuccess;
			mMyHandler.sendMessage(msg);
		}
		else{
			msg.what = SendFail;		
			mMyHandler.sendMessage(msg);	
		}
	}
	
	private TvWallViewListener tvWallViewListener = new TvWallViewListener(){


		@Override
		public void onClickCell(int index, TvWallMapper tvwallmapper) {
			                	
			// A tap counts only if more than 1500 ms have passed since the last accepted tap and
			// no send is running.
			if(System.currentTimeMillis()-invokeListenerTime>1500 && !mXmlHandler.isRunning()){					
				Element e = DataManager.getInstance().getTVWallTarget();
				// Source and View targets are sent at once to the tapped screen; any other type
				// first goes to layout selection.
				if(e.getStructType()==Element.StructType.Source || e.getStructType()==Element.StructType.View){
					showLoading();
					
					// Records the chosen screen's id, layout and rect so the send request and
					// later fragments use that screen.
					intentData.ScreenId = tvwallmapper.getScreenId();
					intentData.layoutproto = tvwallmapper.getLayoutproto();
					intentData.rect = tvwallmapper.getRectString();
					SitesListData loginInfo = DataManager.getInstance().getSitesListData();
					TVWallSendAction action = new TVWallSendAction();
					
					action.setParameter(UrlManager.getInstance().getSendToTVWallUrl(loginInfo.LoginHost,loginInfo.LoginPort,intentData.tvWallId),loginInfo.LoginAccount,loginInfo.LoginPassword,TvWallScreenSelectDialogFragment.this);	
					// The tapped cell's index is passed as a string along with stream, mode, time
					// and display-mode data.
					action.setData(intentData.ScreenId,String.valueOf(index), intentData.streamId, DetailView.Mode.getStatus(intentData.mode), intentData.currentTime, intentData.hasDisplayMode);				
					mXmlHandler.start(action);
					// Stamped after the send starts, which starts the 1500 ms window.
					invokeListenerTime = System.currentTimeMillis();
				}
				else{
					// Back is disabled while the fragment is being switched and enabled again
					// below.
					UIAdjuster.disableViewClick(back);
					
					intentData.ScreenId = tvwallmapper.getScreenId();
					intentData.layoutproto = tvwallmapper.getLayoutproto();
					intentData.rect = tvwallmapper.getRectString();
					// The screen name is carried only on this path, for the layout selection step.
					intentData.screenName = tvwallmapper.screenName;
					tvWallViewer.resetTouchTimeStamp();
					
					Bundle bundle = new Bundle();
					
					bundle.putParcelable("TVWall Data", intentData);
					if(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.TvWallList)!=null)
					{
						// The switch to TvWallLayoutSelect uses the same TvWallList registration
						// check as the back paths.
						DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.TvWallLayoutSelect, DialogFragmentManager.Animator.NEXT, bundle);
						cancelLoading();
					}
					
					invokeListenerTime = System.currentTimeMillis();
					UIAdjuster.enableViewClick(back, clickListener);	

				}
			}
		}
	};
	
    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        // Hardware back does the same as the back button. Checking only ACTION_DOWN makes one
        // press act once rather than on both down and up.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
				Bundle bundle = new Bundle();
				bundle.putParcelable("TVWall Data", intentData);
				if(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.TvWallList)!=null)
				{
					DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.TvWallList, DialogFragmentManager.Animator.PREVIOUS, bundle);
				}
        }
           
    }
	
}
