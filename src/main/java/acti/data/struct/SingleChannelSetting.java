/*
 * Keeps two maps keyed by string, one of stream ids and one of DisplayMode values. Setters store
 * the given map objects and getters return those same objects, which are null until set.
 */
package acti.data.struct;

import java.util.HashMap;

public class SingleChannelSetting 
{
	private HashMap<String ,String> streamID;
	private HashMap<String ,DisplayMode> displayMode;//DisplayMode
	
	public void setStreamIdList(HashMap<String ,String> list)
	{
		this.streamID = list;
	}
	
	public HashMap<String ,String> getStreamIdList()
	{
		return this.streamID;
	}
	
	public void setDisplayModeList(HashMap<String ,DisplayMode> list)
	{
		this.displayMode =  list;
	}
	
	public HashMap<String ,DisplayMode> getDisplayModeList()
	{
		return this.displayMode;
	}
	
}
