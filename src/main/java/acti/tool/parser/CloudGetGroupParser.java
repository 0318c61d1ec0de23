/*
 * Parses a JSON array of groups into a CloudGroup tree. Groups without ParentGroup form the root
 * list, and the others are attached to their parent through groupMap. The tree is sorted by name
 * at every level and stored in DataManager. getGroupMap exposes the map for
 * CloudGetDeviceParser.setGroupMap.
 */
package acti.tool.parser;

import acti.data.struct.CloudGroup;
import acti.data.struct.DataManager;
import acti.tool.sort.Sort;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudGetGroupParser{
	private HashMap<String, CloudGroup> groupMap;
	
	public boolean parse(InputStream in){
		boolean bSuccess =true;
		BufferedReader stream =  new BufferedReader(new InputStreamReader(in));
    	StringBuilder result =  new StringBuilder();
    	String line;
    	CloudGroup group;
    	ArrayList<CloudGroup> _groupList = new ArrayList<CloudGroup>();
    	// The map is recreated on every call, even when the parse later fails.
    	groupMap = new HashMap<String, CloudGroup>();
    	
		try{
			while ((line = stream.readLine()) != null) {
				result.append(line);  
			}
			
			//Parse Json 
			JSONArray json = new JSONArray(result.toString());
			for(int i=0 ; i<json.length() ; i++){
				group = new CloudGroup();
				JSONObject obj = json.getJSONObject(i);
				group.setId(obj.getString("UID"));
				group.setName(obj.getString("Name"));
				groupMap.put(group.getId(), group);
				if(!obj.has("ParentGroup")){
					_groupList.add(group);
				}
				else{
					// A parent must appear earlier in the array than its children; otherwise this
					// lookup gives null, the call throws, and parse returns false.
					groupMap.get(obj.getString("ParentGroup")).addChild(group);
				}
			}
			
			sort(_groupList);
			DataManager.getInstance().setCloudGroupList(_groupList);
		}
		catch(Exception e){
			bSuccess =false;
			System.out.println("error");
		}
		return bSuccess;
	}
	
	/**
	 * Sorts each level by name and then recurses into every group's children.
	 */
	private void sort(ArrayList<CloudGroup> groupList){
		if(groupList != null){
			Sort.ElementSortByName(groupList, 0, groupList.size() - 1);
			for(int i=0 ; i<groupList.size() ; i++){
				sort(groupList.get(i).getChildGroupList());
			}
		}
	}
	public HashMap<String, CloudGroup> getGroupMap(){
		return groupMap;
	}
	
	

}
