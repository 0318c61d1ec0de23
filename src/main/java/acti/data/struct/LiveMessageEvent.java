/*
 * Adds to Event the flat set of fields a live message can carry, from card and member data to POS,
 * IO port and location values. Strings stay null and the two booleans stay false until set.
 */
package acti.data.struct;

import com.google.android.gms.maps.model.LatLng;

public class LiveMessageEvent extends Event{
	public  String cardNumber;
	public  boolean GPSStatus;
	public  String code;
	public  String memberName;
	public  String memberNum;
	public  String eventName;
	public  String eventKey;
	public  String confidence;
	public  String invoiceNumber;
	public  String port;
	public  String id;
	public  String identify;
	public  String io;
	public  String value;
	public  String cashierID;
	public  String subItemName;
	public  LatLng lng;
	public  String sourceId; 
	public  String licensePlateNumber;
	public  String sender;
	public  boolean isMyNotification;
	public  String stationId;
	public  String active;
	public	String uid;
	public	String interFace;
}
