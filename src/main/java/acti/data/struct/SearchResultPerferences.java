/*
 * Holds the state of one search session: keywords, time range, filters, device selections, before
 * and after XML handlers and search tools, and a database helper. The constructor calls reset,
 * which returns the session fields to empty values.
 */
package acti.data.struct;

import acti.tool.db.SearchDBHelper;
import acti.xml.action.XmlHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultPerferences 
{
	public int initStatus;
	public HashMap<String, String> searchKeyword;
	public DisplayStyle displayStyle;
	public DisplayStyle cameraDisplayStyle;
	public int viewScale;
	public long startTime;
	public long endTime;
	public long dividingTime;
	public long beforeNearFailTime;
	public String deviceId;
	public String ENRfilter;
	public String filter;
	public boolean hasResult;
	public boolean isAfterFinish;
	public boolean isBeforeFinish;
	public boolean isDeviceCheck[];
	public boolean isEventCheck[];
	public ArrayList<Group> isExtendedDeviceCheck;
	public XmlHandler xmlHandlerBefore;
	public XmlHandler xmlHandlerAfter;
	public SearchDBHelper DBHelper;
	public int onItemClickIndex;
	public long searchTime;
	public ArrayList<SearchDeviceInfo> deviceInfoList;
	public int searchType;
	public SearchTool searchTool_after;
	public SearchTool searchTool_before;
	public HashMap<String, String> deviceIdMap;
	
	public SearchResultPerferences()
	{
		reset();
	}
	
	/**
	 * Leaves displayStyle, cameraDisplayStyle, viewScale, isEventCheck and searchType untouched,
	 * so those carry over from one search to the next.
	 */
	public void reset()
	{
		this.initStatus = -1;
		this.hasResult = false;
		this.isDeviceCheck = null;
		this.isExtendedDeviceCheck = null;
		this.searchTime = 0;
		this.startTime = 0;
		this.endTime = 0;
		this.dividingTime = 0;
		this.beforeNearFailTime = 0;
		this.deviceId = null;
		this.filter = null;
		this.ENRfilter = null;
		this.isAfterFinish = false;
		this.isBeforeFinish = false;
		xmlHandlerBefore = null;
		xmlHandlerAfter = null;
		searchKeyword = null;
		deviceInfoList = null;
		onItemClickIndex = 0;
		searchTool_after = null;
		searchTool_before = null;
		deviceIdMap = null;
		// Truncates the helper's table before dropping it; because the reference is then null, a
		// second reset does not truncate again, and the constructor's call never does.
		if(DBHelper != null)
		{
			DBHelper.truncateTable();
			DBHelper = null;
		}
	}
	
	public enum DisplayStyle	
	{
		List,Card;
	}
}
