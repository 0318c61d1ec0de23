/*
 * Builds an AlertDialog around a layout resource, with optional OK and Cancel buttons, the soft
 * keyboard hidden at start, and no cancel on an outside touch. setParameters must run before show
 * or setCancelable, and before getDialog or getView return anything other than null. dismiss and
 * isShow accept a dialog that has not been built. Calling setParameters again replaces both the
 * dialog and the inflated view.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class CustomDialog {
	private Dialog dialog;
	private Context context;
	private View convertView;
	public CustomDialog(Context context){this.context = context;}
	
	public void setParameters(int Title, int view, DialogInterface.OnClickListener okButtonOnClickListener, DialogInterface.OnClickListener cancelButtonOnClickListener,Boolean okVisibility,Boolean cancelVisibility) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(Title);
		// okVisibility and cancelVisibility are unboxed here, so they must not be null.
		if(okVisibility)
			ad.setPositiveButton(R.string.okStr, okButtonOnClickListener);
		if(cancelVisibility)
			ad.setNegativeButton(R.string.cancelStr, cancelButtonOnClickListener);
		// Inflated without a parent; getView returns it so callers can look up its child views.
		convertView = LayoutInflater.from(context).inflate(view, null);
		ad.setView(convertView);

		dialog = ad.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	public void show() {
		dialog.show();
	}
	
	public void dismiss() {
		if(dialog!=null)
			dialog.dismiss();
	}
	
	public Dialog getDialog() {
		return dialog;
	}
	
	public boolean isShow() {
		if(dialog!=null)
			return dialog.isShowing();
		return false;
	}

	public void setCancelable(boolean isCancelable) {
		dialog.setCancelable(isCancelable);
	}

	public View getView() {
		return convertView;
	}

}
