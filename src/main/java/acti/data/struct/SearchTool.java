/*
 * Search state: XML handlers, a near time, collected events starting as an empty list, a server
 * count and a running flag.
 */
package acti.data.struct;

import acti.xml.action.XmlHandler;

import java.util.ArrayList;

public class SearchTool 
{
	public XmlHandler[] xmlHandler;
	public long nearTime;
	public ArrayList<Event> data = new ArrayList<Event>();
	public long serverCount = 0;
	public boolean isRunning = false;
}
