/*
 * A Recording, MD or DI event on a stream between start and end times.
 */
package acti.data.struct;

public class TrackEvent 
{
	public enum EventType
	{
		Recording, MD, DI;
	}
	
	public EventType eventType;
	public String stream;
	public long startTime, endTime;

}
