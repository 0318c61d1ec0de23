/*
 * Reads a JSON array of devices and builds Device objects with fixed permissions and with
 * connection settings taken from nested JSON strings. Each device is attached to the CloudGroups
 * in the map given by setGroupMap, which must be called before parse. The shared cloud group list
 * is then sorted and reshaped, and the device map is stored in DataManager. parse returns false on
 * any exception; in that case the device map is not stored, but groups may already hold devices.
 */
package acti.tool.parser;

import acti.data.struct.CloudGroup;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.tool.sort.Sort;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudGetDeviceParser{
	private HashMap<String, CloudGroup> mGroupMap;
	
	public boolean parse(InputStream in){
		boolean bSuccess =true;
		// readLine drops line breaks, so the lines are joined with no separator before JSON
		// parsing.
		BufferedReader stream =  new BufferedReader(new InputStreamReader(in));
    	StringBuilder result =  new StringBuilder();
    	String line;
    	Device device;
    	HashMap<String, Device> deviceConfig = new HashMap<String, Device>();
		try{
			while ((line = stream.readLine()) != null) {
				result.append(line);  
			}
			
			//Parse Json 
			JSONArray json = new JSONArray(result.toString());
			for(int i=0 ; i<json.length() ; i++){
				JSONObject obj = json.getJSONObject(i);
				device = new Device();
				device.setId(obj.getString("UID"));
				device.setName(obj.getString("Name"));
				
				// fixed default permissions for cloud devices
				DevicePermission dp = new DevicePermission();
				dp.setLive(true);
				dp.setLiveManaulRecord(false);
				dp.setLivePTZ(true);
				dp.setLiveSendAudio(true);
				dp.setLiveSendDO(true);
				dp.setPlayback(true);
				
				device.setDevicePermission(dp);
				
				// Connection and DualStreamingConfig hold JSON text inside string fields, so each
				// is parsed a second time.
				JSONObject ObjConnection = new JSONObject(obj.getString("Connection"));
				device.setIP(ObjConnection.getString("HostName"));
				device.setAccount(ObjConnection.getString("UserID"));
				device.setPassword(ObjConnection.getString("Password"));
				device.setHTTPPort(ObjConnection.getString("HTTPPort"));
				device.setTimeout(ObjConnection.getString("ConnectionTimeout"));
				device.setChannel(ObjConnection.getString("ChannelNumber"));
				
				JSONObject ObjDualStreamingConfig = new JSONObject(obj.getString("DualStreamingConfig"));
				device.setDefaultLive(ObjDualStreamingConfig.getString("DefaultLive"));
				
				
				// Devices are keyed by UID; a repeated UID replaces the earlier map entry, but
				// both devices still join their groups.
				deviceConfig.put(device.getId(), device);
				
				// add device into all group
				JSONArray itemGroups = obj.getJSONArray("ItemGroups");
				// Devices with no groups go to "No Group", which is created once and placed both
				// at the head of DataManager's list and in the map.
				if(itemGroups.length() == 0){
					if(!mGroupMap.containsKey("No Group")){
						//create group
						CloudGroup g = new CloudGroup();
						g.setName("No Group");
						g.setId("No Group");
						DataManager.getInstance().getCloudGroupList().add(0, g);
						mGroupMap.put(g.getId(), g);
					}
					mGroupMap.get("No Group").addDevice(device);
				}else{
					for(int j=0 ; j<itemGroups.length() ; j++){
						JSONObject objItemGroups = itemGroups.getJSONObject(j);
						// Each listed group UID must already be in the map; an unknown UID gives
						// null, the call throws, and parse returns false.
						CloudGroup g = mGroupMap.get(objItemGroups.getString("UID"));
						g.addDevice(device);
					}
				}

			}
			

			// Sort group list
			sort(DataManager.getInstance().getCloudGroupList());
			
			DataManager.getInstance().setDeviceConfig(deviceConfig);
		}
		catch(Exception e){
			bSuccess =false;
			System.out.println("error");
		}
		return bSuccess;
	}
	
	/**
	 * Sorts children first and then the group's own devices by name. For any group except "No
	 * Group", it moves those devices into a new first child named "All Camera", whose id is the
	 * parent's name, and clears the parent's device list. For example, "Lobby" holding B and A
	 * gains a child holding A and B, and its own list becomes null. The new child is added after
	 * the recursion, so it is not processed again.
	 */
	private void sort(ArrayList<CloudGroup> groupList){
		if(groupList != null){
			for(int i=0 ; i<groupList.size() ; i++){
				sort(groupList.get(i).getChildGroupList());
				if(groupList.get(i).getDeviceList() != null){
					Sort.ElementSortByName(groupList.get(i).getDeviceList(), 0, groupList.get(i).getDeviceList().size() - 1);
					if(!groupList.get(i).getName().equals("No Group")){
						CloudGroup allDevice = new CloudGroup();
						allDevice.setId(groupList.get(i).getName());
						allDevice.setName("All Camera");
						allDevice.setDeviceList(groupList.get(i).getDeviceList());
						groupList.get(i).addChild(0, allDevice);
						groupList.get(i).setDeviceList(null);
					}
				}
			}
		}
	}

	public void setGroupMap(HashMap<String, CloudGroup> groupMap) {
		this.mGroupMap = groupMap;
	}

}
