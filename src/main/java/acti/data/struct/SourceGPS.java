/*
 * Event subtype carrying GPS position: longitude, latitude and hemisphere strings, state strings,
 * a code, and two marker flags.
 */
package acti.data.struct;

public class SourceGPS extends Event 
{
	public String srcType; 
	public String CurrentPostionState;
	public String PostionState;
	public Double Lonitude;
	public String EastOrWest;
	public Double Latitude;
	public String NorthOrSouth;
	public String code; 
	
	public boolean isTimeMarker;
	public boolean isCurrentPlaceMarker;
}
