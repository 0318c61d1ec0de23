/*
 * Runs the event search for the single device whose ID the activity intent carries under
 * "deviceId". newInstance reuses or creates the fragment under the tag and writes the device list,
 * time, type, page and the event and device checks into its arguments. search expands the checked
 * motion and input types into per-channel tokens, adds RECORDING if checked, and stores a
 * SearchResultPerferences with a SearchEventDBHelper in DataManager. It then updates the intent,
 * calls the controller and dismisses.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.tool.db.SearchEventDBHelper;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class DeviceEventSearchDialogFragment extends BaseSearchDialogFragment
{
	/**
	 * An existing fragment is detached and reattached so its view rebuilds from the arguments
	 * updated here. A new one is themed by isLargeLayout and shown.
	 */
	public static DeviceEventSearchDialogFragment newInstance(EventSearchParameter eventSearchParameter)
	{
		DeviceEventSearchDialogFragment f = (DeviceEventSearchDialogFragment) eventSearchParameter.fm.findFragmentByTag(eventSearchParameter.tag);
		FragmentTransaction ft = eventSearchParameter.fm.beginTransaction();
		Bundle bundle;
		if (f == null)
		{
			bundle = new Bundle();
		}
		else
		{
			bundle = f.getArguments();
		}

		bundle.putStringArrayList("DeviceList", eventSearchParameter.deviceList);
		bundle.putLong("SearchTime", eventSearchParameter.searchTime);
		bundle.putInt("SearchType", eventSearchParameter.searchType);
		bundle.putInt("CurrentPage", eventSearchParameter.mCurrentPage);

		bundle.putBooleanArray("isEventCheck", eventSearchParameter.isEventCheck);
		bundle.putBooleanArray("isDeviceCheck", eventSearchParameter.isDeviceCheck);

		if (f == null)
		{
			f = new DeviceEventSearchDialogFragment();
			f.setArguments(bundle);
			if (eventSearchParameter.isLargeLayout)
			{
				f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
			}
			else
			{
				f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
			}
			f.show(eventSearchParameter.fm, eventSearchParameter.tag);
		}
		else
		{
			if (!f.isDetached())
			{
				ft.detach(f);
			}
			ft.attach(f);
		}

		ft.commitAllowingStateLoss();
		eventSearchParameter.fm.executePendingTransactions();

		return f;
	}

	@Override
	protected boolean onlyHasOneDevice()
	{
		// True only for exactly one element; an empty list gives false.
		return mElementList.size() == 1 ? true : false;
	}

	@Override
	protected void setTitleString()
	{
		mSearchTitle.setText(getString(R.string.search_title));
		mSearchTitle2.setText(getString(R.string.search_title));
		deviceTxt.setText(getString(R.string.cameras));
	}

	/**
	 * Hides the extended-device frame and fills the event-type list from
	 * DeviceEventSearchEventList. mIsEventCheck indices 0 to 2 in search follow that array's
	 * order.
	 */
	protected void setAdapter()
	{
		mExtendedDeviceFrame.setVisibility(View.GONE);

		mEventTypeTextList = getResources().getStringArray(R.array.DeviceEventSearchEventList);
		mEventListAdapter = new EventListAdapter();
		mEventTypeListView.setAdapter(mEventListAdapter);
	}

	@Override
	protected void search()
	{
		String deviceId = getActivity().getIntent().getStringExtra("deviceId"); // NVR deviceId
		String filter = "";

		// device is read only inside the motion and input branches.
		Device device = DataManager.getInstance().getDevice(deviceId);

		// Example: 2 motions and 1 input with all three types checked give "MD1|MD2|DI1|", trimmed
		// to "MD1|MD2|DI1", then "MD1|MD2|DI1,RECORDING". A device count of zero adds no tokens
		// for that type.
		if (mIsEventCheck[0])
		{
			for (int i = 1; i <= device.getMotions(); i++)
			{
				filter += "MD" + String.valueOf(i) + "|";
			}
		}
		if (mIsEventCheck[1])
		{
			for (int i = 1; i <= device.getInput(); i++)
			{
				filter += "DI" + String.valueOf(i) + "|";
			}
		}
		if (filter.endsWith("|"))
		{
			filter = filter.substring(0, filter.length() - 1);
		}

		if (mIsEventCheck[2])
		{
			// RECORDING is joined with a comma, not "|", and has no leading comma when no channel
			// tokens come before it.
			if (filter.equals(""))
			{
				filter += "RECORDING";
			}
			else
			{
				filter += ",RECORDING";
			}
		}

		ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		// One entry carrying only the NVR device ID; the CMS ID stays empty.
		SearchDeviceInfo searchDeviceInfo = new SearchDeviceInfo();
		searchDeviceInfo.NVR_deviceId = "";
		searchDeviceInfo.CMS_deviceId = "";
		searchDeviceInfo.NVR_deviceId = deviceId;
		deviceInfoList.add(searchDeviceInfo);

		// An existing preferences object is reset. A new one starts in List style with viewScale
		// 2.
		SearchResultPerferences searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
		if (searchResultPerferences == null)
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

		searchResultPerferences.searchTime = mSearchTime;
		searchResultPerferences.startTime = mSearchTime - 1000;
		searchResultPerferences.endTime = mSearchTime;
		searchResultPerferences.deviceId = deviceId;
		searchResultPerferences.deviceInfoList = deviceInfoList;
		searchResultPerferences.isEventCheck = mIsEventCheck;
		searchResultPerferences.isDeviceCheck = mIsDeviceCheck;
		searchResultPerferences.filter = filter;
		// Forces List style after the branch above, replacing the cameraDisplayStyle copied into
		// an existing object.
		searchResultPerferences.displayStyle = SearchResultPerferences.DisplayStyle.List;
		searchResultPerferences.searchType = mSearchType;
		searchResultPerferences.DBHelper = new SearchEventDBHelper(getActivity());

		DataManager.getInstance().setSearchResultPerferences(searchResultPerferences);
		// The check arrays and search time are also put on the activity intent. The arrays are the
		// same objects held by the preferences.
		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);

		if (mSearchController != null)
		{
			// 呼叫 onSearchCallback
			mSearchController.onSearchCallback();
		}

		// Dismissed after the controller callback, which runs only when a controller is set.
		dismissAllowingStateLoss();
	}
}
