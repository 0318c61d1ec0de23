/*
 * Shows access-control events for one extended device, or for one item of it, in live or playback
 * mode, as a fragment inside the detail view. initView(Element, Mode) decides whether a whole
 * device or a single item is shown. It then calls initShow, which builds the monitor, the two
 * quick-action panels, the date picker and the access filter dialog. setParameter is called after
 * that and uses those objects, so it fails if initView has not run. Filter flags pass between the
 * filter dialogs, getFilter/setFilter and the DataManager singleton, which also keeps an open
 * filter dialog's checkbox state when the view is recreated. Connection-status callbacks reach the
 * views through MyHandler, and onClick and onItemClick handle toolbar taps and panel choices.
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
import acti.mobile.client.detail.view.DetailView.Mode;
import acti.mobile.client.detail.view.DetailView.ToolSettings;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AccessFilterDialog;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.FragmentFilterDialog;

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
import android.widget.CheckBox;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AccessListModeDetailViewContent extends DetailViewContent {
	/**
	 * Message codes for MyHandler. Success and Disconnect come from onConnectStatusChange, and
	 * UpdateFilter comes from eventFilter.
	 */
	private final int Success = 0;
	private final int Disconnect = 1;
	private final int UpdateFilter = 2;

	/**
	 * Null while the whole extended device is shown. Otherwise it holds the shown item, and
	 * extendedDevice is that item's parent. Set only in initView(Element, Mode).
	 */
	private Item item;
	private ExtendedDevice extendedDevice;

	/**
	 * Both panels get a PanelId ordinal as their id, so onItemClick can tell which panel a choice
	 * came from.
	 */
	private QuickAction timeTrackScalePanel;
	private QuickAction playbackSpeedPanel;
	private DateTimePickerDialog dateTimePickerDialog;
	private AccessFilterDialog accessFilterDialog;
	private SingleDialog singleDialog;
	private MyHandler myHandler;
	private int layoutID;

	/**
	 * Reuses the fragment already registered under instanceName, or adds a new one to container.
	 * For an existing instance, the new layoutId is written into its arguments, and a detach
	 * followed by an attach rebuilds its view so onCreateView inflates that layout.
	 * executePendingTransactions runs the transaction at once, so the fragment's view exists when
	 * this returns. commitAllowingStateLoss avoids the exception a plain commit throws after the
	 * activity state has been saved.
	 */
	public static AccessListModeDetailViewContent newInstance(
			Context context, int layoutId, FragmentManager fm, int container, String instanceName) {
		AccessListModeDetailViewContent newInstance = (AccessListModeDetailViewContent) fm.findFragmentByTag(instanceName);
		FragmentTransaction ft = fm.beginTransaction();
		Bundle args = (newInstance == null) ? new Bundle() : newInstance.getArguments();
		args.putInt("layoutId", layoutId);

		if (newInstance == null) {
			newInstance = new AccessListModeDetailViewContent(layoutId);
			newInstance.setArguments(args);
			ft.add(container, newInstance, instanceName);
		} else {
			// detach is skipped for an already detached fragment, so attach alone brings it back.
			if (!newInstance.isDetached()) {
				ft.detach(newInstance);
			}
			ft.attach(newInstance);
		}

		ft.commitAllowingStateLoss();

		fm.executePendingTransactions();

		return newInstance;
	}

	/**
	 * The framework recreates fragments through this no-argument constructor. In that case the
	 * layout id comes only from the saved arguments that onCreateView reads.
	 */
	public AccessListModeDetailViewContent() {
		myHandler = new MyHandler();
	}

	/**
	 * Only this constructor sets layoutID. Both constructors create myHandler, which sendMessage
	 * needs.
	 */
	public AccessListModeDetailViewContent(int layoutId) {
		layoutID = layoutId;
		myHandler = new MyHandler();
	}

	/**
	 * Inflates the layout named by the "layoutId" argument, not by the layoutID field, so it works
	 * after either constructor. If a filter dialog survived a configuration change, its checkbox
	 * state is copied into DataManager and the dialog is closed, so setParameter can reopen it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		ViewGroup newContentView = (ViewGroup) inflater.inflate(args.getInt("layoutId"), container, false);
		setContent(getActivity(), args.getInt("layoutId"), newContentView);
		singleDialog = new SingleDialog(getActivity());

		// keep the state of a filter dialog that was open before the view was recreated
		if (savedInstanceState != null) {
			// The filter dialog is looked up in the platform FragmentManager under the tag given
			// by the filter string resource, not in the support manager passed to newInstance.
			FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));

			if (mFragmentFilterDialog != null) {
				// Fifteen flags in a fixed checkbox order. FilterListener2 reads the checkboxes in
				// the same order, so indexes must match in both places.
				boolean[] eventFilterEnable = new boolean[15];
				// The checkboxes are read only when the dialog's view holds allowed_check, that
				// is, when it shows the access layout.
				if (mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check) != null) {
					eventFilterEnable[0] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check)).isChecked();
					eventFilterEnable[1] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_check)).isChecked();
					eventFilterEnable[2] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked();
					eventFilterEnable[3] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.unknown_check)).isChecked();

					eventFilterEnable[4] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.expiration_check)).isChecked();
					eventFilterEnable[5] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked();
					eventFilterEnable[6] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.egress_check)).isChecked();
					eventFilterEnable[7] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.duress_check)).isChecked();
					eventFilterEnable[8] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.alarm_check)).isChecked();

					eventFilterEnable[9] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.arm_check)).isChecked();
					eventFilterEnable[10] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.disarm_check)).isChecked();
					eventFilterEnable[11] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked();
					eventFilterEnable[12] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked();

					eventFilterEnable[13] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked();
					eventFilterEnable[14] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked();

					// Stores the flags, then marks the filter as open with type "Access".
					// setParameter sees the open flag and calls eventFilter, and initShow sees the
					// type and calls updateItemFilter.
					DataManager.getInstance().setExtendedFilterData(eventFilterEnable);

					mFragmentFilterDialog.dismiss();
					DataManager.getInstance().setIsFilterOPEN(true);
					DataManager.getInstance().setFilterType("Access");
				}
			}
		}

		return newContentView;
	}

	@Override
	protected void initShow() {
		// Runs the base setup first. Fields used below such as contentView, playbackSpeed and
		// popWindowOutsidView are not declared in this class.
		super.initShow();

		// Each call makes a new monitor over the R.id.monitor view, so all of its listeners are
		// wired again below.
		monitorF = new AccessListModeMonitor(contentView.findViewById(R.id.monitor));

		playbackSpeed.setOnClickListener(this);
		popWindowOutsidView.setOnTouchListener(this);

		monitorF.setConnectStatusChangeListener(this);
		monitorF.setOnHttpGetListener(OnHttpGetListener);
		monitorF.setPlaybackUILockListener(PlaybackUILockListener);
		monitorF.setPlaybackTool(playbackTool);

		timeTrackScalePanel = new QuickAction(context, QuickAction.NORMAL_ICON);
		playbackSpeedPanel = new QuickAction(context, QuickAction.SMALL_ICON);

		dateTimePickerDialog = new DateTimePickerDialog(context);

		// The last argument is true when the whole device is shown and false for a single item.
		// initView sets item before calling this method.
		if (item == null) {
			accessFilterDialog = new AccessFilterDialog(context, new FilterListener2(), true);
		} else {
			accessFilterDialog = new AccessFilterDialog(context, new FilterListener2(), false);
		}

		playbackSpeedPanel.setOnActionItemClickListener(this);
		playbackSpeedPanel.setId(PanelId.PlaybackSpeed.ordinal());
		timeTrackScalePanel.setOnActionItemClickListener(this);
		timeTrackScalePanel.setId(PanelId.TimeTrackScale.ordinal());
		dateTimePickerDialog.setOnDateTimeChangedListener(this);

		int orientation = context.getResources().getConfiguration().orientation;
		// The time-scale panel grows from the right in landscape and from the centre otherwise.
		// The speed panel always grows from the right.
		int animStyle = orientation == Configuration.ORIENTATION_LANDSCAPE ? QuickAction.ANIM_GROW_FROM_RIGHT : QuickAction.ANIM_GROW_FROM_CENTER;
		timeTrackScalePanel.setAnimStyle(animStyle);
		playbackSpeedPanel.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
		FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
		// A filter dialog that survived recreation is matched by loading the device's items and
		// the current filter into the new access dialog.
		if (mFragmentFilterDialog != null) {
			if (accessFilterDialog != null) {
				Filter filter = getFilter();
				if (filter != null) {
					if (item != null) {
						accessFilterDialog.setSubItems(extendedDevice.getItems(), false);
					} else {
						accessFilterDialog.setSubItems(extendedDevice.getItems(), true);
					}
					accessFilterDialog.setData(filter);

					// Linked-item mode is used only for an item whose per-item event filter map is
					// non-empty. The same test appears in eventFilter.
					if (item != null) {
						if (filter.getItemEventFilterEnable() != null && filter.getItemEventFilterEnable().size() > 0) {
							accessFilterDialog.isLinkedItem(true, item.getId());
						} else {
							accessFilterDialog.isLinkedItem(false, null);
						}
					} else {
						accessFilterDialog.isLinkedItem(false, null);
					}
				}

				// keep the event filter setting
				if (DataManager.getInstance().getFilterTyp() != null && DataManager.getInstance().getFilterTyp().equals("Access")) {
					accessFilterDialog.updateItemFilter();
				}
			}
		}
	}

	/**
	 * Picks the element kind first, because initShow reads item to choose the filter dialog mode.
	 * Then it builds the widgets and sets the title and monitor for the mode.
	 */
	@Override
	public void initView(Element element, Mode currentMode) {
		// Any element that is not an ExtendedDevice is cast to Item.
		if (element.getStructType() == Element.StructType.ExtendedDevice) {
			extendedDevice = (ExtendedDevice) element;
			item = null;
		} else {
			item = (Item) element;
			extendedDevice = item.getParent();
		}

		initShow();
		initView(currentMode);
	}

	@Override
	public void initView(Mode currentMode) {
		// Builds the title from ids and names. For example, a non-CMS device with id 5 named Door
		// showing item Reader gives "5 Door Reader". On a CMS the title starts with the source's
		// id and name and uses getDeviceId instead of getId.
		if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS) {
			if (item == null) {
				title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
			} else {
				title.setText(extendedDevice.getId() + " " + extendedDevice.getName()
						+ " " + item.getName());
			}
		} else {
			Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
			if (item == null) {
				title.setText(source.getId() + " " + source.getName() + " "
						+ extendedDevice.getDeviceId() + " "
						+ extendedDevice.getName());
			} else {
				title.setText(source.getId() + " " + source.getName() + " "
						+ extendedDevice.getDeviceId() + " "
						+ extendedDevice.getName()
						+ " " + item.getName());
			}
		}

		JUtil.setTextEllipsizeToEnd(title);

		// The monitor gets the item when there is one, otherwise the device. The last flag is
		// false only in Live mode.
		if (currentMode == Mode.Live) {
			if (item == null) {
				monitorF.initView(extendedDevice, null, false);
			} else {
				monitorF.initView(item, null, false);
			}
		} else {
			if (item == null) {
				monitorF.initView(extendedDevice, null, true);
			} else {
				monitorF.initView(item, null, true);
			}
		}
	}

	/**
	 * Stores the mode first, because MyHandler checks currentMode when status messages arrive. The
	 * stream is resumed only if the device grants the permission for that mode; otherwise nothing
	 * is shown.
	 */
	@Override
	public void resumeShow(Mode currentMode, long playbackTime, Stream preStream, Stream preSubStream, Transfer transfer) {
		this.currentMode = currentMode;
		if (currentMode == Mode.Live && extendedDevice.getExtendedDevicePermission().Live) {
			monitorF.resumeShow(null, preStream);
		} else if (currentMode == Mode.Playback && extendedDevice.getExtendedDevicePermission().Playback) {
			monitorF.resumePlayback(playbackTime, preStream, null);
		}
	}

	/**
	 * Like resumeShow, but starts fresh. Playback starts at playbackTime from
	 * PlaybackSource.Origin, and only with playback permission.
	 */
	@Override
	public void startShow(Mode currentMode, long playbackTime) {
		this.currentMode = currentMode;
		if (currentMode == Mode.Live && extendedDevice.getExtendedDevicePermission().Live) {
			monitorF.startShow(null);
		} else if (currentMode == Mode.Playback && extendedDevice.getExtendedDevicePermission().Playback) {
			monitorF.startPlayback(playbackTime, null, PlaybackSource.Origin);
		}
	}

	/**
	 * Any mode other than Live is treated as playback. Open pop-ups are closed so none stay on
	 * screen after the stream stops.
	 */
	@Override
	public void stop(Mode currentMode) {
		if (currentMode == Mode.Live) {
			monitorF.stop();
		} else {
			monitorF.stopPlayback();
		}
		
		closePopWindow(ButtonType.None);
	}

	/**
	 * Only the monitor's stream is carried in the returned settings.
	 */
	@Override
	public ToolSettings getToolSettings() {
		ToolSettings settings = new ToolSettings();
		settings.stream = monitorF.getStream();
		return settings;
	}

	/**
	 * Same Live versus playback split as stop, and it also closes the pop-ups.
	 */
	@Override
	public void pause(Mode currentMode) {
		if (currentMode == Mode.Live) {
			monitorF.pause();
		} else {
			monitorF.pausePlayback();
		}

		closePopWindow(ButtonType.None);
	}

	/**
	 * Rebuilds the toolbar for the mode. Every tool is hidden first, and only the tools that the
	 * mode and permissions allow are shown again. The monitor's event filter is set from
	 * getFilter.
	 */
	@Override
	public void setParameter(ToolSettings parameter, Mode currentMode, String streamQuality) {
		// The panels are refilled further down on every call, so clearing them first keeps items
		// from piling up.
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

		// In Live mode, the item selector appears only for a whole device that has items and live
		// permission.
		if (currentMode == Mode.Live) {
			if (item == null) {
				if (extendedDevice.getItems().size() > 0 && extendedDevice.getExtendedDevicePermission().Live) {
					subItem.setVisibility(View.VISIBLE);
					subItem.setOnClickListener(this);
				}
			}
			// A whole device uses the device-wide event flags plus the per-item map. An item uses
			// its own entry in the per-item event map when that map is non-empty, and otherwise
			// the device-wide flags with no item map.
			if (item == null) {
				((AccessListModeMonitor) monitorF).setFilter(getFilter().getEventFilterEnable(),
						getFilter().getItemFilterEnable());

				accessFilterDialog.setSubItems(extendedDevice.getItems(), true);
			} else {
				if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
					((AccessListModeMonitor) monitorF).setFilter(
							getFilter().getItemEventFilterEnable().get(item.getId()),
							null);
				} else {
					((AccessListModeMonitor) monitorF).setFilter(
							getFilter().getEventFilterEnable(),
							null);
				}
				accessFilterDialog.setSubItems(extendedDevice.getItems(), false);
			}
		} else {
			// Without playback permission, all tools stay hidden.
			if (extendedDevice.getExtendedDevicePermission().Playback) {
				if (item == null) {
					if (extendedDevice.getItems().size() > 0) {
						subItem.setVisibility(View.VISIBLE);
						subItem.setOnClickListener(this);
					}
				}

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

				// Durations in milliseconds, for example 300000 / 60000 = 5 minutes and 14400000 =
				// 4 hours. Index i matches the same index in timeTrack and processTimeTrack.
				long[] play_length = {300000, 600000, 1800000, 3600000, 7200000, 14400000};

				// Five speed icons, 0.5x to 8x in order. They match the playbackSpeedIDs strings
				// in onItemClick.
				int[] speed = {
						R.drawable.speed_x1_2_enable_2x,
						R.drawable.speed_x1_enable_2x,
						R.drawable.speed_x2_enable_2x,
						R.drawable.speed_x4_enable_2x,
						R.drawable.speed_x8_enable_2x,
				};

				int[] processSpeed = {
						R.drawable.speed_x1_2_focus_2x,
						R.drawable.speed_x1_focus_2x,
						R.drawable.speed_x2_focus_2x,
						R.drawable.speed_x4_focus_2x,
						R.drawable.speed_x8_focus_2x,
				};

				int[] timeTrack = {
						R.drawable.duration_icon_05min_enable_2x,
						R.drawable.duration_icon_10min_enable_2x,
						R.drawable.duration_icon_30min_enable_2x,
						R.drawable.duration_icon_01hour_enable_2x,
						R.drawable.duration_icon_02hour_enable_2x,
						R.drawable.duration_icon_04hour_enable_2x,
				};

				int[] processTimeTrack = {
						R.drawable.duration_icon_05min_focus_2x,
						R.drawable.duration_icon_10min_focus_2x,
						R.drawable.duration_icon_30min_focus_2x,
						R.drawable.duration_icon_01hour_focus_2x,
						R.drawable.duration_icon_02hour_focus__2x,
						R.drawable.duration_icon_04hour_focus_2x,
				};

				ActionItem timetrack;
				// One loop fills both panels: six duration items, and for i below 5 also the five
				// speed items.
				for (int i = 0; i < play_length.length; i++) {
					// The stored duration index gets the focus icon and sets the time span shown
					// by the playback tool.
					if (i == playbackParameter.getDurationIndex()) {
						playbackTool.setScreenTime(play_length[i]);
						timetrack = new ActionItem(i, processTimeTrack[i], R.drawable.icon_bg_2x);
					} else {
						timetrack = new ActionItem(i, timeTrack[i], R.drawable.icon_bg_2x);
					}
					
					timeTrackScalePanel.addActionItem(timetrack);
					
					if (i < 5) {
						ActionItem alarmSpeed;
						// playRateIndex is stored one above the speed index, as onItemClick writes
						// pos + 1, and 0 means unset. When it is 0, x1 (index 1) is shown as
						// selected and 2 is stored. For example, a stored 4 highlights index 3,
						// x4.
						if (playbackParameter.getPlayRateIndex() == 0 && i == 1) {	// default to speed x1
							playbackParameter.setPlayRateIndex(2);
							playbackSpeed.setImageResource(speed[i]);
							alarmSpeed = new ActionItem(i, processSpeed[i]);
						} else if (playbackParameter.getPlayRateIndex() > 0 && i == playbackParameter.getPlayRateIndex() - 1) {
							playbackSpeed.setImageResource(speed[i]);
							alarmSpeed = new ActionItem(i, processSpeed[i]);
						} else {
							alarmSpeed = new ActionItem(i, speed[i]);
						}
						// The last speed item, x8, gets a different background from the other
						// four.
						if (i == 4) {
							alarmSpeed.setBackground(R.drawable.speed_menu_bg_2);
						} else {
							alarmSpeed.setBackground(R.drawable.speed_menu_bg_1);
						}
						playbackSpeedPanel.addActionItem(alarmSpeed);
					}
				}

				// The monitor listens for time-tracker changes so it can follow the playback
				// position.
				playbackTool.setOnTimetrackerChangedListener(monitorF);

				if (item == null) {
					playbackTool.setParameter(extendedDevice,
							DisplayMode.Event);
					((AccessListModeMonitor) monitorF).setFilter(
							getFilter().getEventFilterEnable(),
							getFilter().getItemFilterEnable());

					accessFilterDialog.setSubItems(extendedDevice.getItems(), true);
				} else {
					playbackTool.setParameter(item, DisplayMode.Event);
					if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
						((AccessListModeMonitor) monitorF).setFilter(
								getFilter().getItemEventFilterEnable().get(item.getId()),
								null);
					} else {
						((AccessListModeMonitor) monitorF).setFilter(
								getFilter().getEventFilterEnable(),
								null);
					}
					accessFilterDialog.setSubItems(extendedDevice.getItems(), false);
				}
			}
		}
		// When the filter was open before recreation, the flag is cleared first so eventFilter
		// reopens the dialog only once. Otherwise DataManager's per-item filter data is cleared.
		if (DataManager.getInstance().getIsFilterOPEN()) {
			DataManager.getInstance().setIsFilterOPEN(false);
			eventFilter();
		} else {
			// clean ItemsFilterEnable
			DataManager.getInstance().cleanItemsFilterEnable();
		}
	}

	/**
	 * Dismisses whichever panels and dialogs are showing.
	 */
	@Override
	public void closePopWindow(ButtonType buttonType) {
		if (timeTrackScalePanel.isShow()) {
			timeTrackScalePanel.dismiss();
		}
		if (playbackSpeedPanel.isShow()) {
			playbackSpeedPanel.dismiss();
		}
		if (dateTimePickerDialog.isShowing()) {
			dateTimePickerDialog.dismiss();
		}
		if (accessFilterDialog.isShow()) {
		}
		
		// mGlobalMenuList is not declared in this class; it is closed with the others.
		if (mGlobalMenuList.isShow()) {
			mGlobalMenuList.dismiss();
		}
	}

	/**
	 * No tap is handled while the playback UI is locked.
	 */
	@Override
	public void onClick(View v) {
		if (!PlaybackUILockListener.getLockUIStatus()) {
			final int viewID = v.getId();
			mGlobalMenuList.dismiss();
			// Item names are listed in getItems order, so the chosen index maps directly back to
			// that item.
			if (viewID == R.id.subitem) {
				closePopWindow(ButtonType.LinledDevice);
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < extendedDevice.getItems().size(); i++) {
					list.add(extendedDevice.getItems().get(i).getName());
				}

				singleDialog.showListDialog(R.string.choose_device,
						list.toArray(new String[] {}),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Starts SubItemDetailView for the chosen item with the device
								// ids. It copies navigation extras from the hosting activity's
								// intent ("Current Page" becomes "ChildIndex") and passes the
								// current mode's ordinal as "Mode Index", with request code 3.
								if (which >= 0 && which < extendedDevice.getItems().size()) {
									Intent intent = new Intent(context, SubItemDetailView.class);
									intent.putExtra("Extended Device id", extendedDevice.getId());
									intent.putExtra("Extended Device src", extendedDevice.getSourceId());
									intent.putExtra("Extended Device id in src", extendedDevice.getDeviceId());
									intent.putExtra("Item id", extendedDevice.getItems().get(which).getId());
									intent.putExtra("addViewSelect", ((Activity) context).getIntent().getIntExtra("addViewSelect", 0));
									intent.putExtra("SourceId", ((Activity) context).getIntent().getStringExtra("SourceId"));
									intent.putExtra("ViewId", ((Activity) context).getIntent().getStringExtra("ViewId"));
									intent.putExtra("ChildIndex", ((Activity) context).getIntent().getIntExtra("Current Page", 0));
									intent.putExtra("ListIndex", listIndex);
									intent.putExtra("GoogleMapViewIndex", ((Activity) context).getIntent().getIntExtra("GoogleMapViewIndex", 0));
									intent.putExtra("GoogleMapViewId", ((Activity) context).getIntent().getStringExtra("GoogleMapViewId"));
									intent.putExtra("GoogleMapOnViewDeviceKey", ((Activity) context).getIntent().getStringExtra("GoogleMapOnViewDeviceKey"));
									intent.putExtra("evenetTime", playbackTool.getCurrentTime());
									if (currentMode == Mode.Live) {
										intent.putExtra("Mode Index", Mode.Live.ordinal());
									} else {
										intent.putExtra("Mode Index", Mode.Playback.ordinal());
									}
									((Activity) context).startActivityForResult(intent, 3);
								}
							}
						});
			} else if (viewID == R.id.time_track_scale) {
				// The shown state is read before closePopWindow dismisses everything, so a tap on
				// an open panel only closes it. For example, open panel: show is true, it is
				// dismissed and not shown again.
				boolean show = timeTrackScalePanel.isShow();
				closePopWindow(ButtonType.TimeTrackScale);
				if (!show) {
					timeTrackScalePanel.show(v);
				}
			} else if (viewID == R.id.playback_speed) {
				boolean show = playbackSpeedPanel.isShow();
				closePopWindow(ButtonType.None);
				if (!show) {
					playbackSpeedPanel.show(v);
				}
			} else if (viewID == R.id.date_time_picker) {
				// The same toggle for the date picker. When it opens, it starts at the playback
				// tool's current time.
				boolean show = dateTimePickerDialog.isShowing();
				closePopWindow(ButtonType.DateTimePicker);
				if (show) {
					dateTimePickerDialog.dismiss();
				} else {
					dateTimePickerDialog.show(playbackTool.getCurrentTime());
				}
			} else if (viewID == R.id.to_current_time) {
				// jump to 15 seconds before the current time
				closePopWindow(ButtonType.GoToCurrentTime);
				playbackTool.setCurrentTime(System.currentTimeMillis() - 15 * 1000);
			}
		}
	}

	@Override
	public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus status) {
		// Statuses other than Success and Disconnection are ignored.
		if (status == OnConnectStatusChangeListener.ConnectStatus.Success) {
			sendMessage(Success);
		} else if (status == OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
			sendMessage(Disconnect);
		}
	}

	/**
	 * Goes through MyHandler, which is built in the constructor. With no looper argument, a
	 * Handler is bound to the looper of the thread that created it, so handleMessage runs there
	 * and not on the thread that reported the status.
	 */
	private void sendMessage(int status) {
		Message msg = new Message();
		msg.what = status;
		myHandler.sendMessage(msg);
	}

	@Override
	public void onStartScroll() {
		closePopWindow(ButtonType.StartScroll);
	}

	/**
	 * Returns false, so the touch still goes through after the pop-ups are closed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		closePopWindow(ButtonType.None);
		return false;
	}

	/**
	 * Toggles the access filter dialog. On opening, it loads the current filter, picks linked-item
	 * mode with the same test as initShow, shows the dialog, and posts UpdateFilter so update()
	 * runs on a later handler turn.
	 */
	@Override
	public void eventFilter() {
		closePopWindow(ButtonType.Filter);

		if (accessFilterDialog.isShow()) {
			accessFilterDialog.dismiss();
		} else {
			Filter mFilter = getFilter();
			accessFilterDialog.setData(mFilter);

			if (item != null) {
				if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
					accessFilterDialog.isLinkedItem(true, item.getId());
				} else {
					accessFilterDialog.isLinkedItem(false, null);
				}
			} else {
				accessFilterDialog.isLinkedItem(false, null);
			}

			accessFilterDialog.show();
			sendMessage(UpdateFilter);
		}
	}

	@Override
	public void timeTrackFilter() {
	}

	/**
	 * Handles the Apply and Back buttons of the access filter dialog. Every path, including ids
	 * other than these two, ends by clearing DataManager's extended filter data, calling setFilter
	 * and closing the dialog.
	 */
	public class FilterListener2 implements android.view.View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.apply) {
				Filter mFilter = getFilter();
				if (accessFilterDialog != null && mFilter != null) {

					// The per-item path is taken only for an item whose filter already has a
					// per-item event map. The dialog's per-item flags replace that map.
					if (item != null && mFilter.getItemEventFilterEnable() != null) {
						mFilter.setItemEventFilterEnable(accessFilterDialog.getItemsEventFilter());
						setFilter(mFilter);

						if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
							((AccessListModeMonitor) monitorF).setFilter(
									getFilter().getItemEventFilterEnable().get(item.getId()),
									null);
						} else {
							((AccessListModeMonitor) monitorF).setFilter(
									getFilter().getEventFilterEnable(),
									getFilter().getItemFilterEnable());
						}
					} else {
						// Device-wide path: the dialog's event flags and item map go into the
						// filter, and the monitor is updated further down.
						mFilter.setEventFilterEnable(accessFilterDialog.getEventFilter());
						mFilter.setItemFilterEnable(accessFilterDialog.getItemsFilter());

						// keep the item filter settings already stored in DataManager
						if (DataManager.getInstance().getItemsFilterEnable() != null) {

							HashMap itemsEventFilter = new HashMap();
							Iterator it = accessFilterDialog.getItemsFilter().keySet().iterator();
							while (it.hasNext()) {
								String key = (String) it.next();
								if (DataManager.getInstance().getItemsFilterEnable().containsKey(key)) {
									itemsEventFilter.put(key, DataManager.getInstance().getItemsFilterEnable().get(key));
								} else {
									itemsEventFilter.put(key, accessFilterDialog.getItemsFilter().get(key));
								}
							}

							mFilter.setItemFilterEnable(itemsEventFilter);
						}

						if (getActivity() != null && getActivity().getFragmentManager() != null) {
							FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
							// A surviving fragment dialog's 15 checkboxes override the event flags
							// just taken from the access dialog, in the same index order as
							// onCreateView.
							if (mFragmentFilterDialog != null) {
								boolean[] eventFilterEnable = new boolean[15];
								eventFilterEnable[0] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check)).isChecked();
								eventFilterEnable[1] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_check)).isChecked();
								eventFilterEnable[2] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked();
								eventFilterEnable[3] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.unknown_check)).isChecked();

								eventFilterEnable[4] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.expiration_check)).isChecked();
								eventFilterEnable[5] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked();
								eventFilterEnable[6] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.egress_check)).isChecked();
								eventFilterEnable[7] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.duress_check)).isChecked();
								eventFilterEnable[8] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.alarm_check)).isChecked();

								eventFilterEnable[9] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.arm_check)).isChecked();
								eventFilterEnable[10] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.disarm_check)).isChecked();
								eventFilterEnable[11] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked();
								eventFilterEnable[12] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked();
								eventFilterEnable[13] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked();
								eventFilterEnable[14] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked();

								DataManager.getInstance().setExtendedFilterData(eventFilterEnable);
								mFragmentFilterDialog.dismiss();
								mFilter.setEventFilterEnable(eventFilterEnable);

							}
						}

						// For an item, its own entry in the per-item event map is used when that
						// map is non-empty, always together with the item map.
						if (item != null) {
							if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
								((AccessListModeMonitor) monitorF).setFilter(
										getFilter().getItemEventFilterEnable().get(item.getId()),
										getFilter().getItemFilterEnable());
							} else {
								((AccessListModeMonitor) monitorF).setFilter(
										getFilter().getEventFilterEnable(),
										getFilter().getItemFilterEnable());
							}
						} else {
							((AccessListModeMonitor) monitorF).setFilter(
									getFilter().getEventFilterEnable(),
									getFilter().getItemFilterEnable());
						}
					}
				} else {
					// Reached when the access dialog or the filter is null. Then only a fragment
					// dialog's checkbox flags are saved to DataManager.
					FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
					if (mFragmentFilterDialog != null) {
						boolean[] eventFilterEnable = new boolean[15];
						eventFilterEnable[0] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check)).isChecked();
						eventFilterEnable[1] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_check)).isChecked();
						eventFilterEnable[2] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked();
						eventFilterEnable[3] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.unknown_check)).isChecked();

						eventFilterEnable[4] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.expiration_check)).isChecked();
						eventFilterEnable[5] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked();
						eventFilterEnable[6] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.egress_check)).isChecked();
						eventFilterEnable[7] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.duress_check)).isChecked();
						eventFilterEnable[8] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.alarm_check)).isChecked();

						eventFilterEnable[9] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.arm_check)).isChecked();
						eventFilterEnable[10] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.disarm_check)).isChecked();
						eventFilterEnable[11] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked();
						eventFilterEnable[12] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked();
						eventFilterEnable[13] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked();
						eventFilterEnable[14] = ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked();

						DataManager.getInstance().setExtendedFilterData(eventFilterEnable);
						mFragmentFilterDialog.dismiss();
					}
				}
			} else if (view.getId() == R.id.back) {
				// restore the item event filter saved before editing
				if (item != null) {
					// Back restores the item's saved flags by writing DataManager's copy element
					// by element into the array already stored in the per-item map, so that array
					// is changed in place.
					if (DataManager.getInstance().getExtendedItemFilterData() != null) {
						if (getFilter().getItemEventFilterEnable().containsKey(item.getId())) {
							for (int i = 0; i < getFilter().getItemEventFilterEnable().get(item.getId()).length; i++) {
								getFilter().getItemEventFilterEnable().get(item.getId())[i] = DataManager.getInstance().getExtendedItemFilterData()[i];
							}
						}
					}
				}
				// clean ItemsFilterEnable
				DataManager.getInstance().cleanItemsFilterEnable();
			}

			DataManager.getInstance().clearnExtendedFilterData();

			// Passes filter, a field not declared in this class, to setFilter.
			setFilter(filter);
			if (accessFilterDialog != null) {
				accessFilterDialog.dismiss();
			} else {
				FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
				if (mFragmentFilterDialog != null) {
					mFragmentFilterDialog.dismiss();
				}
			}
		}
	}

	/**
	 * The ordinals serve as the panels' ids. Both the setting in initShow and the check in
	 * onItemClick go through this enum, so they stay in step.
	 */
	private enum PanelId {
		PlaybackSpeed, TimeTrackScale
	}

	/**
	 * Handles a choice in either panel, told apart by the panel id.
	 */
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if (source.getId() == PanelId.TimeTrackScale.ordinal()) {
			// Choosing the current duration again does nothing. Otherwise the icons are refocused
			// and the index and time span updated; for example, pos 3 gives 3600000 ms, one hour.
			if (playbackParameter.getDurationIndex() != pos) {
				int[] timeTrack = {
						R.drawable.duration_icon_05min_enable_2x,
						R.drawable.duration_icon_10min_enable_2x,
						R.drawable.duration_icon_30min_enable_2x,
						R.drawable.duration_icon_01hour_enable_2x,
						R.drawable.duration_icon_02hour_enable_2x,
						R.drawable.duration_icon_04hour_enable_2x};
				int[] processTimeTrack = {
						R.drawable.duration_icon_05min_focus_2x,
						R.drawable.duration_icon_10min_focus_2x,
						R.drawable.duration_icon_30min_focus_2x,
						R.drawable.duration_icon_01hour_focus_2x,
						R.drawable.duration_icon_02hour_focus__2x,
						R.drawable.duration_icon_04hour_focus_2x};
				long[] play_length = {300000, 600000, 1800000, 3600000, 7200000, 14400000};
				for (int i = 0; i < play_length.length; i++) {
					if (i == pos) {
						timeTrackScalePanel.setActionItemIcon(i, processTimeTrack[i]);
						playbackParameter.setDurationIndex(i);
						playbackTool.setScreenTime(play_length[i]);
					} else {
						timeTrackScalePanel.setActionItemIcon(i, timeTrack[i]);
					}
				}
			}
		} else if (source.getId() == PanelId.PlaybackSpeed.ordinal()) {
			// Speed choices are ignored while the playback UI is locked. pos 0 to 4 maps to "0.5"
			// to "8.0", sent as forward play, and pos is kept in the button's tag.
			if (!PlaybackUILockListener.getLockUIStatus()) {
				int[] mPlaybackSpeedIDs = {
						R.drawable.speed_x1_2_enable_2x,
						R.drawable.speed_x1_enable_2x,
						R.drawable.speed_x2_enable_2x,
						R.drawable.speed_x4_enable_2x,
						R.drawable.speed_x8_enable_2x,
				};

				int[] mProcessPlaybackSpeedIDs = {
						R.drawable.speed_x1_2_focus_2x,
						R.drawable.speed_x1_focus_2x,
						R.drawable.speed_x2_focus_2x,
						R.drawable.speed_x4_focus_2x,
						R.drawable.speed_x8_focus_2x,
				};

				String[] playbackSpeedIDs = {"0.5", "1.0", "2.0", "4.0", "8.0"};

				for (int i = 0; i < 5; i++) {
					if (i == pos) {
						playbackSpeedPanel.setActionItemIcon(i, mProcessPlaybackSpeedIDs[i]);
						playbackSpeed.setImageResource(mPlaybackSpeedIDs[i]);
						playbackTool.setPlayMode("Forward", playbackSpeedIDs[i]);
						playbackSpeed.setTag(pos);
					} else {
						playbackSpeedPanel.setActionItemIcon(i, mPlaybackSpeedIDs[i]);
					}
				}

				// Stored as pos + 1, so 0 stays free to mean unset in setParameter. For example,
				// pos 2 plays at "2.0" and stores 3.
				playbackParameter.setPlayRateIndex(pos + 1);
			}
		}
	}

	/**
	 * Applies status and filter messages to the views on the handler's thread.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Success:
				// The speed button is shown on connect and hidden on disconnect only in playback
				// mode, and its panel is dismissed on disconnect.
				if (currentMode == Mode.Playback) {
					playbackSpeed.setVisibility(View.VISIBLE);
				}
				break;

			case Disconnect:
				if (currentMode == Mode.Playback) {
					playbackSpeed.setVisibility(View.GONE);
					playbackSpeedPanel.dismiss();
				}
				break;

			case UpdateFilter:
				if (accessFilterDialog != null) {
					accessFilterDialog.update();
				}
				break;
			}
		}
	}

	/**
	 * Dialog-button version of the Apply logic. It has no DataManager merge and reads no fragment
	 * checkboxes, and it calls setFilter on both paths before updating the monitor.
	 */
	public class FilterListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Filter mFilter = getFilter();
			if (item != null && mFilter.getItemEventFilterEnable() != null) {
				mFilter.setItemEventFilterEnable(accessFilterDialog.getItemsEventFilter());
				setFilter(mFilter);

				if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
					((AccessListModeMonitor) monitorF).setFilter(
							getFilter().getItemEventFilterEnable().get(item.getId()),
							getFilter().getItemFilterEnable());
				} else {
					((AccessListModeMonitor) monitorF).setFilter(
							getFilter().getEventFilterEnable(),
							getFilter().getItemFilterEnable());
				}
			} else {
				mFilter.setEventFilterEnable(accessFilterDialog.getEventFilter());
				mFilter.setItemFilterEnable(accessFilterDialog.getItemsFilter());
				setFilter(mFilter);

				if (item != null) {
					if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
						((AccessListModeMonitor) monitorF).setFilter(
								getFilter().getItemEventFilterEnable().get(item.getId()),
								getFilter().getItemFilterEnable());
					} else {
						((AccessListModeMonitor) monitorF).setFilter(
								getFilter().getEventFilterEnable(),
								getFilter().getItemFilterEnable());
					}
				} else {
					((AccessListModeMonitor) monitorF).setFilter(
							getFilter().getEventFilterEnable(),
							getFilter().getItemFilterEnable());
				}
			}
		}
	}

	/**
	 * Holds an item's id and name, a camera id and a list-to-view flag, which defaults to false.
	 */
	private class LinkedDeviceInfo {
		public String itemId;
		public String itemName;
		public String cameraId;
		public boolean listToView = false;
	}
}
