/*
 * Edits notification-server host, port, account, password and device name, then registers them
 * through the shared NotificationHandler. onCreate finishes at once when DataManager has no
 * instance; otherwise it registers itself as the handler's view and endpoint listener, fills the
 * fields and requests a device token. onPause writes the field text into the activity's own
 * Intent, and initShow reads it back when isRotation is set instead of loading the handler's
 * stored values. Apply stays unclickable until every field has non-blank text, is re-checked after
 * each edit, and validates host and account before calling applyForNS. The activity closes on
 * registration or unregistration success, or when the device-token error dialog is dismissed.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.EndPointRegisteredListener;
import acti.tool.view.ClearableEditText;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.data.CodeTable;

public class NotificationServerSetting extends JActivity implements View.OnClickListener, ClearableEditTextListener, EndPointRegisteredListener {

	private RelativeLayout mMainFrame;
	private ClearableEditText mNSIP, mNSPort, mNSAccount, mNSPassword, mDeviceName;
	private NotificationHandler mNotificationHandler;
	private String beforeAccount;
	private ImageButton mApply;
	private ImageView mBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_server);
		// Finishing here leaves every view field unset, so nothing else in onCreate may touch them
		// on this path.
		if (DataManager.isInstanceNull()) {
			finish();
		} else {
			mNotificationHandler = NotificationHandler.getInstance();
			mNotificationHandler.init(this);
			mNotificationHandler.setBaseView(this);
			mNotificationHandler.setEndPointRegisteredListener(this);
			initShow();

			// Requested only after the fields are shown; the result comes back through
			// onGotDeviceTokenSuccess or onGotDeviceTokenFail.
			mNotificationHandler.getDeviceToken();
		}

	}

	private void initShow() {
		mMainFrame = (RelativeLayout)findViewById(R.id.main_frame);
		mNSIP = (ClearableEditText)findViewById(R.id.host_edit);
		mNSPort = (ClearableEditText)findViewById(R.id.port_edit);
		mNSAccount = (ClearableEditText)findViewById(R.id.account_edit);
		mNSPassword = (ClearableEditText)findViewById(R.id.password_edit);
		mDeviceName = (ClearableEditText)findViewById(R.id.device_name_edit);
		mApply = (ImageButton)findViewById(R.id.apply);
		mBack = (ImageView)findViewById(R.id.back);
		mNSPassword.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		mApply.setOnClickListener(this);
		mBack.setOnClickListener(this);
		
		if(getIntent().getBooleanExtra("isRotation", false)){
			mNSIP.setText(getIntent().getStringExtra("mNSIP"));
			mNSPort.setText(getIntent().getStringExtra("mNSPort"));
			mNSAccount.setText(getIntent().getStringExtra("mNSAccount"));
			mNSPassword.setText(getIntent().getStringExtra("mNSPassword"));
			mDeviceName.setText(getIntent().getStringExtra("mDeviceName"));
		}else{
			mNSIP.setText(mNotificationHandler.getNSIP());
			mNSPort.setText(mNotificationHandler.getNSPort());
			mNSAccount.setText(mNotificationHandler.getNSAccount());
			mNSPassword.setText(mNotificationHandler.getNSPassword());
			mDeviceName.setText(mNotificationHandler.getDeviceName());
		}
		
		
		checkButton();


		// set the area of main_frame
		int windows_width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int dialog_width = JUtil.dip2px(this, 960);
		RelativeLayout.LayoutParams params = null;
		if (windows_width > dialog_width) {
			params = new RelativeLayout.LayoutParams(dialog_width, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.title_frame);
		mMainFrame.setLayoutParams(params);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached only after initShow has set the initial text.
		mNSIP.setListener(this);
		mNSPort.setListener(this);
		mNSAccount.setListener(this);
		mNSPassword.setListener(this);
		mDeviceName.setListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		//Save data while rotating
		getIntent().putExtra("isRotation", true);
		getIntent().putExtra("mNSIP", mNSIP.getText().toString());
		getIntent().putExtra("mNSPort", mNSPort.getText().toString());
		getIntent().putExtra("mNSAccount", mNSAccount.getText().toString());
		getIntent().putExtra("mNSPassword", mNSPassword.getText().toString());
		getIntent().putExtra("mDeviceName", mDeviceName.getText().toString());
	}
	
	/** 
	 * check apply button's status 
	 * **/
	private void checkButton() {
		// Fields are trimmed first, so a field holding only spaces counts as empty and keeps Apply
		// disabled.
		if (mNSIP.getText().toString().trim().length() == 0 || mNSPort.getText().toString().trim().length() == 0 || mNSAccount.getText().toString().trim().length() == 0
				|| mNSPassword.getText().toString().trim().length() == 0 || mDeviceName.getText().toString().trim().length() == 0) {
			mApply.setImageResource(R.drawable.done_unactivity2x);
			mApply.setClickable(false);
		} else {
			mApply.setImageResource(R.drawable.done_activity2x);
			mApply.setClickable(true);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.apply) {
			if (checkFieldCorrect()) {
				// The password is sent untrimmed, while the other fields are trimmed.
				mNotificationHandler.applyForNS(mNSIP.getText().toString().trim(), mNSPort.getText().toString().trim(), mNSAccount.getText().toString().trim(),
						mNSPassword.getText().toString(), mDeviceName.getText().toString().trim());
			}
		} else if (id == R.id.back) {
			finish();
		}
	}

	private boolean checkFieldCorrect() {
		// Checks run in order and only the first failure shows a message before returning false;
		// the port is not checked here because afterTextChanged already clamps it.
		if (!JUtil.isRightInput(mNSIP.getText().toString().trim(), JUtil.HostRg)) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostFormatMsg), null);
		} else if (!JUtil.isHalfWidth(mNSAccount.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
		} else if (!JUtil.checkAccountChar(mNSAccount.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
		} else if (!JUtil.checkAccountDotFormat(mNSAccount.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error), getString(R.string.InputFormatError), null);
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText clearableEditText) {

	}

	@Override
	public void afterTextChanged(Editable text, ClearableEditText clearableEditText) {
		checkButton();

		if (clearableEditText.getId() == R.id.port_edit) {
			// Examples: "0" parses to 0 and becomes "1"; "70000" becomes "65535"; "007" is in
			// range but starts with "0", so it is rewritten as "7". Text that is not an int, such
			// as more than ten digits, makes Integer.valueOf throw.
			if (mNSPort.getText().toString().length() > 0) {// keep the port within 1..65535 and drop leading zeros
				int port = Integer.valueOf(mNSPort.getText().toString());
				if (port < 1) {
					mNSPort.setText("1");
				} else if (port > 65535) {
					mNSPort.setText("65535");
				}

				if (mNSPort.getText().toString().startsWith("0")) {
					mNSPort.setText(String.valueOf(port));
				}
				
				// Moves the caret to the end after a possible rewrite.
				mNSPort.setSelection(mNSPort.getText().toString().length());
			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

	}


	@Override
	public void onRegisteredEndpointSuccess(String endPoint) {
		finish();
	}

	@Override
	public void onRegisteredEndpointFail() {
	}

	@Override
	public void onUnRegisteredSuccess() {
		finish();
	}

	@Override
	public void onUnRegisteredFail() {

	}

	@Override
	public void onGotDeviceTokenSuccess(String deviceToken) {
		
		
	}

	@Override
	public void onGotDeviceTokenFail() {
		// The code-table error code is appended in parentheses, and dismissing the dialog closes
		// the activity.
		showErrorMessage(getString(R.string.error), getString(R.string.connect_to_notification_server_failed) + "(" + CodeTable.GET_DEVICE_TOKEN_CONNECT_FAILED + ")", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				finish();
			}
		});
	}

}
