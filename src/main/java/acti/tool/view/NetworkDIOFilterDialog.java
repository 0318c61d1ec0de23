/*
 * A filter dialog with on and off toggles for digital I/O, built on FilterDialog_new. The toggles
 * read and flip mIsEventFilterEnable, which isLinkedItem points at one of three arrays: the entry
 * for an item, the base array, or data saved in DataManager. Because that field takes a reference
 * rather than a copy, toggling writes straight into whichever array was chosen.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NetworkDIOFilterDialog extends FilterDialog_new{
	/**
	 * Slot 0 is on and slot 1 is off. It is null until isLinkedItem assigns it, and both
	 * updateFilter and onClick read it.
	 */
	private boolean mIsEventFilterEnable[];

	private CheckBox on, off;
	private RelativeLayout on_frame, off_frame;


	public NetworkDIOFilterDialog(Context context,
			DialogInterface.OnClickListener clickListener) {
		super(context, clickListener);
		filterDialog.setParameters(R.string.filter, R.layout.networkdio_filter_dialog, clickListener, null, true, true);
	}

	public NetworkDIOFilterDialog(Context context, android.view.View.OnClickListener clickListener) {
		super(context, clickListener);
		// Same layout as the other constructor, through the setParameters form that takes a view
		// click listener.
		filterDialog.setParameters(context.getResources().getString(R.string.filter),
				R.layout.networkdio_filter_dialog, clickListener, false);
		
		
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	@Override
	protected void initView() {
		View v = filterDialog.getV();
		on = (CheckBox) v.findViewById(R.id.digital_on_check);
		off = (CheckBox) v.findViewById(R.id.digital_off_check);
		
		on_frame = (RelativeLayout) v.findViewById(R.id.on_frame);
		off_frame = (RelativeLayout) v.findViewById(R.id.off_frame);
		itemList = (LinearLayout) v.findViewById(R.id.item_list);
		itemText = (TextView) v.findViewById(R.id.item_text);
		// The boxes ignore taps, so clicks reach the frames and onClick updates the flag and the
		// box together.
		on.setClickable(false);
		off.setClickable(false);
		on_frame.setOnClickListener(this);
		off_frame.setOnClickListener(this);
		
		itemCheckedChangedListener = new ItemCheckedChangedListener();
	}

	@Override
	protected void updateFilter() {
		super.updateFilter();
		// Needs isLinkedItem to have run first, since mIsEventFilterEnable is read here.
		on.setChecked(mIsEventFilterEnable[0]);
		off.setChecked(mIsEventFilterEnable[1]);
	}
	
	
	@Override
	public
	void onClick(View v) {
		int id = v.getId();
		if (id == R.id.on_frame) {
			mIsEventFilterEnable[0] = !mIsEventFilterEnable[0];
			on.setChecked(mIsEventFilterEnable[0]);
		} else if (id == R.id.off_frame) {
			mIsEventFilterEnable[1] = !mIsEventFilterEnable[1];
			off.setChecked(mIsEventFilterEnable[1]);
		}
	}
	@Override
	public void isLinkedItem(boolean isLinked, String extendedItem) {
		if(isLinked) {
			if(isItemsEventFilterEnable != null && isItemsEventFilterEnable.size() > 0) {
				mIsEventFilterEnable = isItemsEventFilterEnable.get(extendedItem);
				DataManager.getInstance().setExtendedItemFilterData(isItemsEventFilterEnable.get(extendedItem));
			} else {
				mIsEventFilterEnable = isEventFilterEnable;
				DataManager.getInstance().setExtendedItemFilterData(isEventFilterEnable);
			}
		} else {
			if(DataManager.getInstance().getExtendedFilterData() != null) {
				mIsEventFilterEnable = DataManager.getInstance().getExtendedFilterData();
				DataManager.getInstance().clearnExtendedFilterData();
			} else {
				mIsEventFilterEnable = isEventFilterEnable;
			}
		}
	}
	
	
}
