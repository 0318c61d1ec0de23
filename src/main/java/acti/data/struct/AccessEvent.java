/*
 * Carries one access event's fields as public strings and turns an event code into an int taken
 * from R.string, ready for display.
 */
package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

public class AccessEvent extends Event{
	/**
	 * Holds an R.string ID rather than text; it stays 0 when the code matched nothing.
	 */
	public int EventString;
	public String memberNum;
	public String address;
	public String description;
	public String code;
	public String type;
	public String site;
	public String access_interface;
	public String IDNumber;
	public String memberName;
	public String CardNumber;
	public String createdatetime;
	
	public void setEventString(String key){
		// Tests the codes in order and takes the first match, so "1102" yields
		// R.string.access_denied. Any other code, including "", leaves 0. A null key throws
		// NullPointerException because equals is called on the key itself.
		EventString =  key.equals("1101") ? R.string.access_allowed :
					   key.equals("1102") ? R.string.access_denied :
			           key.equals("1103") ? R.string.access_not_found :
			           key.equals("1104") ? R.string.access_unknown :
		               key.equals("1105") ? R.string.access_egress : 
		               key.equals("1106") ? R.string.access_duress :     
		               key.equals("1107") ? R.string.access_denied_time_zone :
		               key.equals("1108") ? R.string.access_expiration :
		               key.equals("1200") ? R.string.access_alarm :
		               key.equals("1202") ? R.string.access_arm :
		               key.equals("1203") ? R.string.access_disarm :
		               key.equals("1002") ? R.string.access_start_up :
		               key.equals("1003") ? R.string.stop :
		               key.equals("1004") ? R.string.interface_network_recovery :
		               key.equals("1005") ? R.string.interface_network_loss :
		               key.equals("4") ? R.string.network_recovery :
		               key.equals("5") ? R.string.network_loss :
		               key.equals("2000") ? R.string.access_interface_status : 
		               0;
	}
}
