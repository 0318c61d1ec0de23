/*
 * Shows a single-button alert whose title and message travel as fragment arguments, while
 * newInstance keeps the OK listener in a static field. Because that field is shared, creating
 * another instance before this dialog is built replaces the listener this dialog will use.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.gms.common.ErrorDialogFragment;

public class ErrorMessageDialog extends ErrorDialogFragment {
	AlertDialog mdialog;

	public static ErrorMessageDialog newInstance(String title, String msg, DialogInterface.OnClickListener _listener) {
		ErrorMessageDialog frag = new ErrorMessageDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		// Static assignment, so the latest newInstance call decides the OK handler for any dialog
		// created afterwards.
		listener = _listener;
		frag.setArguments(args);
		return frag;
	}

	private static DialogInterface.OnClickListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String msg = getArguments().getString("msg");
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getActivity());
		dialogbuilder.setTitle(title);
		dialogbuilder.setMessage(msg);
		dialogbuilder.setPositiveButton(android.R.string.ok, listener);
		mdialog =dialogbuilder.create();
		mdialog.setCanceledOnTouchOutside(false);
		
		// Once the dialog is displayed, removes focusability from the OK button and from any
		// focused view, so nothing in the dialog holds focus.
		mdialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button positiveButton = mdialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setFocusable(false);
				positiveButton.clearFocus();
				if (mdialog.getCurrentFocus() != null) {
					mdialog.getCurrentFocus().setFocusable(false);
				}
			}
		});
		return mdialog;
	}

	public void show(FragmentManager fragmentManager, String tag) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
}
