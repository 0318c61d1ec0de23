/*
 * Offers the same filter API through MapOnViewFilterFragmentDialog, shown as a fragment by the
 * host Activity's FragmentManager. Flags, keyword, refresh requests and view-frame visibility are
 * passed straight to the fragment. isShow is tracked here, set by show and cleared by dismiss.
 */
package acti.tool.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

public class GoogleMapFilterDialog_new{
	
	private Context context;
	private MapOnViewFilterFragmentDialog dialog;
	
	private FragmentManager fragmentManager;
	private FragmentTransaction ft;

	// 過濾條件 --------------------------------------------------------------
	private boolean[] isEventCheck;
	
	private ClearableEditText keywordText;
	private String keyword;
	public boolean isShow = false; 
	
	private int viewFrameVisibility;
	
	public GoogleMapFilterDialog_new(Context context, View.OnClickListener listener1){
		this.context = context;
		
		dialog = new MapOnViewFilterFragmentDialog();
		dialog.setfilterListener(listener1);
		keyword = "";
		
		
	}
	
	public void show(){
		// The context must be an Activity, or this cast throws ClassCastException.
		fragmentManager = ((Activity)context).getFragmentManager();
        ft = fragmentManager.beginTransaction();
        
        dialog.show(ft, "dialog");
        
        isShow = true;
	}
	
	public void setData(boolean[] isEventChecked, String keyword){
		
		
		dialog.setData(isEventChecked, keyword);
	}
	
	 public void update(){
		 
		 dialog.upDateFilter();
		 
	 }
	 
	public boolean[] getEventCheck(){
		
		
		return dialog.getEventCheck(); 
	}
	
	public String getKeyword(){
		
		if(dialog.getKeyword() != null){
			// If the fragment reports a null keyword, the last cached value is kept; it starts as
			// an empty string.
			this.keyword = dialog.getKeyword();
		}
		return keyword;
	}
	
	public void setViewFrameVisibility(int visibility){
		dialog.setViewFrameVisibility(visibility);
	}
	
	public void dismiss(){
		if(dialog != null){
			
			// Dismisses only a visible fragment, but clears isShow in either case.
			if (dialog.isVisible()){
				dialog.dismiss();
			}	
			isShow =false;
		}
	}
	
	public boolean isShow(){
        
        return isShow;
    }

	public boolean getIsShow() {
		return false;
	}
	
}
