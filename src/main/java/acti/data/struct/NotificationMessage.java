/*
 * Flat record of one notification: when and where it came from, its text and read state, optional
 * snapshot bytes, the site connection details it belongs to, and fields used by particular event
 * kinds, grouped by the inline comments. Nothing is validated. Unset strings stay null, numbers
 * stay zero and booleans stay false.
 */
package acti.data.struct;

public class NotificationMessage{
	public long   eventTime;
	public String channelLink;
	public String channel;
	public String channelType;
	public String channelName;
	public String description;
	public String title;
	public int notificationID;
	public boolean isRead;
	public String notifyDBIndex;
	public String latitude;
	public String longitude;
	public String ItemID;
	public String ItemName;
	public String ItemLink;
	public byte[] snapshot;
	
	//site info
	public String siteID;
	public String siteName;
	public String siteIP;
	public String sitePort;
	public String siteAccount;
	public String sitePassword;
	public String siteServerType;
	
	public boolean msgIsFromServer;

	public byte reaction;
	//Event Assistant
	public String sourceArn;
	public String sourceId;
	public String stationId;
	public String sender;
	public String id;
	public String io;
	public String active;
	public String port;
	public String code;
	//His Log
	public String identifyInfo;
	//audio out
	public String sourceKey;
	public String sourceName;
	//Facescan
	public String confidence;
	//Play plate
	public String licensePlateNumber;
	//pos
	public String invoiceNumber;
	public String cashierID;
}
