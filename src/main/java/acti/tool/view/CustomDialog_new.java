/*
 * Wraps a FragmentFilterDialog, passing the layout and options through fragment arguments. It
 * shows the fragment through the Activity's fragment manager, with the title as the fragment tag.
 * context must be an Activity because of the casts. The title-based setParameters reuses a
 * fragment already registered under that tag, and show returns early when the fragment is already
 * added. The class also keeps a boolean filter array for callers.
 */
package acti.tool.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class CustomDialog_new {
	private FragmentTransaction ft;
	private int layout;
	private String title;
	private FragmentFilterDialog dialog;
	private View contentView;
	private Context context;
	private View convertView;
	private boolean[] isTimeTrackFilterEnable;
	public CustomDialog_new(Context context){this.context = context;}
	
	public void setParameters(int Title, int resid, DialogInterface.OnClickListener okButtonOnClickListener, DialogInterface.OnClickListener cancelButtonOnClickListener,Boolean okVisibility,Boolean cancelVisibility) {
		// This overload uses only resid; the title, listeners and visibility flags are not
		// applied, and the title field stays unset, so show would use a null tag.
		dialog = new FragmentFilterDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("layout", resid);
		dialog.setArguments(bundle);
	}
	
	public void setApply(boolean apply) {
		dialog.setApply(apply);
	}
	
	public void setParameters(String title, int resid, View.OnClickListener okListener, boolean hasItem) {
		this.title = title;
		// reuse a dialog fragment already attached under this title
		FragmentFilterDialog f = (FragmentFilterDialog) ((Activity) context).getFragmentManager().findFragmentByTag(title);
		if(f == null) {
			dialog = new FragmentFilterDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("layout", resid);
			bundle.putString("title", title);
			bundle.putBoolean("hasItem", hasItem);
			dialog.setOnclickListener(okListener);
			dialog.setArguments(bundle);
		} else {
			// A found fragment keeps its earlier arguments and listener; the okListener and
			// hasItem passed in this call are not applied.
			dialog = f;
		}
	}
	
	public void show() {
		// Avoids adding the same fragment to the manager twice.
		if(dialog.isAdded())
			return;
		FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();
		dialog.show(transaction, title);
	}
	
	public void dismiss() {
		if(dialog!=null)
			dialog.dismiss();
	}
	
	public CustomFragmentDialog getDialog() {
		return dialog;
	}
	
	public View getContentView() {
		return convertView;
	}
	
	public boolean isShow() {
		// Reports fragment visibility, which is false until the fragment is added and shown.
		if(dialog!=null)
			return dialog.isVisible();
		return false;
	}

	public void setCancelable(boolean isCancelable) {
		dialog.setCancelable(isCancelable);
	}

	public View getV() {
		return dialog.getV(context);
	}

	
	public void setTimeTrackFilterEnable(boolean[] b) {
		// Stores the array reference it is given, so later changes to that array are visible
		// through the getter.
		isTimeTrackFilterEnable = b;
	}
	
	public boolean[] getTimeTrackFilterEnable() {
		return isTimeTrackFilterEnable;
	}
	
	public View getContent() {
		return dialog.getContentLayout();
	}
}
