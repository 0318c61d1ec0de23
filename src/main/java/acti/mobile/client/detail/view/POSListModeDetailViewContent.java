/*
 * Shows the detail screen for a single POS element inside a fragment, in either live or playback
 * mode, and drives a POSListModeMonitor for the actual stream. newInstance creates or re-attaches
 * the fragment, and onCreateView inflates its layout. initView(Element, mode) then builds the
 * monitor and popup panels through initShow, and the start, resume, pause and stop calls go to the
 * monitor only when the POS permissions allow the mode. setParameter fills the playback duration
 * and speed panels from the shared playback parameters, and onItemClick writes the user's choices
 * back to them. Connection status changes are posted through a Handler to show or hide the speed
 * button.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;

import android.content.Context;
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

public class POSListModeDetailViewContent extends DetailViewContent {

	/**
	 * The POS being shown; it is set by initView(Element, mode) and must be set before any other
	 * show or parameter call.
	 */
	private POS pos;
	/**
	 * Message codes that onConnectStatusChange posts and MyHandler switches on.
	 */
	private final int Success = 0, Disconnect = 1;

	/**
	 * Popup panels; their ids are set to PanelId ordinals so onItemClick can tell which one was
	 * tapped.
	 */
	private QuickAction playbackSpeedPanel, timeTrackScalePanel;
	private DateTimePickerDialog dateTimePickerDialog;
	/**
	 * Created in the constructors, so its messages run on the looper of the thread that built the
	 * fragment.
	 */
	private MyHandler myHandler;
	/**
	 * Only the ordinals are used, as QuickAction ids.
	 */
	private enum PanelId {
		PlaybackSpeed, TimeTrackScale
	}
	private int layoutID;

	public POSListModeDetailViewContent() {
		myHandler = new MyHandler();
	}

	public POSListModeDetailViewContent(Context context, int layoutID) {
		this.layoutID = layoutID;
		this.context = context;
		myHandler = new MyHandler();
	}

	/**
	 * A fragment already registered under the tag is reused, and its arguments get the new layout
	 * id; otherwise a new one is added to the container.
	 */
	public static POSListModeDetailViewContent newInstance(Context context, int layoutId,
			FragmentManager fragmentManager, int containerId, String tag) {
		POSListModeDetailViewContent fragment = (POSListModeDetailViewContent) fragmentManager.findFragmentByTag(tag);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		Bundle arguments = null;		
		if(fragment == null) arguments = new Bundle();
		else arguments = fragment.getArguments();

		arguments.putInt("layoutId", layoutId);	
		
		if(fragment == null) {			
			fragment = new POSListModeDetailViewContent(context, layoutId);
			fragment.setArguments(arguments);
			ft.add(containerId, fragment, tag);
		}else {			
			// Detaching and re-attaching in one transaction makes the fragment tear down and
			// recreate its view, so onCreateView inflates the layout id just stored.
			if (!fragment.isDetached()) {
                ft.detach(fragment);
            }
			ft.attach(fragment);
		}

		ft.commitAllowingStateLoss();
		// Running the pending transaction now means the fragment is added or re-attached before it
		// is returned.
		fragmentManager.executePendingTransactions();
		
		return fragment;
	}		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		
		// The layout comes from the arguments bundle, not the layoutID field, so it survives the
		// fragment being recreated from arguments alone.
		ViewGroup view = (ViewGroup) inflater.inflate(arguments.getInt("layoutId"), container, false);
		
		context = getActivity();
		setContent(context, arguments.getInt("layoutId"), view);
		
		return view;
	}	
	@Override
	protected void initShow() {
		super.initShow();

		// The monitor must exist before initView(mode), startShow or setParameter, which all use
		// monitorF.
		monitorF = new POSListModeMonitor(contentView.findViewById(R.id.monitor));
		playbackSpeed.setOnClickListener(this);
		popWindowOutsidView.setOnTouchListener(this);

		monitorF.setConnectStatusChangeListener(this);
		monitorF.setOnHttpGetListener(OnHttpGetListener);
		monitorF.setPlaybackUILockListener(PlaybackUILockListener);
		monitorF.setPlaybackTool(playbackTool);
		
		context = getActivity();
		
		timeTrackScalePanel = new QuickAction(context, QuickAction.NORMAL_ICON);
		playbackSpeedPanel = new QuickAction(context, QuickAction.SMALL_ICON);
		dateTimePickerDialog = new DateTimePickerDialog(context);

		playbackSpeedPanel.setOnActionItemClickListener(this);
		playbackSpeedPanel.setId(PanelId.PlaybackSpeed.ordinal());

		timeTrackScalePanel.setOnActionItemClickListener(this);
		timeTrackScalePanel.setId(PanelId.TimeTrackScale.ordinal());
		
		dateTimePickerDialog.setOnDateTimeChangedListener(this);
        
		// In landscape the duration panel grows from the right; otherwise it grows from the
		// centre, while the speed panel always grows from the right.
		int orientation = context.getResources().getConfiguration().orientation;
		int animStyle = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? QuickAction.ANIM_GROW_FROM_RIGHT : QuickAction.ANIM_GROW_FROM_CENTER;
		
		timeTrackScalePanel.setAnimStyle(animStyle);
		playbackSpeedPanel.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
		
	}

	@Override
	public void initView(Element element, DetailView.Mode mode) {
		// The element must be a POS or this cast throws; initShow runs before initView(mode)
		// because that method needs monitorF.
		pos = (POS) element;
		
		initShow();
		initView(mode);
	}

	@Override
	public void initView(DetailView.Mode mode) {
		// On a CMS server the title also names the source and device, for example "S1 Store D3
		// Till"; other servers show just the POS id and name.
		if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS) {
			title.setText(pos.getId() + " " + pos.getName());
		}else {
			Source source = DataManager.getInstance().getSource(pos.getSourceId());
			title.setText(source.getId() + " " + source.getName() + " " + pos.getDeviceId() + " " + pos.getName());			
		}
		
		JUtil.setTextEllipsizeToEnd(title);
		
		// The third argument is false for live and true for any other mode.
		if (mode == DetailView.Mode.Live) {
			monitorF.initView(pos,null,false);
		}else {
			monitorF.initView(pos, null,true);
		}
	}

	@Override
	public void startShow(DetailView.Mode currentMode, long pos) {
		this.currentMode = currentMode;

		// If the POS lacks the permission for the requested mode, nothing is started.
		if (currentMode == DetailView.Mode.Live && this.pos.getPOSPermission().Live) {
			monitorF.startShow(null);
		}else if (currentMode == DetailView.Mode.Playback && this.pos.getPOSPermission().Playback) {
			monitorF.startPlayback(pos, null, PlaybackSource.Origin);
		}
	}

	@Override
	public void resumeShow(DetailView.Mode currentMode, long pos, Stream stream, Stream playbackStream, Transfer transfer) {
		this.currentMode = currentMode;

		if (currentMode == DetailView.Mode.Live && this.pos.getPOSPermission().Live) {
			monitorF.resumeShow(null, stream);
		}else if (currentMode == DetailView.Mode.Playback && this.pos.getPOSPermission().Playback) {
			monitorF.resumePlayback(pos, stream, null);			
		}
	}

	@Override
	public void pause(DetailView.Mode currentMode) {
		// Any mode other than Live is treated as playback.
		if (currentMode == DetailView.Mode.Live) {
			monitorF.pause();
		}else {
			monitorF.pausePlayback();
		}
		
		closePopWindow(ButtonType.None);
	}

	@Override
	public void stop(DetailView.Mode currentMode) {
		if (currentMode == DetailView.Mode.Live) {
			monitorF.stop();
		}else {
			monitorF.stopPlayback();
		}
		
		closePopWindow(ButtonType.None);
	}

	@Override
	public void closePopWindow(ButtonType buttonType) {

		if (timeTrackScalePanel.isShow())
			timeTrackScalePanel.dismiss();

		if (playbackSpeedPanel.isShow()) {
			playbackSpeedPanel.dismiss();
		}

		if(dateTimePickerDialog.isShowing()) {
			dateTimePickerDialog.dismiss();
		}

		if(mGlobalMenuList.isShow()) {
			mGlobalMenuList.dismiss();
		}
	}

	@Override
	public DetailView.ToolSettings getToolSettings() {
		// Only the monitor's current stream is carried over to the next content.
		DetailView.ToolSettings toolSettings = new DetailView.ToolSettings();
		toolSettings.stream = monitorF.getStream();
		return toolSettings;
	}

	@Override
	public void setParameter(DetailView.ToolSettings toolSettings, DetailView.Mode mode, String overlayId) {
		// Every control is hidden and both panels are emptied first, so only the ones shown below
		// stay visible for the new mode. The speed button stays hidden here and is shown by
		// MyHandler once the connection succeeds.
		timeTrackScalePanel.removeAllActionItem();
		playbackSpeedPanel.removeAllActionItem();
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

		if (mode == DetailView.Mode.Playback && pos.getPOSPermission().Playback) {
			playbackParameter = DataManager.getInstance().getPlaybackParameter();
			playbackTool.setVisibility(View.VISIBLE);
			dateTimePicker.setVisibility(View.VISIBLE);
			timeTrackScale.setVisibility(View.VISIBLE);			
			goToCurrent.setVisibility(View.VISIBLE);						

			playbackSpeed.setOnClickListener(this);
			timeTrackScale.setOnClickListener(this);
			dateTimePicker.setOnClickListener(this);
			goToCurrent.setOnClickListener(this);

			playbackSpeedPanel.setColumn(1);
			timeTrackScalePanel.setColumn(3);

			// Screen spans in milliseconds, index-aligned with the duration icons: 300000 is 5
			// minutes, up to 14400000 for 4 hours.
			long[] screenTime = new long[] { 300000L, 600000L, 1800000,	3600000L, 7200000L, 14400000L };
			int[] durationIcon = new int[] { R.drawable.duration_icon_05min_enable_2x,
					R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x,
					R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x };
			int[] checkedDurationIcon = new int[] { R.drawable.duration_icon_05min_focus_2x,
					R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x,
					R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x };
			int recordScaleSize = screenTime.length;
			int[] speedIcon = new int[] { R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x,
					R.drawable.speed_x2_enable_2x, R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
			int[] checkedSpeedIcon = new int[] { R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x,
					R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x };

			ActionItem item;
			for (int i = 0; i < recordScaleSize; i++) {
				// The stored duration index picks the highlighted icon and also sets the span of
				// the time track.
				if (i == playbackParameter.getDurationIndex()) {
					playbackTool.setScreenTime(screenTime[i]);
					item = new ActionItem(i, checkedDurationIcon[i], R.drawable.icon_bg_2x);
				}else {
					item = new ActionItem(i, durationIcon[i], R.drawable.icon_bg_2x);
				}

				timeTrackScalePanel.addActionItem(item);

				// The loop runs over the six durations, but there are only five speeds, so speed
				// items are added only for the first five indices.
				if (i < 5) {

					// The stored play rate index is one-based, and 0 means unset. If it is unset,
					// the second item (x1) is highlighted and the index is stored as 2. Otherwise,
					// for example, a stored 3 highlights item 2 (x2).
					if (playbackParameter.getPlayRateIndex() == 0 && i == 1) {
						playbackParameter.setPlayRateIndex(2);
						playbackSpeed.setImageResource(speedIcon[i]);
						item = new ActionItem(i, checkedSpeedIcon[i]);
					}else if (playbackParameter.getPlayRateIndex() > 0 && i == playbackParameter.getPlayRateIndex() - 1) {
						playbackSpeed.setImageResource(speedIcon[i]);
						item = new ActionItem(i, checkedSpeedIcon[i]);
					}else {
						item = new ActionItem(i, speedIcon[i]);
					}

					// The last speed item gets a different background from the others.
					if (i == 4) {
						item.setBackground(R.drawable.speed_menu_bg_2);
					}else {
						item.setBackground(R.drawable.speed_menu_bg_1);
					}					
					playbackSpeedPanel.addActionItem(item);
				}
			}
			this.playbackTool.setOnTimetrackerChangedListener(monitorF);
			this.playbackTool.setParameter(pos, DisplayMode.Event);
		}
	}

	@Override
	public void onClick(View v) {
		// While playback locks the UI, every click on these controls is ignored.
		if(!PlaybackUILockListener.getLockUIStatus()) {			
			int id = v.getId();
			mGlobalMenuList.dismiss();

			if (id == R.id.time_track_scale) {
				// Visibility is read before closePopWindow hides everything, so a second click on
				// the same button just closes its panel.
				boolean isShow = timeTrackScalePanel.isShow();
				closePopWindow(ButtonType.TimeTrackScale);
				if (!isShow) {
					timeTrackScalePanel.show(v);
				}
			} else if (id == R.id.playback_speed) {  	
				boolean isShow = playbackSpeedPanel.isShow();
				closePopWindow(ButtonType.None);
				if (!isShow) {
					playbackSpeedPanel.show(v);
				}
			} else if (id == R.id.date_time_picker) {
				boolean isShow = dateTimePickerDialog.isShowing();
				closePopWindow(ButtonType.DateTimePicker);
				if(isShow) {
					dateTimePickerDialog.dismiss();
				}else {
					// The picker opens at the time track's current time.
					dateTimePickerDialog.show(playbackTool.getCurrentTime());
				}

			} else if (id == R.id.to_current_time) {
				closePopWindow(ButtonType.GoToCurrentTime);
				// Jumps the time track to the device's current wall-clock time.
				playbackTool.setCurrentTime(System.currentTimeMillis());
			}					
		}
	}

	/**
	 * Status changes are posted as messages, so the speed button is changed by the handler rather
	 * than inside the listener call.
	 */
	private void sendMessage(int msg) {
		Message message = new Message();
		message.what = msg;
		myHandler.sendMessage(message);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The speed button is only shown or hidden in playback; in live mode these messages
			// change nothing.
			switch (msg.what) {
			case Success:
				if (currentMode == DetailView.Mode.Playback) {
					playbackSpeed.setVisibility(View.VISIBLE);
				}
				break;
			case Disconnect:					
				if (currentMode == DetailView.Mode.Playback) {
					playbackSpeed.setVisibility(View.GONE);
					playbackSpeedPanel.dismiss();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus connectStatus) {
		// Status values other than Success and Disconnection are not forwarded.
		if (connectStatus == OnConnectStatusChangeListener.ConnectStatus.Success) {
			sendMessage(Success);
		}else if (connectStatus == OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
			sendMessage(Disconnect);
		}
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if (source.getId() == PanelId.TimeTrackScale.ordinal()) {
			// Tapping the duration that is already selected changes nothing.
			if(playbackParameter.getDurationIndex() == pos) {
				return;
			}

			int[] durationIcon = new int[] { R.drawable.duration_icon_05min_enable_2x,
					R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x,
					R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x };
			int[] checkedDurationIcon = new int[] { R.drawable.duration_icon_05min_focus_2x,
					R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x,
					R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x };
			long[] screenTime = new long[] { 300000L, 600000L, 1800000,	3600000L, 7200000L, 14400000L };
			int recordScaleSize = screenTime.length;

			// Every icon is reset, so only the tapped item stays highlighted; the tapped index
			// also becomes the stored duration and the track span.
			for (int i = 0; i < recordScaleSize; i++) {
				if (i == pos) {					
					timeTrackScalePanel.setActionItemIcon(i, checkedDurationIcon[i]);
					playbackParameter.setDurationIndex(i);
					playbackTool.setScreenTime(screenTime[i]);
				}else {
					timeTrackScalePanel.setActionItemIcon(i, durationIcon[i]);
				}
			}
		} else if (source.getId() == PanelId.PlaybackSpeed.ordinal()) {
			if (!PlaybackUILockListener.getLockUIStatus()) {
				int[] speedIcon = new int[] { R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x,
						R.drawable.speed_x2_enable_2x, R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
				int[] checkedSpeedIcon = new int[] { R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x,
						R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x };
				// Playback rates sent to the tool, index-aligned with the speed icons.
				String[] speedValue = new String[] { "0.5", "1.0", "2.0", "4.0", "8.0" };
				int recordSpeedSize = speedIcon.length;

				for (int i = 0; i < recordSpeedSize; i++) {
					if (i == pos) {
						playbackSpeedPanel.setActionItemIcon(i, checkedSpeedIcon[i]);
						playbackSpeed.setImageResource(speedIcon[i]);
						playbackTool.setPlayMode("Forward", speedValue[i]);
						// The button's tag holds the zero-based speed index.
						playbackSpeed.setTag(pos);

					}else {
						playbackSpeedPanel.setActionItemIcon(i, speedIcon[i]);
					}
				}
				// Stored one-based to match setParameter's reading: tapping item 3 plays at "4.0"
				// and stores 4.
				playbackParameter.setPlayRateIndex((pos + 1));
			}
		}
	}

	@Override
	public void onStartScroll() {
		closePopWindow(ButtonType.StartScroll);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		closePopWindow(ButtonType.None);
		// Returning false lets the touch go on to other handlers after the popups close.
		return false;
	}

	@Override
	public void eventFilter() {
	}

	@Override
	public void timeTrackFilter() {
	}	
}
