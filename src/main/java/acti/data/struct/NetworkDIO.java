/*
 * An ExtendedDevice built from a generic one, with two lookup tables that map a port string to an
 * Item, one named DO and one named DI.
 */
package acti.data.struct;

import java.util.HashMap;

public class NetworkDIO extends ExtendedDevice{

	private HashMap<String, Item> DOPortToItem;
	private HashMap<String, Item> DIPortToItem;
	/**
	 * Copies the source's fields, then overwrites extendedDeviceType with NetworkDIO. The Filter
	 * is built last, from this object, after every field has been set. Both port maps stay null
	 * until their setters run.
	 */
	public NetworkDIO(ExtendedDevice obj){
		id 			  = obj.id;
		uid 		  = obj.uid;
		name 		  = obj.name;
		structType 	  = obj.structType;
		this.setGPSEnable(obj.getGPSEnable());
		this.setLatitude(obj.getLatitude());
		this.setLongitude(obj.getLongitude());
		LinkedDevices = obj.LinkedDevices;
		Items 		  = obj.Items;
		extendedDevicePermission = obj.extendedDevicePermission;
		extendedDeviceType = obj.extendedDeviceType;
		sourceId = obj.sourceId;	
		deviceId 		  = obj.deviceId;
		DefaultDisplayMode = obj.DefaultDisplayMode;
		extendedDeviceType = ExtendedDeviceType.NetworkDIO;
		filter = new Filter(this);
	}


	public void setDOPortToItem(HashMap<String, Item> DOPortToItem) {
		this.DOPortToItem = DOPortToItem;
	}

	public void setDIPortToItem(HashMap<String, Item> DIPortToItem) {
		this.DIPortToItem = DIPortToItem;
	}

	public HashMap<String, Item> getDOPortToItem() {
		return DOPortToItem;
	}

	public HashMap<String, Item> getDIPortToItem() {
		return DIPortToItem;
	}

}
