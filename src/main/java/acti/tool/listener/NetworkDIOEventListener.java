/*
 * Callback that receives a list of NetworkDIOEvent items.
 */
package acti.tool.listener;

import acti.data.struct.NetworkDIOEvent;

import java.util.ArrayList;

public interface NetworkDIOEventListener {
    void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> DIOEventLists);
}
