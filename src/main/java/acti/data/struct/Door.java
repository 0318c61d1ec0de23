/*
 * Turns an ExtendedDevice into a Door by copying its identity, location, links, items, permission
 * and display fields. It then forces the type to Door and builds a Filter around the new object.
 */
package acti.data.struct;

public class Door extends ExtendedDevice {
	public Door(ExtendedDevice extendedDevice){
	
		this.id  = extendedDevice.id;
		this.uid = extendedDevice.uid;
		this.name = extendedDevice.name;
		this.structType  = extendedDevice.structType;
		this.setGPSEnable(extendedDevice.getGPSEnable());
		this.setLatitude(extendedDevice.getLatitude());
		this.setLongitude(extendedDevice.getLongitude());
		this.fontStyle = extendedDevice.fontStyle;
		// These references are shared, not copied, so objects changed through either device change
		// in both.
		this.LinkedDevices =  extendedDevice.LinkedDevices;
		this.Items = extendedDevice.Items;
		this.extendedDevicePermission = extendedDevice.extendedDevicePermission;
		this.extendedDeviceType = extendedDevice.extendedDeviceType;
		
		this.sourceId = extendedDevice.sourceId;
		this.deviceId = extendedDevice.deviceId;
		
		this.DefaultDisplayMode = extendedDevice.DefaultDisplayMode;
		
		// Overrides the type copied earlier, so the source's type is never kept.
		this.extendedDeviceType = ExtendedDeviceType.Door;
		this.filter	= new Filter(Door.this);
	}
}
