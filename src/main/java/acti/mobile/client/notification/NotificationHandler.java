/*
 * Keeps one app-wide controller for push-notification setup. It stores the notification server
 * settings in the first row of a local table, starts requests through a single XmlHandler, and
 * takes every result in onFinished. onFinished switches on the XmlType and either starts the next
 * request in a chain or reports to a listener by reflection on the UI Handler. The public entry
 * methods save the site login fields, and the requests they chain to read those fields later. init
 * must run before any method that uses the context or the database helper.
 * resetServerRegisteredStatus must run before checkRegistered will do anything.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.GPSAttribute;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.UserGroup;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.EndPointRegisteredListener;
import acti.tool.listener.NotificationRegisteredListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.BaseView;
import acti.xml.action.AlarmAction;
import acti.xml.action.CheckRegisteredWithNewServerAction;
import acti.xml.action.CheckRegisteredWithOldServerAction;
import acti.xml.action.GetDeviceTokenAction;
import acti.xml.action.NotificationCamSystemInfoAction;
import acti.xml.action.NotifyAction;
import acti.xml.action.RegisterDeviceAction;
import acti.xml.action.RegisterEndpontAction;
import acti.xml.action.RegisterMobileAction;
import acti.xml.action.ReplaceTopicAction;
import acti.xml.action.SubscribeAction;
import acti.xml.action.SystemConfigAction;
import acti.xml.action.UnRegisterEndpontAction;
import acti.xml.action.UnsubscribeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class NotificationHandler implements OnActionFinishedListener {
	
	/**
	 * View for the loading indicator, error dialogs and toasts. Every use is null-checked, so the
	 * handler also works with no view set.
	 */
	private BaseView mBaseView;
	/**
	 * Made in the constructor with no Looper argument, so it is bound to the thread that first
	 * calls getInstance. Every listener callback is posted here.
	 */
	private Handler mUI_Handler;
	/**
	 * One handler runs every action started by this class. stopXMLHandler stops it.
	 */
	private XmlHandler mXmlHandler = new XmlHandler();
	
	private Context mContext;
	
	/**
	 * Site login saved by checkRegistered, applyForAdd, applyForUpdate and registerToServer.
	 * Requests chained later from onFinished, such as registerWithNewServer, reuse these values.
	 */
	private String strAccout, strPassword, strHost, strPort;
	/**
	 * Notification server settings that init loads from the table and applyForNS overwrites.
	 * strNSID is that row's id: an empty string means no row is stored yet, so saves insert
	 * instead of update. strToken is set only by a device token result.
	 */
	private String strNSIP, strNSPort, strNSAccount, strNSPassword, strDeviceName, strToken, strMobileArn, strNSID;
	private boolean bIsApproved;
	/**
	 * Set to true when the token just received differs from the value stored under "DeviceToken".
	 */
	private boolean bIsTokenChanged;
	/**
	 * Set to -1 by resetServerRegisteredStatus, 0 by init or by a failed old-server check, and
	 * otherwise to the byte a check returned. checkRegistered runs only while this is -1.
	 */
	private byte byServerRegisteredStatus;
	
	/**
	 * Sent by replace and unsubscribe requests. It is replaced by subscribe or replace results,
	 * cleared to an empty string after an unsubscribe, and set from the "UUID" entry of the system
	 * config in the registerToServer chain.
	 */
	private String strSubscriptionArn;
	/**
	 * Whether the site should receive notifications (new and old). onFinished compares the two
	 * flags to choose between subscribe and replace.
	 */
	private boolean bIsReceived;
	private ProductInfo.ServerType mServerType;
	private boolean bOldIsReceived;
	private ProductInfo.ServerType mOldServerType;
	
	/**
	 * Lazy copies built on the first getter call and reset to null by init, so they refresh only
	 * after init.
	 */
	private ArrayList<Element> mUserList;
	private ArrayList<Element> mGroupList;
	private ArrayList<Element> mTopicList;
	
	/**
	 * Called by method name through reflection, so an implementing class needs public methods with
	 * exactly those names and parameter types.
	 */
	private NotificationRegisteredListener mRegisteredListener;
	private NotificationSendedListener mSendedListener;
	private EndPointRegisteredListener mEndPointRegisteredListener;
	
	/**
	 * Created on the first getInstance call.
	 */
	private static NotificationHandler instance;
	
	/**
	 * Closed and recreated by each init call.
	 */
	private SiteDBHelper mSiteDBHelper;
	
	/**
	 * The first call must come from a thread with a Looper, because the constructor creates a
	 * Handler bound to that thread.
	 */
	public static NotificationHandler getInstance(){
		if(instance == null) instance = new NotificationHandler();
		return instance;
	}
		
	private NotificationHandler(){
		mUI_Handler = new Handler();
	}
	
	/**
	 * After init the status is 0, which makes checkRegistered a no-op. This call sets -1 so that
	 * the next check actually runs.
	 */
	public void resetServerRegisteredStatus(){
		byServerRegisteredStatus = -1;
	}
	
	/**
	 * Resets approval, the register status and the list caches, and reopens the database helper.
	 * It then reloads the stored settings. The failure paths in onFinished also call it to drop
	 * in-memory settings changed by applyForNS and go back to the stored ones.
	 */
	public void init(Context context){
		mContext = context;
		bIsApproved = false;
		byServerRegisteredStatus = 0;
		mUserList = null;
		mGroupList = null;
		mTopicList = null;
		
		if(mSiteDBHelper != null){
			mSiteDBHelper.close();
			mSiteDBHelper = null;
		}
		mSiteDBHelper = new SiteDBHelper(mContext);
		Cursor cursor = mSiteDBHelper.selectNotifiTable_All();

		// With no row stored, the settings fall back to defaults: the IP from a resource, port
		// "80", empty credentials and the build serial as device name. strNSID stays empty, which
		// marks that no row exists.
		if(cursor.getCount() ==0){
			strNSIP = mContext.getString(R.string.notification_server_ip);
			strNSPort = "80";
			strNSAccount = "";
			strNSPassword = "";
			strDeviceName = Build.SERIAL;
			strMobileArn = "";
			strNSID = "";
			
		}else{
			// Only the first row is read, even if the table holds more.
			cursor.moveToPosition(0);
			strNSID = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[0]));
			strNSIP = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[1]));
			strNSPort = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[2]));
			strNSAccount = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[3]));
			strNSPassword = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[4]));
			strDeviceName = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[5]));
			strMobileArn = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[6]));
			// A null value becomes "" because other code calls equals("") on this field.
			if(strMobileArn == null)strMobileArn = "";
		}
		cursor.close();
	}
	
	public void setBaseView(BaseView view){
		mBaseView = view;
	}
	
	public void setRegisteredListener(NotificationRegisteredListener listener){
		mRegisteredListener = listener;
	}
	
	public void setSendedListener(NotificationSendedListener listener){
		mSendedListener = listener;
	}
	
	public void setEndPointRegisteredListener(EndPointRegisteredListener listener){
		mEndPointRegisteredListener = listener;
	}
	
	public void setApproved(boolean isApproved){
		bIsApproved = isApproved;
	}
	
	public boolean isApproverd(){
		return bIsApproved;
	}
	
	/**
	 * Copies the DataManager list once and then returns the same list object on every call. Later
	 * changes in DataManager are not seen until init clears the cache.
	 */
	public ArrayList<Element> getUserList(){
		if(mUserList == null){
			mUserList = new ArrayList<Element>();
			if(DataManager.getInstance().getUserList()!=null)
				mUserList.addAll(DataManager.getInstance().getUserList());
		}
		return mUserList;
	}
	
	/**
	 * Keeps groups whose type is null or anything other than "AD". For example, types {null, "AD",
	 * "Local"} keep the first and third. Every element is cast to UserGroup.
	 */
	public ArrayList<Element> getGroupList(){
		if(mGroupList == null){
			mGroupList = new ArrayList<Element>();
			if(DataManager.getInstance().getUserGroupList()!=null){
				ArrayList<Element> list = DataManager.getInstance().getUserGroupList();
				for(int i=0;i<list.size();i++){
					UserGroup group = (UserGroup)list.get(i);
					if(group.strType == null){
						mGroupList.add(group);
					}else if(group.strType != null && !group.strType.equals("AD")){
						mGroupList.add(group);
					}
				}
			}
		}
		return mGroupList;
	}
	
	/**
	 * Cached copy of the DataManager topic list, built the same way as the user list.
	 */
	public ArrayList<Element> getTopicList(){
		if(mTopicList == null){
			mTopicList = new ArrayList<Element>();
			if(DataManager.getInstance().getTopicList()!=null)
				mTopicList.addAll(DataManager.getInstance().getTopicList());
		}
		return mTopicList;
	}
	
	/**
	 * Runs only while the status is -1. It saves the login and starts the new-server check.
	 * onFinished falls back to the old-server check if that fails.
	 */
	public void checkRegistered(String host, String port, String account, String password){
		if(byServerRegisteredStatus == -1){
			if(mBaseView != null)mBaseView.showLoading();
			strHost = host;
			strPort = port;
			strAccout = account;
			strPassword = password;
			this.checkRegisteredWithNewServer();
		}
	}
	
	/**
	 * The URL includes the device UUID, and the stored endpoint ARN is sent with it.
	 */
	private void checkRegisteredWithNewServer(){
		CheckRegisteredWithNewServerAction action = new CheckRegisteredWithNewServerAction();
		action.setEndpointArn(strMobileArn);
		action.setParameter(UrlManager.getInstance().getMobileDeviceConfigUrl(strHost, strPort, DataManager.getInstance().getUUID()), strAccout, strPassword, this);
		mXmlHandler.start(action);
	}
	
	/**
	 * Shows loading again and passes an extra devices URL. It is reached only when the new-server
	 * check fails.
	 */
	private void checkRegisteredWithOldServer(){
		if(mBaseView != null)mBaseView.showLoading();
		CheckRegisteredWithOldServerAction action = new CheckRegisteredWithOldServerAction();
		action.setEndpointArn(strMobileArn);
		action.setParameter(UrlManager.getInstance().getRegisteredDeviceConfigUrl(strHost, strPort), strAccout, strPassword, this);
		action.setDeviceConfigUrl(UrlManager.getInstance().getDevicesUrl(strHost, strPort));
		mXmlHandler.start(action);
	}
	
	/**
	 * When currView is on and the mode is Cam, VideoServer or Device, it fetches the topic.
	 * Because bOldIsReceived is false and bIsReceived is true, onFinished then subscribes. Every
	 * other case reports onAddSite at once.
	 */
	public void applyForAdd(String host, String port, String account, String password, boolean currView, ProductInfo.ServerType mode){
		if(mBaseView != null)mBaseView.showLoading();
		strHost = host;
		strPort = port;
		strAccout = account;
		strPassword = password;
		bIsReceived = currView;
		bOldIsReceived = false;
		mServerType = mode;
		if(bIsReceived){
			if(mode == ProductInfo.ServerType.Cam || 
					mode == ProductInfo.ServerType.VideoServer || 
					mode == ProductInfo.ServerType.Device){
				this.getTopic();
			}
			else{
				if(mRegisteredListener != null){
					mRegisteredListener.onAddSite();
					if(mBaseView != null)mBaseView.cancelLoading();
				}
			}
		}else{
			if(mRegisteredListener != null){
				mRegisteredListener.onAddSite();
				if(mBaseView != null)mBaseView.cancelLoading();
			}
		}
	}
	
	/**
	 * Saves the new login and both sets of flags and modes, then picks a request from what
	 * changed. Example: the connection is unchanged, newView is on and oldView is off, with mode
	 * Cam. The topic is fetched, the flags differ, so onFinished subscribes. If oldView were also
	 * on, it would replace the topic.
	 */
	public void applyForUpdate(String host, String oldHost, String port, String oldPort, String account, 
			String oldAccount, String password, String arn, boolean newView, boolean oldView, ProductInfo.ServerType newMode, ProductInfo.ServerType oldMode){
		if(mBaseView != null)mBaseView.showLoading();
		strHost = host;
		strPort = port;
		strAccout = account;
		strPassword = password;
		bIsReceived = newView;
		bOldIsReceived = oldView;
		mServerType = newMode;
		mOldServerType = oldMode;
		strSubscriptionArn = arn;
		// Password is not compared, so a change to the password alone takes this branch. The
		// string parameters are dereferenced and must be non-null.
		if(host.equals(oldHost) && port.equals(oldPort) && account.equals(oldAccount) && newMode == oldMode){
			if(newView){
				if(newMode == ProductInfo.ServerType.Cam || 
						newMode == ProductInfo.ServerType.VideoServer || 
						newMode == ProductInfo.ServerType.Device){
					this.getTopic();
				}
				else{
					if(mRegisteredListener != null){
						mRegisteredListener.onUpdateSite();
						if(mBaseView != null)mBaseView.cancelLoading();
					}
				}
			}else if(!newView){
				if(oldView){
					// Unsubscribing is skipped when the given ARN is not empty and the database
					// reports it through hasRegisterVideoServer. The ARN must not be null.
					if(!strSubscriptionArn.equals("") && mSiteDBHelper.hasRegisterVideoServer(strSubscriptionArn)){
						if(mRegisteredListener != null){
							mRegisteredListener.onUpdateSite();
							if(mBaseView != null)mBaseView.cancelLoading();
						}
					}else if(newMode == ProductInfo.ServerType.Cam || 
							newMode == ProductInfo.ServerType.Device || 
							newMode == ProductInfo.ServerType.VideoServer){
						// Unsubscribes using the ARN just saved from the parameters.
						this.unsubscribeCamera();
					}else{
						if(mRegisteredListener != null){
							mRegisteredListener.onUpdateSite();
							if(mBaseView != null)mBaseView.cancelLoading();
						}
					}
				}else if(!oldView){
					if(mRegisteredListener != null){
						mRegisteredListener.onUpdateSite();
						if(mBaseView != null)mBaseView.cancelLoading();
					}
				}
			}
		}else{
			// The connection changed. With both views on, device modes fetch the topic, which
			// leads to a replace because the flags are equal. Other modes unsubscribe.
			if(oldView && newView){
				if(newMode == ProductInfo.ServerType.Cam || 
						newMode == ProductInfo.ServerType.Device || 
						newMode == ProductInfo.ServerType.VideoServer){
					this.getTopic();
				}
				else{
					this.unsubscribeCamera();
				}
			}else if(oldView && !newView){
				if(!strSubscriptionArn.equals("")  && mSiteDBHelper.hasRegisterVideoServer(strSubscriptionArn)){
					if(mRegisteredListener != null){
						mRegisteredListener.onUpdateSite();
						if(mBaseView != null)mBaseView.cancelLoading();
					}
				}else if(oldMode == ProductInfo.ServerType.Cam || 
						oldMode == ProductInfo.ServerType.Device || 
						oldMode == ProductInfo.ServerType.VideoServer){
					this.unsubscribeCamera();
				}else{
					if(mRegisteredListener != null){
						mRegisteredListener.onUpdateSite();
						if(mBaseView != null)mBaseView.cancelLoading();
					}
				}
			}else if(!oldView && newView){
				if(newMode == ProductInfo.ServerType.Cam || 
						newMode == ProductInfo.ServerType.Device || 
						newMode == ProductInfo.ServerType.VideoServer){
					this.getTopic();
				}
				else{
					if(mRegisteredListener != null){
						mRegisteredListener.onUpdateSite();
						if(mBaseView != null)mBaseView.cancelLoading();
					}
				}
			}else if(!oldView && !newView){
				if(mRegisteredListener != null){
					mRegisteredListener.onUpdateSite();
					if(mBaseView != null)mBaseView.cancelLoading();
				}
			}
		}
	}
	
	/**
	 * onFinished receives the result as the topic String under NotificationGetCamSystemInfo.
	 */
	private void getTopic(){
		NotificationCamSystemInfoAction action = new NotificationCamSystemInfoAction();
		action.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(strHost, strPort), strAccout, strPassword, this);
		mXmlHandler.start(action);
	}
	
	/**
	 * Starts the chain: system config, then the UUID is saved as strSubscriptionArn, then
	 * registerWithNewServer. That request reports onRegisteredSuccess on both outcomes and differs
	 * only in the flags set on the site data.
	 */
	public void registerToServer(String host, String port, String account, String password){
		if(mBaseView != null)mBaseView.showLoading();
		strHost = host;
		strPort = port;
		strAccout = account;
		strPassword = password;
		SystemConfigAction action = new SystemConfigAction();
		action.setParameter(UrlManager.getInstance().getSystemInfoUrl(strHost, strPort), strAccout, strPassword, this);
		mXmlHandler.start(action);
	}

	/**
	 * Reads the token that the device token result saved. It is null if none was ever stored. The
	 * request goes to the notification server settings, not the site login.
	 */
	private void subscribeCamera(String topic){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String deviceToken = prefs.getString("DeviceToken", null);
	
		SubscribeAction action = new SubscribeAction();
		action.setIsRegisterNotificationServer(true);
        action.setContext(mContext);
		action.setToken(deviceToken);
		action.setParameter(UrlManager.getInstance().getSubscriptionUrl(strNSIP, strNSPort), strNSAccount, strNSPassword, this);
		action.setMobileArn(strMobileArn);
		action.setTopic(topic);
		mXmlHandler.start(action);
	}
	
	/**
	 * Sends the current subscription ARN, which a successful result replaces.
	 */
	private void replaceTopic(String topic){
		ReplaceTopicAction action = new ReplaceTopicAction();
		action.setIsRegisterNotificationServer(true);
		action.setParameter(UrlManager.getInstance().getReplaceTopicUrl(strNSIP, strNSPort), strNSAccount, strNSPassword, this);
		action.setMobileArn(strMobileArn);
		action.setSubscriptionArn(strSubscriptionArn);
		action.setTopic(topic);
		mXmlHandler.start(action);
	}

	private void unsubscribeCamera(){
		UnsubscribeAction action = new UnsubscribeAction();
		action.setIsRegisterNotificationServer(true);
		action.setParameter(UrlManager.getInstance().getUnsubscriptionUrl(strNSIP, strNSPort), strNSAccount, strNSPassword, this);
		action.setSubscriptionArn(strSubscriptionArn);
		mXmlHandler.start(action);
	}
	
	/**
	 * Uses the site login from the last entry method, plus the stored device name, ARN and UUID.
	 */
	public void registerWithNewServer(){
		if(mBaseView != null)mBaseView.showLoading();
		RegisterMobileAction action = new RegisterMobileAction();
		action.setParameter(UrlManager.getInstance().getRegisterMobileUrl(strHost, strPort), strAccout, strPassword, this);
		action.setDeviceName(strDeviceName);
		action.setMobileArn(strMobileArn);
		action.setMobileUUID(DataManager.getInstance().getUUID());
		mXmlHandler.start(action);
	}
	
	/**
	 * The result is kept in strToken, which applyForNS sends, so this should finish before
	 * endpoint registration.
	 */
	public void getDeviceToken(){
		if(mBaseView != null)mBaseView.showLoading();
		GetDeviceTokenAction action = new GetDeviceTokenAction();
		action.setContext(mContext);
		action.setListener(this);
		mXmlHandler.start(action);
	}
	
	/**
	 * isNsDetail is true only when all four fields are non-blank after trimming. If any field is
	 * blank, for example a password of "  ", the settings are saved locally with an empty ARN
	 * instead of registering with the server.
	 */
	public void applyForNS(String ip, String port, String account, String password, String deviceName){
		if(mBaseView != null)mBaseView.showLoading();
		boolean isNsDetail = ip.trim().length() == 0 || 
							 port.trim().length() == 0 || 
							 account.trim().length() == 0 || 
							 password.trim().length() == 0
							 ? false : true;
		if(isNsDetail){
			RegisterEndpontAction action = new RegisterEndpontAction();
			action.setIsRegisterNotificationServer(true);
			action.setParameter(UrlManager.getInstance().getRegisterEndpointUrl(ip, port), account, password, this);
			action.setToken(strToken);
			action.setDeviceName(deviceName);
			action.setApplicationName("Mobile_Client_FCM");
			mXmlHandler.start(action);	
		}else{
			ContentValues values = new ContentValues();
			values.put(SiteDBHelper.NotificationTable_Field[1], ip);
			values.put(SiteDBHelper.NotificationTable_Field[2], port);
			values.put(SiteDBHelper.NotificationTable_Field[3], account);
			values.put(SiteDBHelper.NotificationTable_Field[4], password);
			values.put(SiteDBHelper.NotificationTable_Field[5], deviceName);
			if(!isNsDetail)values.put(SiteDBHelper.NotificationTable_Field[6], "");
			// With no stored row this inserts, then reads back the new row id so that later saves
			// update it.
			if(strNSID.equals("")){
				if(mSiteDBHelper.insertNotifiTable(values)){
					loadNotifiID();
					actionCallback("onRegisteredEndpointSuccess", strMobileArn, mEndPointRegisteredListener);
				}else{
					actionCallbackWithMessage("onRegisteredEndpointFail", null, mContext.getString(R.string.error), mContext.getString(R.string.register_endpoint_failed), mEndPointRegisteredListener);
				}
			}else{
				// When an endpoint ARN exists, the server endpoint is unregistered first. The
				// table is then updated in the UnRegisterEndpontAction result.
				if(!isNsDetail && !strMobileArn.equals("")){
					// unregister with the previously stored server settings
					UnRegisterEndpontAction action = new UnRegisterEndpontAction();
					action.setIsRegisterNotificationServer(true);
					action.setParameter(UrlManager.getInstance().getUnRegisterEndpointUrl(strNSIP, strNSPort), strNSAccount, strNSPassword, this);
					action.setEndpointArn(strMobileArn);
					mXmlHandler.start(action);
				}else if(mSiteDBHelper.updateNotifiTable(strNSID, values)){
					actionCallback("onRegisteredEndpointSuccess", strMobileArn, mEndPointRegisteredListener);
				}else{
					actionCallbackWithMessage("onRegisteredEndpointFail", null, mContext.getString(R.string.error), mContext.getString(R.string.register_endpoint_failed), mEndPointRegisteredListener);
				}
			}
		}
		// These are assigned after the requests above are built. The endpoint result handlers then
		// save these new values, while the unregister request still carries the old server
		// settings. A failure path that calls init restores the stored values.
		strNSIP = ip;
		strNSPort = port;
		strNSAccount = account;
		strNSPassword = password;
		strDeviceName = deviceName;
	}
	
	public void registerWithOldServer(){
		if(mBaseView != null)mBaseView.showLoading();
		RegisterDeviceAction action = new RegisterDeviceAction();
		action.setParameter(UrlManager.getInstance().getDeviceRegisterUrl(strHost, strPort), strAccout, strPassword, this);
		action.setMobileUUID(DataManager.getInstance().getUUID());
		action.setDeviceName(strDeviceName);
		mXmlHandler.start(action);
	}
	
	/**
	 * Sends to the current site from DataManager with the phone's GPS position. onFinished reports
	 * the result to the sent listener as a toast or an error dialog.
	 */
	public void alarm(){
		if(mBaseView != null)mBaseView.showLoading();
		GPSAttribute gps = DataManager.getInstance().getMobileLocation();
		
		SitesListData site = DataManager.getInstance().getSitesListData();
		AlarmAction action = new AlarmAction();
		action.setParameter(UrlManager.getInstance().getAlarmUrl(site.LoginHost, site.LoginPort), site.LoginAccount, site.LoginPassword, this);
		action.setGPS(gps.getLongitude(), gps.getLatitude());
		action.setMobileUUID(DataManager.getInstance().getUUID());
		mXmlHandler.start(action);
	}
	
	/**
	 * Same target and location as alarm, plus the recipients and item details.
	 */
	public void notify(ArrayList<Element> list, String deviceType, String id, String deviceUUID, String itemID, String itemUUID, String description){
		if(mBaseView != null)mBaseView.showLoading();
		GPSAttribute gps = DataManager.getInstance().getMobileLocation();
		
		SitesListData site = DataManager.getInstance().getSitesListData();

		NotifyAction action = new NotifyAction();
		action.setParameter(UrlManager.getInstance().getNotifyUrl(site.LoginHost, site.LoginPort), site.LoginAccount, site.LoginPassword, this);
		action.setGPS(gps.getLongitude(), gps.getLatitude());
		action.setMobileUUID(DataManager.getInstance().getUUID());
		action.setTarget(list);
		action.setDeviceType(deviceType);
		action.setID(id);
		action.setDeviceUUID(deviceUUID);
		action.setItemID(itemID);
		action.setItemUUID(itemUUID);
		action.setDescription(description);
		mXmlHandler.start(action);
	}
	
	public String getMobileArn(){
		return strMobileArn;
	}
	
	public String getNSIP(){
		return strNSIP;
	}
	
	public String getNSPort(){
		return strNSPort;
	}
	
	public String getNSAccount(){
		return strNSAccount;
	}
	
	public String getNSPassword(){
		return strNSPassword;
	}
	
	public String getDeviceName(){
		return strDeviceName;
	}
	
	/**
	 * Posts to the UI handler and finds a public method by name. With data, the parameter type
	 * must match the data's runtime class exactly, such as String, Integer or HashMap. With null
	 * data, a no-argument method is used. Lookup or invoke exceptions are caught and ignored, and
	 * loading is then cancelled. A null listener posts nothing.
	 */
	private void actionCallback(final String methodName, final Object data, final Object callBackListener){
		if(callBackListener != null){
			mUI_Handler.post(new Runnable(){
				public void run(){
					Class c = callBackListener.getClass();
					try{
						if(data != null){
							Method m = c.getMethod(methodName, data.getClass());
							m.invoke(callBackListener, data);
						}else{
							Method m = c.getMethod(methodName);
							m.invoke(callBackListener);
						}
					}catch (Exception e){
					}
					if(mBaseView != null)mBaseView.cancelLoading();
				}
			});
		}
	}
	
	/**
	 * Same dispatch, then cancels loading and shows an error dialog with the given title and
	 * message.
	 */
	private void actionCallbackWithMessage(final String methodName, final Object data, final String title, final String message, final Object callBackListener){
		if(callBackListener != null){
			mUI_Handler.post(new Runnable(){
				public void run(){
					Class c = callBackListener.getClass();
					try{
						if(data != null){
							Method m = c.getMethod(methodName, data.getClass());
							m.invoke(callBackListener, data);
						}else{
							Method m = c.getMethod(methodName);
							m.invoke(callBackListener);
						}
					}catch (Exception e){
					}
					if(mBaseView != null){
						mBaseView.cancelLoading();
						mBaseView.showErrorMessage(title, message, null);
					}
				}
			});
		}
	}
	
	/**
	 * Same dispatch, then cancels loading and shows a long toast.
	 */
	private void actionCallbackWithToast(final String methodName, final Object data, final String message, final Object callBackListener){
		if(callBackListener != null){
			mUI_Handler.post(new Runnable(){
				public void run(){
					Class c = callBackListener.getClass();
					try{
						if(data != null){
							Method m = c.getMethod(methodName, data.getClass());
							m.invoke(callBackListener, data);
						}else{
							Method m = c.getMethod(methodName);
							m.invoke(callBackListener);
						}
					}catch (Exception e){
					}
					if(mBaseView != null){
						mBaseView.cancelLoading();
						mBaseView.showToastLong(message);
					}
				}
			});
		}
	}
	
	/**
	 * Receives the result of every action started here. The type of the result object depends on
	 * the XmlType and on success.
	 */
	@Override
	public void onFinished(XmlType type, boolean isSuccess, Object result) {
		if(type == XmlType.CheckRegisteredWithNewServer){
			if(isSuccess){
				// The result is a Byte. 0 is reported as not registered, and any other value as
				// registered.
				byServerRegisteredStatus = (Byte)result;
				if(byServerRegisteredStatus == 0){
					actionCallback("onMobileNotRegistered", null, mRegisteredListener);
				}else{
					actionCallback("onMobileIsRegistered", null, mRegisteredListener);
				}
			}else{
				// A failed new-server check retries against the old-server endpoint before
				// reporting failure.
				this.checkRegisteredWithOldServer();
			}
		}
		
		else if(type == XmlType.CheckRegisteredWithOldServer){
			if(isSuccess){
				byServerRegisteredStatus = (Byte)result;
				if(byServerRegisteredStatus == 0){
					actionCallback("onMobileNotRegistered", null, mRegisteredListener);
				}else{
					actionCallback("onMobileIsRegistered", null, mRegisteredListener);
				}
			}else{
				// Both checks failed. The status becomes 0, so another check needs
				// resetServerRegisteredStatus first.
				byServerRegisteredStatus = 0;
				actionCallbackWithMessage("onCheckRegisteredFail", null, mContext.getString(R.string.error), mContext.getString(R.string.connection_failed), mRegisteredListener);	
			}
		}
		
		else if(type == XmlType.NotificationGetCamSystemInfo){
			if(isSuccess){
				String topic = (String)result;
				// Different flags mean receiving was just turned on, which needs a new
				// subscription. Equal flags mean it was already on, so the topic is replaced.
				if(bOldIsReceived != bIsReceived){
					subscribeCamera(topic);
				}else{
					replaceTopic(topic);
				}
			}else{
				actionCallbackWithMessage("onGetCameraTopicFail", null, mContext.getString(R.string.error), mContext.getString(R.string.InvalidGetSourceId), mRegisteredListener);
			}
		}
		
		else if(type == XmlType.SubscribeAction){
			if(isSuccess){
				strSubscriptionArn = (String)result;
				actionCallback("onSubscribedSuccess", strSubscriptionArn, mRegisteredListener);
			}else{
				// On failure the result is an Integer code. It is shown in parentheses after the
				// message and passed to the listener, whose method needs an Integer parameter.
				Integer errCode = (Integer) result;
				actionCallbackWithMessage("onSubscribedFail", errCode, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + errCode + ")", mRegisteredListener);
			}
		}
		
		else if(type == XmlType.UnsubscribeAction){
			if(isSuccess){
				strSubscriptionArn = "";
				actionCallback("onUnsubscributeSuccess", null, mRegisteredListener);
			}else{
				Integer errCode = (Integer) result;
				actionCallbackWithMessage("onUnsubscributeFail", errCode, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + errCode + ")", mRegisteredListener);
			}
		}
		
		else if(type == XmlType.ReplaceTopicAction){
			if(isSuccess){
				strSubscriptionArn = (String)result;
				actionCallback("onReplacedTopicSuccess", strSubscriptionArn, mRegisteredListener);
			}else{
				Integer errCode = (Integer) result;
				actionCallbackWithMessage("onReplacedTopicFail", errCode, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + errCode + ")", mRegisteredListener);
			}
		}
		
		else if(type == XmlType.GetSystemConfig){
			if(isSuccess){
				// The "UUID" value becomes the ARN reported later by onRegisteredSuccess. It may
				// be null if the map lacks that key.
				HashMap<String, String>map = (HashMap<String, String>) result;
				strSubscriptionArn = map.get("UUID");
				this.registerWithNewServer();
			}else{
				// The failure result is passed as the data, so the listener method needs a HashMap
				// parameter. A null result falls back to the no-argument method.
				actionCallback("onRegisteredFail", (HashMap<String, String>) result, mRegisteredListener);
			}
		}
		
		else if(type == XmlType.RegisterMobile){
			if(isSuccess){
				// Success marks the site for the new server with registration value 2. Failure
				// marks the old server with value 1. Both outcomes report success.
				DataManager.getInstance().getSitesListData().isOldPushVideoServer = false;
				DataManager.getInstance().getSitesListData().isPushVideoRegistration = 2;
				actionCallback("onRegisteredSuccess", strSubscriptionArn, mRegisteredListener);
			}else{
				DataManager.getInstance().getSitesListData().isOldPushVideoServer = true;
				DataManager.getInstance().getSitesListData().isPushVideoRegistration = 1;
				actionCallback("onRegisteredSuccess", strSubscriptionArn, mRegisteredListener);
			}
		}
		
		else if(type == XmlType.RegisterDevice){
			// Result of registerWithOldServer, the only method here that starts RegisterDevice.
			if(isSuccess){
				actionCallback("onRegisteredSuccess", strSubscriptionArn, mRegisteredListener);
			}else{
				actionCallbackWithMessage("onRegisteredFail", null, mContext.getString(R.string.error), mContext.getString(R.string.loginNetworkfailMsgStr)+"(" + CodeTable.REGISTER_TO_SERVER + ")", mRegisteredListener);
			}
		}
		
		else if(type == XmlType.Alarm){
			if(isSuccess){
				actionCallbackWithToast("onAlarmSuccess", null, mContext.getString(R.string.alarm_send), mSendedListener);
			}else{
				actionCallbackWithMessage("onAlarmFail", null, mContext.getString(R.string.notification_alarm), mContext.getString(R.string.failed), mSendedListener);
			}
		}
		
		else if(type == XmlType.Notify){
			if(isSuccess){
				actionCallbackWithToast("onNotifySuccess", null, mContext.getString(R.string.notification_sent), mSendedListener);
			}else{
				actionCallbackWithMessage("onNotifyFail", null, mContext.getString(R.string.notification_send), mContext.getString(R.string.failed), mSendedListener);
			}
		}
		
		else if(type == XmlType.GetDeviceTokenAction){
			if(isSuccess){
				// Compares the new token with the stored one and then saves it with commit, which
				// writes synchronously.
				strToken = (String)result;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				String currToken = prefs.getString("DeviceToken", null);
				if(strToken.equals(currToken)){
					bIsTokenChanged = false;
				}else{
					bIsTokenChanged = true;
				}
				
				prefs.edit().putString("DeviceToken", strToken).commit();
				actionCallback("onGotDeviceTokenSuccess", strToken, mEndPointRegisteredListener);
			}else{
				// Passes the previous strToken. If it is still null, the no-argument method is
				// called.
				actionCallback("onGotDeviceTokenFail", strToken, mEndPointRegisteredListener);
			}
		}
		
		else if(type == XmlType.RegisterEndpontAction){
			if(isSuccess){
				// The result is the endpoint ARN. It is saved together with the settings that
				// applyForNS assigned. If the database write fails, init reloads the stored row so
				// memory matches it.
				strMobileArn = (String)result;
				ContentValues values = new ContentValues();
				values.put(SiteDBHelper.NotificationTable_Field[1], strNSIP);
				values.put(SiteDBHelper.NotificationTable_Field[2], strNSPort);
				values.put(SiteDBHelper.NotificationTable_Field[3], strNSAccount);
				values.put(SiteDBHelper.NotificationTable_Field[4], strNSPassword);
				values.put(SiteDBHelper.NotificationTable_Field[5], strDeviceName);
				values.put(SiteDBHelper.NotificationTable_Field[6], strMobileArn);
				if(strNSID.equals("")){
					if(mSiteDBHelper.insertNotifiTable(values)){
						loadNotifiID();
						actionCallback("onRegisteredEndpointSuccess", strMobileArn, mEndPointRegisteredListener);
					}else{
						init(mContext);
						actionCallbackWithMessage("onRegisteredEndpointFail", null, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + CodeTable.ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR + ")", mEndPointRegisteredListener);
					}
				}else{
					if(mSiteDBHelper.updateNotifiTable(strNSID, values)){
						actionCallback("onRegisteredEndpointSuccess", strMobileArn, mEndPointRegisteredListener);
					}else{
						init(mContext);
						actionCallbackWithMessage("onRegisteredEndpointFail", null, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + CodeTable.ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR + ")", mEndPointRegisteredListener);
					}
				}
			}else{
				// The request failed, so init puts back the stored settings, undoing the fields
				// that applyForNS assigned.
				init(mContext);
				actionCallbackWithMessage("onRegisteredEndpointFail", null, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + CodeTable.ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR + ")", mEndPointRegisteredListener);
			}
		}
		
		else if(type == XmlType.UnRegisterEndpontAction){
			// Saves the new settings with the ARN cleared, then clears the sites' endpoint
			// registration. Both must succeed to report success.
			if(isSuccess){
				ContentValues values = new ContentValues();
				values.put(SiteDBHelper.NotificationTable_Field[1], strNSIP);
				values.put(SiteDBHelper.NotificationTable_Field[2], strNSPort);
				values.put(SiteDBHelper.NotificationTable_Field[3], strNSAccount);
				values.put(SiteDBHelper.NotificationTable_Field[4], strNSPassword);
				values.put(SiteDBHelper.NotificationTable_Field[5], strDeviceName);
				values.put(SiteDBHelper.NotificationTable_Field[6], "");
				if(mSiteDBHelper.updateNotifiTable(strNSID, values) && mSiteDBHelper.unRegisterEndpoint_Site()){
					actionCallback("onUnRegisteredSuccess", null, mEndPointRegisteredListener);
				}else{
					// After reloading, the ARN in memory is forced to empty because the server
					// endpoint is already gone.
					init(mContext);
					strMobileArn = "";
					actionCallbackWithMessage("onUnRegisteredFail", null, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + CodeTable.ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR + ")", mEndPointRegisteredListener);
				}
			}else{
				init(mContext);
				actionCallbackWithMessage("onUnRegisteredFail", null, mContext.getString(R.string.error), mContext.getString(R.string.connect_to_notification_server_failed)+"(" + CodeTable.ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR + ")", mEndPointRegisteredListener);
			}
		}
	}	

	/**
	 * Cancels only notification ids 0 through 9. Notifications posted with other ids remain.
	 */
	public void removeAllNotificationSenderID(Context context){
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for(int i=0;i<10;i++){
			nm.cancel(i);
		}
	}
	
	public void stopXMLHandler() {
		mXmlHandler.stop();
	}
	
	/**
	 * Reads back the id of the first row after an insert, so later saves update it. An empty table
	 * leaves strNSID unchanged.
	 */
	private void loadNotifiID(){
		Cursor cursor = mSiteDBHelper.selectNotifiTable_All();
		if(cursor.getCount() > 0){
			cursor.moveToPosition(0);
			strNSID = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[0]));
		}
		cursor.close();
	}

}
