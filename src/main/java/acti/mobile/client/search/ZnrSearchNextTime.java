/*
 * Finds jump times in a list of TrackEvent intervals by looking for a strictly positive gap
 * between neighbouring events. getNextTime scans forward and getPreviousTime scans backward. Both
 * return 0 for a null or empty list, or when no gap is found.
 */
package acti.mobile.client.search;

import acti.data.struct.TrackEvent;

import java.util.ArrayList;

public class ZnrSearchNextTime 
{
	public long getNextTime(ArrayList<TrackEvent> eventList, int curSelIndex) 
	{
		if (eventList != null)
		{
			if (eventList.size() > 1)
			{

				// An index of 0 returns the first start, and any other index searches for a gap.
				if (curSelIndex == 0)
				{
					return eventList.get(0).startTime;	
				} 

				for (int eventIndex=0; (eventIndex < eventList.size() - 1); eventIndex++)
				{
					TrackEvent curEvent = eventList.get(eventIndex);
					TrackEvent nextEvent;
					
					if (eventIndex + 1 < eventList.size())
					{
						nextEvent = eventList.get(eventIndex + 1);
					}
					else // no compare event for the current event
					{
						continue;
					}
					
					// Events that touch are treated as continuous. For example,
					// [0-10],[10-20],[25-30] gives 25.
					if (nextEvent.startTime - curEvent.endTime > 0) // gap between the two events
					{
						return nextEvent.startTime;
					}
				}
			}
			else if (eventList.size() == 1)
			{
				// A single event with a nonzero index falls through to 0.
				if (curSelIndex == 0)
				{
					return eventList.get(0).startTime;	
				} 
			}
		}
		return 0;
	}
	
	public long getPreviousTime(ArrayList<TrackEvent> eventList, int curSelIndex) 
	{
		if (eventList != null)
		{
			if (eventList.size() > 1)
			{
				if (curSelIndex == 0)
				{
					return eventList.get(eventList.size() - 1).endTime;	
				} 

				for (int eventIndex=(eventList.size() - 1); (eventIndex > 0); eventIndex--)
				{
					TrackEvent nextEvent = eventList.get(eventIndex);
					TrackEvent curEvent;
					
					if ((eventIndex - 1) >= 0)
					{
						curEvent = eventList.get(eventIndex - 1);
					}
					else // no compare event for the current event
					{
						continue;
					}
					
					// For [0-10],[10-20],[25-30] this returns 20, the end just before the gap.
					if (nextEvent.startTime - curEvent.endTime > 0) // gap between the two events
					{
						return curEvent.endTime;
					}
				}
			}
			else if (eventList.size() == 1)
			{
				if (curSelIndex == 0)
				{
					return eventList.get(eventList.size() - 1).endTime;	
				} 
			}
		}
		return 0;		
	}
}
