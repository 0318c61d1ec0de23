/*
 * Holds CMS and NVR device ids, a source id and two identify strings.
 */
package acti.data.struct;

public class SearchDeviceInfo 
{
	public String CMS_deviceId;
	public String NVR_deviceId;
	public String identify;
	public String sourceId;
	public String identify_OldCommand;
}
