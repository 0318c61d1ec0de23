/*
 * Public-field record of a linked device's type, id and nvr_deviceid.
 */
package acti.data.struct;

public class LinkedDevice {
	public String type;
	public String id;
	public String nvr_deviceid;
}
