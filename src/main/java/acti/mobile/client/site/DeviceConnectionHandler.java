/*
 * Runs a chain of XML requests against a camera or video server to gather system info, location,
 * ports, presets, motion regions, digital I/O, playback and (in login mode) disk and PTZ speed
 * data. Each request is started from onFinished when the one before it reports back. The setters
 * must all be called before strat() sends the first, system-info request. bIsLogin picks the mode:
 * login failures end the chain with an error dialog, while device-mode requests carry the device
 * id and any failure restarts the chain. strChannel is shared state that picks camera or
 * video-server URLs and is rewritten during the chain.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Device.StreamMode;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.tool.listener.DeviceConnectedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.BaseView;
import acti.xml.action.CamSystemInfoAction;
import acti.xml.action.DeviceDIOPortBindingAction;
import acti.xml.action.DeviceDIOPortConfigAction;
import acti.xml.action.DeviceDiskStateAction;
import acti.xml.action.DeviceLocationAction;
import acti.xml.action.DeviceMotionConfigAction;
import acti.xml.action.DeviceMoveMaxSpeedAction;
import acti.xml.action.DevicePlaybackTestAction;
import acti.xml.action.DevicePortAction;
import acti.xml.action.DevicePresetGetAction;
import acti.xml.action.DevicePresetTourAction;
import acti.xml.action.DeviceSystemInfoAction;
import acti.xml.action.OBJMotionConfigAction;
import acti.xml.action.OBJMotionExcludeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.content.Context;
import android.os.Handler;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.util.HashMap;

public class DeviceConnectionHandler implements OnActionFinishedListener
{
	/**
	 * Shared executor for every request in the chain; stop() and isRunning() only delegate to it.
	 */
	private XmlHandler mXmlHandler = new XmlHandler();
	private Context mContext;
	private SitesListData sitesListData;
	private BaseView mBaseView;
	/**
	 * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
	 * constructs this object; construct it on the UI thread so listener and view calls run there.
	 */
	private Handler mUI_Handler = new Handler();
	private DeviceConnectedListener mDeviceConnectedListener;
	
	/**
	 * Read by every request builder when it makes its URL. A null strChannel selects camera
	 * endpoints, and a set one selects video-server endpoints. onFinished can also set it: to the
	 * video server's selected channel, to the stored device's channel, or to stream numbers during
	 * the multi-stream motion walk.
	 */
	private String strIP, strAccount, strPassword, strPort, strChannel, strDeviceId;
	/**
	 * True selects login mode: no device id on most requests, device "0" in DataManager, and error
	 * dialogs on failure. False selects device mode, keyed by strDeviceId, where failures retry
	 * from the start.
	 */
	private boolean bIsLogin;
    private ServerType mLoginServerType;
    
	public DeviceConnectionHandler(Context context)
	{
		mContext = context;
	}
	
	public void setIP(String ip)
	{
		strIP = ip;
	}
	
	public void setPort(String port)
	{
		strPort = port;
	}
	
	public void setAccount(String account)
	{
		strAccount = account;
	}
	
	public void setPassword(String password)
	{
		strPassword = password;
	}
	
	public void setChannel(String channel)
	{
		strChannel = channel;
	}
	
	public void setDeviceId(String deviceId)
	{
		strDeviceId = deviceId;
	}
	
	/**
	 * Overwrites account, password, host and port, so call it before
	 * setIP/setPort/setAccount/setPassword if those values should win. Login mode needs it set,
	 * because the location step writes coordinates into it.
	 */
	public void setSitesListData(SitesListData data)
	{
		sitesListData = data;
		strAccount = sitesListData.LoginAccount;
		strPassword = sitesListData.LoginPassword;
		strIP = sitesListData.LoginHost;
		strPort = sitesListData.LoginPort;
	}
	
	public void setBaseView(BaseView baseView)
	{
		mBaseView = baseView;
	}
	
	public void setLogin(boolean isLogin)
	{
		bIsLogin = isLogin;
	}
	
	public void setLoginServerType(ServerType serverType)
	{
		mLoginServerType = serverType;
	}
	
	public void setDeviceConnectedListener(DeviceConnectedListener listener)
	{
		mDeviceConnectedListener = listener;
	}
	
	/**
	 * Shows the loading view, if one is set, and sends the first request; every later step is
	 * driven from onFinished.
	 */
	public void strat()
	{
		if(mBaseView != null)
		{
			mBaseView.showLoading();
		}
		getCamSystemInfo();
	}
	
	public void stop()
	{
		mXmlHandler.stop();
	}
	
	public boolean isRunning()
	{
		return mXmlHandler.isRunning();
	}
	
	private void getCamSystemInfo()
	{
		CamSystemInfoAction action = new CamSystemInfoAction();
		action.setToLowerCase(false); 
		// Login mode calls the four-argument setParameter; device mode adds strDeviceId as a fifth
		// argument. Most builders below use the same split.
		if(bIsLogin)
		{
			action.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(strIP, strPort), strAccount, strPassword, this);
		}
		else
		{
			action.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(strIP, strPort), strAccount, strPassword, this, strDeviceId);	
		}
        action.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(strIP, strPort));

        
        mXmlHandler.start(action);
	}
		
	private void getDevicePort()
	{
		// A null channel selects the camera port endpoint; a set channel selects the video-server
		// endpoint for that channel.
		String url = (strChannel == null) ? UrlManager.getInstance().getCamPortUrl(strIP, strPort) : UrlManager.getInstance().getVSPortUrl(strIP, strPort, strChannel);
			
		DevicePortAction action = new DevicePortAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
			action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
	    mXmlHandler.start(action);
	}
	
	private void getDeviceDIOPortConfig()
	{
		DeviceDIOPortConfigAction action = new DeviceDIOPortConfigAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
		    action.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(strIP, strPort), strAccount, strPassword, this);
		}	
		else
		{
			action.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(strIP, strPort), strAccount, strPassword, this, strDeviceId);
		}
		
		mXmlHandler.start(action);
	}
	
	private void getDevicePreset()
	{
		String url = (strChannel == null) ? UrlManager.getInstance().getCamPresetGetUrl(strIP, strPort) : UrlManager.getInstance().getVSPresetGetUrl(strIP, strPort, strChannel);
		
		DevicePresetGetAction action = new DevicePresetGetAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
			action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
		    action.setParameter(url, strAccount, strPassword, this, strDeviceId);	
		}
		
		mXmlHandler.start(action);
	}
	
	private void getDevicePresetTour()
	{
		String url = (strChannel == null) ? UrlManager.getInstance().getCamPresetTourUrl(strIP, strPort) : UrlManager.getInstance().getVSPresetTourUrl(strIP, strPort, strChannel);
		
		DevicePresetTourAction action = new DevicePresetTourAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
		    action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
		mXmlHandler.start(action);
	}
	
	private void getDeviceMotionConfig()
	{ 
		String url = (strChannel == null) ? UrlManager.getInstance().getCamMotionConfigUrl(strIP, strPort) : UrlManager.getInstance().getVSMotionConfigUrl(strIP, strPort, strChannel);	
		
		DeviceMotionConfigAction action = new DeviceMotionConfigAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
			action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
		mXmlHandler.start(action);
	}
	
	private void getOBJDeviceMotionConfig()
	{
		// Unlike the other URL builders, these also receive the account and password.
		String url = (strChannel == null) ? UrlManager.getInstance().getCamOBJMotionRegionsUrl(strIP, strPort, strAccount, strPassword)
									      : UrlManager.getInstance().getVSOBJMotionRegionsUrl(strIP, strPort, strAccount, strPassword, strChannel);	
		
		OBJMotionConfigAction action = new OBJMotionConfigAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
			action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
		    action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
		mXmlHandler.start(action);
	}
	
	private void getOBJDeviceMotionExclude()
	{
		String url = (strChannel == null) ? UrlManager.getInstance().getCamOBJMotionEXCLUDERegionsUrl(strIP, strPort, strAccount, strPassword)
									      : UrlManager.getInstance().getVSOBJMotionEXCLUDERegionsUrl(strIP, strPort, strAccount, strPassword, strChannel);	
		
		OBJMotionExcludeAction action = new OBJMotionExcludeAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
			action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
		    action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
		mXmlHandler.start(action);
	}
	
	private void getDeviceSystemInfo()
	{
		String url = (strChannel == null) ? UrlManager.getInstance().getCamSystemInfoUrl(strIP, strPort) : UrlManager.getInstance().getVSSystemInfoUrl(strIP, strPort, strChannel);
		
		DeviceSystemInfoAction action = new DeviceSystemInfoAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
		    action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
        // The OEM-info URL is always the camera form, even when strChannel sends the main request
        // to a video-server endpoint.
        action.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(strIP, strPort));

        
		mXmlHandler.start(action);
	}
	
	/**
	 * DIOPortConfig is the non-null result of the DIO port config request, cast to a HashMap. The
	 * URL is always the video-server form, and the channel, which may be null, is passed
	 * separately.
	 */
	private void getDeviceDIOPortBinding(Object DIOPortConfig)
	{
		String url = UrlManager.getInstance().getVSDIOPortBindingUrl(strIP, strPort);	
		
		DeviceDIOPortBindingAction action = new DeviceDIOPortBindingAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
		    action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
		action.setDIOPortConfig((HashMap) DIOPortConfig);
		action.setSelectedChannel(strChannel);
		mXmlHandler.start(action);
	}
	
	private void getDevicePlaybackTest()
	{
		String url = (strChannel == null) ? UrlManager.getInstance().getCamPlaybackTestUrl(strIP, strPort) : UrlManager.getInstance().getVSPlaybackTestUrl(strIP, strPort, strChannel);
		
		DevicePlaybackTestAction action = new DevicePlaybackTestAction();
		action.setToLowerCase(false);
		if(bIsLogin)
		{
		    action.setParameter(url, strAccount, strPassword, this);
		}
		else
		{
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		}
		
		
		mXmlHandler.start(action);
	}
	
	/**
	 * Only reached in login mode after a successful playback test, so it uses the four-argument
	 * setParameter without a device id.
	 */
	private void getDeviceSDCard()
	{
		
		DeviceDiskStateAction action = new DeviceDiskStateAction();
		action.setParameter(UrlManager.getInstance().getCamDiskStateUrl(strIP, strPort), strAccount, strPassword, this);
		mXmlHandler.start(action);
	}
	
	/**
	 * Only reached in login mode after the system-info checks pass; the result lands in
	 * sitesListData.
	 */
	private void getDeviceLocation ()
	{
	    String url = (strChannel == null) ? UrlManager.getInstance().getDeviceLocationUrl(strIP, strPort) :  UrlManager.getInstance().getDeviceLocationUrl(strIP, strPort, strChannel);
        
        DeviceLocationAction action = new DeviceLocationAction();
        action.setParameter(url, strAccount, strPassword, this);
        mXmlHandler.start(action);
	}
	
	/**
	 * Only reached after the disk-state step in login mode; its result ends the chain.
	 */
	private void getMoveMaxSpeed ()
	{
	    String url = UrlManager.getInstance().getMoveMaxSpeedUrl(strIP, strPort);

	    DeviceMoveMaxSpeedAction action = new DeviceMoveMaxSpeedAction();
	    action.setParameter(url, strAccount, strPassword, this);
	    mXmlHandler.start(action);
	}

	/**
	 * Each XmlType branch decides the next request, and the chain ends only through
	 * actionCallbackSuccess or callBackWithMessage. Main order: system info, then location in
	 * login mode, then port, then presets, preset tour, system info and object motion, then
	 * digital I/O, then playback, then disk state and move speed in login mode.
	 */
	@Override
	public void onFinished(XmlType type, boolean isSuccess, Object obj)
	{
		if(type == XmlType.GetCamSystemInfo)
		{
			if(isSuccess)
			{
				if(bIsLogin)
				{
					// Login checks: missing product info means the unit type is unknown. The unit
					// is rejected if it is neither Cam nor VideoServer, or if a specific server
					// type (anything but Device) was chosen and differs from the reported one.
					// Example: login type Cam with a unit reporting VideoServer gives
					// InvalidServerType.
					if(DataManager.getInstance().getProductInfo() == null)
					{
						callBackWithMessage(mContext.getString(R.string.NoUnitType));
					}
					else if((mLoginServerType != ServerType.Device && mLoginServerType != DataManager.getInstance().getProductInfo().getProduct()) ||
							(DataManager.getInstance().getProductInfo().getProduct() != ServerType.Cam && 
							 DataManager.getInstance().getProductInfo().getProduct() != ServerType.VideoServer))
					{
						callBackWithMessage(mContext.getString(R.string.InvalidServerType));
					}
					else
					{
						// A video server reached without a channel defaults to the channel stored
						// as selected in the video server data.
						if ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.VideoServer) && (strChannel == null))
		        		{
		        			int selectedCH = DataManager.getInstance().getVideoServer().selectedChannel;
		        			strChannel = String.valueOf(selectedCH);       
		        		}
						getDeviceLocation();
					}
				}
				else
				{
					
					// In device mode the channel comes from the stored device, so later requests
					// hit that device's channel endpoints.
					if (strDeviceId != null) 
					    strChannel =  DataManager.getInstance().getDevice(strDeviceId).getChannel();
					getDevicePort();
				}
			}
			else
			{
				if(bIsLogin)
				{
					// The login-mode failure payload is a map of httpStatusCode and errorCode
					// strings. 404 or 400 mean wrong server type only when Cam or VideoServer was
					// chosen explicitly; otherwise they fall to the generic network message.
					HashMap<String, String> map = (HashMap<String, String>) obj;
					String httpStatusCode = map.get("httpStatusCode");
					String errorCode = map.get("errorCode");
					
					if(((httpStatusCode.equals("404")) ||(httpStatusCode.equals("400"))) && ((mLoginServerType == ServerType.Cam) || (mLoginServerType == ServerType.VideoServer)))
					{
						callBackWithMessage(mContext.getString(R.string.InvalidServerType));
						
					}
					else if (httpStatusCode.equals("401") || httpStatusCode.equals("406"))
					    
					{
						callBackWithMessage(mContext.getString(R.string.loginfailContentMsgStr));
					}
					else
					{
						String msg = mContext.getString(R.string.loginNetworkfailMsgStr);
						// Example: errorCode "12" appends " (12)" to the network message; an empty
						// code leaves the message bare.
						if(!errorCode.equals(""))
						{
							msg += " ("+ errorCode + ")";
						}
						callBackWithMessage(msg);
					}
				}
				else
				{
					// Device mode retries: any failure here restarts the chain from the
					// system-info request, as every later device-mode failure branch also does.
					getCamSystemInfo();
				}
			}
		}
		else if(type == XmlType.GetDevicePort)
		{
			if(isSuccess)
			{
				// Old devices skip presets, preset tour, system info and motion steps and go
				// straight to the digital I/O config. In login mode, missing product info counts
				// as not old.
				boolean isOldDevice = false;
				if(bIsLogin)
				{
					if(DataManager.getInstance().getProductInfo() != null)
					{
						isOldDevice = DataManager.getInstance().getProductInfo().isOldDevice();
					}
				}
				else
				{
					isOldDevice = DataManager.getInstance().getDevice(strDeviceId).isOldDevice();
				}
				
				if(isOldDevice)
				{
					getDeviceDIOPortConfig();
				}
				else
				{
					getDevicePreset();
				}
			}
			else
			{
				if(bIsLogin)
				{
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+ String.valueOf(CodeTable.PORT_ERROR) +")");
				}
				else
				{
					getCamSystemInfo();	
				}
			}
		}
		else if(type == XmlType.GetDevicePresetGet)
		{
			// The preset result is ignored; the tour request follows whether or not it succeeded.
			getDevicePresetTour();
		}
		else if(type == XmlType.GetDevicePresetTour)
		{
			if(isSuccess)
			{
				getDeviceSystemInfo();
			}
			else
			{
				if(bIsLogin)
				{
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+ String.valueOf(CodeTable.PRESET_TOUR) +")");
				}
				else
				{
					getCamSystemInfo();
				}
			}
		}
		else if(type == XmlType.GetDeviceSystemInfo)
		{
			if(isSuccess)
			{
				getOBJDeviceMotionConfig();	
			}
			else
			{
				if(bIsLogin)
				{
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+ String.valueOf(CodeTable.SYSTEM_INFO_ERROR) +")");
				}
				else
				{
					getCamSystemInfo();
				}
			}
		}
		else if(type == XmlType.OBJMotionConfig)
		{
			if(isSuccess)
			{
				getOBJDeviceMotionExclude();
			}
			else
			{
				// When the object-motion region query fails, the chain falls back to the plain
				// motion-config request. 4VGA and 6VGA devices start at stream "1" so that the
				// DeviceMotionConfig success branch can walk every stream.
				Device device;
				
				if(bIsLogin)
				{
					device = DataManager.getInstance().getDevice("0");	
				}
				else
				{
					device = DataManager.getInstance().getDevice(strDeviceId);
				}
				
				if((device.getStreamMode() == StreamMode._4VGA) || (device.getStreamMode() == StreamMode._6VGA))
				{
					strChannel = "1";
				}
				getDeviceMotionConfig();
			}
		}
		else if(type == XmlType.OBJMotionExclude)
		{
			if(isSuccess)
			{
				getDeviceDIOPortConfig();	
			}
			else
			{
				// Same fallback as the OBJMotionConfig failure above, reached when the region
				// query succeeded but the exclude query did not.
				Device device;
				
				if(bIsLogin)
				{
					device = DataManager.getInstance().getDevice("0");	
				}
				else
				{
					device = DataManager.getInstance().getDevice(strDeviceId);
				}
				
				if((device.getStreamMode() == StreamMode._4VGA) || (device.getStreamMode() == StreamMode._6VGA))
				{
					strChannel = "1";
				}
				getDeviceMotionConfig();
			}
		}
		else if(type == XmlType.DeviceMotionConfig)
		{
			if(isSuccess)
			{
				Device device;
				
				if(bIsLogin)
				{
					device = DataManager.getInstance().getDevice("0");	
				}
				else
				{
					device = DataManager.getInstance().getDevice(strDeviceId);
				}
				
				// Multi-stream devices: query the motion config of every stream in turn
				if((device.getStreamMode() == StreamMode._4VGA))
				{
					// Example for 4VGA: strChannel "1" leads to queries for "2", "3" and "4".
					// After "4" succeeds, channel becomes 5 > 4 and the chain ends with success,
					// skipping the digital I/O and playback steps. 6VGA works the same way up to
					// six.
					int channel = Integer.valueOf(strChannel) + 1;
					
					if(channel > 4)
					{
						actionCallbackSuccess();
					}
					else
					{
						strChannel = String.valueOf(channel);
						getDeviceMotionConfig();
					}
				}
				else if(device.getStreamMode() == StreamMode._6VGA)
				{
					int channel = Integer.valueOf(strChannel) + 1;
					
					if(channel > 6)
					{
						actionCallbackSuccess();
					}
					else
					{
						strChannel = String.valueOf(channel);
						getDeviceMotionConfig();
					}
				}
				else
				{
					// Single-stream devices continue with the digital I/O config.
					getDeviceDIOPortConfig();	
				}
			}
			else
			{
				if(bIsLogin)
				{
					// In login mode a failure whose obj is the Integer 200 still lets the chain
					// continue; any other value ends it with MOTION_CONFIG_ERROR.
					if((Integer)obj == 200)
					{
						getDeviceDIOPortConfig();	
					}
					else
					{
						callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+ String.valueOf(CodeTable.MOTION_CONFIG_ERROR) +")");
					}
				}
				else
				{
					getCamSystemInfo();	
				}
			}
		}
		else if(type == XmlType.DeviceDIOPortConfig)
		{
			if(isSuccess)
			{
				// A non-null result is the port configuration map handed to the binding request; a
				// null result goes straight to the playback test.
				if(obj != null)
				{
					getDeviceDIOPortBinding(obj);	
				}
				else
				{
					getDevicePlaybackTest();
				}
			}
			else
			{
				if(bIsLogin)
				{
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+ String.valueOf(CodeTable.DI_PORT_BINDING_ERROR) +")");
				}
				else
				{
					getCamSystemInfo();
				}
			}
		}
		else if(type == XmlType.DeviceDIOPortBinding)
		{
			if(isSuccess)
			{
				getDevicePlaybackTest();
			}
			else
			{
				if(bIsLogin)
				{
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+ String.valueOf(CodeTable.DI_PORT_BINDING_ERROR) +")");
				}
				else
				{
					getCamSystemInfo();
				}
			}
		}
		else if(type == XmlType.DevicePlaybackTest)
		{
			if(isSuccess)
			{
				// Only login mode goes on to disk state and move speed; device mode finishes here.
				if(bIsLogin)
				    getDeviceSDCard();
				else
				    actionCallbackSuccess();
			}
			else
			{
				if(bIsLogin)
				{
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+ String.valueOf(CodeTable.PLAYBACK_TEST) +")");
				}
				else
				{
					getCamSystemInfo();
				}
			}
		}
		else if(type == XmlType.GetDeviceLocation)
		{
		    if (isSuccess)
		    {
		        // The success payload is a two-element array: latitude at index 0, longitude at
		        // index 1.
		        double [] location = (double[]) obj;
		        sitesListData.latitude = location[0];
		        sitesListData.longitude = location[1];
		    }
		    else
		    { 
                // 404 marks an unknown location
                sitesListData.latitude = 404;
                sitesListData.longitude = 404;
		    } 
		    // A location failure does not stop the chain; the port query follows either way.
		    getDevicePort();
		}
		else if(type == XmlType.DeviceDiskState)
		{
			Device device = DataManager.getInstance().getDevice("0");
			
			// Playback permission on device "0" is granted only when the disk-state query succeeds
			// and returns true; otherwise it is revoked. The speed query follows in both cases.
			if(isSuccess && ((Boolean)obj == true))
			{
				device.getDevicePermission().setPlayback(true);
			}
			else
			{
				device.getDevicePermission().setPlayback(false);
			}
			
			getMoveMaxSpeed();
		}
		else if (type == XmlType.GetDeviceMoveMaxSpeed)
        {
            Device device = DataManager.getInstance().getDevice("0");
            
            if (isSuccess)
            {
                // params[0] is the pan maximum and params[1] the tilt maximum; on failure both
                // default to "5". The chain then ends with success.
                String [] params = (String[]) obj;
                device.setPanSpeedRange_Max(params[0]);
                device.setTiltSpeedRange_Max(params[1]);
            }
            else {
                device.setPanSpeedRange_Max("5");
                device.setTiltSpeedRange_Max("5");
            }
            
            actionCallbackSuccess();
        }
	}
	
	/**
	 * Posts to mUI_Handler's thread: it tells the listener about the failure, then shows msg under
	 * the login-failure title and hides the loading view. Both the listener and the view are
	 * optional.
	 */
	private void callBackWithMessage(String msg)
	{
		mUI_Handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				if (mDeviceConnectedListener != null) 
				{
					mDeviceConnectedListener.onDeviceConnectedFail();
				}
				if(mBaseView != null)
				{
					mBaseView.showErrorMessage(mContext.getString(R.string.loginFailErrorTitle), msg, null);
					mBaseView.cancelLoading();
				}
					
			}
		});
	}
	
	/**
	 * Posts the success notice and hides the loading view; nothing further is started on
	 * mXmlHandler.
	 */
	private void actionCallbackSuccess()
	{
		mUI_Handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				if (mDeviceConnectedListener != null) 
				{
					mDeviceConnectedListener.onDeviceConnectedSuccess();
				}
				if(mBaseView != null)
				{
					mBaseView.cancelLoading();
				}
					
			}
		});
	}
}
