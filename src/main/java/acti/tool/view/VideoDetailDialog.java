/*
 * Wraps a CustomDialog built from the video_detail layout, which shows a recording's creator,
 * times and duration and lets the user edit its name and description. Callers fill the fields with
 * setData and read the edits back with getName and getDescription. The positive button is disabled
 * when the dialog shows and then tracks the name field through the ClearableEditTextListener
 * callbacks registered in show: it is enabled only while the name is non-empty.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.ClearableEditTextListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class VideoDetailDialog implements ClearableEditTextListener {
    private CustomDialog mVideoDeatilDialog;
	private TextView mCreator;
    private TextView mStartTime;
    private TextView mEndTime;
    private TextView mDuration;
	private ClearableEditText mName;
	private EditText mDescription;

	private Button mPositiveButton;

	public VideoDetailDialog(Context context, DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
		mVideoDeatilDialog = new CustomDialog(context);
		// Without a negative handler, the dialog is built with its last flag false and made
		// non-cancelable, so the back key cannot close it.
		if (negativeClick == null) {
			mVideoDeatilDialog.setParameters(R.string.video_detail, R.layout.video_detail, positiveClick, negativeClick, true, false);
			mVideoDeatilDialog.setCancelable(false);
		} else {
			mVideoDeatilDialog.setParameters(R.string.video_detail, R.layout.video_detail, positiveClick, negativeClick, true, true);
		}
        mCreator = (TextView) mVideoDeatilDialog.getView().findViewById(R.id.creator_text);
        mStartTime = (TextView) mVideoDeatilDialog.getView().findViewById(R.id.start_time_text);
		mEndTime = (TextView) mVideoDeatilDialog.getView().findViewById(R.id.end_time_text);
        mName = (ClearableEditText) mVideoDeatilDialog.getView().findViewById(R.id.name_edit);
        mDuration = (TextView) mVideoDeatilDialog.getView().findViewById(R.id.duration_text);
		mDescription = (EditText) mVideoDeatilDialog.getView().findViewById(R.id.description_edit);
	}

	public void show() {
		if (!mVideoDeatilDialog.isShow()) {
			mVideoDeatilDialog.show();
			// AlertDialog creates its buttons when first shown, so the button is looked up only
			// after show() and before the text listener is attached.
			mPositiveButton = ((AlertDialog)mVideoDeatilDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
			// Disabled even if setData already filled a name; the next edit of the name field
			// re-evaluates it.
			mPositiveButton.setEnabled(false);
			mName.setListener(this);
		}
	}

	public boolean isShowing() {
		return mVideoDeatilDialog.isShow();
	}

	public void dismiss() {
		if (mVideoDeatilDialog.isShow()) {
			mVideoDeatilDialog.dismiss();
		}
	}

	public void setData(String creator, String duration, String starttime, String endtime, String name, String description) {
	    mName.setText(name);
        mCreator.setText(creator);
		mStartTime.setText(starttime);
		mEndTime.setText(endtime);
		mDuration.setText(duration);
		mDescription.setText(description);
	}

	public String getName() {
		return mName.getText().toString();
	}

	public String getDescription() {
		return mDescription.getText().toString();
	}

	@Override
	public void afterTextChanged(Editable s, ClearableEditText e) {
		// An empty name disables the positive button; any text enables it.
		if (mName.getText().toString().length() == 0) {
			mPositiveButton.setEnabled(false);
		} else {
			mPositiveButton.setEnabled(true);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	    // Focus and before-change callbacks need no action here.
	    return;
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText e) {
	    return;
	}

}
