/*
 * Runs a two-page search dialog: the first page picks event types and the second picks devices,
 * from either a flat list or a grouped expandable list, along with a search time chosen through
 * DateTimePickerDialog. Subclasses supply the adapters, the titles, the single-device test and the
 * search itself. onCreateView reads the saved page, time and check-flag arrays from the arguments
 * bundle, then calls initData, initShowView and setAdapter in that order, so the counters exist
 * before the buttons are enabled from them. The check arrays and counters are shared by onClick,
 * CheckBoxChangedListener and hasDeviceCheck, which together keep the Next and Search buttons
 * enabled only while a selection exists.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchType;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnExpandableListCheckChangeListener;
import acti.tool.listener.SearchController;
import acti.tool.view.ClearableEditText;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.ExpandableListAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements the click, date-time, animation and clearable-text callbacks itself, so every button,
 * the picker dialog and the page-slide animation report back to this one instance.
 */
public abstract class BaseSearchDialogFragment extends DialogFragment implements
	View.OnClickListener, OnDateTimeChangedListener, Animation.AnimationListener,
	ClearableEditTextListener
{
	protected LayoutInflater mInflater;
	
	/**
	 * Holds either EventSearchParameter.EventSettingsPage or DeviceSettingsPage, and decides which
	 * flag array a row click toggles.
	 */
	protected int mCurrentPage;											// current page displayed	
	protected long mSearchTime;	// timestamp of search time			
	/**
	 * Number of true entries in mIsEventCheck; it is recounted in initData and then adjusted on
	 * each toggle, so Next can be enabled without scanning the array.
	 */
	protected int mEventCheckCounter;									// event type check number
	protected int mSearchType;
	
	protected boolean[] mIsEventCheck;									// event type check flag
	protected String[] mEventTypeTextList;
	protected BaseAdapter mEventListAdapter;
	
	protected ArrayList<Element> mElementList;
	/**
	 * Number of true entries in mIsDeviceCheck, maintained the same way as mEventCheckCounter.
	 */
	protected int mDeviceCheckCounter;
	protected boolean[] mIsDeviceCheck;
	protected BaseAdapter mDeviceListAdapter;
	protected boolean mIsLinkedDevice;
	protected CheckBoxChangedListener mCheckBoxChangedListener;
	
	// for expandable listview
	protected long groupCheckCounter;
	protected ExpandableListAdapter mExpandableDeviceListAdapter;
	
	protected LinearLayout mDeviceFrame;
	protected LinearLayout mExtendedDeviceFrame;
	
	protected TextView mSearchTitle;
	protected TextView mSearchTitle2;
	protected TextView mDateTimePicker;
	protected ImageView mCancel;
	protected TextView deviceTxt;
	protected ImageView mNext;
	protected ImageView mPrevious;
	protected ImageView mSearch;
	
	protected ListView mEventTypeListView;
	protected ListView mDeviceListView;
	protected ExpandableListView mExpandableDeviceListView;
	
	protected SearchController mSearchController;
	
	private Button mEventTypeSelectOrClear;
	private Button mDeviceSelectOrClear;
	private Button mExtendedDeviceSelectOrClear;
	
	private Animation mlInAnim;
	private Animation mlOutAnim;
	private ViewFlipper mViewFlipper;
	
	private DateTimePickerDialog mDateTimePickerDialog;	
	
	protected ProductInfo.ServerType mServerType;	
	
	@Override
	public void onSaveInstanceState (Bundle outState) 
	{
		// Writes into the arguments bundle rather than outState, because onCreateView reads these
		// same keys back from getArguments when the fragment is recreated.
		getArguments().putInt("CurrentPage", mCurrentPage);
		getArguments().putLong("SearchTime", mSearchTime);
		getArguments().putBooleanArray("isEventCheck", mIsEventCheck);
		getArguments().putBooleanArray("isDeviceCheck", mIsDeviceCheck);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
		
		// When no product info is loaded, mServerType stays null and the ERCServer comparisons
		// below are false.
		if (DataManager.getInstance().getProductInfo() != null)
			mServerType = DataManager.getInstance().getProductInfo().getProduct();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside does not dismiss the dialog; the Cancel button is the way to close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        return dialog;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Only in landscape is the window widened to full width; portrait keeps the theme's size.
		if (height < width) {			
			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			
			int dialogHeight = getDialog().getWindow().getDecorView().getHeight();
			// A height of 0 means the decor view has not been laid out yet, so 90% of the screen
			// height is used instead, for example 1080 px giving 972 px.
			if (dialogHeight == 0) {
				params.height = (int) (height *  0.9);
			} else {
				params.height = dialogHeight;
			}			
						
			getDialog().getWindow().setAttributes(params);
		}		
		
		mInflater = inflater;
		ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.base_search_screen, container, false);
		
		Bundle args = getArguments();
		
		// Falls back to the current time when no search time was saved.
		mSearchTime = args.getLong("SearchTime", System.currentTimeMillis());
		mCurrentPage = args.getInt("CurrentPage");
		mSearchType = args.getInt("SearchType");
		
		// The saved arrays are copied, so later toggles change this fragment's copy and not the
		// bundle until the next save.
		if (args.getBooleanArray("isEventCheck") != null)
			mIsEventCheck = Arrays.copyOf(args.getBooleanArray("isEventCheck"), args.getBooleanArray("isEventCheck").length);
				
		if (args.getBooleanArray("isDeviceCheck") != null)
			mIsDeviceCheck = Arrays.copyOf(args.getBooleanArray("isDeviceCheck"), args.getBooleanArray("isDeviceCheck").length);
				
		Intent intent = getActivity().getIntent();
		mIsLinkedDevice = intent.getBooleanExtra("isLinkedDevice", false);
		
		// Must run before initShowView, since that method enables Next and Search from the
		// counters initData computes.
		initData(args.getStringArrayList("DeviceList"));
		initShowView(root);
		setAdapter();
		
		// With a single device or an ERCServer, the device page is skipped: Next shows the search
		// image, and onClick runs search() directly.
		if (onlyHasOneDevice() || mServerType == ProductInfo.ServerType.ERCServer) {
			mNext.setImageResource(R.drawable.search_background);
		}
		
		return root;
	}
	
	protected void initShowView(ViewGroup root)
	{
		mCancel = (ImageView) root.findViewById(R.id.cancel);
		mNext = (ImageView) root.findViewById(R.id.next);
		mPrevious = (ImageView) root.findViewById(R.id.previous);
		mSearch = (ImageView) root.findViewById(R.id.search);
		deviceTxt = (TextView) root.findViewById(R.id.device_text);
		mSearchTitle = (TextView) root.findViewById(R.id.search_title);
		mSearchTitle2 = (TextView) root.findViewById(R.id.search_title2);
		mDateTimePicker = (TextView) root.findViewById(R.id.date_time_picker);
		mEventTypeSelectOrClear = (Button) root.findViewById(R.id.event_type_select_or_clear);
		mDeviceSelectOrClear = (Button) root.findViewById(R.id.device_select_or_clear);
		mExtendedDeviceSelectOrClear = (Button) root.findViewById(R.id.extended_select_or_clear);
		mEventTypeListView = (ListView) root.findViewById(R.id.event_list);
		mDeviceListView = (ListView) root.findViewById(R.id.device_list);
		mExpandableDeviceListView = (ExpandableListView) root.findViewById(R.id.expandable_device_list);
		mViewFlipper = (ViewFlipper) root.findViewById(R.id.viewflipper);
		mDeviceFrame = (LinearLayout) root.findViewById(R.id.device_frame);
		mExtendedDeviceFrame = (LinearLayout) root.findViewById(R.id.extended_device_frame);
		
		// Uses the same pattern onFinalDateTime parses with, so the shown text and mSearchTime
		// stay consistent.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date d = new Date(mSearchTime);
		mDateTimePicker.setText(sdf.format(d));
		mDateTimePickerDialog = new DateTimePickerDialog(getActivity());
		mDateTimePickerDialog.setOnDateTimeChangedListener(this);
			
		mDateTimePicker.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mPrevious.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		
		mEventTypeSelectOrClear.setOnClickListener(this);
		mDeviceSelectOrClear.setOnClickListener(this);
		mExtendedDeviceSelectOrClear.setOnClickListener(this);
		
		mlInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		mlOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		mViewFlipper.setInAnimation(mlInAnim); 
		mViewFlipper.setOutAnimation(mlOutAnim);
		
		mCheckBoxChangedListener = new CheckBoxChangedListener();
		
		setTitleString();
		
		// Restoring onto the device page jumps there without animation, so no slide is played
		// during recreation.
		if (mCurrentPage == EventSearchParameter.DeviceSettingsPage) {
			showNextPage(false);
		}
		
		// Next is enabled only when at least one event type is checked; with no event array at
		// all, it is always enabled.
		if (mIsEventCheck != null) {
			if (mEventCheckCounter > 0)
				mNext.setEnabled(true);
			else
				mNext.setEnabled(false);
		} else {
			mNext.setEnabled(true);
		}
		// With no device array, Search keeps whatever state the layout gives it.
		if (mIsDeviceCheck != null) {
			if (mDeviceCheckCounter > 0)
				mSearch.setEnabled(true);
			else
				mSearch.setEnabled(false);
		}
	}	
	
	protected void initData(ArrayList<String> deviceList)
	{	
		mElementList = new ArrayList<Element>();

		if (deviceList != null) {
			// The list holds devices for event, bookmark and access-control searches and POS
			// configs for the POS searches; any other search type leaves it empty.
			if (mSearchType == SearchType.EventSearch_Server ||
				mSearchType == SearchType.EventSearch_Devcie ||
				mSearchType == SearchType.BookmarkSearch ||
				mSearchType == SearchType.AccessControlSearch)
			{
				for (int i = 0; i < deviceList.size(); i++)
					mElementList.add(DataManager.getInstance().getDevice(deviceList.get(i)));
			} else if (mSearchType == SearchType.POSSearch_Invoice ||
					   mSearchType == SearchType.POSSearch_Action)
			{
				for (int i = 0; i < deviceList.size(); i++)
					mElementList.add(DataManager.getInstance().getPOSConfig().get(deviceList.get(i)));
			} 
		}
		
		mEventCheckCounter = 0;
		if (mIsEventCheck != null) {
			// Recounts the restored flags, for example {true, false, true} gives 2.
			for (int i = 0; i < mIsEventCheck.length; i++) {
				if (mIsEventCheck[i] == true) {
					mEventCheckCounter++;
				}
			}
		}
		
		mDeviceCheckCounter = 0;
		if (mIsDeviceCheck != null) {
			for (int i = 0; i < mIsDeviceCheck.length; i++) {
				if (mIsDeviceCheck[i] == true) {
					mDeviceCheckCounter++;
				}
			}
		}
	}
	
	protected abstract void setAdapter();
	
	protected abstract void setTitleString();
		
	public void setSearchController(SearchController searchController)
	{
		mSearchController = searchController;
	}
	
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.cancel) {
			// Allows state loss so that dismissing cannot fail after the state has been saved.
			dismissAllowingStateLoss();
		} else if (id == R.id.next) {
			if (onlyHasOneDevice() || mServerType == ProductInfo.ServerType.ERCServer) {
				search();
			} else {
				if (mCurrentPage != EventSearchParameter.DeviceSettingsPage) {
					showNextPage(true);
				}
			}			
		} else if (id == R.id.previous) {
			if (mCurrentPage != EventSearchParameter.EventSettingsPage) {
				showPreviousPage();
			}	
		} else if (id == R.id.search) {
			search();
		} else if (id == R.id.date_time_picker) {
			mDateTimePickerDialog.show(mSearchTime);
		} else if (id == R.id.event_type_select_or_clear) {
			// Acts as a toggle: when everything is checked it clears all and disables Next,
			// otherwise it checks all and enables Next.
			if (mEventCheckCounter == mIsEventCheck.length) {
				mEventCheckCounter = 0;
				mNext.setEnabled(false);
				for (int i = 0; i < mIsEventCheck.length; i++) {
					mIsEventCheck[i] = false;
				}
			} else {
				mEventCheckCounter = mIsEventCheck.length;
				mNext.setEnabled(true);
				for (int i = 0; i < mIsEventCheck.length; i++) {
					mIsEventCheck[i] = true;
				}
			}
			mEventListAdapter.notifyDataSetChanged();
		} else if (id == R.id.device_select_or_clear) {
			if (mDeviceListAdapter != null && mIsDeviceCheck != null) {
				if (mDeviceCheckCounter == mIsDeviceCheck.length) {
					mDeviceCheckCounter = 0;
					for (int i = 0; i < mIsDeviceCheck.length; i++) {
						mIsDeviceCheck[i] = false;
					}
					// Search stays enabled if hasDeviceCheck still finds a checked item in the
					// expandable list, even after the flat list has been cleared.
					if (!hasDeviceCheck()) {
						mSearch.setEnabled(false);
					}
				} else {
					mDeviceCheckCounter = mIsDeviceCheck.length;
					mSearch.setEnabled(true);
					for (int i = 0; i < mIsDeviceCheck.length; i++) {
						mIsDeviceCheck[i] = true;
					}
				}
				mDeviceListAdapter.notifyDataSetChanged();
			}
		} else if (id == R.id.extended_select_or_clear) {
			if (mExpandableDeviceListAdapter != null) {
				// equals the group count only when every group is checked
				int check = 0;
				
				// With 3 groups of which 2 are checked, check is 1 + 1 - 1 = 1, which is not 3, so
				// every group gets selected. With zero groups, check equals 0, so the clear branch
				// runs.
				for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
					if (((Group) mExpandableDeviceListAdapter.getGroup(i)).getChecked()) {
						check++;
					} else {
						check--;
					}
				}
				
				if (check == mExpandableDeviceListAdapter.getGroupCount()) {
					// Clearing a group also clears each child, so hasDeviceCheck, which looks at
					// children when there are any, sees nothing checked.
					for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
						Group group = (Group) mExpandableDeviceListAdapter.getGroup(i);
						group.setChecked(false);

						for (int j = 0; j < group.getChildrenCount(); j++) {
							group.getChildItem(j).setChecked(false);
						}
					}
					groupCheckCounter = 0;
					mSearch.setEnabled(false);
				} else {
					for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
						Group group = (Group) mExpandableDeviceListAdapter.getGroup(i);
						group.setChecked(true);
						
						for (int j = 0; j < group.getChildrenCount(); j++) {
							group.getChildItem(j).setChecked(true);
						}
					}
					groupCheckCounter = mExpandableDeviceListAdapter.getGroupCount();
					mSearch.setEnabled(true);
				}
				mExpandableDeviceListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	protected abstract boolean onlyHasOneDevice();
	
	protected abstract void search(); 
	
	protected void showPreviousPage()
	{
		// Reloads the left-to-right slide animations each time, because showNextPage replaces them
		// with the opposite direction or with null.
		mlInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		mlOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		mViewFlipper.setInAnimation(mlInAnim);
		mViewFlipper.setOutAnimation(mlOutAnim);
		 
		mViewFlipper.showPrevious();

		mCurrentPage = EventSearchParameter.EventSettingsPage;
	}
	
	protected void showNextPage(boolean isAnimation)
	{
		closeKeyboard();
		
		if (isAnimation) {
			mlInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			// Only the incoming animation carries the listener, which disables the buttons while
			// the slide runs and enables them again when it ends.
			mlInAnim.setAnimationListener(this);
			mlOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			mViewFlipper.setInAnimation(mlInAnim);
			mViewFlipper.setOutAnimation(mlOutAnim);
		} else {
			// Null animations make the page switch instantly; this path is used when restoring
			// state.
			mViewFlipper.setInAnimation(null); 
			mViewFlipper.setOutAnimation(null);
		}
		
		mViewFlipper.showPrevious();
		
		mCurrentPage = EventSearchParameter.DeviceSettingsPage;
	}
	
	private void closeKeyboard() {
		// peekDecorView returns null if the window has no decor yet, in which case there is no
		// keyboard to hide.
		View view = getDialog().getWindow().peekDecorView();
		if (view != null) {
		    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Lists the event types from mEventTypeTextList, with each row's checkbox mirroring
	 * mIsEventCheck at the same index.
	 */
	protected class EventListAdapter extends BaseAdapter
	{
		public int getCount() 
		{
			return mEventTypeTextList.length;
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			ViewTag viewTag;
			
			// Reuses the recycled row and its cached ViewTag, so findViewById runs only when a row
			// is first inflated.
			if (v == null) {
				v = LayoutInflater.from(BaseSearchDialogFragment.this.getActivity()).inflate(R.layout.device_list_item, null);
				viewTag = new ViewTag();
				viewTag.text = (TextView) v.findViewById(R.id.text);
				viewTag.check = (CheckBox) v.findViewById(R.id.ckecker);
				v.setTag(viewTag);
			} else {
				viewTag = (ViewTag) v.getTag();
			}
			viewTag.text.setText(mEventTypeTextList[position]);
			// The checkbox itself ignores taps, so the whole row's click goes to
			// mCheckBoxChangedListener, which flips the flag and redraws the box.
			viewTag.check.setClickable(false);
			viewTag.check.setChecked(mIsEventCheck[position]);
			// The row position is stored on the checkbox so the listener can find the flag to
			// toggle.
			viewTag.check.setTag(position);
			v.setOnClickListener(mCheckBoxChangedListener);
			
			return v;
		}
	}
	
	protected class ViewTag
	{
		public TextView text;
		public CheckBox check;
	}
	
	/**
	 * Handles row clicks for both pages and the check-change callbacks from the expandable device
	 * list, keeping the counters and the Next and Search buttons in step with the flags.
	 */
	private class CheckBoxChangedListener implements View.OnClickListener, OnExpandableListCheckChangeListener
	{
		public void onClick(View v)
		{
			CheckBox check;
			// Accepts either the checkbox or the row view; for a row, the checkbox comes from its
			// ViewTag.
			if (v instanceof CheckBox) {
				check = (CheckBox) v;
			} else {
				check = ((ViewTag) v.getTag()).check;
			}
			
			switch (v.getId())
			{			
			default:
				int position = (Integer) check.getTag();

				// The current page chooses which array is toggled, so the event and device lists
				// can share this one listener.
				if (mCurrentPage == EventSearchParameter.EventSettingsPage) {
					mIsEventCheck[position] = !mIsEventCheck[position];
					check.setChecked(mIsEventCheck[position]);
					
					if (mIsEventCheck[position]) {
						mEventCheckCounter++;
					} else {
						mEventCheckCounter--;
					}
	
					if (mEventCheckCounter > 0)
						mNext.setEnabled(true);
					else 
						mNext.setEnabled(false);
				} else if (mCurrentPage == EventSearchParameter.DeviceSettingsPage) {
					mIsDeviceCheck[position] = !mIsDeviceCheck[position];
					
					check.setChecked(mIsDeviceCheck[position]);

					if (mIsDeviceCheck[position]) {
						mDeviceCheckCounter++;
					} else {
						mDeviceCheckCounter--;
					}
					
					// Uses hasDeviceCheck rather than the counter alone, so a check remaining in
					// the expandable list keeps Search enabled.
					if (hasDeviceCheck()) 
						mSearch.setEnabled(true);
					else
						mSearch.setEnabled(false);
				}
				break;
			}

		}

		@Override
		public void OnCheckBoxChangeListener() {
			// Called after a checkbox in the expandable list changes; it re-evaluates Search from
			// every list.
			if (hasDeviceCheck()) 
				mSearch.setEnabled(true);
			else
				mSearch.setEnabled(false);
		}

		@Override
		public void onGroupCheckCounterChangeListener(boolean increment) {
			// Moves groupCheckCounter one step per group check change reported by the expandable
			// list.
			if (increment) {
				groupCheckCounter++;
			} else {
				groupCheckCounter--;
			}
		}
	}
	
	@Override
	public void onFinalDateTime(String date, String time)
	{
		// The combined string must match yyyy/MM/dd HH:mm:ss. If parsing fails, mSearchTime keeps
		// its old value while the label still shows the new text.
		String s = date + " " + time;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		try 
		{
			Date d = sdf.parse(s);
			mSearchTime = d.getTime();
		} catch (ParseException e) {}
		
		mDateTimePicker.setText(s);
	}
	
	public void onAnimationEnd(Animation animation) 
	{
		setButtonClcikable(true);
	}
	
	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) 
	{
		setButtonClcikable(false);
	}
	
	/**
	 * Blocks the navigation and Search buttons during a slide, so a second page change cannot
	 * start mid-animation.
	 */
	private void setButtonClcikable(boolean check)
	{
		mCancel.setClickable(check);
		mNext.setClickable(check);
		mPrevious.setClickable(check);
		mSearch.setClickable(check);
	}

	/**
	 * A group with no children counts when the group itself is checked; a group with children
	 * counts only through a checked child, whatever the group's own flag. After that, the flat
	 * list counts when its counter is positive.
	 */
	private boolean hasDeviceCheck() {
		if (mExpandableDeviceListAdapter != null) {

			for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
				Group groupItem = (Group) mExpandableDeviceListAdapter.getGroup(i);
				
				if (groupItem.getChildrenCount() == 0) {
					if (groupItem.getChecked()) {
						return true;
					}
				} else {
					for (int j = 0; j < groupItem.getChildrenCount(); j++) {
						if (groupItem.getChildItem(j).getChecked()) {
							return true;
						}
					}
				}		
			}
		}
		
		if (mDeviceListAdapter != null && mIsDeviceCheck != null && mDeviceCheckCounter > 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void afterTextChanged(Editable arg0, ClearableEditText editText) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0,
			ClearableEditText editText) {
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
	}
}
