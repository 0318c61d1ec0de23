/*
 * Lets the user add a new site or edit a stored one. It fills a form from the intent extras or the
 * site database, checks the fields, probes the host to learn what kind of product it is, and saves
 * the result through SiteDBHelper. The Status extra picks add mode (true) or edit mode. The
 * serverType and mProtocolType fields drive setLayout, which shows or hides the type, channel,
 * protocol, URI, local and notification rows. Probing chains XML actions (product info, then
 * camera system info, then device info), each reporting back through onFinished and ending in a
 * message to MyHandler. Applying goes through NotificationHandler first, and its callbacks then
 * write the row and finish the screen, while onPause saves the form into the intent so a recreated
 * screen restores typed values.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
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

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Click handling, XML-action completion, text-change and notification callbacks all live in this
 * one class, so every flow reads and writes the same form fields and state directly.
 */
public class SiteEdit extends JActivity implements View.OnClickListener, OnActionFinishedListener, ClearableEditTextListener, NotificationRegisteredListener {

	/**
	 * Created in onCreate on the UI thread, so handleMessage runs there; onFinished only posts
	 * Success or Cancel_Loading messages to it and lets it do the UI work.
	 */
	private MyHandler mMyHandler;
	/**
	 * Runs the probe actions. onPause stores it in the intent as a serializable extra, and
	 * onCreate takes it back out and points its listener at the current instance.
	 */
	private XmlHandler mXmlHandler;
	private NotificationHandler mNotificationHandler;
	private TextView editTextModeTitle, type, channel, product, detect, mNotificationText, mReceiveText, mProtocol;
	private ClearableEditText name, host, port, account, password, timeout, mURI;
	private RelativeLayout typeFrame, channelFrame, mainFrame, localFrame, mNotificationFrame, mProtocolFrame, mURIFrame;
	private ImageView back, apply;
	/**
	 * Status is true in add mode and false in edit mode. isInitFinished gates the host and port
	 * type reset in afterTextChanged. mOldIsReceived is the stored notification flag and
	 * mIsReceived the current toggle. isSuccessApply picks the result that onFinish sends back.
	 */
	private boolean Status, isInitFinished, mOldIsReceived, mIsReceived, isSuccessApply;
	private CheckBox local;
	/**
	 * tempSiteID is the database key of the edited site and is null in add mode. mHost and mPort
	 * hold the text captured in beforeTextChanged. The mOld values are the stored ones handed to
	 * applyForUpdate. detectErrorCode carries the error chosen during the probe chain to the final
	 * message.
	 */
	private String tempSiteID, mOldTypeId, mHost, mPort, mOldHost, mOldPort, mOldName, mOldAccount, detectErrorCode;
	/**
	 * typeItem and mProtocolItem hold the dialog choices. channelList holds "1" to "n", built in
	 * setLayout for video servers, and its length is saved as the channel count in onPause.
	 */
	private String[] typeItem, mProtocolItem, channelList;
	private ProductInfo.ServerType serverType;
	private ProductInfo.ServerType mOldServerType;
	/**
	 * Message codes for MyHandler: Success is sent as soon as any probe succeeds, Cancel_Loading
	 * only after the whole chain has failed.
	 */
	private final int Success = 0;
	private final int Cancel_Loading = 1;
	/**
	 * Site count passed in as DB_SIZE; adding is refused once it is above 256.
	 */
	private int dataCount;
	private SiteDBHelper mSiteDBHelper;
	/**
	 * Kept as "" rather than null. It is written to the SUBSCRIPTIONARN column and replaced by the
	 * arn from the registration and subscription callbacks.
	 */
	private String mSubscriptionArn;
	private ImageButton mReceiveButton;
	/**Protocol used to connect: 0 default, 1 TCP, 2 RTP/RTSP UDP, 3 RTP/RTSP TCP.*/
	private byte mProtocolType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_edit);

		// With no DataManager instance the activity finishes here, before any view is looked up or
		// any handler is created.
		if (DataManager.isInstanceNull()) {
			finish();
		} else {
			mNotificationHandler = NotificationHandler.getInstance();
			// NotificationHandler is obtained through getInstance, so it is rebound to this
			// activity on every create, and its registration callbacks and views then refer to
			// this instance.
			mNotificationHandler.init(SiteEdit.this);
			mNotificationHandler.setRegisteredListener(this);
			mNotificationHandler.setBaseView(this);
			isSuccessApply = false;
			// onPause stores the handler in the intent under this key; on first launch it is
			// absent, so a new one is made.
			mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("mXmlHandler");
			if (mXmlHandler == null) {
				mXmlHandler = new XmlHandler();
			}
			mXmlHandler.setListener(this);
			mMyHandler = new MyHandler();
			mSiteDBHelper = new SiteDBHelper(SiteEdit.this);
			// initShow needs mSiteDBHelper and mNotificationHandler, because the edit path queries
			// the database and resets the registration status, so it must run last.
			initShow();
		}
	}

	private void initShow() {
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

		// The order matters: 0 is device, 1 is server, 2 is cloud. The type dialog, setLayout,
		// onFinished and afterTextChanged all compare the shown type text with these entries to
		// recover the type.
		typeItem = new String[3];
		typeItem[0] = getString(R.string.DevicelabelTitlestr);
		typeItem[1] = getString(R.string.ServerlabelTitlestr);
		typeItem[2] = "Cloud";

		// Item order differs from the mProtocolType numbering: item 0 (TCP) is type 1, item 1
		// (RTP/RTSP TCP) is type 3, and item 2 (RTP/RTSP UDP) is type 2. setLayout and the
		// protocol dialog map between the two.
		mProtocolItem = new String[3];
		mProtocolItem[0] = "TCP";
		mProtocolItem[1] = "RTP/RTSP TCP";
		mProtocolItem[2] = "RTP/RTSP UDP";
		// Start empty so afterTextChanged can compare against them before beforeTextChanged has
		// captured anything.
		mHost = "";
		mPort = "";

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			int channelCount = 0;
			String channelSelection = "";
			Status = bundle.getBoolean("STATUS");
			dataCount = bundle.getInt("DB_SIZE", 0);
			// isRotation is only ever put into the extras by onPause, so it is true only when the
			// screen is being recreated.
			boolean isFromRotation = bundle.getBoolean("isRotation", false);

			Cursor cursor = null;
			// Fresh add: port 80, timeout 10, media server type, notification rows hidden. Detect
			// and apply stay disabled until afterTextChanged sees all six required fields filled.
			if (Status && !isFromRotation) {
				DataManager.getInstance().init();

				port.setText("80");
				timeout.setText("10");

				editTextModeTitle.setText(R.string.AddSiteStatusStr);
				tempSiteID = null;

				localFrame.setVisibility(View.GONE);
				channelFrame.setVisibility(View.GONE);
				mOldServerType = ProductInfo.ServerType.MediaServer;
				mNotificationFrame.setVisibility(View.GONE);
				mNotificationText.setVisibility(View.GONE);

				serverType = ProductInfo.ServerType.MediaServer;
				detect.setText(R.string.GetServerSetting);

				mSubscriptionArn = "";
				mOldIsReceived = false;
				mIsReceived = false;
				mProtocolType = 0;
				local.setChecked(false);
				enableButton(false);
			} else {
				// Reached in edit mode and also for any recreation, including add mode after a
				// rotation, which gets its add title back below.
				editTextModeTitle.setText(R.string.EditSiteStatusStr);
				tempSiteID = (String) bundle.get("SITE_ID");

				// tempSiteID is null for an add-mode rotation, and then there is no stored row to
				// read.
				if (tempSiteID != null) {
					cursor = mSiteDBHelper.selectSiteTable(tempSiteID);
					cursor.moveToPosition(0);
					mOldTypeId = cursor.getString(cursor.getColumnIndex("TYPE_ID"));
					mOldServerType = ProductInfo.ServerType.getType(mOldTypeId);
					mOldHost = cursor.getString(cursor.getColumnIndex("HOST"));
					mOldPort = cursor.getString(cursor.getColumnIndex("PORT"));
					mOldName = cursor.getString(cursor.getColumnIndex("NAME"));
					mOldAccount = cursor.getString(cursor.getColumnIndex("ACCOUNT"));

					// ALLOW_NOTIFI is stored as text by getContentValues. A null value or "false"
					// means off, and any other text means on.
					if (cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")) == null ||
							cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")).equals("false")) {
						mOldIsReceived = false;
					} else {
						mOldIsReceived = true;
					}
					mSubscriptionArn = cursor.getString(cursor.getColumnIndex("SUBSCRIPTIONARN"));
					if (mSubscriptionArn == null) {
						mSubscriptionArn = "";
					}
				} else {
					mOldIsReceived = false;
					mSubscriptionArn = "";
				}

				// On recreation the form comes from the bundle that onPause wrote rather than from
				// the database, so unsaved edits survive. TYPE_ID there has the form
				// "<type>/<local checked>".
				if (isFromRotation) {
					host.setText(bundle.get("HOST").toString());
					port.setText(bundle.get("PORT").toString());
					timeout.setText(bundle.get("TIMEOUT").toString());
					account.setText(bundle.get("ACCOUNT").toString());
					password.setText(bundle.get("PASSWORD").toString());
					name.setText(bundle.get("NAME").toString());
					mURI.setText(bundle.getString("URI"));
					mIsReceived = bundle.getBoolean("ISRECEIVED");
					mOldTypeId = bundle.get("TYPE_ID").toString();
					serverType = ProductInfo.ServerType.getType(mOldTypeId);
					channelSelection = bundle.get("VIDEO_SERVER_SELECT").toString();
					// This extra is only present when channelList existed at pause time; otherwise
					// the count stays 0.
					if (bundle.get("VIDEO_SERVER_CHANNELS") != null) {
						channelCount = Integer.valueOf(bundle.get("VIDEO_SERVER_CHANNELS").toString()).intValue();
					}
					if (Status) {
						editTextModeTitle.setText(R.string.AddSiteStatusStr);
					}
					enableButton(bundle.getBoolean("isApply"));
					mProtocolType = bundle.getByte("PROTOCOL_TYPE");
				} else {
					// Plain edit: the fields come from the stored row, still open in the cursor.
					serverType = mOldServerType;
					host.setText(mOldHost);
					port.setText(mOldPort);
					account.setText(mOldAccount);
					password.setText(cursor.getString(cursor.getColumnIndex("PASSWORD")));
					timeout.setText(cursor.getString(cursor.getColumnIndex("TIMEOUT")));
					name.setText(mOldName);
					String tempUri = cursor.getString(cursor.getColumnIndex("URI"));
					if (tempUri != null) {
						mURI.setText(tempUri);
					} else {
						mURI.setText("");
					}
					// Rows with no PROTOCOL value get a default from their type: the server-like
					// types get 0, which hides the protocol row, and every other type gets 1
					// (TCP).
					String temp = cursor.getString(cursor.getColumnIndex("PROTOCOL"));
					if (temp == null) {
						if (serverType == ProductInfo.ServerType.MediaServer ||
								serverType == ProductInfo.ServerType.ENR ||
								serverType == ProductInfo.ServerType.ERCServer ||
								serverType == ProductInfo.ServerType.NVR ||
								serverType == ProductInfo.ServerType.CMS ||
								serverType == ProductInfo.ServerType.Cloud) {
							mProtocolType = 0;
						} else {
							mProtocolType = 1;
						}
					} else {
						mProtocolType = Byte.valueOf(temp);
					}
					// The site cursor is closed before the variable is reused for the
					// device-server query; that second cursor is closed after the branch.
					cursor.close();
					cursor = mSiteDBHelper.selectDeviceServerTable(tempSiteID);
					// With no device-server row, channelSelection stays "" and channelCount stays
					// 0.
					if (cursor.getCount() > 0) {
						cursor.moveToPosition(0);
						channelSelection = cursor.getString(cursor.getColumnIndex("SelectChannel"));
						temp = cursor.getString(cursor.getColumnIndex("TotalChannel"));
						if (temp != null && !temp.equals("")) {
							channelCount = Integer.valueOf(temp).intValue();
						}
					}
					mIsReceived = mOldIsReceived;
					DataManager.getInstance().init();
					enableButton(true);
				}
				if (cursor != null) {
					cursor.close();
				}

				// The registration status is reset before setLayout lays the rows out for the
				// restored type.
				mNotificationHandler.resetServerRegisteredStatus();
				setLayout(serverType, channelCount);
				// TYPE_ID ends in "/true" when the local box was checked. This runs after
				// setLayout because its CMS branch unchecks the box.
				if (mOldTypeId.contains("true")) {
					local.setChecked(true);
				} else {
					local.setChecked(false);
				}
				// Set after setLayout because the VideoServer branch there resets the channel text
				// to "1".
				channel.setText(channelSelection);
				// Only the on image needs setting here; setLayout already shows off when the type
				// differs from the stored one.
				if (mIsReceived == true) {
					mReceiveButton.setImageResource(R.drawable.btn_on_2x);
				}
			}
		}

		// On screens wider than 960 dp (converted to pixels) the form keeps that width and is
		// centred below the title bar; on narrower screens it fills the width. For example, a 1200
		// dp wide screen gets a 960 dp form.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int expect_width = JUtil.dip2px(this, 960.0F);
		RelativeLayout.LayoutParams params;
		if (width > expect_width) {
			params = new RelativeLayout.LayoutParams(expect_width, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.title_frame);
		mainFrame.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is false while the listeners are attached and true afterwards, and
		// afterTextChanged only resets the host or port type when it is true.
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
		// getExtras returns a copy, so the edited bundle is merged back with putExtras below.
		Bundle bundle = getIntent().getExtras();
		bundle.putBoolean("STATUS", Status);
		bundle.putString("NAME", name.getText().toString());
		bundle.putString("HOST", host.getText().toString());
		bundle.putString("PORT", port.getText().toString());
		bundle.putString("TIMEOUT", timeout.getText().toString());
		bundle.putString("ACCOUNT", account.getText().toString());
		bundle.putString("PASSWORD", password.getText().toString());
		bundle.putString("VIDEO_SERVER_SELECT", channel.getText().toString());
		bundle.putString("SUBSCRIPTIONARN", mSubscriptionArn);
		bundle.putBoolean("ISRECEIVED", mIsReceived);
		bundle.putByte("PROTOCOL_TYPE", mProtocolType);
		bundle.putString("URI", mURI.getText().toString());
		// The channel count is only saved once setLayout has built a channel list.
		if (channelList != null) {
			bundle.putString("VIDEO_SERVER_CHANNELS", String.valueOf(channelList.length));
		}
		// Same "<type>/<local>" form as the database column, so initShow reads both the same way.
		bundle.putString("TYPE_ID", serverType + "/" + String.valueOf(local.isChecked()));
		// Tells the next initShow to restore from these values instead of the database.
		bundle.putBoolean("isRotation", true);
		bundle.putBoolean("isApply", apply.isClickable());
		getIntent().putExtras(bundle);
		getIntent().putExtra("mXmlHandler", mXmlHandler);
	}

	/**
	 * Detect and apply are switched together. Apply is gated by clickability, which onPause saves
	 * as isApply.
	 */
	private void enableButton(boolean isEnable) {
		if (isEnable) {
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
	 * The notification rows are always made visible; the flag only dims the row and enables or
	 * disables the toggle.
	 */
	private void enableNotification(boolean isEnable) {
		mNotificationText.setVisibility(View.VISIBLE);
		mNotificationFrame.setVisibility(View.VISIBLE);
		if (isEnable) {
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
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.back) {
			cancelAction();
		} else if (viewId == R.id.local_frame) {
			// The whole row toggles the checkbox, so a tap anywhere on it works.
			local.setChecked(!local.isChecked());
		} else if (viewId == R.id.channel_frame) {
			JDialog.showListDialog(SiteEdit.this, "Channel Selection", channelList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A negative which is ignored, so only a real list item changes the channel.
					if (which >= 0) {
						channel.setText(channelList[which]);
					}
					dialog.dismiss();
				}
			});
		} else if (viewId == R.id.type_frame) {
			// Picking a type sets serverType and its default protocol (device 1, server and cloud
			// 0). It clears the notification toggle when the type differs from the stored one,
			// then relays out with zero channels.
			JDialog.showListDialog(SiteEdit.this, R.string.choose_type, typeItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which >= 0) {
						type.setText(typeItem[which]);
						product.setText(typeItem[which]);
						if (which == 0) {
							mProtocolType = 1;
							serverType = ProductInfo.ServerType.Device;
						} else if (which == 1) {
							mProtocolType = 0;
							serverType = ProductInfo.ServerType.MediaServer;
						} else if (which == 2) {
							mProtocolType = 0;
							serverType = ProductInfo.ServerType.Cloud;
						}
						if (serverType != mOldServerType) {
							mIsReceived = false;
						}
						// Reset before setLayout, in the same order the other layout paths use.
						mNotificationHandler.resetServerRegisteredStatus();
						setLayout(serverType, 0);
					}
					dialog.dismiss();
				}
			});
		} else if (viewId == R.id.detect) {
			// Passing false skips the name length and format rules. The probe chain starts with
			// the product-info request, and every step reports back through onFinished.
			if (checkFieldCorrect(false)) {
				showLoading();
				ProductionInfoAction productionInfoAction = new ProductionInfoAction();
				productionInfoAction.setParameter(
						UrlManager.getInstance().getProductInfoUrl(
								host.getText().toString().trim(),
								port.getText().toString().trim()),
						account.getText().toString().trim(),
						password.getText().toString().trim(), this);
				mXmlHandler.start(productionInfoAction);

				UIAdjuster.closeKeyBoard(SiteEdit.this);
			}
		} else if (viewId == R.id.apply) {
			// Passing true checks every rule, including the name rules, before anything is saved.
			if (checkFieldCorrect(true)) {
				if (Status) {
					// For example, a DB_SIZE of 256 still lets the add go ahead, while 257 shows
					// the site-limit warning.
					if (dataCount <= 256) {
						boolean isDuplicateName = mSiteDBHelper.hasDuplicateName(name.getText().toString().trim());
						if (isDuplicateName) {
							showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateErrorMsg), null);
						} else {
							// Add mode passes an empty site id here, while the edit path below
							// passes tempSiteID.
							boolean hasDuplicateHostPort = mSiteDBHelper.hasDuplicateHostPort(
									host.getText().toString().trim(),
									port.getText().toString().trim(),
									channel.getText().toString().trim(), "");
							if (!hasDuplicateHostPort) {
								// Nothing is saved here. The row is written only when
								// NotificationHandler calls back onAddSite, onSubscribedSuccess or
								// onRegisteredSuccess, each of which ends in addSite.
								mNotificationHandler.applyForAdd(host.getText().toString().trim(),
										port.getText().toString().trim(),
										account.getText().toString().trim(),
										password.getText().toString(),
										mIsReceived,
										serverType);
							} else {
								showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateHostPortErrorMsg), null);
							}
						}
					} else {
						JDialog.showMessage(SiteEdit.this,
								R.string.InvalidSiteNumberSizeWarningTitle,
								R.string.InvalidSitesNumberSizeMsg);
					}
				} else {
					boolean hasDuplicateHostPort;
					boolean isDuplicateName;
					// The duplicate-name lookup runs only when the name changed, so keeping the
					// stored name is never reported as a duplicate.
					if (!mOldName.equals(name.getText().toString().trim())) {
						isDuplicateName = mSiteDBHelper.hasDuplicateName(name.getText().toString().trim());
						if (isDuplicateName) {
							showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateErrorMsg), null);
							// Return early so a duplicate name stops the host and port check and
							// the update.
							return;
						}
					}
					hasDuplicateHostPort = mSiteDBHelper.hasDuplicateHostPort(
							host.getText().toString().trim(),
							port.getText().toString().trim(),
							channel.getText().toString().trim(),
							tempSiteID);
					if (!hasDuplicateHostPort) {
						// Old and new host, port, account, type and notification flag are passed
						// side by side. The update is written from onUpdateSite,
						// onSubscribedSuccess, onUnsubscributeSuccess, onReplacedTopicSuccess or
						// onRegisteredSuccess.
						mNotificationHandler.applyForUpdate(host.getText().toString().trim(),
								mOldHost,
								port.getText().toString().trim(),
								mOldPort,
								account.getText().toString().trim(),
								mOldAccount,
								password.getText().toString(),
								mSubscriptionArn,
								mIsReceived,
								mOldIsReceived,
								serverType,
								mOldServerType);

					} else {
						showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateHostPortErrorMsg), null);
					}
				}
			}
		} else if (viewId == R.id.allow_check) {
			// Only the flag and its image change here; the choice takes effect when apply is
			// pressed.
			mIsReceived = !(mIsReceived);
			if (mIsReceived) {
				mReceiveButton.setImageResource(R.drawable.btn_on_2x);
			} else {
				mReceiveButton.setImageResource(R.drawable.btn_off_2x);
			}
		} else if (viewId == R.id.protocol) {
			// TCP (type 1) hides the URI row and shows the channel row only for a video server.
			// Either RTP choice (type 3 or 2) shows and clears the URI field and hides the channel
			// row.
			JDialog.showListDialog(SiteEdit.this, R.string.choose_protocol, mProtocolItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which >= 0) {
						mProtocol.setText(mProtocolItem[which]);
						if (which == 0) {
							mProtocolType = 1;
							mURIFrame.setVisibility(View.GONE);
							if (serverType == ProductInfo.ServerType.VideoServer) {
								channelFrame.setVisibility(View.VISIBLE);
							}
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
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Channel data comes from DataManager only when the last probe found a video server, and the
	 * selected channel is parsed from the channel text (default "1"). Any other product stores an
	 * empty name and zero channels.
	 */
	private void addSite() {
		VideoServer info = new VideoServer();
		if (DataManager.getInstance().getProductInfo() != null &&
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
			info.name = DataManager.getInstance().getVideoServer().name;
			info.channels = DataManager.getInstance().getVideoServer().channels;
			info.selectedChannel = Integer.valueOf(channel.getText().toString());
		} else {
			info.name = "";
			info.channels = 0;
			info.selectedChannel = 0;
		}
		mSiteDBHelper.insert(getContentValues(), info);
		// Set before finish so onFinish reports APPLY.
		isSuccessApply = true;
		finish();
	}

	/**
	 * There are three sources for channel data. A fresh video-server probe uses DataManager. An
	 * unprobed edit that is still a video server keeps the stored device-server name and total.
	 * Anything else stores blanks.
	 */
	private void updateSite() {
		VideoServer info = new VideoServer();
		if (DataManager.getInstance().getProductInfo() != null &&
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
			info.name = DataManager.getInstance().getVideoServer().name;
			info.channels = DataManager.getInstance().getVideoServer().channels;
			info.selectedChannel = Integer.valueOf(channel.getText().toString());
		} else if (serverType == ProductInfo.ServerType.VideoServer) {
			// This cursor is closed on every path below once the row has been read.
			Cursor cursor = mSiteDBHelper.selectDeviceServerTable(tempSiteID);
			if (cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				String temp = cursor.getString(cursor.getColumnIndex("TotalChannel"));
				if (temp != null && !(temp.equals(""))) {
					info.name = cursor.getString(cursor.getColumnIndex("Name"));
					info.channels = Integer.valueOf(temp);
					info.selectedChannel = Integer.valueOf(channel.getText().toString());
				} else {
					info.name = "";
					info.channels = 0;
					info.selectedChannel = 0;
				}
			} else {
				info.name = "";
				info.channels = 0;
				info.selectedChannel = 0;
			}
			cursor.close();
		} else {
			info.name = "";
			info.channels = 0;
			info.selectedChannel = 0;
		}
		mSiteDBHelper.update(getContentValues(), tempSiteID, info);

		isSuccessApply = true;
		finish();
	}

	/**
	 * Text fields are trimmed except the password, so spaces around it are kept. ALLOW_NOTIFI is
	 * stored as "true" or "false", and PROTOCOL as the byte code.
	 */
	private ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name.getText().toString().trim());
		cv.put("HOST", host.getText().toString().trim());
		cv.put("PORT", port.getText().toString().trim());
		cv.put("TIMEOUT", timeout.getText().toString().trim());
		cv.put("ACCOUNT", account.getText().toString().trim());
		cv.put("PASSWORD", password.getText().toString());
		cv.put("TYPE_ID", serverType + "/" + String.valueOf(local.isChecked()));
		cv.put("ALLOW_NOTIFI", String.valueOf(mIsReceived));
		cv.put("SUBSCRIPTIONARN", mSubscriptionArn);
		cv.put("PROTOCOL", mProtocolType);
		cv.put("URI", mURI.getText().toString().trim());
		// Only add mode puts the two location columns into the values.
		if (Status) {
			cv.put("LATITUDE", "410");
			cv.put("LONGITUDE", "410");
		}
		return cv;
	}

	/**
	 * Rules are checked in order and the first failure shows its message and returns false. For
	 * example, port "0" fails the 1 to 65535 range and timeout "75" fails the 1 to 60 range.
	 * isSubscribing turns on the two name rules.
	 */
	private boolean checkFieldCorrect(boolean isSubscribing) {
		if (name.getText().toString().trim().length() > 32 && isSubscribing) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidServerNameLengthMsg), null);
		} else if (!JUtil.isRightInput(name.getText().toString().trim(), JUtil.SiteNameRg) && isSubscribing) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidNameFormatMsg), null);
		} else if (host.getText().toString().trim().length() > 255) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostLengthMsg), null);
		} else if (!JUtil.isRightInput(host.getText().toString().trim(), JUtil.HostRg)) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostFormatMsg), null);
		} else if (!JUtil.isRightInput(port.getText().toString(), JUtil.numberRg) || Integer.valueOf(port.getText().toString()) < 1
				|| Integer.valueOf(port.getText().toString()) > 65535) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidPortFormatMsg), null);
		} else if (!JUtil.isRightInput(timeout.getText().toString(), JUtil.numberRg) || Integer.valueOf(timeout.getText().toString()) < 1
				|| Integer.valueOf(timeout.getText().toString()) > 60) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidTimeoutFormatMsg), null);
		} else if (account.getText().toString().trim().length() > 64) {
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidAccountLengthMsg), null);
		} else if (!JUtil.isHalfWidth(account.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
		} else if (!JUtil.checkAccountChar(account.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
		} else if (!JUtil.checkAccountWord(account.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error), getString(R.string.InputFormatError), null);
		} else if (password.getText().toString().length() > 127) { // InvalidPasswordLengthMsg
			showErrorMessage(getString(R.string.error), getString(R.string.InvalidPasswordLengthMsg), null);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * func : Check the email format correct or not.
	 * 
	 * @param email
	 *            : The string which user input.
	 * @return The result of whether the email format is correct.
	 */
	private boolean isVaildEmailFormat(String email) {
		// matches() needs the whole string to be an address; text that merely contains one fails.
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Takes the same path as the back button, so the caller gets CANCEL.
	 */
	public void backAction() {
		cancelAction();
	}

	private void cancelAction() {
		// Cleared so onFinish reports CANCEL even after an earlier apply attempt.
		isSuccessApply = false;
		finish();
	}

	public void onFinish() {
		// Cancel returns RESULT_CANCELED with isFromAddSite. Apply returns RESULT_OK, and only add
		// mode echoes isFromAddSite back.
		if (!isSuccessApply) {
			Bundle bundle = new Bundle();
			bundle.putString("Result", "CANCEL");
			bundle.putBoolean("isFromAddSite", getIntent().getBooleanExtra("isFromAddSite", false));
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_CANCELED, intent);
		} else {
			if (Status) {
				Bundle bundle = new Bundle();
				bundle.putString("Result", "APPLY");
				bundle.putBoolean("isFromAddSite", getIntent().getBooleanExtra("isFromAddSite", false));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("Result", "APPLY");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			}
		}
		// The database helper is closed here, after the last save or cancel.
		mSiteDBHelper.close();
	}

	/**
	 * 
	 * func : setLayout for Device, Server and Cloud.
	 * 
	 * @param selectProduceType
	 *            Type of ProductInfo.ServerType.
	 * @param channelCount
	 *            Get new count of channel when user change the type of device.
	 */
	private void setLayout(ProductInfo.ServerType selectProduceType, int channelCount) {
		// A changed type resets the toggle image to off; mIsReceived itself is cleared only by the
		// callers that need it.
		if (selectProduceType != mOldServerType) {
			mReceiveButton.setImageResource(R.drawable.btn_off_2x);
			mReceiveButton.setOnClickListener(this);
		}
		// Stored here so the type each caller passes becomes the one later saved by
		// getContentValues.
		serverType = selectProduceType;
		// Host and port are re-enabled first because the Cloud branch below may have disabled them
		// on an earlier call.
		host.setEnabled(true);
		port.setEnabled(true);

		if (host.isFocused() && !host.getText().toString().equals("")) {
			host.setVisibility(View.VISIBLE);
		}
		if (port.isFocused() && !port.getText().toString().equals("")) {
			port.setCleanVisibility(View.INVISIBLE);
		}
		// Type 0 hides both the protocol and URI rows, type 1 shows the TCP label without a URI,
		// and types 2 and 3 show their RTP label with the URI row.
		switch (mProtocolType) {
			case 0: {
				mProtocolFrame.setVisibility(View.GONE);
				mURIFrame.setVisibility(View.GONE);
				break;
			}
			case 1: {
				mProtocolFrame.setVisibility(View.VISIBLE);
				mProtocol.setText(mProtocolItem[0]);
				mURIFrame.setVisibility(View.GONE);
				break;
			}
			case 2: {
				mProtocolFrame.setVisibility(View.VISIBLE);
				mProtocol.setText(mProtocolItem[2]);
				mURIFrame.setVisibility(View.VISIBLE);
				break;
			}
			case 3: {
				mProtocolFrame.setVisibility(View.VISIBLE);
				mProtocol.setText(mProtocolItem[1]);
				mURIFrame.setVisibility(View.VISIBLE);
				break;
			}
		}
		switch (selectProduceType) {
			// CMS is shown as a server with the local row visible but unchecked; initShow
			// re-checks it afterwards from TYPE_ID.
			case CMS: {
				localFrame.setVisibility(View.VISIBLE);
				channelFrame.setVisibility(View.GONE);
				local.setChecked(false);
				type.setText(typeItem[1]);
				product.setText(typeItem[1]);
				detect.setVisibility(View.VISIBLE);
				detect.setText(R.string.GetServerSetting);
				mNotificationText.setVisibility(View.GONE);
				mNotificationFrame.setVisibility(View.GONE);
				break;
			}
			case VideoServer: {
				// For example, channelCount 4 gives {"1","2","3","4"}: ++index stores index+1 in
				// each slot. A count of 0 gives an empty list.
				channelList = new String[channelCount];
				int index = 0;
				while (index < channelCount) {
					channelList[index] = String.valueOf(++index);
				}
				// The channel row only makes sense for TCP (type 1); RTP types address the stream
				// by URI instead.
				if (mProtocolType == 1) {
					channelFrame.setVisibility(View.VISIBLE);
				} else {
					channelFrame.setVisibility(View.GONE);
				}
				channel.setText("1");
				localFrame.setVisibility(View.GONE);
				type.setText(typeItem[0]);
				product.setText(typeItem[0]);
				detect.setVisibility(View.VISIBLE);
				detect.setText(R.string.GetDeviceSetting);
				// Devices show the notification row, and it is only enabled once the mobile arn is
				// non-empty.
				if (mNotificationHandler.getMobileArn().equals("")) {
					enableNotification(false);
				} else {
					enableNotification(true);
				}
				break;
			}
			default: {
				localFrame.setVisibility(View.GONE);
				channelFrame.setVisibility(View.GONE);
				switch (selectProduceType) {
					case ENR:
					case MediaServer:
					case NVR:
					case ZNR:
					case NONE:
					case ERCServer: {
						type.setText(typeItem[1]);
						product.setText(typeItem[1]);
						detect.setVisibility(View.VISIBLE);
						detect.setText(R.string.GetServerSetting);
						mNotificationText.setVisibility(View.GONE);
						mNotificationFrame.setVisibility(View.GONE);
						break;
					}
					// Cloud fixes host and port, taking them from the cloud.host and cloud.port
					// system properties when set and otherwise from the literals. It disables both
					// fields, fills in the account and password, and hides detect.
					case Cloud: {
						type.setText(typeItem[2]);
						product.setText(typeItem[2]);
						detect.setVisibility(View.GONE);
						host.setEnabled(false);
						port.setEnabled(false);
						host.setCleanVisibility(View.GONE);
						port.setCleanVisibility(View.GONE);

						host.setText(System.getProperty("cloud.host", "172.16.18.18"));
						port.setText(System.getProperty("cloud.port", "80"));
						account.setText("cloud@service.example");
						password.setText("CLOUD_PASSWORD_PLACEHOLDER");

						account.setCleanVisibility(View.INVISIBLE);
						password.setCleanVisibility(View.INVISIBLE);

						mNotificationText.setVisibility(View.GONE);
						mNotificationFrame.setVisibility(View.GONE);
						break;
					}
					// Any type not named above, Device included, is shown as a device with the
					// device detect label.
					default: {
						type.setText(typeItem[0]);
						product.setText(typeItem[0]);
						detect.setVisibility(View.VISIBLE);
						detect.setText(R.string.GetDeviceSetting);
						if (mNotificationHandler.getMobileArn().equals("")) {
							enableNotification(false);
						} else {
							enableNotification(true);
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Any success sends Success straight away. A failure moves to the next probe: product info,
	 * then camera system info, then device info, and after the last one Cancel_Loading carries
	 * detectErrorCode.
	 */
	public void onFinished(XmlHandler.XmlType xmlType, boolean result, Object object) {
		if (result) {
			Message message = new Message();
			message.what = Success;
			mMyHandler.sendMessage(message);
		} else {
			if (xmlType == XmlHandler.XmlType.GetProductInfo) {
				// The product-info error is only recorded when the form shows the server type.
				if (type.getText().toString().equals(typeItem[1])) {
					detectErrorCode = String.valueOf(CodeTable.GET_PRODUCT_INFO_ERROR);
				}

				CamSystemInfoAction camSystemInfoAction = new CamSystemInfoAction();
				camSystemInfoAction.setParameter(
						UrlManager.getInstance().getCamSystemInfoUrl(
								host.getText().toString().trim(),
								port.getText().toString().trim()),
						account.getText().toString().trim(),
						password.getText().toString().trim(), this);

				// The camera request also gets the OEM info URL built from the same host and port.
				camSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(
						host.getText().toString().trim(),
						port.getText().toString().trim()));
				mXmlHandler.start(camSystemInfoAction);
			} else if (xmlType == XmlHandler.XmlType.GetCamSystemInfo) {
				HashMap<String, String> hash = (HashMap<String, String>) object;
				String errorCode = hash.get("errorCode");
				// The camera error is only recorded when the form shows the device type; otherwise
				// detectErrorCode keeps its previous value.
				if (type.getText().toString().equals(typeItem[0])) {
					detectErrorCode = errorCode;
				}
				ZnrDeviceInfoAction znrDeviceInfoAction = new ZnrDeviceInfoAction();
				znrDeviceInfoAction.setParameter(
						UrlManager.getInstance().getDeviceInfoUrl(
								host.getText().toString().trim(),
								port.getText().toString().trim()),
						account.getText().toString().trim(),
						password.getText().toString().trim(), this);
				mXmlHandler.start(znrDeviceInfoAction);
			} else if (xmlType == XmlHandler.XmlType.GetZNRDeviceInfo) {
				HashMap<String, String> hash = (HashMap<String, String>) object;
				String errorCode = hash.get("errorCode");
				String httpStatusCode = hash.get("httpStatusCode");
				// HTTP status "599" from the device-info step replaces the error code with the
				// device-info one.
				if (httpStatusCode.equals("599")) {
					detectErrorCode = String.valueOf(CodeTable.GET_ZnrGetDeviceInfo_ERROR);
				}

				// The chosen code travels in the message data, and MyHandler reads it back under
				// the same key.
				Message message = new Message();
				message.what = Cancel_Loading;
				Bundle bundle = new Bundle();
				bundle.putString("errorCode", detectErrorCode);
				message.setData(bundle);
				mMyHandler.sendMessage(message);
			}
		}
	}

	private class MyHandler extends Handler {
		public void handleMessage(Message message) {
			switch (message.what) {
				// The probe result picks the outcome. No product info, NONE, EMS or SMS shows an
				// error and sets the type to NONE. A server-like product gets protocol 0 and other
				// products 1 when no video server is known, while a known video server gets TCP
				// and its channel count. Loading is cancelled in every case.
				case Success: {
					if (DataManager.getInstance().getProductInfo() == null) {
						JDialog.showMessage(SiteEdit.this, R.string.error, R.string.NoUnitType);
						serverType = ProductInfo.ServerType.NONE;
					} else if (DataManager.getInstance().getProductInfo().
							getProduct() == ProductInfo.ServerType.NONE) {
						showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), null);
						serverType = ProductInfo.ServerType.NONE;
					} else if (
							DataManager.getInstance().getProductInfo().
							getProduct() == ProductInfo.ServerType.EMS ||
							DataManager.getInstance().getProductInfo().
							getProduct() == ProductInfo.ServerType.SMS) {
						showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.InvalidServerType), null);
						serverType = ProductInfo.ServerType.NONE;
					} else {
						if (DataManager.getInstance().getVideoServer() == null) {
							ProductInfo.ServerType product = DataManager.getInstance()
									.getProductInfo().getProduct();
							if (product == ProductInfo.ServerType.MediaServer ||
									product == ProductInfo.ServerType.ZNR ||
									product == ProductInfo.ServerType.ENR ||
									product == ProductInfo.ServerType.ERCServer ||
									product == ProductInfo.ServerType.NVR ||
									product == ProductInfo.ServerType.CMS ||
									product == ProductInfo.ServerType.Cloud) {
								mProtocolType = 0;
							} else {
								mProtocolType = 1;
							}
							mNotificationHandler.resetServerRegisteredStatus();
							setLayout(product, 0);
						} else {
							mProtocolType = 1;
							mNotificationHandler.resetServerRegisteredStatus();
							setLayout(
									DataManager.getInstance().getProductInfo().getProduct(),
									DataManager.getInstance().getVideoServer().channels);
						}
					}
					cancelLoading();
					break;
				}
				// Null or empty gives the network message. "404" with a known product that differs
				// from the form type rejects the type. "50802" or "105" gives the login message.
				// Any other code is appended, for example "... (500)".
				case Cancel_Loading: {
					Bundle bundle = message.getData();
					String errorCode = bundle.getString("errorCode");
					cancelLoading();
					if (errorCode == null || errorCode.equals("")) {
						showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), null);
					} else {
						if (errorCode.equals("404") &&
								DataManager.getInstance().getProductInfo() != null &&
								(serverType != DataManager.getInstance().getProductInfo().getProduct()
								)) {
							showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.InvalidServerType), null);
							serverType = ProductInfo.ServerType.NONE;
						} else if (errorCode.equals("50802") || errorCode.equals("105") ||
								errorCode.equals("50802")) {
							showErrorMessage(getString(R.string.loginFailErrorTitle),
									getString(R.string.loginfailContentMsgStr), null);
						} else {
							showErrorMessage(getString(R.string.loginFailErrorTitle),
									getString(R.string.loginNetworkfailMsgStr) + " (" + errorCode + ")", null);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Detect and apply are enabled only when all six fields hold non-blank text (the URI is not
	 * required); a password of just spaces disables them.
	 */
	public void afterTextChanged(Editable editable, ClearableEditText view) {
		if (name.getText().toString().trim().length() == 0
				|| host.getText().toString().trim().length() == 0
				|| port.getText().toString().trim().length() == 0
				|| timeout.getText().toString().trim().length() == 0
				|| account.getText().toString().trim().length() == 0
				|| password.getText().toString().trim().length() == 0) {
			enableButton(false);
		} else {
			enableButton(true);
		}
		int viewId = view.getId();
		// A real host change after init on a probed, specific type drops the type back to the
		// generic one matching the shown label and hides the local and channel rows.
		if (viewId == R.id.host_edit &&
				!mHost.equals(host.getText().toString().trim()) &&
				serverType != ProductInfo.ServerType.MediaServer &&
				serverType != ProductInfo.ServerType.Device &&
				isInitFinished) {
			localFrame.setVisibility(View.GONE);
			channelFrame.setVisibility(View.GONE);
			if (type.getText().toString().equals(typeItem[0])) {
				serverType = ProductInfo.ServerType.Device;
			} else if (type.getText().toString().equals(typeItem[1])) {
				serverType = ProductInfo.ServerType.MediaServer;
			} else if (type.getText().toString().equals(typeItem[2])) {
				serverType = ProductInfo.ServerType.Cloud;
			}
		} else if (viewId == R.id.port_edit && port.getText().toString().length() > 0) {
			// Out-of-range ports are clamped: "0" becomes "1", "70000" becomes "65535" and "0080"
			// becomes "80". The cursor moves to the end after clamping, and setText triggers this
			// method again with the corrected value.
			int inputValue = Integer.valueOf(port.getText().toString());
			if (inputValue < 1) {
				port.setText("1");
				port.setSelection(port.getText().toString().length());
			} else if (inputValue > 65535) {
				port.setText("65535");
				port.setSelection(port.getText().toString().length());
			} else if (port.getText().toString().startsWith("0")) {
				port.setText(String.valueOf(inputValue));
			}
			// Same fallback to the generic type as for the host, applied when the port actually
			// changed after init.
			if (viewId == R.id.port_edit &&
					!mPort.equals(port.getText().toString().trim()) &&
					serverType != ProductInfo.ServerType.MediaServer &&
					serverType != ProductInfo.ServerType.Device &&
					isInitFinished) {
				localFrame.setVisibility(View.GONE);
				channelFrame.setVisibility(View.GONE);
				if (type.getText().toString().equals(typeItem[0])) {
					serverType = ProductInfo.ServerType.Device;
				} else if (type.getText().toString().equals(typeItem[1])) {
					serverType = ProductInfo.ServerType.MediaServer;
				} else if (type.getText().toString().equals(typeItem[2])) {
					serverType = ProductInfo.ServerType.Cloud;
				}
			}
		} else if (viewId == R.id.timeout_edit && timeout.getText().toString().length() > 0) {
			// Timeout is clamped the same way to 1 to 60: "75" becomes "60" and "05" becomes "5".
			int inputValue = Integer.valueOf(timeout.getText().toString());
			if (inputValue < 1) {
				timeout.setText("1");
				timeout.setSelection(timeout.getText().toString().length());
			} else if (inputValue > 60) {
				timeout.setText("60");
				timeout.setSelection(timeout.getText().toString().length());
			} else if (timeout.getText().toString().startsWith("0")) {
				timeout.setText(String.valueOf(inputValue));
			}
		} else if (viewId == R.id.account_edit && account.getText().toString().indexOf("\\") != -1 && account.getText().toString().indexOf("\\") != account.getText().toString().lastIndexOf("\\")) {
			// Only one backslash is allowed in the account; restore the previous text
			account.setText(beforeAccount);
			account.setSelection(account.getText().toString().length());
		}
	}

	/**
	 * Account text before the latest edit, used to undo an edit that adds a second backslash.
	 */
	private String beforeAccount;

	/**
	 * Snapshots taken before each edit, which afterTextChanged compares with or restores from.
	 */
	public void beforeTextChanged(CharSequence sequence, ClearableEditText view) {
		int viewId = view.getId();
		if (viewId == R.id.account_edit) {
			beforeAccount = sequence.toString();
		} else if (viewId == R.id.host_edit) {
			mHost = host.getText().toString().trim();
		} else if (viewId == R.id.port_edit) {
			mPort = port.getText().toString().trim();
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
	}

	/**
	 * NotificationHandler callback meaning the add can be saved as it stands.
	 */
	@Override
	public void onAddSite() {
		addSite();
	}

	@Override
	public void onUpdateSite() {
		updateSite();
	}

	/**
	 * The new arn is stored before the row is written, so getContentValues saves it; loading is
	 * cancelled first.
	 */
	@Override
	public void onSubscribedSuccess(String arn) {
		mSubscriptionArn = arn;
		cancelLoading();
		if (Status) {
			addSite();
		} else {
			updateSite();
		}
	}

	/**
	 * Nothing is saved on this failure and the form stays open.
	 */
	@Override
	public void onSubscribedFail(Integer errorCode) {
	}

	/**
	 * Edit path: after unsubscribing, the update is written with the current values.
	 */
	@Override
	public void onUnsubscributeSuccess() {
		updateSite();
	}

	@Override
	public void onUnsubscributeFail(Integer errorCode) {
	}

	/**
	 * Edit path: the update is written once the topic has been replaced.
	 */
	@Override
	public void onReplacedTopicSuccess(String arn) {
		updateSite();
	}

	@Override
	public void onReplacedTopicFail(Integer errorCode) {
	}

	/**
	 * The flag and its image are both switched off, so the next save stores "false".
	 */
	@Override
	public void onMobileNotRegistered() {
		mIsReceived = false;
		mReceiveButton.setImageResource(R.drawable.btn_off_2x);
	}

	@Override
	public void onMobileIsRegistered() {
		// Only the flag changes here; the toggle image is left as it is.
		mIsReceived = true;
	}

	@Override
	public void onGetCameraTopicFail() {

	}

	@Override
	public void onRegisteredSuccess(String arn) {
		// Same save as onSubscribedSuccess, except that loading is not cancelled here.
		mSubscriptionArn = arn;
		if (Status) {
			addSite();
		} else {
			updateSite();
		}
	}

	@Override
	public void onRegisteredFail(HashMap<String, Integer> errors) {
	}

	@Override
	public void onCheckRegisteredFail() {
		// Only the flag is cleared; the toggle image is left as it is.
		mIsReceived = false;
	}

	/**
	 * Returns true when Google Play services report SUCCESS. Otherwise it shows the library's
	 * error dialog with request code 1, which cannot be cancelled by back or outside touches, and
	 * returns false.
	 */
	private boolean isGoogleServicesInstalled() {
		final Dialog googleServicesDialog;
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SiteEdit.this);
		if (code == ConnectionResult.SUCCESS) {
			return true;
		} else {
			googleServicesDialog = GooglePlayServicesUtil.getErrorDialog(code, SiteEdit.this, 1);
			googleServicesDialog.setCancelable(false);
			googleServicesDialog.setCanceledOnTouchOutside(false);
			googleServicesDialog.show();
		}
		return false;
	}

}
