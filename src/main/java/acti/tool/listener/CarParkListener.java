/*
 * Callback that receives a list of Event objects for car parks.
 */
package acti.tool.listener;

import acti.data.struct.Event;

import java.util.ArrayList;

public interface CarParkListener {
	void onCarParkEventReceived(ArrayList<Event> eventLists);
}
