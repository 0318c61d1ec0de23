/*
 * Element describing a POS station: its linked devices, font style, mode string, display mode,
 * permissions and station id.
 */
package acti.data.struct;

import java.util.ArrayList;

public class POS extends Element{

    protected ArrayList<LinkedDevice> LinkedDevices;
    protected FontStyle fontStyle;
    protected String mode;
    protected DisplayMode displaymode;
    protected POSPermission POSPermission;
    protected String StationID;
    
    /**
     * Starts with an empty uid, an empty linked-device list and display mode Event, which is also
     * recorded as DefaultDisplayMode. The Filter is built here, before any setter has filled the
     * other fields.
     */
    public POS(){
    	uid = "";
    	LinkedDevices = new ArrayList<LinkedDevice>();
    	this.structType = StructType.POS;
    	this.filter = new Filter(this);
    	this.displaymode = DisplayMode.Event;
    	this.DefaultDisplayMode = displaymode; 
    }
   

	/**
	 * Stores the caller's list itself. A null argument is accepted and replaces the empty default.
	 */
	public void setLinkedDevices(ArrayList<LinkedDevice> LinkedDevices){
		this.LinkedDevices = LinkedDevices;
	}
	
    public ArrayList<LinkedDevice> getLinkedDevices(){
    	return LinkedDevices;
    }
    
    public void setFontStyle(FontStyle fontStyle){
    	this.fontStyle = fontStyle;
    }
    public FontStyle getFontStyle(){
    	return fontStyle;
    }
    
    public DisplayMode getDisplayMode(){
    	return displaymode;
    }
    
    /**
     * Changes only displaymode. DefaultDisplayMode keeps the value set in the constructor.
     */
    public void setDisplayMode(DisplayMode mode){
    	displaymode = mode;
    }
	
    public void setMode(String mode){
    	this.mode = mode;
    }
    
    public String getMode(){
    	return mode;
    }
    public void setStationId(String stationID){
    	this.StationID = stationID;
    }

    public String getStationID(){
    	return this.StationID;
    }
    
    public void setPOSPermission(POSPermission POSPermission){
    	this.POSPermission = POSPermission;
    }
    
    public POSPermission getPOSPermission(){
    	return POSPermission;
    }
   
}
