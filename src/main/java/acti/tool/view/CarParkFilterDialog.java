/*
 * Filter dialog for car-park events, built on FilterDialog_new, with seven fixed checkbox rows
 * mapped to indexes 0 to 6 of a boolean array. The checkboxes themselves are not clickable. A tap
 * on a row's frame toggles its box and writes the new state into mIsEventFilterEnable at the same
 * index. isLinkedItem chooses which array is edited: a per-item array looked up by name in
 * isItemsEventFilterEnable, or the shared isEventFilterEnable. updateFilter copies the array back
 * into the boxes, so isLinkedItem must run before updateFilter or any tap.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CarParkFilterDialog extends FilterDialog_new {
	
	public CarParkFilterDialog(Context context,
			DialogInterface.OnClickListener okButtonOnClickListener) {
		super(context, okButtonOnClickListener);
		// This constructor takes the DialogInterface listener and passes a title resource with
		// both buttons shown; the other constructor passes the title as a string.
		filterDialog.setParameters(R.string.filter,
				R.layout.carpark_list_filter_dialog,
				okButtonOnClickListener,
				null,
				true,
				true);
	}
	
	public CarParkFilterDialog(Context context,
	View.OnClickListener okButtonOnClickListener) {
		super(context, okButtonOnClickListener);
		filterDialog.setParameters(context.getResources().getString(R.string.filter),
				R.layout.carpark_list_filter_dialog,
				okButtonOnClickListener ,
				true);
	}

	private CheckBox iu_detection, fire_engine, intercom, open_gate_manually, open_gate_remotely, tailgate, stop;
	private RelativeLayout iu_detection_frame, fire_engine_frame, intercom_frame, open_gate_manually_frame, open_gate_remotely_frame, tailgate_frame, stop_frame;
	
	/**
	 * Holds whichever array isLinkedItem stored, so toggles write into that array and nothing here
	 * copies it. It needs at least seven elements.
	 */
	private boolean[] mIsEventFilterEnable;
	
	@Override
	protected void initView() {
		View v = filterDialog.getV();
		iu_detection = (CheckBox) v.findViewById(R.id.iu_detection_check);
		fire_engine = (CheckBox) v.findViewById(R.id.fire_engine_check);
		intercom = (CheckBox) v.findViewById(R.id.intercom_check);
		open_gate_manually = (CheckBox) v.findViewById(R.id.open_gate_manually_check);
		open_gate_remotely = (CheckBox) v.findViewById(R.id.open_gate_remotely_check);
		tailgate = (CheckBox) v.findViewById(R.id.tailgate_check);
		stop = (CheckBox) v.findViewById(R.id.stop_check);
		itemList = (LinearLayout) v.findViewById(R.id.item_list);
		itemText = (TextView) v.findViewById(R.id.item_text);
		iu_detection_frame = (RelativeLayout) v.findViewById(R.id.iu_detection_frame);
		fire_engine_frame = (RelativeLayout) v.findViewById(R.id.fire_engine_frame);
		intercom_frame = (RelativeLayout) v.findViewById(R.id.intercom_frame);
		open_gate_manually_frame = (RelativeLayout) v.findViewById(R.id.open_gate_manually_frame);
		open_gate_remotely_frame = (RelativeLayout) v.findViewById(R.id.open_gate_remotely_frame);
		tailgate_frame = (RelativeLayout) v.findViewById(R.id.tailgate_frame);
		stop_frame = (RelativeLayout) v.findViewById(R.id.stop_frame);
		
		// With the boxes unclickable, a tap falls through to the frame, so the box and the array
		// change together exactly once per tap.
		iu_detection.setClickable(false);
		fire_engine.setClickable(false);
		intercom.setClickable(false);
		open_gate_manually.setClickable(false);
		open_gate_remotely.setClickable(false);
		tailgate.setClickable(false);
		stop.setClickable(false);
		
		iu_detection_frame.setOnClickListener(this);
		fire_engine_frame.setOnClickListener(this);
		intercom_frame.setOnClickListener(this);
		open_gate_manually_frame.setOnClickListener(this);
		open_gate_remotely_frame.setOnClickListener(this);
		tailgate_frame.setOnClickListener(this);
		stop_frame.setOnClickListener(this);
		
		itemCheckedChangedListener = new FilterDialog_new.ItemCheckedChangedListener();
	}

	@Override
	protected void updateFilter() {
		// The base class updates first; the seven boxes are then set from the selected array,
		// index by index.
		super.updateFilter();
		
		iu_detection.setChecked(mIsEventFilterEnable[0]);
		fire_engine.setChecked(mIsEventFilterEnable[1]);
		intercom.setChecked(mIsEventFilterEnable[2]);
		open_gate_manually.setChecked(mIsEventFilterEnable[3]);
		open_gate_remotely.setChecked(mIsEventFilterEnable[4]);
		tailgate.setChecked(mIsEventFilterEnable[5]);
		stop.setChecked(mIsEventFilterEnable[6]);
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		// Each branch flips one box and stores its new state. For example, tapping tailgate_frame
		// while the box is unchecked checks it and sets index 5 to true.
		if(id==R.id.iu_detection_frame)
		{
			iu_detection.setChecked(!iu_detection.isChecked());
			mIsEventFilterEnable[0] = iu_detection.isChecked();
		}
		else if(id==R.id.fire_engine_frame)
		{
			fire_engine.setChecked(!fire_engine.isChecked());
			mIsEventFilterEnable[1] = fire_engine.isChecked();
		}
		else if(id==R.id.intercom_frame)
		{
			intercom.setChecked(!intercom.isChecked());
			mIsEventFilterEnable[2] = intercom.isChecked();
		}
		else if(id==R.id.open_gate_manually_frame)
		{
			open_gate_manually.setChecked(!open_gate_manually.isChecked());
			mIsEventFilterEnable[3] = open_gate_manually.isChecked();
		}
		else if(id==R.id.open_gate_remotely_frame)
		{
			open_gate_remotely.setChecked(!open_gate_remotely.isChecked());
			mIsEventFilterEnable[4] = open_gate_remotely.isChecked();
		}
		else if(id==R.id.tailgate_frame)
		{
			tailgate.setChecked(!tailgate.isChecked());
			mIsEventFilterEnable[5] = tailgate.isChecked();
		}
		else if(id==R.id.stop_frame)
		{
			stop.setChecked(!stop.isChecked());
			mIsEventFilterEnable[6] = stop.isChecked();
		}
	}

	@Override
	public void isLinkedItem(boolean isLinked, String name) {
		if(isLinked) {
			// When the row is linked but the per-item collection is null or empty, the code falls
			// back to the shared array, just as it does for an unlinked row.
			if(isItemsEventFilterEnable != null && isItemsEventFilterEnable.size() > 0) {
				mIsEventFilterEnable = isItemsEventFilterEnable.get(name);
			}	else {
				mIsEventFilterEnable = isEventFilterEnable;
			}
		} else {
			mIsEventFilterEnable = isEventFilterEnable;
		}
	}
	
}
