/*
 * Builds a tree of groups in which each group holds child groups and device elements. Both lists
 * are created on first add.
 */
package acti.data.struct;

import java.util.ArrayList;

public class CloudGroup extends Element {
	ArrayList<CloudGroup> childGroupList;
	
	/**
	 * Returns null until a child is added or a list is set.
	 */
	public ArrayList<CloudGroup> getChildGroupList()
	{
		return this.childGroupList;
	}
	
	public void setChildGroupList(ArrayList<CloudGroup> childList)
	{
		// Stores the caller's list itself, so later addChild calls change that same list.
		this.childGroupList = childList;
	}
	
	public void addChild(CloudGroup group){
		if(this.childGroupList == null)
			this.childGroupList  = new ArrayList<CloudGroup>();
		childGroupList.add(group);
	}
	
	/**
	 * The index must lie between 0 and the current child count inclusive.
	 */
	public void addChild(int index, final CloudGroup group){
		if(this.childGroupList == null)
			this.childGroupList  = new ArrayList<CloudGroup>();
		childGroupList.add(index, group);
	}
	
	ArrayList<Element> deviceList;
	
	public void setDeviceList(ArrayList<Element> deviceList){
		this.deviceList = deviceList;
	}
	
	public ArrayList<Element> getDeviceList(){
		return deviceList;
	}
	
	public void addDevice(Element device){
		if(this.deviceList == null)
			this.deviceList = new ArrayList<Element>();
		this.deviceList.add(device);
	}
}
