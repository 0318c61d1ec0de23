/*
 * Item subtype marked ItemType.Station with its own Filter, adding a station id string.
 */
package acti.data.struct;

public class Station extends Item
{
	private String StationID;
	
	public Station()
	{
		itemType = ItemType.Station;
		filter = new Filter(this);
	}
	
	public void setStationID(String StationID)
	{
		this.StationID = StationID;
	}
	
	public String getStationID()
	{
		return StationID;
	}

}
