/*
 * ExtendedDevice built from a generic one. It copies the source's fields, including fontStyle,
 * then fixes extendedDeviceType to Park and builds its Filter last, after every field has been
 * set.
 */
package acti.data.struct;

public class Park extends ExtendedDevice{

	public Park(ExtendedDevice obj){
		this.id 		  = obj.id;
		this.uid 		  = obj.uid;
		this.name 		  = obj.name;
		this.structType	  = obj.structType;
		this.setGPSEnable(obj.getGPSEnable());
		this.setLatitude(obj.getLatitude());
		this.setLongitude(obj.getLongitude());
		this.fontStyle = obj.fontStyle;
		this.LinkedDevices = obj.LinkedDevices;
		this.Items = obj.Items;
		this.extendedDevicePermission = obj.extendedDevicePermission;
		this.extendedDeviceType = obj.extendedDeviceType;
		sourceId = obj.sourceId;
		deviceId = obj.deviceId;
		this.DefaultDisplayMode = obj.DefaultDisplayMode;
		this.extendedDeviceType = ExtendedDeviceType.Park;
		this.filter = new Filter(this);
	}
}
