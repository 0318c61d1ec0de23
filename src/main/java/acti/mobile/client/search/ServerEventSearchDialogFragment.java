/*
 * Shows a dialog for picking event types and devices for a server event search, and turns the
 * choices into search preferences stored on the shared DataManager. newInstance either reuses the
 * fragment already registered under the given tag, rewriting its argument bundle and re-attaching
 * it, or creates and shows a new one. The adapters and search() read lists and check flags
 * inherited from the base class (mElementList, mIsEventCheck, mIsDeviceCheck). search() builds two
 * comma-separated event filters, groups the checked devices into SearchDeviceInfo entries,
 * publishes the result, notifies the controller and dismisses the dialog.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.Source;
import acti.tool.db.SearchEventDBHelper;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerEventSearchDialogFragment extends BaseSearchDialogFragment 
{
	public static ServerEventSearchDialogFragment newInstance(
			EventSearchParameter eventSearchParameter) 
	{
		ServerEventSearchDialogFragment dialog = (ServerEventSearchDialogFragment) eventSearchParameter.fm
				.findFragmentByTag(eventSearchParameter.tag);

		FragmentTransaction ft = eventSearchParameter.fm.beginTransaction();
		Bundle mBundle;
		if (dialog == null) 
		{
			mBundle = new Bundle();
		} else 
		{
			// Reusing the existing bundle means the new parameters overwrite the old values under
			// the same keys, so no second fragment is created for the tag.
			mBundle = dialog.getArguments();
		}
		mBundle.putStringArrayList("DeviceList", eventSearchParameter.deviceList);
		mBundle.putLong("SearchTime", eventSearchParameter.searchTime);
		mBundle.putInt("SearchType", eventSearchParameter.searchType);
		mBundle.putInt("CurrentPage", eventSearchParameter.mCurrentPage);
		mBundle.putBooleanArray("isEventCheck", eventSearchParameter.isEventCheck);
		mBundle.putBooleanArray("isDeviceCheck", eventSearchParameter.isDeviceCheck);

		if (dialog == null) 
		{
			dialog = new ServerEventSearchDialogFragment();
			dialog.setArguments(mBundle);
			if(eventSearchParameter.isLargeLayout)
			{
				dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
			}
			else
			{
				dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
			}				
			dialog.show(eventSearchParameter.fm, eventSearchParameter.tag);
		} 
		else 
		{
			// Detaching and then attaching in one transaction makes the fragment rebuild its view,
			// so it picks up the rewritten arguments. A fragment that is already detached is only
			// attached.
			if (!dialog.isDetached())
			{
				ft.detach(dialog);
			}
			ft.attach(dialog);
		}
		// In the new-dialog branch ft holds no operations, because show commits its own
		// transaction. executePendingTransactions runs the work before the dialog is returned.
		ft.commitAllowingStateLoss();
		eventSearchParameter.fm.executePendingTransactions();
		return dialog;
	}
	
	protected boolean onlyHasOneDevice()
	{
		// Returns false for an empty list as well as for two or more elements.
		if(mElementList.size() == 1)
		    return true; 
		return false;	
	}
	
	protected void setTitleString()
	{
		mSearchTitle.setText(getString(R.string.search_title));
		mSearchTitle2.setText(getString(R.string.search_title));
	}
	
	protected void setAdapter()
	{
		mExtendedDeviceFrame.setVisibility(View.GONE);
		// search() tests mIsEventCheck by the fixed positions 0 to 19, so the order of this
		// resource array has to match those positions.
		mEventTypeTextList = getResources().getStringArray(R.array.ServerEventSearchEventList);
		mEventListAdapter = new EventListAdapter(); 
		mEventTypeListView.setAdapter(mEventListAdapter);
		
		mDeviceListAdapter = new DeviceListAdapter();
		mDeviceListView.setAdapter(mDeviceListAdapter);
	}	
	
	/**
	 * Shows one row per mElementList entry. getItem returns null, so callers must index
	 * mElementList by position instead.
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
			return null;
		}
		
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewTag holder;
			// A row view is inflated only when none is recycled. Its TextView and CheckBox are
			// cached in the tag so that reused rows skip the findViewById lookups.
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);
				holder = new ViewTag();
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.check = (CheckBox)convertView.findViewById(R.id.ckecker);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewTag)convertView.getTag();
			}	
			Device device = (Device)mElementList.get(position);
			if(device != null)
			{
				// For CMS the label reads "sourceId sourceName deviceId deviceName", using the
				// device's id within its source. Other servers show only "id name".
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
				{	
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					holder.text.setText(
							source.getId() + " " + source.getName() + " " +
					        device.getDeviceId() + " " + device.getName());
				}
				else
				{
					holder.text.setText(
							device.getId() + " " + device.getName());
				}
				// The checkbox itself ignores taps and the whole row carries the shared listener.
				// The row position stored on the checkbox tag identifies which mIsDeviceCheck
				// entry the row represents.
				holder.check.setClickable(false);
				holder.check.setChecked(mIsDeviceCheck[position]);
				holder.check.setTag(position);	
				convertView.setOnClickListener(mCheckBoxChangedListener);
			}
			return convertView;
		}
	}
	
	protected void search() 
	{
		// Builds a name filter with one entry per checked type, and index 0 contributes two names.
		// For example, checks at 0 and 2 give "MOTION,PIR,SOUNDDETECT". With nothing checked the
		// result is an empty string.
		String ENRfilter = "";
		if(mIsEventCheck[0]) ENRfilter += "MOTION,PIR,";
		if(mIsEventCheck[1]) ENRfilter += "INPUT,";
		if(mIsEventCheck[2]) ENRfilter += "SOUNDDETECT,";
		if(mIsEventCheck[3]) ENRfilter += "PUSHVIDEO,";
		if(mIsEventCheck[4]) ENRfilter += "VIDEOSTATUS,";
		if(mIsEventCheck[5]) ENRfilter += "NETWORK,";
		if(mIsEventCheck[6]) ENRfilter += "MANUALRECORD,";
		if(mIsEventCheck[7]) ENRfilter += "LINECROSSING,";
		if(mIsEventCheck[8]) ENRfilter += "FORBIDDENAREA,";
		if(mIsEventCheck[9]) ENRfilter += "MISSINGOBJECT,";
		if(mIsEventCheck[10]) ENRfilter += "UNATTENDEDOBJECT,";
		if(mIsEventCheck[11]) ENRfilter += "LOITERING,";		
		if(mIsEventCheck[12]) ENRfilter += "FACEDETECTION,";
		if(mIsEventCheck[13]) ENRfilter += "TAMPER,";
		if(mIsEventCheck[14]) ENRfilter += "INCORRECTDIRECTION,";
		if(mIsEventCheck[15]) ENRfilter += "SMOKEDETECTION,";
		if(mIsEventCheck[16]) ENRfilter += "SHOCK,";
		if(mIsEventCheck[17]) ENRfilter += "AUTOTRACKING,";
		if(mIsEventCheck[18]) ENRfilter += "LONGQUEUE,";
		if(mIsEventCheck[19]) ENRfilter += "LPR,";
		if(ENRfilter.endsWith(","))
		{
			ENRfilter = ENRfilter.substring(0, ENRfilter.length()-1);
		}
		
		// This numeric filter runs parallel to ENRfilter, using the same check indexes. The same
		// checks at 0 and 2 give "5,6,9".
		String filter = "";
		// VCA
		if(mIsEventCheck[0]) filter += "5,6,";
		// INPUT
		if(mIsEventCheck[1]) filter += "7,";
		// SOUND
		if(mIsEventCheck[2]) filter += "9,";
		// PUSH
		if(mIsEventCheck[3]) filter += "20,";
		// VIDEO STATUS
		if(mIsEventCheck[4]) filter += "8,";
		// NETWORK 
		if(mIsEventCheck[5]) filter += "1,";
		// MANUALRECORD
		if(mIsEventCheck[6]) filter += "21,";
		// LINECROSSING
		if(mIsEventCheck[7]) filter += "42,";
		// FORBIDDENAREA
		if(mIsEventCheck[8]) filter += "43,";
		// MISSINGOBJECT
		if(mIsEventCheck[9]) filter += "47,";
		// UNATTENDEDOBJECT
		if(mIsEventCheck[10]) filter += "48,";
		// LOITERING
		if(mIsEventCheck[11]) filter += "44,";
		// FACEDETECTION
		if(mIsEventCheck[12]) filter += "41,";
		// TAMPER
		if(mIsEventCheck[13]) filter += "50,";
		// INCORRECTDIRECTION
		if(mIsEventCheck[14]) filter += "55,";
		// SMOKEDETECTION
		if(mIsEventCheck[15]) filter += "62,"; 
		// SHOCKDETECTION
		if(mIsEventCheck[16]) filter += "63,";
		// AUTOTRACKING 
		if(mIsEventCheck[17]) filter += "64,";
		// LONGQUEUE
		if(mIsEventCheck[18]) filter += "57,";
		// LPR
		if(mIsEventCheck[19]) filter += "52,";
		if(filter.endsWith(","))
		{
			filter = filter.substring(0, filter.length()-1);
		}
		
		SearchResultPerferences searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
		// Without stored preferences, defaults are created with List styles and viewScale 2.
		// Otherwise the existing object is reset and displayStyle is taken from
		// cameraDisplayStyle.
		if(searchResultPerferences==null)
		{	
			searchResultPerferences = new SearchResultPerferences();
			searchResultPerferences.displayStyle = SearchResultPerferences.DisplayStyle.List;
			searchResultPerferences.cameraDisplayStyle = SearchResultPerferences.DisplayStyle.List;
			searchResultPerferences.viewScale = 2;
		}
		else
		{
			searchResultPerferences.reset();
			searchResultPerferences.displayStyle = searchResultPerferences.cameraDisplayStyle;
		}
		
		// The map is rebuilt on every search and filled only for CMS. It maps the key
		// "sourceId,deviceId" to the element id.
		searchResultPerferences.deviceIdMap = new HashMap<>();
		ArrayList<SearchDeviceInfo> serchDeviceInfoList = new ArrayList<SearchDeviceInfo>();
		SearchDeviceInfo serchDeviceInfo = null;
		ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
		// Every index is visited, unchecked ones included, because for non-CMS servers the single
		// entry is only added at the last index. If mIsDeviceCheck is empty, the list stays empty.
		for(int i = 0; i < mIsDeviceCheck.length; i++)
		{
			// CMS keeps one entry per source; other servers collect all devices into a single entry
			if(i == 0 || serverType == ProductInfo.ServerType.CMS)
			{
				serchDeviceInfo = new SearchDeviceInfo();
				serchDeviceInfo.NVR_deviceId = "";
				serchDeviceInfo.CMS_deviceId = "";
			}
			if(mIsDeviceCheck[i])
			{
				// Element indexes line up with mIsDeviceCheck indexes.
				Device device = (Device)mElementList.get(i);
				if(serverType == ProductInfo.ServerType.CMS)
				{
					boolean isDuplicate = false;
					int duplicateIndex = 0;
					int size = serchDeviceInfoList.size();
					// Scans the entries already built, from newest to oldest, for one with the
					// same sourceId. A later device of that source is appended with a leading
					// comma. For example, checked elements 3 and 7 on one source give CMS_deviceId
					// "3,7".
					while(size > 0)
					{
						if(serchDeviceInfoList.get(size - 1).sourceId.equals(device.getSourceId()))
						{
							isDuplicate = true;
							duplicateIndex = size - 1;
							break;
						}
						size--;
					}
					if(isDuplicate)
					{
						serchDeviceInfoList.get(duplicateIndex).CMS_deviceId = 
								serchDeviceInfoList.get(duplicateIndex).CMS_deviceId +
								"," + mElementList.get(i).getId();
						serchDeviceInfoList.get(duplicateIndex).NVR_deviceId = 
								serchDeviceInfoList.get(duplicateIndex).NVR_deviceId +
								"," + device.getDeviceId();
					}
					else
					{
						// A fresh entry for a new source gets its first ids here, and the trailing
						// comma is trimmed straight away. The entry is then added once.
						serchDeviceInfo.CMS_deviceId = serchDeviceInfo.CMS_deviceId +
								mElementList.get(i).getId() + ",";
						serchDeviceInfo.NVR_deviceId = serchDeviceInfo.NVR_deviceId +
								device.getDeviceId() + ",";
						serchDeviceInfo.sourceId = device.getSourceId();
						if(serchDeviceInfo.NVR_deviceId.endsWith(","))
						{
							serchDeviceInfo.NVR_deviceId = serchDeviceInfo.NVR_deviceId.substring(0, 
									serchDeviceInfo.NVR_deviceId.length()-1);
						}
						if(serchDeviceInfo.CMS_deviceId.endsWith(","))
						{
							serchDeviceInfo.CMS_deviceId = serchDeviceInfo.CMS_deviceId.substring(0, 
									serchDeviceInfo.CMS_deviceId.length()-1);
						}
						serchDeviceInfoList.add(serchDeviceInfo);	
					}
					searchResultPerferences.deviceIdMap.put(
							device.getSourceId() + "," + device.getDeviceId(), 
							device.getId());
				}
				else
				{
					// For non-CMS servers, the element ids of all checked devices collect in
					// NVR_deviceId of the one shared entry.
					serchDeviceInfo.NVR_deviceId = serchDeviceInfo.NVR_deviceId +
							mElementList.get(i).getId() + ",";
				}
			}
			// At the last index the trailing comma is trimmed and the single entry is added. If no
			// device is checked, its NVR_deviceId stays empty.
			if(i == mIsDeviceCheck.length - 1 && serverType != ProductInfo.ServerType.CMS)
			{
				if(serchDeviceInfo.NVR_deviceId.endsWith(","))
				{
					serchDeviceInfo.NVR_deviceId = serchDeviceInfo.NVR_deviceId.substring(0, 
							serchDeviceInfo.NVR_deviceId.length()-1);
				}
				serchDeviceInfoList.add(serchDeviceInfo);				
			}
		}
		searchResultPerferences.searchTime = mSearchTime;
		// startTime is 1000 less than the search time, and endTime equals it.
		searchResultPerferences.startTime = mSearchTime - 1000;
		searchResultPerferences.endTime = mSearchTime;
		searchResultPerferences.deviceInfoList = serchDeviceInfoList;
		// The check arrays are assigned by reference, so later changes to the dialog's arrays show
		// through the stored preferences.
		searchResultPerferences.isEventCheck = mIsEventCheck;
		searchResultPerferences.isDeviceCheck = mIsDeviceCheck;
		searchResultPerferences.filter = filter;
		searchResultPerferences.ENRfilter = ENRfilter;

		searchResultPerferences.searchType = mSearchType;
		searchResultPerferences.DBHelper = 
				new SearchEventDBHelper(getActivity());
		DataManager.getInstance().setSearchResultPerferences(searchResultPerferences);

		// The same choices are also copied into the hosting activity's intent extras.
		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);

		// The controller is notified only after the preferences are stored, and the dialog is
		// dismissed afterwards.
		if(mSearchController != null)
			mSearchController.onSearchCallback();
		dismissAllowingStateLoss();		
	}
}
