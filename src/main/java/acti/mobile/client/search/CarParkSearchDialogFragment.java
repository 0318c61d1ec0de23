/*
 * Runs the car-park search dialog. newInstance reuses or creates the fragment under the
 * parameter's tag and writes the extended-device list, time, type, page, the event, device and
 * extended-device checks, and the selected IDs and names into its arguments. setTitleString sets
 * the titles and loads the car-park event labels. search maps the checked event types to numeric
 * codes and passes the filter, with a CarParkSearchDBHelper, to the base class's search(filter,
 * helper).
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.EventSearchParameter;
import acti.tool.db.CarParkSearchDBHelper;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class CarParkSearchDialogFragment extends BaseExtendedDeviceSearchDialogFragment
{
	/**
	 * An existing fragment keeps its bundle, which is overwritten in place, and is detached and
	 * reattached so its view is rebuilt from the new values.
	 */
	public static CarParkSearchDialogFragment newInstance(EventSearchParameter eventSearchParameter)
	{
		CarParkSearchDialogFragment f = (CarParkSearchDialogFragment) eventSearchParameter.fm.findFragmentByTag(eventSearchParameter.tag);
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

		bundle.putStringArrayList("ExtendedDeviceList", eventSearchParameter.extenedDeviceList);
		bundle.putLong("SearchTime", eventSearchParameter.searchTime);
		bundle.putInt("SearchType", eventSearchParameter.searchType);
		bundle.putInt("CurrentPage", eventSearchParameter.mCurrentPage);

		bundle.putBooleanArray("isEventCheck", eventSearchParameter.isEventCheck);
		bundle.putBooleanArray("isDeviceCheck", eventSearchParameter.isDeviceCheck);
		bundle.putString("DeviceId", eventSearchParameter.deviceId);
		bundle.putString("ExtendedDeviceName", eventSearchParameter.extendedDeviceName);
		bundle.putString("ItemName", eventSearchParameter.itemName);
		bundle.putString("ItemId", eventSearchParameter.itemId);
		bundle.putSerializable("isExtendedDeviceCheck", eventSearchParameter.isExtendedDeviceCheck);

		if (f == null)
		{
			f = new CarParkSearchDialogFragment();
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
	protected void setTitleString()
	{
		mSearchTitle.setText(getString(R.string.carpark_Search));
		mSearchTitle2.setText(getString(R.string.carpark_Search));

		// search reads indices 0 to 6 of mIsEventCheck, so fewer than seven entries throws
		// ArrayIndexOutOfBoundsException.
		mEventTypeTextList = getResources().getStringArray(R.array.CarParkSearchEventList);
	}

	@Override
	protected void search()
	{
		// Example: checks at 0 and 5 build "101,500,", which is trimmed to "101,500". With nothing
		// checked the filter stays empty.
		String filter = "";
		if (mIsEventCheck[0])
		{
			filter += 101 + ",";
		}
		if (mIsEventCheck[1])
		{
			filter += 201 + ",";
		}
		if (mIsEventCheck[2])
		{
			filter += 300 + ",";
		}
		if (mIsEventCheck[3])
		{
			filter += 301 + ",";
		}
		if (mIsEventCheck[4])
		{
			filter += 302 + ",";
		}
		if (mIsEventCheck[5])
		{
			filter += 500 + ",";
		}
		if (mIsEventCheck[6])
		{
			filter += 400 + ",";
		}

		if (filter.endsWith(","))
		{
			filter = filter.substring(0, filter.length() - 1);
		}
		super.search(filter, new CarParkSearchDBHelper(getActivity()));
	}
}
