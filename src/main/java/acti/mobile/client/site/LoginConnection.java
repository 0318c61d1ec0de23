/*
 * Runs a login to a remote server, device or cloud account as a chain of HTTP/XML actions. Each
 * step builds one action from the site's host, port, account and password and hands it to the
 * shared XmlHandler. When the action finishes, onFinished picks the next step from the finished
 * XmlType, its success flag and the product type held in DataManager. Outcomes reach the UI only
 * as Messages posted to the Handler from setHandler, and each post first stops the XmlHandler.
 * Server logins may pass through notification registration, whose callbacks resume the chain,
 * while device logins go through DeviceConnectionHandler and end in onDeviceConnectedSuccess or
 * onDeviceConnectedFail.
 */
package acti.mobile.client.site;

import acti.data.struct.DataManager;
import acti.data.struct.DataManager.Type;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DeviceConnectedListener;
import acti.tool.listener.NotificationRegisteredListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.CloudGetProjectAction;
import acti.xml.action.DeviceConfigAction;
import acti.xml.action.DeviceDIOPortBindingAction;
import acti.xml.action.DeviceDIOPortConfigAction;
import acti.xml.action.DeviceMotionConfigAction;
import acti.xml.action.DevicePortAction;
import acti.xml.action.DevicePresetGetAction;
import acti.xml.action.DeviceSystemInfoAction;
import acti.xml.action.ENRViewInfoAction;
import acti.xml.action.ExtendedDeviceConfigAction;
import acti.xml.action.MapAction;
import acti.xml.action.MapPresetAction;
import acti.xml.action.NetworkBindingAction;
import acti.xml.action.OBJMotionConfigAction;
import acti.xml.action.POSDeviceConfigAction;
import acti.xml.action.ProductionInfoAction;
import acti.xml.action.ServerLocationAction;
import acti.xml.action.SourceConfigAaction;
import acti.xml.action.TopicListAction;
import acti.xml.action.UserConfigAction;
import acti.xml.action.UserGroupListAction;
import acti.xml.action.UserListAction;
import acti.xml.action.ViewConfigAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;
import acti.xml.action.ZnrChannelDetailInfoAction;
import acti.xml.action.ZnrDeviceInfoAction;
import acti.xml.action.ZnrGetDeiveInfosAction;
import acti.xml.action.ZnrGetPatrolsAction;
import acti.xml.action.ZnrGetPrestsAction;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One instance receives action results, device-connection results and notification-registration
 * results, so every branch of the login flow returns here. setParameter, setHandler and
 * setDBHelper must be called before a login starts, and setDeviceConnectionHandler must be called
 * before startCamSystemInfoAction.
 */
public class LoginConnection implements OnActionFinishedListener, Serializable,DeviceConnectedListener,NotificationRegisteredListener{
	/**
	 * Chooses how a server login ends. In MainMobileClientActivity mode the server-location step
	 * posts ChangeToViewSelection, and in Map mode it posts ToViewSelectionMap. The ZnrGetPatrols
	 * branch posts only in MainMobileClientActivity mode.
	 */
	public enum ActivityMode{MainMobileClientActivity,Map};
	private static final long serialVersionUID = 1691930945759317359L;

	/**
	 * These values are posted as Message.what, together with the literal 400 and 401 that
	 * onFinished also posts. A receiving Handler has to match all of them. Posts of 400 carry an
	 * "ErrorCode" string in their Bundle.
	 */
	private final int SettingError = 0;
	private final int ChangeToViewSelection = 1;
	private final int ChangeToLiveView =2;
	private final int ToViewSelectionMap = 3;
	private final int NO_UNIT_TYPE = 5;
	private final int ChangeToCloudProject = 6;
	private final int DeviceConnectedFail = 7;

	/**
	 * Receives every outcome message. sendMessage calls it without a null check, so it must be set
	 * before the first action can finish.
	 */
	private Handler handler;
	private SitesListData sitesListData;

	public XmlHandler xmlHandler_CMS[];
	/**
	 * Runs the current step of the chain. Every branch that continues the login starts its next
	 * action on this field. The ZNR preset and patrol branches replace it with a fresh instance,
	 * so isRunning and stop then act on the new one.
	 */
	private XmlHandler xmlHandler;

	/**
	 * Passed to DataManager.setMapOnView once the view configuration has been fetched.
	 */
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	/**
	 * Used only in onRegisteredSuccess to save the subscription ARN to the site's database row.
	 */
	private SiteDBHelper mSiteDBHelper;

	private int cmsModificationNum;
	/**
	 * Position in the motion-config loop for 4VGA and 6VGA stream modes. Each successful motion
	 * result raises it by one, and the loop ends once it passes 4 or 6.
	 */
	private int vgaChannel;
	private ActivityMode mode;
	/**
	 * The server type chosen for the site, compared against the product type the server reports.
	 * NONE and MediaServer accept any product. In the device branches, Device accepts a reported
	 * Cam or VideoServer.
	 */
	private ProductInfo.ServerType loginServerType;

	/**
	 * Runs the device connection for startCamSystemInfoAction. It reports back through the
	 * DeviceConnectedListener callbacks of this class.
	 */
	private DeviceConnectionHandler mDeviceConnectionHandler;

	/**
	 * The mode is fixed for the object's life. Creating the XmlHandler here lets isRunning and
	 * stop be called before any action has started.
	 */
	public LoginConnection(ActivityMode mode) {
		this.mode = mode;
		xmlHandler = new XmlHandler();
	}

	/**
	 * Stores the login target. Every later URL and credential comes from sitesListData, and
	 * onFinished also writes coordinates and the subscription ARN back into it.
	 */
	public void setParameter(ProductInfo.ServerType serverType,SitesListData sitesListData) {
		loginServerType = serverType;
		this.sitesListData = sitesListData;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public SitesListData getSitesListData() {
		return sitesListData;
	}

	/**
	 * Registers this object as the connected listener, so a device login's result arrives in
	 * onDeviceConnectedSuccess or onDeviceConnectedFail rather than in onFinished.
	 */
	public void setDeviceConnectionHandler(
			DeviceConnectionHandler deviceConnectionHandler) {
		mDeviceConnectionHandler = deviceConnectionHandler;
		mDeviceConnectionHandler.setDeviceConnectedListener(this);
	}

	/**
	 * Reflects only the handler currently in the field, which may be a newer instance created by
	 * the ZNR branches.
	 */
	public boolean isRunning() {
		return xmlHandler.isRunning();
	}

	/**
	 * Starts a one-step cloud login. The CloudGetProject branch of onFinished answers with
	 * ChangeToCloudProject, or with 400 and the CLOUD_GET_PROJECT code.
	 */
	public void startCloudInfoAction() {
		CloudGetProjectAction cloudGetProjectAction = new CloudGetProjectAction();
		cloudGetProjectAction.setParameter(UrlManager.getInstance()
				.getCloudProjectUrl(sitesListData.LoginHost,
						sitesListData.LoginPort),
				sitesListData.LoginAccount, sitesListData.LoginPassword, this);
		xmlHandler.start(cloudGetProjectAction);
	}


	/**
	 * Starts the ZNR chain of device infos, then channel detail. onFinished also calls it when the
	 * product-info request fails.
	 */
	public void startZNRDeviceInfoAction() {
		ZnrDeviceInfoAction znrDeviceInfoAction = new ZnrDeviceInfoAction();
		znrDeviceInfoAction.setParameter(UrlManager.getInstance()
				.getDeviceInfoUrl(sitesListData.LoginHost,
						sitesListData.LoginPort),
				sitesListData.LoginAccount, sitesListData.LoginPassword, this);
		xmlHandler.start(znrDeviceInfoAction);
	}

	/**
	 * Starts a server login. The GetProductInfo branch of onFinished checks the reported product
	 * against loginServerType and then routes the rest of the chain.
	 */
	public void startProductionInfoAction() {
		ProductionInfoAction productionInfoAction = new ProductionInfoAction();
    	productionInfoAction.setParameter(UrlManager.getInstance().getProductInfoUrl(sitesListData.LoginHost,
    			                                 sitesListData.LoginPort),
    			                          sitesListData.LoginAccount,
    			                          sitesListData.LoginPassword,
    			                          this);
    	xmlHandler.start(productionInfoAction);
	}

	/**
	 * Starts a device login by handing the login type and site to DeviceConnectionHandler with no
	 * channel selected. The result arrives through the DeviceConnectedListener callbacks.
	 */
	public void startCamSystemInfoAction() {
    	mDeviceConnectionHandler.setLogin(true);
    	mDeviceConnectionHandler.setLoginServerType(loginServerType);
    	mDeviceConnectionHandler.setSitesListData(sitesListData);
    	mDeviceConnectionHandler.setChannel(null);
    	mDeviceConnectionHandler.strat();
	}

	/**
	 * Stops the XmlHandler before posting, so no further action of the chain keeps running once an
	 * outcome has been reported. A new Message is built for every post.
	 */
	private void sendMessage(int what) {
    	xmlHandler.stop();

		Message message = new Message();
		message.what = what;
		handler.sendMessage(message);
	}

	/**
	 * Same as the single-argument form, but attaches the Bundle. Callers put the error code under
	 * the key "ErrorCode".
	 */
	private void sendMessage(int what, Bundle bundle) {
    	xmlHandler.stop();

		Message message = new Message();
		message.what = what;
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void onFinished(XmlType xmlType, boolean success, Object object) {
		if(xmlType == XmlType.GetProductInfo) {
			if(success) {
				// A mismatch between the chosen type and the reported product stops the login. For
				// example, a site set to NVR whose server reports CMS gets SettingError. NONE and
				// MediaServer never trigger this check.
				if(loginServerType != ServerType.NONE && 
				   loginServerType != ServerType.MediaServer &&
				   loginServerType != DataManager.getInstance().getProductInfo().getProduct()) 
				{
					sendMessage(SettingError);
				} 
				else 
				{
					 
					// NVR, CMS, BKS, and any ENR whose ENR type is neither exactly "ENR" nor
					// contains "G2", register for notifications first; for these the chain resumes
					// in onRegisteredSuccess or onRegisteredFail. For example, an ENR type
					// "ENR-G2" contains "G2", so it falls to the next branch.
					ServerType productType = DataManager.getInstance().getProductInfo().getProduct();
					if(productType == ServerType.NVR || productType == ServerType.CMS || productType == ServerType.BKS 
					   || (productType == ServerType.ENR && !DataManager.getInstance().getProductInfo().getENRType().equals("ENR") &&
					   !DataManager.getInstance().getProductInfo().getENRType().contains("G2"))) 
					{
						NotificationHandler.getInstance().setRegisteredListener(this);
						NotificationHandler.getInstance().setBaseView(null);
						NotificationHandler.getInstance().registerToServer(sitesListData.LoginHost,sitesListData.LoginPort,sitesListData.LoginAccount,sitesListData.LoginPassword);
					}
					else if(productType == ProductInfo.ServerType.ENR || 
					   (productType == ProductInfo.ServerType.ERCServer))
					{
						// Plain ENR types and ERCServer skip notification registration and go
						// straight to user configuration.
						UserConfigAction action = new UserConfigAction();
						action.setParameter(UrlManager.getInstance().getUserConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
											sitesListData.LoginAccount,sitesListData.LoginPassword,this);
						xmlHandler.start(action);
					}
					else {
						// Any other product, such as Cam or VideoServer, cannot be logged in
						// through the server path.
						sendMessage(SettingError);
					}
				}
			} else {
				// When product info cannot be read, the same host is probed as a ZNR server
				// instead.
				startZNRDeviceInfoAction();
			}
		} 
		else if(xmlType == XmlType.GetZNRDeviceInfo) {
			if(success) {
				ZnrGetDeiveInfosAction action = new ZnrGetDeiveInfosAction();
				action.setParameter(UrlManager.getInstance().getDeviceInfosUrl(sitesListData.LoginHost, sitesListData.LoginPort),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,this);
				xmlHandler.start(action);
			} else {
				// Only "httpStatusCode" is read without a key check. A missing "errorCode" becomes
				// "", so the later comparisons against "50802" and "105" simply fail.
				HashMap<String,String> errorInfos = (HashMap<String,String>)object;
				String httpCode = errorInfos.get("httpStatusCode");
				String errorCode = "";
				if (errorInfos.containsKey("errorCode")) {
					errorCode = errorInfos.get("errorCode");
				}
				// A 404 or 400 reply to both probes, for a site set to NVR, CMS, ERCServer or ENR,
				// is reported as a settings mismatch rather than a server error.
				if ((httpCode.equals("404") || httpCode.equals("400")) && 
		           (loginServerType == ServerType.NVR ||  
		            loginServerType == ServerType.CMS || 
		            loginServerType == ServerType.ERCServer || 
		            loginServerType == ServerType.ENR)) {
					sendMessage(SettingError);
				} else if (httpCode.equals("599") || (httpCode.equals("200") && errorCode.equals("notServer"))){
					if (errorCode.equals("50802") || errorCode.equals("105") || errorCode.equals("50802")) {
						sendMessage(401);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_ZnrGetDeviceInfo_ERROR));
						sendMessage(400,bundle);
					}		
				} else {
					// Every other status posts 400 with the product-info error code, because both
					// the product-info request and the ZNR probe have failed.
					Bundle bundle = new Bundle();
					bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_PRODUCT_INFO_ERROR));
					sendMessage(400,bundle);
				}
			}
		} else if (xmlType == XmlType.GetZNRDeviceInfos) {
			if (success) {
				// After device infos, the ZNR chain fetches channel detail.
				ZnrChannelDetailInfoAction action = new ZnrChannelDetailInfoAction();
				action.setParameter(UrlManager.getInstance().getChannelDeviceInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,this);
				xmlHandler.start(action);
			} else {
				HashMap<String,String> errorInfos = (HashMap<String,String>)object;
				String httpCode = errorInfos.get("httpStatusCode");
				Log.e("peter", "httpStatusCode" + httpCode);
				// Statuses 401 and 406 post message 401. Status 599 with "50802" or "105" does the
				// same, and anything else posts 400 with the device-infos error.
				if (httpCode.equals("401") || httpCode.equals("406")) {
					sendMessage(401);
				} else if (httpCode.equals("599")) {
					String errorCode = errorInfos.get("errorCode");
					if (errorCode.equals("50802") || errorCode.equals("105") || errorCode.equals("50802")) {
						sendMessage(401);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_ZnrGetDeviceInfos_ERROR));
						sendMessage(400,bundle);
					}					
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_ZnrGetDeviceInfos_ERROR));
					sendMessage(400,bundle);
				}

			}
		} else  if(xmlType == XmlType.GetZNRChannelDetail) {
			if (success) {
				// A successful channel detail only writes a log line. It posts no message and
				// starts no action.
				Log.e("peter", "isSuccess");
			} else {
				HashMap<String,String> errorInfos = (HashMap<String,String>)object;
				String httpCode = errorInfos.get("httpStatusCode");
				String errorCode = errorInfos.get("errorCode");

				if (httpCode.equals("401") || httpCode.equals("406") ) {
					sendMessage(401);
				} else if (httpCode.equals("599")) {
					if (errorCode.equals("50802") || errorCode.equals("105") || errorCode.equals("50802")) {
						sendMessage(401);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_ZNRChannelDetail_ERROR));
						sendMessage(400,bundle);				
					}
				} else {
					Bundle bundle = new Bundle();
					// A non-empty server error code is forwarded as it is, and an empty one falls
					// back to the channel-detail error code from CodeTable.
					if (!errorCode.equals("")) {
						bundle.putString("ErrorCode", errorCode);	
					} else {
						bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_ZNRChannelDetail_ERROR));	
					}
					sendMessage(400,bundle);
				}
			}
		} else if(xmlType == XmlType.ZnrGetPTZPermission) {
			// Success and failure are handled alike: if the result names a "deviceId", presets for
			// that device are requested on a fresh XmlHandler. Without one, nothing more happens.
			HashMap<String,String> returnValue;
			String deviceId;
			if (success) {
				returnValue = (HashMap<String,String>)object;
				if (returnValue.containsKey("deviceId")) {
					deviceId = returnValue.get("deviceId");
					// The earlier XmlHandler is dropped without a stop call. From here on, stop
					// and isRunning act on the new instance.
					xmlHandler = new XmlHandler();
					ZnrGetPrestsAction action = new ZnrGetPrestsAction();
					action.setParameter(UrlManager.getInstance().getZNRPresetsUrl(sitesListData.LoginHost,sitesListData.LoginPort,deviceId),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,
									this);
					xmlHandler.start(action);
				} 
			} else {
				returnValue = (HashMap<String,String>)object;
				if (returnValue.containsKey("deviceId")) {
					deviceId = returnValue.get("deviceId");
					xmlHandler = new XmlHandler();
					ZnrGetPrestsAction action = new ZnrGetPrestsAction();
					action.setParameter(UrlManager.getInstance().getZNRPresetsUrl(sitesListData.LoginHost,sitesListData.LoginPort,deviceId),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,
									this);
					xmlHandler.start(action);
				} 				
			}
		} else if(xmlType == XmlType.ZnrGetPreset) {
			// Mirrors the branch above: whatever the preset result, patrols are requested for the
			// same deviceId on a fresh XmlHandler.
			HashMap<String,String> returnValue;
			String deviceId;
			if (success) {
				returnValue = (HashMap<String,String>)object;
				if (returnValue.containsKey("deviceId")) {
					deviceId = returnValue.get("deviceId");
					xmlHandler = new XmlHandler();
					ZnrGetPatrolsAction action = new ZnrGetPatrolsAction();
					action.setParameter(UrlManager.getInstance().getZNRPatrolsUrl(sitesListData.LoginHost,sitesListData.LoginPort,deviceId),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,
									this);
					xmlHandler.start(action);
				} 
			} else {
				returnValue = (HashMap<String,String>)object;
				if (returnValue.containsKey("deviceId")) {
					deviceId = returnValue.get("deviceId");
					xmlHandler = new XmlHandler();
					ZnrGetPatrolsAction action = new ZnrGetPatrolsAction();
					action.setParameter(UrlManager.getInstance().getZNRPatrolsUrl(sitesListData.LoginHost,sitesListData.LoginPort,deviceId),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,
									this);
					xmlHandler.start(action);
				} 				
			}
		} else if (xmlType == XmlType.ZnrGetPatrols) {
			// The login ends only with the patrol result whose deviceId equals the number of
			// device-config entries. With three devices, only deviceId "3" posts
			// ChangeToViewSelection. A missing id counts as "0", so it matches an empty device
			// table. Map mode never posts from here.
			String deviceId;
			HashMap<String,String> returnValue;
			if (success) {
				returnValue = (HashMap<String,String>)object;
				if (returnValue.containsKey("deviceId")) {
					deviceId = returnValue.get("deviceId");
				} else {
					deviceId = "0";
				}
				if (mode == ActivityMode.MainMobileClientActivity) {
					if (deviceId.equals(Integer.toString(DataManager.getInstance().getDeviceConfig().size()))) {
						sendMessage(ChangeToViewSelection);
					}
				}
			} else {
				returnValue = (HashMap<String,String>)object;
				if (returnValue.containsKey("deviceId")) {
					deviceId = returnValue.get("deviceId");
				} else {
					deviceId = "0";
				}
				if (mode == ActivityMode.MainMobileClientActivity) {
					if (deviceId.equals(Integer.toString(DataManager.getInstance().getDeviceConfig().size()))) {
						sendMessage(ChangeToViewSelection);
					}
				}
			}
		} else if (xmlType == XmlType.GetTopicList) {
			// Topic list, user group list, user list and map preset each start the next request
			// whether or not they succeeded. The run ends at user configuration.
			UserGroupListAction action = new UserGroupListAction();
			action.setParameter(UrlManager.getInstance().getUserGroupConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
								sitesListData.LoginAccount,
								sitesListData.LoginPassword,
								this);
			xmlHandler.start(action);			
		}else if (xmlType == XmlType.GetUserGroupList) {
			UserListAction action = new UserListAction();
			action.setParameter(UrlManager.getInstance().getUserList(sitesListData.LoginHost,sitesListData.LoginPort),
					            sitesListData.LoginAccount,
					            sitesListData.LoginPassword,
					            this);
			xmlHandler.start(action);
		}else if (xmlType == XmlType.GetUserList) {
			MapPresetAction action = new MapPresetAction();
			action.setParameter(UrlManager.getInstance().getMapPresetUrl(sitesListData.LoginHost, sitesListData.LoginPort),
					            sitesListData.LoginAccount,
					            sitesListData.LoginPassword,
					            this);
			xmlHandler.start(action);
		} else if (xmlType == XmlType.GetMapPreset) {
			UserConfigAction action = new UserConfigAction();
			action.setParameter(UrlManager.getInstance().getUserConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort),
					            sitesListData.LoginAccount,
					            sitesListData.LoginPassword,
					            this);
			xmlHandler.start(action);
		} else if (xmlType == XmlType.GetUserConfig) {
			// Only a successful user configuration continues, to the device list.
			if(success) {
	    		DeviceConfigAction action = new DeviceConfigAction();
	    		action.setParameter(UrlManager.getInstance().getDevicesUrl(sitesListData.LoginHost, sitesListData.LoginPort),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,this);
	    		xmlHandler.start(action);
			} else {
				HashMap<String,String> errorInfos = (HashMap<String,String>)object;
				String httpCode = errorInfos.get("httpStatusCode");
				String errorCode = errorInfos.get("errorCode");

				// Statuses 401 and 406 post 401. Otherwise a non-empty server code is forwarded,
				// or the user-login code from CodeTable is used.
				if (httpCode.equals("401") || httpCode.equals("406") ) {
					sendMessage(401);
				} else {
					Bundle bundle = new Bundle();
					if (!errorCode.equals("")) {
						bundle.putString("ErrorCode", errorCode);	
					} else {
						bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_USER_LOGIN));	
					}
					sendMessage(400,bundle);
				}
			}


		} else if(xmlType == XmlType.GetDeviceConfig) {
			if(!success) {
				// A failed device list still lets the login go on, but with an empty device table.
				DataManager.getInstance().setDeviceConfig(new HashMap<>());
			}	    		
			// ERCServer skips the extended, POS, source, map and view steps and goes straight to
			// the server location.
			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer) {
				ServerLocationAction action = new ServerLocationAction();
				action.setParameter(UrlManager.getInstance().getSystemInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort),
									sitesListData.LoginAccount,
									sitesListData.LoginPassword,this);
				xmlHandler.start(action);
			} else {
	    		ExtendedDeviceConfigAction action = new ExtendedDeviceConfigAction();
	    		action.setParameter(UrlManager.getInstance().getExtendedDevicetUrl(sitesListData.LoginHost, sitesListData.LoginPort),
							    	sitesListData.LoginAccount,
							    	sitesListData.LoginPassword,this);
	    		xmlHandler.start(action);
			}

		} else if(xmlType == XmlType.GetExtendedDeviceConfig) {
			if(!success) {
				// As with the device list, a failed extended configuration is replaced by an empty
				// map and the chain continues to POS devices.
				DataManager.getInstance().setExtendedDeviceConfig(new HashMap<>());
			}
    		POSDeviceConfigAction action = new POSDeviceConfigAction();
    		action.setParameter(UrlManager.getInstance().getPOSDeviceUrl(sitesListData.LoginHost, sitesListData.LoginPort),
						    	sitesListData.LoginAccount,
						    	sitesListData.LoginPassword,this);
    		xmlHandler.start(action);
		} else if(xmlType == XmlType.GetPOSDeviceConfig) {
			if(!success) {
				// A failed POS configuration is cleared the same way before routing by product.
				DataManager.getInstance().setPOSConfig(new HashMap<>());
			}
			// ENR types "ENR" or containing "G2" are the ENR types that skipped notification
			// registration. They fetch ENR view info, which ends the login itself.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR && (
				DataManager.getInstance().getProductInfo().getENRType().equals("ENR") ||
				DataManager.getInstance().getProductInfo().getENRType().contains("G2"))) {
				ENRViewInfoAction action = new ENRViewInfoAction();
				action.setParameter(UrlManager.getInstance().getENRViewInfo(sitesListData.LoginHost,sitesListData.LoginPort),
							 sitesListData.LoginAccount,
							 sitesListData.LoginPassword,
							 this);
				xmlHandler.start(action);
			} else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR) {
				ViewConfigAction action = new ViewConfigAction();
				action.setParameter(UrlManager.getInstance().getViewsUrl(sitesListData.LoginHost,sitesListData.LoginPort),
						sitesListData.LoginAccount,
						sitesListData.LoginPassword,
						this);
				xmlHandler.start(action);
			} else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
				NetworkBindingAction action = new NetworkBindingAction();
				action.setParameter(UrlManager.getInstance().getNetworkBindingUrl(sitesListData.LoginHost,sitesListData.LoginPort),
						sitesListData.LoginAccount,sitesListData.LoginPassword, this);
				xmlHandler.start(action);
			} else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
				Log.e("peter", "BKS");
				SourceConfigAaction action = new SourceConfigAaction();
				action.setParameter(UrlManager.getInstance().getSourceUrl(sitesListData.LoginHost,
						sitesListData.LoginPort),
						sitesListData.LoginAccount,
						sitesListData.LoginPassword,
						LoginConnection.this);
				xmlHandler.start(action);
			} else {
				// Every remaining product, such as NVR, fetches the map configuration next.
				MapAction mapAction = new MapAction();
				mapAction.setParameter(UrlManager.getInstance().getAllMapConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
						sitesListData.LoginAccount,
						sitesListData.LoginPassword,
						this);
				xmlHandler.start(mapAction);
			}
		} else if(xmlType == XmlType.NetworkBinding) {
			// Network binding moves on to source configuration whether or not it succeeded.
			SourceConfigAaction action = new SourceConfigAaction();
			action.setParameter(UrlManager.getInstance().getSourceUrl(sitesListData.LoginHost,
															sitesListData.LoginPort),
								sitesListData.LoginAccount,
								sitesListData.LoginPassword,
								this);
			xmlHandler.start(action);
		} else if(xmlType == XmlType.GetSourceConfig) {
			// A source configuration failure ends the login. Statuses 401 and 406 post 401, and
			// anything else posts 400 with the server code or the source error code.
			if(success) {
				MapAction mapAction = new MapAction();
				mapAction.setParameter(UrlManager.getInstance().getAllMapConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
									   sitesListData.LoginAccount,
						               sitesListData.LoginPassword,
						               this);
				xmlHandler.start(mapAction);
			} else {
				HashMap<String,String> errorInfos = (HashMap<String,String>)object;
				String httpCode = errorInfos.get("httpStatusCode");
				String errorCode = errorInfos.get("errorCode");
				if (httpCode.equals("401") || httpCode.equals("406")) {
					sendMessage(401);
				} else {
					Bundle bundle = new Bundle();
					if (!errorCode.equals("")) {
						bundle.putString("ErrorCode", errorCode);
					} else {
						bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_SOURCE_ERROR));
					}
					sendMessage(400,bundle);
				}
			}
		} else if(xmlType == XmlType.GetMap) {
			// Map configuration moves on to view configuration whether or not it succeeded.
			ViewConfigAction action = new ViewConfigAction();
			action.setParameter(UrlManager.getInstance().getViewsUrl(sitesListData.LoginHost,sitesListData.LoginPort),
					            sitesListData.LoginAccount,
					            sitesListData.LoginPassword,
					            this);
			xmlHandler.start(action);	
		} else if(xmlType == XmlType.GetViewConfig) {
    		// Applies the map data to the views using the GPS helper before the final
    		// server-location step.
    		DataManager.getInstance().setMapOnView(mDeviceHasGPSDBHelper);
    		ServerLocationAction action = new ServerLocationAction();
    		action.setParameter(UrlManager.getInstance().getSystemInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort),
					            sitesListData.LoginAccount,
					            sitesListData.LoginPassword,this);
    		xmlHandler.start(action);
		} else if(xmlType == XmlType.ENRViewInfo) {
			// Ends the login with ChangeToViewSelection whatever the mode, unlike the
			// server-location branch.
			if (success) {
				sendMessage(ChangeToViewSelection);
			} else {
				HashMap<String,String> errorInfos = (HashMap<String,String>)object;
				String httpCode = errorInfos.get("httpStatusCode");
				String errorCode = errorInfos.get("errorCode");

				if (httpCode.equals("401") || httpCode.equals("406")) {
					sendMessage(401);
				} else {
					Bundle bundle = new Bundle();
					if (!errorCode.equals("")) {
						bundle.putString("ErrorCode", errorCode);
					} else {
						bundle.putString("ErrorCode", String.valueOf(CodeTable.GET_REMOTE_VIEW_ERROR));
					}
					sendMessage(400,bundle);
				}
			}
		} else if(xmlType == XmlType.GetServerLocation) {
			if(success) {
				// On success, object is a double[] holding latitude at index 0 and longitude at
				// index 1. On failure both fields are set to the fixed value 404, and the login
				// still finishes.
				double[] location = (double[])object;
				sitesListData.latitude = location[0];
				sitesListData.longitude = location[1];
			} else {
				sitesListData.latitude = 404;
	    		sitesListData.longitude = 404;
			}

			if(mode == ActivityMode.MainMobileClientActivity) {
				sendMessage(ChangeToViewSelection);
			} else {
				sendMessage(ToViewSelectionMap);		
			}
		} else if(xmlType == XmlType.GetCamSystemInfo) {
			if(success) {
				// Starts a device login's action chain and resets the VGA counter. A missing
				// product info posts NO_UNIT_TYPE.
				vgaChannel = 0;
				
				if(DataManager.getInstance().getProductInfo() == null) {
					sendMessage(NO_UNIT_TYPE);
				} else {
					// The device branches use one rule: the site is set to Device or to the
					// reported product, and the product is Cam or VideoServer. For example, Device
					// with VideoServer takes the second branch, while NVR with Cam posts
					// SettingError.
					if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) && 
					   DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) 
					{
						DevicePortAction portAction = new DevicePortAction();
						portAction.setParameter(UrlManager.getInstance().getCamPortUrl(sitesListData.LoginHost,sitesListData.LoginPort),
							                    sitesListData.LoginAccount,
							                    sitesListData.LoginPassword,this);
						xmlHandler.start(portAction);
					} else if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) &&
							  DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
						// Video servers build their URLs with the channel selected on the
						// VideoServer object in DataManager.
						String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
						DevicePortAction portAction = new DevicePortAction();
						portAction.setParameter(UrlManager.getInstance().getVSPortUrl(sitesListData.LoginHost,sitesListData.LoginPort,selectedChannel),
												sitesListData.LoginAccount,
												sitesListData.LoginPassword,
												this);
						xmlHandler.start(portAction);					
					} else {
						sendMessage(SettingError);
					}
				}
				
			} else {
				HashMap<String,String> errorInfos = (HashMap<String,String>)object;
				String httpCode = errorInfos.get("httpStatusCode");
				String errorCode = errorInfos.get("errorCode");

				// Statuses 401 and 406 post 401. A 404 or 400 for a site set to a server type
				// posts SettingError. Everything else posts 400 with the raw server error code.
				if (httpCode.equals("401") || httpCode.equals("406")) {
					sendMessage(401);
				} else if ((httpCode.equals("404") || httpCode.equals("400"))  && 
					      (loginServerType == ServerType.NVR ||  
					       loginServerType == ServerType.CMS ||
					       loginServerType == ServerType.ENR || 
					       loginServerType == ServerType.ERCServer)) {
					sendMessage(SettingError);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("ErrorCode", errorCode);
					sendMessage(400,bundle);
				}
			}
		} else if(xmlType == XmlType.GetDevicePort) {
			if(success) {
				// Old devices skip presets, motion and system info and go straight to DIO port
				// configuration. The null check keeps isOldDevice from being called on missing
				// product info.
				if(DataManager.getInstance().getProductInfo() != null && DataManager.getInstance().getProductInfo().isOldDevice()) {
					DeviceDIOPortConfigAction DIOPortConfigAction = new DeviceDIOPortConfigAction();
					DIOPortConfigAction.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
							                         sitesListData.LoginAccount,
								                     sitesListData.LoginPassword,this);
					xmlHandler.start(DIOPortConfigAction);
				} else if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) &&
					DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) 
				{
					DevicePresetGetAction presetAction = new DevicePresetGetAction();
					presetAction.setParameter(UrlManager.getInstance().getCamPresetGetUrl(sitesListData.LoginHost, sitesListData.LoginPort),
							                  sitesListData.LoginAccount,
							                  sitesListData.LoginPassword, this);
					xmlHandler.start(presetAction);
				} else if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) && 
						  DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) 
				{
					String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
					DevicePresetGetAction presetAction = new DevicePresetGetAction();
					presetAction.setParameter(UrlManager.getInstance().getVSPresetGetUrl(sitesListData.LoginHost,sitesListData.LoginPort,selectedChannel),
											  sitesListData.LoginAccount,
											  sitesListData.LoginPassword, this);
					xmlHandler.start(presetAction);				
				}  else {
					sendMessage(SettingError);
				}
			} else {
				// Any port failure posts the port error code, with no check of the HTTP status.
				Bundle bundle = new Bundle();
				bundle.putString("ErrorCode", String.valueOf(CodeTable.PORT_ERROR));
				sendMessage(400,bundle);
			}
		} else if(xmlType == XmlType.GetDevicePresetGet) {
			// The preset result is not inspected. The chain always moves on to object motion
			// regions, whose URL also takes the account and password.
			if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) &&
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) 
			{
				OBJMotionConfigAction OBJMotionAction =  new OBJMotionConfigAction();
				OBJMotionAction.setParameter(UrlManager.getInstance().getCamOBJMotionRegionsUrl(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword),
					                  sitesListData.LoginAccount,
					                  sitesListData.LoginPassword,
					                  this);
				xmlHandler.start(OBJMotionAction);
			} else if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) && 
					  DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) 
			{
				String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
				
				OBJMotionConfigAction OBJMotionAction =  new OBJMotionConfigAction();
				OBJMotionAction.setParameter(UrlManager.getInstance().getVSOBJMotionRegionsUrl(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword, selectedChannel),
								sitesListData.LoginAccount,
								sitesListData.LoginPassword,
								this);
				xmlHandler.start(OBJMotionAction);			
			} else {
				sendMessage(SettingError);
			}
		} else if(xmlType == XmlType.OBJMotionConfig) {
			// When object motion regions cannot be read, classic motion configuration is fetched
			// instead. Its result enters the DeviceMotionConfig branch.
			if(!success) {
				if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) &&
					DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) 
				{
					DeviceMotionConfigAction motionAction = new DeviceMotionConfigAction();
					motionAction.setParameter(UrlManager.getInstance().getCamMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), 
									  sitesListData.LoginAccount,
									  sitesListData.LoginPassword, this);
					xmlHandler.start(motionAction);
				} else if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) && 
						  DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) 
				{
					String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
					DeviceMotionConfigAction motionAction = new DeviceMotionConfigAction();
					motionAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort, selectedChannel),
											  sitesListData.LoginAccount,
											  sitesListData.LoginPassword, this);
					xmlHandler.start(motionAction);	
				} else {
					sendMessage(SettingError);
				}
			} else {
	    		// A device login keeps its device under key "0". The stream mode of that device
	    		// decides whether the VGA motion loop runs.
	    		Device device = DataManager.getInstance().getDevice("0");

				// vgaChannel counts the VGA sub-channels whose motion config has been fetched. It
				// is set to 2 only after system info, so on this path it continues from its
				// current value, which is 0 at the start of a login. The field is reset to 0
				// when a camera system info result starts a device login.
				vgaChannel += 1;   
				// Example for 4VGA: starting from 0, this result makes the counter 1 and requests
				// channel 1. The following motion results request channels 2 to 4, and the value 5
				// ends the loop with the device list and ChangeToLiveView.
				if(device.getStreamMode() == Device.StreamMode._4VGA) {
					if(vgaChannel > 4) {
						if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
							DataManager.getInstance().setDevicesList(Type.Device,null);
						} else {			
							DataManager.getInstance().setDevicesList(Type.VideoServer,null);
						}
			    		sendMessage(ChangeToLiveView);
					} else {
						DeviceMotionConfigAction motionAction = new DeviceMotionConfigAction();
						motionAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort,String.valueOf(vgaChannel)),
								                  sitesListData.LoginAccount,
								                  sitesListData.LoginPassword,this);
						xmlHandler.start(motionAction);
					}
				} else if(device.getStreamMode() == Device.StreamMode._6VGA) {
					if(vgaChannel > 6) {
						if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
							DataManager.getInstance().setDevicesList(Type.Device,null);
						} else {				
							DataManager.getInstance().setDevicesList(Type.VideoServer,null);
						}
			    		sendMessage(ChangeToLiveView);
					} else {
						DeviceMotionConfigAction motionAction = new DeviceMotionConfigAction();
						motionAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort,String.valueOf(vgaChannel)),
								                  sitesListData.LoginAccount,
								                  sitesListData.LoginPassword,this);
						xmlHandler.start(motionAction);
					}
				} else  if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) &&
						   DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) 
				{
	    			DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
	    			deviceSystemInfoAction.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort), 
	        										    sitesListData.LoginAccount,
	        										    sitesListData.LoginPassword, this);
	    			deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort));
	    			xmlHandler.start(deviceSystemInfoAction);			
				} else  if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) && 
						   DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) 
				{
					String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
					DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
					deviceSystemInfoAction.setParameter(UrlManager.getInstance().getVSSystemInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort, selectedChannel),
                                                        sitesListData.LoginAccount,
							    					    sitesListData.LoginPassword, this);
					deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort));
					xmlHandler.start(deviceSystemInfoAction);
				} else {
					sendMessage(SettingError);
				}
			}
		} else if(xmlType == XmlType.GetDeviceSystemInfo) {
			if(success) {			
	    		Device device = DataManager.getInstance().getDevice("0");

				// System info can make the stream mode multi-VGA. In that case motion
				// configuration restarts at channel 2. Otherwise the chain moves on to DIO port
				// configuration.
				if(device.getStreamMode() == Device.StreamMode._4VGA || device.getStreamMode() == Device.StreamMode._6VGA ) {
					vgaChannel = 2;
					DeviceMotionConfigAction motionAction = new DeviceMotionConfigAction();
					motionAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort,String.valueOf(vgaChannel)),
							                  sitesListData.LoginAccount,
							                  sitesListData.LoginPassword, this);
					xmlHandler.start(motionAction);
				}  else {
					DeviceDIOPortConfigAction DIOPortConfigAction = new DeviceDIOPortConfigAction();
					DIOPortConfigAction.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
							                         sitesListData.LoginAccount,
								                     sitesListData.LoginPassword,this);
					xmlHandler.start(DIOPortConfigAction);
				}
			} else {
				Bundle bundle = new Bundle();
				// A system info failure ends the login with the system-info error code.
				bundle.putString("ErrorCode",String.valueOf(CodeTable.SYSTEM_INFO_ERROR));
				sendMessage(400, bundle);
			}
		} else if(xmlType == XmlType.DeviceMotionConfig) {
			// Continues the VGA loop traced above. On failure this branch posts no message and
			// starts no action.
			if(success) {
	    		Device device = DataManager.getInstance().getDevice("0");

				vgaChannel += 1;   
				// With 4VGA after system info, the counter goes 2 to 3, then 4, then 5. Channels 3
				// and 4 are requested, and 5 ends the login.
				if(device.getStreamMode() == Device.StreamMode._4VGA) {
					if(vgaChannel > 4) {
						if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
							DataManager.getInstance().setDevicesList(Type.Device,null);
						} else {
							DataManager.getInstance().setDevicesList(Type.VideoServer,null);
						}
						sendMessage(ChangeToLiveView);
					} else {
						DeviceMotionConfigAction motionAction = new DeviceMotionConfigAction();
						motionAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort,String.valueOf(vgaChannel)),
								                  sitesListData.LoginAccount,
								                  sitesListData.LoginPassword,this);
						xmlHandler.start(motionAction);
					}
				} else if(device.getStreamMode() == Device.StreamMode._6VGA) {
					if(vgaChannel > 6) {
						if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
							DataManager.getInstance().setDevicesList(Type.Device,null);
						} else {					
							DataManager.getInstance().setDevicesList(Type.VideoServer,null);
						}
			    		sendMessage(ChangeToLiveView);
					} else {
						DeviceMotionConfigAction motionAction = new DeviceMotionConfigAction();
						motionAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort,String.valueOf(vgaChannel)),
								                  sitesListData.LoginAccount,
								                  sitesListData.LoginPassword,this);
						xmlHandler.start(motionAction);
					}
				} else  if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) &&
						   DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) 
				{
	    			DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
	    			deviceSystemInfoAction.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort), 
	        										    sitesListData.LoginAccount,
	        										    sitesListData.LoginPassword, this);
	    			deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort));
	    			xmlHandler.start(deviceSystemInfoAction);					
				} else  if((loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) && 
						   DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) 
				{
					String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
					DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
					deviceSystemInfoAction.setParameter(UrlManager.getInstance().getVSSystemInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort, selectedChannel),
                                                        sitesListData.LoginAccount,
							    					    sitesListData.LoginPassword, this);
					deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost,sitesListData.LoginPort));
					xmlHandler.start(deviceSystemInfoAction);
				} else {
					sendMessage(SettingError);
				}

			}
		} else if(xmlType == XmlType.DeviceDIOPortConfig) {
			if(success) {
				// A null result means there is no DIO port configuration to bind, so the login
				// finishes at once.
				if(object!=null) {
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
						// The port configuration map and the selected channel are handed to the
						// binding action. Only the URL differs between Cam and the video server.
						DeviceDIOPortBindingAction DIOPortBindingAction = new DeviceDIOPortBindingAction();
						DIOPortBindingAction.setParameter(UrlManager.getInstance().getCamDIOPortBindingUrl(sitesListData.LoginHost,sitesListData.LoginPort),
								                          sitesListData.LoginAccount,
								                          sitesListData.LoginPassword,this);
						DIOPortBindingAction.setDIOPortConfig((HashMap)object);
						DIOPortBindingAction.setSelectedChannel(String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
						xmlHandler.start(DIOPortBindingAction);
					} else {					
						DeviceDIOPortBindingAction DIOPortBindingAction = new DeviceDIOPortBindingAction();
						DIOPortBindingAction.setParameter(UrlManager.getInstance().getVSDIOPortBindingUrl(sitesListData.LoginHost,sitesListData.LoginPort),
	                            				          sitesListData.LoginAccount,
	                            				          sitesListData.LoginPassword, this);
						DIOPortBindingAction.setDIOPortConfig((HashMap)object);
						DIOPortBindingAction.setSelectedChannel(String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
						xmlHandler.start(DIOPortBindingAction);					
					}
				} else {
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
						DataManager.getInstance().setDevicesList(Type.Device,null);
					} else {					
						DataManager.getInstance().setDevicesList(Type.VideoServer,null);
					}
		    		sendMessage(ChangeToLiveView);
				}
			} else {
				Bundle bundle = new Bundle();
				// A DIO configuration failure posts the same error code as a binding failure.
				bundle.putString("ErrorCode",String.valueOf(CodeTable.DI_PORT_BINDING_ERROR));
				sendMessage(400, bundle);
			}
		} else if(xmlType == XmlType.DeviceDIOPortBinding) {
			if(success) {
				// Each successful device login ends by building the devices list for Cam as Device
				// or otherwise as VideoServer, then posting ChangeToLiveView.
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
					DataManager.getInstance().setDevicesList(Type.Device,null);
				} else {
					DataManager.getInstance().setDevicesList(Type.VideoServer,null);
				}
		    	sendMessage(ChangeToLiveView);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("ErrorCode",String.valueOf(CodeTable.DI_PORT_BINDING_ERROR));
				sendMessage(400,bundle);
			}
		} else if(xmlType == XmlType.CloudGetProject) {
			if(success) {
				sendMessage(ChangeToCloudProject);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("ErrorCode",String.valueOf(CodeTable.CLOUD_GET_PROJECT));
				sendMessage(400, bundle);
			}
		} else if(xmlType == XmlType.DevicePlaybackTest) {			
			// A successful playback test finishes the device login like the binding step does. A
			// failure posts the playback-test code.
			if(success) {
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
					DataManager.getInstance().setDevicesList(Type.Device,null);
				} else {					
					DataManager.getInstance().setDevicesList(Type.VideoServer,null);
				}
				sendMessage(ChangeToLiveView);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("ErrorCode",String.valueOf(CodeTable.PLAYBACK_TEST));
				sendMessage(400, bundle);
			}
		}
		
	}

	@Override
	public void onDeviceConnectedSuccess() {
		// Marks device "0" ready before building the devices list, then switches to live view as
		// the action-driven device paths do.
		DataManager.getInstance().getDevice("0").setDeviceReady(true);
		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
			DataManager.getInstance().setDevicesList(Type.Device,null);
		} else {					
			DataManager.getInstance().setDevicesList(Type.VideoServer,null);
		}
		sendMessage(ChangeToLiveView);
	}

	/**
	 * Both helpers must be set before a server login. onRegisteredSuccess and the view-config step
	 * use them.
	 */
	public void setDBHelper(SiteDBHelper siteDBHelper,
			DeviceHasGPSDBHelper aDeviceHasGPSDBHelper) {
		mSiteDBHelper = siteDBHelper;
		mDeviceHasGPSDBHelper = aDeviceHasGPSDBHelper;
	}

	/**
	 * Stops only the current XmlHandler. Neither DeviceConnectionHandler nor notification
	 * registration is stopped here.
	 */
	public void stop() {
		xmlHandler.stop();
	}

	@Override
	public void onDeviceConnectedFail() {
		// Reports a device connection failure with its own message code and no Bundle.
		sendMessage(DeviceConnectedFail);
	}

	/**
	 * These empty overrides take no part in the login. Among the notification callbacks, only
	 * onRegisteredFail and onRegisteredSuccess drive it.
	 */
	@Override
	public void onAddSite() {

	}

	@Override
	public void onCheckRegisteredFail() {

	}

	@Override
	public void onMobileIsRegistered() {

	}

	@Override
	public void onMobileNotRegistered() {

	}

	@Override
	public void onRegisteredFail(HashMap<String, Integer> errorInfos) {
		// The map holds Integer values, which are unboxed. Statuses 401 and 406 post 401.
		// Otherwise the numeric error code is posted as a string in the Bundle.
		int httpCode = errorInfos.get("httpStatusCode");
		if (httpCode == 401 || httpCode == 406) {
			sendMessage(401);
		} else {
			int errorCode = errorInfos.get("errorCode");
			Bundle bundle = new Bundle();
			bundle.putString("ErrorCode", String.valueOf(errorCode));
			sendMessage(400,bundle);
		}
	}

	@Override
	public void onReplacedTopicFail(Integer errorCode) {

	}

	@Override
	public void onReplacedTopicSuccess(String topicArn) {

	}

	@Override
	public void onSubscribedFail(Integer errorCode) {

	}

	@Override
	public void onSubscribedSuccess(String subArn) {

	}

	@Override
	public void onUnsubscributeFail(Integer errorCode) {

	}

	@Override
	public void onUnsubscributeSuccess() {

	}

	@Override
	public void onUpdateSite() {

	}

	@Override
	public void onGetCameraTopicFail() {

	}

	@Override
	public void onRegisteredSuccess(String subArn) {
		// Saves the ARN both in memory and in the SUBSCRIPTIONARN column of the site's row, before
		// the login continues.
		sitesListData.SubscriptionArn = subArn;
		ContentValues dbVals = new ContentValues();
		dbVals.put("SUBSCRIPTIONARN",sitesListData.SubscriptionArn);
		mSiteDBHelper.update(dbVals,sitesListData.SITE_ID);			

		// ENR types that registered go straight to user configuration. NVR, CMS and BKS first pass
		// through topic list, user groups, user list and map presets, then user configuration.
		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR) {
			UserConfigAction action = new UserConfigAction();
			action.setParameter(UrlManager.getInstance().getUserConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
								sitesListData.LoginAccount,sitesListData.LoginPassword,this);
			xmlHandler.start(action);
		} else {
			TopicListAction action = new TopicListAction();
			action.setParameter(UrlManager.getInstance().getTopicConfigUrl(sitesListData.LoginHost,sitesListData.LoginPort),
								sitesListData.LoginAccount,
							    sitesListData.LoginPassword,
							    this);
			xmlHandler.start(action);
		}
	}


}
