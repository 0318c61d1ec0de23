/*
 * Turns a channel-detail JSON reply into entries in the shared device config, and starts one
 * PTZ-permission request per channel. Each channel's Device is looked up by its numeric ID, or
 * created and registered if absent. It then gets default permissions, a name, a stream mode and a
 * media type, in that order, all on the same object in DataManager. The caller's listener is
 * handed on to every permission request, so it may be called once per channel.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.SitesListData;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrPTZPermissionAction;

import com.zendeza.data.UrlManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrChannelDetailInfoParser {
	/**
	 * Hold the channel handled most recently; each loop pass overwrites them, so after parse they
	 * describe the last entry only.
	 */
	private Device device;
	String id;
	private XmlHandler xmlHandler;
    private SitesListData sitesListData;	
	/**
	 * Returns false only when the JSON is malformed or lacks Response/Data; getJSONObject throws
	 * in that case. A reply with Nums of 0 changes nothing and still returns true.
	 */
	public boolean parse(InputStream inputStream,OnActionFinishedListener listener) {
		try{
			JSONArray jsonArray = new JSONArray();
			ActiLog.getInstance().log("Start DeviceInfoParser");
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.getJSONObject("Response").getJSONObject("Data");
			int nums = jsonObject.optInt("Nums");
			// Nums only gates the loop; the loop count comes from the length of DetailInfos.
			if(nums!=0){
			jsonArray = jsonObject.optJSONArray("DetailInfos");
			
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				// optInt gives 0 for a missing ID, so such entries all share the key "0".
				id = String.valueOf(jsonObject.optInt("ID"));
				if(DataManager.getInstance().getDeviceConfig().containsKey(id))
				{
					device = DataManager.getInstance().getDeviceConfig().get(id);
					device.setPTZEnable(true);
					// A fresh permission object replaces any earlier one, so a repeated parse
					// resets live and playback to true.
					DevicePermission devicePermission = new DevicePermission();
					devicePermission.setLive(true);
					devicePermission.setPlayback(true);
					device.setDevicePermission(devicePermission);
				}
				else{
					device = new Device();
					device.setId(String.valueOf(id));
					device.setPTZEnable(true);
					DevicePermission devicePermission = new DevicePermission();
					devicePermission.setLive(true);
					devicePermission.setPlayback(true);
					device.setDevicePermission(devicePermission);
					DataManager.getInstance().getDeviceConfig().put(id, device);
				}
				device.setDeviceReady(true);
				String name = jsonObject.optString("Name");
				device.setName(name);
				int status = jsonObject.optInt("Status");
				// A Status of 2 skips the stream setup, leaving default live and stream mode as
				// they were.
				if(status!=2){
					int streamNums = jsonObject.optInt("StreamNums");
					ZnrUtil.Log("znrlog", "id"+id);
					ZnrUtil.Log("znrlog", "streamNums"+streamNums);
					DataManager.getInstance().getDeviceConfig().get(id).setDefaultLive("1");
					// 1, 2 and 3 streams map to SINGLE, DUAL and TRIPLE; any other count,
					// including a missing 0, falls back to SINGLE.
					switch (streamNums) {
					case 1:
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
						break;
					case 2:
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.DUAL);
						break;
					case 3:
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.TRIPLE);
						break;
					default:
						DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
						break;
					}
				}
				int accessProtocol = jsonObject.optInt("AccessProtocol");
				// 1 means ONVIF and resets the profile list to empty, 100 and above means Custom,
				// and everything else means Private, including 0 when the field is absent.
				if(accessProtocol == 1){
					DataManager.getInstance().getDeviceConfig().get(id).setMediaType("ONVIF");
					ArrayList<Device.Profile>profiles = new ArrayList<Device.Profile>();
					DataManager.getInstance().getDeviceConfig().get(id).setProfiles(profiles);
				}else if(accessProtocol >=100)
				{
					DataManager.getInstance().getDeviceConfig().get(id).setMediaType("Custom");
				}else{
					DataManager.getInstance().getDeviceConfig().get(id).setMediaType("Private");
				}

				// request the PTZ permission of this channel
				xmlHandler = new XmlHandler();				
				ZnrPTZPermissionAction ptzPermission = new ZnrPTZPermissionAction();
				sitesListData = DataManager.getInstance().getSitesListData();
				// The permission URL is built from the stored login host, port and this channel's
				// id, and the stored account and password go with it.
				ptzPermission.setParameter(UrlManager.getInstance().getZNRPTZPermissionUrl(
						sitesListData.LoginHost,sitesListData.LoginPort,id),
						sitesListData.LoginAccount,
						sitesListData.LoginPassword, listener);
				// One request starts per channel inside the loop, so N entries start N requests.
				xmlHandler.start(ptzPermission);
			}
			}
			ActiLog.getInstance().log("End DeviceInfoParser");
			} catch (JSONException e) {
				ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
	}
}
