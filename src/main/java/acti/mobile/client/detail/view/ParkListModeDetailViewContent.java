/*
 * Shows one car-park device, or one linked item under it, in a live or playback detail view built
 * around a ParkListModeMonitor. newInstance finds or adds the fragment and stores the layout id in
 * its arguments, and onCreateView inflates that layout. initView(Element, Mode) decides between
 * device and item, then calls initShow to create the monitor, popup panels and dialogs, then
 * initView(mode) to set the title and start the monitor. setParameter hides every toolbar control
 * and shows again only those that the mode and the device permissions allow, building the
 * time-scale and speed panels from the shared playback parameter. Connection-status callbacks go
 * through a Handler to show or hide the speed button, and the filter dialog pushes event and item
 * filters into the monitor.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.CarParkFilterDialog;
import acti.tool.view.DateTimePickerDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.util.ArrayList;

public class ParkListModeDetailViewContent extends DetailViewContent {
	/**
	 * Always set once initView(Element, Mode) runs; item stays null when the whole device is shown
	 * rather than one linked item.
	 */
	private ExtendedDevice extendedDevice;
	private Item item;
	private QuickAction timeTrackScalePanel;
	private QuickAction playbackSpeedPanel;
	private DateTimePickerDialog dateTimePickerDialog;
	private CarParkFilterDialog carparkFilterDialog;
	private SingleDialog singleDialog;
	/**
	 * Message codes for MyHandler, sent by onConnectStatusChange through sendMessage.
	 */
	private final int Success = 0;
	private final int Disconnect = 1;
	private MyHandler myHandler;
	/**
	 * The ordinals are used as QuickAction ids, so onItemClick can tell which panel a click came
	 * from.
	 */
	private enum PanelId {
		PlaybackSpeed, TimeTrackScale
	}
	
	/**
	 * Kept on the instance, but onCreateView reads the layout from the "layoutId" argument, so
	 * that argument is the value that counts.
	 */
	private int layoutID;
	
	/**
	 * Used when the framework recreates the fragment; the layout then comes only from the
	 * arguments bundle.
	 */
	public ParkListModeDetailViewContent(){
		myHandler = new MyHandler();
	}
	
	public ParkListModeDetailViewContent(int layoutID){
		this.layoutID = layoutID;
		myHandler = new MyHandler();
	}
	
	/**
	 * Looks up an existing fragment by tag and reuses its arguments bundle, so the new layout id
	 * overwrites the stored one. A new fragment is added to the container. An existing one is
	 * detached if attached and then attached again, so its view is rebuilt with the new layout.
	 * executePendingTransactions runs the commit at once instead of queuing it.
	 */
	public static ParkListModeDetailViewContent newInstance(Context context, int layoutID, FragmentManager fragmentManager, int containerViewId, String contentTag) {
		ParkListModeDetailViewContent fragement = (ParkListModeDetailViewContent)fragmentManager.findFragmentByTag(contentTag);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle bundle;
		if(fragement == null) {
			bundle = new Bundle();
		} else {
			bundle = fragement.getArguments();
		}
		bundle.putInt("layoutId", layoutID);
		if(fragement == null) {
			fragement = new ParkListModeDetailViewContent(layoutID);
			fragement.setArguments(bundle);
			fragmentTransaction.add(containerViewId, fragement, contentTag);
		}
		else {
			// Detaching and then attaching in the same transaction tears down and recreates the
			// fragment's view hierarchy.
			if(fragement.isDetached() == false)
				fragmentTransaction.detach(fragement);
			fragmentTransaction.attach(fragement);
		}
		
		fragmentTransaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		
		return fragement;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// The inflated view is not attached here; the fragment manager adds it to the container.
		ViewGroup myView =  (ViewGroup) inflater.inflate(bundle.getInt("layoutId"), container, false);
		// Hands the activity, layout id and inflated view to the base class, which must happen
		// before initShow can look up R.id.monitor in contentView.
		setContent(getActivity(), bundle.getInt("layoutId"), myView);
		// Used by onClick to list the device's linked items.
		singleDialog = new SingleDialog(getActivity());
		return myView;
	}
	
	@Override
	protected void initShow() {
		super.initShow();
		monitorF = new ParkListModeMonitor(contentView.findViewById(R.id.monitor));
		
		playbackSpeed.setOnClickListener(this);
		popWindowOutsidView.setOnTouchListener(this);
		
		monitorF.setConnectStatusChangeListener(this);
		monitorF.setOnHttpGetListener(OnHttpGetListener);
		monitorF.setPlaybackUILockListener(PlaybackUILockListener);
		monitorF.setPlaybackTool(playbackTool);


		timeTrackScalePanel = new QuickAction(context, QuickAction.NORMAL_ICON);
		playbackSpeedPanel = new QuickAction(context, QuickAction.SMALL_ICON);
		dateTimePickerDialog = new DateTimePickerDialog(context);
		// FilterListener2 receives the dialog's button clicks and commits or discards the chosen
		// filters.
		carparkFilterDialog = new CarParkFilterDialog(context, new FilterListener2());
		
		
		playbackSpeedPanel.setOnActionItemClickListener(this);
		playbackSpeedPanel.setId(PanelId.PlaybackSpeed.ordinal());
		timeTrackScalePanel.setOnActionItemClickListener(this);
		timeTrackScalePanel.setId(PanelId.TimeTrackScale.ordinal());
		dateTimePickerDialog.setOnDateTimeChangedListener(this);
		
		// animation style of the time scale panel depends on the screen orientation
		int animStyle;
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	animStyle = QuickAction.ANIM_GROW_FROM_RIGHT;
	    } else {
	    	animStyle = QuickAction.ANIM_GROW_FROM_CENTER;
	    }
		timeTrackScalePanel.setAnimStyle(animStyle);
		// The speed panel grows from the right in either orientation.
		playbackSpeedPanel.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
	}
	
	
	@Override
	public void initView(Element element, DetailView.Mode mode) {
		
		if(element.getStructType() == Element.StructType.ExtendedDevice){
			extendedDevice = (ExtendedDevice) element;
			item = null;
		}else{
			item = (Item) element;
			extendedDevice = item.getParent();
		}
		 
		 initShow();
		 initView(mode);
	}
	
	@Override
	public void initView(DetailView.Mode mode) {
		// Outside CMS the title is device id, device name and, for an item, the item name, e.g. "3
		// Gate Cam". Under CMS it starts with the source's id and name, then the device id within
		// that source and the device name.
		if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS){
			if(item == null){
				title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
			}else{
				title.setText(extendedDevice.getId() + " " + extendedDevice.getName() + " " + item.getName());
			}
		}else{
			Source deviceSrc = DataManager.getInstance().getSource(extendedDevice.getSourceId());
			if(item == null){
				title.setText(deviceSrc.getId() + " " + deviceSrc.getName() + " " + extendedDevice.getDeviceId() + " " + extendedDevice.getName());
			}else{
				title.setText(deviceSrc.getId() + " " + deviceSrc.getName() + " " + extendedDevice.getDeviceId() + " " + extendedDevice.getName() + " " + item.getName());
			}
		}
		JUtil.setTextEllipsizeToEnd(title);
		
		
		// The monitor gets false as its third argument in Live mode and true in any other mode,
		// for either the device or the item.
		if(mode == DetailView.Mode.Live){
			if(item == null)
				monitorF.initView(extendedDevice, null, false);
			else
				monitorF.initView(item, null, false);
		}else{
			if(item == null)
				monitorF.initView(extendedDevice, null, true);
			else
				monitorF.initView(item, null, true);
		}
	}
	
	@Override
	public void startShow(DetailView.Mode currentMode, long time) {
		// currentMode is also read later by MyHandler and onClick. Nothing starts when the device
		// lacks the permission for the mode, and modes other than Live and Playback start nothing.
		this.currentMode = currentMode;
		if(currentMode == DetailView.Mode.Live){
			if(extendedDevice.getExtendedDevicePermission().Live)
				monitorF.startShow(null);
		}else if(currentMode == DetailView.Mode.Playback){
			if(extendedDevice.getExtendedDevicePermission().Playback)
				monitorF.startPlayback(time, null, PlaybackSource.Origin);
		}
	}
	
	@Override
	public void resumeShow(DetailView.Mode currentMode, long time, Stream videoStream, Stream audioStream, Transfer transfer) {
		// Resumes with the caller's existing video stream instead of opening a new one, again only
		// if the device permission for the mode is set.
		this.currentMode = currentMode;
		if(currentMode == DetailView.Mode.Live){
			if(extendedDevice.getExtendedDevicePermission().Live)
				monitorF.resumeShow(null, videoStream);
		}else if(currentMode == DetailView.Mode.Playback){
			if(extendedDevice.getExtendedDevicePermission().Playback)
				monitorF.resumePlayback(time, videoStream, null);
		}
	}
	
	@Override
	public void pause(DetailView.Mode currentMode) {
		// Anything other than Live is treated as playback. Open popups are closed afterwards so
		// none stays over a paused view.
		if(currentMode == DetailView.Mode.Live)
			monitorF.pause();
		else
			monitorF.pausePlayback();
		
		this.closePopWindow(ButtonType.None);
	}
	
	@Override
	public void stop(DetailView.Mode currentMode) {
		// Same Live/playback split as pause, followed by closing every popup.
		if(currentMode == DetailView.Mode.Live)
			monitorF.stop();
		else
			monitorF.stopPlayback();		
		
		this.closePopWindow(ButtonType.None);
	}
	
	@Override
	public void closePopWindow(ButtonType buttonType) {
		if(timeTrackScalePanel.isShow())
			timeTrackScalePanel.dismiss();
		if(playbackSpeedPanel.isShow())
			playbackSpeedPanel.dismiss();
		if(dateTimePickerDialog.isShowing())
			dateTimePickerDialog.dismiss();
		if(carparkFilterDialog.isShow())
			carparkFilterDialog.dismiss();
		if(mGlobalMenuList.isShow())
			mGlobalMenuList.dismiss();

	}
	
	@Override
	public DetailView.ToolSettings getToolSettings() {
		// Only the current stream is carried into the new ToolSettings.
		DetailView.ToolSettings newToolSettings = new DetailView.ToolSettings();
		newToolSettings.stream = monitorF.getStream();
		return newToolSettings;
	}
	
	@Override
	public void setParameter(DetailView.ToolSettings oldToolSettings, DetailView.Mode currentMode, String detailViewType) {
		
		// The panels are emptied first so that a repeated call does not add the six time items and
		// five speed items a second time.
		timeTrackScalePanel.removeAllActionItem();
		playbackSpeedPanel.removeAllActionItem();
		// Every control starts hidden, so a mode switch leaves no stale button; the branches below
		// re-show only what the mode and permissions allow.
		playbackTool.setVisibility(View.GONE);
		timeTrackScale.setVisibility(View.GONE);
		snapshot.setVisibility(View.GONE);
		presentPoint.setVisibility(View.GONE);
		presetTour.setVisibility(View.GONE);
		manualRecord.setVisibility(View.GONE);
		DO.setVisibility(View.GONE);
		stream_switcher.setVisibility(View.GONE);
		ptz.setVisibility(View.GONE); 
		digitalPtz.setVisibility(View.GONE);
		dateTimePicker.setVisibility(View.GONE); 
		subItem.setBackgroundResource(R.drawable.item_select_2x); 
		subItem.setVisibility(View.GONE);  
		playbackSpeed.setVisibility(View.GONE); 
		playbackSourceSwitch.setVisibility(View.GONE);
		audioTalk.setVisibility(View.GONE);
		goToCurrent.setVisibility(View.GONE);
		

		 // In Live mode the only control offered is the linked-item picker, and only for a whole
		 // device that has items and live permission.
		 if(currentMode == DetailView.Mode.Live){  
			if(item == null){
				if((extendedDevice.getItems().size() > 0) && extendedDevice.getExtendedDevicePermission().Live){
					subItem.setVisibility(View.VISIBLE);
					subItem.setOnClickListener(this);
				}
			}
		}else{
			// Nothing in playback is shown without the device's Playback permission.
			if(extendedDevice.getExtendedDevicePermission().Playback){
				if(item == null){
					if((extendedDevice.getItems().size() > 0)){
						subItem.setVisibility(View.VISIBLE);
						subItem.setOnClickListener(this);
					}
				}
				// The duration and speed indexes live in the DataManager's shared parameter, so
				// the last choice survives rebuilding this view.
				playbackParameter = DataManager.getInstance().getPlaybackParameter();
				playbackTool.setVisibility(View.VISIBLE);
				dateTimePicker.setVisibility(View.VISIBLE); 
				timeTrackScale.setVisibility(View.VISIBLE);
				goToCurrent.setVisibility(View.VISIBLE);
				//set button listener
				playbackSpeed.setOnClickListener(this);
				timeTrackScale.setOnClickListener(this);
				dateTimePicker.setOnClickListener(this);
				goToCurrent.setOnClickListener(this);
				//set timetracker scale parameter
				playbackSpeedPanel.setColumn(1);
				timeTrackScalePanel.setColumn(3);
				ActionItem actionItem;
				// Durations in milliseconds: 300000 is 5 minutes, 3600000 is 1 hour and 14400000
				// is 4 hours. The icon arrays line up with these by index.
				long[] timeScales = new long[]{300000, 600000, 1800000, 3600000, 7200000, 14400000};
				int[] timeEnables = new int[]{R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x};  
				int[] timeFocus = new int[]{R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x};
				int[] speedEnables = new int[]{R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x, R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x};
				int[] speedFocus = new int[]{R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x};
				// The loop covers all six durations, and the i < 5 block adds the five speed items
				// on the same pass.
				for(int i = 0 ; i < timeScales.length ; i++){
					// The stored duration index selects the focused icon and sets the visible time
					// span of the playback tool.
					if( i == playbackParameter.getDurationIndex()){
						playbackTool.setScreenTime(timeScales[i]);
						actionItem = new ActionItem(i, timeFocus[i],R.drawable.icon_bg_2x);
					}else{
						actionItem = new ActionItem(i, timeEnables[i],R.drawable.icon_bg_2x);
					}
					timeTrackScalePanel.addActionItem(actionItem);
					if(i < 5){
						
						// The stored play-rate index is one-based, with 0 meaning not yet set. So
						// position i matches index i + 1, e.g. index 3 gives position 2, which is
						// "2.0" in onItemClick. An unset index is changed to 2, which selects
						// position 1, "1.0".
						if( playbackParameter.getPlayRateIndex() == 0 && i == 1){
							playbackParameter.setPlayRateIndex(2);
							playbackSpeed.setImageResource(speedEnables[i]);
							actionItem = new ActionItem(i, speedFocus[i]); 
						}else if(playbackParameter.getPlayRateIndex() > 0 && i == playbackParameter.getPlayRateIndex() - 1){
							playbackSpeed.setImageResource(speedEnables[i]);
							actionItem = new ActionItem(i, speedFocus[i]); 
						}else{
							actionItem = new ActionItem(i, speedEnables[i]);
						}
						// The fifth and last speed item gets a different background from the other
						// four.
						if(i == 4){
							actionItem.setBackground(R.drawable.speed_menu_bg_2);		
						}else{
							actionItem.setBackground(R.drawable.speed_menu_bg_1);
						}
						playbackSpeedPanel.addActionItem(actionItem);
					}//x1_2x ~ x8x
				}
				// The monitor follows changes made on the playback tool's time tracker.
				playbackTool.setOnTimetrackerChangedListener(monitorF);
				// A whole device uses the device-wide event filter. An item uses its own entry in
				// the per-item map, keyed by item id, when that map is non-empty, and otherwise
				// falls back to the device-wide filter.
				if(item == null){
					playbackTool.setParameter(extendedDevice, DisplayMode.Event);
					((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
					
					carparkFilterDialog.setSubItems(extendedDevice.getItems(), true);
				}else{
					playbackTool.setParameter(item, DisplayMode.Event);
					if((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0)){
						((ParkListModeMonitor)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(item.getId()), getFilter().getItemFilterEnable());
					}else{
						((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
					}
					carparkFilterDialog.setSubItems(extendedDevice.getItems(), false);
				}
			}
		}
		
	}
	
	/**
	 * A new Message is created for each status change and queued on myHandler.
	 */
	private void sendMessage(int msgID){
		Message message = new Message();
		message.what = msgID;
		myHandler.sendMessage(message);
	}
	
	/**
	 * Created in the constructors, so it handles messages on the looper of the thread that built
	 * the fragment. Success shows the speed button and Disconnect hides it and closes its panel,
	 * both only in Playback mode.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Success:
				if(currentMode == DetailView.Mode.Playback)
					playbackSpeed.setVisibility(View.VISIBLE);
				break;
				
			case Disconnect:
				if(currentMode == DetailView.Mode.Playback){
					playbackSpeed.setVisibility(View.GONE);
					playbackSpeedPanel.dismiss();
				}
				break;
			}
		}
	}
	

	@Override  
	public void onClick(View view) {
		final int id = view.getId();
		// Every click is ignored while the playback UI lock is held.
		if(!PlaybackUILockListener.getLockUIStatus()){
			mGlobalMenuList.dismiss();
			if(id == R.id.subitem){
				 closePopWindow(ButtonType.LinledDevice);
				// Names are listed in item order, so the dialog's "which" index points to the same
				// item in getItems().
				ArrayList<String> list = new ArrayList<String>();
				for(int i = 0; i < extendedDevice.getItems().size(); i++)
					list.add(extendedDevice.getItems().get(i).getName());
				singleDialog.showListDialog(R.string.choose_device, list.toArray(new String[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Out-of-range indexes are ignored, so no activity starts for them.
					if((which >= 0) && (which < extendedDevice.getItems().size())){
						Intent intent = new Intent(context, SubItemDetailView.class);
						intent.putExtra("Extended Device id", extendedDevice.getId());
						intent.putExtra("Extended Device src", extendedDevice.getSourceId());
						intent.putExtra("Extended Device id in src", extendedDevice.getDeviceId());
						intent.putExtra("Item id", extendedDevice.getItems().get(which).getId());
						// Passes the navigation extras of the current activity's intent on to the
						// sub-item view, renaming "Current Page" to "ChildIndex". The playback
						// tool's current time is sent in either mode, and the result comes back
						// with request code 3.
						intent.putExtra("addViewSelect", ((Activity)context).getIntent().getIntExtra("addViewSelect", 0));
						intent.putExtra("SourceId", ((Activity)context).getIntent().getStringExtra("SourceId"));
						intent.putExtra("ViewId", ((Activity)context).getIntent().getStringExtra("ViewId"));
						intent.putExtra("ChildIndex", ((Activity)context).getIntent().getIntExtra("Current Page", 0));
				      	intent.putExtra("ListIndex", listIndex);
				      	intent.putExtra("GoogleMapViewIndex", ((Activity)context).getIntent().getIntExtra("GoogleMapViewIndex", 0));
				      	intent.putExtra("GoogleMapViewId", ((Activity)context).getIntent().getStringExtra("GoogleMapViewId"));
				      	intent.putExtra("GoogleMapOnViewDeviceKey", ((Activity)context).getIntent().getStringExtra("GoogleMapOnViewDeviceKey"));
				      	intent.putExtra("evenetTime", playbackTool.getCurrentTime());
				      	if(currentMode == DetailView.Mode.Live)	
				      		intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
				      	else 
				      		intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
						((Activity) context).startActivityForResult(intent, 3);
				      	}
					} 
				});
			}else if(id == R.id.time_track_scale){
				// The panel's state is read before closePopWindow dismisses it, which makes the
				// button a toggle: an open panel stays closed and a closed one opens.
				boolean isShow = timeTrackScalePanel.isShow();
				closePopWindow(ButtonType.TimeTrackScale);
				if(!isShow){
					timeTrackScalePanel.show(view);				
				}
			}else if(id == R.id.playback_speed){
				boolean isShow = playbackSpeedPanel.isShow();
				closePopWindow(ButtonType.None);
				if(!isShow){
					playbackSpeedPanel.show(view);
				}
			}else if(id == R.id.date_time_picker){
				// The picker opens at the playback tool's current time unless it was already
				// showing.
				boolean isShow = dateTimePickerDialog.isShowing();
				closePopWindow(ButtonType.DateTimePicker);
				if(isShow){
					dateTimePickerDialog.dismiss();
				}else{
					dateTimePickerDialog.show(playbackTool.getCurrentTime());
				}
			}else if(id == R.id.to_current_time){
				closePopWindow(ButtonType.GoToCurrentTime);
				// Jumps the timeline to 15000 ms, that is 15 seconds, before the current
				// wall-clock time.
				playbackTool.setCurrentTime(System.currentTimeMillis() - 15000L);
			}
		}
	}
	

	@Override
	public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus connectStatus) {
		if(connectStatus == OnConnectStatusChangeListener.ConnectStatus.Success){
			sendMessage(Success);
		}else if(connectStatus == OnConnectStatusChangeListener.ConnectStatus.Disconnection){
			sendMessage(Disconnect);
		}
	}
	
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if(source.getId() == PanelId.TimeTrackScale.ordinal()){
			// Nothing changes when the already-selected duration is clicked. Otherwise the clicked
			// icon is focused and the others reset, e.g. pos 3 stores index 3 and sets a 3600000
			// ms, one-hour span.
			if(playbackParameter.getDurationIndex() != pos){
				final int[] timeEnables = new int[]{R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x};
			    final int[] timeFocus = new int[]{R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x};
			    final long[] timeScales = new long[]{300000, 600000, 1800000, 3600000, 7200000, 14400000};
				for(int i = 0 ; i < timeScales.length ; i++){
					if( i == pos){
						timeTrackScalePanel.setActionItemIcon(i, timeFocus[i]);
						playbackParameter.setDurationIndex(i);
						playbackTool.setScreenTime(timeScales[i]);
					}else{
						timeTrackScalePanel.setActionItemIcon(i, timeEnables[i]);
					}
				}
			}
		}else if(source.getId() == PanelId.PlaybackSpeed.ordinal()){
			// Ignored while the playback UI lock is held. Position pos selects the forward play
			// rate, e.g. pos 0 is "0.5", and the toolbar button shows that speed's icon.
			if(!PlaybackUILockListener.getLockUIStatus()){
				final int[] speedEnables = new int[]{R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x, R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x};
				final int[] speedFocus = new int[]{R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x};
				final String[] playModes = new String[]{"0.5", "1.0", "2.0", "4.0", "8.0"};
				for(int i = 0 ; i < 5 ; i++){
					if(i == pos){
						playbackSpeedPanel.setActionItemIcon(i, speedFocus[i]);
						playbackSpeed.setImageResource(speedEnables[i]);
						//set playback speed in playback tool
						playbackTool.setPlayMode("Forward", playModes[i]);
						// The button's tag keeps the zero-based position of the chosen speed.
						playbackSpeed.setTag(pos);
					}else{
						playbackSpeedPanel.setActionItemIcon(i, speedEnables[i]);
					}
				}
				// Stored as pos + 1 to keep the one-based convention that setParameter reads back.
				playbackParameter.setPlayRateIndex(pos + 1);
			}
		}
	}
	
	@Override
	public void onStartScroll() {
		// Starting to scroll the timeline closes every popup.
		closePopWindow(ButtonType.StartScroll);
	}
	
	@Override
	public void eventFilter() {
		closePopWindow(ButtonType.Filter);
		if(carparkFilterDialog.isShow()){
			carparkFilterDialog.dismiss();
		}else{
			carparkFilterDialog.setData(getFilter());
			if(item != null){
				if((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0)){
					carparkFilterDialog.isLinkedItem(true, item.getId());
				}else{
					carparkFilterDialog.isLinkedItem(false, null);
				}
			}else{
				carparkFilterDialog.isLinkedItem(false, null);
			}
			carparkFilterDialog.show();
		}
	}
	
	/**
	 * Copies the dialog's event and item filters into the current Filter and stores it. The
	 * per-item event filters are copied only for an item view that already has a per-item map. The
	 * monitor then gets the item's own entry when the map is non-empty, and the device-wide event
	 * filter otherwise.
	 */
	public class FilterListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Filter newFilter = getFilter();
			newFilter.setEventFilterEnable(carparkFilterDialog.getEventFilter());
			newFilter.setItemFilterEnable(carparkFilterDialog.getItemsFilter());
			setFilter(newFilter);
			if((item != null) && (newFilter.getItemEventFilterEnable() != null)){
				newFilter.setItemEventFilterEnable(carparkFilterDialog.getItemsEventFilter());
				setFilter(newFilter);
				if((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0)){
					((ParkListModeMonitor)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(item.getId()), getFilter().getItemFilterEnable());
				}else{
					((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
				}
			}else{
				newFilter.setEventFilterEnable(carparkFilterDialog.getEventFilter());
				newFilter.setItemFilterEnable(carparkFilterDialog.getItemsFilter());
				setFilter(newFilter);
				if(item != null){
					if((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0)){
						((ParkListModeMonitor)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(item.getId()), getFilter().getItemFilterEnable());
					}else{
						((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
					}
				}else{
					((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
				}
			}
		}
	}
	
	/**
	 * Registered with the filter dialog in initShow. Only the apply button commits the filters,
	 * applying the same rules as FilterListener.
	 */
	public class FilterListener2 implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.apply) {
				Filter newFilter = getFilter();
				// Without a dialog or a current Filter there is nothing to copy, so the click only
				// dismisses.
				if(carparkFilterDialog!=null && newFilter!=null){
					newFilter.setEventFilterEnable(carparkFilterDialog.getEventFilter());
					newFilter.setItemFilterEnable(carparkFilterDialog.getItemsFilter());
					setFilter(newFilter);
					if((item != null) && (newFilter.getItemEventFilterEnable() != null)){
						newFilter.setItemEventFilterEnable(carparkFilterDialog.getItemsEventFilter());
						setFilter(newFilter);
						if((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0)){
							((ParkListModeMonitor)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(item.getId()), getFilter().getItemFilterEnable());
						}else{
							((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
						}
					}else{
						newFilter.setEventFilterEnable(carparkFilterDialog.getEventFilter());
						newFilter.setItemFilterEnable(carparkFilterDialog.getItemsFilter());
						setFilter(newFilter);
						if(item != null){
							if((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0)){
								((ParkListModeMonitor)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(item.getId()), getFilter().getItemFilterEnable());
							}else{
								((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
							}
						}else{
							((ParkListModeMonitor)monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
						}
					}
				}
			}
			// Runs for every button, so the dialog closes whether or not the filters were applied.
			carparkFilterDialog.dismiss();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		closePopWindow(ButtonType.None);
		return false;
	}

	@Override
	public void timeTrackFilter() {
		
	}
	
}
