/*
 * Holds one lazily created shared instance and a table of negative int codes in two groups. The
 * first group runs from -96 down to -128 and names a notification request for each event kind. The
 * second group runs from -145 down to -175 and names a status query for each kind. All codes are
 * static, so they are read through the class, not the instance.
 */
package com.zendeza.data;

public class IVSEventTable {
	
	/**
	 * Public and non-final, so any caller can replace it or set it back to null; getInstance then
	 * builds a fresh object on its next call.
	 */
	public static IVSEventTable instance = null;
	
	public static IVSEventTable getInstance() {
		// The object is created only on the first call that finds the field null; every later call
		// returns that same object.
		if( instance == null ){
			instance = new IVSEventTable();
		}

		return instance;
	}
	
	//Request Notification
	public static int REQ_RFID_DETECTION_NOTIFICATIONS		= -96;
	/**
	 * Each request code is one lower than the one above it, starting from -96 for RFID.
	 */
	public static int REQ_FIRE_DETECTION_NOTIFICATIONS		= -97;
	public static int REQ_FACE_COUNTING_NOTIFICATIONS		= -98;
	public static int REQ_TRACKING_NOTIFICATIONS			= -99;
	public static int REQ_SHOCK_NOTIFICATIONS				= -100;
	public static int REQ_SMOKE_NOTIFICATIONS				= -101;
	public static int REQ_CAR_COUNTING_NOTIFICATIONS		= -102;
	public static int REQ_PEOPLE_COUNTING_NOTIFICATIONS		= -103;
	public static int REQ_OBJECT_COUNTING_NOTIFICATIONS		= -104;
	public static int REQ_FACE_RECOGNITION_NOTIFICATIONS	= -105;
	public static int REQ_LONG_QUEUE_NOTIFICATIONS			= -106;
	public static int REQ_CROWD_DETECTION_NOTIFICATIONS		= -107;
	public static int REQ_CAR_INCORRECT_DIRECTION_NOTIFICATIONS = -108;
	public static int REQ_CAR_SPEED_NOTIFICATIONS			= -109;
	public static int REQ_CAR_DETECTION_NOTIFICATIONS		= -110;
	public static int REQ_ALPR_NOTIFICATIONS				= -111;
	public static int REQ_LPR_DETECT_NOTIFICATIONS			= -112;
	public static int REQ_TAMPERING_NOTIFICATIONS			= -113;
	public static int REQ_SUSPECT_OBJ_NOTIFICATIONS			= -114;
	public static int REQ_UNATTEND_OBJ_NOTIFICATIONS		= -115;
	public static int REQ_MISSING_OBJ_NOTIFICATIONS			= -116;
	public static int REQ_ENTER_AREA_LEAVING_NOTIFICATIONS	= -117;
	public static int REQ_ENTER_AREA_ENTERING_NOTIFICATIONS	= -118;
	public static int REQ_ENTER_AREA_LOITER_NOTIFICATIONS	= -119;
	public static int REQ_ENTER_AREA_NOTIFICATIONS			= -120;
	public static int REQ_LINE_CROSS_NOTIFICATIONS			= -121;
	public static int REQ_FACE_DETECT_NOTIFICATIONS			= -122;
	public static int REQ_OBJ_DETECT_NOTIFICATIONS			= -123;
	public static int REQ_AUDIO_IN_NOTIFICATIONS			= -124;
	public static int REQ_VLOSS_NOTIFICATIONS				= -125;
	public static int REQ_MD_NOTIFICATIONS					= -126;
	public static int REQ_DI_NOTIFICATIONS					= -127;
	/**
	 * At -128 this is the lowest request code; it is the one entry that covers every kind at once.
	 */
	public static int REQ_ALL_NOTIFICATIONS					= -128;
	
	//Query Status
	public static int QUERY_FIRE_DETECTION_STATUS			= -145;
	/**
	 * Query codes follow the request order with RFID and ALL left out, so each kind's query code
	 * is its request code minus 48. For example, fire is -97 - 48 = -145, and DI is -127 - 48 =
	 * -175. Codes -129 to -144 are not assigned here.
	 */
	public static int QUERY_FACE_COUNTING_STATUS			= -146;
	public static int QUERY_TRACKING_STATUS					= -147;
	public static int QUERY_SHOCK_STATUS					= -148;
	public static int QUERY_SMOKE_STATUS					= -149;
	public static int QUERY_CAR_COUNTING_STATUS				= -150;
	public static int QUERY_PEOPLE_COUNTING_STATUS			= -151;
	public static int QUERY_OBJECT_COUNTING_STATUS			= -152;
	public static int QUERY_FACE_RECOGNITION_STATUS			= -153;
	public static int QUERY_LONG_QUEUE_STATUS				= -154;
	public static int QUERY_CROWD_DETECTION_STATUS			= -155;
	public static int QUERY_CAR_INCORRECT_DIRECTION_STATUS	= -156;
	public static int QUERY_CAR_SPEED_STATUS				= -157;
	public static int QUERY_CAR_DETECTION_STATUS			= -158;
	public static int QUERY_ALPR_STATUS						= -159;
	public static int QUERY_LPR_DETECT_STATUS				= -160;
	public static int QUERY_TAMPERING_STATUS				= -161;
	public static int QUERY_SUSPECT_OBJ_STATUS				= -162;
	public static int QUERY_UNATTEND_OBJ_STATUS				= -163;
	public static int QUERY_MISSING_OBJ_STATUS				= -164;
	public static int QUERY_ENTER_AREA_LEAVING_STATUS		= -165;
	public static int QUERY_ENTER_AREA_ENTERING_STATUS		= -166;
	public static int QUERY_ENTER_AREA_LOITER_STATUS		= -167;
	public static int QUERY_ENTER_AREA_STATUS				= -168;
	public static int QUERY_LINE_CROSS_STATUS				= -169;
	public static int QUERY_FACE_DETECT_STATUS				= -170;
	public static int QUERY_OBJ_DETECT_STATUS				= -171;
	public static int QUERY_AUDIO_IN_STATUS					= -172;
	public static int QUERY_VLOSS_STATUS					= -173;
	public static int QUERY_MD_STATUS						= -174;
	public static int QUERY_DI_STATUS						= -175;
}
