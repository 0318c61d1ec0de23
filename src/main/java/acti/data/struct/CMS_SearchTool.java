/*
 * Holds the shared state of one search: collected events, a running flag, a count, XML handlers
 * and an exclusion map keyed by string.
 */
package acti.data.struct;

import acti.xml.action.XmlHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class CMS_SearchTool{
	public ArrayList<Event> data	= new ArrayList<Event>();
	public boolean isRunning 		= false;
	public long dataCount			= 0;
	public long nearTime;
	public XmlHandler[] xmlHandler;
	public HashMap<String, Boolean> excludeSearch;
	
	public CMS_SearchTool(){
		
	}
}
