/*
 * Runs the bookmark search dialog. newInstance reuses the fragment registered under the
 * parameter's tag, or creates and shows a new one, and writes the search inputs into its arguments
 * bundle. initShowView replaces the base custom-requirement area with a creator picker, a keyword
 * box and an exact-match checkbox, and fills them from those arguments. onSaveInstanceState writes
 * the typed values back into the same bundle, so a rebuilt view shows them again. search turns the
 * checked devices and the typed fields into a SearchResultPerferences stored in DataManager,
 * copies some values into the activity intent, calls the controller and dismisses.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.Source;
import acti.data.struct.User;
import acti.tool.db.BookmarkSearchDBHelper;
import acti.tool.sort.Sort;
import acti.tool.view.ClearableEditText;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkSearchDialogFragment extends BaseSearchDialogFragment
{
	/**
	 * Created in initShowView. onClick checks isListShowing, so repeated taps on the creator frame
	 * do not stack a second list.
	 */
	private SingleDialog mSingleDialog;

	/**
	 * A copy of DataManager's user list, sorted by domain name in initData. A position picked in
	 * the creator list is an index into this list, so the two must keep the same order.
	 */
	private ArrayList<Element> mUserList;

	private ClearableEditText mKeyword;
	private TextView mCreator;
	private CheckBox mExact_match_check;

	private RelativeLayout mCreatorFrame;
	private ImageView mCreatorArrow;
	private ImageButton mCreatorClean;

	/**
	 * If a fragment exists under the tag, its existing arguments bundle is updated in place,
	 * because setArguments is only called on a new instance. A new instance gets the large or
	 * full-screen theme from isLargeLayout. executePendingTransactions runs the commit at once, so
	 * the returned fragment is already shown or reattached.
	 */
	public static BookmarkSearchDialogFragment newInstance(EventSearchParameter eventSearchParameter)
	{
		BookmarkSearchDialogFragment f = (BookmarkSearchDialogFragment) eventSearchParameter.fm.findFragmentByTag(eventSearchParameter.tag);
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

		bundle.putBooleanArray("isDeviceCheck", eventSearchParameter.isDeviceCheck);

		bundle.putString("Creator", eventSearchParameter.creator);
		bundle.putString("Keyword", eventSearchParameter.keyword);

		if (f == null)
		{
			f = new BookmarkSearchDialogFragment();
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
			// Detaching and then reattaching in one transaction tears down and rebuilds the view,
			// so initShowView runs again and reads the arguments just written.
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving into the arguments bundle rather than outState lets the next initShowView restore
		// the creator and keyword from the same keys that newInstance writes.
		getArguments().putString("Creator", mCreator.getText().toString());
		getArguments().putString("Keyword", mKeyword.getText().toString());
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
		mSearchTitle.setText(getString(R.string.bookmark_Search));
		mSearchTitle2.setText(getString(R.string.bookmark_Search));
	}

	@Override
	protected void initShowView(ViewGroup rootView)
	{
		super.initShowView(rootView);

		LinearLayout mEventTypeFrame = (LinearLayout) rootView.findViewById(R.id.event_type_frame);
		LinearLayout customRequirementFrame = (LinearLayout) rootView.findViewById(R.id.custom_requirement_frame);

		// The bookmark fields are inflated separately and placed into customRequirementFrame,
		// while the base event-type frame is hidden.
		ViewGroup mExtenedItemGroup = (ViewGroup) mInflater.inflate(R.layout.bookmark_search_event_type, null, false);
		mCreator = (TextView) mExtenedItemGroup.findViewById(R.id.creator);
		mKeyword = (ClearableEditText) mExtenedItemGroup.findViewById(R.id.keyword);
		mCreatorFrame = (RelativeLayout) mExtenedItemGroup.findViewById(R.id.creator_frame);
		mCreatorArrow = (ImageView) mExtenedItemGroup.findViewById(R.id.creator_arrow);
		mCreatorClean = (ImageButton) mExtenedItemGroup.findViewById(R.id.creator_clean);
		mExact_match_check = (CheckBox) mExtenedItemGroup.findViewById(R.id.exact_match_check);

		mEventTypeFrame.setVisibility(View.GONE);
		customRequirementFrame.setVisibility(View.VISIBLE);

		mCreatorArrow.setOnClickListener(this);
		mCreatorClean.setOnClickListener(this);
		mCreatorFrame.setOnClickListener(this);

		mKeyword.setListener(this);

		mSingleDialog = new SingleDialog(getActivity());
		// Clearing first keeps a rebuilt view, after detach and attach, from holding two copies of
		// the bookmark fields.
		customRequirementFrame.removeAllViews();
		customRequirementFrame.addView(mExtenedItemGroup);

		mKeyword.setText(getArguments().getString("Keyword"));
		mCreator.setText(getArguments().getString("Creator"));
		// Called after restoring the creator text, so a restored non-empty creator shows the clear
		// button instead of the arrow.
		adjustCreatorUI();
		// Keeps the soft keyboard hidden when the dialog opens, even though the keyword box is
		// present.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void initData(ArrayList<String> deviceList)
	{
		super.initData(deviceList);

		mUserList = new ArrayList<Element>();
		// With no user list in DataManager, mUserList stays empty and the creator picker lists
		// nothing.
		if (DataManager.getInstance().getUserList() != null)
		{
			mUserList.addAll(DataManager.getInstance().getUserList());
			// The sort takes inclusive bounds, so an empty list passes 0 and -1.
			Sort.UserListSortByDominName(mUserList, 0, mUserList.size() - 1);
		}
	}

	/**
	 * Shows the arrow when no creator is chosen and the clear button when one is. INVISIBLE keeps
	 * the hidden view's space, so the layout does not shift.
	 */
	private void adjustCreatorUI()
	{
		String strCreator = mCreator.getText().toString();
		if (strCreator.length() > 0)
		{
			mCreatorArrow.setVisibility(View.INVISIBLE);
			mCreatorClean.setVisibility(View.VISIBLE);
		}
		else
		{
			mCreatorArrow.setVisibility(View.VISIBLE);
			mCreatorClean.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.creator_frame)
		{
			if (!mSingleDialog.isListShowing())
			{
				// Every entry of mUserList is cast to User. The array holds only the domain
				// strings, in the same order as the list.
				final String[] mUserArray = new String[mUserList.size()];

				for (int i = 0; i < mUserList.size(); i++)
				{
					mUserArray[i] = ((User) mUserList.get(i)).strDomain;
				}

				mSingleDialog.showListDialog(R.string.creator_select, mUserArray, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Guards the picked index against the list bounds before it is read from
						// mUserArray.
						if ((which >= 0) && (which < mUserList.size()))
						{
							mCreator.setText(mUserArray[which].toString());
							adjustCreatorUI();
						}
					}
				});
			}
		}
		else if (id == R.id.creator_clean)
		{
			// An empty creator is later sent to the search as an empty string after trim.
			mCreator.setText("");
			adjustCreatorUI();
		}
		else
		{
			super.onClick(v);
		}
	}

	/**
	 * Uses this file's adapter for the device list and hides the extended-device frame, which
	 * bookmark search does not use.
	 */
	protected void setAdapter()
	{
		mDeviceListAdapter = new DeviceListAdapter();
		mDeviceListView.setAdapter(mDeviceListAdapter);
		mExtendedDeviceFrame.setVisibility(View.GONE);
	}

	/**
	 * The null checks cover calls made before initShowView has assigned the views. The keyboard is
	 * hidden through the creator's window token, and focus then moves to the keyword box.
	 */
	protected void showNextPage(boolean isSearch)
	{
		super.showNextPage(isSearch);
		// Edit Box Focus 處理
		if (mCreator != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCreator.getWindowToken(), 0);
		}
		if (mKeyword != null)
		{
			mKeyword.requestFocus();
		}
	}

	@Override
	protected void search()
	{
		// An existing preferences object is reset and keeps cameraDisplayStyle as its display
		// style. A new one starts in List style with viewScale 2.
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
		// A new map and DB helper on each search, so entries from an earlier search do not carry
		// over.
		searchResultPerferences.deviceIdMap = new HashMap<String, String>();
		searchResultPerferences.DBHelper = new BookmarkSearchDBHelper(getActivity());

		ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		SearchDeviceInfo device = null;

		boolean isMatch = false;
		int matchIndex = 0;

		// For CMS a fresh SearchDeviceInfo is made at every index and is added only if it is
		// checked and its source is new. For other products one object is made at index 0 and
		// collects every checked ID, and it is added at the last index.
		for (int i = 0; i < mIsDeviceCheck.length; i++)
		{
			if (i == 0 || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
			{
				device = new SearchDeviceInfo();
				device.NVR_deviceId = "";
				device.CMS_deviceId = "";
			}

			if (mIsDeviceCheck[i])
			{
				Device mdevice = (Device) mElementList.get(i);

				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
				{
					// 尋找同一 source 的項目
					for (int j = deviceInfoList.size(); j > 0; j--)
					{
						if (deviceInfoList.get(j - 1).sourceId.equals(mdevice.getSourceId()))
						{
							isMatch = true;
							matchIndex = j - 1;
							break;
						}
						else
						{
							isMatch = false;
						}
					}

					// Example: checked devices with sources A, B and A and element IDs 5, 7 and 9
					// give entries A (CMS "5,9") and B (CMS "7"). NVR IDs are grouped the same
					// way.
					if (isMatch)
					{
						deviceInfoList.get(matchIndex).CMS_deviceId += "," + mElementList.get(i).getId();
						deviceInfoList.get(matchIndex).NVR_deviceId += "," + mdevice.getDeviceId();
					}
					else
					{
						device.CMS_deviceId += mElementList.get(i).getId() + ",";
						device.NVR_deviceId += mdevice.getDeviceId() + ",";
						device.sourceId = mdevice.getSourceId();
						// A new entry holds a single ID followed by a comma, so the trim leaves
						// just that ID. Later matches then add ",id" in front of each further ID.
						if (device.NVR_deviceId.endsWith(","))
						{
							device.NVR_deviceId = device.NVR_deviceId.substring(0, device.NVR_deviceId.length() - 1);
						}
						if (device.CMS_deviceId.endsWith(","))
						{
							device.CMS_deviceId = device.CMS_deviceId.substring(0, device.CMS_deviceId.length() - 1);
						}
						deviceInfoList.add(device);
					}

					// Maps "sourceId,deviceId" back to the element ID for the same device.
					searchResultPerferences.deviceIdMap.put(mdevice.getSourceId() + "," + mdevice.getDeviceId(), mdevice.getId());
				}
				else
				{
					device.NVR_deviceId += mElementList.get(i).getId() + ",";
				}
			}

			// Example: checks [true, false, true] on IDs 3, 4 and 5 build "3,5,", which is trimmed
			// to "3,5". With no device checked, one entry with an empty NVR ID is still added.
			if (i == mIsDeviceCheck.length - 1 && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS)
			{
				if (device.NVR_deviceId.endsWith(","))
				{
					device.NVR_deviceId = device.NVR_deviceId.substring(0, device.NVR_deviceId.length() - 1);
				}
				deviceInfoList.add(device);
			}

		}

		HashMap<String, String> searchKeyword = new HashMap<String, String>();
		// Values are trimmed. exact_match is stored as the text "true" or "false".
		searchKeyword.put("creator", mCreator.getText().toString().trim());
		searchKeyword.put("keyword", mKeyword.getText().toString().trim());
		searchKeyword.put("exact_match", String.valueOf(mExact_match_check.isChecked()));

		searchResultPerferences.searchTime = mSearchTime;
		// The window is 1000 below searchTime up to searchTime itself.
		searchResultPerferences.startTime = mSearchTime - 1000;
		searchResultPerferences.endTime = mSearchTime;
		// Stores a reference to the same array, so later changes to mIsDeviceCheck are visible
		// through the preferences.
		searchResultPerferences.isDeviceCheck = mIsDeviceCheck;
		searchResultPerferences.deviceInfoList = deviceInfoList;
		searchResultPerferences.searchKeyword = searchKeyword;
		searchResultPerferences.searchType = mSearchType;

		DataManager.getInstance().setSearchResultPerferences(searchResultPerferences);
		// The same selections are also placed on the activity intent under these keys.
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("searchKeyWord", searchResultPerferences.searchKeyword);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);

		if (mSearchController != null)
		{
			// 呼叫 onSearchCallback
			mSearchController.onSearchCallback();
		}

		// Dismissed only after the controller callback has run, so the callback sees the new
		// preferences.
		dismissAllowingStateLoss();
	}

	/**
	 * Rows mirror mIsDeviceCheck by position. getItem returns null, so callers use positions
	 * rather than items.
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
			// Recycled rows keep their ViewTag, so the text and checkbox are found only once per
			// row view.
			View view = convertView;
			ViewTag tag;
			if (view == null)
			{
				view = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);

				tag = new ViewTag();
				tag.text = (TextView) view.findViewById(R.id.text);
				tag.check = (CheckBox) view.findViewById(R.id.ckecker);
				view.setTag(tag);
			}
			else
			{
				tag = (ViewTag) view.getTag();
			}

			Device device = (Device) mElementList.get(position);

			if (device != null)
			{
				// CMS and BKS rows show the source ID and name before the device ID and name.
				// Other products show the element ID and name.
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
						|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
				{
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					tag.text.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName());
				}
				else
				{
					tag.text.setText(device.getId() + " " + device.getName());
				}

				// The checkbox does not take clicks itself. The row click goes to
				// mCheckBoxChangedListener, and the row's position is kept in the checkbox tag.
				tag.check.setClickable(false);
				tag.check.setChecked(mIsDeviceCheck[position]);
				tag.check.setTag(position);
				view.setOnClickListener(mCheckBoxChangedListener);
			}

			return view;
		}

	}

}
