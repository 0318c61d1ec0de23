/*
 * Holds one device's reported latitude, longitude and active state, all as strings.
 */
package acti.data.struct;

public class MobileMessageEvent {
		public String deviceID;
		public String Latitude;
		public String Longitude;
		public String eventActive;		
}
