/*
 * Shows a confirmation alert with OK and Cancel, whose title and message newInstance stores as
 * fragment arguments. The OK handler is held statically and set separately through
 * setOnClickListener, so it must be set before the dialog is created and it applies to every
 * instance, while Cancel only dismisses. show adds the fragment through a transaction that commits
 * even after state is saved.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.google.android.gms.common.ErrorDialogFragment;

public class DeleteMeassgeDialog extends ErrorDialogFragment {
	static DeleteMeassgeDialog frag;
	/**
	 * Shared by all instances, so the value set last when a dialog is created becomes its OK
	 * handler.
	 */
	private static DialogInterface.OnClickListener okOnClickListener;
	AlertDialog mdialog;

	public static DeleteMeassgeDialog newInstance(String title, String msg) {
		frag = new DeleteMeassgeDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		frag.setArguments(args);
		return frag;
	}

	public static void setOnClickListener(DialogInterface.OnClickListener _listener) {
		okOnClickListener = _listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String msg = getArguments().getString("msg");
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getActivity());
		dialogbuilder.setTitle(title);
		dialogbuilder.setMessage(msg);
		dialogbuilder.setPositiveButton(android.R.string.ok, okOnClickListener);
		dialogbuilder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener()
	      {
	          public void onClick(DialogInterface dialog, int whichButton)
	          {
	              dialog.dismiss();
	          }
	      }
	  );
		mdialog =dialogbuilder.create();
		// Keeps the dialog window from taking input focus; the show listener below also strips
		// focus from both buttons and from any focused view.
		mdialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
		mdialog.setCanceledOnTouchOutside(false);
		
		mdialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button positiveButton = mdialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setFocusable(false);
				positiveButton.clearFocus();
				Button negativeButton = mdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				negativeButton.setFocusable(false);
				negativeButton.clearFocus();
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
		// Commits even if the activity state was already saved, so the dialog can be lost on
		// restore instead of throwing.
		ft.commitAllowingStateLoss();
	}
}
