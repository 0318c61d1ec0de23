/*
 * Callback that receives a list of Event objects from an access source.
 */
package acti.tool.listener;

import acti.data.struct.Event;

import java.util.ArrayList;

public interface AccessListener {
    void onAccessListenerEventReceived(ArrayList<Event> EventLists);
}
