/*
 * Shows one extended device, or one item under it, in live or playback mode, and connects the
 * shared detail toolbar to a NetworkDIOMonitor. Callers get the fragment from newInstance.
 * initView(Element) then builds the monitor and panels through initShow. setParameter picks the
 * visible tools and fills the duration and speed panels. startShow or resumeShow runs the monitor
 * only when the device's permission allows the mode. Event and item filters travel from
 * NetworkDIOFilterDialog through getFilter/setFilter into the monitor, DataManager keeps filter
 * state across view recreation, and connection changes and filter refreshes are posted as messages
 * to MyHandler, which updates the views.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.mobile.client.detail.view.DetailView.Mode;
import acti.mobile.client.detail.view.DetailView.ToolSettings;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.FragmentFilterDialog;
import acti.tool.view.NetworkDIOFilterDialog;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkDIODetailViewContent extends DetailViewContent
{
	/**
	 * The ordinals of PanelId become each QuickAction's id, so onItemClick can tell the duration
	 * panel from the speed panel.
	 */
	private enum PanelId { PlaybackSpeed, TimeTrackScale }
	/**
	 * Message codes for MyHandler. Final int fields with constant initializers are constant
	 * expressions, which is what lets handleMessage use them as case labels.
	 */
	private final int Success = 0;
	private final int Disconnect = 1;
	private final int UpdateFilter = 2;

	/**
	 * Set by the one-argument constructor only. onCreateView inflates from the "layoutId" argument
	 * instead.
	 */
	private int layoutID;

	private SingleDialog singleDialog;
	/**
	 * Both panels are created in initShow and refilled by setParameter. closePopWindow calls
	 * isShow on them, so initShow must have run before any close.
	 */
	private QuickAction playbackSpeedPanel, timeTrackScalePanel;
	private DateTimePickerDialog dateTimePickerDialog;
	private NetworkDIOFilterDialog networkDIOFilterDialog;
	/**
	 * initView(Element) assigns extendedDevice in both branches. item stays null when the device
	 * itself is shown; otherwise it is the item shown under that device.
	 */
	private ExtendedDevice extendedDevice;
	private Item item;
	private boolean isFilterDialog;
	/**
	 * Created in both constructors, so it binds to the looper of the thread that constructs the
	 * fragment, and messages queued by sendMessage are handled there.
	 */
	private MyHandler myHandler;

	public NetworkDIODetailViewContent()
	{
		myHandler = new MyHandler();
	}

	public NetworkDIODetailViewContent(int layoutID)
	{
		this.layoutID = layoutID;
		myHandler = new MyHandler();
	}

	/**
	 * Reuses the fragment registered under tag, or adds a new one into contentId. An existing
	 * fragment is detached (if attached) and reattached in the same transaction, which makes the
	 * manager rebuild its view through onCreateView with the updated layoutId argument.
	 * commitAllowingStateLoss lets this commit even after state was saved.
	 * executePendingTransactions applies it before the fragment is returned.
	 */
	public static NetworkDIODetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager,
			int contentId, String tag)
	{
		NetworkDIODetailViewContent fragment = (NetworkDIODetailViewContent) fragmentManager.findFragmentByTag(tag);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// For an existing fragment its own arguments bundle is written in place, so only the
		// layoutId key changes and other arguments are kept.
		Bundle bundle = (null == fragment) ? (new Bundle()) : (fragment.getArguments());

		bundle.putInt("layoutId", layoutId);

		if (null == fragment)
		{
			fragment = new NetworkDIODetailViewContent(layoutId);
			fragment.setArguments(bundle);
			transaction.add(contentId, fragment, tag);
		}
		else
		{
			if (!fragment.isDetached())
				transaction.detach(fragment);

			transaction.attach(fragment);
		}

		transaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		// The layout id comes from the arguments, not the layoutID field, because a fragment
		// recreated by the system goes through the no-argument constructor but gets its arguments
		// back.
		ViewGroup layout = (ViewGroup) inflater.inflate(bundle.getInt("layoutId"), container, false);
		setContent(getActivity(), bundle.getInt("layoutId"), layout);

		singleDialog = new SingleDialog(getActivity());

		isFilterDialog = true;
		// Restore the state of a filter dialog left open before the view was recreated
		if (null != savedInstanceState && (null != ((FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter)))))
		{
			FragmentFilterDialog ffd = ((FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter)));
			// This runs only when the old dialog's view still holds the digital-on checkbox. Both
			// check states are read into a two-element array ordered on, off, and the stale dialog
			// is dismissed. The array and the open flag are then parked in DataManager. In
			// playback mode setParameter sees that flag and calls eventFilter to reopen the dialog
			// on the new view.
			if (null != (((CheckBox) (ffd.getVcontext().findViewById(R.id.digital_on_check)))))
			{
				boolean[] data =
				{ ((CheckBox) (ffd.getVcontext().findViewById(R.id.digital_on_check))).isChecked(), ((CheckBox) (ffd.getVcontext()
						.findViewById(R.id.digital_off_check))).isChecked() };
	    		ffd.dismiss();
	    		
	    		DataManager.getInstance().setExtendedFilterData(data);
				DataManager.getInstance().setIsFilterOPEN(true);	
			}	
		}
		return layout;
	}

	@Override
	protected void initShow()
	{
		super.initShow();

		// monitorF is created here, so initShow must run before initView(Mode), startShow,
		// setParameter or anything else that uses it. initView(Element) keeps that order.
		monitorF = new NetworkDIOMonitor(contentView.findViewById(R.id.monitor));

		playbackSpeed.setOnClickListener(this);
		
		// A touch on the outside overlay closes any open panel through onTouch.
		popWindowOutsidView.setOnTouchListener(this);
		
		monitorF.setConnectStatusChangeListener(this);
		monitorF.setOnHttpGetListener(OnHttpGetListener);
		monitorF.setPlaybackUILockListener(PlaybackUILockListener);
		monitorF.setPlaybackTool(playbackTool);

		timeTrackScalePanel = new QuickAction(context, QuickAction.NORMAL_ICON);
		playbackSpeedPanel = new QuickAction(context, QuickAction.SMALL_ICON);
		dateTimePickerDialog = new DateTimePickerDialog(context);
		// FilterListener2 receives every button click from the dialog, apply or not.
		networkDIOFilterDialog = new NetworkDIOFilterDialog(context, new FilterListener2());

		playbackSpeedPanel.setOnActionItemClickListener(this);
		playbackSpeedPanel.setId(PanelId.PlaybackSpeed.ordinal());

		timeTrackScalePanel.setOnActionItemClickListener(this);
		timeTrackScalePanel.setId(PanelId.TimeTrackScale.ordinal());

		dateTimePickerDialog.setOnDateTimeChangedListener(this);

		// In landscape the duration panel grows from the right, and in other orientations from the
		// center. The speed panel always grows from the right.
		int orientation = context.getResources().getConfiguration().orientation;
		int animStyle = orientation == Configuration.ORIENTATION_LANDSCAPE ? QuickAction.ANIM_GROW_FROM_RIGHT : QuickAction.ANIM_GROW_FROM_CENTER;

		timeTrackScalePanel.setAnimStyle(animStyle);
		playbackSpeedPanel.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
	}

	@Override
	public void initView(Element element, Mode currentMode)
	{
		// An ExtendedDevice is shown as a whole. Any other element is cast to Item, and its parent
		// supplies the device whose permissions and items the rest of the class reads.
		if (element.getStructType() == StructType.ExtendedDevice)
		{
			extendedDevice = (ExtendedDevice) element;
			item = null;
		}
		else
		{
			item = (Item) element;
			extendedDevice = item.getParent();
		}

		// Order matters: initShow creates monitorF, and initView(Mode) calls into it.
		initShow();
		initView(currentMode);
	}

	@Override
	public void initView(Mode currentMode)
	{
		// For servers other than CMS the title is the device id and name, plus the item name when
		// an item is shown. For CMS it is prefixed with the source's id and name, and the device's
		// id within that source replaces its own id.
		if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS)
			if (item == null)
				title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
			else
				title.setText(extendedDevice.getId() + " " + extendedDevice.getName() + " " + item.getName());
		else
		{
			Source src = DataManager.getInstance().getSource(extendedDevice.getSourceId());

			if (item == null)
				title.setText(src.getId() + " " + src.getName() + " " + extendedDevice.getDeviceId() + " " + extendedDevice.getName());
			else
				title.setText(src.getId() + " " + src.getName() + " " + extendedDevice.getDeviceId() + " " + extendedDevice.getName() + " "
						+ item.getName());
		}

		JUtil.setTextEllipsizeToEnd(title);

		// The last argument to monitorF.initView is false in Live and true in every other mode.
		if (currentMode == Mode.Live)
			if (item == null)
				monitorF.initView(extendedDevice, null, false);
			else
				monitorF.initView(item, null, false);
		else
		{
			if (item == null)
				monitorF.initView(extendedDevice, null, true);
			else
				monitorF.initView(item, null, true);
		}
	}

	@Override
	public void startShow(Mode currentMode, long currentTime)
	{
		// currentMode is stored before the permission check, so MyHandler acts on the new mode
		// even when nothing is started. Playback starts at currentTime from the origin source.
		this.currentMode = currentMode;

		if (currentMode == Mode.Live && extendedDevice.getExtendedDevicePermission().Live)
			monitorF.startShow(null);
		else if (currentMode == Mode.Playback && extendedDevice.getExtendedDevicePermission().Playback)
			monitorF.startPlayback(currentTime, null, PlaybackSource.Origin);
	}

	@Override
	public void resumeShow(Mode currentMode, long currentTime, Stream playbackStream, Stream stream, Transfer toolStatus)
	{
		this.currentMode = currentMode;

		// Same permission gate as startShow, but the monitor resumes with the supplied playback
		// stream instead of starting over.
		if (currentMode == Mode.Live && extendedDevice.getExtendedDevicePermission().Live)
			monitorF.resumeShow(null, playbackStream);
		else if (currentMode == Mode.Playback && extendedDevice.getExtendedDevicePermission().Playback)
			monitorF.resumePlayback(currentTime, playbackStream, null);
	}

	@Override
	public void pause(Mode currentMode)
	{
		// Any mode other than Live is treated as playback. Open panels are closed after the
		// monitor pauses.
		if (currentMode == Mode.Live)
		{
			monitorF.pause();
		}
		else
		{
			monitorF.pausePlayback();
		}

		closePopWindow(ButtonType.None);
	}

	@Override
	public void stop(Mode currentMode)
	{
		if (currentMode == Mode.Live)
		{
			monitorF.stop();
		}
		else
		{
			monitorF.stopPlayback();
		}

		closePopWindow(ButtonType.None);
	}

	@Override
	public void closePopWindow(ButtonType buttonType)
	{
		// buttonType is not consulted: every open panel, the date picker and the global menu are
		// dismissed. That is why the toggling clicks in onClick read a panel's state before
		// calling this.
		if (timeTrackScalePanel.isShow())
			timeTrackScalePanel.dismiss();
		if (playbackSpeedPanel.isShow())
			playbackSpeedPanel.dismiss();
		if (dateTimePickerDialog.isShowing())
			dateTimePickerDialog.dismiss();
		if (mGlobalMenuList.isShow())
			mGlobalMenuList.dismiss();
	}

	@Override
	public ToolSettings getToolSettings()
	{
		// Only the stream field is filled, taken from the monitor.
		ToolSettings tool = new ToolSettings();

		tool.stream = monitorF.getStream();
		return tool;
	}

	@Override
	public void setParameter(ToolSettings toolSettings, Mode currentMode, String sourceId)
	{
		// Each call starts from a blank toolbar: old panel entries are removed and every tool is
		// hidden. The result therefore reflects only the given mode and does not build on the
		// previous state.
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

		if (currentMode == Mode.Live)
		{
			// In Live the only possible tool is the sub-item chooser. It is shown when the whole
			// device is displayed, the device has items and live permission is granted.
			if (item == null && extendedDevice.getItems().size() > 0 && extendedDevice.getExtendedDevicePermission().Live)
			{
				subItem.setVisibility(View.VISIBLE);
				subItem.setOnClickListener(this);
			}
		}
		else
		{
			if (extendedDevice.getExtendedDevicePermission().Playback)
			{
				if (item == null && extendedDevice.getItems().size() > 0)
				{
					subItem.setVisibility(View.VISIBLE);
					subItem.setOnClickListener(this);
				}

				// Duration and play-rate choices are read from, and written back to, the shared
				// playback parameter object, so they carry over between views.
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

				// Parallel arrays: value[i] is the visible tracker span in milliseconds for
				// duration icon i, so index 0 pairs 300000 ms with the 05min icon. There are six
				// durations but only five speed images, hence the i < 5 guard below.
				long[] value = { 300000L, 600000L, 1800000L, 3600000L, 7200000L, 14400000L };
				int[] image = { R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
						R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
				int[] imageFocus = { R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x,
						R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x };
				int[] icon = { R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x,
						R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x,
						R.drawable.duration_icon_04hour_enable_2x };
				int[] iconFocus = { R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x,
						R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x,
						R.drawable.duration_icon_04hour_focus_2x };

				// Inside this loop the local ActionItem named item hides the item field. After the
				// loop, item refers to the field again.
				for (int i = 0; i < value.length; i++)
				{
					ActionItem item = null;

					// The saved duration index gets the focus icon and also sets the tracker's
					// visible span.
					if (i == playbackParameter.getDurationIndex())
					{
						playbackTool.setScreenTime(value[i]);
						item = new ActionItem(i, iconFocus[i], R.drawable.icon_bg_2x);
					}
					else
					{
						item = new ActionItem(i, icon[i], R.drawable.icon_bg_2x);
					}

					timeTrackScalePanel.addActionItem(item);

					if (i < 5)
					{
						ActionItem item1;
						// The stored play rate index is one-based, and 0 means unset. When it is
						// unset, position 1 (the x1 image) is picked and 2 is stored. Otherwise
						// position index-1 is focused, so a stored 4 focuses position 3, the x4
						// image. Either way exactly one position matches.
						if (playbackParameter.getPlayRateIndex() == 0 && i == 1)
						{
							playbackParameter.setPlayRateIndex(2);

							playbackSpeed.setImageResource(image[i]);

							item1 = new ActionItem(i, imageFocus[i]);
						}
						else if (playbackParameter.getPlayRateIndex() > 0 && i == (playbackParameter.getPlayRateIndex() - 1))
						{
							playbackSpeed.setImageResource(image[i]);

							item1 = new ActionItem(i, imageFocus[i]);
						}
						else
						{
							item1 = new ActionItem(i, image[i]);
						}

						// The last speed entry gets its own background; the first four share the
						// other one.
						if (i == 4)
							item1.setBackground(R.drawable.speed_menu_bg_2);
						else
							item1.setBackground(R.drawable.speed_menu_bg_1);

						playbackSpeedPanel.addActionItem(item1);
					}
				}

				playbackTool.setOnTimetrackerChangedListener(monitorF);

				// The whole-device view uses the device-wide event filter. An item view uses that
				// item's entry from the per-item map when the map is non-empty, and the
				// device-wide filter otherwise. setSubItems gets true only for the whole-device
				// view.
				if (item == null)
				{
					playbackTool.setParameter(extendedDevice, DisplayMode.Event);
					((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
					networkDIOFilterDialog.setSubItems(extendedDevice.getItems(), true);
				}
				else
				{
					playbackTool.setParameter(item, DisplayMode.Event);
					if (null != getFilter().getItemEventFilterEnable() && getFilter().getItemEventFilterEnable().size() > 0)
						((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getItemEventFilterEnable().get(item.getId()), getFilter().getItemFilterEnable());
					else
						((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
					networkDIOFilterDialog.setSubItems(extendedDevice.getItems(), false);
				}

			}

			// The flag is set by onCreateView when a filter dialog was open before recreation.
			// This check sits outside the permission test, so it runs in any non-Live mode.
			if(DataManager.getInstance().getIsFilterOPEN())
			{
				eventFilter();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// All toolbar clicks are ignored while the playback UI lock is set. The global menu is
		// dismissed on every click that gets through.
		if (!PlaybackUILockListener.getLockUIStatus())
		{
			int id = v.getId();
			mGlobalMenuList.dismiss();
			if (id == R.id.subitem)
			{
				closePopWindow(ButtonType.LinledDevice);

				// Names are listed in item order, so the dialog's which indexes getItems directly.
				List<String> itemNames = new ArrayList<String>();

				for (int i = 0; i < extendedDevice.getItems().size(); i++)
					itemNames.add(extendedDevice.getItems().get(i).getName());

				String[] name = itemNames.toArray(new String[0]);

				singleDialog.showListDialog(R.string.choose_device, name, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which >= 0 && which < extendedDevice.getItems().size())
						{
							// Opens SubItemDetailView for the chosen item. The intent carries the
							// device identifiers, navigation extras copied from the current
							// activity's intent, the tracker's current time and the mode ordinal.
							// The result comes back to the activity under request code 3.
							Intent intent = new Intent(context, SubItemDetailView.class);

							intent.putExtra("Extended Device id", extendedDevice.getId());
							intent.putExtra("Extended Device src", extendedDevice.getSourceId());
							intent.putExtra("Extended Device id in src", extendedDevice.getDeviceId());
							intent.putExtra("Item id", extendedDevice.getItems().get(which).getId());
							intent.putExtra("addViewSelect",((Activity)context).getIntent().getIntExtra("addViewSelect", 0));
                            intent.putExtra("SourceId", ((Activity)context).getIntent().getStringExtra("SourceId"));
                            intent.putExtra("ViewId", ((Activity)context).getIntent().getStringExtra("ViewId"));
                            intent.putExtra("ChildIndex", ((Activity)context).getIntent().getIntExtra("Current Page", 0));
                            intent.putExtra("ListIndex", listIndex);
                            intent.putExtra("GoogleMapViewIndex", ((Activity)context).getIntent().getIntExtra("GoogleMapViewIndex", 0));
                            intent.putExtra("GoogleMapViewId", ((Activity)context).getIntent().getStringExtra("GoogleMapViewId"));
                            intent.putExtra("GoogleMapOnViewDeviceKey", ((Activity)context).getIntent().getStringExtra("GoogleMapOnViewDeviceKey"));
                            

							intent.putExtra("evenetTime", playbackTool.getCurrentTime());

							if (currentMode == Mode.Live)
								intent.putExtra("Mode Index", Mode.Live.ordinal());
							else
								intent.putExtra("Mode Index", Mode.Playback.ordinal());

							((Activity) context).startActivityForResult(intent, 3);
						}
					}
				});
			}
			else if (id == R.id.time_track_scale)
			{
				// The open state is read before closePopWindow dismisses the panel, so a second
				// tap on the button closes it instead of reopening it.
				boolean shouldOpen = !timeTrackScalePanel.isShow();
				closePopWindow(ButtonType.TimeTrackScale);
				if (shouldOpen)
					timeTrackScalePanel.show(v);
			}
			else if (id == R.id.playback_speed)
			{
				boolean shouldOpen = !playbackSpeedPanel.isShow();
				closePopWindow(ButtonType.None);
				if (shouldOpen)
					playbackSpeedPanel.show(v);
			}
			else if (id == R.id.date_time_picker)
			{
				// If the picker was open, the click just closes it. Otherwise it opens at the
				// tracker's current time.
				boolean isOpen = dateTimePickerDialog.isShowing();
				closePopWindow(ButtonType.DateTimePicker);
				if (isOpen)
					dateTimePickerDialog.dismiss();
				else
					dateTimePickerDialog.show(playbackTool.getCurrentTime());
			}
			else if (id == R.id.to_current_time)
			{
				closePopWindow(ButtonType.GoToCurrentTime);
				// Moves the tracker to 15 seconds (1000 * 15 ms) before the current system time.
				playbackTool.setCurrentTime(System.currentTimeMillis() - 1000 * 15);
			}
		}
	}

	@Override
	public void onStartScroll()
	{
		closePopWindow(ButtonType.StartScroll);
	}

	@Override
	public void onConnectStatusChange(ConnectStatus connectStatus)
	{
		// Statuses other than Success and Disconnection are ignored. View changes go through
		// MyHandler instead of happening here.
		if (connectStatus == ConnectStatus.Success)
			sendMessage(Success);
		else if ((connectStatus == ConnectStatus.Disconnection))
			sendMessage(Disconnect);
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId)
	{
		if (source.getId() == PanelId.TimeTrackScale.ordinal())
		{
			// Choosing the duration already in use does nothing. Otherwise every icon is reset,
			// only pos gets the focus icon, and the index is saved and its span applied; pos 3,
			// for example, sets 3600000 ms.
			if (playbackParameter.getDurationIndex() != pos)
			{
				int[] ides = { R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x,
						R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x,
						R.drawable.duration_icon_04hour_enable_2x };
				int[] idFocuses = { R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x,
						R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x,
						R.drawable.duration_icon_04hour_focus_2x };
				long[] values = { 300000L, 600000L, 1800000L, 3600000L, 7200000L, 14400000L };

				for (int i = 0; i < idFocuses.length; i++)
				{
					if (i == pos)
					{
						timeTrackScalePanel.setActionItemIcon(i, idFocuses[i]);
						playbackParameter.setDurationIndex(i);

						playbackTool.setScreenTime(values[i]);
					}
					else
						timeTrackScalePanel.setActionItemIcon(i, ides[i]);
				}
			}
		}
		else if (source.getId() == PanelId.PlaybackSpeed.ordinal())
		{
			// pos selects values[pos], so pos 2 plays forward at "2.0" and stores play rate index
			// 3, matching the one-based scheme in setParameter. The position is also kept as the
			// speed button's tag.
			if (!PlaybackUILockListener.getLockUIStatus())
			{
				int[] ides = { R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
						R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
				int[] idFocuses = { R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x,
						R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x };
				String[] values = { "0.5", "1.0", "2.0", "4.0", "8.0" };

				for (int i = 0; i < idFocuses.length; i++)
					if (i == pos)
					{
						playbackSpeedPanel.setActionItemIcon(i, idFocuses[i]);
						playbackSpeed.setImageResource(ides[i]);

						playbackTool.setPlayMode("Forward", values[i]);

						playbackSpeed.setTag(pos);
					}
					else
						playbackSpeedPanel.setActionItemIcon(i, ides[i]);

				playbackParameter.setPlayRateIndex(pos + 1);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returns false so the touch is not consumed after the panels are closed.
		closePopWindow(ButtonType.None);
		return false;
	}

	/**
	 * Dialog-button form of the apply logic. When an item is shown and the per-item map exists,
	 * only the per-item event filter is replaced from the dialog; otherwise the device-wide event
	 * and item filters are replaced. Either way the monitor then gets the item's entry when the
	 * per-item map is non-empty, and the device-wide filter otherwise.
	 */
	public class FilterListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{		
			Filter temp = getFilter();
			
			if (null != item && temp.getItemEventFilterEnable() != null)
			{
				temp.setItemEventFilterEnable(networkDIOFilterDialog.getItemsEventFilter());
				setFilter(temp);
				if (null != getFilter().getItemEventFilterEnable() && getFilter().getItemEventFilterEnable().size() > 0)
					((NetworkDIOMonitor) (monitorF)).setFilter(getFilter()
							.getItemEventFilterEnable().get(item.getId()),getFilter().getItemFilterEnable());
				else
					((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
			}
			else
			{		
				temp.setEventFilterEnable(networkDIOFilterDialog.getEventFilter());
				temp.setItemFilterEnable(networkDIOFilterDialog.getItemsFilter());
				setFilter(temp);
				if (null != item)
				{
					if (null != getFilter().getItemEventFilterEnable() && getFilter().getItemEventFilterEnable().size() > 0)
						((NetworkDIOMonitor) (monitorF)).setFilter(getFilter()
								.getItemEventFilterEnable().get(item.getId()),getFilter().getItemFilterEnable());
					else
						((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
				}
				else			
					((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
			}
		}
	}
	
	private void sendMessage(int id)
	{
		// Wraps the code in a Message so MyHandler applies the change on its looper's thread.
		Message msg = new Message();
		msg.what = id;
		myHandler.sendMessage(msg);
	}

	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case Success:
					// The speed button appears only in playback once connected. On disconnect it
					// is hidden and its panel dismissed.
					if (currentMode == Mode.Playback)
						playbackSpeed.setVisibility(View.VISIBLE);
					break;
				case Disconnect:
					if (currentMode == Mode.Playback)
					{
						playbackSpeed.setVisibility(View.GONE);
						playbackSpeedPanel.dismiss();
					}
					break;
				case UpdateFilter:
					// Refreshes the filter dialog after eventFilter has shown or dismissed it.
					if(null!=networkDIOFilterDialog)
						networkDIOFilterDialog.update();
					break;
			}
		}
	}

	@Override
	public void eventFilter()
	{
		// Toggles the filter dialog. Before showing it, the dialog is loaded from getFilter and
		// told to edit a linked item's entry only when an item is shown and the per-item map is
		// non-empty. UpdateFilter is queued in both cases, so update runs after this call returns.
		closePopWindow(ButtonType.Filter);

		if (networkDIOFilterDialog.isShow())
			networkDIOFilterDialog.dismiss();
		else
		{
			networkDIOFilterDialog.setData(getFilter());
						
			if(null!=item)
			{
				if(null!=getFilter().getItemEventFilterEnable() && getFilter().getItemEventFilterEnable().size()>0)
					networkDIOFilterDialog.isLinkedItem(true, item.getId());
				else 
					networkDIOFilterDialog.isLinkedItem(false, null);
			}
			else 
				networkDIOFilterDialog.isLinkedItem(false, null);
				
			networkDIOFilterDialog.show();
		}
		
		sendMessage(UpdateFilter);
		Log.d("look", "eventFilter  11111");
	}

	@Override
	public void timeTrackFilter()
	{
	
	}
	
	/**
	 * Handles clicks on the filter dialog's buttons. Apply writes the dialog's choices into the
	 * Filter and pushes them to the monitor. Any other button copies DataManager's saved values
	 * back into the shown item's event filter array, element by element. Every click then
	 * dismisses the dialog and clears the filter state kept in DataManager, including the open
	 * flag.
	 */
	public class FilterListener2 implements View.OnClickListener
	{	
		@Override
		public void onClick(View view)
		{
			if(view.getId()==R.id.apply)
			{
				Filter temp = getFilter();
				
				if (null != networkDIOFilterDialog && null != temp)
				{
					// With an item shown and a per-item map present, only the per-item event
					// filter is replaced. The device-wide filters stay as they were.
					if (null != item && temp.getItemEventFilterEnable() != null)
					{
						temp.setItemEventFilterEnable(networkDIOFilterDialog.getItemsEventFilter());
						setFilter(temp);
						if (null != getFilter().getItemEventFilterEnable() && getFilter().getItemEventFilterEnable().size() > 0)
							((NetworkDIOMonitor) (monitorF)).setFilter(getFilter()
									.getItemEventFilterEnable().get(item.getId()),getFilter().getItemFilterEnable());
						else
							((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
					}
					else
					{	
						// The device-wide event filter starts from the dialog. When a
						// FragmentFilterDialog is registered under the filter tag, its digital
						// on/off checkboxes override that value and are also saved to DataManager.
						temp.setEventFilterEnable(networkDIOFilterDialog.getEventFilter());							
						if(null!=getActivity())
							if(null!=getActivity().getFragmentManager())
								if(null!=((FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter))))
								{
									FragmentFilterDialog ffd = ((FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter)));
									if (null != (((CheckBox) (ffd.getVcontext().findViewById(R.id.digital_on_check)))))
									{
										boolean[] data =
										{ ((CheckBox) (ffd.getVcontext().findViewById(R.id.digital_on_check))).isChecked(), ((CheckBox) (ffd.getVcontext()
												.findViewById(R.id.digital_off_check))).isChecked() };
										DataManager.getInstance().setExtendedFilterData(data);
										temp.setEventFilterEnable(data);
									}
								}
						temp.setItemFilterEnable(networkDIOFilterDialog.getItemsFilter());
						
						// Prefer the item filter values already stored in the data manager
						if(null!=DataManager.getInstance().getItemsFilterEnable())
						{
							// The merge is keyed by the dialog's items, and a stored DataManager
							// value wins over the dialog's. For example, dialog {A:true, B:false}
							// with stored {B:true} gives {A:true, B:true}. Stored keys that the
							// dialog lacks are dropped.
							HashMap<String, Boolean> tempMap = new HashMap<String, Boolean>();
							for(String key : networkDIOFilterDialog.getItemsFilter().keySet())
							{
								if(DataManager.getInstance().getItemsFilterEnable().containsKey(key))
									tempMap.put(key, DataManager.getInstance().getItemsFilterEnable().get(key));
								else
									tempMap.put(key, networkDIOFilterDialog.getItemsFilter().get(key));
							}
							temp.setItemFilterEnable(tempMap);
						}
						
						setFilter(temp);
						
						// Picks the monitor's filter the same way as setParameter, now from the
						// updated Filter.
						if (null != item)
						{
							if (null != getFilter().getItemEventFilterEnable() && getFilter().getItemEventFilterEnable().size() > 0)
								((NetworkDIOMonitor) (monitorF)).setFilter(getFilter()
										.getItemEventFilterEnable().get(item.getId()),getFilter().getItemFilterEnable());
							else
								((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
						}
						else			
							((NetworkDIOMonitor) (monitorF)).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
					}
				}
			}
			else if(null!=item
					&& null!=DataManager.getInstance().getExtendedItemFilterData() 
					&& null!=getFilter().getItemEventFilterEnable())
			{
				// Restore the item's event filter from the saved data
				for(int i=0;i<getFilter().getItemEventFilterEnable().
						get(item.getId()).length;i++)
					getFilter().getItemEventFilterEnable().
					get(item.getId())[i] = DataManager.getInstance().getExtendedItemFilterData()[i];
			}
			
			// Closes the view-based dialog when it exists, and otherwise the fragment dialog found
			// by tag.
			if(null!=networkDIOFilterDialog)
				networkDIOFilterDialog.dismiss();
			else
			{
				FragmentFilterDialog ffd = ((FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter)));
				if(null!=ffd)
					ffd.dismiss();
			}
				
			// This cleanup runs on every click, so the restore in onCreateView and the reopen in
			// setParameter only act on a dialog that was left open.
			DataManager.getInstance().cleanItemsFilterEnable();
			DataManager.getInstance().setIsFilterOPEN(false);
			DataManager.getInstance().clearnExtendedFilterData();
		}
	}
}
