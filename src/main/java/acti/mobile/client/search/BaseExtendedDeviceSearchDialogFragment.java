/*
 * Builds a search request from the groups and child items checked in an expandable device list,
 * then passes it on through the shared DataManager and the host activity's intent. setAdapter
 * fills the list in one of two ways: from a group list saved in the fragment arguments, or from
 * fresh names plus preselection keys in those arguments. onSaveInstanceState writes the group list
 * and the per-group expansion flags back into the same arguments, so a later setAdapter restores
 * them. search(String, SearchDBHelper) walks the adapter's groups, encodes the checked entries
 * into comma-separated identify strings, stores the result preferences, notifies the controller
 * and dismisses the dialog.
 */
package acti.mobile.client.search;

import acti.data.struct.DataManager;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.Source;
import acti.tool.db.SearchDBHelper;
import acti.tool.view.ExpandableListAdapter;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BaseExtendedDeviceSearchDialogFragment extends BaseSearchDialogFragment
{
	/**
	 * Groups backing the device list, carrying their check state; saved into the arguments and the
	 * intent under "isExtendedDeviceCheck" and stored on the search preferences.
	 */
	private ArrayList <Group> mExtendedDeviceCheck;
	/**
	 * Expansion flag per group position; onSaveInstanceState fills it from the list view, so its
	 * length must cover mExtendedDeviceCheck.size() before a save.
	 */
	private boolean [] mIsListExpanded;
	
	protected void search(String storeLocation, SearchDBHelper dbHelper)
	{
		// --- Prepare DM for ResultFrameDialog ---
        SearchResultPerferences srp;
    
        // The linked-device and normal searches use separate preference slots in DataManager; an
        // existing object is reset and reused, otherwise a new one is created.
        if( mIsLinkedDevice == true)
        {
        	srp = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
        }
        else
        {
        	srp = DataManager.getInstance().getSearchResultPerferences();
        }
        
    	if( srp == null )
		{
			srp = new SearchResultPerferences();
		}
		else
		{
			srp.reset();
		}
		
		// The device-id map is replaced on every search, whatever reset() leaves in it.
		srp.deviceIdMap = new HashMap<String, String>();
		
		// Merges CMS groups by source id so each source ends up as one request entry.
		HashMap <String, SearchDeviceInfo> sourceIdMap = new HashMap<String, SearchDeviceInfo>();
		
		ArrayList <SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		
		int channelCount = 0;
		SearchDeviceInfo deviceInfo = null;
		
		for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++)
        {
			// For non-CMS servers a single SearchDeviceInfo is created at i == 0 and every group
			// appends to it; for CMS each group starts its own entry.
			if (((mServerType == ProductInfo.ServerType.CMS)
				|| (i == 0)))
            {
            	deviceInfo = new SearchDeviceInfo();
                deviceInfo.identify = "";
                deviceInfo.NVR_deviceId = "";
                deviceInfo.CMS_deviceId = "";
            }
			
        	
        	Group g = (Group)mExpandableDeviceListAdapter.getGroup(i);
        	String deviceId;
        	if(mServerType != ProductInfo.ServerType.CMS)
        	{
        		deviceId = g.getId();
        	}
        	else
        	{
        		// For CMS the group id is a key into the extended device config. The identify
        		// string uses the config's device id, while CMS_deviceId keeps the config's own
        		// id.
        		deviceId = DataManager.getInstance().getExtendedDeviceConfig().get(g.getId()).getDeviceId();
        		deviceInfo.sourceId = DataManager.getInstance().getExtendedDeviceConfig().get(g.getId()).getSourceId();
        		deviceInfo.NVR_deviceId = DataManager.getInstance().getExtendedDeviceConfig().get(g.getId()).getDeviceId();
        		deviceInfo.CMS_deviceId = DataManager.getInstance().getExtendedDeviceConfig().get(g.getId()).getId();
        	}
        	
        	if ((g.getChildrenCount() == 0))
        	{
        		if (g.getChecked())
                {
        			// A checked group without children is encoded as its device id followed by
        			// "*,".
        			deviceInfo.identify += deviceId + "*,";
                }
        	}
        	else
        	{
        		channelCount = 0;
				for (int j = 0; j < g.getChildrenCount(); j++)
				{
					if (g.getChildItem(j).getChecked())
					{
						String channelID = deviceId + "-" + g.getChildItem(j).getUserid();
						deviceInfo.identify += (channelID + ",");
						++channelCount;
					}
				}
				
				// When every child of a non-item group is checked, the bare device id is prepended
				// to the whole accumulated string. Example: non-CMS, group A childless and
				// checked, group B with children 1 and 2 both checked gives "A*,B-1,B-2," then
				// "B,A*,B-1,B-2,".
				if( (channelCount > 0) && (channelCount == g.getChildrenCount()) && (g.getIsItem() == false))
				{
					deviceInfo.identify = deviceId + "," + deviceInfo.identify;
				}
        	}
        	
        	// Only CMS groups that produced at least one entry are recorded and merged.
        	if (mServerType == ProductInfo.ServerType.CMS && !deviceInfo.identify.equals(""))
			{
				// The key joins the source id and the device id with a comma, for example "s1,d7",
				// and maps to the CMS id.
				srp.deviceIdMap.put(deviceInfo.sourceId+","+deviceId, deviceInfo.CMS_deviceId);
				
				String sourceId = deviceInfo.sourceId;
				// The first group of a source becomes the merged entry; later groups of the same
				// source append their identify to it. substring(0, length) yields the whole
				// string.
				if (sourceIdMap.get(sourceId) == null)
				{
					deviceInfo.identify = deviceInfo.identify.substring(0, deviceInfo.identify.length());
					sourceIdMap.put(sourceId, deviceInfo);
				}
				else
				{
					SearchDeviceInfo existingInfo = sourceIdMap.get(sourceId);
					existingInfo.identify += deviceInfo.identify.substring(0, deviceInfo.identify.length());
					sourceIdMap.put(sourceId, existingInfo);
				}
			}
        	
        	// Entries are finished only after the last group, so the trailing comma is cut once
        	// per final string; the earlier example ends as "B,A*,B-1,B-2". With no groups,
        	// deviceInfoList stays empty.
        	if (i == (mExpandableDeviceListAdapter.getGroupCount() - 1))
            {
        		if (mServerType != ProductInfo.ServerType.CMS)
        		{
        			deviceInfo.identify = deviceInfo.identify.substring(0, deviceInfo.identify.length() - 1);
                    deviceInfoList.add(deviceInfo);
        		}
        		else
        		{
        			Set<String> sourceIdKeySet = sourceIdMap.keySet();
        			for (String key : sourceIdKeySet)
        			{
        				SearchDeviceInfo deviceInfo2 = sourceIdMap.get(key);
        				// Cuts the trailing comma from each source's merged identify before it is
        				// added.
        				deviceInfo2.identify = deviceInfo2.identify.substring(0, deviceInfo2.identify.length() - 1);
        	            deviceInfoList.add(deviceInfo2);
					}
        		}
            }
        }
		
		srp.searchTime = mSearchTime;
        // The window ends at the search time and starts 1000 below it.
        srp.startTime = mSearchTime - 1000;
        srp.endTime = mSearchTime;
        srp.deviceId = "";
        srp.deviceInfoList = deviceInfoList;
        srp.isEventCheck = mIsEventCheck;
        srp.isExtendedDeviceCheck=this.mExtendedDeviceCheck;
        srp.filter = storeLocation;
        srp.displayStyle = SearchResultPerferences.DisplayStyle.List;
        srp.DBHelper = dbHelper;
        srp.searchType = mSearchType;
        
        
        // The preferences are stored before the controller callback runs; for linked devices the
        // DB helper is also flagged.
        if( mIsLinkedDevice == true )
        {
        	DataManager.getInstance().setLinkedDeviceSearchResultPerferences(srp);
        	srp.DBHelper.setIsLinkDevice();
        }
        else
        {
        	DataManager.getInstance().setSearchResultPerferences(srp);
        }
        
       
        // === preserve search state to the host activity's intent ===
		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);	
    	// These extras stay on the activity's intent after this dialog is dismissed below.
    	getActivity().getIntent().putExtra("isExtendedDeviceCheck", mExtendedDeviceCheck);
    	getActivity().getIntent().putExtra("searchTime", mSearchTime);
		
    	// The controller is optional; when it is null, no one is notified.
    	if( mSearchController != null )
    	{
    		mSearchController.onSearchCallback();
    	}
    	
		// dismissAllowingStateLoss dismisses even if the activity has already saved its state.
		dismissAllowingStateLoss();
	}
	
 
    /**
     * Intentionally empty here; requests go through search(String, SearchDBHelper).
     */
    @Override
	protected void search()
	{
		
	}
    
    /**
     * True only with exactly one group that has zero or one child.
     */
    @Override
    protected boolean onlyHasOneDevice()
    {
    	if(mExtendedDeviceCheck.size()==1)
    	{
    		if(mExpandableDeviceListAdapter.groups.get(0).getChildrenCount()<=1)
    			return true;
    		else
    			return false;
    	}
    	else
    		return false;
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Captures each group's current expansion before the arguments are written.
    	for(int i=0;i<mExtendedDeviceCheck.size();i++)
    	{
    		this.mIsListExpanded[i]=mExpandableDeviceListView.isGroupExpanded(i);
    	}

    	// Written to getArguments() rather than outState because setAdapter reads both keys from
    	// the arguments.
    	this.getArguments().putBooleanArray("isListExpanded", this.mIsListExpanded);
    	this.getArguments().putSerializable("isExtendedDeviceCheck", mExtendedDeviceCheck);  
	
    	super.onSaveInstanceState(outState);   	
    }

    @Override
    protected void setTitleString()
    {
    	
    }
    
    
	 @Override
	 protected void setAdapter()
	 {
		 	// The device frame is hidden; only the event type list and the expandable list are set
		 	// up here.
		 	mDeviceFrame.setVisibility(View.GONE);
	    	mEventListAdapter = new acti.mobile.client.search.BaseSearchDialogFragment.EventListAdapter();
	    	mEventTypeListView.setAdapter(mEventListAdapter);
	    	
	    	Bundle b = this.getArguments();
	    	mExpandableDeviceListAdapter = new ExpandableListAdapter(getActivity(), mCheckBoxChangedListener);

            
            // A saved group list is present: each Group is rebuilt through Group(Group) into a new
            // list.
            if(b.getSerializable("isExtendedDeviceCheck")!=null)
            {
          	  ArrayList<Group> al=(ArrayList<Group>) b.getSerializable("isExtendedDeviceCheck");
          	  mExtendedDeviceCheck=new ArrayList<Group>();
          	  for(int i=0;i<al.size();i++)
          	  {
          		  this.mExtendedDeviceCheck.add(new Group(al.get(i)));
          	  }

                 
            }
          
            
            // First creation: groups come from the "ExtendedDeviceList" names and may be
            // preselected from "DeviceId", "ExtendedDeviceName", "ItemName" and "ItemId".
            if (mExtendedDeviceCheck == null)
            {
                //not restored from the arguments
            	ArrayList<String> chName = b.getStringArrayList("ExtendedDeviceList");
	        	mExtendedDeviceCheck = mExpandableDeviceListAdapter.setListGroup(chName, mServerType);
	        	mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter);

                this.mIsListExpanded=new boolean[this.mExtendedDeviceCheck.size()];
	        		
	        	if (mServerType != ProductInfo.ServerType.CMS)
	        	{
	        		Group g;
	        		Group selectedChannel = null;
	        		int selectedIndex = -1;
	        		for (int i = 0; i < mExtendedDeviceCheck.size(); i++)
		        	{
	        			g = mExpandableDeviceListAdapter.groups.get(i);
	        			// Groups are tested in order and the first match ends the loop. Title
	        			// "DeviceId ExtendedDeviceName" with no ItemName selects the whole group.
	        			// Title "... ItemName" with an ItemName also selects the whole group.
	        			if (g.getTitle().equals(b.getString("DeviceId") + " " + b.getString("ExtendedDeviceName"))
	        						&& (b.getString("ItemName") == null))
	        			{
	        				selectedChannel = g;
	        				selectedIndex = i;
	        				break;
	        			}
	        			else if (g.getTitle().equals(b.getString("DeviceId") + " " + b.getString("ExtendedDeviceName") + " " + b.getString("ItemName"))
	        					&& (b.getString("ItemName") != null))
	        			{
	        				selectedChannel = g;
	        				selectedIndex = i;
	        				break;
	        			}
	        			else if (g.getTitle().equals(b.getString("DeviceId") + " " + b.getString("ExtendedDeviceName"))
	        					&& (b.getString("ItemName") != null))
	        			{
	        				// The device title matches but an item was named, so the group is only
	        				// expanded and just the child with matching ItemId and ItemName is
	        				// checked; groupCheckCounter is not incremented.
	        				mExpandableDeviceListView.expandGroup(i);
	        				for (int j = 0; j < g.getChildrenCount(); j++)
	        				{
	        					if (g.getChildItem(j).getUserid().equals(b.getString("ItemId"))
	        								&& (g.getChildItem(j).getName().equals(b.getString("ItemName"))))
	        					{
			        				g.getChildItem(j).setChecked(true);
			        				// A group whose only child is checked is marked checked too.
			        				if (g.getChildrenCount() == 1)
			        				{
			        					g.setChecked(true);
			        				}
			        				break;
	        					}
	        				}
			        				
	        				break;
	        			}
		        	}
		        	// A whole-group match checks the group and all its children, then counts one
		        	// checked group.
		        	if (selectedChannel != null)
		        	{
		        		mExpandableDeviceListView.expandGroup(selectedIndex);
		        		selectedChannel.setChecked(true);
						// update child check
						for (int j = 0; j < selectedChannel.getChildrenCount(); j++)
						{
							selectedChannel.getChildItem(j).setChecked(true);
						}
						++groupCheckCounter;
					}

		        	
					// With exactly one group holding one child, that child is always checked.
					if ((mExtendedDeviceCheck.size() == 1) && (mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() == 1))
					{
						mExpandableDeviceListAdapter.groups.get(0).getChildItem(0).setChecked(true);
					}
	        	}
	        	else
	        	{
	        		// CMS preselection runs only when a DeviceId argument is given.
	        		if(b.getString("DeviceId")!=null)
	        		{
		        		Group g;
		        		Group selectedChannel = null;
		        		int selectedIndex = -1;
		        		for (int i = 0; i < mExtendedDeviceCheck.size(); i++)
			        	{
			        		String extendedDeviceName = b.getString("ExtendedDeviceName");
			        		
			        		// DeviceId is a key into the extended device config. The expected
			        		// title is source id, source name, device id and device name joined by
			        		// spaces, plus ItemName when the whole group is targeted.
			        		ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(b.getString("DeviceId"));
			        		String extendedDeviceId = extendedDevice.getDeviceId();
			        		Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
			        				        		
			        		g = mExpandableDeviceListAdapter.groups.get(i);
			        		if (g.getTitle().equals(source.getId() + " " + source.getName() + " " + extendedDeviceId + " " + extendedDeviceName)
			        					&& (b.getString("ItemName") == null))
		        			{
		        				selectedChannel = g;
		        				selectedIndex = i;
		        				break;
		        			}
		        			else if (g.getTitle().equals(source.getId() + " " + source.getName() + " " + extendedDeviceId + " " + extendedDeviceName + " " + b.getString("ItemName"))
		        					&& (b.getString("ItemName") != null))
		        			{
		        				selectedChannel = g;
		        				selectedIndex = i;
		        				break;
		        			}
		        			else if (g.getTitle().equals(source.getId() + " " + source.getName() + " " + extendedDeviceId + " " + extendedDeviceName)
		        					&& (b.getString("ItemName") != null))
		        			{
		        				mExpandableDeviceListView.expandGroup(i);
		        				for (int j = 0; j < g.getChildrenCount(); j++)
		        				{
		        					if (g.getChildItem(j).getUserid().equals(b.getString("ItemId"))
		        								&& (g.getChildItem(j).getName().equals(b.getString("ItemName"))))
		        					{
				        				g.getChildItem(j).setChecked(true);
				        				if (g.getChildrenCount() == 1)
				        				{
				        					g.setChecked(true);
				        				}
				        				break;
		        					}
		        				}
		        				break;
		        			}
			        	}
			        	if (selectedChannel != null)
			        	{
			        		mExpandableDeviceListView.expandGroup(selectedIndex);
			        		selectedChannel.setChecked(true);
							// update child check
							for (int j = 0; j < selectedChannel.getChildrenCount(); j++)
							{
								selectedChannel.getChildItem(j).setChecked(true);
							}
							++groupCheckCounter;
						}
	        		}
		        	// Auto-checks the single child just as in the non-CMS case, even when no
		        	// DeviceId was given.
		        	if ((mExtendedDeviceCheck.size() == 1) && (mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() == 1))
					{
						mExpandableDeviceListAdapter.groups.get(0).getChildItem(0).setChecked(true);
					}
	        	}
            }
            else
            {
                //restored from the arguments
            	mExpandableDeviceListAdapter.groups = mExtendedDeviceCheck;
            	// Restored path: the rebuilt list becomes the adapter's groups, keeping its check
            	// state with no preselection.
            	mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter);
            }
            
            
            // Replays the saved expansion flags; when none were saved, a new all-false array sized
            // to the groups is made for the next save.
            this.mIsListExpanded=b.getBooleanArray("isListExpanded");
            if( this.mIsListExpanded!=null )
            {
                for(int i=0;i<this.mIsListExpanded.length;i++)
                {
	               if( this.mIsListExpanded[i]==true )
            	   {
	            	   mExpandableDeviceListView.expandGroup(i);
            	   }
                }
            }
            else
            {
            	this.mIsListExpanded=new boolean[this.mExtendedDeviceCheck.size()];
            }
	 }
}
