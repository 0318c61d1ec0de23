/*
 * Event extended with GPS fields: a code, source type, coordinates with direction strings,
 * position states and marker flags.
 */
package acti.data.struct;

public class GPSSearchModification extends Event
{
	public String code;

	public String srcType;
	
	public Double Latitude;

	public String EastOrWest;
	
	public Double Lonitude;
	
	public String NorthOrSouth;
	
	public String PostionState;
	
	public String CurrentPostionState;
	
	public boolean isTimeMarker;
	
	public boolean isCurrentPlaceMarker;
	
}
