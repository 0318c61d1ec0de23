/*
 * Lets the user edit a notification server's host, port, account, password and device name, and
 * sends them through the shared NotificationHandler, which reports back through the
 * EndPointRegisteredListener callbacks. On first launch or restore the fragment binds the handler
 * to itself, fills the fields from it and asks it for a device token. Registration or
 * unregistration success moves forward to the main client fragment, and a token failure shows an
 * error and then goes back. Field text survives in the saved-state bundle, while which field had
 * focus is kept in the "EditShare" preferences and gated by the "FocusBoolen" flag.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.EndPointRegisteredListener;
import acti.tool.view.ClearableEditText;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.data.CodeTable;

public class NotificationServerSettingDialogFragment extends CommonFragment implements View.OnClickListener, ClearableEditTextListener, EndPointRegisteredListener {
    private ClearableEditText mNSIP,mNSPort,mNSAccount,mNSPassword,mDeviceName;
    private ImageButton mApply;
    private ImageView mBack;

    private NotificationHandler mNotificationHandler;
    private  RelativeLayout  mMainFrame;
    private Context mContext;
    /**
     * Opened on "EditShare" in onActivityCreated and onRestoreState; it holds one focus boolean
     * per field plus the "FocusBoolen" flag that decides whether onSaveState may overwrite them.
     */
    SharedPreferences prefs;

    /**
     * Shared writer for the focus preferences. reSetFocusStatus writes through it without creating
     * a new one, so it must already have been set by onActivityCreated or onRestoreState.
     */
    SharedPreferences.Editor editor ;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.notification_server, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mContext, prefs and editor are assigned before the superclass call, so they are ready
        // for any later hook that writes focus state through editor.
        mContext = getActivity();
        //save   edittext has focus?
        prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
        editor = prefs.edit();
        super.onActivityCreated(savedInstanceState);
        Log.e("devlog","onActivityCreated");
    }

    @Override
    protected void onFirstTimeLaunched() {
        super.onFirstTimeLaunched();
        // Without a DataManager instance the fragment leaves at once, before initShow runs. The
        // fields stay null on this path, which is why closeKeyBoard and onResume check mNSIP for
        // null.
        if (DataManager.isInstanceNull()) {
            finish(false);
        } else {
            //save  edittext has focus? 第一次进来，每个edittext都没有焦点，并置为false
            reSetFocusStatus();
            mNotificationHandler = NotificationHandler.getInstance();
            mNotificationHandler.init(mContext);
            mNotificationHandler.setBaseView(this);
            mNotificationHandler.setEndPointRegisteredListener(this);

            initShow();
            mNotificationHandler.getDeviceToken();
        }
    }
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        mContext = getActivity();
        mNotificationHandler = NotificationHandler.getInstance();
        mNotificationHandler.init(mContext);
        mNotificationHandler.setBaseView(this);
        mNotificationHandler.setEndPointRegisteredListener(this);

        // initShow first fills the fields with the handler's stored settings. The bundle values
        // written next then overwrite them, so text the user had typed but not applied wins over
        // the stored settings.
        initShow();
        mNotificationHandler.getDeviceToken();

        mNSIP.setText(savedInstanceState.getString("mNSIP"));
        mNSPort.setText(savedInstanceState.getString("mNSPort"));
        mNSAccount.setText(savedInstanceState.getString("mNSAccount"));
        mNSPassword.setText(savedInstanceState.getString("mNSPassword"));
        mDeviceName.setText(savedInstanceState.getString("mDeviceName"));
        //save   edittext has focus?
        prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Each stored flag requests focus in turn. If more than one is true, the last request made
        // wins, with the device name field last in this order.
        if (prefs.getBoolean("mNSIPB", false)) {
            mNSIP.getEditText().requestFocus();
        }
        if (prefs.getBoolean("mNSPortB", false)) {
            mNSPort.getEditText().requestFocus();
        }
        if (prefs.getBoolean("mNSAccountB", false)) {
            mNSAccount.getEditText().requestFocus();
        }
        if (prefs.getBoolean("mNSPasswordB", false)) {
            mNSPassword.getEditText().requestFocus();
        }
        if (prefs.getBoolean("mDeviceNameB", false)) {
            mDeviceName.getEditText().requestFocus();
        }
        // Re-arms the flag that onDestroyView cleared, so the next onSaveState records focus
        // again.
        editor.putBoolean("FocusBoolen", true).commit();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putString("mNSIP", mNSIP.getText().toString());
        outState.putString("mNSPort", mNSPort.getText().toString());
        outState.putString("mNSAccount", mNSAccount.getText().toString());
        outState.putString("mNSPassword", mNSPassword.getText().toString());
        outState.putString("mDeviceName", mDeviceName.getText().toString());
        // does edittext have Focus?
        if (prefs.getBoolean("FocusBoolen", true)) {
            editor.putBoolean("mNSIPB", mNSIP.getEditText().isFocused()).commit();
            editor.putBoolean("mNSPortB", mNSPort.getEditText().isFocused()).commit();
            editor.putBoolean("mNSAccountB", mNSAccount.getEditText().isFocused()).commit();
            editor.putBoolean("mNSPasswordB", mNSPassword.getEditText().isFocused()).commit();
            editor.putBoolean("mDeviceNameB", mDeviceName.getEditText().isFocused()).commit();
        }
    }
    private void reSetFocusStatus() {
        if (mContext == null)
            mContext = getActivity();
        // Only prefs is reopened here. The writes go through the editor created earlier, which was
        // obtained from the same "EditShare" file.
        prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
        editor.putBoolean("FocusBoolen", true).commit();
        editor.putBoolean("mNSIPB", false).commit();
        editor.putBoolean("mNSPortB", false).commit();
        editor.putBoolean("mNSAccountB", false).commit();
        editor.putBoolean("mNSPasswordB", false).commit();
        editor.putBoolean("mDeviceNameB", false).commit();
    }
    private void initShow() {
        mMainFrame = (RelativeLayout) findViewById(R.id.main_frame);
        mNSIP = (ClearableEditText) findViewById(R.id.host_edit);
        mNSPort = (ClearableEditText) findViewById(R.id.port_edit);
        mNSAccount = (ClearableEditText) findViewById(R.id.account_edit);
        mNSPassword = (ClearableEditText) findViewById(R.id.password_edit);
        mDeviceName = (ClearableEditText) findViewById(R.id.device_name_edit);
        mApply = (ImageButton) findViewById(R.id.apply);
        mBack = (ImageView) findViewById(R.id.back);

        // The password field gets the same bold sans-serif face as the plain fields.
        mNSPassword.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

        mApply.setOnClickListener(this);
        mBack.setOnClickListener(this);

        // The fields start from the handler's current settings, and checkButton then sets the
        // apply button's state to match them.
        mNSIP.setText(mNotificationHandler.getNSIP());
        mNSPort.setText(mNotificationHandler.getNSPort());
        mNSAccount.setText(mNotificationHandler.getNSAccount());
        mNSPassword.setText(mNotificationHandler.getNSPassword());
        mDeviceName.setText(mNotificationHandler.getDeviceName());

        checkButton();
        // The main frame is capped at the pixel value that JUtil.dip2px returns for 960. For
        // example, on a screen 2000 px wide where that value is 1920, the frame is 1920 wide and
        // centered below the title. On a screen 1280 px wide it fills the parent.
        int width = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int dip960 =  JUtil.dip2px(mContext, 960);
        RelativeLayout.LayoutParams params =  width > dip960? new RelativeLayout.LayoutParams(dip960, RelativeLayout.LayoutParams.MATCH_PARENT) :
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.title_frame);
        mMainFrame.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only when initShow has run. The early-exit path in
        // onFirstTimeLaunched leaves every field null.
        if (mNSIP == null) return;
        mNSIP.setListener(this);
        mNSPort.setListener(this);
        mNSAccount.setListener(this);
        mNSPassword.setListener(this);
        mDeviceName.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void checkButton(){
        // Emptiness is judged on trimmed text, so a field holding only spaces counts as empty.
        // When any field is empty, the button shows the inactive image and stops taking clicks.
        if (mNSIP.getText().toString().trim().length() == 0 ||
                mNSPort.getText().toString().trim().length() == 0 ||
                mNSAccount.getText().toString().trim().length() == 0 ||
                mNSPassword.getText().toString().trim().length()== 0 ||
                mDeviceName.getText().toString().trim().length() == 0) {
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
            // The host and account are checked before sending. The password is passed untrimmed so
            // that leading or trailing spaces stay part of it, while every other value is trimmed.
            if(checkFieldCorrect()){
                mNotificationHandler.applyForNS(mNSIP.getText().toString().trim(),
                        mNSPort.getText().toString().trim(),
                        mNSAccount.getText().toString().trim(),
                        mNSPassword.getText().toString(),
                        mDeviceName.getText().toString().trim());
            }
        } else if (id == R.id.back) {
            finish(false);
        }
    }
    /**
     * The checks run in order and stop at the first failure, showing one error dialog and
     * returning false. Port and device name are not checked here, because the port is already
     * clamped while typing and checkButton already requires every field to be non-empty.
     */
    private boolean checkFieldCorrect(){
        if(!JUtil.isRightInput(mNSIP.getText().toString().trim(), JUtil.HostRg)){ // check host format
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostFormatMsg), null);
            return false;
        }
        if(!JUtil.isHalfWidth(mNSAccount.getText().toString().trim())){ // check account format
            showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
            return false;
        }
        // The half-width and allowed-character checks share one message. The dot-format check that
        // follows uses a different message.
        if (!JUtil.checkAccountChar(mNSAccount.getText().toString().trim())) {
            showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
            return false;
        }
        if (!JUtil.checkAccountDotFormat(mNSAccount.getText().toString().trim())) {
            showErrorMessage(getString(R.string.error), getString(R.string.InputFormatError ), null);
            return false;
        }

        return true;
    }
    @Override
    public void afterTextChanged(Editable s, ClearableEditText editText) {
        // The button state is refreshed on every edit to any field, so it tracks all five fields
        // live.
        checkButton();
        if(editText.getId() == R.id.port_edit){
            if(mNSPort.getText().toString().length() > 0){
                int port;
                try {
                    // Text that is not a number, or that is too large for an int, falls back to
                    // Integer.MAX_VALUE, so it is clamped to 65535 below.
                    port = Integer.valueOf(mNSPort.getText().toString());
                } catch (NumberFormatException e) {
                    port = Integer.MAX_VALUE;
                }
                // Examples of the clamping: "0" or "-5" becomes "1", "70000" becomes "65535", and
                // "007" passes the range check as 7.
                if(port<1){
                    mNSPort.setText("1");
                } else if(port > 65535){
                    mNSPort.setText("65535");
                }
                // strip leading zeros
                if(mNSPort.getText().toString().startsWith("0"))
                {
                    // This reads the text after any clamping. A clamped value such as "1" or
                    // "65535" never starts with zero, so only in-range input such as "007" is
                    // rewritten, here to "7".
                    mNSPort.setText(String.valueOf(port));
                }
                // Rewriting the text would otherwise leave the caret somewhere else, so it is put
                // back at the end.
                mNSPort.setSelection(mNSPort.getText().toString().length());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, ClearableEditText editText) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }
    @Override
    public void onGotDeviceTokenSuccess(String deviceToken) {

    }

    @Override
    public void onGotDeviceTokenFail() {
        // The failure code from CodeTable is shown in brackets after the message. Dismissing the
        // dialog returns to the main fragment with the backward animation.
        showErrorMessage(getString(R.string.error),
                getString(R.string.connect_to_notification_server_failed) + "("+ CodeTable.GET_DEVICE_TOKEN_CONNECT_FAILED + ")", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        finish(false);
                    }
                });
    }

    @Override
    public void onRegisteredEndpointSuccess(String ns) {
        // Successful registration or unregistration both leave with the forward animation.
        finish(true);
    }

    @Override
    public void onRegisteredEndpointFail() {

    }

    @Override
    public void onUnRegisteredSuccess() {
        finish(true);
    }

    @Override
    public void onUnRegisteredFail() {

    }

    private void closeKeyBoard(){
        // The fields are null when finish is called from the early exit in onFirstTimeLaunched, so
        // the method returns before touching them.
        if (mNSIP == null) return;
        UIAdjuster.closeKeyBoard(getActivity(), mNSIP.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), mNSPort.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), mNSAccount.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), mNSPassword.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), mDeviceName.getEditText());
    }

    private void finish(boolean next) {
        closeKeyBoard();
        DialogFragmentManager.Animator animator = (next) ? DialogFragmentManager.Animator.NEXT : DialogFragmentManager.Animator.PREVIOUS;
        // Navigation happens only if the main client fragment is registered with the manager.
        // Otherwise only the keyboard is closed and this fragment stays.
        if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null) {
            DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.MainMoblieClient, animator, null);
        }
    }

    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        super.OnKeyBackistener(keyCode, event);
        // The hardware back key leaves the screen the same way the back image does, with the
        // backward animation.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish(false);
        }
    }

    //save   edittext has focus?
    //檢查edittext 沒有焦點
    @Override
    public void onDestroyView() {
        // Clearing the flag stops any onSaveState that runs after the view is gone from
        // overwriting the focus state already stored. onRestoreState and reSetFocusStatus set the
        // flag to true again.
        editor.putBoolean("FocusBoolen", false).commit();
        super.onDestroyView();
    }

}
