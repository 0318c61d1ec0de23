/*
 * Holds one device's settings and capabilities as mutable state. It extends Element with ports,
 * stream mode, PTZ presets and tours, digital I/O, motion and IVS areas, permissions and pan/tilt
 * speeds. The constructor fills in defaults (empty name, uid and mobile UUID, empty motion and IVS
 * collections, Camera display mode, audio out on, RFID off, speed index 4) and builds a Filter
 * around the instance. Resolutions, presets, tours, output values and digital output states are
 * created lazily, so some getters return null before the first add. Setters store values as given,
 * with no parsing or range checks.
 */
package acti.data.struct;

import java.util.ArrayList;
import java.util.HashMap;

public class Device extends Element{
	private String CompanyName;
	
	private String mobileUUID;
	
	private ArrayList<Resolution> resolutions; 
	private String rtspPort;
	private String channel;
	/**
	 * Starts as an empty string rather than null, so getMediaType returns "" until it is set.
	 */
	private String mediaType = "";
	private String controlPort;
	private String videoPort;
	/**
	 * Starts empty because setUnitType appends to it instead of replacing it.
	 */
	private String unitType = "";
	private StreamMode streamMode;
	/**
	 * Together with output, this sizes the digital output state array the first time
	 * getDigitalOutputState runs.
	 */
	private int input;
	private int output;
	private int motions;
	private String defaultLive;
	private String enlargedLive;
	
	/**
	 * Stream layouts held in streamMode, which stays null until setStreamMode is called.
	 */
	public enum StreamMode{SINGLE , DUAL , QUAD , _6VGA , _4VGA , TRIPLE , FIVE}
	private boolean isNB;
	
	private String angle;
	private String direction;
	private String video;
	private String x;
	private String y;
	private String centerCoordinate;
	private String sequence;
	private ArrayList<Preset> PTZPresets;
	
	/**
	 * Allocated lazily by getDigitalOutputState, or replaced wholesale by setDigitalOutputState.
	 */
	private boolean[] digitalOutputState;
	/**
	 * Each inner list holds one motion area's points. The list is created empty in the
	 * constructor, so addMotion works at once.
	 */
	private ArrayList<ArrayList<Point>> motionList;
	private HashMap<String, ArrayList<Point>> IVSList;
	/**
	 * Null until setDIOConfig is called; the getter hands back the stored map itself.
	 */
	private HashMap<String, ArrayList<Byte>> DIOConfig;
	/**
	 * Stays null until setMotionEnableList is called. getMotionEnable copes with that, but
	 * setMotionEnable does not.
	 */
	private HashMap<String, Boolean> motionEnableList;
	
	/**
	 * Once any tour has been added, index 0 holds a Stop entry; see addPresetTour.
	 */
	private ArrayList<Tour> PresetTours;
	private boolean isOldDevice;
	private boolean isDeviceReady;
	
	private DevicePermission devicePermission;

	private boolean isPTZEnable;
	private boolean isRecord;
	private boolean supportAudioOut;
	private boolean supportRFID;
	private int presetTourPosition;
	
	private HashMap<Integer, String> ONFIVToken;
	
	private int DIOType;
	
	private ArrayList<Profile> profiles;
	
	//####Pan and Tilt Speed###///
	private int defaultSpeedIndex;
	/**
	 * Pan and tilt speeds and ranges are plain strings, and nothing checks that a default lies
	 * between its min and max.
	 */
	private String defaultPanSpeed;
	private String defaultTiltSpeed;
	private String panSpeedRange_Min;
	private String panSpeedRange_Max;
	private String tiltSpeedRange_Max;
	private String tiltSpeedRange_Min;

	
	/**
	 * A tour entry. addPresetTour inserts one with id "0" and Name "Stop" ahead of the others.
	 */
	public static class Tour{
		public String id;
		public String Name;
	}
	
	public static class Profile{
		public String Token;
		public String Name;
	}
	
//######Preset Tour
	
	public void addPresetTour(Tour tour){
		// The first call creates the list and seeds it with the Stop tour. After adding tours A
		// and B, the list reads Stop, A, B, so each tour sits one index past its zero-based add
		// order.
		if(PresetTours == null){
			PresetTours	= new ArrayList<Tour>();
			Tour stopTour = new Tour();
			stopTour.id = "0";
			stopTour.Name = "Stop";
			PresetTours.add(stopTour);
		}
		
		PresetTours.add(tour);
	}
	
	/**
	 * Returns null until addPresetTour has run once.
	 */
	public ArrayList<Tour> getPresetTours(){
		return PresetTours;
	}
	
	public Device(){
		name 					= "";
		uid 					= "";
		mobileUUID				= "";
		motionList 				= new ArrayList<ArrayList<Point>>();
		IVSList 				= new HashMap<String, ArrayList<Point>>();
		isOldDevice 			= false;
		isDeviceReady 			= false;
		structType				= StructType.Device;
		this.filter				= new Filter(Device.this);
		this.presetTourPosition = 0;
		
		this.DefaultDisplayMode = DisplayMode.Camera;
		
		supportAudioOut			= true; 
		supportRFID				= false;
		
		this.defaultSpeedIndex = 4;
	}
	
	//######NB
	public boolean isNB(){
		return this.isNB;
	}
	public void setNB(boolean isNB){
		
	}
	
	//######################
	//    Resolution
	//######################
	
	public void addResolution(String width, String height){
		// Resolutions are appended in call order, and getWidth and getHeigth read them back by
		// that same zero-based index.
		if(resolutions == null)
			resolutions	= new ArrayList<Resolution>();
		
		Resolution resolution = new Resolution();
		resolution.setWidth(width);
		resolution.setHeight(height);
		
		resolutions.add(resolution);
	}
	
	/**
	 * Throws NullPointerException if addResolution never ran, and IndexOutOfBoundsException for an
	 * index past the last one added.
	 */
	public String getWidth(int index){
		return resolutions.get(index).getWidth();
	}
	
	public String getHeigth(int index){
		return resolutions.get(index).getHeight();
	}
	
	private class Resolution{
		private String width;
		private String height;
		
		public void setWidth(String width){
			this.width 	= width;
		}
		
		public String getWidth(){
			return width;
		}
		
		public void setHeight(String height){
			this.height = height;
		}
		
		public String getHeight(){
			return height;
		}
	}
	
	/**
	 * A two-slot array made on first set. Slot 0 holds the off value and slot 1 the on value, as
	 * getOutputValue reads them.
	 */
	private String[] outputValue;
	
	/**
	 * The index must be 0 or 1; anything else throws ArrayIndexOutOfBoundsException.
	 */
	public void setOutputValue(int index , String value){
		if(outputValue == null)
			outputValue = new String[2];
		outputValue[index] = value;
	}
	
	/**
	 * Falls back to "1" for on and "0" for off only while no value has ever been set. After
	 * setOutputValue has run, an unset slot gives null: set only slot 0, then ask for on, and the
	 * result is null.
	 */
	public String getOutputValue(boolean on){
		if(on){
			if(outputValue == null)
				return "1";
			return outputValue[1];
		}else{
			if(outputValue == null)
				return "0";
			return outputValue[0];
		}
	}

	
	public boolean[] getDigitalOutputState(){
		if(digitalOutputState == null){
			// Sized output + input + 1 on the first call, so 2 outputs and 1 input give 4 entries,
			// all false. Later setOutput or setInput calls do not resize an array that already
			// exists.
			digitalOutputState= new boolean[this.output + this.input + 1];
		}
		
		return digitalOutputState;
	}
	
	/**
	 * Replaces the array outright, so its length is whatever the caller passes.
	 */
	public void setDigitalOutputState(boolean[] states){
		digitalOutputState = states;
	}
	
	public void setOutput(int output)
	{
		this.output = output;
	}
	
	public int getOutput(){
		return output;
	}
	
	public void setMotions(int motions){
		this.motions = motions;
	}
	
	public int getMotions(){
		return motions;
	}
	
//#######################################
//    PTZ Preset
//#######################################
	public void addPTZPreset(Preset preset){
		if(PTZPresets == null){
			PTZPresets = new ArrayList<Preset>();
		}
		
		PTZPresets.add(preset);
	}
	
	/**
	 * The index must lie between 0 and the current size inclusive, or add throws
	 * IndexOutOfBoundsException.
	 */
	public void addPTZPreset(Preset preset , int index){
		if(PTZPresets == null){
			PTZPresets = new ArrayList<Preset>();
		}
		
		PTZPresets.add(index , preset);
	}
	
	public ArrayList<Preset> getPTZPresets(){
		return PTZPresets;
	}
	
	/**
	 * Throws NullPointerException when no preset has been added yet; check getPTZPresetsSize
	 * first.
	 */
	public String getPTZPresetName(int index){
		return PTZPresets.get(index).Name;
	}
	
	/**
	 * Returns 0 instead of failing when the preset list was never created.
	 */
	public int getPTZPresetsSize(){
		if(PTZPresets != null)
			return PTZPresets.size();
		else
			return 0;
	}
//#######################################
//    Device Permission
//#######################################
	public void setDevicePermission(DevicePermission devicePermission){
		this.devicePermission = devicePermission;
	}
	
	public DevicePermission getDevicePermission(){
		return devicePermission;
	}
//#######################################
//    Camera Capability
//#######################################
	public void setPTZEnable(boolean isEnable){
		this.isPTZEnable = isEnable;
	}
	
	public boolean isPTZEnable(){
		return isPTZEnable;
	}
	
	public void setRecord(boolean isRecord){
		this.isRecord = isRecord;
	}
	
	public boolean isRecord(){
		return this.isRecord;
	}
	
	public void setSupportAudioOut(boolean supportAudioOut){
		this.supportAudioOut = supportAudioOut;
	}
	
	public boolean getSupportAudioOut(){
		return supportAudioOut;
	}
	
	public void setPresetTourPosition(int position){
		this.presetTourPosition=position;
	}
	
	public int getPresetTourPosition(){
		return this.presetTourPosition;
	}
//######################
//    Digital Input
//######################
	public void setInput(int input){
		this.input = input;
	}
	
	public int getInput(){
		return this.input;
	}
//######################
//    Motion Area setting
//######################
	public void setMotionList(ArrayList<ArrayList<Point>> motionList){
		this.motionList = motionList;
	}
	
	public ArrayList<ArrayList<Point>> getMotionList(){
		return motionList;
	}
	
	/**
	 * Appends one area to whatever list setMotionList last stored; after setMotionList(null), this
	 * call and the size getter throw.
	 */
	public void addMotion(ArrayList<Point> motion){
		motionList.add(motion);
	}
	
	public ArrayList<Point> getMotion(int index){
		return motionList.get(index);
	}
	
	public int getMotionListSize(){
		return motionList.size();
	}
//######################
//    IVS
//######################
	public void setIVSList(HashMap<String, ArrayList<Point>> IVSList){
		this.IVSList = IVSList;
	}
	
	public HashMap<String, ArrayList<Point>> getIVSList(){
		return this.IVSList;
	}
	
	/**
	 * Returns null for an id that has no entry.
	 */
	public ArrayList<Point> getIVS(String index){
		return IVSList.get(index);
	}
	
	/**
	 * Counts IVS entries, not points.
	 */
	public int getIVSListSize(){
		return IVSList.size();
	}
	
	
//######################
//    Port
//######################
	public void setVideoPort(String port){
		this.videoPort = port;
	}
	
	public String getVideoPort(){
		return this.videoPort;
	}
	
	public void setControlPort(String port){
		this.controlPort = port;
	}
	
	public String getControlPort(){
		return this.controlPort;
	}
	
	public void setRTSPPort(String port){
		this.rtspPort = port;
	}
	
	public String getRTSPPort(){
		return rtspPort;
	}
//######################
//    Stream Mode and Display Mode
//######################	
	public void setStreamMode(StreamMode streamMode){
		this.streamMode = streamMode;
	}
	
	public StreamMode getStreamMode(){
		return streamMode;
	}
	
	public void setDefaultLive(String defaultLive){
		this.defaultLive = defaultLive;
	}
	
	public String getDefaultLive(){
		return this.defaultLive;
	}
	
	public void setEnlargedLive(String enlargedLive){
		this.enlargedLive = enlargedLive;
	}
	
	public String getEnlargedLive(){
		return this.enlargedLive;
	}
//######################
//    Rotation Setting
//######################
	public void setAngle(String angle){
		this.angle = angle;
	}
	
	public String getAngle(){
		return this.angle;
	}
	
	public void setDirection(String direction){
		this.direction = direction;
	}
	
	public String getDirection()
	{
		return direction;
	}
//######################
//    Video Setting
//######################
	public void setVideo(String video)
	{
		this.video = video;
	}
	
	public String getVideo(){
		return video;
	}
//######################
//    Coordinates on the map
//######################
	public void setX(String value)
	{
		this.x = value;
	}
	
	public String getX()
	{
		return this.x;
	}
	
	public void setY(String value){
		this.y = value;
	}
	
	public String getY()
	{
		return y;
	}
//######################
//    The coordinates of the center
//######################
	public void setCenterCoordinate(String coordinate){
		this.centerCoordinate = coordinate;
	}
	
	public String getCenterCoordinate()
	{
		return this.centerCoordinate;
	}
//######################
//    Sequence
//######################
	public void setSequence(String sequence)
	{
		this.sequence = sequence;
	}
	
	public String getSequence()
	{
		return this.sequence;
	}
//######################
//   DIO
//######################
	public HashMap<String, ArrayList<Byte>> getDIOConfig(){
		return DIOConfig;
	}
	
	public void setProfiles(ArrayList<Profile> profiles){
		this.profiles  = profiles;
	}
	
	public ArrayList<Profile> getProfiles(){
		return profiles;
	}
	
	public void setDIOConfig(HashMap<String, ArrayList<Byte>> DIOConfig){
		this.DIOConfig = DIOConfig;
	}
	
	public void setDIOType(int type){
		this.DIOType = type;
	}
	
	public int getDIOType(){
		return this.DIOType;
	}
//######################
//    Setting Flag
//######################
	public boolean isOldDevice(){
		// Both flags start false in the constructor and change only through their setters.
		return isOldDevice;
	}
	
	public void setOldDevice(boolean isOldDevice){
		this.isOldDevice = isOldDevice;
	}
	
	public boolean isDeviceReady(){
		return this.isDeviceReady;
	}
	
	public void setDeviceReady(boolean ready){
		this.isDeviceReady = ready;
	}
//#########################
//    Moblie UUID
//#########################
	public String getMoblieUUID(){
		return this.mobileUUID;
	}
	
	public void setMoblieUUID(String mobileUUID){
		// A null argument is ignored, so the UUID keeps its previous value, which starts as the
		// empty string.
		if(mobileUUID != null)
			this.mobileUUID = mobileUUID;
	}
//#########################
//    Unit Type
//#########################
	public void setUnitType(String unitType){
		// Appends to the current value instead of replacing it: starting from "", calls with "A"
		// and then "B" leave "AB".
		this.unitType += unitType;
	}
	
	public String getUnitType(){
		return this.unitType;
	}
//#########################
//    Media Type
//#########################
	public void setMediaType(String mediaType){
		this.mediaType = mediaType;
	}
	
	public String getMediaType(){
		return this.mediaType;
	}
	
//#########################
//    Channel
//#########################
	public void setChannel(String channel){
		this.channel = channel;
	}
	
	public String getChannel(){
		return this.channel;
	}
	
//#########################
// Company
//#########################	
	public void setCompanyName(String companyName){
		this.CompanyName = companyName;
	}
	
	public String getCompanyName()
	{
		return this.CompanyName;
	}
	
//##########################
// ONVIF Token
//##########################
	public void setONFIVToken(HashMap<Integer, String> token){
		this.ONFIVToken = token;
	}
	
	public HashMap<Integer, String> getONFIVToken(){
		return ONFIVToken;
	}
	
//#########################
// Motion Enable
//#########################
	public boolean getMotionEnable(String id){
		// Returns false both when no map has been set and when the id has no entry; otherwise it
		// unboxes the stored Boolean.
		if(motionEnableList != null && motionEnableList.get(id) != null)
			return motionEnableList.get(id);
		else
			return false;
	}
	
	public void setMotionEnableList(HashMap<String, Boolean> list){
		this.motionEnableList = list;
	}
	
	/**
	 * Needs setMotionEnableList to have been called first; with no map set, this throws
	 * NullPointerException.
	 */
	public void setMotionEnable(String id , boolean isEnable){
		this.motionEnableList.put(id, isEnable);
	}
	
//#########################
// RFID
//#########################
	public void setSupportRFID(boolean isSupport){
		this.supportRFID = isSupport;
	}
	
	public boolean getSupportRFID(){
		return supportRFID;
	}
//#########################
// Pan and Tilt Range and Speed
//#########################
	public void setPanSpeedRange_Max(String panSpeed){
		this.panSpeedRange_Max=panSpeed;
	}
	public String getPanSpeedRange_Max(){
		return this.panSpeedRange_Max;
	}
	public void setPanSpeedRange_Min(String panSpeed){
		this.panSpeedRange_Min=panSpeed;
	}
	public String getPanSpeedRange_Min(){
		return this.panSpeedRange_Min;
	}
	
	public void setTiltSpeedRange_Max(String tiltSpeed){
		this.tiltSpeedRange_Max=tiltSpeed;
	}
	public String getTiltSpeedRange_Max(){
		return this.tiltSpeedRange_Max;
	}
	public void setTiltSpeedRange_Min(String tiltSpeed){
		this.tiltSpeedRange_Min=tiltSpeed;
	}
	public String getTiltSpeedRange_Min(){
		return this.tiltSpeedRange_Min;
	}
	
	public void setDefaultPanSpeed(String panSpeed){
		this.defaultPanSpeed=panSpeed;
	}
	public String getDefaultPanSpeed(){
		return this.defaultPanSpeed;
	}
	
	public void setDefaultTiltSpeed(String tiltSpeed){
		this.defaultTiltSpeed=tiltSpeed;
	}
	public String getDefaultTiltSpeed(){
		return this.defaultTiltSpeed;
	}
	/**
	 * The constructor sets 4; this setter applies no bounds.
	 */
	public void setDefaultSpeedIndex(int index){
		this.defaultSpeedIndex=index;
	}
	public int getDefaultSpeedIndex(){
		return this.defaultSpeedIndex;
	}
}
