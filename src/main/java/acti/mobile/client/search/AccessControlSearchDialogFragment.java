/*
 * Builds and shows the access-control search dialog, then turns the user's checked event types,
 * devices and extended devices into a search preferences object stored on the shared DataManager.
 * newInstance reuses a fragment found by tag or creates one, and writes every search parameter
 * into its arguments bundle. setAdapter reads those arguments to build the device and
 * extended-device lists and to pre-check the entry the search was opened from. search() builds a
 * comma-separated event-code filter and hands it to search(String, SearchDBHelper), which merges
 * the selections into SearchDeviceInfo entries, saves the preferences, copies the checks into the
 * activity intent, calls the controller back and dismisses. onSaveInstanceState writes expansion
 * state and the group list back into the arguments, and setAdapter restores from them.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.Source;
import acti.tool.db.AccessControlSearchDBHelper;
import acti.tool.db.SearchDBHelper;
import acti.tool.view.ExpandableListAdapter;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AccessControlSearchDialogFragment extends BaseSearchDialogFragment
{
	/**
	 * Group list behind the extended-device list. It stays null until setAdapter copies it from
	 * the arguments or builds it from the adapter, and search() stores it in the preferences and
	 * the intent.
	 */
	private ArrayList<Group> mExtendedDeviceCheck = null;
	/**
	 * One flag per extended-device group telling whether it was expanded; onSaveInstanceState
	 * fills it and setAdapter reads it back.
	 */
	private boolean[] mIsListExpanded;

	public static AccessControlSearchDialogFragment newInstance(
			EventSearchParameter searchParameter) 
	{
		// Looking the fragment up by tag lets a repeated call refresh the dialog already shown
		// instead of stacking a second one.
		AccessControlSearchDialogFragment searcher = (AccessControlSearchDialogFragment) searchParameter.fm.findFragmentByTag(searchParameter.tag); 
		FragmentTransaction tran = searchParameter.fm.beginTransaction();
		Bundle arguments;

		if (searcher == null)
		{ 
			arguments = new Bundle();
		} 
		else 
		{ 
			// Reusing the existing bundle overwrites only the keys written below, so keys stored
			// elsewhere, such as isListExpanded, survive a refresh.
			arguments = searcher.getArguments();
		}

		arguments.putStringArrayList("DeviceList", searchParameter.deviceList);
		arguments.putStringArrayList("ExtendedDeviceList", searchParameter.extenedDeviceList);
		arguments.putLong("SearchTime", searchParameter.searchTime);
		arguments.putInt("SearchType", searchParameter.searchType);
		arguments.putInt("CurrentPage", searchParameter.mCurrentPage);        		
		arguments.putBooleanArray("isEventCheck", searchParameter.isEventCheck);
		arguments.putBooleanArray("isDeviceCheck", searchParameter.isDeviceCheck);
		arguments.putString("DeviceId", searchParameter.deviceId);
		arguments.putString("ExtendedDeviceName", searchParameter.extendedDeviceName);
		arguments.putString("ItemName", searchParameter.itemName);
		arguments.putString("ItemId", searchParameter.itemId);		
		// The group list travels as a Serializable; setAdapter deep-copies it through the Group
		// copy constructor.
		arguments.putSerializable("isExtendedDeviceCheck", searchParameter.isExtendedDeviceCheck);
				
		if (searcher == null)
		{ 
			searcher = new AccessControlSearchDialogFragment();
			searcher.setArguments(arguments);
        	// The style must be set before show(): a large layout gets the dialog theme, anything
        	// else is shown full screen.
        	if (searchParameter.isLargeLayout == true){
        		searcher.setStyle(DialogFragment.STYLE_NO_TITLE,  R.style.BaseDialogFragmentTheme);
        	}
        	else {
        		searcher.setStyle(DialogFragment.STYLE_NO_TITLE,  R.style.FullScreenDialogStyle);
        	}
			searcher.show(searchParameter.fm, searchParameter.tag);
		} 
		else
		{ 
			// Detaching and then attaching an existing fragment tears down and recreates its view
			// hierarchy, so the refreshed arguments take effect.
			if (!searcher.isDetached())
			{
				tran.detach(searcher);
			}
			tran.attach(searcher); 
		}  
		// Allowing state loss lets the commit run after the host has saved its state, and
		// executing pending transactions makes the show or attach finish before the fragment is
		// returned.
		tran.commitAllowingStateLoss();
		searchParameter.fm.executePendingTransactions();

		return searcher;
	} 
	@Override  
	protected boolean onlyHasOneDevice()
	{
		// Returns true in two cases: there are no extended groups (null or empty) and exactly one
		// element, or there are no elements and exactly one extended group with at most one child.
		// With 0 elements and one group of 1 child the result is true; with 2 children it is
		// false; with 1 element plus any group it is false.
		if(mExtendedDeviceCheck != null && mExtendedDeviceCheck.size() != 0 || mElementList.size() != 1)
		{
			if(mElementList.size() == 0)
			{
				if(mExtendedDeviceCheck != null && mExtendedDeviceCheck.size() == 1
						&& mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() <= 1)
				{
					return true;
				}
				else
					return false;
			}
			else
				return false;
		}
		return true;
	}
	@Override    
	protected void setTitleString()
	{
		// The event label array's index order must match the mIsEventCheck indices that search()
		// maps to codes.
		mSearchTitle.setText(getString(R.string.access_Search));
		mSearchTitle2.setText(getString(R.string.access_Search));
		mEventTypeTextList =  getResources().getStringArray(R.array.AccessSearchEventList);
	} 
	@Override   	
	protected void search()
	{
		// Each checked index appends its own code plus a comma. The codes do not follow index
		// order (index 4 gives 1108, index 5 gives 1107), and mIsEventCheck needs at least 15
		// entries.
		String filter = "";
		if (mIsEventCheck[0])
		{
			filter = filter + "1101,";
		}   
		if (mIsEventCheck[1])
		{
			filter = filter + "1102,";
		}     
		if (mIsEventCheck[2])
		{
			filter = filter + "1103,";
		}   
		if (mIsEventCheck[3])
		{
			filter = filter + "1104,"; 
		} 
		if (mIsEventCheck[4])
		{
			filter = filter + "1108,";
		}  
		if (mIsEventCheck[5])
		{
			filter = filter + "1107,";
		}     
		 if (mIsEventCheck[6])
		 {
			filter = filter + "1105,";  
		 }  
		if (mIsEventCheck[7])
		{
			filter = filter + "1106,";	
		}
		if (mIsEventCheck[8])
		{
			filter = filter + "1200,";	
		}	
		if (mIsEventCheck[9])
		{
			filter = filter + "1202,";	
		}	
		if (mIsEventCheck[10])
		{
			filter = filter + "1203,";	
		}	
		if (mIsEventCheck[11])
		{
			filter = filter + "1005,";			
		}	
		if (mIsEventCheck[12])
		{
			filter = filter + "1004,";			
		}	
		if (mIsEventCheck[13])
		{
			filter = filter + "5,";			
		}	
		if (mIsEventCheck[14])
		{
			filter = filter + "4,";			
		}	
		
		// Drops the trailing comma. With indices 0 and 13 checked the filter is "1101,5"; with
		// nothing checked it stays empty.
		if (filter.endsWith(","))
		{
			filter = filter.substring(0, filter.length() - 1);
		}

		this.search(filter, new AccessControlSearchDBHelper(getActivity()));   
	} 
	/**
	 * Collects the selections into SearchDeviceInfo entries. Non-CMS servers share one entry
	 * across all devices and one across all extended groups, and the two are joined at the end.
	 * CMS servers create an entry per device or group and merge entries that have the same
	 * sourceId.
	 */
	protected void search(String filter, SearchDBHelper helper)
	{
		SearchResultPerferences sRPref = null;
		if (mIsLinkedDevice)
		{
			sRPref = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
		}
		else
		{
			sRPref = DataManager.getInstance().getSearchResultPerferences();
		}

		// An existing preferences object is reset and reused rather than replaced; a new one is
		// made only when DataManager has none.
		if (sRPref == null) 
		{
			sRPref = new SearchResultPerferences();
		}
		else
		{
			sRPref.reset();
		} 

		// Filled only on CMS, keyed "sourceId,deviceId" with the CMS-side id as the value.
		sRPref.deviceIdMap = new HashMap<String, String> ();

		// On CMS, devices and groups that share a sourceId end up appended into a single
		// SearchDeviceInfo stored here.
		HashMap<String, SearchDeviceInfo> deviceInfoMap = new HashMap<String, SearchDeviceInfo> ();
		ArrayList <SearchDeviceInfo> list = new ArrayList <SearchDeviceInfo> ();
		SearchDeviceInfo info = null;

		if (mIsDeviceCheck != null)
		{	  
			// mIsDeviceCheck is indexed in parallel with mElementList, so both must have the same
			// length.
			for (int i = 0; i < mIsDeviceCheck.length; i++)
			{ 
				if (i == 0 || mServerType  == ProductInfo.ServerType.CMS) // CMS 的話每個 device 都要有一個 info
				{
					info = new SearchDeviceInfo();
					info.identify = "";
					info.identify_OldCommand = "";
					info.NVR_deviceId = "";
					info.CMS_deviceId = "";
				}

				Device device = DataManager.getInstance().getDeviceConfig().get(mElementList.get(i).getId());    
				String id = "";   
				
				// Non-CMS uses the config id; CMS uses the NVR-side device id and also records the
				// source and both ids on the entry.
				if(mServerType != ProductInfo.ServerType.CMS)
				{
					id = device.getId();
				}
				else
				{
					id = device.getDeviceId();
					
					info.sourceId = device.getSourceId();
					info.NVR_deviceId = device.getDeviceId();
					info.CMS_deviceId = device.getId();
				}                                                                            

				// A checked device, or a single device when there are no extended groups, adds
				// "2-<id>," and at most one "d0," to the old command. Non-CMS devices A and C
				// checked give "2-A,2-C," here, later trimmed to "2-A,2-C".
				if (mIsDeviceCheck[i] || mIsDeviceCheck.length == 1 && mExpandableDeviceListAdapter.getGroupCount() == 0)
				{ 
					info.identify += "2-" + id + ","; 
					if(!info.identify_OldCommand.contains("d0,"))
						info.identify_OldCommand += "d0,";
				}

				if(mServerType == ProductInfo.ServerType.CMS)
				{     
					if (info != null && !info.identify.equals(""))
					{  
						// The first entry seen for a source is stored as that source's entry;
						// later entries are appended to its identify string.
						sRPref.deviceIdMap.put(info.sourceId + "," + id , info.CMS_deviceId);
						
						String sourceId = info.sourceId;
						if(deviceInfoMap.get(sourceId) == null)
						{
							info.identify = info.identify.substring(0, info.identify.length());
							deviceInfoMap.put(sourceId, info);
						}
						else
						{
							SearchDeviceInfo tmp = deviceInfoMap.get(sourceId);
							tmp.identify += info.identify.substring(0, info.identify.length());
							deviceInfoMap.put(sourceId, tmp);
						}								
					}
				} 

				// Once the last device is processed, the trailing comma is trimmed. Non-CMS adds
				// its one shared entry; CMS adds every merged source entry. An empty identify adds
				// nothing.
				if (i == mIsDeviceCheck.length - 1) // device info collect end
				{	
					if (!info.identify.equals("")) 
					{
						if(mServerType != ProductInfo.ServerType.CMS)
						{
							info.identify = info.identify.substring(0, info.identify.length() - 1);
							if(info != null && info.identify_OldCommand.endsWith(","))
							{
								// Removing "d" turns "d0," into "0,", and cutting the comma leaves
								// "0".
								info.identify_OldCommand = info.identify_OldCommand.replace("d", "");
								info.identify_OldCommand = info.identify_OldCommand.substring(0, info.identify_OldCommand.length() - 1);
							}							
							list.add(info);
						}							
						else
						{
							for(String key: deviceInfoMap.keySet())
							{
								info = deviceInfoMap.get(key);
								info.identify = info.identify.substring(0, info.identify.length() - 1);
								if(info != null && info.identify_OldCommand.endsWith(","))
								{
									info.identify_OldCommand = info.identify_OldCommand.replace("d", "");
									info.identify_OldCommand = info.identify_OldCommand.substring(0, info.identify_OldCommand.length() - 1);
								}
								list.add(info);
							}								
						}
					}
				} 
			}
		}

		// Extended groups use the same scheme. On non-CMS, a second shared entry is created at i
		// == 0, separate from the device entry.
		for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++)//extended device
		{
			if (mServerType == ProductInfo.ServerType.CMS || i == 0)
			{
				info = new SearchDeviceInfo();
				info.identify = "";
				info.identify_OldCommand = "";
				info.NVR_deviceId = "";
				info.CMS_deviceId = "";
			}                                             
			Group gp = (Group) mExpandableDeviceListAdapter.getGroup(i);
			Element extendedDevice = (Element) DataManager.getInstance().getExtendedDeviceConfig()
					.get(gp.getId()); 
			String id = "";  

			if(mServerType != ProductInfo.ServerType.CMS)
			{
				id = gp.getId();
			}
			else
			{
				id = extendedDevice.getDeviceId(); 
				info.sourceId = DataManager.getInstance().getExtendedDeviceConfig()
						.get(gp.getId()).getSourceId();
				info.NVR_deviceId = DataManager.getInstance().getExtendedDeviceConfig()
						.get(gp.getId()).getDeviceId();
				info.CMS_deviceId = DataManager.getInstance().getExtendedDeviceConfig()
						.get(gp.getId()).getId();
			}                          

			// A group with no children contributes "<type>-<id>," to identify and "<id>," to the
			// old command, but only when the group itself is checked.
			if (gp.getChildrenCount() == 0)
			{ 
				if (gp.getChecked() == true)
				{
					info.identify += gp.getTypeNumber() + "-" + id + ",";
					info.identify_OldCommand += id + ",";
				} 
			}
			else 
			{
				// Each checked child adds "<type>-<id>-<userid>,". When every child is checked and
				// the group is not an item, the whole-group token is appended as well: type 3, id
				// 7, children u1 and u2 both checked give "3-7-u1,3-7-u2,3-7,".
				int count = 0;
				for (int j = 0; j < gp.getChildrenCount(); j++)
				{    
					if (gp.getChildItem(j).getChecked() == true)
					{
						info.identify += gp.getTypeNumber() + "-" + id + "-" + gp.getChildItem(j).getUserid() + ",";
						info.identify_OldCommand += id + "-" + gp.getChildItem(j).getUserid() + ",";
						count++;
					}
				}

				if (count > 0 && count == gp.getChildrenCount() && gp.getIsItem() == false)
				{
					info.identify = info.identify + gp.getTypeNumber() + "-" + id + ",";
				}
			} 

			if(mServerType == ProductInfo.ServerType.CMS)
			{     
				if (info != null && !info.identify.equals(""))
				{ 
					sRPref.deviceIdMap.put(info.sourceId + "," + id , info.CMS_deviceId);	
					
					String sourceId = info.sourceId;
					if(deviceInfoMap.get(sourceId) == null)
					{
						info.identify = info.identify.substring(0, info.identify.length());
						deviceInfoMap.put(sourceId, info);
					}
					else
					{
						SearchDeviceInfo tmp = deviceInfoMap.get(sourceId);
						// Before appending to a stored source entry, a comma is added to its
						// identify when that entry's old command does not end with one.
						if(!tmp.identify_OldCommand.endsWith(","))
							tmp.identify = tmp.identify + ",";
						tmp.identify += info.identify.substring(0, info.identify.length());
						deviceInfoMap.put(sourceId, tmp);
					}
				}  
				
				// Points info at the merged source entry, so the end-of-loop check below sees the
				// combined identify rather than this group's fragment.
				if(info.sourceId != null)
				{
					info = deviceInfoMap.get(info.sourceId);
				}
			} 

			// After the last group, non-CMS trims the extended entry and joins it onto the device
			// entry with a comma, so "2-A" and "3-7" become "2-A,3-7". If the list is still empty,
			// the extended entry is added on its own.
			if (i == mExpandableDeviceListAdapter.getGroupCount() - 1) // device info collect end
			{	
				if (!info.identify.equals("")) 
				{
					if(mServerType != ProductInfo.ServerType.CMS)
					{
						info.identify = info.identify.substring(0, info.identify.length() - 1);
						if(info != null && info.identify_OldCommand.endsWith(","))
						{
							info.identify_OldCommand = info.identify_OldCommand.replace("d", "");
							info.identify_OldCommand = info.identify_OldCommand.substring(0, info.identify_OldCommand.length() - 1);
						}
						if(list.size() > 0)
						{							
							list.get(0).identify += ","+info.identify;
							list.get(0).identify_OldCommand += ","+info.identify_OldCommand;
						}
						else
						{
							list.add(info);
						}
					}							
					else
					{
						// Each merged source entry loses its trailing comma and has "d" removed
						// from its old command; the list gains an entry only while it is still
						// empty.
						for(String key: deviceInfoMap.keySet())
						{
							SearchDeviceInfo tmp = deviceInfoMap.get(key);
							tmp.identify = tmp.identify.substring(0, tmp.identify.length() - 1);
							if(tmp.identify_OldCommand.endsWith(","))
							{
								tmp.identify_OldCommand = tmp.identify_OldCommand.replace("d", "");
								tmp.identify_OldCommand = tmp.identify_OldCommand.substring(0, tmp.identify_OldCommand.length() - 1);
							}	
							if(list.size() > 0)
							{
								continue;
							}
							list.add(info);
						}								
					}
				}
			} 
		}   

		sRPref.searchTime = mSearchTime;
		// The window ends at the chosen search time and starts 1000 earlier.
		sRPref.startTime = mSearchTime - 1000;
		sRPref.endTime = mSearchTime; 
		sRPref.deviceId = "";
		sRPref.deviceInfoList = list;    
		sRPref.isEventCheck = mIsEventCheck;
		sRPref.isDeviceCheck = mIsDeviceCheck;
		sRPref.isExtendedDeviceCheck = mExtendedDeviceCheck;
		sRPref.filter = filter;
		sRPref.displayStyle = SearchResultPerferences.DisplayStyle.List;
		sRPref.DBHelper = helper;
		sRPref.searchType = mSearchType;
		// Linked-device searches keep their preferences in a separate DataManager slot and flag
		// the DB helper.
		if (mIsLinkedDevice)
		{
			DataManager.getInstance().setLinkedDeviceSearchResultPerferences(sRPref);
			
			sRPref.DBHelper.setIsLinkDevice();
		}
		else
		{
			DataManager.getInstance().setSearchResultPerferences(sRPref);
		}
		// Copies the current checks and time into the host activity's intent, so they outlive this
		// dialog.
		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("isExtendedDeviceCheck", mExtendedDeviceCheck);

		getActivity().getIntent().putExtra("searchTime", mSearchTime);    

		// The controller is notified only after the preferences are stored, so it can read them
		// right away.
		if (mSearchController != null)
		{
			mSearchController.onSearchCallback();
		}  

		dismissAllowingStateLoss();
	}
	@Override     
	public void onSaveInstanceState(Bundle outState)
	{
		// The loop runs over the group list's size, so both mExtendedDeviceCheck and
		// mIsListExpanded must be set and sized alike before state is saved.
		for (int i = 0; i < mExtendedDeviceCheck.size(); i++)
		{
			mIsListExpanded[i] = mExpandableDeviceListView.isGroupExpanded(i);	
		}
		// Written into the arguments rather than outState, because setAdapter reads both values
		// from getArguments().
		getArguments().putBooleanArray("isListExpanded", mIsListExpanded);   
		getArguments().putSerializable("isExtendedDeviceCheck", mExtendedDeviceCheck);
		super.onSaveInstanceState(outState);
	}  

	@Override      
	protected void setAdapter()
	{ 
		mEventListAdapter = new EventListAdapter();
		mEventTypeListView.setAdapter(mEventListAdapter);

		Bundle arguments = getArguments();
						
		mExpandableDeviceListAdapter = new ExpandableListAdapter(getActivity(),
				mCheckBoxChangedListener);
		// A saved group list is copied group by group, so checkbox changes do not modify the
		// deserialized arguments object.
		if(arguments.getSerializable("isExtendedDeviceCheck") != null)
		{
			ArrayList<Group> copy = (ArrayList<Group>) arguments.getSerializable("isExtendedDeviceCheck");
		
			mExtendedDeviceCheck = new ArrayList<Group>();
			for(int i = 0; i < copy.size(); i++)
			{
				mExtendedDeviceCheck.add(new Group(copy.get(i)));
			}			
		}
		
		// With no plain devices, the device frame is hidden and no device adapter is created.
		if (mElementList.size() == 0)
		{
			mDeviceFrame.setVisibility(View.GONE);
		}
		else
		{
			mDeviceListAdapter = new DeviceListAdapter();
			mDeviceListView.setAdapter(mDeviceListAdapter);
		}
		ArrayList<String> deviceList = arguments.getStringArrayList("ExtendedDeviceList");

		// The extended-device frame is hidden when the id list is missing or empty.
		if(deviceList == null || (deviceList != null && deviceList.size() == 0))
		{
			mExtendedDeviceFrame.setVisibility(View.GONE); 
		}	   

		// On first open, groups are built from the id list and the entry the search came from is
		// pre-checked using DeviceId, ExtendedDeviceName, ItemName and ItemId.
		if(mExtendedDeviceCheck == null)
		{
			if (deviceList != null)
			{ 
				mExtendedDeviceCheck = mExpandableDeviceListAdapter.setListGroup(deviceList, mServerType);
				mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter);
				mIsListExpanded = new boolean[mExtendedDeviceCheck.size()]; 

				if(mServerType != ProductInfo.ServerType.CMS)
				{
					for(int i = 0; i < mExtendedDeviceCheck.size(); i++)
					{
						// Non-CMS titles are "<DeviceId> <ExtendedDeviceName>", with " <ItemName>"
						// added for item groups. A group whose title matches in full is expanded,
						// checked with all its children, and counted in groupCheckCounter. For
						// DeviceId "12", name "Door" and item "Card", the title sought is "12 Door
						// Card".
						if(mExpandableDeviceListAdapter.groups.get(i).getTitle()
								.equals((arguments.getString("DeviceId") + " " + arguments.getString("ExtendedDeviceName"))) 
								&& arguments.getString("ItemName") == null
								|| arguments.getString("ItemName") != null &&
								mExpandableDeviceListAdapter.groups.get(i).getTitle()
								.equals((arguments.getString("DeviceId") + " " + arguments.getString("ExtendedDeviceName") + " " +
								arguments.getString("ItemName"))))
						{
							mExpandableDeviceListView.expandGroup(i);

							mExpandableDeviceListAdapter.groups.get(i).setChecked(true);

							for(int j = 0; j < mExpandableDeviceListAdapter.groups.get(i).getChildrenCount(); j++)
							{
								mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).setChecked(true);
							}
							groupCheckCounter++;   
							break;
						}
						else if(mExpandableDeviceListAdapter.groups.get(i).getTitle()
								.equals((arguments.getString("DeviceId") + " " + arguments.getString("ExtendedDeviceName") ))
								&& arguments.getString("ItemName") != null)
						{
							// When the device-only title matches but an item is named, only the
							// child with the same userid and name gets checked. The group is
							// checked as well when that child is its only one.
							mExpandableDeviceListView.expandGroup(i);

							for(int j = 0; j < mExpandableDeviceListAdapter.groups.get(i).getChildrenCount(); j++)
							{
								if(mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getUserid().equals(arguments.getString("ItemId")) 
										&& mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getName().equals(arguments.getString("ItemName")))
								{
									mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).setChecked(true);

									if(mExpandableDeviceListAdapter.groups.get(i).getChildrenCount() == 1)
									{
										mExpandableDeviceListAdapter.groups.get(i).setChecked(true);
									}
									break;
								}
							}
							break;
						}
					}
					// A single group with a single child has that child checked whenever an item
					// name was passed.
					if(mExtendedDeviceCheck.size() == 1 && mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() == 1
							&& arguments.getString("ItemName") != null)
					{
						mExpandableDeviceListAdapter.groups.get(0).getChildItem(0).setChecked(true);
					}
				}
				else
				{
					// CMS titles are prefixed with the source id and name and use the NVR-side
					// device id from the extended config, so DeviceId must resolve there before
					// any matching is tried.
					if(arguments.getString("DeviceId") != null && 
							DataManager.getInstance().getExtendedDeviceConfig().get(arguments.getString("DeviceId")) != null)
					{
						for(int i = 0; i < mExtendedDeviceCheck.size(); i++)
						{							
							String deviceName = arguments.getString("ExtendedDeviceName");
							String deviceId = DataManager.getInstance().getExtendedDeviceConfig()
									.get(arguments.getString("DeviceId")).getDeviceId();
							String sourceId = DataManager.getInstance().getExtendedDeviceConfig()
									.get(arguments.getString("DeviceId")).getSourceId();
							Source source = DataManager.getInstance().getSource(sourceId);
							if(mExpandableDeviceListAdapter.groups.get(i).getTitle()
									.equals((source.getId()  + " " + source.getName() + " "+ deviceId + " " + deviceName)) 
									&& arguments.getString("ItemName") == null
									|| arguments.getString("ItemName") != null &&
									mExpandableDeviceListAdapter.groups.get(i).getTitle()
									.equals((source.getId()  + " " + source.getName() + " "+ deviceId + " " + deviceName + " " + 
									arguments.getString("ItemName"))))
							{
								mExpandableDeviceListView.expandGroup(i);

								mExpandableDeviceListAdapter.groups.get(i).setChecked(true);

								for(int j = 0; j < mExpandableDeviceListAdapter.groups.get(i).getChildrenCount(); j++)
								{
									mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).setChecked(true);
								}
								groupCheckCounter++;   
								break;
							}
							else if(mExpandableDeviceListAdapter.groups.get(i).getTitle()
									.equals((source.getId() + " " + source.getName() + " "+ deviceId + " " + deviceName )) 
									&& arguments.getString("ItemName") != null)
							{
								mExpandableDeviceListView.expandGroup(i);

								for(int j = 0; j < mExpandableDeviceListAdapter.groups.get(i).getChildrenCount(); j++)
								{
									if(mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getUserid().equals(arguments.getString("ItemId")) 
											&& mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getName().equals(arguments.getString("ItemName")))
									{
										mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).setChecked(true);

										if(mExpandableDeviceListAdapter.groups.get(i).getChildrenCount() == 1)
										{
											mExpandableDeviceListAdapter.groups.get(i).setChecked(true);
										}
										break;
									}
								}
								break;
							}							
						}
					}
					if(mExtendedDeviceCheck.size() == 1)
					{
						if(mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() == 1
								&& arguments.getString("ItemName") != null)
						{
							mExpandableDeviceListAdapter.groups.get(0).getChildItem(0).setChecked(true);
						}
					}
				}  
			} 
		}
		else
		{
			// A restored list becomes the adapter's groups directly, keeping the restored check
			// states.
			mExpandableDeviceListAdapter.groups = mExtendedDeviceCheck;	 
			mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter); 
		}  
		// A saved expansion array re-expands its groups, and the early return keeps that array;
		// otherwise an all-false array sized to the groups is allocated.
		mIsListExpanded = arguments.getBooleanArray("isListExpanded");
		if(mIsListExpanded != null)
		{
			for(int i = 0; i < mIsListExpanded.length; i++)
			{
				if(mIsListExpanded[i])
				{
					mExpandableDeviceListView.expandGroup(i);
				}
			}
			return;
		} 
		mIsListExpanded = new boolean[mExtendedDeviceCheck.size()];
	}
	/**
	 * Shows one checkbox row per element in mElementList, with the checked state taken from
	 * mIsDeviceCheck at the same position.
	 */
	private class DeviceListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{ 
			return mElementList.size();
		}

		@Override  
		public Object getItem(int position)
		{
			// Returns null; the rows read mElementList directly instead of going through getItem.
			return null;
		} 

		@Override   
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, 
				ViewGroup parent)
		{
			ViewTag tmp = null;
			// Inflates the row once and caches its views in a ViewTag. The expand indicator is
			// hidden because plain devices have no children.
			if(convertView == null)
			{ 
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.group_layout, null);
				tmp = new ViewTag(); 
				tmp.text = (TextView)convertView.findViewById(R.id.tvGroup);
				tmp.check = (CheckBox)convertView.findViewById(R.id.chbGroup);

				ImageView indicator = (ImageView)convertView.findViewById(R.id.indicator);
				indicator.setVisibility(View.GONE);

				convertView.setBackgroundResource(R.drawable.item_middle_bg);  

				tmp.text.setTextColor(Color.BLACK);

				convertView.setTag(tmp); 
			}
			else
			{ 
				tmp = (ViewTag) convertView.getTag();
			}

			// CMS rows read "sourceId sourceName deviceId name"; other rows read "id name".
			Device device = (Device)mElementList.get(position);	
			if(device != null)
			{
				// CMS device
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
				{  
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					tmp.text.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName()); 
				} 
				else
				{  
					tmp.text.setText(device.getId() + " " + device.getName());
				}   
				// The checked state is reapplied on every bind because recycled rows keep the
				// previous row's state; the position is kept as the checkbox tag.
				tmp.check.setChecked(mIsDeviceCheck[position]);
				tmp.check.setTag(position);  
				tmp.check.setOnClickListener(mCheckBoxChangedListener);  
			}

			return convertView;
		}
	}
}
