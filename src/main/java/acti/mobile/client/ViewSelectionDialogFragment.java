/*
 * Lists the user's saved views, sources and devices from DataManager, filters them with a search
 * box, and opens the screen that fits the chosen entry. All, View and Source entries load their
 * device list on a background task and then open Overview. Other entries show a dialog offering
 * live view, playback and, on CMS, sending to a TV wall. The TV-wall choice stores its ids as
 * extras on the host intent and starts an XmlHandler request; onFinished then posts to MyHandler,
 * which opens the TvWallList dialog fragment. Search text, the filtered list and the scroll
 * position are saved in onSaveState and read back in onRestoreState before initShow rebuilds the
 * view.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.DialogFragmentManager.Animator;
import acti.com.framework.DialogFragmentManager.FragmentType;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.AsyTaskDelegate;
import acti.com.util.AsyTaskDelegate.AsyTaskListener;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.NotificationMessage;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ViewSelectionDialogFragment  extends CommonFragment
implements OnClickListener,OnItemClickListener,GlobalMenuListListener,OnActionFinishedListener,ClearableEditTextListener,NotificationSendedListener {



	/**
	 * The host activity, set in onCreateView and again in initShow; code casts it to Activity to
	 * read and write the extras of the host intent.
	 */
	private Context mContext;
	private TextView viewSelectSection2Title;
	private TextView viewsText;
	private LinearLayout allcameraSectionContainer;
	private ImageView allcameraSectionImage;
	private TextView allcameraSectionText;
	private ClearableEditText searchView;
	/**
	 * Minimum row height in pixels (56 dp converted in initShow), applied to each newly inflated
	 * row in MyAdapter.getView.
	 */
	private int One_Cell_Hight;
	private ListView listview;
	private LinearLayout mainFrame;
	/**
	 * Search text read from saved state; prepareData writes it back into the search box and puts
	 * the cursor at its end.
	 */
	private String searchText;
	private ImageView menu,viewSelectBackBtn;
	private ImageView lockImg;
	private GlobalMenuList mGlobalMenuList;
	/**
	 * Guarded by canActionLock: the Map menu entry opens the map only while this is true and then
	 * clears it, and onResume sets it true again, so repeated taps open one map screen per resume.
	 */
	private boolean canAction;
	/**
	 * Full item list from DataManager, replaced in prepareData; perFormSearch filters it and
	 * afterTextChanged shows it again when the box is cleared.
	 */
	private ArrayList<UserDefinedItem> userDefinedList=new ArrayList<UserDefinedItem>();
	/**
	 * Read from the host intent's "XmlHandler" extra in onResume, or created new there; it runs
	 * the TV-wall setting request and reports back through onFinished.
	 */
	private XmlHandler mXmlHandler;
	private MyHandler myHandler;
	/**
	 * Message codes for MyHandler; getDataFall has value 1, the same as CANCEL_LOAGING.
	 */
	private final int getDataSuccess=0,getDataFall=1;
	private Object canActionLock = new Object();
	/**
	 * Set when a search is submitted from the keyboard; afterTextChanged restores the full list
	 * only while this is true.
	 */
	private boolean isSearched = false;
	/**
	 * The list the adapter last showed from a search, saved as a Serializable so the filtered
	 * result survives recreation; null makes prepareData run a fresh search.
	 */
	private ArrayList<UserDefinedItem> searchViewList;
	/**
	 * Time in ms of the last accepted click; 0 means none has been accepted yet.
	 */
	private long lastClickTime = 0;
	/**
	 * Has the same value as getDataFall, so a CANCEL_LOAGING message is handled by that branch of
	 * MyHandler, which hides loading and shows the TV-wall error message.
	 */
	private final int CANCEL_LOAGING = 1;
	private final int CreateDialogFragment = 2;
	/**
	 * First visible list position and its pixel offset, written in onSaveState and reapplied after
	 * restore.
	 */
	private int index,top;




	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView= inflater.inflate(R.layout.view_selection_layout,container, false);

		mContext = getActivity();



		return contentView;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}



	/**
	 * When DataManager has no instance the host activity is closed instead of building the view,
	 * because initShow and prepareData read from DataManager.
	 */
	@Override
	protected void onFirstTimeLaunched() {
		super.onFirstTimeLaunched();
		if (DataManager.isInstanceNull()) {
			getActivity().finish();
		} else {
			initShow();
			mGlobalMenuList = GlobalMenuFactory.getInstance().createViewSelectionMenu(mContext, this);

		}
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		try{
			// The fields are restored before initShow because prepareData, called inside it, reads
			// searchText and searchViewList.
			searchText = savedInstanceState.getString("SearchText", "");
			isSearched=savedInstanceState.getBoolean("isSearched", false);
			searchViewList = (ArrayList<UserDefinedItem>) savedInstanceState.getSerializable("SearchViewList");
			index=savedInstanceState.getInt("vsListViewIndex", 0);
			top=savedInstanceState.getInt("vsListViewLvtop", 0);
			initShow();
			mGlobalMenuList = GlobalMenuFactory.getInstance().createViewSelectionMenu(mContext, this);
			// Posted so it runs after initShow has set the adapter and the current layout pass is
			// done; setSelectionFromTop needs rows to scroll to.
			final Runnable toTop = new Runnable() {
				@Override
				public void run() {
					listview.requestFocusFromTouch();
					listview.setSelectionFromTop(index, top);
				}
			};
			listview.post(toTop);
		}
		catch(RuntimeException e){
			Log.e("morgan", " JUtil.restartApp JUtil.restartApp JUtil.restartApp");
			JUtil.restartApp(mContext);
			getActivity().finish();

		}

	}

	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		outState.putBoolean("isSearched",isSearched);
		outState.putString("SearchText",searchView.getText().toString());
		outState.putSerializable("SearchViewList",searchViewList);
		// Example: if row 12 is the first visible row and its top sits 20 px above the list, this
		// saves index 12 and top -20, later reapplied by setSelectionFromTop(12, -20); an empty
		// list saves top 0.
		index=listview.getFirstVisiblePosition();
		View v=listview.getChildAt(0);
		top=(v==null)?0:v.getTop();
		outState.putInt("vsListViewIndex",index);
		outState.putInt("vsListViewLvtop",top);
	}




	/**
	 * Binds the views, caps the content width, wires the listeners and fills the list through
	 * prepareData. The back button starts disabled; onResume enables it through
	 * setButtonEnable(true).
	 */
	private void initShow(){
		mContext = getActivity();
		Log.e("morgan","viewSelectSectionXXXXXXX");
		viewSelectSection2Title = (TextView) findViewById(R.id.ViewSelectSection2Title);
		viewsText=(TextView) findViewById(R.id.views);
		allcameraSectionContainer = (LinearLayout) findViewById(R.id.AllcameraSectionContainer);
		allcameraSectionImage =(ImageView) findViewById(R.id.AllcameraSectionImage);
		allcameraSectionText = (TextView) findViewById(R.id.AllcameraSectionText);
		lockImg = (ImageView) findViewById(R.id.lockImg);
		viewSelectBackBtn=(ImageView)findViewById(R.id.viewSelectBackBtn);
		viewSelectBackBtn.setEnabled(false);
		menu=(ImageView)  findViewById(R.id.global_menu);
		canAction=true;
		listview=(ListView)findViewById(R.id.vs_listview);
		mainFrame=(LinearLayout) findViewById(R.id.Root);
		searchView =(ClearableEditText) findViewById(R.id.SearchListViewBar);
		myHandler = new MyHandler();
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		int currentScreenWidth = wm.getDefaultDisplay().getWidth();
		// Width cap: at density 2.0, 960 dp is 1920 px, so a 2560 px wide screen gets a 1920 px
		// frame centred horizontally, while a 1080 px screen fills its width.
		int FixWidth=JUtil.dip2px(mContext,960);
		LinearLayout.LayoutParams  mParams;
		if (currentScreenWidth>FixWidth){
			mParams= new LayoutParams(FixWidth,LayoutParams.MATCH_PARENT);
		}else {
			mParams= new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		mParams.gravity=Gravity.CENTER_HORIZONTAL;

		mainFrame.setLayoutParams(mParams);


		searchView.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search and done keys are handled; an empty box consumes the key but
				// does no search, and any other action returns false so the default handling runs.
				boolean process = true;
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
					case EditorInfo.IME_ACTION_DONE:
						break;
					default:
						process = false;
						break;
				}
				if (process) {
					if(!searchView.getText().toString().equals("")){
						UIAdjuster.closeKeyBoard(getActivity(), searchView.getEditText());
						isSearched=true;
						perFormSearch();
					}
					return true;
				} else {
					return false;
				}
			}
		});




		viewSelectBackBtn.setOnClickListener(this);
		allcameraSectionContainer.setOnClickListener(this);

		menu.setOnClickListener(this);

		One_Cell_Hight=	JUtil.dip2px(mContext, 56);
		prepareData();
		listview.setOnItemClickListener(this);
		// The host JActivity's change-map value is reset to 0 whenever this view is built.
		JActivity handler= (JActivity)getActivity();
		if (handler.getChangeGoogleMap()!=0) 
			handler.setChangeGoogleMap(0);
	}





	/**
	 * With items present, the saved text goes back into the box and either the saved filtered list
	 * or a fresh search fills the list; an empty query matches every item because any string
	 * contains "". The section titles are hidden when the list is null or empty. A pending
	 * notification is then handled.
	 */
	private void prepareData(){
		DataManager dm = DataManager.getInstance();
		userDefinedList =  DataManager.getInstance().getUserDefinedList(mContext);
		if (userDefinedList!=null&&userDefinedList.size()>0){
			if(searchText!=null){
				searchView.setText(searchText);
				searchView.setSelection(searchText.length());
			}
			if(searchViewList!=null){
				adjustView(searchViewList);
			}
			else{
				perFormSearch();
			}
			viewSelectSection2Title.setVisibility(View.VISIBLE);
			viewsText.setVisibility(View.VISIBLE);
		}else{
			viewSelectSection2Title.setVisibility(View.INVISIBLE);
			viewsText.setVisibility(View.INVISIBLE);
		}
		if (DataManager.getInstance().getNotification()){
			NotificationMessage item = dm.getNotificationMsg();
			// System notifications, missing device data or an open Overview stop the
			// ActivityDispatcher service instead of opening the all-camera view; the not-found
			// toast only appears when device data is missing for a non-system notification.
			if(item.channelType.contains("SystemNotification")||!DataManager.getInstance().hasDeviceData()||AppManager.hasActivity(Overview.class)){
				if(!DataManager.getInstance().hasDeviceData()&&!item.channelType.contains("SystemNotification"))
					showToastShort(getString(R.string.not_found));
				Intent alarmService = new Intent(mContext,ActivityDispatcher.class);
				getActivity().stopService(alarmService);
			}else{
				triggerAllCameraIntent();
			}
		}
	}


	/**
	 * Builds a new searchViewList from items whose text contains the box text, ignoring case;
	 * Source items are matched on id, a space and the name, so a source with id "3" named "Lobby"
	 * matches "3 lo". setIndex records each match's position in the full list.
	 */
	private void perFormSearch(){
		if (userDefinedList!=null){
			searchViewList = new ArrayList<UserDefinedItem>();
			for (int x = 0 ; x < userDefinedList.size() ; ++x){
				String deviceString = userDefinedList.get(x).getName();
				if(userDefinedList.get(x).getType() == DataManager.Type.Source){
					deviceString = userDefinedList.get(x).getId() + " " + deviceString;
				}
				if (StringUtils.containsIgnoreCase(deviceString, searchView.getText().toString())){
					userDefinedList.get(x).setIndex(x);
					searchViewList.add(userDefinedList.get(x));
				}


			}

			adjustView(searchViewList);


		}

	}

	/**
	 * A new adapter is built on each call, and it keeps the passed list itself rather than a copy.
	 */
	private void adjustView(ArrayList<UserDefinedItem> vsListViewItems){
		MyAdapter adapter= new MyAdapter(vsListViewItems);
		listview.setAdapter(adapter);
	}

	/**
	 * Re-attaches after onPause: the loading indicator follows whether the XmlHandler is still
	 * running, buttons and the map action are re-enabled, and this fragment registers again as
	 * NotificationHandler's listener and base view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		adjustTitle();
		mXmlHandler = (XmlHandler) ((Activity)mContext).getIntent().getSerializableExtra("XmlHandler");
		if(mXmlHandler == null){
			mXmlHandler = new XmlHandler();
		}
		setLoadingEnable(mXmlHandler.isRunning());
		mXmlHandler.setListener(this);
		setButtonEnable(true);
		canAction=true;
		searchView.setListener(this);
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);



	}


	/**
	 * Stops any running XML request and closes the global menu; onResume restores the listeners.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(mXmlHandler!= null){
			mXmlHandler.stop();
		}

		mGlobalMenuList.dismiss();
	}


	private void adjustTitle(){

		// Sets the search hint and section title by product; ERCServer changes only the hint and
		// other products keep the layout's text.
		if(DataManager.getInstance().getProductInfo() != null&&DataManager.getInstance().getProductInfo().getProduct() != null ){
			switch(DataManager.getInstance().getProductInfo().getProduct()){
			case NVR:
			case ENR:
				searchView.setHint(R.string.NVR3SearchBarHintMessage);
				viewSelectSection2Title.setText(R.string.NVR3ViewSelectionSection2Title);
				break;
			case CMS:
				searchView.setHint(R.string.CMSSearchBarHintMessage);
				viewSelectSection2Title.setText(R.string.CMSViewSelectionSection2Title);
				break;
			case ERCServer:
				searchView.setHint(R.string.NVR3SearchGroupBarHintMessage);
				break;
			default:
			}
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks within one second of the last accepted click are dropped. The menu button toggles
		// the menu; any other click closes it first.
		if(!isFastDoubleClick()){
			if(id == R.id.global_menu){
				if (!mGlobalMenuList.isShow()) {
					mGlobalMenuList.show(menu, true);
				} else {
					mGlobalMenuList.dismiss();
				}
			}else{
				mGlobalMenuList.dismiss();
				if(id == R.id.AllcameraSectionContainer || id == R.id.AllcameraSectionText){
					triggerAllCameraIntent();
				}else if(id == R.id.viewSelectBackBtn){
					// Back returns to the MainMoblieClient fragment only when one is registered,
					// and the keyboard is closed in either case.
					if(DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient)!=null){
						DialogFragmentManager.getInstance().changeFragment(FragmentType.MainMoblieClient, Animator.PREVIOUS, null);
					}
					UIAdjuster.closeKeyBoard(getActivity(), searchView.getEditText());
				}
			}
		}
	}
	/**
	 * The first click is always accepted because lastClickTime starts at 0, and only accepted
	 * clicks update it: with an accepted click at time T, a click at T+500 is rejected and one at
	 * T+1200 is accepted.
	 */
	public boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if ( timeD < 1000 && lastClickTime != 0 ) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * Loads every device in the background, then opens Overview titled with the all-camera string,
	 * using request code 0.
	 */
	private void triggerAllCameraIntent(){
		AsyTaskDelegate excutor = new AsyTaskDelegate(new AsyTaskListener() {
			@Override
			public void preExcutes() {

			}
			@Override
			public void doInBackgrounds() {
				DataManager.getInstance().setDevicesList(DataManager.Type.All, null);
			}

			@Override
			public void onPostExecutes() {

				Intent intent = new Intent(mContext,Overview.class);
				intent.putExtra("Title",getString(R.string.AllcameraSectionStr));
				startActivityForResult(intent, 0);
			}

		});
		excutor.execute();
	}



	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Ignored while an Overview activity exists. Buttons are disabled only for All, Source and
		// View, which open Overview; other types show a dialog and leave the buttons enabled.
		// onResume enables them again.
		if (!AppManager.hasActivity(Overview.class)){
			UserDefinedItem msg = (UserDefinedItem) parent.getAdapter().getItem(position);
			if(msg.getType() == DataManager.Type.All || msg.getType() == DataManager.Type.Source || msg.getType() == DataManager.Type.View)
				setButtonEnable(false);
			triggerListIntent(parent, position);
			mGlobalMenuList.dismiss();
		}
	}
	private void setButtonEnable(boolean enable){
		allcameraSectionContainer.setEnabled(enable);
		viewSelectBackBtn.setEnabled(enable);
		listview.setEnabled(enable);
		listview.setClickable(enable);
	}
	/**
	 * The item is looked up by position in both the background and post steps rather than captured
	 * once, so both use the adapter set at that time.
	 */
	private void triggerListIntent(final AdapterView<?> parent, final int position){
		AsyTaskDelegate excutor = new AsyTaskDelegate(new AsyTaskListener() {
			@Override
			public void preExcutes() {
				showLoading();
			}
			@Override
			public void doInBackgrounds() {
				UserDefinedItem msg = (UserDefinedItem) parent.getAdapter().getItem(position);

				// DI, DO and Reader lists are loaded with the parent extended device id plus the
				// item's own id; every other type uses only its own id.
				if(msg.getType() == DataManager.Type.DI
						||msg.getType() == DataManager.Type.DO
						||msg.getType() == DataManager.Type.Reader){
					DataManager.getInstance().setDevicesList(msg.getType(), ((Item)(msg.getElement())).getParent().getId(), msg.getId());
				}
				else
				{
					DataManager.getInstance().setDevicesList(msg.getType(), msg.getId());
				}
			}
			@Override
			public void onPostExecutes() {
				UserDefinedItem msg = (UserDefinedItem) parent.getAdapter().getItem(position);
				cancelLoading();

				Intent intent = new Intent(mContext,Overview.class);
				intent.putExtra("Title", msg.getName());
				if(msg.getType() == DataManager.Type.All){
					startActivityForResult(intent,0);
				}else if(msg.getType() == DataManager.Type.View){
					intent.putExtra("ViewId",msg.getId());
					startActivityForResult(intent,0);
				}else if(msg.getType() == DataManager.Type.Source){
					intent.putExtra("SourceId",msg.getId());
					startActivityForResult(intent,0);
				}else{
					// Types that do not open Overview go to the options dialog below.
					onClick(msg.getType(),msg);
				}
			}

		});
		excutor.execute();
	}







	/**
	 * Builds parallel lists of labels and enabled flags, then shows them in a dialog. The chosen
	 * entry is matched by its label text, not its index. The TV-wall entry is added only for CMS
	 * when a TV-wall list exists.
	 */
	public void onClick(DataManager.Type type, UserDefinedItem selectedUserDefinedItem) {
		SingleDialog singleDialog= new SingleDialog(mContext);
		mGlobalMenuList.dismiss();
		final ArrayList<String> list= new ArrayList<String>();
		final ArrayList<Boolean> listEnable = new ArrayList<Boolean>();
		if (type== DataManager.Type.Device){
			Device  aDevice = (Device)selectedUserDefinedItem.getElement();
			list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
			listEnable.add(aDevice.getDevicePermission().getLive());
			list.add(mContext.getResources().getString(R.string.playback));
			// Playback is enabled when the device has playback permission, and always on
			// ERCServer.
			if(!aDevice.getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ServerType.ERCServer){
				listEnable.add(false);
			}
			else{
				listEnable.add(true);
			}
			if (DataManager.getInstance().getProductInfo().getProduct() ==  ServerType.CMS && JUtil.hasTvWallList()){
				list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
				listEnable.add(JUtil.hasTvWallPermission() && aDevice.getDevicePermission().getLive());
			}
			// On BKS no dialog appears; the device goes straight to playback.
			if(DataManager.getInstance().getProductInfo().getProduct()==ServerType.BKS){
				showLoading();
				goToLiveView(DetailView.Mode.Playback.ordinal());
			}
			else{
				singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[list.size()]), listEnable, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						// An index outside the list is ignored.
						if((which<0||which>=list.size()))
							return;
						else{
							String getValue= list.get(which);
							if (getValue.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))){
								showLoading();
								goToLiveView(DetailView.Mode.Live.ordinal());
							}else if (getValue.equals(mContext.getResources().getString(R.string.playback))){
								showLoading();
								goToLiveView(DetailView.Mode.Playback.ordinal());
							}else if (getValue.equals(mContext.getResources().getString(R.string.send_to_tv_wall))){
								// The device id and default stream go onto the host intent so
								// onFinished can read them once the asynchronous request ends.
								DataManager.getInstance().setTVWallData(aDevice,DisplayMode.Camera);
								((Activity)mContext).getIntent().putExtra("TVWallDeviceId",aDevice.getId());
								((Activity)mContext).getIntent().putExtra("StreamId",aDevice.getDefaultLive());
								getTvWallSettingXml();
							}
						}
					}

				});






			}



		}else if (type== DataManager.Type.Door
				||type== DataManager.Type.NetworkDIO){
			ExtendedDevice  aExtendDevice = (ExtendedDevice)selectedUserDefinedItem.getElement();
			// Only NetworkDIO, Park and Door types show a dialog; any other extended device type
			// gets no response.
			if (aExtendDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO ||aExtendDevice.getExtendedDeviceType() == ExtendedDeviceType.Park ||aExtendDevice.getExtendedDeviceType() == ExtendedDeviceType.Door ){
				list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
				listEnable.add(aExtendDevice.getExtendedDevicePermission().Live);
				list.add(mContext.getResources().getString(R.string.playback));
				listEnable.add(aExtendDevice.getExtendedDevicePermission().Playback);
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()){
					list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
					listEnable.add(JUtil.hasTvWallPermission() && aExtendDevice.getExtendedDevicePermission().Live);
				}


				singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[list.size()]), listEnable, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which<0||which>=list.size())
							return;
						else{
							String getValue= list.get(which);
							if (getValue.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))){
								goToLiveView(DetailView.Mode.Live.ordinal());
							}else if (getValue.equals(mContext.getResources().getString(R.string.playback))){
								goToLiveView(DetailView.Mode.Playback.ordinal());
							}else if (getValue.equals(mContext.getResources().getString(R.string.send_to_tv_wall))){

								// StreamId is set to null so onFinished does not reuse a stream
								// left from an earlier selection.
								DisplayMode displayModeType = DisplayMode.Event;
								DataManager.getInstance().setTVWallData(aExtendDevice, displayModeType);
								((Activity)mContext).getIntent().putExtra("TVWallDeviceId",aExtendDevice.getId());
								((Activity)mContext).getIntent().putExtra("StreamId", (String)null);
								getTvWallSettingXml();
							}
						}
					}
				});
			}



		}else if(type== DataManager.Type.DI||type== DataManager.Type.DO||type== DataManager.Type.Reader){
			// Only DI, DO, Station and Reader items show a dialog; live and playback flags come
			// from the parent extended device.
			Item anItem = (Item)selectedUserDefinedItem.getElement();
			if (anItem.getItemType() == ItemType.DI || anItem.getItemType() == ItemType.DO || anItem.getItemType() == ItemType.Station ||anItem.getItemType() == ItemType.Reader ){
				list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
				listEnable.add(anItem.getParent().getExtendedDevicePermission().Live);
				list.add(mContext.getResources().getString(R.string.playback));
				listEnable.add(anItem.getParent().getExtendedDevicePermission().Playback);
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()){
					list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
					DisplayMode displayModeType = DisplayMode.Event;

					// Map becomes Event, and Camera falls back to Event when there is no linked
					// device or the first one is not found in DataManager. TV wall then needs
					// TV-wall permission and parent Live, plus the linked camera's live permission
					// if the mode is still Camera.
					DisplayMode deviceMode = anItem.getDefaultDisplayMode();
					if(deviceMode == DisplayMode.Map){
						deviceMode =  DisplayMode.Event;
					}else if(deviceMode == DisplayMode.Camera){
						if (anItem.getLinkedDevices() == null || anItem.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(anItem.getLinkedDevices().get(0).id) == null){
							deviceMode =  DisplayMode.Event;
						}
					}
					boolean enable = JUtil.hasTvWallPermission() && anItem.getParent().getExtendedDevicePermission().Live;
					if(deviceMode == DisplayMode.Camera){
						Device aDevice = DataManager.getInstance().getDevice(anItem.getLinkedDevices().get(0).id);
						enable = enable && aDevice.getDevicePermission().getLive();
					}
					listEnable.add(enable);
				}

				singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[list.size()]), listEnable, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which<0||which>=list.size())
							return;
						else{
							String getValue= list.get(which);
							if (getValue.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))){
								goToLiveView(DetailView.Mode.Live.ordinal());
							}else if (getValue.equals(mContext.getResources().getString(R.string.playback))){
								goToLiveView(DetailView.Mode.Playback.ordinal());
							}else if ((getValue.equals(mContext.getResources().getString(R.string.send_to_tv_wall)))){
								DisplayMode displayModeType = DisplayMode.Event;
								String viewId =((Activity)mContext).getIntent().getStringExtra("ViewId");
								Item tmpItem = anItem;
								// The display mode is derived again as when the dialog was built;
								// a stream id is sent only when the mode is Camera.
								DisplayMode deviceMode = tmpItem.getDefaultDisplayMode();
								if(deviceMode == DisplayMode.Map){
									deviceMode =  DisplayMode.Event;
								}else if(deviceMode == DisplayMode.Camera){
									if (tmpItem.getLinkedDevices() == null || tmpItem.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(tmpItem.getLinkedDevices().get(0).id) == null){
										deviceMode =  DisplayMode.Event;
									}
								}
								String getStreamId = null;
								if(deviceMode == DisplayMode.Camera){
									Device aDevice = DataManager.getInstance().getDevice(tmpItem.getLinkedDevices().get(0).id);
									getStreamId = aDevice.getDefaultLive();
								}
								DataManager.getInstance().setTVWallData(anItem, deviceMode);
								((Activity)mContext).getIntent().putExtra("TVWallDeviceId",anItem.getId());
								((Activity)mContext).getIntent().putExtra("StreamId",getStreamId);
								getTvWallSettingXml();
							}
						}
					}
				});

			}



		}else if(type== DataManager.Type.POS){
			// POS entries follow the same rules as DI/DO items, but their permissions and linked
			// devices come from the POS itself.
			POS aPos = (POS)selectedUserDefinedItem.getElement();
			list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
			listEnable.add(aPos.getPOSPermission().Live);
			list.add(mContext.getResources().getString(R.string.playback));
			listEnable.add(aPos.getPOSPermission().Playback);
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()){
				list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
				DisplayMode displayModeType = DisplayMode.Event;

				DisplayMode deviceMode = aPos.getDefaultDisplayMode();
				if(deviceMode == DisplayMode.Map){
					deviceMode =  DisplayMode.Event;
				}else if(deviceMode == DisplayMode.Camera){
					if (aPos.getLinkedDevices() == null || aPos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(aPos.getLinkedDevices().get(0).id) == null){
						deviceMode =  DisplayMode.Event;
					}
				}
				boolean enable = JUtil.hasTvWallPermission() && aPos.getPOSPermission().Live;
				if(deviceMode == DisplayMode.Camera){
					Device aDevice = DataManager.getInstance().getDevice(aPos.getLinkedDevices().get(0).id);
					enable = enable && aDevice.getDevicePermission().getLive();
				}
				listEnable.add(enable);
			}

			singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[list.size()]), listEnable, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which<0||which>=list.size())
						return;
					else{
						String getValue= list.get(which);
						if (getValue.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))){
							goToLiveView(DetailView.Mode.Live.ordinal());
						}else if (getValue.equals(mContext.getResources().getString(R.string.playback))){
							goToLiveView(DetailView.Mode.Playback.ordinal());
						}else if ((getValue.equals(mContext.getResources().getString(R.string.send_to_tv_wall)))){
							DisplayMode displayModeType = DisplayMode.Event;
							String viewId =((Activity)mContext).getIntent().getStringExtra("ViewId");
							POS tmpPos = aPos;
							// Same mode derivation as above: Map becomes Event, and Camera needs a
							// linked device found in DataManager.
							DisplayMode deviceMode = tmpPos.getDefaultDisplayMode();
							if(deviceMode == DisplayMode.Map){
								deviceMode =  DisplayMode.Event;
							}else if(deviceMode == DisplayMode.Camera){
								if (tmpPos.getLinkedDevices() == null || tmpPos.getLinkedDevices().size() == 0|| DataManager.getInstance().getDevice(tmpPos.getLinkedDevices().get(0).id) == null){
									deviceMode =  DisplayMode.Event;
								}
							}
							String getStreamId = null;
							if(deviceMode == DisplayMode.Camera){
								Device aDevice = DataManager.getInstance().getDevice(tmpPos.getLinkedDevices().get(0).id);
								getStreamId = aDevice.getDefaultLive();
							}
							DataManager.getInstance().setTVWallData(aPos, deviceMode);
							((Activity)mContext).getIntent().putExtra("TVWallDeviceId",aPos.getId());
							((Activity)mContext).getIntent().putExtra("StreamId",getStreamId);
							getTvWallSettingXml();
						}

					}
				}
			});
		}	



	}





	/**
	 * Map clears saved search preferences and opens G_Map with changeGoogleMapView set to 2.
	 * Push_Video takes the permission level from the site list when the host intent has no
	 * SourceId, otherwise from that source, and opens PushVideo only at level 2 or more.
	 */
	@Override
	public void onItemClick(int menuItem) {

		if(menuItem == GlobalMenuFactory.Map){
			synchronized (canActionLock) {
				if(canAction){
					String items[] = {getString(R.string.google_map),getString(R.string.baidu_map)};
					SingleDialog singleDialog = new SingleDialog(mContext);
					// The preference file is named after the package name plus " Preferences"; the
					// autocomplete and marker keys are removed so the map starts without an
					// earlier search.
					SharedPreferences settings=mContext.getSharedPreferences(getActivity().getPackageName() + " Preferences",Context.MODE_PRIVATE);
					String searchString=settings.getString("searchAutoComplete", "");

					if(!searchString.equals("")){
						settings.edit().remove("searchAutoComplete").commit(); 
					}

					String hasSearchMarker=settings.getString("searchMarkerTitle", "");
					if(!hasSearchMarker.equals("")){
						settings.edit().remove("searchMarkerTitle").commit();
						settings.edit().remove("searchMarkerLat").commit();
						settings.edit().remove("searchMarkerLng").commit();
						settings.edit().remove("searchMarkerType").commit();
					}

					Bundle b = new Bundle();
					b.putInt("changeGoogleMapView",2);
					Intent intent = new Intent(mContext,G_Map.class);
					intent.putExtras(b);
					startActivity(intent);
					canAction = false;
				}
			}



		}else if(menuItem == GlobalMenuFactory.Push_Video){
			String viewId =getActivity().getIntent().getStringExtra("SourceId");
			int permission;
			if(viewId == null)
				permission = DataManager.getInstance().getSitesListData().isPushVideoRegistration;
			else
				permission = DataManager.getInstance().getSource(viewId).isPushVideoRegistration;
			if(permission >= 2){
				Intent intent = new Intent(mContext,PushVideo.class);
				intent.putExtra("SourceId",viewId);
				startActivity(intent);
			}

		}

	}

	@Override
	public void afterTextChanged(Editable s , ClearableEditText clearableEditText ) {
		if (isSearched&&s.length()==0){
			if (this.userDefinedList!=null&&this.userDefinedList.size()>0){
				adjustView(this.userDefinedList);
				searchViewList=new ArrayList<UserDefinedItem>(this.userDefinedList);
				isSearched=false;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s ,
			ClearableEditText clearableEditText) {}





	@Override
	public void onFocusChange(View v, boolean gainFocus) {}


	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView text;
		private ImageView img;
	}

	/**
	 * Uses the row position as the item id.
	 */
	private class MyAdapter extends BaseAdapter{
		private ArrayList<UserDefinedItem> definedList;

		private MyAdapter(ArrayList<UserDefinedItem> definedList) {
			this.definedList = definedList;
		}

		@Override
		public int getCount() {
			return definedList.size();
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public Object getItem(int id) {
			return definedList.get(id);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// A null v means no row to recycle, so one is inflated with the minimum height and its
			// holder stored; otherwise the cached holder is reused.
			if (v == null){
				holder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(R.layout.viewselection_view_list_item, null);
				v.setMinimumHeight(One_Cell_Hight);
				holder.img =(ImageView) v.findViewById(R.id.DefineGroupTypeImg);
				holder.text =(TextView) v.findViewById(R.id.GroupNameStr);
				v.setTag(holder);
				v.setId(position);
			}else{
				holder = (ViewHolder) v.getTag();
			}

			// On CMS and BKS, Source rows show id, a space and the name; perFormSearch matches on
			// that id-prefixed text for every product.
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS){
				if(this.definedList.get(position).getType() == DataManager.Type.Source)
					holder.text.setText(this.definedList.get(position).getId()+" "+ this.definedList.get(position).getName());
				else
					holder.text.setText(this.definedList.get(position).getName());
			}else{
				holder.text.setText(this.definedList.get(position).getName());
			}

			JUtil.setTextEllipsizeToEnd(holder.text);
			if (this.definedList.get(position).getType()== DataManager.Type.All){
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.allcamera_section_2x));
			}else{
				switch (this.definedList.get(position).getType()){
				case Source: 
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.server_nvr2x));
					break;
				case View:
					// View icons follow the view type "Private" or "Public"; a null or other value
					// leaves the image as it was.
					if(this.definedList.get(position).getViewType() != null){
						if (this.definedList.get(position).getViewType().contentEquals("Private")){
							holder.img.setImageDrawable(getResources().getDrawable(R.drawable.private_view2x));
						}else if(this.definedList.get(position).getViewType().contentEquals("Public")){
							holder.img.setImageDrawable(getResources().getDrawable(R.drawable.public_view2x));
						}
					}
					break;
				case Device:
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.item_camera2x));
					break;
				case POS:
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.item_pos2x));
					break;
				case Door:
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.item_access_server2x));
					break;
				case NetworkDIO:
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.item_networkdio_server2x));
					break;
				case DI:
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.item_networkdio_di2x));
					break;
				case DO:
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.item_networkdio_do2x));
					break;
				case Reader:
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.item_access_reader2x));
					break;
				}
			}

			return v;
		}
	}

	/**
	 * The index is a DetailView.Mode ordinal. ViewId and SourceId are copied from the host intent,
	 * and addViewSelect 1 is added when its extras carry titleName. The host activity starts it
	 * with request code 2, so the result goes to the activity.
	 */
	private void goToLiveView(int index){
		Intent intent = new Intent(mContext,DetailView.class);
		intent.putExtra("Mode Index", index);
		intent.putExtra("noOverView",true);
		intent.putExtra("ViewId",((Activity)mContext).getIntent().getStringExtra("ViewId"));
		intent.putExtra("SourceId",((Activity)mContext).getIntent().getStringExtra("SourceId"));
		String titleName = ((Activity)mContext).getIntent().getExtras().getString("titleName");
		if(titleName!=null)
			intent.putExtra("addViewSelect", 1);
		((Activity)mContext).startActivityForResult(intent, 2);
	}




	/**
	 * Shows loading, builds the request from the site list's login host, port and credentials, and
	 * runs it on mXmlHandler; the result arrives in onFinished.
	 */
	public void getTvWallSettingXml(){
		setLoadingEnable(true);
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData data = DataManager.getInstance().getSitesListData();
		action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(data.LoginHost, data.LoginPort),data.LoginAccount,data.LoginPassword,this);
		mXmlHandler.start(action);
	}


	@Override
	public void onFinished(XmlType type, boolean isSuccess, Object result) {
		// Only TVWallSetting results are handled; the work goes through MyHandler, created in
		// initShow on the UI thread, so dialogs are shown there.
		if(type == XmlType.TVWallSetting){

			Message msg = new Message();
			if(isSuccess){
				// Built from the extras that the dialog listeners stored on the host intent before
				// the request started.
				TvWallIntentData  iData = new TvWallIntentData();
				iData.fromActivity = TvWallSettingPlace.OverView;
				iData.deviceIdInCMS = ((Activity)mContext).getIntent().getStringExtra("TVWallDeviceId");
				iData.streamId = ((Activity)mContext).getIntent().getStringExtra("StreamId");
				iData.hasDisplayMode=true;
				Bundle b = new Bundle();
				b.putParcelable("TVWall Data", iData);
				msg.what= CreateDialogFragment;
				msg.setData(b);
				myHandler.sendMessage(msg);
			}else{
				msg.what = CANCEL_LOAGING;
				myHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Maps true to showLoading and false to cancelLoading.
	 */
	private void setLoadingEnable(boolean setEnable){
		if(!setEnable){
			cancelLoading();
		}else{
			showLoading();
		}
	}
	@Override
	protected void OnKeyBackistener(int keyCode, KeyEvent event) {
		Log.e("morgan", "OnKeyBackistener");
		// Only back-key down events act, returning to the MainMoblieClient fragment when one is
		// registered.
		if (keyCode== KeyEvent.KEYCODE_BACK&& event.getAction()==KeyEvent.ACTION_DOWN){		
			if(DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient)!=null){
				DialogFragmentManager.getInstance().changeFragment(FragmentType.MainMoblieClient, Animator.PREVIOUS, null);
			}
		}
	}




	/**
	 * Alarm and notify callbacks take no action here.
	 */
	@Override
	public void onAlarmSuccess() {


	}




	@Override
	public void onAlarmFail() {


	}




	@Override
	public void onNotifySuccess() {
	}




	@Override
	public void onNotifyFail() {
	}




	/**
	 * Runs TV-wall results on the thread it was created on. getDataFall, which also gets
	 * CANCEL_LOAGING, hides loading and shows the TV-wall list error; CreateDialogFragment hides
	 * loading and opens TvWallList with the message bundle.
	 */
	private class MyHandler extends Handler{
		public MyHandler(){}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){

			case getDataFall:
				setLoadingEnable(false);
				showErrorMessage(getString(R.string.loginFailErrorTitle), getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
				break;

			case CreateDialogFragment:
				setLoadingEnable(false);
				DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(),FragmentType.TvWallList, msg.getData());
				break;

			}
		}
		public void stop(){
		}
	}




}
