/*
 * Shows a filter dialog built on CustomDialog with the google_map_filter layout, and keeps six
 * event-type flags plus a keyword. Call setData before show: show binds the views and copies the
 * flags and keyword into them. Taps on a row frame flip that row's checkbox and its flag together,
 * and the select-or-clear button sets all six at once. getEventCheck hands back the live flag
 * array, and getKeyword reads the text field once views are bound. The two DialogInterface
 * listeners are only passed on to CustomDialog.setParameters.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.ClearableEditTextListener;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class GoogleMapFilterDialog implements View.OnClickListener, ClearableEditTextListener{
	
	private Context context;
	private CustomDialog dialog;
	private ListView list;
	
	// 過濾條件 --------------------------------------------------------------
	private CheckBox cameraCheck;
	private RelativeLayout cameraFrame;
	private CheckBox dioCheck;
	private RelativeLayout dioFrame;
	private CheckBox parkCheck;
	private RelativeLayout parkFrame;
	private CheckBox accessCheck;
	private RelativeLayout accessFrame;
	private CheckBox posCheck;
	private RelativeLayout posFrame;
	private CheckBox viewCheck;
	private RelativeLayout viewFrame;	
	/**
	 * Null until setData runs, and initView reads indices 0 to 5, so setData with at least six
	 * flags must come before show.
	 */
	private boolean[] isEventCheck;
	
	private Button selectOrClear;
	private Button selectOrClear_Sub;
	
	private ClearableEditText keywordText;
	/**
	 * Cached keyword, returned by getKeyword until keywordText is bound.
	 */
	private String keyword;
	
	/**
	 * Defaults to 0, which is View.VISIBLE. It is applied in initView and also at once in
	 * setViewFrameVisibility if the frame exists.
	 */
	private int viewFrameVisibility;
	
	private LinearLayout sourceFrame;
	
	public GoogleMapFilterDialog(Context context, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2){
		this.context = context;
		
		dialog = new CustomDialog(this.context);
		dialog.setParameters(
				R.string.filter,
				R.layout.google_map_filter,
				listener1,
				listener2,
				true, 
				true);
		
		// Starts as an empty string so initView can call keyword.length() even when setData
		// received a null keyword.
		keyword = "";
		
	}
	
	public void show(){
		dialog.show();
		// Runs after every show, so flags or a keyword set between shows are copied into the
		// rebound views.
		initView();
	}
	
	/**
	 * @param isEventChecked index 0 == camera, 1 == dio, 2 == park, 3 == access, 4 == pos, 5 == view
	 * @param keyword
	 */
	public void setData(boolean[] isEventChecked, String keyword){

		// The dialog toggles its own copy, not the caller's array. A null argument throws
		// NullPointerException here.
		isEventCheck = Arrays.copyOf(isEventChecked, isEventChecked.length);	
		if(keyword != null){
			// A null keyword leaves the previous value, or the initial empty string, unchanged.
			this.keyword = new String(keyword);
		}
	}
	
	public boolean[] getEventCheck(){
		
		// Returns the internal array itself, including any toggles made in onClick. Writes by the
		// caller change the dialog's state.
		return isEventCheck;
	}
	
	public String getKeyword(){
		
		if(keywordText != null){
			// Once views are bound, the live text replaces the cached keyword. Before the first
			// show, the value from setData is returned.
			this.keyword = keywordText.getText().toString();
		}
		
		return keyword;
	}
	
	private void initView(){
		
		keywordText = (ClearableEditText)dialog.getDialog().findViewById(R.id.keyword);
		
		list =  (ListView)dialog.getDialog().findViewById(R.id.sub_list);
		sourceFrame = (LinearLayout)dialog.getDialog().findViewById(R.id.source_frame);
		cameraFrame = (RelativeLayout)dialog.getDialog().findViewById(R.id.camera_frame);
		dioFrame = (RelativeLayout)dialog.getDialog().findViewById(R.id.dio_frame);
		parkFrame = (RelativeLayout)dialog.getDialog().findViewById(R.id.park_frame);
		accessFrame = (RelativeLayout)dialog.getDialog().findViewById(R.id.access_frame);
		posFrame = (RelativeLayout)dialog.getDialog().findViewById(R.id.pos_frame);
		viewFrame = (RelativeLayout)dialog.getDialog().findViewById(R.id.view_frame);
		
		cameraCheck = (CheckBox)dialog.getDialog().findViewById(R.id.camera_check);
		dioCheck = (CheckBox)dialog.getDialog().findViewById(R.id.dio_check);
		parkCheck = (CheckBox)dialog.getDialog().findViewById(R.id.park_check);
		accessCheck = (CheckBox)dialog.getDialog().findViewById(R.id.access_check);
		posCheck = (CheckBox)dialog.getDialog().findViewById(R.id.pos_check);
		viewCheck = (CheckBox)dialog.getDialog().findViewById(R.id.view_check);
		
		selectOrClear = (Button)dialog.getDialog().findViewById(R.id.select_or_clear);
		selectOrClear_Sub = (Button)dialog.getDialog().findViewById(R.id.select_or_clear_sub);
		
		// Whole row frames receive the taps, not the checkboxes themselves.
		cameraFrame.setOnClickListener(this);
		dioFrame.setOnClickListener(this);
		parkFrame.setOnClickListener(this);
		accessFrame.setOnClickListener(this);
		posFrame.setOnClickListener(this);
		viewFrame.setOnClickListener(this);
		selectOrClear.setOnClickListener(this);
		selectOrClear_Sub.setOnClickListener(this);
		
		keywordText.setListener(this);
		
        // The checkboxes ignore taps, so a tap reaches the row frame and onClick flips it exactly
        // once, keeping each checkbox equal to its flag.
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
        // Puts the cursor after the restored keyword.
        keywordText.setSelection(keyword.length());
        
        // The source frame is hidden on every show, whatever state it had before.
        sourceFrame.setVisibility(View.GONE);
        viewFrame.setVisibility(viewFrameVisibility);
         
	}
	
	public void setViewFrameVisibility(int visibility){
		this.viewFrameVisibility = visibility;
		
		// Before the first show viewFrame is null. The stored value is then applied later, in
		// initView.
		if(viewFrame != null){
			viewFrame.setVisibility(viewFrameVisibility);        
	        
		}
	}
	
	public void dismiss(){
		if(dialog != null){
			dialog.dismiss();
		}
	}
	
	public boolean isShow(){
		if(dialog != null){
			return dialog.isShow();
		}else{
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		
	    // Each branch flips one row. For example, camera checked gives temp false, which unchecks
	    // the box and sets isEventCheck[0] to false.
	    if(id == R.id.camera_frame){
	    	
	    	boolean temp = ! cameraCheck.isChecked();
			cameraCheck.setChecked(temp); 
			isEventCheck[0] = temp;
			
	    }else if(id == R.id.dio_frame){
	    	
	    	boolean temp = ! dioCheck.isChecked();
			dioCheck.setChecked(temp); 
			isEventCheck[1] = temp;
			
	    }else if(id == R.id.park_frame){
	    	
	    	boolean temp = ! parkCheck.isChecked();
			parkCheck.setChecked(temp); 
			isEventCheck[2] = temp;

	    }else if(id == R.id.access_frame){
	    	
	    	boolean temp = ! accessCheck.isChecked();
	    	accessCheck.setChecked(temp); 
			isEventCheck[3] = temp;
			
	    }else if(id == R.id.pos_frame){
	    	
	    	boolean temp = ! posCheck.isChecked();
			posCheck.setChecked(temp); 
			isEventCheck[4] = temp;
			
	    }else if(id == R.id.view_frame){
	    	
	    	boolean temp = ! viewCheck.isChecked();
			viewCheck.setChecked(temp); 
			isEventCheck[5] = temp;
			
	    }else if(id == R.id.select_or_clear){
	    	
	    	// Counts the flags that are currently set.
	    	int temp = 0;
	    	
	    	for(int a = 0; a < isEventCheck.length; a++){
	    		if(isEventCheck[a] == true){
	    			temp++;
	    		}
	    	}    	
	    	// all checked -> clear all, otherwise select all
	    	temp = (temp == isEventCheck.length) ? 0 : 1;   	
	    	cameraCheck.setChecked(temp == 1 ? true : false); 
	    	this.isEventCheck[0] = temp == 1 ? true : false;
	    	dioCheck.setChecked(temp == 1 ? true : false); 
	    	this.isEventCheck[1] = temp == 1 ? true : false;
	    	parkCheck.setChecked(temp == 1 ? true : false); 
	    	this.isEventCheck[2] = temp == 1 ? true : false;
	    	accessCheck.setChecked(temp == 1 ? true : false); 
	    	this.isEventCheck[3] = temp == 1 ? true : false;
	    	posCheck.setChecked(temp == 1 ? true : false); 
	    	this.isEventCheck[4] = temp == 1 ? true : false;
	    	viewCheck.setChecked(temp == 1 ? true : false); 
	    	this.isEventCheck[5] = temp == 1 ? true : false;
	    	
	    }
	    
	}

	/**
	 * The listener callbacks have empty bodies; the keyword is read only when getKeyword is
	 * called.
	 */
	@Override
	public void onFocusChange(View arg0, boolean arg1) {
		
		
	}

	@Override
	public void afterTextChanged(Editable arg0, ClearableEditText arg1) {
		
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText arg1) {

		
	}

	public boolean getIsShow() {
		return false;
	}
}
