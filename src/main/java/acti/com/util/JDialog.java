package acti.com.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds and shows plain alert, list and progress dialogs.
 */
public final class JDialog {

	private JDialog() {
	}

	public static void showMessage(Context context, int titleId, int messageId) {
		showMessage(context, context.getString(titleId), context.getString(messageId));
	}

	public static void showMessage(Context context, String title, String message) {
		showMessage(context, title, message, null);
	}

	/**
	 * One OK button; the dialog closes only through it.
	 */
	public static void showMessage(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	/**
	 * Asks for confirmation: OK runs the listener, Cancel just closes.
	 */
	public static void showDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void showListDialog(Context context, int titleId, String[] items, DialogInterface.OnClickListener listener) {
		showListDialog(context, context.getString(titleId), items, listener);
	}

	public static void showListDialog(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(items, listener)
				.show();
	}

	/**
	 * Shows a spinner with the message (none when null) and returns it.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
