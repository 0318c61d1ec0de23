/*
 * Shows a dialog of five checkboxes that turn the time-track event filters on and off: motion, DI,
 * sound, auto track and bookmark. Their states are stored at indices 0 to 4 of the inherited
 * isTimeTrackFilterEnable array, in the same order as TimePanel's filter flags. The boxes cannot
 * be clicked themselves. Taps on their surrounding frames reach onClick, which flips the box and
 * writes the flag, and updateFilter copies getTimeTrackFilter back into the boxes. initView must
 * run before updateFilter, onClick or hideBookmarkItem, because they use the views it binds.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

public class TimeTrackFilterDialog extends FilterDialog_new {

	private CheckBox motion;
	private CheckBox DI;
	private CheckBox sound;
	private CheckBox autoTrack;
	private CheckBox bookmark;
	private RelativeLayout motion_frame;
	private RelativeLayout DI_frame;
	private RelativeLayout sound_frame;
	private RelativeLayout autoTrack_frame;
	private RelativeLayout bookmark_frame;
	
	/**
	 * Uses a string resource id as the title and a DialogInterface listener, and leaves view
	 * binding to the parent's flow.
	 */
	public TimeTrackFilterDialog(Context context,
			DialogInterface.OnClickListener onClickListener) {
		super(context, onClickListener);
		filterDialog.setParameters(R.string.filter_time_track, R.layout.filter_dialog,
				onClickListener, null, true, true);
	}

	/**
	 * Binds the views here only when the activity already holds a fragment tagged with the dialog
	 * title; otherwise initView runs later.
	 */
	public TimeTrackFilterDialog(Context context, View.OnClickListener onClickListener) {
		super(context, onClickListener);
		filterDialog.setParameters(context.getResources().getString(R.string.filter_time_track), R.layout.filter_dialog,
				onClickListener, false);
		if (((Activity)context).getFragmentManager().findFragmentByTag(context.getResources().getString(R.string.filter_time_track)) != null) {
			initView();
		}
	}
	
	@Override
	protected void initView() {
		View v = filterDialog.getV();
		motion = (CheckBox)v.findViewById(R.id.motion_check);
		DI = (CheckBox)v.findViewById(R.id.di_check);
		sound = (CheckBox)v.findViewById(R.id.sound_check);
		autoTrack = (CheckBox)v.findViewById(R.id.auto_track_check);
		bookmark = (CheckBox)v.findViewById(R.id.bookmark_check);
		motion_frame = (RelativeLayout)v.findViewById(R.id.motion_frame);
		DI_frame = (RelativeLayout)v.findViewById(R.id.di_frame);
		sound_frame = (RelativeLayout)v.findViewById(R.id.sound_frame);
		autoTrack_frame = (RelativeLayout)v.findViewById(R.id.auto_track_frame);
		bookmark_frame = (RelativeLayout)v.findViewById(R.id.bookmark_frame);
		
		// With the boxes unclickable, a tap anywhere on a row lands on its frame, so check state
		// changes only through onClick and always stays in step with the flag array.
		motion.setClickable(false);
		DI.setClickable(false);
		sound.setClickable(false);
		autoTrack.setClickable(false);
		bookmark.setClickable(false);
		motion_frame.setOnClickListener(this);
		DI_frame.setOnClickListener(this);
		sound_frame.setOnClickListener(this);
		autoTrack_frame.setOnClickListener(this);
		bookmark_frame.setOnClickListener(this);
	}

	@Override
	protected void updateFilter() {
		// Reads the stored filter once per box, keeping the index order used by onClick.
		motion.setChecked(getTimeTrackFilter()[0]);
		DI.setChecked(getTimeTrackFilter()[1]);
		sound.setChecked(getTimeTrackFilter()[2]);
		autoTrack.setChecked(getTimeTrackFilter()[3]);
		bookmark.setChecked(getTimeTrackFilter()[4]);
	}

	@Override
	public void onClick(View v) {
	// Each frame flips its own box and saves the new state at its index. Taps from any other view
	// are ignored.
	int ids = v.getId();
		if (ids == R.id.motion_frame) {
			motion.setChecked(!motion.isChecked());
			isTimeTrackFilterEnable[0] = motion.isChecked();
		} else if(ids == R.id.di_frame) {
			DI.setChecked(!DI.isChecked());
			isTimeTrackFilterEnable[1] = DI.isChecked();
		} else if(ids == R.id.sound_frame) {
			sound.setChecked(!sound.isChecked());
			isTimeTrackFilterEnable[2] = sound.isChecked();
		}else if(ids == R.id.auto_track_frame) {
			autoTrack.setChecked(!autoTrack.isChecked());
			isTimeTrackFilterEnable[3] = autoTrack.isChecked();
		}else if(ids == R.id.bookmark_frame) {
			bookmark.setChecked(!bookmark.isChecked());
			isTimeTrackFilterEnable[4] = bookmark.isChecked();
		}
	}
	
	/**
	 * Only hides the row; the bookmark flag at index 4 keeps whatever value it had.
	 */
	public void hideBookmarkItem() {
		bookmark_frame.setVisibility(View.GONE);
	}
}
