/*
 * Edits one site record (name, host, port, timeout, account, password, type, local flag, channel,
 * stream protocol, URI and notification toggle) and saves it through SiteDBHelper, either as a new
 * row or as an update. initShow fills the form from the fragment arguments, from the database row
 * for SITE_ID, or from the bundle written by onSaveState after recreation. The text listeners keep
 * the detect and apply buttons in step with the fields and clamp numeric input. Detect runs a
 * chain of XmlHandler actions whose outcome onFinished passes to MyHandler, which calls setLayout.
 * Apply validates, checks duplicates and hands off to NotificationHandler; the listener callbacks
 * then call addSite or updateSite and return to the main fragment. serverType, mProtocolType, the
 * static dialogShow and the "EditShare" focus flags are shared by these paths.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.DialogFragmentManager.Animator;
import acti.com.framework.DialogFragmentManager.FragmentType;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.ListDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.VideoServer;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.NotificationRegisteredListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.ClearableEditText;
import acti.xml.action.CamSystemInfoAction;
import acti.xml.action.ProductionInfoAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrDeviceInfoAction;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.util.HashMap;

/**
 * Acts as its own listener for view clicks, list-dialog picks, text edits, XML detection results
 * and notification-server callbacks, so every path from user input to a saved record runs through
 * methods of this one object.
 */
public class SiteEditDialogFragment extends CommonFragment implements View.OnClickListener,
        OnActionFinishedListener, ClearableEditTextListener, NotificationRegisteredListener,
        DialogInterface.OnClickListener {

    /**
     * Message codes for MyHandler: Success is sent as soon as any detection step reports isOk, and
     * Cancel_Loading only after the last step in the chain has failed.
     */
    private final int Success = 0;
    private final int Cancel_Loading = 1;

    /**
     * Records which list dialog was opened last (1 type, 2 channel, 3 protocol), because all three
     * share one onClick(DialogInterface, int) that must know how to read `which`; being static, it
     * is shared by every instance of this fragment.
     */
    private static int dialogShow;
    private Context mContext;
    private String beforeAccount;
    /**
     * serverType is the type the form currently shows and what getContentValues saves;
     * mOldServerType is the stored type on edit, or MediaServer on add, and setLayout compares the
     * two to reset the receive button.
     */
    private ServerType serverType;
    private ServerType mOldServerType;
    private SiteDBHelper mSiteDBHelper;
    private MyHandler mMyHandler;
    private ImageView back;
    private ImageView apply;
    private TextView type;
    private TextView product;
    private TextView channel;
    private TextView detect;
    private ClearableEditText port;
    private ClearableEditText host;
    private ClearableEditText timeout;
    private ClearableEditText name;
    private ClearableEditText account;
    private ClearableEditText password;
    private RelativeLayout channelFrame;
    private RelativeLayout typeFrame;
    private RelativeLayout localFrame;
    private RelativeLayout mainFrame;
    private TextView editTextModeTitle;
    private String[] typeItem;
    private CheckBox local;
    private String[] channelList;
    /**
     * Database key of the site being edited; null on a fresh add, and carried across recreation
     * under "SITE_ID" when set.
     */
    private String tempSiteID;
    /**
     * Accumulates the error code across the detection chain in onFinished, and is read once the
     * last step fails.
     */
    private String detectErrorCode;

    private XmlHandler mXmlHandler;

    /**
     * The mOld* values are taken from the stored row and passed next to the new values in
     * applyForUpdate; mOldName also lets an unchanged name skip the duplicate-name check.
     */
    private String mOldHost;
    /**
     * mPort and mHost hold the field text as it was just before an edit (set in
     * beforeTextChanged), so afterTextChanged can tell whether the text really changed.
     */
    private String mPort;
    private String mOldPort;
    private String mOldName;
    private String mOldAccount;
    private String mOldTypeId;
    private String mHost;
    /**
     * Subscription ARN for this site's notifications; normalised to "" rather than null, replaced
     * by the notification callbacks and written to the SUBSCRIPTIONARN column.
     */
    private String mSubscriptionArn;
    private ImageButton mReceiveButton;
    private TextView mReceiveText;
    private TextView mNotificationText;
    private TextView mProtocol;
    /**
     * Current state of the receive toggle; mOldIsReceived (below) keeps the stored value so that
     * setLayout and applyForUpdate can compare against it.
     */
    private boolean mIsReceived;
    private boolean mIsSuccessApply;
    private RelativeLayout mNotificationFrame;
    private NotificationHandler mNotificationHandler;

    private RelativeLayout mProtocolFrame;
    private String[] mProtocolItem;
    /**
     * Stream protocol code, matched to mProtocolItem in setLayout: 0 hides the protocol choice, 1
     * is "TCP", 3 is "RTP/RTSP TCP" and 2 is "RTP/RTSP UDP"; it is saved to the PROTOCOL column.
     */
    private byte mProtocolType;

    private ClearableEditText mURI;
    private RelativeLayout mURIFrame;

    private boolean Status; // true is add site, false is edit site.
    /**
     * Count of stored sites passed in as "DB_SIZE" (default 0); apply refuses to add once it is
     * above 256.
     */
    private int dataCount;
    /**
     * Is false while onResume attaches the text listeners, so text events fired during that setup
     * cannot reset serverType in afterTextChanged.
     */
    private boolean isInitFinished;

    private boolean mOldIsReceived;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers this fragment as the receiver of ListDialog picks before any dialog can be
        // shown, so the type, channel and protocol lists all come back to onClick(DialogInterface,
        // int).
        ListDialog.setOnClickListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.site_edit, container, false);
        return rootView;
    }

    /**
     * Preferences under "EditShare" hold one boolean per input field saying which field had focus,
     * plus "EditFocusBoolen", which gates whether onSaveState records them.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mContext = getActivity();
        // Both prefs and editor are assigned here, and reSetFocusStatus writes through editor
        // without creating it, so it depends on this assignment having run first.
        prefs = mContext.getSharedPreferences("EditShare", 0);
        editor = prefs.edit();

        super.onActivityCreated(savedInstanceState);
    }


    @Override
    protected void onFirstTimeLaunched() {
        super.onFirstTimeLaunched();

        // Without a DataManager instance the form cannot be set up, so the hosting activity is
        // closed instead.
        if (DataManager.isInstanceNull()) {
            getActivity().finish();
        } else {
            mContext = getActivity();

            // Starts each fresh launch with only the name field flagged as focused.
            reSetFocusStatus();

            mNotificationHandler = NotificationHandler.getInstance();
            mNotificationHandler.init(mContext);
            mNotificationHandler.setRegisteredListener(this);
            mNotificationHandler.setBaseView(this);
            mIsSuccessApply = false;
            mMyHandler = new MyHandler();
            mSiteDBHelper = new SiteDBHelper(mContext);
            // A null state makes initShow take its values from the fragment arguments.
            initShow(null);
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        mContext = getActivity();
        mNotificationHandler = NotificationHandler.getInstance();
        mNotificationHandler.init(mContext);
        mNotificationHandler.setRegisteredListener(this);
        mNotificationHandler.setBaseView(this);
        mIsSuccessApply = false;
        mMyHandler = new MyHandler();
        mSiteDBHelper = new SiteDBHelper(mContext);
        initShow(savedInstanceState);

        // restore the focused field
        prefs = mContext.getSharedPreferences("EditShare", 0);
        editor = prefs.edit();
        // The flags are checked in order, so if more than one were true the last field requested
        // (password at the latest) ends up with focus.
        if (prefs.getBoolean("name", false)) {
            name.getEditText().requestFocus();
        }

        if (prefs.getBoolean("host", false)) {
            host.getEditText().requestFocus();
        }

        if (prefs.getBoolean("port", false)) {
            port.getEditText().requestFocus();
        }

        if (prefs.getBoolean("timeout", false)) {
            timeout.getEditText().requestFocus();
        }

        if (prefs.getBoolean("account", false)) {
            account.getEditText().requestFocus();
        }

        if (prefs.getBoolean("password", false)) {
            password.getEditText().requestFocus();
        }

        // Re-opens the gate so the next onSaveState records focus again.
        editor.putBoolean("EditFocusBoolen", true).commit();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Everything goes into a nested bundle under "SaveBundle", which initShow reads back with
        // getBundle; isRotation set to true below sends initShow into the restore branch instead
        // of the database branch.
        Bundle saveBundle = new Bundle();
        saveBundle.putBoolean("STATUS", Status);
        saveBundle.putString("ActiStream", name.getText().toString());
        saveBundle.putString("ServerType", name.getText().toString());
        saveBundle.putString("NAME", name.getText().toString());
        saveBundle.putString("HOST", host.getText().toString());
        saveBundle.putString("PORT", port.getText().toString());
        saveBundle.putString("TIMEOUT", timeout.getText().toString());
        saveBundle.putString("ACCOUNT", account.getText().toString());
        saveBundle.putString("PASSWORD", password.getText().toString());
        saveBundle.putString("VIDEO_SERVER_SELECT", channel.getText().toString());
        saveBundle.putString("SUBSCRIPTIONARN", mSubscriptionArn);
        saveBundle.putBoolean("ISRECEIVED", mIsReceived);
        saveBundle.putByte("PROTOCOL_TYPE", mProtocolType);
        saveBundle.putString("URI", mURI.getText().toString());

        // The channel count is stored as a string; initShow parses it with Integer.valueOf and
        // uses 0 when the key is missing.
        if (channelList != null)
            saveBundle.putString("VIDEO_SERVER_CHANNELS", String.valueOf(channelList.length));

        // TYPE_ID uses the same "<serverType>/<local checked>" form as the database column, for
        // example "MediaServer/false", so initShow can parse both with ServerType.getType and
        // contains("true").
        saveBundle.putString("TYPE_ID", serverType + "/" + String.valueOf(local.isChecked()));
        saveBundle.putBoolean("isRotation", true);
        // Stores whether detect is enabled; after restore, enableButton turns detect and apply
        // both on or both off from this one flag.
        saveBundle.putBoolean("isApply", detect.isEnabled());

        if (tempSiteID != null)
            saveBundle.putString("SITE_ID", tempSiteID);

        outState.putBundle("SaveBundle", saveBundle);
        // Looks the input fields up again before reading which one holds focus.
        name = (ClearableEditText) findViewById(R.id.name_edit);
        host = (ClearableEditText) findViewById(R.id.host_edit);
        port = (ClearableEditText) findViewById(R.id.port_edit);
        timeout = (ClearableEditText) findViewById(R.id.timeout_edit);
        account = (ClearableEditText) findViewById(R.id.account_edit);
        password = (ClearableEditText) findViewById(R.id.password_edit);

        // remember which field has the focus
        if (prefs.getBoolean("EditFocusBoolen", true)) {
            editor.putBoolean("name", name.getEditText().isFocused()).commit();
            editor.putBoolean("host", host.getEditText().isFocused()).commit();
            editor.putBoolean("port", port.getEditText().isFocused()).commit();
            editor.putBoolean("timeout", timeout.getEditText().isFocused()).commit();
            editor.putBoolean("account", account.getEditText().isFocused()).commit();
            editor.putBoolean("password", password.getEditText().isFocused()).commit();
        }
    }

    /**
     * Resets the focus flags so that only name is marked focused, for the next restore to use.
     */
    private void reSetFocusStatus() {
        if (mContext == null) {
            mContext = getActivity();
        }
        prefs = mContext.getSharedPreferences("EditShare", 0);
        editor.putBoolean("EditFocusBoolen", true).commit();
        editor.putBoolean("name", true).commit();
        editor.putBoolean("host", false).commit();
        editor.putBoolean("port", false).commit();
        editor.putBoolean("timeout", false).commit();
        editor.putBoolean("mNSPasswordB", false).commit();
        editor.putBoolean("account", false).commit();
        editor.putBoolean("password", false).commit();
    }

    /**
     * Builds the form from one of three sources: the bundle saved by onSaveState when
     * savedInstanceState is given, the database row when the arguments name an existing site, or
     * add-mode defaults.
     */
    private void initShow(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reuses an XmlHandler stored under "mXmlHandler" if there is one and creates a new
            // one otherwise; either way its listener is pointed at this instance so detection
            // results reach onFinished.
            mXmlHandler = (XmlHandler) savedInstanceState.getSerializable("mXmlHandler");
        }

        if (mXmlHandler == null) {
            mXmlHandler = new XmlHandler();
        }

        mXmlHandler.setListener(this);

        mainFrame = (RelativeLayout) findViewById(R.id.main_frame);
        editTextModeTitle = (TextView) findViewById(R.id.EditTextModeTitle);
        type = (TextView) findViewById(R.id.type);
        channel = (TextView) findViewById(R.id.channel);
        product = (TextView) findViewById(R.id.product_text);
        name = (ClearableEditText) findViewById(R.id.name_edit);
        host = (ClearableEditText) findViewById(R.id.host_edit);
        port = (ClearableEditText) findViewById(R.id.port_edit);
        timeout = (ClearableEditText) findViewById(R.id.timeout_edit);
        account = (ClearableEditText) findViewById(R.id.account_edit);
        password = (ClearableEditText) findViewById(R.id.password_edit);
        detect = (TextView) findViewById(R.id.detect);
        typeFrame = (RelativeLayout) findViewById(R.id.type_frame);
        back = (ImageView) findViewById(R.id.back);

        channelFrame = (RelativeLayout) findViewById(R.id.channel_frame);
        localFrame = (RelativeLayout) findViewById(R.id.local_frame);
        apply = (ImageView) findViewById(R.id.apply);
        local = (CheckBox) findViewById(R.id.local);
        mNotificationFrame = (RelativeLayout) findViewById(R.id.notification_receive_frame);
        mReceiveButton = (ImageButton) findViewById(R.id.allow_check);
        mReceiveText = (TextView) findViewById(R.id.notification_receive_text);
        mNotificationText = (TextView) findViewById(R.id.notification_text);

        mProtocol = (TextView) findViewById(R.id.protocol);
        mURI = (ClearableEditText) findViewById(R.id.uri_edit);
        mProtocolFrame = (RelativeLayout) findViewById(R.id.protocol_frame);
        mURIFrame = (RelativeLayout) findViewById(R.id.uri_frame);

        password.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

        mReceiveButton.setOnClickListener(this);
        typeFrame.setOnClickListener(this);
        channelFrame.setOnClickListener(this);
        back.setOnClickListener(this);
        detect.setOnClickListener(this);
        apply.setOnClickListener(this);
        localFrame.setOnClickListener(this);
        mProtocol.setOnClickListener(this);

        // Index 0 is the device label, index 1 the server label and index 2 Cloud.
        // onClick(DialogInterface) and setLayout use these indices.
        typeItem = new String[3];
        typeItem[0] = getString(R.string.DevicelabelTitlestr);
        typeItem[1] = getString(R.string.ServerlabelTitlestr);
        typeItem[2] = "Cloud";

        // The index a user picks here becomes mProtocolType in onClick(DialogInterface, int):
        // index 0 gives 1, index 1 gives 3, index 2 gives 2.
        mProtocolItem = new String[3];
        mProtocolItem[0] = "TCP";
        mProtocolItem[1] = "RTP/RTSP TCP";
        mProtocolItem[2] = "RTP/RTSP UDP";

        // Start empty so the change checks in afterTextChanged have a string to compare against
        // before beforeTextChanged first runs.
        mHost = "";
        mPort = "";

        // Arguments supply the mode and site id on first launch; after recreation the saved bundle
        // takes their place.
        Bundle bundle = getArguments();
        if (savedInstanceState != null)
            bundle = savedInstanceState.getBundle("SaveBundle");

        if (bundle != null) {
            Status = bundle.getBoolean("STATUS");
            dataCount = bundle.getInt("DB_SIZE", 0);
            boolean isRotation = bundle.getBoolean("isRotation", false);
            Log.e("SiteEditDialog", "isRotation:" + isRotation);

            // Fresh add: port 80, timeout 10 and type MediaServer, with both buttons disabled
            // until afterTextChanged sees all six required fields filled; setLayout is not called
            // on this path.
            if (Status == true && !isRotation) // Add
            {
                DataManager.getInstance().init();
                port.setText("80");
                timeout.setText("10");
                editTextModeTitle.setText(R.string.AddSiteStatusStr);
                tempSiteID = null;
                localFrame.setVisibility(View.GONE);
                channelFrame.setVisibility(View.GONE);
                name.getEditText().requestFocus();

                mOldServerType = ServerType.MediaServer;
                mNotificationFrame.setVisibility(View.GONE);
                mNotificationText.setVisibility(View.GONE);
                serverType = ServerType.MediaServer;
                detect.setText("Get Server Setting");
                mSubscriptionArn = "";


                mOldIsReceived = false;
                mIsReceived = false;
                mProtocolType = 0;
                local.setChecked(false);
                enableButton(false);
            } else // Edit or change orientation
            {
                editTextModeTitle.setText(R.string.EditSiteStatusStr);
                // On add after rotation this is present only if onSaveState had a site id to
                // store.
                tempSiteID = (String) bundle.get("SITE_ID");

                int channels = 0;
                String selectedChannel = "";

                Cursor result = null;

                // Reads the stored row; the code goes straight to position 0, so the id must exist
                // in the site table.
                if (tempSiteID != null) {
                    result = mSiteDBHelper.selectSiteTable(tempSiteID);
                    result.moveToPosition(0);
                    mOldTypeId = result.getString(result.getColumnIndex("TYPE_ID"));
                    mOldServerType = ServerType.getType(mOldTypeId);
                    mOldHost = result.getString(result.getColumnIndex("HOST"));
                    mOldPort = result.getString(result.getColumnIndex("PORT"));
                    mOldName = result.getString(result.getColumnIndex("NAME"));
                    mOldAccount = result.getString(result.getColumnIndex("ACCOUNT"));
                    // ALLOW_NOTIFI is written as String.valueOf(boolean); here a null value or
                    // "false" means off and any other text means on.
                    if (result.getString(result.getColumnIndex("ALLOW_NOTIFI")) != null)
                        if (!result.getString(result.getColumnIndex("ALLOW_NOTIFI")).equals("false"))
                            mOldIsReceived = true;
                        else
                            mOldIsReceived = false;
                    else
                        mOldIsReceived = false;
                    // A null column becomes "" so the value can be passed on and saved without
                    // null checks.
                    mSubscriptionArn = result.getString(result.getColumnIndex("SUBSCRIPTIONARN"));
                    if (mSubscriptionArn == null)
                        mSubscriptionArn = "";
                } else {
                    mOldIsReceived = false;
                    mSubscriptionArn = "";
                }

                // Recreation restores the values the user had typed, not the stored row; TYPE_ID
                // from the bundle replaces mOldTypeId, which then drives the local checkbox below.
                if (isRotation) {
                    host.setText(bundle.get("HOST").toString());
                    port.setText(bundle.get("PORT").toString());
                    timeout.setText(bundle.get("TIMEOUT").toString());
                    account.setText(bundle.get("ACCOUNT").toString());
                    password.setText(bundle.get("PASSWORD").toString());
                    name.setText(bundle.get("NAME").toString());

                    mURI.setText(bundle.getString("URI"));
                    mIsReceived = bundle.getBoolean("ISRECEIVED");
                    mOldTypeId = bundle.get("TYPE_ID").toString();
                    serverType = ServerType.getType(mOldTypeId);

                    selectedChannel = bundle.get("VIDEO_SERVER_SELECT").toString();
                    // A missing channel count means no channel list, so setLayout builds an empty
                    // one.
                    channels = bundle.get("VIDEO_SERVER_CHANNELS") != null ? Integer.valueOf(bundle.get("VIDEO_SERVER_CHANNELS").toString()) : 0;

                    //if Add, -> "Add New Site";  if Edit -> "Edit Site"
                    if (Status)
                        editTextModeTitle.setText(R.string.AddSiteStatusStr);

                    // Restores both buttons from the saved detect state instead of recomputing it
                    // from the fields.
                    enableButton(bundle.getBoolean("isApply"));
                    mProtocolType = bundle.getByte("PROTOCOL_TYPE");
                } else {
                    {
                        serverType = mOldServerType;
                        host.setText(mOldHost);
                        port.setText(mOldPort);
                        account.setText(mOldAccount);
                        password.setText(result.getString(result.getColumnIndex("PASSWORD")));
                        timeout.setText(result.getString(result.getColumnIndex("TIMEOUT")));
                        name.setText(mOldName);

                        String uri = result.getString(result.getColumnIndex("URI"));
                        if (uri != null)
                            mURI.setText(uri);
                        else
                            mURI.setText("");

                        // With no stored protocol, server-type sites default to 0 (no protocol
                        // choice) and every other type to 1 (TCP); for example ENR gives 0 and
                        // Device gives 1.
                        String protocol = result.getString(result.getColumnIndex("PROTOCOL"));
                        if (protocol == null) {
                            if (serverType == ServerType.MediaServer || serverType == ServerType.ENR ||
                                    serverType == ServerType.ERCServer || serverType == ServerType.NVR ||
                                    serverType == ServerType.CMS || serverType == ServerType.BKS || serverType == ServerType.Cloud)
                                mProtocolType = 0;
                            else
                                mProtocolType = 1;
                        } else {
                            // The column holds the byte that getContentValues wrote, read back
                            // from its text form.
                            mProtocolType = Byte.valueOf(protocol);
                        }
                        result.close();
                        mIsReceived = mOldIsReceived;

                        // The site cursor is closed first and the variable then reused for the
                        // device-server row of the same site.
                        result = mSiteDBHelper.selectDeviceServerTable(tempSiteID);

                    }
                    // A device-server row supplies the chosen channel and total channels; an empty
                    // or null TotalChannel counts as 0 channels.
                    if (result.getCount() > 0) {
                        result.moveToPosition(0);
                        selectedChannel = result.getString(result.getColumnIndex("SelectChannel"));
                        String tempChannal = result.getString(result.getColumnIndex("TotalChannel"));
                        channels = (tempChannal == null || tempChannal.equals("")) ? 0 : Integer.valueOf(tempChannal);
                    }

                    DataManager.getInstance().init();

                    // A stored site already has every required field, so both buttons start
                    // enabled.
                    enableButton(true);
                }

                // Closes whichever cursor result refers to last: the device-server cursor on the
                // database path, or the site cursor on the rotation path.
                if (result != null)
                    result.close();

                // setLayout must run after serverType and mProtocolType are settled, since it
                // reads mProtocolType and fills channelList from channels.
                mNotificationHandler.resetServerRegisteredStatus();
                name.getEditText().requestFocus();
                setLayout(serverType, channels);
                // mOldTypeId follows the "<type>/<local>" form, so a "true" anywhere in it means
                // the local box was ticked.
                if (mOldTypeId.contains("true"))
                    local.setChecked(true);
                else
                    local.setChecked(false);

                channel.setText(selectedChannel);
                // Runs after setLayout, so the on image reflects mIsReceived as setLayout left it.
                if (mIsReceived)
                    mReceiveButton.setImageResource(R.drawable.btn_on_2x);
            }
        }

        //landscape and protrait are different
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // If the display is wider in pixels than maxSize, the main frame is fixed at maxSize
        // pixels wide and centred; otherwise it fills the parent. Both variants sit below
        // title_frame.
        int device_width = wm.getDefaultDisplay().getWidth();
        int maxSize = JUtil.dip2px(mContext, 960.0F);

        RelativeLayout.LayoutParams params;
        if (device_width > maxSize) {
            params = new RelativeLayout.LayoutParams(
                    maxSize,
                    RelativeLayout.LayoutParams.MATCH_PARENT); //set width, hight
        } else {
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT); //set width, hight
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.title_frame);

        mainFrame.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Holds the flag false while listeners attach, then true, so only user edits after resume
        // can change serverType through the host and port checks.
        isInitFinished = false;
        name.setListener(this);
        host.setListener(this);
        port.setListener(this);
        account.setListener(this);
        timeout.setListener(this);
        password.setListener(this);
        mURI.setListener(this);
        isInitFinished = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        super.OnKeyBackistener(keyCode, event);
        // Back returns to the main fragment with the backward animation and saves nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(false);
        }
    }

    /**
     * Detect and apply are switched together; apply is only made unclickable and given the other
     * image, and it keeps its listener.
     */
    private void enableButton(boolean enable) {
        if (enable) {

            detect.setBackgroundResource(R.drawable.button_site_selector);
            detect.setTextColor(Color.WHITE);
            apply.setImageResource(R.drawable.done_activity2x);
            detect.setEnabled(true);
            apply.setClickable(true);
        } else {
            detect.setBackgroundResource(R.drawable.site_button_disable);
            detect.setTextColor(Color.GRAY);
            apply.setImageResource(R.drawable.done_unactivity2x);
            detect.setEnabled(false);
            apply.setClickable(false);
        }
    }


    /**
     * Makes the notification section visible in both cases; the flag only changes its colours and
     * whether the toggle can be pressed.
     */
    private void enableNotification(boolean enable) {

        mNotificationText.setVisibility(View.VISIBLE);
        mNotificationFrame.setVisibility(View.VISIBLE);
        if (enable) {
            mNotificationFrame.setBackgroundColor(Color.WHITE);
            mReceiveText.setTextColor(getResources().getColor(R.color.enable_text_color));
            mReceiveButton.setEnabled(true);
        } else {
            mNotificationFrame.setBackgroundColor(Color.parseColor("#444444"));
            mReceiveText.setTextColor(getResources().getColor(R.color.disable_text_color));
            mReceiveButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (dialogShow) {
            case 1:
                if (which >= 0) {
                    // Picking a type also picks its default protocol (device 1, server and Cloud
                    // 0); setLayout is then called with 0 channels, which leaves channelList
                    // empty.
                    type.setText(typeItem[which]);
                    product.setText(typeItem[which]);

                    //protocol
                    if (which == 0) {
                        mProtocolType = 1;
                        serverType = ServerType.Device;
                    } else if (which == 1) {
                        mProtocolType = 0;
                        serverType = ServerType.MediaServer;
                    } else if (which == 2) {
                        mProtocolType = 0;
                        serverType = ServerType.Cloud;
                    }

                    mNotificationHandler.resetServerRegisteredStatus();
                    setLayout(serverType, 0);
                }
                break;
            case 2:
                if (which >= 0) {
                    // The dialog was built from channelList, so `which` indexes the same array;
                    // entry i holds the text of i + 1.
                    channel.setText(channelList[which]);
                }
                break;
            case 3:
                if (which >= 0) {
                    // TCP hides the URI row and shows channels again for a video server; either
                    // RTSP choice clears the URI, shows its row and hides the channel row.
                    mProtocol.setText(mProtocolItem[which]);
                    if (which == 0) {
                        mProtocolType = 1;
                        mURIFrame.setVisibility(View.GONE);

                        if (serverType == ServerType.VideoServer)
                            channelFrame.setVisibility(View.VISIBLE);
                    } else if (which == 1) {
                        mProtocolType = 3;
                        mURIFrame.setVisibility(View.VISIBLE);
                        mURI.setText("");
                        channelFrame.setVisibility(View.GONE);
                    } else if (which == 2) {
                        mProtocolType = 2;
                        mURIFrame.setVisibility(View.VISIBLE);
                        mURI.setText("");
                        channelFrame.setVisibility(View.GONE);
                    }
                }
                break;
        }

        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Routes each view click by id; the list dialogs set dialogShow right after show, before
        // the user can pick anything.
        int id = v.getId();
        if (id == R.id.type_frame) {
            ListDialog.newInstance(getString(R.string.choose_type), typeItem).
                    show(getFragmentManager(), "dialog");
            dialogShow = 1;
        } else if (id == R.id.channel_frame) {
            ListDialog.newInstance("Channel Selection", channelList).
                    show(getFragmentManager(), "dialog");
            dialogShow = 2;
        } else if (id == R.id.local_frame) {
            // Tapping anywhere on the row flips the checkbox.
            local.setChecked(!local.isChecked());
        } else if (id == R.id.protocol) {
            ListDialog.newInstance(getString(R.string.choose_protocol), mProtocolItem).
                    show(getFragmentManager(), "dialog");
            dialogShow = 3;
        } else if (id == R.id.allow_check) {
            // Flipping the toggle only changes local state; it takes effect when apply sends
            // mIsReceived to NotificationHandler.
            mIsReceived = !mIsReceived;
            if (mIsReceived)
                mReceiveButton.setImageResource(R.drawable.btn_on_2x);
            else
                mReceiveButton.setImageResource(R.drawable.btn_off_2x);
        } else if (id == R.id.back) {
            cancelAction();
        } else if (id == R.id.detect) {
            // With showMessage false the two name checks are skipped entirely, so detect works
            // with any name while host, port, timeout, account and password are still checked.
            if (checkFieldCorrect(false)) {
                showLoading();

                // Detection starts with the product-info request; if it fails, onFinished goes on
                // to the camera-system and device-info requests.
                ProductionInfoAction paction = new ProductionInfoAction();

                paction.setParameter(UrlManager.getInstance().
                                getProductInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()),
                        account.getText().toString().trim(),
                        password.getText().toString().trim(), this);

                mXmlHandler.start(paction);
                UIAdjuster.closeKeyBoard((Activity) mContext);
            }
        } else if (id == R.id.apply) {
            // Apply validates every field, name included, and shows the first error it finds.
            if (checkFieldCorrect(true)) {
                if (Status) {
                    // The limit is checked against the count passed in as DB_SIZE: at 256 the add
                    // goes ahead, at 257 the warning is shown.
                    if (dataCount <= 256) {
                        // A duplicate name is reported before a duplicate host, port and channel;
                        // the host check gets "" as the site id on add, and tempSiteID on edit.
                        if (mSiteDBHelper.hasDuplicateName(name.getText().toString().trim()))
                            showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateErrorMsg), null);
                        else if (mSiteDBHelper.hasDuplicateHostPort(host.getText().toString().trim(),
                                port.getText().toString().trim(), channel.getText().toString().trim(), "")) {
                            showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateHostPortErrorMsg), null);
                        } else {
                            // Nothing is written here; the row is only inserted by addSite, which
                            // runs from the callbacks onAddSite, onRegisteredSuccess or
                            // onSubscribedSuccess.
                            mNotificationHandler.applyForAdd(host.getText().toString().trim(),
                                    port.getText().toString().trim(), account.getText().toString().trim(),
                                    password.getText().toString(), mIsReceived, serverType);
                        }
                    } else {
                        JDialog.showMessage(mContext, R.string.InvalidSiteNumberSizeWarningTitle,
                                R.string.InvalidSitesNumberSizeMsg);
                    }
                } else {

                    // On edit, the name is checked for duplicates only when it differs from the
                    // stored name, so saving under its own name does not count as a duplicate.
                    if (!mOldName.equals(name.getText().toString().trim()) && mSiteDBHelper.hasDuplicateName(name.getText().toString().trim()))
                        showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateErrorMsg), null);
                    else if (mSiteDBHelper.hasDuplicateHostPort(host.getText().toString().trim(),
                            port.getText().toString().trim(), channel.getText().toString().trim(), tempSiteID)) {
                        showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateHostPortErrorMsg), null);
                    } else {
                        // Old and new host, port, account, notification flag and type go to
                        // NotificationHandler together; the row is updated later by updateSite
                        // from the callbacks.
                        mNotificationHandler.applyForUpdate(host.getText().toString().trim(), mOldHost,
                                port.getText().toString().trim(), mOldPort,
                                account.getText().toString().trim(), mOldAccount,
                                password.getText().toString(), mSubscriptionArn,
                                mIsReceived, mOldIsReceived, serverType, mOldServerType);
                    }
                }
            }
        }
    }

    /**
     * Hide the soft keyboard of every input field.
     */
    private void closeKeyBoard() {
        UIAdjuster.closeKeyBoard(getActivity(), name.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), host.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), port.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), timeout.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), account.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), password.getEditText());
    }

    /**
     * Return back to previous fragment.
     *
     * @param next true to use the forward animation, false for the backward one
     */
    private void finish(boolean next) {
        // Hides the keyboard first; the switch happens only if the main fragment is registered,
        // and otherwise this fragment stays on screen.
        closeKeyBoard();
        Animator animator = next ? Animator.NEXT : Animator.PREVIOUS;

        if (DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.MainMoblieClient) != null)
            DialogFragmentManager.getInstance().changeFragment(FragmentType.MainMoblieClient, animator, null);
    }

    private void addSite() {
        VideoServer vs = new VideoServer();
        // Channel details come from the detection results only when the detected product is a
        // VideoServer; any other result, or no detection, saves an empty name and zero channels.
        if (DataManager.getInstance().getProductInfo() == null || DataManager.getInstance().getProductInfo().getProduct() != ServerType.VideoServer) {
            vs.name = "";
            vs.channels = 0;
            vs.selectedChannel = 0;
        } else {
            vs.name = DataManager.getInstance().getVideoServer().name;
            vs.channels = DataManager.getInstance().getVideoServer().channels;
            // The channel text must be numeric here; setLayout sets it to "1" and the channel
            // dialog offers only numbers.
            vs.selectedChannel = Integer.valueOf(channel.getText().toString());
        }

        // Marks the apply as successful and moves on with the forward animation.
        mSiteDBHelper.insert(getContentValues(), vs);
        mIsSuccessApply = true;
        finish(true);
    }

    @Override
    public void onAddSite() {
        addSite();
    }


    /**
     * Channel details come from a fresh VideoServer detection, then from the stored device-server
     * row if the form's type is VideoServer, and otherwise are empty.
     */
    private void updateSite() {
        VideoServer vs = new VideoServer();
        if (DataManager.getInstance().getProductInfo() != null && DataManager.getInstance().getProductInfo().getProduct() == ServerType.VideoServer) {
            vs.name = DataManager.getInstance().getVideoServer().name;
            vs.channels = DataManager.getInstance().getVideoServer().channels;
            vs.selectedChannel = Integer.valueOf(channel.getText().toString());
        } else if (serverType == ServerType.VideoServer) {
            Cursor result = mSiteDBHelper.selectDeviceServerTable(tempSiteID);
            if (result.getCount() > 0) {
                result.moveToPosition(0);

                String tempChannal = result.getString(result.getColumnIndex("TotalChannel"));
                // A stored row without a channel total is treated like no row at all: empty name
                // and zero channels.
                if (tempChannal == null || tempChannal.equals("")) {
                    vs.name = "";
                    vs.channels = 0;
                    vs.selectedChannel = 0;
                } else {
                    vs.name = result.getString(result.getColumnIndex("Name"));
                    vs.channels = Integer.valueOf(tempChannal);
                    vs.selectedChannel = Integer.valueOf(channel.getText().toString());
                }
            } else {
                vs.name = "";
                vs.channels = 0;
                vs.selectedChannel = 0;
            }
            result.close();
        } else {
            vs.name = "";
            vs.channels = 0;
            vs.selectedChannel = 0;
        }
        // The row matched by tempSiteID is overwritten with the form values and the chosen channel
        // details.
        mSiteDBHelper.update(getContentValues(), tempSiteID, vs);
        mIsSuccessApply = true;
        finish(true);
    }

    private ContentValues getContentValues() {
        ContentValues outPut = new ContentValues();
        // Text fields are trimmed before saving except the password, which is stored exactly as
        // typed, matching how it is passed to NotificationHandler.
        outPut.put("NAME", name.getText().toString().trim());
        outPut.put("HOST", host.getText().toString().trim());
        outPut.put("PORT", port.getText().toString().trim());
        outPut.put("TIMEOUT", timeout.getText().toString().trim());
        outPut.put("ACCOUNT", account.getText().toString().trim());
        outPut.put("PASSWORD", password.getText().toString());
        // Same "<type>/<local>" format that initShow parses, for example "Device/true".
        outPut.put("TYPE_ID", serverType + "/" + String.valueOf(local.isChecked()));
        outPut.put("ALLOW_NOTIFI", String.valueOf(mIsReceived));
        outPut.put("SUBSCRIPTIONARN", mSubscriptionArn);
        outPut.put("PROTOCOL", mProtocolType);
        outPut.put("URI", mURI.getText().toString().trim());

        // Only new rows get LATITUDE and LONGITUDE, both "410"; an update sends neither key.
        if (Status) {
            outPut.put("LATITUDE", "410");
            outPut.put("LONGITUDE", "410");
        }
        return outPut;
    }


    /**
     * The else-if chain stops at the first failing check, shows its message and returns false; the
     * name checks run only when showMessage is true, while every other check shows its message
     * either way.
     */
    private boolean checkFieldCorrect(boolean showMessage) {
        boolean outPut = true;

        if (name.getText().toString().trim().length() > 32 && showMessage)
        {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidServerNameLengthMsg), null);
            outPut = false;
        }
        else if (!JUtil.isRightInput(name.getText().toString().trim(), JUtil.SiteNameRg) && showMessage) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidNameFormatMsg), null);
            outPut = false;
        } else if (host.getText().toString().trim().length() > 255)
        {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostLengthMsg), null);
            outPut = false;
        } else if (!JUtil.isRightInput(host.getText().toString().trim(), JUtil.HostRg))
        {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostFormatMsg), null);
            outPut = false;
        } else if (!JUtil.isRightInput(port.getText().toString(), JUtil.numberRg) ||
                Integer.valueOf(port.getText().toString()) < 1 || Integer.valueOf(port.getText().toString()) > 65535) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidPortFormatMsg), null);
            outPut = false;
        } else if (!JUtil.isRightInput(timeout.getText().toString(), JUtil.numberRg) ||
                Integer.valueOf(timeout.getText().toString()) < 1 || Integer.valueOf(timeout.getText().toString()) > 60) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidTimeoutFormatMsg), null);
            outPut = false;
        } else if (account.getText().toString().trim().length() > 64)
        {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidAccountLengthMsg), null);
            outPut = false;
        } else if (!JUtil.isHalfWidth(account.getText().toString().trim())) { // Only half width
            showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
            outPut = false;
        } else if (!JUtil.checkAccountChar(account.getText().toString().trim())) {
            showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
            outPut = false;
        } else if (!JUtil.checkAccountWord(account.getText().toString().trim())) {
            showErrorMessage(getString(R.string.error), getString(R.string.InputFormatError), null);
            outPut = false;
        } else if (password.getText().toString().length() > 127)
        {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidPasswordLengthMsg), null);
            outPut = false;
        }
        return outPut;
    }

    private void cancelAction() {
        // Leaving through the back icon marks the apply as not done and returns with the backward
        // animation.
        mIsSuccessApply = false;
        finish(false);
    }

    @Override
    public void onUpdateSite() {
        updateSite();
    }

    /**
     * Shows the rows, labels and defaults that suit a server type; versions is the channel count
     * used to build channelList for a VideoServer.
     */
    private void setLayout(ServerType type, int versions) {
        // Moving to a type other than the stored one shows the toggle as off; mIsReceived itself
        // is left unchanged here.
        if (type != mOldServerType) {
            mReceiveButton.setImageResource(R.drawable.btn_off_2x);
            mReceiveButton.setOnClickListener(this);
        }

        serverType = type;

        host.setEnabled(true);
        port.setEnabled(true);
        if (this.host.isFocused()) {
            if (!this.host.getText().toString().equals(""))
                this.host.setVisibility(View.VISIBLE);
        }

        if (this.port.isFocused()) {
            if (!this.port.getText().toString().equals(""))
                this.port.setCleanVisibility(View.INVISIBLE);
        }

        // The protocol code decides which protocol label shows, using the mapping 1 to index 0, 3
        // to index 1 and 2 to index 2; code 0 hides both the protocol and URI rows.
        switch (mProtocolType) {
            case 0:
                mProtocolFrame.setVisibility(View.GONE);
                mURIFrame.setVisibility(View.GONE);
                break;
            case 1:
                mProtocolFrame.setVisibility(View.VISIBLE);
                mProtocol.setText(mProtocolItem[0]);
                mURIFrame.setVisibility(View.GONE);
                break;
            case 2:
                mProtocolFrame.setVisibility(View.VISIBLE);
                mProtocol.setText(mProtocolItem[2]);
                mURIFrame.setVisibility(View.VISIBLE);
                break;
            case 3:
                mProtocolFrame.setVisibility(View.VISIBLE);
                mProtocol.setText(mProtocolItem[1]);
                mURIFrame.setVisibility(View.VISIBLE);
                break;
        }

        switch (type) {
            // Cloud sites use a fixed endpoint: host and port are locked, their clear buttons
            // hidden, and detection and notifications are removed.
            case Cloud:
                this.type.setText(typeItem[2]);
                product.setText(typeItem[2]);
                localFrame.setVisibility(View.GONE);
                channelFrame.setVisibility(View.GONE);

                detect.setVisibility(View.GONE);
                host.setEnabled(false);
                port.setEnabled(false);
                host.setCleanVisibility(View.GONE);
                port.setCleanVisibility(View.GONE);

                // The system properties "cloud.host" and "cloud.port" override the built-in
                // endpoint when they are set.
                host.setText(System.getProperty("cloud.host", "172.16.18.18"));
                port.setText(System.getProperty("cloud.port", "80"));

                account.setText("user@example.com");
                password.setText("PASSWORD_PLACEHOLDER");
                account.setCleanVisibility(4);
                password.setCleanVisibility(4);
                mNotificationText.setVisibility(View.GONE);
                mNotificationFrame.setVisibility(View.GONE);
                break;
            case CMS:
                // CMS shows the local option but always clears it and uses the server label.
                localFrame.setVisibility(View.VISIBLE);
                channelFrame.setVisibility(View.GONE);
                this.local.setChecked(false);

                this.type.setText(typeItem[1]);
                this.product.setText(typeItem[1]);

                detect.setVisibility(View.VISIBLE);
                detect.setText("Get Server Setting");
                mNotificationText.setVisibility(View.GONE);
                mNotificationFrame.setVisibility(View.GONE);
                break;
            case VideoServer:

                // Channel names are 1-based strings, so versions 4 gives {"1","2","3","4"} and
                // versions 0 gives an empty array.
                channelList = new String[versions];
                for (int i = 0; i < versions; i++) {
                    channelList[i] = String.valueOf(i + 1);
                }

                // The channel row is shown only with plain TCP (1), the same rule the protocol
                // dialog follows.
                if (mProtocolType == 1)
                    channelFrame.setVisibility(View.VISIBLE);
                else
                    channelFrame.setVisibility(View.GONE);
                localFrame.setVisibility(View.GONE);
                channel.setText("1");
                this.type.setText(typeItem[0]);
                this.product.setText(typeItem[0]);

                detect.setVisibility(View.VISIBLE);
                detect.setText("Get Device Setting");

                // The notification toggle can be used only once NotificationHandler holds a
                // non-empty mobile ARN.
                if (mNotificationHandler.getMobileArn().equals("")) {
                    enableNotification(false);
                } else {
                    enableNotification(true);
                }
                break;
            default:
                // The inner switch splits the remaining types: the server-like types listed get
                // the server label and no notifications, while every other type gets the device
                // label and the notification section.
                localFrame.setVisibility(View.GONE);
                channelFrame.setVisibility(View.GONE);
                switch (type) {
                    case MediaServer:
                    case ENR:
                    case ZNR:
                    case ERCServer:
                    case BKS:
                    case NVR:
                    case NONE:
                        this.type.setText(typeItem[1]);
                        this.product.setText(typeItem[1]);
                        detect.setVisibility(View.VISIBLE);
                        detect.setText("Get Server Setting");
                        mNotificationText.setVisibility(View.GONE);
                        mNotificationFrame.setVisibility(View.GONE);
                        break;
                    default:
                        this.type.setText(typeItem[0]);
                        this.product.setText(typeItem[0]);
                        detect.setVisibility(View.VISIBLE);
                        detect.setText("Get Device Setting");
                        // Each time, the toggle and mIsReceived are put back to the stored value,
                        // so a device-type layout always shows what the database holds.
                        if (mOldIsReceived) {
                            mReceiveButton.setImageResource(R.drawable.btn_on_2x);
                            mReceiveButton.setOnClickListener(this);
                            mIsReceived = mOldIsReceived;
                        } else {
                            mReceiveButton.setImageResource(R.drawable.btn_off_2x);
                            mReceiveButton.setOnClickListener(this);
                            mIsReceived = mOldIsReceived;
                        }

                        if (mNotificationHandler.getMobileArn().equals("")) {
                            enableNotification(false);
                        } else {
                            enableNotification(true);
                        }
                        break;
                }
                break;
        }
    }


    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isOk, Object obj) {
        // Any successful step ends detection; posting to mMyHandler moves the UI work onto the
        // thread that created the handler.
        if (isOk) {
            Message msg = new Message();
            msg.what = Success;
            mMyHandler.sendMessage(msg);
        } else {
            // detection falls through product info -> camera system info -> device info
            if (type == XmlHandler.XmlType.GetProductInfo) {
                // A product-info failure counts as the reported error only when the user chose the
                // server label.
                if (this.type.getText().toString().equals(typeItem[1])) {
                    detectErrorCode = String.valueOf(CodeTable.GET_PRODUCT_INFO_ERROR);
                }
                CamSystemInfoAction action = new CamSystemInfoAction();
                action.setParameter(UrlManager.getInstance().
                                getCamSystemInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()),
                        account.getText().toString().trim(),
                        password.getText().toString().trim(), this);
                action.setCamOEMInfoUrl(UrlManager.getInstance().
                        getCamOEMInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()));
                mXmlHandler.start(action);
            } else if (type == XmlHandler.XmlType.GetCamSystemInfo) {
                HashMap<String, String> mHash = (HashMap<String, String>) obj;
                String symcode = mHash.get("errorCode");

                // The camera system-info error code is recorded only when the device label is
                // chosen; the device-info step then runs regardless.
                if (this.type.getText().toString().equals(typeItem[0])) {
                    detectErrorCode = symcode;
                }

                ZnrDeviceInfoAction action1 = new ZnrDeviceInfoAction();
                action1.setParameter(UrlManager.getInstance().
                                getDeviceInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()),
                        account.getText().toString().trim(),
                        password.getText().toString().trim(), this);

                mXmlHandler.start(action1);
            } else if (type == XmlHandler.XmlType.GetZNRDeviceInfo) {
                HashMap<String, String> mHash = (HashMap<String, String>) obj;
                String symcode = mHash.get("errorCode");
                String httcode = mHash.get("httpStatusCode");

                // Only the status combinations tested here replace the stored code with the
                // device-info error; otherwise the code recorded by an earlier step is what gets
                // reported.
                if (httcode.equals("599") || (httcode.equals("200") && symcode.equals("notServer"))) {

                    detectErrorCode = String.valueOf(CodeTable.GET_ZnrGetDeviceInfo_ERROR);

                }

                // The last step has failed, so the loading view is closed and the collected code
                // is handed to MyHandler for its message.
                Message msg = new Message();
                msg.what = Cancel_Loading;
                Bundle mBundle = new Bundle();
                mBundle.putString("errorCode", detectErrorCode);
                msg.setData(mBundle);
                mMyHandler.sendMessage(msg);

            }
        }
    }

    @Override
    public void onSubscribedSuccess(String topic) {
        // The new topic becomes the saved ARN before the row is written, so addSite or updateSite
        // stores it.
        mSubscriptionArn = topic;
        cancelLoading();
        if (Status)
            addSite();
        else
            updateSite();
    }

    /**
     * Saves without changing mSubscriptionArn, so the value loaded or restored earlier is written.
     */
    @Override
    public void onUnsubscributeSuccess() {
        updateSite();
    }

    /**
     * The notification server hands back a new subscription ARN for the replaced topic; it is kept so
     * that a later unsubscribe names the subscription that exists.
     */
    @Override
    public void onReplacedTopicSuccess(String subscriptionARN) {
        mSubscriptionArn = subscriptionARN;
        updateSite();
    }

    @Override
    public void onMobileNotRegistered() {
        mIsReceived = false;
        mReceiveButton.setImageResource(R.drawable.btn_off_2x);
    }

    @Override
    public void onMobileIsRegistered() {
        mIsReceived = true;
    }

    @Override
    public void onCheckRegisteredFail() {
        mIsReceived = false;
    }

    @Override
    public void onRegisteredSuccess(String subscriptionARN) {
        // Stores the ARN from registration and then saves the record in the same way as
        // onSubscribedSuccess, without calling cancelLoading.
        mSubscriptionArn = subscriptionARN;

        if (Status)
            addSite();
        else
            updateSite();
    }

    @Override
    public void onRegisteredFail(HashMap<String, Integer> hashSymCode) {
    }

    @Override
    public void onSubscribedFail(Integer symbolCode) {
    }

    @Override
    public void onUnsubscributeFail(Integer symbolCode) {
    }

    @Override
    public void onReplacedTopicFail(Integer symbolCode) {
    }

    @Override
    public void onGetCameraTopicFail() {

    }

    @Override
    public void afterTextChanged(Editable arg0, ClearableEditText object) {
        // Buttons are enabled only when all six fields are non-empty after trimming; the URI field
        // is not part of this check.
        if (name.getText().toString().trim().length() == 0 ||
                host.getText().toString().trim().length() == 0 ||
                port.getText().toString().trim().length() == 0 ||
                timeout.getText().toString().trim().length() == 0 ||
                account.getText().toString().trim().length() == 0 ||
                password.getText().toString().trim().length() == 0) {
            enableButton(false);
        } else
            enableButton(true);

        int id = object.getId();
        if (id == R.id.host_edit) {
            // A real host change on a detected type other than MediaServer or Device hides the
            // local and channel rows and maps the type label back to a base type; for example a
            // detected NVR under the server label becomes MediaServer.
            if (!mHost.equals(host.getText().toString().trim())) {


                if (serverType != ServerType.MediaServer && serverType != ServerType.Device && isInitFinished) {
                    localFrame.setVisibility(View.GONE);
                    channelFrame.setVisibility(View.GONE);

                    if (type.getText().toString().equals(typeItem[0]))
                        serverType = ServerType.Device;
                    else if (type.getText().toString().equals(typeItem[1]))
                        serverType = ServerType.MediaServer;
                    else if (type.getText().toString().equals(typeItem[2]))
                        serverType = ServerType.Cloud;
                }

            }
        } else if (id == R.id.port_edit) {
            // Port text is clamped as it is typed: "0" becomes "1", "70000" becomes "65535" and
            // "080" becomes "80"; setText fires this listener again, but the new value is already
            // in range, so that second pass changes no text.
            if (this.port.getText().toString().length() > 0) {
                int temp = Integer.valueOf(this.port.getText().toString());
                if (temp < 1) {
                    this.port.setText("1");
                    this.port.setSelection(this.port.getText().toString().length());
                } else if (temp > 65535) {
                    this.port.setText("65535");
                    this.port.setSelection(this.port.getText().toString().length());
                } else if (this.port.getText().toString().startsWith("0"))
                    this.port.setText(String.valueOf(temp));

                if (!mPort.equals(this.port.getText().toString().trim())) {


                    if (serverType != ServerType.MediaServer && serverType != ServerType.Device && isInitFinished) {
                        localFrame.setVisibility(View.GONE);
                        channelFrame.setVisibility(View.GONE);
                        if (type.getText().toString().equals(typeItem[0]))
                            serverType = ServerType.Device;
                        else if (type.getText().toString().equals(typeItem[1]))
                            serverType = ServerType.MediaServer;
                        else if (type.getText().toString().equals(typeItem[2]))
                            serverType = ServerType.Cloud;
                    }
                }
            }
        } else if (id == R.id.timeout_edit) {
            // Timeout follows the same clamping with a range of 1..60, so "99" becomes "60" and
            // "05" becomes "5".
            if (this.timeout.getText().toString().length() > 0) {
                int temp = Integer.valueOf(this.timeout.getText().toString());
                if (temp < 1) {
                    this.timeout.setText("1");
                    this.timeout.setSelection(this.timeout.getText().toString().length());
                } else if (temp > 60) {
                    this.timeout.setText("60");
                    this.timeout.setSelection(this.timeout.getText().toString().length());
                } else if (this.timeout.getText().toString().startsWith("0"))
                    this.timeout.setText(String.valueOf(temp));
            }
        } else if (id == R.id.account_edit) {
            // only one back slash is allowed in the account
            if (this.account.getText().toString().indexOf("\\") != -1 &&
                    this.account.getText().toString().indexOf("\\") != this.account.getText().toString().lastIndexOf("\\")) {
                this.account.setText(beforeAccount);
                this.account.setSelection(this.account.getText().toString().length());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, ClearableEditText object) {
        int id = object.getId();
        if (id == R.id.account_edit) {
            beforeAccount = arg0.toString();
        } else if (id == R.id.host_edit) {
            mHost = host.getText().toString().trim();
        } else if (id == R.id.port_edit) {
            mPort = port.getText().toString().trim();
        }
    }

    @Override
    public void onFocusChange(View arg0, boolean arg1) {
    }

    @Override
    public void onDestroyView() {
        // Clears the gate so that focus flags are not overwritten by a later onSaveState on this
        // view.
        editor.putBoolean("EditFocusBoolen", false).commit();
        super.onDestroyView();
    }

    /**
     * Carries detection results onto the handler's thread, where the layout is changed and loading
     * is cancelled.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Success:
                    // The product read into DataManager decides the result: none at all, NONE, EMS
                    // or SMS each show an error and set serverType to NONE.
                    if (DataManager.getInstance().getProductInfo() == null) {
                        JDialog.showMessage(mContext, R.string.error, R.string.NoUnitType);
                        serverType = ServerType.NONE;
                    } else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.NONE) {
                        showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), null);
                        serverType = ServerType.NONE;
                    } else if ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.EMS) ||
                            (DataManager.getInstance().getProductInfo().getProduct() == ServerType.SMS)) {
                        showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.InvalidServerType), null);
                        serverType = ServerType.NONE;
                    } else {
                        // Without video-server data the product type sets the protocol default and
                        // the layout is built with no channels; with video-server data the
                        // protocol becomes TCP and its channel count builds the list.
                        if (DataManager.getInstance().getVideoServer() == null) {
                            ServerType sType = DataManager.getInstance().getProductInfo().getProduct();
                            if (sType == ServerType.MediaServer || sType == ServerType.ZNR ||
                                    sType == ServerType.ENR || sType == ServerType.ERCServer ||
                                    sType == ServerType.NVR || sType == ServerType.CMS
                                    || sType == ServerType.BKS || sType == ServerType.Cloud)
                                mProtocolType = 0;
                            else
                                mProtocolType = 1;

                            mNotificationHandler.resetServerRegisteredStatus();
                            setLayout(sType, 0);
                        } else {
                            mProtocolType = 1;
                            mNotificationHandler.resetServerRegisteredStatus();
                            setLayout(DataManager.getInstance().getProductInfo().getProduct(),
                                    DataManager.getInstance().getVideoServer().channels);
                        }
                    }
                    cancelLoading();
                    break;
                case Cancel_Loading:
                    // An empty or missing code gives the plain network message; the codes tested
                    // here get their own messages; any other code is added in brackets to the
                    // network message.
                    String errorCode = msg.getData().getString("errorCode");

                    cancelLoading();

                    if (errorCode != null && !errorCode.equals("")) {

                        // The "404" case counts as a wrong server type only when a product was
                        // detected and differs from the form's type; serverType is then set to
                        // NONE.
                        if (errorCode.equals("404") && DataManager.getInstance().getProductInfo() != null
                                && serverType != DataManager.getInstance().getProductInfo().getProduct()) {
                            showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.InvalidServerType), null);
                            serverType = ServerType.NONE;
                        } else if (errorCode.equals("50802") || errorCode.equals("105")) {
                            showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginfailContentMsgStr), null);
                        } else {
                            showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr) + " (" + errorCode + ")", null);
                        }
                    } else {
                        showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), null);
                    }
                    break;
            }
        }
    }
}
