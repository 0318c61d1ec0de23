/*
 * Plain mutable record of one event row: its table, time, row index, device and item.
 */
package acti.data.struct;

public class Event
{
	public int table;
	public String Time;
	public long TimeInUTC;
	public int rowIndex;
	public String deviceId;
	public String itemId;
}
