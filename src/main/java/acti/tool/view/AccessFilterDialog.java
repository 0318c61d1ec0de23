/*
 * Provides the access-event filter dialog, which shows fifteen event-type rows as checkboxes and
 * mirrors each toggle into a boolean array of the same order. The second constructor calls
 * initView only when a fragment tagged with the filter string already exists; the first never
 * calls it. Each row frame, plus two select-or-clear buttons, routes taps to onClick, which flips
 * a checkbox and writes its state by index. isLinkedItem must run before any click or refresh,
 * because it chooses the array (per-item, global or handed over by DataManager) that onClick and
 * updateFilter read and write.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Relies on the superclass for the shared state used here (filterDialog, itemList, the item maps,
 * isShowItem) and for being a View.OnClickListener, since initView registers this object on every
 * row and button.
 */
public class AccessFilterDialog extends FilterDialog_new {
	
	//Event Filter
	private CheckBox access_allowed, access_denied, access_not_found_check, access_unknown, expiration_check
	, denied_time_zone_check, egress_check, duress_check, alarm_check, arm_check
	, disarm_check, interface_network_loss, interface_network_recovery, network_loss, network_recovery;
	/**
	 * Each frame is the tappable row around the checkbox of the same name, and its view id is what
	 * onClick matches.
	 */
	private RelativeLayout access_allowed_frame, access_denied_frame, access_not_found_frame, access_unknown_frame, expiration_frame
	, denied_time_zone_frame, egress_frame, duress_frame, alarm_frame, arm_frame
	, disarm_frame, interface_network_loss_frame, interface_network_recovery_frame, network_loss_frame, network_recovery_frame;
	/**
	 * Holds one flag per event row, at indexes 0 to 14 in the order used by onClick and
	 * updateFilter, which differs from the lookup order in initView. Because it is assigned by
	 * reference in isLinkedItem, toggles write straight into whichever array it was pointed at.
	 */
	private boolean[] mIsEventFilterEnable;
	/**
	 * Toggles every event flag at once; its sibling does the same for the item map.
	 */
	private Button selectOrClear;
	private Button selectOrClear_Sub;
			
	/**
	 * Configures the dialog by string resource id without binding any views here, so the checkbox
	 * fields stay null until initView is called by other code.
	 */
	public AccessFilterDialog(Context context, DialogInterface.OnClickListener onClickListener_OK) {
		super(context, onClickListener_OK);
		filterDialog.setParameters(R.string.filter, R.layout.access_filter_dialog, onClickListener_OK, null, true, true);
	}
	
	/**
	 * The context must be an Activity, because it is cast to reach the fragment manager.
	 */
	public AccessFilterDialog(Context context, View.OnClickListener onClickListener_OK, boolean isBadgeNumberEnable) {
		super(context, onClickListener_OK);
		filterDialog.setParameters(context.getResources().getString(R.string.filter), R.layout.access_filter_dialog, onClickListener_OK, isBadgeNumberEnable);
		FragmentFilterDialog fragmentFilterDialog = (FragmentFilterDialog) ((Activity) context)
          .getFragmentManager().findFragmentByTag(context.getResources().getString(R.string.filter));
		// If no fragment carries the filter tag, the layout views are not yet available to look
		// up, so the constructor returns with every view field still null.
		if (fragmentFilterDialog == null) {
			return;
		}
		initView();
	}
	
	@Override
	protected void initView() {
		View view = filterDialog.getV();
		
		access_allowed = (CheckBox) view.findViewById(R.id.allowed_check);
		access_denied = (CheckBox) view.findViewById(R.id.denied_check);
		access_not_found_check = (CheckBox) view.findViewById(R.id.not_forund_check);
		access_unknown = (CheckBox) view.findViewById(R.id.unknown_check);
		expiration_check = (CheckBox) view.findViewById(R.id.expiration_check);
		denied_time_zone_check = (CheckBox) view.findViewById(R.id.denied_time_zone_check);
		egress_check = (CheckBox) view.findViewById(R.id.egress_check);
		duress_check = (CheckBox) view.findViewById(R.id.duress_check);
		alarm_check = (CheckBox) view.findViewById(R.id.alarm_check);
		arm_check = (CheckBox) view.findViewById(R.id.arm_check);
		disarm_check = (CheckBox) view.findViewById(R.id.disarm_check);
		interface_network_loss = (CheckBox) view.findViewById(R.id.interface_network_loss_check);
		interface_network_recovery = (CheckBox) view.findViewById(R.id.interface_network_recovery_check);
		network_loss = (CheckBox) view.findViewById(R.id.network_loss_check);
		network_recovery = (CheckBox) view.findViewById(R.id.network_recovery_check);
		itemList  = (LinearLayout) view.findViewById(R.id.item_list);
		itemText = (TextView) view.findViewById(R.id.item_text);
		
		access_allowed_frame = (RelativeLayout) view.findViewById(R.id.allowed_frame);
		access_denied_frame = (RelativeLayout) view.findViewById(R.id.denied_frame);
		access_not_found_frame = (RelativeLayout) view.findViewById(R.id.not_found_frame);
		expiration_frame = (RelativeLayout) view.findViewById(R.id.expiration_frame);
		denied_time_zone_frame = (RelativeLayout) view.findViewById(R.id.denied_time_zone_frame);
		access_unknown_frame = (RelativeLayout) view.findViewById(R.id.unknown_frame);
		egress_frame = (RelativeLayout) view.findViewById(R.id.egress_frame);
		duress_frame = (RelativeLayout) view.findViewById(R.id.duress_frame);
		alarm_frame = (RelativeLayout) view.findViewById(R.id.alarm_frame);
		arm_frame = (RelativeLayout) view.findViewById(R.id.arm_frame);
		disarm_frame = (RelativeLayout) view.findViewById(R.id.disarm_frame);
		interface_network_loss_frame = (RelativeLayout) view.findViewById(R.id.interface_network_loss_frame);
		interface_network_recovery_frame = (RelativeLayout) view.findViewById(R.id.interface_network_recovery_frame);
		network_loss_frame = (RelativeLayout) view.findViewById(R.id.network_loss_frame);
		network_recovery_frame = (RelativeLayout) view.findViewById(R.id.network_recovery_frame);

		//Main Filter
		if (access_allowed != null) {
			// The checkboxes ignore taps, so a tap anywhere on a row reaches the frame's listener
			// and state changes only through onClick, keeping the box and the array in step.
			access_allowed.setClickable(false);
			access_denied.setClickable(false);
			access_not_found_check.setClickable(false);
			expiration_check.setClickable(false);
			denied_time_zone_check.setClickable(false);
			access_unknown.setClickable(false);
			egress_check.setClickable(false);
			duress_check.setClickable(false);
			alarm_check.setClickable(false);
			arm_check.setClickable(false);
			disarm_check.setClickable(false);
			interface_network_loss.setClickable(false);
			interface_network_recovery.setClickable(false);
			network_loss.setClickable(false);	
			network_recovery.setClickable(false);
				
			selectOrClear = (Button) view.findViewById(R.id.select_or_clear);
			selectOrClear_Sub = (Button) view.findViewById(R.id.select_or_clear_sub);
			selectOrClear.setOnClickListener(this);
			selectOrClear_Sub.setOnClickListener(this);
			
			access_allowed_frame.setOnClickListener(this);
			access_denied_frame.setOnClickListener(this);
			access_not_found_frame.setOnClickListener(this);
			expiration_frame.setOnClickListener(this);
			denied_time_zone_frame.setOnClickListener(this);
			access_unknown_frame.setOnClickListener(this);
			egress_frame.setOnClickListener(this);
			duress_frame.setOnClickListener(this);
			alarm_frame.setOnClickListener(this);
			arm_frame.setOnClickListener(this);
			disarm_frame.setOnClickListener(this);
			interface_network_loss_frame.setOnClickListener(this);
			interface_network_recovery_frame.setOnClickListener(this);
			network_loss_frame.setOnClickListener(this);	
			network_recovery_frame.setOnClickListener(this);	
			
			itemCheckedChangedListener = new ItemCheckedChangedListener();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each row branch flips its checkbox and then stores the box's new state, so the array
		// always ends equal to what is shown.
		if (v.getId() == R.id.allowed_frame) {
			access_allowed.setChecked(!access_allowed.isChecked());
			mIsEventFilterEnable[0] = access_allowed.isChecked();
		} else if (v.getId() == R.id.denied_frame) {
			access_denied.setChecked(!access_denied.isChecked());
			mIsEventFilterEnable[1] = access_denied.isChecked();
		} else if (v.getId() == R.id.not_found_frame) {
			access_not_found_check.setChecked(!access_not_found_check.isChecked());
			mIsEventFilterEnable[2] = access_not_found_check.isChecked();
		} else if (v.getId() == R.id.unknown_frame) {
			access_unknown.setChecked(!access_unknown.isChecked());
			mIsEventFilterEnable[3] = access_unknown.isChecked();
		} else if (v.getId() == R.id.expiration_frame) {
			expiration_check.setChecked(!expiration_check.isChecked());
			mIsEventFilterEnable[4] = expiration_check.isChecked();
		} else if (v.getId() == R.id.denied_time_zone_frame) {
			denied_time_zone_check.setChecked(!denied_time_zone_check.isChecked());
			mIsEventFilterEnable[5] = denied_time_zone_check.isChecked();
		} else if (v.getId() == R.id.egress_frame) {
			egress_check.setChecked(!egress_check.isChecked());
			mIsEventFilterEnable[6] = egress_check.isChecked();
		} else if (v.getId() == R.id.duress_frame) {
			duress_check.setChecked(!duress_check.isChecked());
			mIsEventFilterEnable[7] = duress_check.isChecked();
		} else if (v.getId() == R.id.alarm_frame) {
			alarm_check.setChecked(!alarm_check.isChecked());
			mIsEventFilterEnable[8] = alarm_check.isChecked();
		} else if (v.getId() == R.id.arm_frame) {
			arm_check.setChecked(!arm_check.isChecked());
			mIsEventFilterEnable[9] = arm_check.isChecked();
		} else if (v.getId() == R.id.disarm_frame) {
			disarm_check.setChecked(!disarm_check.isChecked());
			mIsEventFilterEnable[10] = disarm_check.isChecked();
		} else if (v.getId() == R.id.interface_network_loss_frame) {
			interface_network_loss.setChecked(!interface_network_loss.isChecked());
			mIsEventFilterEnable[11] = interface_network_loss.isChecked();
		} else if (v.getId() == R.id.interface_network_recovery_frame) {
			interface_network_recovery.setChecked(!interface_network_recovery.isChecked());
			mIsEventFilterEnable[12] = interface_network_recovery.isChecked();
		} else if (v.getId() == R.id.network_loss_frame) {
			network_loss.setChecked(!network_loss.isChecked());
			mIsEventFilterEnable[13] = network_loss.isChecked();
		} else if (v.getId() == R.id.network_recovery_frame) {
			network_recovery.setChecked(!network_recovery.isChecked());
			mIsEventFilterEnable[14] = network_recovery.isChecked();
		} else if (v.getId() == R.id.select_or_clear) {
			// Counts the enabled flags to decide the direction: if all are on, everything is
			// cleared, otherwise everything is turned on. With 15 flags and 15 on, select is false
			// and all clear; with 14 on, select is true and all are set. An empty array gives n
			// equal to length, so nothing changes.
			int n = 0;
			for (int i = 0; i < mIsEventFilterEnable.length; i++) {
				if (mIsEventFilterEnable[i]) n++;
			}
			boolean select = n != mIsEventFilterEnable.length; 
			for (int i = 0; i < mIsEventFilterEnable.length; i++) {
				mIsEventFilterEnable[i] = select;
			}
			// The loop changed only the array, so the checkboxes are refreshed from it here.
			updateFilter();
		} else if (v.getId() == R.id.select_or_clear_sub) {
			// Without an item map there is nothing to toggle, and the tap is ignored.
			if (isItemsFilterEnable == null) {
				return;
			}
			boolean select = false;
			int n = 0;
			for (String caption : isItemsFilterEnable.keySet()) {
				if (isItemsFilterEnable.get(caption)) n++;
			}
			// Uses the same all-on-then-clear rule as the main button, applied to the per-item
			// map.
			select = n != isItemsFilterEnable.size(); 
			for (String caption : isItemsFilterEnable.keySet()) {
				isItemsFilterEnable.put(caption, select);
				// Each caption's new state is also stored in DataManager, so it persists outside
				// this dialog.
				DataManager.getInstance().setItemFilter(caption, select);
			}
			updateItemFilter();
		}
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	protected void updateFilter() {
		// Writes the array back into the fifteen checkboxes by index. The array needs at least 15
		// entries and the views must already be bound.
		super.updateFilter();
		access_allowed.setChecked(mIsEventFilterEnable[0]);
		access_denied.setChecked(mIsEventFilterEnable[1]);
		access_not_found_check.setChecked(mIsEventFilterEnable[2]);
		access_unknown.setChecked(mIsEventFilterEnable[3]);
		expiration_check.setChecked(mIsEventFilterEnable[4]);
		denied_time_zone_check.setChecked(mIsEventFilterEnable[5]);
		egress_check.setChecked(mIsEventFilterEnable[6]);
		duress_check.setChecked(mIsEventFilterEnable[7]);
		alarm_check.setChecked(mIsEventFilterEnable[8]);
		arm_check.setChecked(mIsEventFilterEnable[9]);
		disarm_check.setChecked(mIsEventFilterEnable[10]);
		interface_network_loss.setChecked(mIsEventFilterEnable[11]);
		interface_network_recovery.setChecked(mIsEventFilterEnable[12]);
		network_loss.setChecked(mIsEventFilterEnable[13]);
		network_recovery.setChecked(mIsEventFilterEnable[14]);
	}
	
	@Override
	public void updateItemFilter() {
		super.updateItemFilter();
		// When items are not shown, the two network rows and the item select button are hidden.
		// Nothing here makes them visible again when isShowItem is true.
		if (!isShowItem) {
			network_loss_frame.setVisibility(View.GONE);
			network_recovery_frame.setVisibility(View.GONE);
			selectOrClear_Sub.setVisibility(View.GONE);	
		}
	}
	
	@Override
	public void isLinkedItem(boolean isLinkedItem, String linkedCaption) {
		// For a linked item, the flags come from that caption's own array when the per-item map
		// has entries, and from the global array otherwise. The chosen array is also passed to
		// DataManager as the extended item filter data.
		if (isLinkedItem) {
			if (isItemsEventFilterEnable != null && isItemsEventFilterEnable.size() > 0) {
				mIsEventFilterEnable = isItemsEventFilterEnable.get(linkedCaption);
				DataManager.getInstance().setExtendedItemFilterData(isItemsEventFilterEnable.get(linkedCaption));
			} else {
				mIsEventFilterEnable = isEventFilterEnable;
				DataManager.getInstance().setExtendedItemFilterData(isEventFilterEnable);
			}
		} else {
			// For an unlinked item, any extended filter data waiting in DataManager is taken once
			// and then cleared, so a later call falls back to the global array.
			if (DataManager.getInstance().getExtendedFilterData() != null) {
				mIsEventFilterEnable = DataManager.getInstance().getExtendedFilterData();
				DataManager.getInstance().clearnExtendedFilterData();
			} else {
				// Shares the global array itself, so toggling rows afterwards edits the global
				// flags directly.
				mIsEventFilterEnable = isEventFilterEnable;
			}
		}
	}
}
