/*
 * Presents a titled list of strings as an alert with a Cancel button, taking its title and items
 * from fragment arguments. The item click listener is static and set through setOnClickListener
 * before the dialog is created, and it receives the clicked item's position as which.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.ErrorDialogFragment;

public class ListDialog extends ErrorDialogFragment {

	public static ListDialog newInstance(String title, String[] msg) {
		ListDialog frag = new ListDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putStringArray("msg", msg);
		frag.setArguments(args);
		return frag;
	}

	private static DialogInterface.OnClickListener itemOnClickListener;

	public static void setOnClickListener(DialogInterface.OnClickListener _listener) {
		itemOnClickListener = _listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String[] msg = getArguments().getStringArray("msg");
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getActivity());
		dialogbuilder.setTitle(title);

		// The which argument is the position within msg, for example 0 for the first string.
		dialogbuilder.setItems(msg, itemOnClickListener);

		dialogbuilder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog mdialog =dialogbuilder.create();
		// Touches outside the dialog don't cancel it, but Cancel or the back key still close it.
		mdialog.setCanceledOnTouchOutside(false);
		return mdialog;
	}

	public void show(FragmentManager fragmentManager, String tag) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
}
