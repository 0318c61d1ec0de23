/*
 * A confirmation dialog whose view is added straight to the WindowManager as a full-screen
 * translucent overlay, using an alternative rotated layout when asked. The title, the message and
 * each button stay hidden until their setter is called. show and dismiss add and remove the view,
 * with mIsShowing tracking the state. A tap on OK or Cancel reports the id from setId to the
 * matching listener and then dismisses.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.DialogNegativeListener;
import acti.tool.listener.DialogPositiveListener;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogForLandscape implements View.OnClickListener{
	private DialogPositiveListener mDialogPositiveListener;
	private DialogNegativeListener mDialogNegativeListener;
	private TextView mTitle, mMessage, mOK, mCancel;
	private LinearLayout mDialog;
	private View mLine;
	private boolean mIsShowing;
	private View mConvertView;
	private WindowManager mWindowManager;
	/**
	 * Passed to the listeners so that a shared listener can tell dialogs apart; it is 0 unless
	 * setId is called.
	 */
	private int mID;
	
	public DialogForLandscape(Context context, boolean isRotate90){
		
		LayoutInflater inflater = LayoutInflater.from(context);
		if(isRotate90)
			mConvertView = inflater.inflate(R.layout.rotate_90_dialog_in_landscape,null);
		else
			mConvertView = inflater.inflate(R.layout.dialog_in_landscape,null);
		
		mTitle = (TextView)mConvertView.findViewById(R.id.title);
		mMessage = (TextView)mConvertView.findViewById(R.id.message);
		mOK = (TextView)mConvertView.findViewById(R.id.ok);
		mCancel = (TextView)mConvertView.findViewById(R.id.cancel);
		mDialog = (LinearLayout)mConvertView.findViewById(R.id.dialog);
		mLine = mConvertView.findViewById(R.id.line);

		mLine.setVisibility(View.GONE);
		mTitle.setVisibility(View.GONE);
		mMessage.setVisibility(View.GONE);
		mOK.setVisibility(View.GONE);
		mCancel.setVisibility(View.GONE);
		
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int Screen_W = mWindowManager.getDefaultDisplay().getWidth();
		int Screen_H = mWindowManager.getDefaultDisplay().getHeight();
		int devideW;
		// The box side is 90% of the shorter screen side, e.g. 972 px on a 1920x1080 screen; it
		// sets the height for the rotated layout and the width otherwise.
		devideW = (Screen_W > Screen_H) ? Screen_H*9/10 : Screen_W*9/10;
		if(isRotate90)
			mDialog.getLayoutParams().height = devideW;
		else
			mDialog.getLayoutParams().width = devideW;
		
		mIsShowing = false;
		mCancel.setOnClickListener(this);
		mOK.setOnClickListener(this);
	}
	
	public void setId(int id){
		mID = id;
	}
	
	public void show(){
		// The guard keeps the same view from being added to the window twice.
		if(mIsShowing)
			return ;
		
		LayoutParams params = new LayoutParams();
		params.width = LayoutParams.FILL_PARENT;
		params.height = LayoutParams.FILL_PARENT;
		params.format = PixelFormat.TRANSLUCENT;
		params.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN;
		mWindowManager.addView(mConvertView, params);
		
		mIsShowing = true;
	}
	
	public void dismiss(){
		// The guard avoids removing a view that is not attached.
		if(!mIsShowing)
			return ;
		
		mWindowManager.removeView(mConvertView);
		mIsShowing = false;
	}
	
	/**
	 * @return the mIsShowing
	 */
	public boolean isShowing() {
		return mIsShowing;
	}

	public void setTitle(String title){
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
	}
	
	public void setMessage(String message){
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
	}
	
	public void setDialogPositiveListener(DialogPositiveListener listener){
		this.mDialogPositiveListener = listener;
		// The divider line appears only once both buttons are present, whichever listener is set
		// first.
		if(mDialogNegativeListener != null)
			mLine.setVisibility(View.VISIBLE);
		mOK.setVisibility(View.VISIBLE);
	}
	
	public void setDialogNegativeListener(DialogNegativeListener listener){
		this.mDialogNegativeListener = listener;
		if(mDialogPositiveListener != null)
			mLine.setVisibility(View.VISIBLE);
		mCancel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.ok){
			if(mDialogPositiveListener != null)
				mDialogPositiveListener.onPositiveClick(mID);
			// Dismisses even when no listener is set.
			dismiss();
		}
		else if(id == R.id.cancel){
			if(mDialogNegativeListener != null)
				mDialogNegativeListener.onNegativeClick(mID);
			dismiss();
		}
	}
}
