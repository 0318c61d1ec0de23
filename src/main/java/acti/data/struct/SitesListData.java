/*
 * Bean holding one site's login host, port, account and password, authorization and topic data,
 * coordinates, user ids and flags. Push registration starts at 0 and GPS mode at Auto; the other
 * fields start at Java defaults.
 */
package acti.data.struct;

import com.zendeza.data.Bean;

import java.util.HashMap;

public class SitesListData extends Bean 
{
	public byte isPushVideoRegistration = 0;
		public byte protocol;
		public String LoginHost,LoginPort,LoginAccount,LoginPassword;
		
		public String SITE_ID,Authorization;
		public String uri;
		public boolean bHasSNS;
		public String SubscriptionArn;
		public HashMap<String, String> topicList;
		public String TimeoutValue;
	
		public double latitude;
		public double longitude;
		
		public boolean isReceived;
		public String userID;
		public HashMap<String, String> userGroupID;
		
		public boolean isOldPushVideoServer;
		
		public GPSAttribute.GPSMode gpsMode = GPSAttribute.GPSMode.Auto;
		
		
		public String isLocal;
		public String name;
		public String type_id;
}
