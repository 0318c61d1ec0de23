/*
 * Holds the numeric error codes used by the data layer and turns raw notification identifiers into
 * display text. A single, lazily created instance owns a string map from event keys to label
 * templates; most keys have the form type/topic. getNotificationInfo first handles a few
 * hard-coded status types. It then falls back to that map and fills the -port, -active and -IO
 * placeholders in the chosen template from its own arguments. The constructor is private, so
 * callers reach the table only through getInstance.
 */
package com.zendeza.data;

import java.util.HashMap;

/**
 * Every code below is a static int without final, so none is a compile-time constant. None can be
 * used as a case label in a switch, and code that reads one gets whatever value the field holds at
 * run time.
 */
public class CodeTable
{
	/**
	 * Builds the instance on the first call, which runs the private constructor and fills the
	 * event map. Later calls return the stored object as long as instance stays non-null, so the
	 * map is not rebuilt.
	 */
	static public CodeTable getInstance()
	{
		if (instance == null)
			instance = new CodeTable();
		return instance;	
	}
	//-----------------------------------------------
	// Error Code Table
	//-----------------------------------------------
	// Error module in 200
	// Login = 201
	// GetProductInfo = 202
	// GetSource = 203
	// GetRemoteView = 204
	// GetSystemConfiguration = 205
	// GetMapConfig = 206
	// RegisterToServer = 207
	// GetTopicList = 208
	// GetUserGroup = 209
	// GetUserList = 210
	// GetView = 211
	// GetMobileDevice = 212
	// GetMapPreset = 213
	// GetChannelDetail = 214
	// GetPTZPermission = 215
	// GetPresetInfo = 216
	// GetPatrols = 217
	// GetDeviceInfo = 218
	// GetDevicesInfo = 219

	public static int GET_USER_LOGIN 			= 201;
	/**
	 * The 200 module runs from 201 to 219 without gaps, one value per request in the order of the
	 * list above, whether or not the field name ends in _ERROR.
	 */
	public static int GET_PRODUCT_INFO_ERROR 	= 202;
	public static int GET_SOURCE_ERROR 			= 203;
	public static int GET_REMOTE_VIEW_ERROR 	= 204;
	public static int GET_SYSTEM_CONFIG_ERROR 	= 205;
	public static int GET_MAP_ERROR 			= 206;
	public static int REGISTER_TO_SERVER 		= 207;
	public static int GET_TOPIC_LIST 			= 208;
	public static int GET_USER_GROUP 			= 209;
	public static int GET_USER_LIST 			= 210;
	public static int GET_VIEW_ERROR 			= 211;
	public static int GET_MOBILE_DEVICE_ERROR 	= 212;
	public static int GET_MAP_PRESET_ERROR 		= 213;
	public static int GET_ZNRChannelDetail_ERROR = 214;
	public static int GET_ZnrGetPTZPermission_ERROR = 215;
	public static int GET_ZnrGetPreset_ERROR 	= 216;
	public static int GET_ZnrGetPatrols_ERROR	= 217;
	public static int GET_ZnrGetDeviceInfo_ERROR = 218;
	public static int GET_ZnrGetDeviceInfos_ERROR = 219;
	
	// Error module in 400
	public static int SYSTEM_INFO_ERROR 		= 401;
	/**
	 * The 400 module runs from 401 to 409 without gaps. ERROR, further down, holds 400 itself,
	 * just below this range.
	 */
	public static int OEM_SYSTEM_INFO_ERROR 	= 402;
	public static int DIO_PORT_CONFIG_ERROR 	= 403;
	public static int DI_PORT_BINDING_ERROR 	= 404;
	public static int MOTION_CONFIG_ERROR 		= 405;
	public static int PORT_ERROR 				= 406;
	public static int PLAYBACK_TEST 			= 407;

	public static int CLOUD_GET_PROJECT 		= 408;
	public static int PRESET_TOUR 				= 409;

	/**
	 * The database codes sit apart at 9001 and 9002, outside every other range in this table.
	 */
	public static int DB_READ_ERROR 			= 9001;
	public static int DB_WRITE_ERROR 			= 9002;

	// Error module in 3000
	public static int ENDPOINT_NO_APPLICATION_INFO 		= 3021;
	/**
	 * In the 3000 module the tens digit groups the subject: topic codes use 3001 to 3006, message
	 * codes 3011 to 3013 and endpoint codes 3021 to 3028. The last digit names the failure, and
	 * 3024 is not assigned.
	 */
	public static int ENDPOINT_NO_ENDPOINTARN 			= 3022;
	public static int ENDPOINT_TOPIC_NOT_REGISTERED 	= 3023;
	public static int ENDPOINT_SNS_CREATE_ENDPOINT_ERROR   = 3025;
	public static int ENDPOINT_SNS_DELETE_ENDPOINT_ERROR   = 3026;
	public static int ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR   = 3027;
	public static int ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR = 3028;

	public static int MESSAGE_NO_SOURCEARN	= 3011;
	public static int MESSAGE_NO_TOPICARN 	= 3012;
	public static int MESSAGE_NO_TARGETARN 	= 3013;

	public static int TOPIC_NO_SOURCEKEY = 3001;
	public static int TOPIC_NO_TOPICARN  = 3002;
	public static int TOPIC_SNS_CREATE_TOPIC_ERROR	= 3005;
	public static int TOPIC_SNS_DELETE_TOPIC_ERROR	= 3006;
	
	public static int ERROR = 400;
	/**
	 * These small values overlap with the ones below: the three connect-failure codes for
	 * subscribe, replace topic and unsubscribe all hold 3, the same as
	 * GET_ENDPOINT_CONNECT_FAILED. The number alone does not tell a receiver which operation
	 * failed.
	 */
	public static int GET_ENDPOINT_CONNECT_FAILED = 3;
	public static int GET_ENDPOINT_FAILED = 2;
	public static int GET_DEVICE_TOKEN_CONNECT_FAILED = 1;
	public static int GET_DEVICE_TOKEN_FAILED = 0;
	
	/**
	 * Takes the value 3 when the class is initialized. Because the fields are not final, a later
	 * assignment to GET_ENDPOINT_CONNECT_FAILED does not change this one.
	 */
	public static int SUBSCRIBE_CONNECT_FAILED = GET_ENDPOINT_CONNECT_FAILED;
	/**
	 * Plain failures use 100, 102 and 104, while every matching connect failure uses 3.
	 */
	public static int SUBSCRIBE_FAILED = 100;
	public static int REPLACE_TOPIC_CONNECT_FAILED = 3;
	public static int REPLACE_TOPIC_FAILED = 104;
	public static int UNSUBSCRIBE_CONNECT_FAILED = 3;
	public static int UNSUBSCRIBE_FAILED = 102;

	public static CodeTable instance;
	/**
	 * Keys are an event type alone or type/topic. Values are label templates that may contain the
	 * tokens -port, -active and -IO, which getNotificationInfo replaces. The map is private,
	 * filled only in the constructor and read only by getNotificationInfo.
	 */
	private HashMap<String, String> NotificationEventMap = new HashMap<String, String>();
	/**
	 * A key with no slash, such as DiskFull or PIR, matches the type alone in the first lookup. A
	 * key ending in a slash, such as Motion0/ or DI3/, matches in the second lookup when the topic
	 * is an empty string, since Motion0 plus a slash plus an empty topic gives Motion0/.
	 */
	private CodeTable()
	{
		//--------------------------------------------------------
		//	 	Event Table Initial
		//--------------------------------------------------------
		// VideoAnalytic
		NotificationEventMap.put("VideoAnalytic/41", "Face Detection -port");
		// Trace for type VideoAnalytic, topic 42 and port 3: the template Line Crossing -port
		// becomes Line Crossing 3. The -port token is replaced by the port text exactly as passed,
		// with no space added.
		NotificationEventMap.put("VideoAnalytic/42", "Line Crossing -port");
		NotificationEventMap.put("VideoAnalytic/43", "Forbidden Area -port");
		NotificationEventMap.put("VideoAnalytic/44", "Loitering -port");
		NotificationEventMap.put("VideoAnalytic/47", "Missing Object -port");
		NotificationEventMap.put("VideoAnalytic/48", "Unattended Object -port");
		NotificationEventMap.put("VideoAnalytic/50", "Tamper -port");
		NotificationEventMap.put("VideoAnalytic/55", "Incorrect Direction -port");
		// A template with both tokens takes both arguments. With port 1 and active on, Long Queue
		// -port -active becomes Long Queue 1 On.
		NotificationEventMap.put("VideoAnalytic/57", "Long Queue -port -active");
		NotificationEventMap.put("VideoAnalytic/52", "LPR -port");
		NotificationEventMap.put("VideoAnalytic/62", "Smoke Detection -port -active");
		NotificationEventMap.put("VideoAnalytic/63", "Shock -active");
		NotificationEventMap.put("VideoAnalytic/64", "Auto Tracking -active");

		// pc server add
		NotificationEventMap.put("VideoAnalytic/40", "Object Detection -port -active");
		NotificationEventMap.put("VideoAnalytic/45", "Enter Area -port");
		NotificationEventMap.put("VideoAnalytic/46", "Leaving Area -port");
		NotificationEventMap.put("VideoAnalytic/49", "Suspected Object -port -active");
		NotificationEventMap.put("VideoAnalytic/51", "LPR DETECT -active");
		NotificationEventMap.put("VideoAnalytic/53", "Car Detection -port -active");
		NotificationEventMap.put("VideoAnalytic/54", "Car Speed Estimaiton -port");
		NotificationEventMap.put("VideoAnalytic/56", "Crowd -port -active");
		NotificationEventMap.put("VideoAnalytic/58", "Face Recognition -port");
		NotificationEventMap.put("VideoAnalytic/59", "OBJECT COUNTING -active");
		NotificationEventMap.put("VideoAnalytic/60", "PEOPLE COUNTING -active");
		NotificationEventMap.put("VideoAnalytic/61", "CAR COUNTING -active");
		NotificationEventMap.put("VideoAnalytic/65", "FACE COUNTING -active");
		NotificationEventMap.put("VideoAnalytic/66", "Fire Detection -active");
		// Disk
		NotificationEventMap.put("DiskFull", "Disk Full");
		NotificationEventMap.put("DiskAvailable", "Disk Available");
		NotificationEventMap.put("NoDisk", "Disk Not Found");

		// System
		NotificationEventMap.put("System/100", "CPU Limit Exceeded");
		NotificationEventMap.put("System/101", "Disk Status -active");

		// GPS Notification
		NotificationEventMap.put("GPS/101", "$GPGGA");
		// None of these GPS values contains a placeholder, so port, active and io do not change
		// the text. They must still be non-null, because the replace calls run for every map
		// result.
		NotificationEventMap.put("GPS/102", "$GPRMC");
		NotificationEventMap.put("GPS/103", "$GPGSA");
		NotificationEventMap.put("GPS/104", "$GPGSV");
		NotificationEventMap.put("GPS/105", "Complex (GGA + RMC)");

		// PA System
		NotificationEventMap.put("ScheduleServiceStart", "Schedule Service Start");
		NotificationEventMap.put("ScheduleServiceStop", "Schedule Service Stop");
		NotificationEventMap.put("Notification", "Notification");

		// Camera
		NotificationEventMap.put("Motion0/", "Motion 0");
		NotificationEventMap.put("Motion1/", "Motion 1");
		NotificationEventMap.put("Motion2/", "Motion 2");
		NotificationEventMap.put("Motion3/", "Motion 3");
		NotificationEventMap.put("Motion4/", "Motion 4");
		NotificationEventMap.put("Motion5/", "Motion 5");
		NotificationEventMap.put("Motion6/", "Motion 6");
		NotificationEventMap.put("Motion7/", "Motion 7");
		NotificationEventMap.put("Motion8/", "Motion 8");
		NotificationEventMap.put("Motion9/", "Motion 9");
		NotificationEventMap.put("Motion10/", "Motion 10");
		NotificationEventMap.put("Motion11/", "Motion 11");
		NotificationEventMap.put("Motion12/", "Motion 12");
		NotificationEventMap.put("Motion13/", "Motion 13");
		NotificationEventMap.put("Motion14/", "Motion 14");
		NotificationEventMap.put("Motion15/", "Motion 15");
		NotificationEventMap.put("Motion16/", "Motion 16");
		NotificationEventMap.put("Motion17/", "Motion 17");
		NotificationEventMap.put("Motion18/", "Motion 18");
		NotificationEventMap.put("Motion19/", "Motion 19");
		NotificationEventMap.put("Motion20/", "Motion 20");
		NotificationEventMap.put("Motion21/", "Motion 21");
		NotificationEventMap.put("Motion22/", "Motion 22");
		NotificationEventMap.put("Motion23/", "Motion 23");
		NotificationEventMap.put("Motion24/", "Motion 24");
		NotificationEventMap.put("Motion25/", "Motion 25");
		NotificationEventMap.put("Motion26/", "Motion 26");
		NotificationEventMap.put("Motion27/", "Motion 27");
		NotificationEventMap.put("Motion28/", "Motion 28");
		NotificationEventMap.put("Motion29/", "Motion 29");
		NotificationEventMap.put("Motion30/", "Motion 30");
		NotificationEventMap.put("Motion31/", "Motion 31");
		NotificationEventMap.put("PIR", "PIR");
		// The DI entries carry only -active. With type DI3, an empty topic and active off, the key
		// is DI3/ and the result is DI 3 Off.
		NotificationEventMap.put("DI0/", "DI 0 -active");
		NotificationEventMap.put("DI1/", "DI 1 -active");
		NotificationEventMap.put("DI2/", "DI 2 -active");
		NotificationEventMap.put("DI3/", "DI 3 -active");
		NotificationEventMap.put("DI4/", "DI 4 -active");
		NotificationEventMap.put("DI5/", "DI 5 -active");
		NotificationEventMap.put("DI6/", "DI 6 -active");
		NotificationEventMap.put("DI7/", "DI 7 -active");
		NotificationEventMap.put("DI8/", "DI 8 -active");
		NotificationEventMap.put("DI9/", "DI 9 -active");
		NotificationEventMap.put("DI10/", "DI 10 -active");
		NotificationEventMap.put("DI11/", "DI 11 -active");
		NotificationEventMap.put("DI12/", "DI 12 -active");
		NotificationEventMap.put("DI13/", "DI 13 -active");
		NotificationEventMap.put("DI14/", "DI 14 -active");
		NotificationEventMap.put("DI15/", "DI 15 -active");
		NotificationEventMap.put("DI16/", "DI 16 -active");
		NotificationEventMap.put("DI17/", "DI 17 -active");
		NotificationEventMap.put("DI18/", "DI 18 -active");
		NotificationEventMap.put("DI19/", "DI 19 -active");
		NotificationEventMap.put("DI20/", "DI 20 -active");
		NotificationEventMap.put("DI21/", "DI 21 -active");
		NotificationEventMap.put("DI22/", "DI 22 -active");
		NotificationEventMap.put("DI23/", "DI 23 -active");
		NotificationEventMap.put("DI24/", "DI 24 -active");
		NotificationEventMap.put("DI25/", "DI 25 -active");
		NotificationEventMap.put("DI26/", "DI 26 -active");
		NotificationEventMap.put("DI27/", "DI 27 -active");
		NotificationEventMap.put("DI28/", "DI 28 -active");
		NotificationEventMap.put("DI29/", "DI 29 -active");
		NotificationEventMap.put("DI30/", "DI 30 -active");
		NotificationEventMap.put("DI31/", "DI 31 -active");
		NotificationEventMap.put("VideoLoss/", "Video Loss");
		NotificationEventMap.put("VideoRecovery/", "Video Recovery");
		NotificationEventMap.put("VideoLoss1/", "Video Loss 1");
		NotificationEventMap.put("VideoRecovery1/", "VideoRecovery1");

		NotificationEventMap.put("VideoLoss2/", "Video Loss 2");
		NotificationEventMap.put("VideoRecovery2/", "VideoRecovery2");

		NotificationEventMap.put("VideoLoss3/", "Video Loss 3");
		NotificationEventMap.put("VideoRecovery3/", "VideoRecovery3");

		NotificationEventMap.put("VideoLoss4/", "Video Loss 4");
		NotificationEventMap.put("VideoRecovery4/", "Video Recovery 4");

		NotificationEventMap.put("NetworkLoss/", "Network Loss");
		NotificationEventMap.put("NetworkRecovery/", "Network Recovery");

		NotificationEventMap.put("NETWORKDIO/2", "Start Up");
		NotificationEventMap.put("NETWORKDIO/3", "Stop");
		NotificationEventMap.put("NETWORKDIO/4", "Network Recovery");
		NotificationEventMap.put("NETWORKDIO/5", "Network Loss");

		// Both tokens here are filled in getNotificationInfo, port first and io second. The trace
		// is given at the replace calls there.
		NotificationEventMap.put("NETWORKDIO/101", "-IO -port ON");
		NotificationEventMap.put("NETWORKDIO/102", "-IO -port OFF");

		NotificationEventMap.put("DOOR/1002", "Start Up");
		NotificationEventMap.put("DOOR/1003", "Stop");
		NotificationEventMap.put("DOOR/1004", "Network Recovery");
		NotificationEventMap.put("DOOR/1005", "Network Loss");
		NotificationEventMap.put("DOOR/1101", "Access Allowed");
		NotificationEventMap.put("DOOR/1102", "Access Denied");
		NotificationEventMap.put("DOOR/1103", "Access Not Found");
		NotificationEventMap.put("DOOR/1104", "Access Unknown");
		NotificationEventMap.put("DOOR/2000", "Interface Status");

		// Access Ctrl
		NotificationEventMap.put("AccessControl/1002", "Start Up");
		NotificationEventMap.put("AccessControl/1003", "Stop");
		NotificationEventMap.put("AccessControl/1004", "Interface Network Recovery");
		NotificationEventMap.put("AccessControl/1005", "Interface Network Loss");
		// AccessControl/4 and AccessControl/1004 are separate entries with different labels,
		// because the topic is matched as exact text with no numeric range.
		NotificationEventMap.put("AccessControl/4", "Network Recovery");
		NotificationEventMap.put("AccessControl/5", "Network Loss");
		NotificationEventMap.put("AccessControl/1101", "Access Allowed");
		NotificationEventMap.put("AccessControl/1102", "Access Denied");
		NotificationEventMap.put("AccessControl/1103", "Access Not Found");
		NotificationEventMap.put("AccessControl/1104", "Access Unknown");
		NotificationEventMap.put("AccessControl/2000", "Interface Status");
		NotificationEventMap.put("AccessControl/1107", "Denied Time Zone");
		NotificationEventMap.put("AccessControl/1108", "Access Expiration");
		NotificationEventMap.put("AccessControl/1105", "Egress");
		NotificationEventMap.put("AccessControl/1106", "Duress");
		NotificationEventMap.put("AccessControl/1200", "Alarm");
		
		NotificationEventMap.put("AccessControl/1202", "Arm");
		NotificationEventMap.put("AccessControl/1203", "Disarm");

		NotificationEventMap.put("PARK/0", "Park");
		NotificationEventMap.put("PARK/1", "Park DVR STATUS");
		NotificationEventMap.put("PARK/2", "Park Time Calibration");
		NotificationEventMap.put("PARK/101", "IU Detection");
		NotificationEventMap.put("PARK/201", "Fire Engine");
		NotificationEventMap.put("PARK/300", "Intercom");
		NotificationEventMap.put("PARK/301", "Open Gate Manually");
		NotificationEventMap.put("PARK/302", "Open Gate Remotely");
		NotificationEventMap.put("PARK/400", "Stop");
		NotificationEventMap.put("PARK/500", "Tailgate");

		// POS
		NotificationEventMap.put("POS/1100", "Add");
		NotificationEventMap.put("POS/1101", "Remove");
		NotificationEventMap.put("POS/1102", "Quantity Changed");
		NotificationEventMap.put("POS/1103", "Price Changed");
		NotificationEventMap.put("POS/1104", "Discount");
		NotificationEventMap.put("POS/1105", "Payment");
		NotificationEventMap.put("POS/1106", "Discount");

		NotificationEventMap.put("POS/1107", "Invoice");
		NotificationEventMap.put("POS/1108", "Clock In");
		NotificationEventMap.put("POS/1109", "Clock Out");
		NotificationEventMap.put("POS/1111", "Completed Invoice");
		NotificationEventMap.put("POS/1112", "Void Invoice");
		NotificationEventMap.put("POS/1113", "New Invoice");
		NotificationEventMap.put("POS/1114", "Resume Invoice");
		NotificationEventMap.put("POS/1115", "Suspend Invoice");

		NotificationEventMap.put("POS/1201", "Drawer Opened");
		NotificationEventMap.put("POS/1202", "Drawer Opened");
		NotificationEventMap.put("POS/1251", "Cash Count");

		NotificationEventMap.put("POS/1301", "Total Discount");
		NotificationEventMap.put("POS/1302", "Total Discount");
		NotificationEventMap.put("POS/1303", "Auto Discount");
		NotificationEventMap.put("POS/1304", "Auto Discount");
		NotificationEventMap.put("POS/1305", "Auto Total Discount");
		NotificationEventMap.put("POS/1306", "Auto Total Discount");

		NotificationEventMap.put("POS/1312", "Cancel Promotion");
		NotificationEventMap.put("POS/1313", "Promotion");
		NotificationEventMap.put("POS/1314", "Promotion");
		NotificationEventMap.put("POS/1351", "Cash In");
		NotificationEventMap.put("POS/1352", "Cash Out");

		// Alarm
		NotificationEventMap.put("Alarm/2", "Alarm-port Start");
		// Alarm-port has no space before the token, so port 2 yields Alarm2 Start. Passing the
		// port with a leading space, as " 2", yields Alarm 2 Start.
		NotificationEventMap.put("Alarm/3", "Alarm-port Stop");
		NotificationEventMap.put("Alarm/4", "Alarm-port NetworkLoss");
		NotificationEventMap.put("Alarm/5", "Alarm-port NetworkRecovery");

		NotificationEventMap.put("Alarm/10", "Alarm-port 附屬設備 NETWOR LOSS 斷線");
		NotificationEventMap.put("Alarm/11", "Alarm-port 附屬設備 Not responding 無回應");
		NotificationEventMap.put("Alarm/12", "Alarm-port 附屬設備 RECOVERY 恢復");

		NotificationEventMap.put("Alarm/98", "Alarm-port Alarm Status Broadcast");

		NotificationEventMap.put("Alarm/99", "Alarm-port Disarm Status Broadcast");

		NotificationEventMap.put("Alarm/100", "Alarm-port 撤防");
		NotificationEventMap.put("Alarm/101", "Alarm-port 佈防");
		NotificationEventMap.put("Alarm/102", "Alarm-port 正常");
		NotificationEventMap.put("Alarm/103", "Alarm-port 警報");

		// Camera/1303 with port 5 and active on becomes DI5 On. The port is joined directly to DI,
		// because the template has no space before the token.
		NotificationEventMap.put("Camera/1301", "Motion-port -active");
		NotificationEventMap.put("Camera/1302", "PIR -active");
		NotificationEventMap.put("Camera/1303", "DI-port -active");
		NotificationEventMap.put("Camera/1304", "Video Loss-port");
		NotificationEventMap.put("Camera/1305", "Video Recovery-port");
		NotificationEventMap.put("Camera/1306", "Audio In -active");
		NotificationEventMap.put("Camera/1307", "Video Status -active");

		//Video Analytics
		NotificationEventMap.put("SmartSearch/21011", "Tripwire Detection -active");
		// The SmartSearch topics come in pairs ending in 1 and 0 that map to the same label, so
		// both topics of a pair produce the same text.
		NotificationEventMap.put("SmartSearch/21010", "Tripwire Detection -active");
		NotificationEventMap.put("SmartSearch/21021", "Enter Area Detection -active");
		NotificationEventMap.put("SmartSearch/21020", "Enter Area Detection -active");

		NotificationEventMap.put("SmartSearch/21031", "Missing Object Detection -active");
		NotificationEventMap.put("SmartSearch/21030", "Missing Object Detection -active");
		NotificationEventMap.put("SmartSearch/21041", "Unattended Object Detection -active");
		NotificationEventMap.put("SmartSearch/21040", "Unattended Object Detection -active");

		NotificationEventMap.put("SmartSearch/21051", "Tampering Detection -active");
		NotificationEventMap.put("SmartSearch/21050", "Tampering Detection -active");
		NotificationEventMap.put("SmartSearch/21061", "Incorrect Detection -active");
		NotificationEventMap.put("SmartSearch/21060", "Incorrect Detection -active");

		// Smoke detection uses the type SmokeDetection, not SmartSearch. A lookup of
		// SmartSearch/21071 therefore finds nothing and ends as Unknown.
		NotificationEventMap.put("SmokeDetection/21071", "Smoke Detection -active");
		NotificationEventMap.put("SmokeDetection/21070", "Smoke Detection -active");

		NotificationEventMap.put("SmartSearch/21081", "Loitering Detection -active");
		NotificationEventMap.put("SmartSearch/21080", "Loitering Detection -active");

		NotificationEventMap.put("SmartSearch/21091", "Crowd Detection -active");
		NotificationEventMap.put("SmartSearch/21090", "Crowd Detection -active");
		NotificationEventMap.put("SmartSearch/21101", "Face Detection -active");
		NotificationEventMap.put("SmartSearch/21100", "Face Detection -active");
		NotificationEventMap.put("SmartSearch/21110", "Shock Detection -active");
		NotificationEventMap.put("SmartSearch/21111", "Shock Detection -active");

		//Counting
		NotificationEventMap.put("Counting/22011", "People Counting");
		NotificationEventMap.put("Counting/22021", "Object Counting");

		//Queue Management
		NotificationEventMap.put("Car_Queue_Management/23011", "Car Queue");
		NotificationEventMap.put("QueueManagement/23021", "Queue Manager -active");
		NotificationEventMap.put("QueueManagement/23020", "Queue Manager -active");

		//LPR
		NotificationEventMap.put("LPR/24011", "LPR");

		//Cascade
		NotificationEventMap.put("Cascade/29011", "Multiple Event");
	}	
	/**
	 * Turns one notification into display text. NetworkStatus, AudioStatus or AudioIn, VideoStatus
	 * and PushVideo each choose between two fixed phrases. RFIDDetection maps three access
	 * results, and VideoAnalytic with topic 64 gets Auto Tracking Start or Stop. Every other type
	 * goes through the map and then placeholder substitution. type and active must be non-null on
	 * every path, and port and io must be non-null on the map path, or a NullPointerException is
	 * thrown. topic may be null.
	 */
	public String getNotificationInfo(String type, String topic, String port, String active, String io)
	{
		String strResult = "";
		if(type.equals("NetworkStatus"))
		{
			// Only on counts as on, in any letter case: ON gives Network Recovery. Off, an empty
			// string or any other text gives Network Loss.
			strResult = active.toLowerCase().equals("on")?"Network Recovery":"Network Loss";
		}
		else if(type.equals("AudioStatus") || type.equals("AudioIn"))
		{
			strResult = active.toLowerCase().equals("on")?"Sound Detected":"Sound Undetected";
		}
		else if(type.equals("VideoStatus"))
		{
			strResult = active.toLowerCase().equals("on")?"Video Recovery":"Video Loss";
		}
		else if(type.equals("PushVideo"))
		{
			strResult = active.toLowerCase().equals("on")?"Video Push Start":"Video Push Stop";
		}
		else if(type.equals("RFIDDetection"))
		{
			String evetActive = active.toLowerCase();
			// Unlike the other status branches, a value outside the three known ones, such as
			// expired, leaves the result null rather than a fallback text. Callers must handle a
			// null return.
			if (evetActive.equals("allowed"))
				strResult = "Access Allowed";
			else if (evetActive.equals("denied"))
				strResult = "Access Denied";
			else if (evetActive.equals("unknown"))
				strResult = "Access Unknown";
			else
				strResult = null;
		}
		else if(type.equals("VideoAnalytic") && topic!=null && topic.equals("64"))
		{
			// This branch runs before the map lookup, so topic 64 gets Start or Stop wording here
			// instead of a map template. The null check on topic before equals keeps a null topic
			// from throwing; a null topic simply falls through to the map branch.
			strResult = active.toLowerCase().equals("on")?"Auto Tracking Start":"Auto Tracking Stop";
		}
		else
		{
			// The type is tried alone first, so types such as DiskFull or PIR match without a
			// topic. The type/topic key is built only when this lookup misses.
			strResult = NotificationEventMap.get(type);
			if (strResult == null )
			{
				// A null topic becomes the text null inside the key, so the lookup misses and the
				// result becomes Unknown. An empty topic produces keys ending in a slash, such as
				// Motion0/.
				strResult = NotificationEventMap.get(type+"/"+topic);
				if (strResult == null)
					strResult = "Unknown";
			}
			// The three replacements run in this order, and each replaces every occurrence of its
			// token. Unknown contains no token and passes through unchanged. Trace: the template
			// -IO -port ON with port 2 and io Relay becomes -IO 2 ON, then Relay 2 ON.
			strResult = strResult.replace("-port", port);
			// Every lowercase o in active is upper-cased, not only the first letter. On becomes On
			// and off becomes Off, but a value such as door would become dOOr.
			strResult = strResult.replace("-active", active.replace("o", "O"));
			strResult = strResult.replace("-IO", io);
		}
		// A null result comes only from the RFIDDetection branch. A map miss returns Unknown.
		return strResult;
	}
}
