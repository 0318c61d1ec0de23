/*
 * Keeps at most one alert and at most one list dialog open at a time for a single Context, built
 * from two reusable AlertDialog.Builder instances. Each show method does nothing while its flag
 * says a dialog of that kind is open; the flag is set from isShowing() right after show() and
 * cleared by the dismiss or cancel listeners. The alert's message is kept in errorMessage until
 * that alert is dismissed, so callers can read what is on screen. The overloads that take resource
 * ids only resolve strings and delegate to the String versions.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SingleDialog {
    
	/**
	 * Set from the alert's isShowing() and cleared in alertDismissListener; both showMessage
	 * variants return early while it is true.
	 */
	private boolean isAlertShowing;
	private boolean isListShowing = false;
	private Dialog listDialog;
	private Dialog alertDialog;
	
	private Context context;
	private String errorMessage;

	/**
	 * Each builder keeps whatever earlier calls set on it, so a negative button set once stays on
	 * later dialogs built from the same builder.
	 */
	private AlertDialog.Builder alertBuilder, listBuilder;

	private DialogInterface.OnDismissListener alertDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
			isAlertShowing = false;
			errorMessage = null;
		}
	};

	private DialogInterface.OnDismissListener listDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
			isListShowing = false;
			// Clears the message only when no alert is showing.
			if (!isAlertShowing) {
				errorMessage = null;
			}
		}
	};

	/**
	 * Cancelling is followed by dismissal, so listDismissListener also runs afterwards.
	 */
	private DialogInterface.OnCancelListener listCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			isListShowing = false;
		}
	};

	public SingleDialog(Context context) {
		this.context = context;
		// Both fields are still null at this point, so each construction creates two builders
		// bound to the given Context.
		if (listBuilder == null) {
			listBuilder = new AlertDialog.Builder(this.context);
		}
		if (alertBuilder == null) {
			alertBuilder = new AlertDialog.Builder(this.context);
		}
	}

	public boolean isListShowing() {
		return isListShowing;
	}

	/**
	 * Changing the flag directly decides whether the next showListDialog call is ignored.
	 */
	public void setListShowing(boolean isListShowing) {
		this.isListShowing = isListShowing;
	}

	public boolean isAlertShowing() {
		return isAlertShowing;
	}

	public void showListDialog(int titleId, String[] item, ArrayList<Boolean> isEnableList, DialogInterface.OnClickListener listener) {
		String title = context.getResources().getString(titleId);
		// Passes listCancelListener, which is non-null, so the list gets a Cancel button.
		showListDialog(title, item,isEnableList, listener, listCancelListener);
	}

	public void showListDialog(int titleId, String[] item, DialogInterface.OnClickListener listener) {
		String title = context.getResources().getString(titleId);
		showListDialog(title, item, listener, listCancelListener);
	}

	public void showListDialog(int titleId, int iteamId, DialogInterface.OnClickListener listener) {
		String title = context.getResources().getString(titleId);
		String item = context.getResources().getString(iteamId);
		showListDialog(title, new String[] { item }, listener, listCancelListener);
	}

	/**
	 * Passing a null cancelListener skips adding the Cancel button.
	 */
	public void showListDialog(int titleId, int iteamId, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		String title = context.getResources().getString(titleId);
		String item = context.getResources().getString(iteamId);
		showListDialog(title, new String[] { item }, listener, cancelListener);
	}

	public void showListDialog(int titleId, String[] item, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		String title = context.getResources().getString(titleId);
		showListDialog(title, item, listener, cancelListener);
	}

	//自定义adapter方法
	public void showListDialog(String title, String[] item, ArrayList<Boolean> isEnableList, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		if (!isListShowing) {
			// isEnableList needs an entry for every item position, because getView indexes it
			// directly.
			MyArrayAdapter adapter = new MyArrayAdapter(context, android.R.layout.simple_list_item_1, item, isEnableList);
			listBuilder.setAdapter(adapter, listener);
			listBuilder.setTitle(title);
			if (cancelListener != null) {
				// The Cancel button reports through the same listener as the rows, with which
				// equal to DialogInterface.BUTTON_NEGATIVE (-2), so the listener must tell it
				// apart from row indexes 0 and up.
				listBuilder.setNegativeButton(android.R.string.cancel, listener);
				listBuilder.setOnCancelListener(cancelListener);
			}

			listDialog = listBuilder.create();
			listDialog.setOnDismissListener(listDismissListener);
			listDialog.setCanceledOnTouchOutside(false);
			listDialog.show();
			// The flag follows isShowing(), so if show() did not display the dialog, the next call
			// can try again.
			isListShowing = listDialog.isShowing();
		}
	}
	
	private class MyArrayAdapter extends ArrayAdapter<String> {
	    private String mData[];
	    private ArrayList<Boolean> isEnableList;

	    public MyArrayAdapter(Context context, int textViewResourceId, String data[],ArrayList<Boolean> isEnableList) {
	        super(context, textViewResourceId, data);
	        mData = data;
	        this.isEnableList =isEnableList;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent){       
            // A new row is inflated on each call; convertView is not reused.
            View layout = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView tv = (TextView) layout.findViewById(android.R.id.text1);
            tv.setText(mData[position]);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            if (isEnableList !=null) {
                // A false entry shows that row disabled; for example [true, false] disables only
                // the second row, and a null list leaves every row enabled.
                if (!isEnableList.get(position)) {
                    layout.setEnabled(false); 
                    layout.setOnClickListener(null);
                }
            }
	        return layout;
	    }

	}

	public void showListDialog(String title, String[] item, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		if (!isListShowing) {
			// Passes a null enable list, so every row is enabled.
			listBuilder.setAdapter(new MyArrayAdapter(context, android.R.layout.simple_list_item_1, item,null), listener);
			listBuilder.setTitle(title);
			if (cancelListener != null) {
				listBuilder.setNegativeButton(android.R.string.cancel, listener);
				listBuilder.setOnCancelListener(cancelListener);
			}

			listDialog = listBuilder.create();
			listDialog.setOnDismissListener(listDismissListener);
			listDialog.setCanceledOnTouchOutside(false);
			listDialog.show();
			isListShowing = listDialog.isShowing();
		}
	}

	public void showMessage(String title, String message, DialogInterface.OnClickListener listener) {
		if (!isAlertShowing) {
			// Stored before the dialog is shown, so getErrorMessage returns the text of the alert
			// now on screen.
			errorMessage = message;
			alertBuilder.setTitle(title);
			alertBuilder.setMessage(message);
			alertBuilder.setPositiveButton(android.R.string.ok, listener);
			// avoidDismiss makes the alert non-cancelable, so only its buttons or dissmissAlert
			// close it.
			alertDialog = avoidDismiss(alertBuilder.create());
			alertDialog.setOnDismissListener(alertDismissListener);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			isAlertShowing = alertDialog.isShowing();
		}
	}

	public void showMessage(String title, String message, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
		if (!isAlertShowing) {
			errorMessage = message;
			alertBuilder.setTitle(title);
			alertBuilder.setMessage(message);
			alertBuilder.setPositiveButton(android.R.string.ok, listener);
			// Either button closes the dialog, which runs alertDismissListener and clears the flag
			// and the stored message.
			alertBuilder.setNegativeButton(android.R.string.cancel, cancelListener);
			alertDialog = avoidDismiss(alertBuilder.create());
			alertDialog.setOnDismissListener(alertDismissListener);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			isAlertShowing = alertDialog.isShowing();
		}
	}
	
	/**
	 * Dismissal runs alertDismissListener; if no alert has been shown yet, nothing happens.
	 */
	public void dissmissAlert(){
    	if (this.alertDialog != null) {
            this.alertDialog.dismiss();
    	}
	}
	
	 public void dissmissList(){
	    	if (this.listDialog != null) {
	            this.listDialog.dismiss();
	    	}
		}

	public void showMessage(int titleId, int messageId, DialogInterface.OnClickListener listener) {
		String sTitle, sMsg;
		sTitle = context.getResources().getString(titleId);
		sMsg = context.getResources().getString(messageId);
		showMessage(sTitle, sMsg, listener);
	}

	public void showMessage(int titleId, String message, DialogInterface.OnClickListener listener) {
		String sTitle = context.getResources().getString(titleId);
		showMessage(sTitle, message, listener);
	}

	/**
	 * Makes the dialog ignore the back key and consumes the first Search key press (repeat count
	 * 0) by returning true; repeated Search presses and all other keys fall through to default
	 * handling.
	 */
	public <T extends Dialog> T avoidDismiss(T dialog) {
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
	
	/**
	 * Null before any alert is shown and again after the alert is dismissed.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
