/*
 * Shows a filter dialog with a keyword field and six event-type check boxes, whose state is kept
 * in a copied boolean array. setData must run before the dialog builds its views, because initView
 * reads isEventCheck and keyword directly. After that, getEventCheck and getKeyword read the
 * widgets' current state back, and upDateFilter pushes the stored values into the widgets once
 * they exist. Tapping a row frame toggles its box and the matching array slot together. The back
 * and apply buttons go to the outside filterListener, so the caller decides what closing and
 * applying do.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class MapOnViewFilterFragmentDialog extends CustomFragmentDialog implements View.OnClickListener{
	
	/**
	 * Slot order is 0 camera, 1 dio, 2 park, 3 access, 4 pos, 5 view; slots 0 to 5 are indexed
	 * directly, so the array needs at least six entries.
	 */
	private boolean[] isEventCheck;
	private String keyword;
	private CheckBox cameraCheck, dioCheck, parkCheck, accessCheck, posCheck, viewCheck;
	private LinearLayout sourceFrame;
	private RelativeLayout cameraFrame, dioFrame, parkFrame, accessFrame, posFrame, viewFrame;
	private ClearableEditText keywordText;
	private ListView list;
	private Button selectOrClear, selectOrClear_Sub;
	/**
	 * Set through setfilterListener; it must be set before initView, because it is only attached
	 * to back and apply there.
	 */
	public View.OnClickListener filterListener; 
	/**
	 * Set at the end of initView; until then upDateFilter does nothing, since the widgets are
	 * still null.
	 */
	private boolean isInit;
	/**
	 * Stored so that a visibility set before the views exist is still applied in initView.
	 */
	private int viewFrameVisibility;
	
	public MapOnViewFilterFragmentDialog() {
		
	}
	
	public void setfilterListener(View.OnClickListener l) {
		this.filterListener = l;
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		titleName.setText(R.string.filter);

		// Inflated without attaching, then added to contentLayout so the findViewById lookups
		// below search it.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.google_map_filter, null, false);
		contentLayout.addView(view);
		keywordText = (ClearableEditText) contentLayout.findViewById(R.id.keyword);
		list = (ListView) contentLayout.findViewById(R.id.sub_list);
		
		sourceFrame = (LinearLayout) contentLayout.findViewById(R.id.source_frame);
		cameraFrame = (RelativeLayout) contentLayout.findViewById(R.id.camera_frame);
		dioFrame = (RelativeLayout) contentLayout.findViewById(R.id.dio_frame);
		parkFrame = (RelativeLayout) contentLayout.findViewById(R.id.park_frame);
		accessFrame = (RelativeLayout) contentLayout.findViewById(R.id.access_frame);
		posFrame = (RelativeLayout) contentLayout.findViewById(R.id.pos_frame);
		viewFrame = (RelativeLayout) contentLayout.findViewById(R.id.view_frame);
		
		cameraCheck = (CheckBox) contentLayout.findViewById(R.id.camera_check);
		dioCheck = (CheckBox) contentLayout.findViewById(R.id.dio_check);
		parkCheck = (CheckBox) contentLayout.findViewById(R.id.park_check);
		accessCheck = (CheckBox) contentLayout.findViewById(R.id.access_check);
		posCheck = (CheckBox) contentLayout.findViewById(R.id.pos_check);
		viewCheck = (CheckBox) contentLayout.findViewById(R.id.view_check);
		
		selectOrClear = (Button) contentLayout.findViewById(R.id.select_or_clear);
		selectOrClear_Sub = (Button) contentLayout.findViewById(R.id.select_or_clear_sub);

		cameraFrame.setOnClickListener(this);
		dioFrame.setOnClickListener(this);
		parkFrame.setOnClickListener(this);
		accessFrame.setOnClickListener(this);
		posFrame.setOnClickListener(this);
		viewFrame.setOnClickListener(this);
		
		selectOrClear.setOnClickListener(this);
		selectOrClear_Sub.setOnClickListener(this);
		
		
		// The boxes ignore taps so that clicks reach the row frames, where onClick flips the box
		// and the array slot together.
		cameraCheck.setClickable(false);
		dioCheck.setClickable(false);
		parkCheck.setClickable(false);
		accessCheck.setClickable(false);
		posCheck.setClickable(false);
		viewCheck.setClickable(false);
		
		cameraCheck.setChecked(isEventCheck[0]);
		dioCheck.setChecked(isEventCheck[1]);
		parkCheck.setChecked(isEventCheck[2]);
		accessCheck.setChecked(isEventCheck[3]);
		posCheck.setChecked(isEventCheck[4]);
		viewCheck.setChecked(isEventCheck[5]);
		keywordText.setText(keyword);
		// Puts the cursor after the restored keyword; keyword must be non-null here, since its
		// length is read.
		keywordText.setSelection(keyword.length());
		
		// The source section is hidden whenever the view is built.
		sourceFrame.setVisibility(View.GONE);
		viewFrame.setVisibility(viewFrameVisibility);
		
		back.setOnClickListener(filterListener);
		apply.setOnClickListener(filterListener);
		isInit = true;
	}

	@Override
	public void onClick(View v) {
		// Each frame branch flips its box and writes the same value into the matching isEventCheck
		// slot.
		int id = v.getId();
		if (id == R.id.camera_frame) {
			boolean c = !cameraCheck.isChecked();
			cameraCheck.setChecked(c);
			isEventCheck[0] = c;
		} else if (id == R.id.dio_frame) {
			boolean d = !dioCheck.isChecked();
			dioCheck.setChecked(d);
			isEventCheck[1] = d;
		} else if (id == R.id.park_frame) {
			boolean p = !parkCheck.isChecked();
			parkCheck.setChecked(p);
			isEventCheck[2] = p;
		} else if (id == R.id.access_frame) {
			boolean a = !accessCheck.isChecked();
			accessCheck.setChecked(a);
			isEventCheck[3] = a;
		} else if (id == R.id.pos_frame) {
			boolean p = !posCheck.isChecked();
			posCheck.setChecked(p);
			isEventCheck[4] = p;
		} else if (id == R.id.view_frame) {
			boolean v2 = !viewCheck.isChecked();
			viewCheck.setChecked(v2);
			isEventCheck[5] = v2;
		} else if (id == R.id.select_or_clear) {
			// clear all when everything is checked, otherwise check all
			boolean currentSelect = false;
			// For example, with 5 of 6 checked the count is not 6, so every box is checked; with 6
			// of 6 every box is cleared. A click on selectOrClear_Sub matches no branch and
			// changes nothing.
			int count = 0;
			for(int i = 0; i < isEventCheck.length; i++)
				if(isEventCheck[i]) count++;
			if(count == isEventCheck.length)
				currentSelect = false;
			else
				currentSelect = true;
			cameraCheck.setChecked(currentSelect);
			isEventCheck[0] = currentSelect;
			dioCheck.setChecked(currentSelect);
			isEventCheck[1] = currentSelect;
			parkCheck.setChecked(currentSelect);
			isEventCheck[2] = currentSelect;
			accessCheck.setChecked(currentSelect);
			isEventCheck[3] = currentSelect;
			posCheck.setChecked(currentSelect);
			isEventCheck[4] = currentSelect;
			viewCheck.setChecked(currentSelect);
			isEventCheck[5] = currentSelect;
		}
	}
	/**
	 * Returns the text field's contents once the views exist, otherwise the keyword stored by
	 * setData.
	 */
	public String getKeyword() {
		if(keywordText != null)
			keyword = keywordText.getText().toString();
		return keyword;
	}
	public void setViewFrameVisibility(int viewFrameVisibility) {
		this.viewFrameVisibility = viewFrameVisibility;
		if(viewFrame != null)
			viewFrame.setVisibility(viewFrameVisibility);
	}
	/**
	 * Refreshes each slot from its box when the views exist, then returns the internal array
	 * itself, so changes the caller makes to it alter this dialog's state.
	 */
	public boolean[] getEventCheck() {
		if(cameraCheck != null)
			isEventCheck[0] = cameraCheck.isChecked();
		if(dioCheck != null)
			isEventCheck[1] = dioCheck.isChecked();
		if(parkCheck != null)
			isEventCheck[2] = parkCheck.isChecked();
		if(accessCheck != null)
			isEventCheck[3] = accessCheck.isChecked();
		if(posCheck != null)
			isEventCheck[4] = posCheck.isChecked();
		if(viewCheck != null)
			isEventCheck[5] = viewCheck.isChecked();
		return isEventCheck;
	}
	public void setData(boolean[] isEventCheck, String keyword) {
		// Copied so that toggles do not touch the caller's array. A null keyword leaves the
		// previous keyword in place.
		this.isEventCheck = Arrays.copyOf(isEventCheck, isEventCheck.length);
		if(keyword != null)
			this.keyword = new String(keyword);
	}
	
	/**
	 * Re-applies the stored keyword and flags to the widgets, for example after setData supplies
	 * new values; before initView it does nothing.
	 */
	public void upDateFilter() {
		if(isInit) {
			keywordText.setText(keyword);
			cameraCheck.setChecked(isEventCheck[0]);
			dioCheck.setChecked(isEventCheck[1]);
			parkCheck.setChecked(isEventCheck[2]);
			accessCheck.setChecked(isEventCheck[3]);
			posCheck.setChecked(isEventCheck[4]);
			viewCheck.setChecked(isEventCheck[5]);
		}
	}
}
