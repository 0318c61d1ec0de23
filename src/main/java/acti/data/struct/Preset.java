/*
 * Holds latitude, longitude, zoom, token and name as strings, plus an int id.
 */
package acti.data.struct;

public class Preset 
{
	public String Latitude;
	public String Longitude;
	public String Zoom;
	public String Token;
	public String Name;
	public int id;
}
