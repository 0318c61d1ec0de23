/*
 * Handles the save action of the bookmark form, either as a button in an alert dialog or as an
 * apply view in a fragment dialog. A click first checks the bookmark time against the form's start
 * and end times. It then builds a bookmark XML body, picks the add-bookmark URL and login
 * credentials from DataManager, and hands an AddBookmarkAction to the XmlHandler. The action
 * reports back through onFinished, which closes the progress and form dialogs and, on failure,
 * posts to MyHandler to show the error dialog. setBookmarkParameter must be called before any
 * click.
 */
package acti.tool.listener;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.FragmentFilterDialog;
import acti.xml.action.AddBookmarkAction;
import acti.xml.action.XmlHandler;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zendeza.data.UrlManager;

import java.lang.reflect.Field;

public class BookmarkListener implements DialogInterface.OnClickListener,
						 View.OnClickListener, OnActionFinishedListener{

	private Context context;

	private Device device;

	private XmlHandler xmlHandler;

	/**
	 * Form whose name, description, channel and times feed both the check and the XML body; when
	 * it is null, the time checks are skipped.
	 */
	private AddBookmarkDialog bookmarkDialog;


	private ProgressDialog progress;

	/**
	 * Alert dialog held open while the request runs; onFinished closes it, and the view path sets
	 * it to null.
	 */
	private DialogInterface dialog;

	/**
	 * Used with tag only when bookmarkDialog is null, to find and close the filter fragment.
	 */
	private FragmentManager fm;

	private String tag;

	private MyHandler myHandler;

	private ErrorDialogListener errorDialogListener;

	/**
	 * Message code posted to MyHandler when the request reports failure.
	 */
	private final int BookmarkFaill = 0;

	/**
	 * String resource id of the error dialog now shown, or 0 when none is pending; reset when that
	 * dialog's button is pressed.
	 */
	private int errorMessage = 0;

	// ============================================================================================
	// Constructor
	// ============================================================================================
	// Constructor
	public BookmarkListener(Context context) {
		this.context = context;
		xmlHandler = new XmlHandler();

		// Built with no looper argument, so it delivers messages on the thread that runs this
		// constructor, whichever thread calls onFinished.
		myHandler = new MyHandler();

		errorDialogListener = new ErrorDialogListener();
	}
	// ============================================================================================
	// public methods
	// ============================================================================================
	public void setBookmarkParameter(Device device, AddBookmarkDialog bookmarkDialog){
		// Both must be set before a click: device supplies the source id for CMS servers, and
		// bookmarkDialog supplies the form data.
		this.device = device;
		this.bookmarkDialog = bookmarkDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing is sent when the check fails, because isCheck has already shown the error
		// dialog.
		if (isCheck()) {
			InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

			// keep a reference to the dialog
			this.dialog = dialog;

			try {
			    // Reads mShowing from the dialog's superclass by reflection; if that field is
			    // absent, the exception is only printed and the dialog closes as usual after the
			    // click.
			    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			    field.setAccessible(true);
			    // set mShowing to false to prevent dismiss Dialog
			    field.set(dialog, false);
			} catch (Exception e) {
			    e.printStackTrace();
			}

			progress = JDialog.showProgressDialog(context, null, false);

			AddBookmarkAction addBookmarkAction = new AddBookmarkAction();

			String destUrl;
			// CMS servers address the bookmark to the device's source, so its id goes into the
			// URL; other servers get null in its place.
			if (DataManager.getInstance().getProductInfo().getProduct() ==
					ProductInfo.ServerType.CMS) {
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				destUrl = UrlManager.getInstance().getAddBookmark(
						DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort,
						source.getId());
			} else {
				destUrl = UrlManager.getInstance().getAddBookmark(
						DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort, null);
			}
			addBookmarkAction.setParameter(destUrl,
					DataManager.getInstance().getSitesListData().LoginAccount,
					DataManager.getInstance().getSitesListData().LoginPassword,
					this);
			addBookmarkAction.setString(getString());
			// The request completes through onFinished on this listener.
			xmlHandler.start(addBookmarkAction);
		}

	}

	// ============================================================================================
	// private methods
	// ============================================================================================
	// check that the bookmark time lies between the start and end times
	private Boolean isCheck(){
		// Starts false and becomes true when the form is missing or its start or end time is null
		// or "0", so no range is enforced in those cases.
		boolean isTrue = false;

		if(bookmarkDialog == null || bookmarkDialog.getStartTime() == null ||
		   bookmarkDialog.getStartTime().equals("0") || bookmarkDialog.getEndTime() == null ||
		   bookmarkDialog.getEndTime().equals("0") ) {
			isTrue=true;
		} else {
			// Times are parsed as decimal longs. For example, time 150 with start 100 and end 200
			// passes, while time 250 shows the error and returns false. Non-numeric text makes
			// parseLong throw.
			if(Long.parseLong(bookmarkDialog.getTime()) < Long.parseLong(bookmarkDialog.getStartTime())) {
				showMessage(R.string.setBookmarkTimeFailedMsg);
			} else if(Long.parseLong(bookmarkDialog.getTime()) > Long.parseLong(bookmarkDialog.getEndTime())) {
				showMessage(R.string.setBookmarkTimeFailedMsg);
			} else if(Long.parseLong(bookmarkDialog.getStartTime()) > Long.parseLong(bookmarkDialog.getEndTime())) {
				showMessage(R.string.setBookmarkTimeFailedMsg);
			}else {
				isTrue=true;
			}

		}
		return isTrue;
	}

	public void showMessage(int message){
		// errorMessage always receives the time-failure id, while the dialog text comes from the
		// message argument.
		errorMessage = R.string.setBookmarkTimeFailedMsg;
		JDialog.showMessage(context,
				context.getString(R.string.loginFailErrorTitle),
				context.getString(message).toString(), errorDialogListener);
	}

	private String getString(){
		StringBuilder string = new StringBuilder();

		// <Bookmark>
        //   <Name></Name>
        //   <Description></Description>
        //   <Channel>0</Channel>
        //   <BookmarkTime>1456128928231</BookmarkTime>
		//   <BookmarkStartTime>1456128928231</BookmarkStartTime>
		//   <BookmarkEndTime>1456128928231</BookmarkEndTime>
        // </Bookmark>
		string.append("<Bookmark>");
		// Name and description pass through TextUtils.htmlEncode, so "A&B" becomes "A&amp;B"; the
		// channel and the three times are inserted as returned.
		string.append("<Name>").append(TextUtils.htmlEncode(bookmarkDialog.getName())).append("</Name>");
		string.append("<Description>").append(TextUtils.htmlEncode(bookmarkDialog.getDescription())).append("</Description>");
		string.append("<Channel>").append(bookmarkDialog.getDevice()).append("</Channel>");
		string.append("<BookmarkTime>").append(bookmarkDialog.getTime()).append("</BookmarkTime>");
		string.append("<BookmarkStartTime>").append(bookmarkDialog.getStartTime()).append("</BookmarkStartTime>");
		string.append("<BookmarkEndTime>").append(bookmarkDialog.getEndTime()).append("</BookmarkEndTime>");
		string.append("</Bookmark>");

		return string.toString();
	}

	private class ErrorDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Pressing the error dialog's button resets the pending error to 0.
			errorMessage = 0;
		}
	}



	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object str) {
		// The failure dialog is raised through the handler instead of directly inside this
		// callback.
		if(!isSuccess) {
			sendMessage(BookmarkFaill);
		}

		try {
		    // Restores mShowing so that dismiss takes effect. On the view path, dialog is null,
		    // the lookup throws inside this try, and the null check below skips the dismiss.
		    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
		    field.setAccessible(true);
		    // set mShowing value to true , so dialog can be dismissed
		    field.set(dialog, true);
		} catch (Exception e) {
		    e.printStackTrace();
		}

		if(dialog != null) {
			dialog.dismiss();
		}

		if(progress != null) {
			progress.dismiss();
		}
	}

	private void sendMessage(int msg) {
		Message message = new Message();
		message.what = msg;
		myHandler.sendMessage(message);
	}


	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == BookmarkFaill) {
				showMessage(R.string.setBookmarkFailedMsg);
			}
		}
	}

	public int getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void onClick(View v) {
	       // Only the apply button sends, and only after isCheck passes; every click, including
	       // other buttons, then clears the bookmark data and closes the form.
	       if (v.getId() == R.id.apply && isCheck()) {
				if (context != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

					// The bookmark form is closed below, so onFinished has no earlier dialog to close.
					this.dialog = null;

					progress = JDialog.showProgressDialog(context, null, false);

					AddBookmarkAction addBookmarkAction = new AddBookmarkAction();

					String destUrl;
			   		if (DataManager.getInstance().getProductInfo().getProduct() ==
					ProductInfo.ServerType.CMS) {
						Source source = DataManager.getInstance().getSource(device.getSourceId());
						destUrl = UrlManager.getInstance().getAddBookmark(
								DataManager.getInstance().getSitesListData().LoginHost,
								DataManager.getInstance().getSitesListData().LoginPort,
								source.getId());
					} else {
						destUrl = UrlManager.getInstance().getAddBookmark(
								DataManager.getInstance().getSitesListData().LoginHost,
								DataManager.getInstance().getSitesListData().LoginPort, null);
					}
					addBookmarkAction.setParameter(destUrl,
							DataManager.getInstance().getSitesListData().LoginAccount,
							DataManager.getInstance().getSitesListData().LoginPassword,
							this);
					addBookmarkAction.setString(getString());
					xmlHandler.start(addBookmarkAction);
					// The form closes as soon as the send starts, without waiting for onFinished.
					bookmarkDialog.dismiss();
			   	}
		}
		DataManager.getInstance().clearnBookMarkData();
		// When there is no form, this falls back to the filter fragment found by tag, if
		// setFragmentManager supplied one.
		if(bookmarkDialog!=null)
		bookmarkDialog.dismiss();
		else if (fm !=null) {
		      FragmentFilterDialog fragmentFilterDialog= ( FragmentFilterDialog) fm.findFragmentByTag(tag);
		      if (fragmentFilterDialog!=null) {
		       fragmentFilterDialog.dismiss();
		      }
		   }
	}

	/**
	 * Supplies the manager and tag used to close the filter dialog when no bookmark form is set.
	 */
	public void setFragmentManager(FragmentManager fragmentManager,String tag) {
	    this.fm=fragmentManager;
	    this.tag=tag;
	}
}
