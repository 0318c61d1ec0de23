/*
 * Callback that receives a list of MobileMessageEvent items.
 */
package acti.tool.listener;

import acti.data.struct.MobileMessageEvent;

import java.util.ArrayList;

public interface MobileListener {
	void onMobileListenerEventReceived(ArrayList<MobileMessageEvent> eventLists);
}
