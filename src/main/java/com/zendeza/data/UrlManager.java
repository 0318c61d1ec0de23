package com.zendeza.data;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import android.net.Uri;

import java.net.URLEncoder;

public class UrlManager {
	private static UrlManager instance = null;
	
	private UrlManager(){
	}
	
	/**
	 * get UrlManager instance
	 * @return UrlManager	The UrlManager instance pointer
	 */
	public static UrlManager getInstance(){
		if(instance == null){
			instance = new UrlManager();
		}
		return instance;
	}
	/**
	 * Get User Configurations
	 * @param ip		Server IP
	 * @param port		Server Port
	 * @return String	URL request
	 */
	public String getUserConfigUrl(String ip, String port){	
		return "http://" + ip + ":" + port + "/Media/UserGroup/login";
	}
	
	/**
	 * Get Device List
	 * @param ip		Server IP
	 * @param port		Server Port
	 * @return String	URL request
	 */
	public String getDevicesUrl(String ip, String port){	
		return "http://" + ip + ":" + port + "/Media/Device/getDevice";
	}
	
	/**
	 * Get View Configurations
	 * @param ip		Server IP
	 * @param port		Server Port
	 * @return String	URL request
	 */
	public String getViewsUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/View/getView";
	}
	
	/**
	 * Get Snapshot URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param deviceid		The device id
	 * @return String	URL request
	 */
	public String getSnapshotUrl(String ip, String port, String deviceid){
		return "http://" + ip + ":" + port + "/Media/Snapshot?deviceid=" + deviceid;
	}
	
	public String getNotifiSnapshotUrl(String ip, String port, String deviceId, String eventtime, String resolution){
		return "http://" + ip + ":" + port + "/Media/Snapshot?deviceid=" + deviceId + "&eventtime=" 
				+ eventtime + "&resolution="
				+ resolution;
	}
	
	/**
	 * Get MJPEG Streaming URL request
	 * @param ip		Server IP
	 * @param port		Server Port
	 * @param deviceid		The device id
	 * @param streamid		The stream id
	 * @return String	URL request
	 */
	public String getMJPEGUrl(String ip, String port, String deviceid, String streamid, String width, String height){
		return "http://" + ip + ":" + port + "/Media/Streaming?deviceid=" + deviceid + "&type=JPG" +
				"&streamid=" + streamid + "&width=" +
				width + "&height=" + height;
	}
	
	/**
	 * Get Digital Output URL Access URL
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param deviceId			The Device ID
	 * @param doutput			The Digital Output
	 * @param status			The Digital Output Status
	 * @return String	URL request
	 */
	public String getDOUrl(String ip, String port, String deviceId, String doutput, String status){
		return "http://" + ip + ":" + port + "/Media/Device/setDigitalOutput?"
		+ "deviceid=" + deviceId + "&"
		+ "Output=" + doutput + "," + status;
	}
	
	/**
	 * Get ONVIF Digital Output URL Access URL
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param deviceId			The Device ID
	 * @param doutput			The Digital Output
	 * @param status			The Digital Output Status
	 * @return String	URL request
	 */
	public String getONVIFDOUrl(String ip, String port, String deviceId, String doutput, String status){
		return "http://" + ip + ":" + port + "/ONVIF/Device/setRelayOutputState?"
		+ "deviceid=" + deviceId + "&"
		+ "relayoutputtoken=" + Uri.encode(doutput) + "&"
		+ "logicalstate=" + status;
	}
	
	/**
	 * Get PTZ GOTO Preset URL Access URL
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param deviceId			The Device ID
	 * @param presetId			The Preset ID
	 * @return String	URL request
	 */
	public String getPresetUrl(String ip, String port, String deviceId, String presetId){
		return "http://" + ip + ":" + port + "/Media/Device/PTZ?"
		+ "deviceid=" + deviceId + "&"
		+ "action=PRESETGOTO" + "&"
		+ "Param1=" + presetId;
	}
	
	public String getStopPresetTourUrl(String ip, String port, String deviceid){
		return "http://" + ip + ":" + port + "/Media/Device/Patrol/stopPatrol?"
		+ "deviceid=" + deviceid;
	}
	
	public String getPresetTourUrl(String ip, String port, String deviceid, String patrolid){
		return "http://" + ip + ":" + port + "/Media/Device/Patrol/startPatrol?"
		+ "deviceid=" + deviceid + "&"
		+ "patrolid=" + patrolid;
	}
	
	/**
	 * Get ONVIF PTZ GOTO Preset URL Access URL
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param deviceId			The Device ID
	 * @param preset			The Preset Token
	 * @param profile			The Profile Token
	 * @return String	URL request
	 */
	public String getONVIFPresetUrl(String ip, String port, String deviceId, String preset, String profile){
		if(profile != null){
			return "http://" + ip + ":" + port + "/ONVIF/PTZ/Preset?"
			+ "deviceid=" + deviceId + "&"
			+ "Action=GOTOPRESET" + "&"
			+ "profiletoken=" + Uri.encode(profile) + "&"
			+ "presetname=0" + "&"
			+ "presettoken=" + Uri.encode(preset);
		}else{
			return "http://" + ip + ":" + port + "/ONVIF/PTZ/Preset?"
			+ "deviceid=" + deviceId + "&"
			+ "Action=GOTOPRESET" + "&"
			+ "profiletoken=Profile0" + "&"
			+ "presetname=0" + "&"
			+ "presettoken=" + Uri.encode(preset);
		}
	}
	
	public String getENRONVIFPresetUrl(String ip, String port, String deviceId, String presetId, String presetToken){
		return "http://" + ip + ":" + port + "/Media/Device/PTZ?"
		+ "deviceid=" + deviceId + "&"
		+ "Action=PRESETGOTO" + "&"
		+ "Param1=" + presetId + "&" 
		+ "Param2=" + Uri.encode(presetToken) + "&"
		+ "Param3=" + Uri.encode(presetToken);
	}
	
	
	
	/**
	 * Get ONVIF PTZ GOTO Home URL Access URL
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param deviceId			The Device ID
	 * @param profile			The Profile Token
	 * @return String	URL request
	 */
	public String getONVIFPresetHomeUrl(String ip, String port, String deviceId, String profile){
		if(profile != null){
			return "http://" + ip + ":" + port + "/ONVIF/PTZ/Preset?"
			+ "deviceid=" + deviceId + "&"
			+ "Action=GOTOHOME" + "&"
			+ "profiletoken=" + Uri.encode(profile) + "&"
			+ "presetname=0" + "&"
			+ "presettoken=0";
		}else{
			return "http://" + ip + ":" + port + "/ONVIF/PTZ/Preset?"
			+ "deviceid=" + deviceId + "&"
			+ "Action=GOTOHOME" + "&"
			+ "profiletoken=Profile0" + "&"
			+ "presetname=0" + "&"
			+ "presettoken=0";
		}
		
	}
	
	/**
	 * Get Product Information URL Access URL
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getProductInfoUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/Product/getProductInfo";
	}

	private final String[] ONVIF_PTZ_SPEED_MAP = new String[] { "", "0.2000", "0.4000", "0.6000", "0.8000", "1.0000"};
	
	/**
	 * Get PTZ UP URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZUpUrl(String ip, String port, String deviceid,String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=0.0000&"
				+ "Tilt=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
					+ "deviceid=" + deviceid + "&"
					+ "Action=CONTINUOUSMOVE&"
					+ "profiletoken=Profile0&"
					+ "Pan=0.0000&"
					+ "Tilt=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
					+ "Zoom=0.0000";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
				+ "deviceid=" + deviceid + "&"
				+ "action=TILTUP" + "&"
				+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Down URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZDownUrl(String ip, String port, String deviceid, String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken) + "&"
				+ "Pan=0.0000&"
				+ "Tilt=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=0.0000&"
				+ "Tilt=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
				+ "deviceid=" + deviceid + "&"
				+ "action=TILTDOWN" + "&"
				+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Left URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZLeftUrl(String ip, String port, String deviceid, String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken) + "&"
				+ "Pan=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=0.0000&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=0.0000&"
				+ "Zoom=0.0000";
			}	
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
				+ "deviceid=" + deviceid + "&"
				+ "action=PANLEFT" + "&"
				+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Right URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZRightUrl(String ip, String port, String deviceid, String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=0.0000&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=0.0000&"
				+ "Zoom=0.0000";
			}	
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
			+ "deviceid=" + deviceid + "&"
			+ "action=PANRIGHT" + "&"
			+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Up-Left URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZUpLeftUrl(String ip, String port, String deviceid, String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}	
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
			+ "deviceid=" + deviceid + "&"
			+ "action=MOVEUPLEFT&"
			+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Up-Right URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZUpRightUrl(String ip, String port, String deviceid, String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}	
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
			+ "deviceid=" + deviceid + "&"
			+ "action=MOVEUPRIGHT&"
			+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Down-Left URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZDownLeftUrl(String ip, String port, String deviceid, String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
			+ "deviceid=" + deviceid + "&"
			+ "action=MOVEDOWNLEFT&"
			+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Down-Right URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param speed			The speed for PTZ 
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPTZDownRightUrl(String ip, String port, String deviceid, String type, int speed, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Tilt=-" + ONVIF_PTZ_SPEED_MAP[speed] + "&"
				+ "Zoom=0.0000";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
			+ "deviceid=" + deviceid + "&"
			+ "action=MOVEDOWNRIGHT&"
			+ "Param1=" + speed;
		}
		return url;
	}
	
	/**
	 * Get PTZ Pan-Tilt stop URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getPantiltStopUrl(String ip, String port, String deviceid, String type, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=PANTILTSTOP&"
				+ "profiletoken=" + Uri.encode(profileToken);
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=PANTILTSTOP&"
				+ "profiletoken=Profile0";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
			+ "deviceid=" + deviceid + "&"
			+ "action=PANTILTSTOP";
		}
		return url;
	}
	
	/**
	 * Get PTZ Zoom In URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getZoomInUrl(String ip, String port, String deviceid, String type, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=0.0000&"
				+ "Tilt=0.0000&"
				+ "Zoom=0.6000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=0.0000&"
				+ "Tilt=0.0000&"
				+ "Zoom=0.6000";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
			+ "deviceid=" + deviceid + "&"
			+ "action=ZOOMIN" + "&"
			+ "Param1=" + "3";
		}
		return url;
	}
	
	/**
	 * Get PTZ Zoom OUT URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getZoomOutUrl(String ip, String port, String deviceid, String type, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{	
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=" + Uri.encode(profileToken)+ "&"
				+ "Pan=0.0000&"
				+ "Tilt=0.0000&"
				+ "Zoom=-0.6000";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=CONTINUOUSMOVE&"
				+ "profiletoken=Profile0&"
				+ "Pan=0.0000&"
				+ "Tilt=0.0000&"
				+ "Zoom=-0.6000";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
				+ "deviceid=" + deviceid + "&"
				+ "action=ZOOMOUT" + "&"
				+ "Param1=" + "3";
		}
		return url;
	}
	
	/**
	 * Get PTZ Zoom Stop URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param profileToken	The profile Token for ONVIF device
	 * @return String	PTZ URL request
	 */
	public String getZoomStopUrl(String ip, String port, String deviceid, String type, String profileToken){
		String url;
		if(type!=null && type.contains("ONVIF"))
		{			
			if(profileToken!=null)
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=ZOOMSTOP&"
				+ "profiletoken=" + Uri.encode(profileToken);
			}
			else
			{
				url = "http://" + ip + ":" + port + "/ONVIF/PTZ/Move?"
				+ "deviceid=" + deviceid + "&"
				+ "Action=ZOOMSTOP&"
				+ "profiletoken=Profile0";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/Device/PTZ?"
				+ "deviceid=" + deviceid + "&"
				+ "action=ZOOMSTOP" + "";
		}
		return url;
	}
	
	/**
	 * Get Source URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @return String	Source URL request
	 */
	public String getSourceUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/Source/getSource";
	}
	
	/**
	 * Get Manual Recording URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param deviceid		The device id
	 * @param action		The action for recording
	 * @return String	Manual Recording URL request
	 */
	public String getManualRecordUrl(String ip, String port, String deviceid, String action){
		return "http://" + ip + ":" + port + "/Media/ManualRecord?"
				+ "deviceid=" + deviceid + "&"
				+ "action=" + action;
	}
	
	/**
	 * Get ACTi Camera System Info Url
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamSystemInfoUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?SYSTEM_INFO";
	}
	public String getCamOEMInfoUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?OEM_INFO";
	}
	
	/**
	 * Get ACTi Camera Port Info Url
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamPortUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?PORT&V2_PORT_RTSP";
	}
	
	/**
	 * Get ACTi Camera Preset Information URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamPresetGetUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?PTZ_PRESET_GET";
	}
	
	/**
	 * Get ACTi Camera Preset Tour Information URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamPresetTourUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?PTZ_TOUR_GET=";
	}
	
	/**
	 * Get ACTi Camera Preset GO URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param presetId			The preset ID
	 * @return String	URL request
	 */
	public String getCamPresetGoUrl(String ip, String port, String presetId){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?PTZ_PRESET_GO=" 
				+ presetId;
	}
	
	/**
	 * Get ACTi Camera Preset Tour Status URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param state				The state for tour status
	 * @return String	URL request
	 */
	public String getCamPresetTourState(String ip, String port, String state){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?PTZ_TOUR_STATE=" 
				+ state;
	}
	
	/**
	 * Get ACTi Camera PTZ Up  URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZUpUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=UP," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ Down URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZDownUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=DOWN," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ Left URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZLeftUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=LEFT," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ Right URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZRightUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=RIGHT," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ Up-Left URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZUpLeftUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=UPLEFT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ Up-Right URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZUpRightUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=UPRIGHT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ Down-Left URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZDownLeftUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=DOWNLEFT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ Down-Right URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getCamPTZDownRightUrl(String ip, String port, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=DOWNRIGHT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Camera PTZ move URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param position			The PTZ move position
	 * @return String	URL request
	 */
	public String getCamPTMoveUrl(String ip, String port, String position){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?PT_MOVE=" + position;
	}
	
	/**
	 * Get ACTi Camera PTZ Move Stop URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamPTZMoveStopUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE=STOP";
	}
	
	/**
	 * Get ACTi Camera PTZ Zoom In URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamZoomTeleUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?ZOOM=TELE,3";
	}
	
	/**
	 * Get ACTi Camera PTZ Zoom Out URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamZoomWideUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?ZOOM=WIDE,3";
	}
	
	/**
	 * Get ACTi Camera PTZ Zoom Stop URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamZoomStopUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?ZOOM=STOP";
	}
	
	/**
	 * Get ACTi Camera Video Motion Configuration URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @return String	URL request
	 */
	public String getCamMotionConfigUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOTION_CONFIG";
	}
	
	/**
	 * Get Digital Output URL Access URL
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param status			The Digital Output Status
	 * @return String	URL request
	 */
	public String getCamDOUrl(String ip, String port, String status){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?DIO_OUTPUT=" + status;
	}
	
	public String getCamDOUrl(String ip, String port, String vnum, String status){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?SET_DO=" + vnum + "," + status;
	}
	
	/**
	 * Get ACTi Video Source System Information URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channle Information
	 * @return String	URL request
	 */
	public String getVSSystemInfoUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" + channel + "&SYSTEM_INFO";
	}
	
	/**
	 * Get ACTi Video Source Port Information URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSPortUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" + channel + "&PORT&V2_PORT_RTSP";
	}
	
	/**
	 * Get ACTi Video Source Preset Information URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSPresetGetUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" + channel + "&PTZ_PRESET_GET";
	}
	
	/**
	 * Get ACTi Video Source Preset Tour Information URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSPresetTourUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" + channel + "&PTZ_TOUR_GET=";
	}
	
	/**
	 * Get ACTi Video Source Preset GO URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param presetId			The preset ID
	 * @return String	URL request
	 */
	public String getVSPresetGOUrl(String ip, String port, String channel, String presetId){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
		+ channel + "&PTZ_PRESET_GO=" + presetId;
	}
	
	/**
	 * Get ACTi Video Source Preset Tour Status URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param state				The state for tour status
	 * @return String	URL request
	 */
	public String getVSPresetTourState(String ip, String port, String channel, String state){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
		+ channel + "&PTZ_TOUR_STATE=" + state;
	}
	
	/**
	 * Get ACTi Video Source PTZ Up  URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZUpUrl(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" + 
		channel + "&MOVE=UP," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Down URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZDownUrl(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" + channel + 
		"&MOVE=DOWN," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Left URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZLeftUrl(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" + channel + 
		"&MOVE=LEFT," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Right URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZRightUrl(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" + channel +
		"&MOVE=RIGHT," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Up-Left URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZUpLeftUrl(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" +
		channel + "&MOVE=UPLEFT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Up-Right URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZUpRight(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" +
		channel + "&MOVE=UPRIGHT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Down-Left URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZDownLeftUrl(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" +
		channel + "&MOVE=DOWNLEFT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Down-Right URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @param speed				The PTZ speed
	 * @return String	URL request
	 */
	public String getVSPTZDownRightUrl(String ip, String port, String channel, String speed){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" +
		channel + "&MOVE=DOWNRIGHT," + speed + "," + speed;
	}
	
	/**
	 * Get ACTi Video Source PTZ Move Stop URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSPTZMoveStopUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" + channel 
				+ "&MOVE=STOP";
	}
	
	/**
	 * Get ACTi Video Source PTZ Zoom In URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSZoomTeleUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
				+ channel + "&ZOOM=TELE,3";
	}
	
	/**
	 * Get ACTi Video Source PTZ Zoom Out URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSZoomWideUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
				+ channel + "&ZOOM=WIDE,3";
	}
	
	/**
	 * Get ACTi Video Source PTZ Zoom Stop URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSZoomStop(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
				+ channel + "&ZOOM=STOP";
	}
	
	/**
	 * Get ACTi Video Source Motion Configuration URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSMotionConfigUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
				+ channel + "&MOTION_CONFIG";
	}
	
	/**
	 * Get ACTi Video Source Digital Output Information URL request
	 * @param ip				The Server IP
	 * @param port				The Server Port
	 * @param channel			The channel Information
	 * @return String	URL request
	 */
	public String getVSDOUrl(String ip, String port, String channel, String status){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
				+ channel + "&DIO_OUTPUT=" + status;
	}
	
	public String getVSDOUrl(String ip, String port, String channel, String vnum, String status){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?CHANNEL=" 
				+ channel + "&SET_DO=" + vnum + "," + status;
	}
	
	public String getPBSetCurrentTimeUrl(String ip, String port, String session, String ctime, String sourceId){
		if(sourceId != null){
			return "http://" + ip + ":" + port + "/Media/Source/SyncPlayback/setcurrenttime?"
			+ "sourceid=" + sourceId + "&"
			+ "syncsession=" + session + "&"
			+ "currenttime=" + ctime;
		}else{
			return "http://" + ip + ":" + port + "/Media/SyncPlayback/setcurrenttime?"
			+ "syncsession=" + session + "&"
			+ "currenttime=" + ctime;
		}
	}
	
	public String getPBPlayUrl(String ip, String port, String session, String sourceId){
		if(sourceId != null){
			return "http://" + ip + ":" + port + "/Media/Source/SyncPlayback/Play?"
			+ "sourceid=" + sourceId + "&"
			+ "syncsession=" + session;
		}else{
			return "http://" + ip + ":" + port + "/Media/SyncPlayback/Play?"
			+ "syncsession=" + session; 
		}
	}
	
	public String getPBStepNextUrl(String ip, String port, String session, String sourceId){
		if(sourceId != null){
			return "http://" + ip + ":" + port + "/Media/Source/SyncPlayback/StepNext?"
			+ "sourceid=" + sourceId + "&"
			+ "syncsession=" + session;
		}else{
			return "http://" + ip + ":" + port + "/Media/SyncPlayback/StepNext?"
			+ "syncsession=" + session; 
		}
	}
	
	public String getPBPauseUrl(String ip, String port, String session, String sourceId){
		if(sourceId != null){
			return "http://" + ip + ":" + port + "/Media/Source/SyncPlayback/Pause?"
			+ "sourceid=" + sourceId + "&"
			+ "syncsession=" + session;
		}else{
			return "http://" + ip + ":" + port + "/Media/SyncPlayback/Pause?"
			+ "syncsession=" + session; 
		}
	}
	
	public String getPBSetPlayModeUrl(String ip, String port, String session, String action, String rate, String sourceId){
		if(sourceId != null){
			return "http://" + ip + ":" + port + "/Media/Source/SyncPlayback/SetPlayMode?"
			+ "sourceid=" + sourceId + "&"
			+ "syncsession=" + session + "&"
			+ "action=" + action + "&"
			+ "playrate=" + rate;
		}else{
			return "http://" + ip + ":" + port + "/Media/SyncPlayback/SetPlayMode?"
			+ "syncsession=" + session + "&"
			+ "action=" + action + "&"
			+ "playrate=" + rate;
		}
	}
	
	public String getPBGetNearTimeUrl(String ip, String port, String deviceid, String direct, String ctime){
		String url = "";
		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR &&
				!DataManager.getInstance().getProductInfo().getENRType().equals("ENRG3"))
		{
			if(direct.equals("Backward"))
			{
				url = "http://" + ip + ":" + port + "/cgi-bin/searchlib?"
						+ "action=getNearbyTime&"
						+ "channel=" + deviceid + "&"
						+ "currenttime=" + ctime + "&"
						+ "eventtype=record&"
						+ "mode=previous&"
						+ "result=xml";
			}
			else
			{
				url = "http://" + ip + ":" + port + "/cgi-bin/searchlib?"
						+ "action=getNearbyTime&"
						+ "channel=" + deviceid + "&"
						+ "currenttime=" + ctime + "&"
						+ "eventtype=record&"
						+ "mode=next&"
						+ "result=xml";
			}
		}
		else
		{
			url = "http://" + ip + ":" + port + "/Media/SearchTrack/getNearTime?"
			+ "deviceid=" + deviceid + "&"
			+ "searchtime=" + ctime + "&"
			+ "direct=" + direct;
		}
		
		return url;
	}
	
	public String getNetworkDIOPBGetNearTimeUrl(String ip, String port, String iden, String direct, String ctime){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/getNearEvent?"
		+ "identify=" + iden + "&"
		+ "searchtime=" + ctime + "&"
		+ "direct=" + direct;
	}
	
	public String getNetworkDIOPBGetNearTimeUrl(String ip, String port, String sourceId, String iden, String direct, String ctime){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/getNearEvent?"
		+ "identify=" + iden + "&"
		+ "sourceid=" + sourceId + "&"
		+ "searchtime=" + ctime + "&"
		+ "direct=" + direct;
	}
	
	/**
	 * Search Recoding Event List URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param deviceid		The device id
	 * @param filter		The event filter
	 * @param start			The search start time
	 * @param end			The search end time
	 * @return String	Search Event List URL request
	 */
	public String getSearchEventUrl(String ip, String port, String deviceid, String filter, String start, String end){
		return "http://" + ip + ":" + port + "/Media/SearchEvent?"
				+ "deviceid=" + deviceid + "&"
				+ "starttime=" + start + "&"
				+ "endtime=" + end + "&"
				+ "filter=" + filter;
	}
	/**
	 * Search Recoding Event List URL request For New Playback Flow
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param deviceid		The device id
	 * @param event		The event 
	 * @param start			The search start time
	 * @param end			The search end time
	 * @return String	Search Event List URL request
	 */
	public String getSearchEventUrl_New(String ip, String port, String deviceid, String event, String start, String end){
		return "http://" + ip + ":" + port + "/Media/SearchEvent?"
				+ "deviceid=" + deviceid + "&"
				+ "starttime=" + start + "&"
				+ "endtime=" + end + "&"
				+ "event=" + event;
	}
	
	/**
	 * Search ACTi Video Source Event List URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param start			The search start time
	 * @param end			The search end time
	 * @return String	Search Event List URL request
	 */
	public String getCamSearchEventUrl(String ip, String port, String channel, String start, String end){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?V2_QUERYLS="+
		channel + "," + start + "," + "";
	}
	
	/**
	 * Search ACTi Video Source Event List URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param start			The search start time
	 * @param end			The search end time
	 * @param event			The search Event 
	 * @return String	Search Event List URL request
	 */
	public String getVSSearchEventUrl(String ip, String port, String channel, String start, String end, String event){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" + channel 
				+ "&V2_QUERYLS=" + start + "," + end + "," + "";
	}
	
	
	/**
	 * Search Recoding List URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param deviceid		The device id
	 * @param start			The search start time
	 * @param end			The search end time
	 * @return String	Search Recording List URL request
	 */
	public String getSearchTrackUrl(String ip, String port, String deviceid, String start, String end, String seg){
		return "http://" + ip + ":" + port + "/Media/SearchTrack?"
				+ "deviceid=" + deviceid + "&"
				+ "starttime=" + start + "&"
				+ "endtime=" + end + "&"
				+ "part=" + seg;
	}
	public String getSearchEventTrackUrl(String ip, String port, String deviceid, String start, String end, String seg, String event){
		return "http://" + ip + ":" + port + "/Media/Playback/searchEventTrack?"
				+ "channel=" + deviceid + "&"
				+ "starttime=" + start + "&"
				+ "endtime=" + end + "&"
				+ "part=" + seg + "&"
				+ "event=" + event;
				
	}
	
	public String getNetworkDIOSearchTrackUrl(String ip, String port, String deviceid, String start, String end, String seg){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/playback/searchTrack?"
				+ "channel=" + deviceid + "&"
				+ "starttime=" + start + "&"
				+ "endtime=" + end + "&"
				+ "part=" + seg;
	}
	
	public String getNetworkDIOSearchTrackUrl(String ip, String port, String deviceid, String start, String end, String seg, String key){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/playback/searchTrack?"
				+ "channel=" + deviceid + "&"
				+ "starttime=" + start + "&"
				+ "endtime=" + end + "&"
				+ "part=" + seg + "&"
				+ "identify=" + key;
	}
	
	/**
	 * Search ACTi Video Source Recording List URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param start			The search start time
	 * @return String	Search Recording List URL request
	 */
	public String getCamSearchTrackUrl(String ip, String port, String channel, String start){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?V2_QUERYLS="+ 
		channel + "," + start + "," + "";
	}
	
	/**
	 * Search ACTi Video Source Recording List URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param start			The search start time
	 * @param end			The search end time
	 * @return String	Search Event List URL request
	 */
	public String getVSSearchTrackUrl(String ip, String port, String channel, String start, String end){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" + channel 
				+ "&V2_QUERYLS=" + start + "," + end + "," + "";
	}
	
	/**
	 * Get ACTi Video Source Near Recording Time URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param direct		The search direction
	 * @param ctime			The search time
	 * @return String	Get Near Recording Time URL request
	 */
	public String getCamNearRecordingTimeUrl(String ip, String port, String channel, String direct, String ctime){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?GET_NEAR_EVENT=" + channel + "," 
		+ direct + "," + URLEncoder.encode(ctime);
	}
	
	/**
	 * Get ACTi Video Source Near Recording Time URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param direct		The search direction
	 * @param ctime			The search time
	 * @param event			The search event
	 * @return String	Get Near Recording Time URL request
	 */
	public String getVSNearRecordingTimeUrl(String ip, String port, String channel, String direct, String ctime, String event){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" + channel 
		+ "&GET_NEAR_EVENT=" + direct + "," + ctime + "," + URLEncoder.encode(event);
	}
	
	/**
	 * Get ACTi Video Source Near Event Time URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param direct		The search direction
	 * @param ctime			The search time
	 * @return String	Search Near Event Time URL request
	 */
	public String getCamNearEventTimeUrl(String ip, String port, String channel, String direct, String ctime){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?GET_NEAR_EVENT=" +
		channel + "," + direct + "," + URLEncoder.encode(ctime);
	}
	
	/**
	 * Get ACTi Video Source Near Event Time URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel id
	 * @param direct		The search direction
	 * @param ctime			The search time
	 * @param event			The search event
	 * @return String	Search Near Event Time URL request
	 */
	public String getVSNearEventTimeUrl(String ip, String port, String channel, String direct, String ctime, String event){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" + channel 
				+ "&GET_NEAR_EVENT=" + direct + "," + ctime + "," + URLEncoder.encode(event);
	}
	
	/**
	 * Get ACTi Video Source Playback Test URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @return String	Playback Test URL request
	 */
	public String getCamPlaybackTestUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?V2_QUERYLS=" +
		"0,1," + URLEncoder.encode("RECORDING") +",0";
	}
	
	/**
	 * Get ACTi Video Source Playback Test URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel Information
	 * @return String	Playback Test URL request
	 */
	public String getVSPlaybackTestUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" +
		channel + "&V2_QUERYLS=" + "0,1," + URLEncoder.encode("RECORDING") +",0";
	}
	
	/**
	 * Get ACTi Video Source Playback Test URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel Information
	 * @param starttime		The search start time	
	 * @return String	Playback Test URL request
	 */	
	public String getCamRecordingTime(String ip, String port, String channel, String starttime){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?V2_QUERYLS=" +
		channel + "," + starttime + "," + URLEncoder.encode("RECORDING") +",";
	}
	
	/**
	 * Get ACTi Video Source Playback Test URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param channel		The channel Information
	 * @param starttime		The search start time
	 * @param endtime		Th search end time 
	 * @return String	Playback Test URL request
	 */
	public String getVSRecordingTime(String ip, String port, String channel, String starttime, String endtime){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?CHANNEL=" + channel 
				+ "&V2_QUERYLS=" + starttime + "," + endtime + "," + URLEncoder.encode("RECORDING") +",";
	}
	/**
	 * Get Near Event Record URL request
	 * @param ip			Server IP
	 * @param port			Server Port
	 * @param deviceid		The device id
	 * @param direct		The search direction
	 * @param time			The search time
	 * @return String	Get Near Event URL request
	 */
	public String getGetNearEventUrl(String ip, String port, String deviceid, String direct, String time){
		return "http://" + ip + ":" + port + "/Media/SearchTrack/getNearEvent?"
				+ "deviceid=" + deviceid + "&"
				+ "searchtime=" + time + "&"
				+ "direct=" + direct;
	}
	
	/**
	 * Get Event Snapshot URL request
	 * @param ip				Server IP
	 * @param port				Server Port
	 * @param deviceid			The device ID
	 * @param eventtime			The event time
	 * @param resolution		The image resolution
	 * @return String	Event snapshot URL request
	 */
	public String getEventSnapshotUrl(String ip, String port, String deviceid, String eventtime, String resolution){
		return "http://" + ip + ":" + port + "/Media/Snapshot?"
				+ "deviceid=" + deviceid + "&"
				+ "eventtime=" + eventtime + "&"
				+ "resolution=" + resolution;
	}
	
	//Get ACTi Camera DIO Port Configs
	public String getCamDIOPortConfigUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DIO_PORT_CONFIG";
	}
	
	//Get ACTi VideoServer DIO Port Configs
	public String getVSDIOPortConfigUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DIO_PORT_CONFIG";
	}
	//Get ACTi Camera DIO Port binding Configs
	public String getCamDIOPortBindingUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DI_PORT_BINDING";
	}
	
	//Get ACTi VideoServer DIO Port binding Configs
	public String getVSDIOPortBindingUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DI_PORT_BINDING";
	}
	
	//Get ACTi Camera PTZ supported max move speed Configs
	public String getMoveMaxSpeedUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/encoder?MOVE_MAX_SPEED_GET";
	}
	
	//Get All Map Configs
	public String getAllMapConfigUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/Map/getMap";
	}
	
	//Get Specified Map ID Configs
	public String getMapIdConfigUrl(String ip, String port, String mapId){
		return "http://" + ip + ":" + port + "/Media/Map/getMap?mapid=" + mapId;
	}
	
	//Get Map Image
	public String getMapImageUrl(String ip, String port, String mapName){
		return "http://" + ip + ":" + port + "/Media/Map/Image/" + Uri.encode(mapName);
	}
	
	//Get ACTi Device Event Message Configs
	public String getDeviceEventMessageUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/Message/";
	}
	
	//Get ACTi Camera Current Time
	public String getCamCurrentTime(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?GET_CURRENT_TIME";
	}
	
	//Get ACTi Video Server Current Time
	public String getVSCurrentTime(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?GET_CURRENT_TIME";
	}
	
	//Extended Devices Digital Output
	public String getExtendedDOUrl(String ip, String port, String deviceId, String doPort, String value){
		return "http://" + ip + ":" + port + "/Media/ExtendedDevice/setDO?"
		+ "deviceid=" + deviceId + "&"
		+ "port=" + doPort + "&"
		+ "value=" + value;
	}
	
	//Get ACTi Camera Disk Status Info Url
	public String getCamDiskStatusUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DISK_STATUS";
	}
	
	//Get ACTi Video Server Disk Status Info Url
	public String getVSDiskStatusUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DISK_STATUS";
	}	
	
	//Get ACTi Camera Disk State Info Url
	public String getCamDiskStateUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DISK_STATE";
	}
	
	//Get ACTi Video Server Disk State Info Url
	public String getVSDiskStateUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?DISK_STATE";
	}	
	
	//Get Extended Device List
	public String getExtendedDevicetUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/ExtendedDevice/getDevice";
	}
	
	public String getDeviceLocationUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?GPS_POSITION";
	}
	
	public String getDeviceLocationUrl(String ip, String port, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/cmd/system?" + "channel=" + channel + "&GPS_POSITION";
	}
	
	//get SystemInfo
	public String getSystemInfoUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/System/getSystemConfig";
	}
	
	//get cgi-bin for ENR live sync
	public String getENRViewInfo(String ip, String port){
		return "http://" + ip + ":" + port + "/cgi-bin/liveSync?getRemoteView";
	}
	
	public String getNetworkDIOAfterSearch(String ip, String port, String iden, String starttime, String limit, String code){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/Search?"
		+ "starttime=" + starttime + "&"
		+ "limit=" + limit + "&"
		+ "identify=" + iden + "&"
		+ "code=" + code;
	}
	
	public String getNetworkDIOBeforeSearch(String ip, String port, String iden, String endtime, String limit, String code){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/Search?"
		+ "endtime=" + endtime + "&"
		+ "limit=" + limit + "&"
		+ "identify=" + iden + "&"
		+ "code=" + code;
	}

	public String getNetworkDIOSearch(String ip, String port, String iden, String start, String end, String code){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/Search?"
		+ "starttime=" + start + "&"
		+ "endtime=" + end + "&"
		+ "identify=" + iden + "&"
		+ "code=" + code;
	}
	
	public String getNetworkDIOSearch(String ip, String port, String sourceid, String iden, String start, String end, String code){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/Search?"
		+ "starttime=" + start + "&"
		+ "endtime=" + end + "&"
		+ "sourceid=" + sourceid + "&"
		+ "identify=" + iden + "&"
		+ "code=" + code;
	}

	public String getGetNetworkDIONearEventUrl(String ip, String port, String deviceid, String direct, String time){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/getNearEvent?"
				+ "channel=" + deviceid + "&"
				+ "searchtime=" + time + "&"
				+ "direct=" + direct;
	}
	
	public String getNetworkDIOPBUrl(String ip, String port, String iden, String start, String end){
		return "http://" + ip + ":" + port + "/Media/NetworkDIO/Playback/search?"
		+ "starttime=" + start + "&"
		+ "endtime=" + end + "&"
		+ "identify=" + iden + "&"
		+ "code=101,102";
	}
	
	public String getAddBookmark(String ip, String port, String sourceid){
		if(sourceid != null){
			return "http://" + ip + ":" + port + "/Media/Bookmark/addBookmark?"
			+ "sourceid=" + sourceid;
		}else{
			return "http://" + ip + ":" + port + "/Media/Bookmark/addBookmark";
		}
	}
	
	public String getSearchBookmark(String ip, String port, String channel, String starttime, String endtime){
		return "http://" + ip + ":" + port + "/Media/Bookmark/search?"
		+ "channel=" + channel + "&"
		+ "starttime=" + starttime + "&"
		+ "endtime=" + endtime;
	}
	
	public String getSearchBookmark(String ip, String port, String iden, String channel, String keyword, String key, String start, String end){
		return "http://" + ip + ":" + port + "/Media/Bookmark/search?"
		+ "channel=" + channel + "&"
		+ "creator=" + Uri.encode(keyword) + "&"
		+ "content=" + Uri.encode(key) + "&"
		+ "starttime=" + start + "&"
		+ "endtime=" + end;
	}
	
	public String getNewSearchBookmark(String ip, String port, String channel, String creator, String content, String start, String end, String limit, String fuzzy){
		String strURL = "";
		if(start != null){
			strURL = "http://" + ip + ":" + port + "/Media/Bookmark/search?"
			+ "channel=" + channel + "&"
			+ "creator=" + Uri.encode(creator) + "&"
			+ "content=" + Uri.encode(content) + "&"
			+ "starttime=" + start + "&"
			+ "limit=" + limit + "&"
			+ "fully_compliant_creator=" + fuzzy;
		}else{
			strURL = "http://" + ip + ":" + port + "/Media/Bookmark/search?"
			+ "channel=" + channel + "&"
			+ "creator=" + Uri.encode(creator) + "&"
			+ "content=" + Uri.encode(content) + "&"
			+ "endtime=" + end + "&"
			+ "limit=" + limit + "&"
			+ "fully_compliant_creator=" + fuzzy;
		}
		return strURL;
	}
	
	public String getNearBookmarkUrl(String ip, String port, String iden, String deviceid, String direct, String time){
		return "http://" + ip + ":" + port + "/Media/Bookmark/getNearBookmark?"
				+ "deviceid=" + deviceid + "&"
				+ "searchtime=" + time + "&"
				+ "direct=" + direct;
	}
	
	public String getUserList(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/UserGroup/getUserList";
	}
	
	public String getCarParkPBGetNearTimeUrl(String ip, String port, String iden, String direct, String ctime){
		return "http://" + ip + ":" + port + "/Media/Park/Playback/getNearEvent?"
		+ "identify=" + iden + "&"
		+ "searchtime=" + ctime + "&"
		+ "direct=" + direct;
	}
	
	public String getCarParkSearch(String ip, String port, String iden, String starttime, String endtime, String code, String limit){
		if(limit == null){
			return "http://" + ip + ":" + port + "/Media/Park/Playback/search?"
			+ "starttime=" + starttime + "&"
			+ "endtime=" + endtime + "&"
			+ "identify=" + iden + "&"
			+ "code=" + code;
		}else{
			if(starttime != null){
				return "http://" + ip + ":" + port + "/Media/Park/Playback/search?"
				+ "starttime=" + starttime + "&"
				+ "identify=" + iden + "&"
				+ "code=" + code + "&"
				+ "limit=" + limit;
			}else{
				return "http://" + ip + ":" + port + "/Media/Park/Playback/search?"
				+ "endtime=" + endtime + "&"
				+ "identify=" + iden + "&"
				+ "code=" + code + "&"
				+ "limit=" + limit;
			}
		}
	}
	
	public String getCarParkSearchTrackUrl(String ip, String port, String deviceid, String start, String end, String seg, String key){
		if(key != null){
			return "http://" + ip + ":" + port + "/Media/Park/Playback/searchTrack?"
			+ "channel=" + deviceid + "&"
			+ "starttime=" + start + "&"
			+ "endtime=" + end + "&"
			+ "part=" + seg + "&"
			+ "identify=" + key;
		}else{
			return "http://" + ip + ":" + port + "/Media/Park/Playback/searchTrack?"
			+ "channel=" + deviceid + "&"
			+ "starttime=" + start + "&"
			+ "endtime=" + end + "&"
			+ "part=" + seg;
		}
	}
	
	public String getAccessSearch(String ip, String port, String iden, String starttime, String endtime, String event, String limit){
		if(limit == null){
			return "http://" + ip + ":" + port + "/Media/AccessControl/Playback/searchEvent?"
			+ "starttime=" + starttime + "&"
			+ "endtime=" + endtime + "&"
			+ "identify=" + iden + "&"
			+ "event=" + event;
		}else{
			if(starttime != null){
				return "http://" + ip + ":" + port + "/Media/AccessControl/Playback/searchEvent?"
				+ "starttime=" + starttime + "&"
				+ "identify=" + iden + "&"
				+ "event=" + event + "&"
				+ "limit=" + limit;
			}else{
				return "http://" + ip + ":" + port + "/Media/AccessControl/Playback/searchEvent?"
				+ "endtime=" + endtime + "&"
				+ "identify=" + iden + "&"
				+ "event=" + event + "&"
				+ "limit=" + limit;
			}
		}
	}
	
	public String getAccessSearchTrackUrl(String ip, String port, String deviceid, String start, String end, String seg, String key){
		if(key != null){
			return "http://" + ip + ":" + port + "/Media/AccessControl/Playback/searchTrack?"
			+ "channel=" + deviceid + "&"
			+ "starttime=" + start + "&"
			+ "endtime=" + end + "&"
			+ "part=" + seg + "&"
			+ "identify=" + key;
		}else{
			return "http://" + ip + ":" + port + "/Media/AccessControl/Playback/searchTrack?"
			+ "channel=" + deviceid + "&"
			+ "starttime=" + start + "&"
			+ "endtime=" + end + "&"
			+ "part=" + seg;
		}
	}

	
	//for DOOR
	public String getAccessSearch_DOOR(String ip, String port, String iden, String starttime, String endtime, String code, String limit){
		if(limit == null){
			return "http://" + ip + ":" + port + "/Media/Door/Playback/search?"
			+ "starttime=" + starttime + "&"
			+ "endtime=" + endtime + "&"
			+ "identify=" + iden + "&"
			+ "code=" + code;
		}else{
			if(starttime != null){
				return "http://" + ip + ":" + port + "/Media/Door/Playback/search?"
				+ "starttime=" + starttime + "&"
				+ "identify=" + iden + "&"
				+ "code=" + code + "&"
				+ "limit=" + limit;
			}else{
				return "http://" + ip + ":" + port + "/Media/Door/Playback/search?"
				+ "endtime=" + endtime + "&"
				+ "identify=" + iden + "&"
				+ "code=" + code + "&"
				+ "limit=" + limit;
			}
		}
	}
	
	//for DOOR
	public String getAccessSearchTrackUrl_DOOR(String ip, String port, String deviceid, String start, String end, String seg, String key){
		if(key != null){
			return "http://" + ip + ":" + port + "/Media/Door/Playback/searchTrack?"
			+ "channel=" + deviceid + "&"
			+ "starttime=" + start + "&"
			+ "endtime=" + end + "&"
			+ "part=" + seg + "&"
			+ "identify=" + key;
		}else{
			return "http://" + ip + ":" + port + "/Media/Door/Playback/searchTrack?"
			+ "channel=" + deviceid + "&"
			+ "starttime=" + start + "&"
			+ "endtime=" + end + "&"
			+ "part=" + seg;
		}
	}
	
	public String getTVWallSettingUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/TVWall/getTVWallConfig";
	}
	
	public String getTVWallScreenListUrl(String ip, String port, String tvwallid){
		return "http://" + ip + ":" + port + "/Media/TVWall/getScreenList?tvwallid=" + tvwallid;
	}
	
	public String getSendToTVWallUrl(String ip, String port, String tvwallid){
		return "http://" + ip + ":" + port + "/Media/TVWall/display?tvwallid=" + tvwallid;
	}
	
	public String setTVWallCurrentTime(String ip, String port, String tvwallid, String screenid, String sessionid, String time){
		return "http://" + ip + ":" + port + "/Media/TVWall/Playback/SetCurrentTime?"
		+ "tvwallid=" + tvwallid + "&"
		+ "screenid=" + screenid + "&"
		+ "windowid=" + sessionid + "&"
		+ "currenttime=" + time;
	}
	
	public String getExtendedDeviceMessage(String ip, String port,String deviceid){
		return "http://" + ip + ":" + port + "/Media/ExtendedDevice/Message?" +
				"deviceid=" + deviceid;
	}
	
	public String getERCSnapshotUrl(String ip, String port, String user, String pass, String channel){
		if(channel == null){
			return "http://" + ip + ":" + port + "/cgi-bin/encoder?USER=" + Uri.encode(user) + "&PWD=" + Uri.encode(pass) + "&SNAPSHOT";
		}
		else if(channel.equals(""))
		{
			return "http://" + ip + ":" + port + "/cgi-bin/encoder?USER=" + Uri.encode(user) + "&PWD=" + Uri.encode(pass) + "&SNAPSHOT";
		}
		else{
			return "http://" + ip + ":" + port + "/cgi-bin/encoder?USER=" + Uri.encode(user)
			+ "&PWD=" + Uri.encode(pass) + "&CHANNEL=" + channel + "&SNAPSHOT";
		}
		
	}
	
	public String getDeviceRegisterUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/Device/register";
	}
	
	public String getRegisteredDeviceConfigUrl(String ip, String port){
		return "http://" + ip + ":" + port +
				"/Media/Device/getRegisteredDevice";
	}
	
	public String getRegisterEndpointUrl(String ip, String port){
		return "http://" + ip + ":" + port +
				"/api/Endpoint/registerArn";
	}
	
	public String getUnRegisterEndpointUrl(String ip, String port){
		return "http://" + ip + ":" + port +
				"/api/Endpoint/unregisterArn";
	}
	
	public String getSubscriptionUrl(String ip, String port){
		return "http://" + ip + ":" + port +
				"/api/Endpoint/subscribe";
	}
	
	public String getUnsubscriptionUrl(String ip, String port){
		return "http://" + ip + ":" + port + 
				"/api/Endpoint/unsubscribe";
	}
	
	public String getReplaceTopicUrl(String ip, String port){
		return "http://" + ip + ":" + port + 
				"/api/Endpoint/replaceTopic";
	}
	
	public String getPOSDeviceUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/POS/getDevice";
	}
	
	public String getCloudRecordingListUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/api/Playback/getRecordingList";
	}

	// Get cloud project Configs
	public String getCloudProjectUrl(String ip, String port) {
		return "http://" + ip + ":" + port + "/api/Project/getProject";
	}

	// Get cloud device groups Configs
	public String getCloudItemGroupUrl(String ip, String port, String projUid) {
		return "http://" + ip + ":" + port + "/api/ItemGroup/getItemGroup?projectuid="
				+ projUid;
	}

	// Get cloud devices Configs
	public String getCloudDeviceUrl(String ip, String port, String projUid) {
		return "http://" + ip + ":" + port + "/api/Device/getDevice?projectuid="
				+ projUid;
	}
	
	public String getCamOBJMotionRegionsUrl(String ip, String port, String user, String pass){
		return "http://" + ip + ":" + port + "/cgi-bin/encoder?USER=" + Uri.encode(user) + "&PWD=" + Uri.encode(pass) + "&OBJ_MD_REGION";
	}
	
	public String getCamOBJMotionEXCLUDERegionsUrl(String ip, String port, String user, String pass){
		return "http://" + ip + ":" + port + "/cgi-bin/encoder?USER=" + Uri.encode(user) + "&PWD=" + Uri.encode(pass) + "&OBJ_MD_EXCLUDE_REGIONS";
	}
	
	public String getVSOBJMotionRegionsUrl(String ip, String port, String user, String pass, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/encoder?CHANNEL=" + channel + "&USER=" + Uri.encode(user) + "&PWD=" + Uri.encode(pass) + "&OBJ_MD_REGION";
	}
	
	public String getVSOBJMotionEXCLUDERegionsUrl(String ip, String port, String user, String pass, String channel){
		return "http://" + ip + ":" + port + "/cgi-bin/encoder?CHANNEL=" + channel + "&USER=" + Uri.encode(user) + "&PWD=" + Uri.encode(pass) + "&OBJ_MD_EXCLUDE_REGIONS";
	}
	
	public String getPOSMessage(String ip, String port, String deviceId){
		return "http://" + ip + ":" + port + "/Media/POS/Message?deviceid=" + deviceId;
	}
	
	public String getPOSSearchTrackUrl(String ip, String port, String channel, String starttime, String endtime, String seg){		
		return "http://" + ip + ":" + port + "/Media/POS/Playback/searchTrack?"
		+ "channel=" + channel + "&"
		+ "starttime=" + starttime + "&"
		+ "endtime=" + endtime + "&"
		+ "part=" + seg;
	}
	
	public String getPOSSearch(String ip, String port, String deviceid, String starttime, String endtime, String keyword, String limit){
		if(limit == null){
			return "http://" + ip + ":" + port + "/Media/POS/Playback/searchActive?"
			+ "starttime=" + starttime + "&"
			+ "endtime=" + endtime + "&"
			+ "deviceid=" + deviceid + "&"
			+ "active=" + keyword;
		}else{
			if(starttime != null){
				return "http://" + ip + ":" + port + "/Media/POS/Playback/searchActive?"
				+ "starttime=" + starttime + "&"
				+ "deviceid=" + deviceid + "&"
				+ "active=" + keyword + "&"
				+ "limit=" + limit;
			}else{
				return "http://" + ip + ":" + port + "/Media/POS/Playback/searchActive?"
				+ "endtime=" + endtime + "&"
				+ "deviceid=" + deviceid + "&"
				+ "active=" + keyword + "&"
				+ "limit=" + limit;
			}			
		}
	}
	
	public String getNearPOSEventUrl(String ip, String port, String deviceid, String direct, String ctime){
		return "http://" + ip + ":" + port + "/Media/POS/Playback/getNearActive?"
		+ "deviceid=" + deviceid + "&"
		+ "searchtime=" + ctime + "&"
		+ "direct=" + direct;
	}
	
	public String getPOSSearch_Invoice(String ip, String port, String deviceid, String starttime, String endtime, String invoice, String cashier, String stationid
			, String min_grandtotal, String max_grandtotal, String key, String limit){
		String strPostURL = "";		
		
		if(starttime != null){
			strPostURL = "http://" + ip + ":" + port + "/Media/POS/Playback/searchReceipt?"
			+ "starttime=" + starttime + "&"
			+ "deviceid=" + deviceid + "&"
			+ "invoice=" + invoice + "&"
			+ "cashier=" + Uri.encode(cashier) + "&"
			+ "stationid=" + Uri.encode(stationid) + "&"
			+ "content="  + Uri.encode(key) + "&"
			+ "limit=" + limit;	
		}else{
			strPostURL = "http://" + ip + ":" + port + "/Media/POS/Playback/searchReceipt?"
			+ "endtime=" + endtime + "&"
			+ "deviceid=" + deviceid + "&"
			+ "invoice=" + invoice + "&"
			+ "cashier=" + Uri.encode(cashier) + "&"
			+ "stationid=" + Uri.encode(stationid) + "&"
			+ "content="  + Uri.encode(key) + "&"
			+ "limit=" + limit;	
		}
		
		if(!min_grandtotal.equals("")){
			strPostURL = strPostURL + "&min_grandtotal=" + min_grandtotal;
		}
		
		if(!max_grandtotal.equals("")){
			strPostURL = strPostURL + "&max_grandtotal=" + max_grandtotal;
		}
		
		return strPostURL;
	}
	
	
	public String getServerRegisteredUrl(String ip, String port) {
		return "http://" + ip + ":" + port +
				"/Media/MobileDevice/register";
	}
	
	public String getMobileDeviceConfigUrl(String ip, String port, String deviceId){
		return "http://" + ip + ":" + port + "/Media/MobileDevice/getDevice";
	}
	
	//Get ACTi Push Notification - register device
	public String getRegisterMobileUrl(String ip, String port) {
		return "http://" + ip + ":" + port +
				"/Media/MobileDevice/register";
	}
	
	public String getAlarmUrl(String ip, String port){
		return "http://" + ip + ":" + port +
				"/Media/UserAlarm/alarm";
	}
	
	//Get ACTi Push Notification - Notify
	public String getNotifyUrl(String ip, String port) {
		return "http://" + ip + ":" + port +
				"/Media/Notification/notify";
	}
	
	//Get ACTi Push Notification - Topics configs
	public String getTopicConfigUrl(String ip, String port) {
		return "http://" + ip + ":" + port +
				"/Media/Notification/getTopic";
	}
	
	//Get ACTi Push Notification - UserGroups configs
	public String getUserGroupConfigUrl(String ip, String port) {
		return "http://" + ip + ":" + port +
				"/Media/UserGroup/getUserGroup";
	}
	
	//get Map Image from Google map
	public String getStaticMapUrl(String longitude, String latitude, String zoom){
		return "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=" + zoom + "&sensor=false&format=jpg&maptype=roadmap";
	}
	//get Source GPS
	public String getSourceGPS(String ip, String port ,String starttime, String endtime){
		return "http://" + ip + ":" + port + "/Media/GPS/searchtrack?starttime="+starttime+"&endtime="+endtime;
	}
	
	public String getMapPresetUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/Map/getMapPreset?";
	}
	
	public String getPatrolList(String ip, String port) {
		return "http://" + ip + ":" + port + "/Media/Device/Patrol/getPatrolList";
	}
	
	//get modification of GPS
	public String getModificationGPSList(String ip, String port) {
		return "http://" + ip + ":" + port + "/Media/GPS/SearchModification";
	}
	
	public String getNetworkBindingUrl(String ip, String port){
		return "http://" + ip + ":" + port + "/Media/Network/Binding";
	}
	
	//for ACTi ZNR
	public String getDeviceInfoUrl(String ip, String port){
		return String.format("http://%s:%s/LAPI/V1.0/System/DeviceInfo", ip, port);
	}
	public String getDeviceInfosUrl(String ip, String port){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/System/DeviceInfos", ip, port);
	}
	public String getChannelDeviceInfoUrl(String ip, String port){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/System/ChannelDetailInfos", ip, port);
	}
	public String getZNRSnapshotUrl(String ip, String port, String channel, String stream) {
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/Media/Video/Streams/%s/Snapshot", ip,port,channel,stream);
	}
	
	public String getZNRLiveViewUrl(String ip, String port, String channel, String stream){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/Media/Video/Streams/%s/LiveStreamURL?TransType=0&TransProtocol=0", ip,port,channel,stream);
	}
	public String getZNRPTZUrl(String ip, String port, String channel){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/PTZ/PTZCtrl", ip, port, channel);
	}
	public String getZNRPlayBackStreamUrl(String ip, String port, String channel, long start, long end){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/Media/Video/Streams/RecordURL?Begin=%s&End=%s&Types=&RelationOfTypes=&Position=1", ip, port, channel, start, end);
	}
	public String getZNRPlayBackEventUrl(String ip, String port, String channel, long start, long end){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/Media/Video/Streams/0/Records?Begin=%s&End=%s&Types=140&RelationOfTypes=1&Position=1", ip, port, channel, start, end);
	}
	public String getZNRPTZPermissionUrl(String ip, String port, String channel){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/PTZ/Capabilities", ip, port, channel);
	}
	public String getZNRPresetsUrl(String ip, String port, String channel){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/PTZ/Presets", ip, port, channel);
	}
	public String getZNRPatrolsUrl(String ip, String port, String channel){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/PTZ/Patrols", ip, port, channel);
	}
	public String getZNRGotoPatrolsUrl(String ip, String port, String channel, String id){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/PTZ/Presets/%s/Goto", ip, port, channel, id);
	}
	public String getZNRPatrolsUrl(String ip, String port, String channel, String id, String position){
		return String.format("http://%s:%s/LAPI/V1.0/Channels/%s/PTZ/Patrols/%s/%s", ip, port, channel, id, position);
	}
	public String getZNRDeviceCurrentTimeUrl(String ip, String port){
		return String.format("http://%s:%s/LAPI/V1.0/System/Time", ip, port);
	}
}
