/*
 * Shows search results for one search type in an embedded SearchResultFragment, and handles the
 * filter dialogs and toolbar that drive it. onCreate checks DataManager state first, then initShow
 * reads the intent extras and works out the check arrays. A posted runnable sizes the grid once
 * the layout has a width, and then the adapter is initialised. showSearchDialog builds a dialog
 * fragment per type with this activity as its SearchController; onSearchCallback re-reads the
 * extras and starts the search. The result callbacks re-enable the toolbar buttons. The
 * SearchResultPerferences object obtained from DataManager is changed in place by display mode,
 * column, date and search-time changes.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.data.struct.SearchType;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.SearchController;
import acti.tool.listener.SearchResultListener;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.SlideableToolBar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click, touch, menu, quick-action, date-picker and search callback listener for every
 * view and dialog it creates, so each callback branches on the view id or source id.
 */
public class SearchResult extends JActivity implements View.OnClickListener, GlobalMenuListListener,
		OnSlideableToolBarChangedListener, SearchController, OnActionItemClickListener, View.OnTouchListener,
		SearchResultListener, OnDateTimeChangedListener {
	/**
	 * Id given to the column-count quick-action panel so the QuickAction onItemClick can tell it
	 * apart by source.getId().
	 */
	private final int VIEW_SCALE = 0;
	private SlideableToolBar mToolbar;
	private ImageView mBack, mGlobalMenu, mDisplayListMode, mDisplayCardMode, mCalendar, mGoToSearhTime, mViewScale;
	private GlobalMenuList mGlobalMenuList;
	private QuickAction mViewScalePanel;
	private int searchType;
	private ArrayList<String> mDeviceList, mExtenedDeviceList;
	/**
	 * Per-index selection flags passed straight to the search dialog; isDeviceCheck lines up with
	 * mDeviceList by index.
	 */
	private boolean isEventCheck[], isDeviceCheck[];
	private ArrayList<Group> mExtendedDeviceCheck;
	private HashMap<String, String> mSearchKeyWord;
	/**
	 * Search time in epoch milliseconds, shown in the date picker and handed to the dialog.
	 */
	private long mSearchTime;
	private SearchResultFragment mSearchResult;
	private RelativeLayout mSearchResultFragmentLayout;
	private View toolbarTip;
	private View popWindowOutsidView;
	/**
	 * Largest column count that fits the result area; it stays 0 until the posted layout runnable
	 * in initShow runs.
	 */
	private int Cell_Count;
	/**
	 * Shared preferences object from DataManager, either the linked-device one or the normal one
	 * depending on the isLinkedDevice extra.
	 */
	private SearchResultPerferences mSearchResultPerferences;
	private boolean isFromSearchResult;
	private boolean mIsLargeLayout;
	private DateTimePickerDialog dateTimePickerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a DataManager instance the activity closes at once and no views are set up.
		if (DataManager.isInstanceNull()) {
			finish();
		} else if (DataManager.getInstance().getProductInfo() == null) {
			// With no product info, the activity stack is cleared and the app restarts at
			// MainMobileClientActivity, with NEW_TASK and CLEAR_TOP; this screen never sets its
			// content view.
			AppManager.removeAllActivityStack();
			Intent i = new Intent(this, MainMobileClientActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			isFromSearchResult = getIntent().getBooleanExtra("isFromSearchResult", false);
			setContentView(R.layout.search_result);
			initShow();
			// On recreation the FragmentManager restores an open dialog, and this branch
			// reattaches this activity as its controller. The tags must match those set in
			// showSearchDialog, and both POS types share "POSSearch".
			if (savedInstanceState != null) {
				String tag = "";
				if (searchType == SearchType.EventSearch_Devcie) {
					tag = "DeviceEventSearch";
				} else if (searchType == SearchType.EventSearch_Server) {
					tag = "ServerEventSearch";
				} else if (searchType == SearchType.BookmarkSearch) {
					tag = "BookmarkSearch";
				} else if (searchType == SearchType.NetworkDIOSearch) {
					tag = "NetworkDIOSearch";
				} else if (searchType == SearchType.CarParkSearch) {
					tag = "CarParkSearch";
				} else if (searchType == SearchType.AccessControlSearch) {
					tag = "AccessControlSearch";
				} else if (searchType == SearchType.POSSearch_Action || searchType == SearchType.POSSearch_Invoice) {
					tag = "POSSearch";
				}
				BaseSearchDialogFragment searchDialogFragment = (BaseSearchDialogFragment) getFragmentManager()
						.findFragmentByTag(tag);
				// Null when no dialog was open, or when the search type matched none of the tags
				// above.
				if (searchDialogFragment != null) {
					searchDialogFragment.setSearchController(this);
				}
			} else if (!isFromSearchResult) {
				if (mSearchResultPerferences != null) {
					if (getIntent().getBooleanExtra("isLinkedDevice", false)) {
						DataManager.getInstance().getLinkedDeviceSearchResultPerferences().reset();
					} else {
						DataManager.getInstance().getSearchResultPerferences().reset();
					}
				}
				showSearchDialog();
			}
		}
	}

	private void initShow() {
		mBack = (ImageView) findViewById(R.id.back);
		mGlobalMenu = (ImageView) findViewById(R.id.global_menu);
		mToolbar = (SlideableToolBar) findViewById(R.id.tool_bar);
		mDisplayListMode = (ImageView) findViewById(R.id.display_list_mode);
		mDisplayCardMode = (ImageView) findViewById(R.id.display_card_mode);
		mCalendar = (ImageView) findViewById(R.id.calendar);
		mGoToSearhTime = (ImageView) findViewById(R.id.go_to_search_time);
		mViewScale = (ImageView) findViewById(R.id.view_scale);
		mSearchResultFragmentLayout = (RelativeLayout) findViewById(R.id.search_result_fragment);
		toolbarTip = findViewById(R.id.toolbar_tip);
		popWindowOutsidView = findViewById(R.id.pop_window_outside_view);
		mViewScalePanel = new QuickAction(this, QuickAction.NORMAL_ICON);
		dateTimePickerDialog = new DateTimePickerDialog(this);

		// Only the back button is null-checked; the other views are used directly.
		if (mBack != null) {
			mBack.setOnClickListener(this);
		}
		mGlobalMenu.setOnClickListener(this);
		mToolbar.setOnStatusChangeListener(this);
		mDisplayListMode.setOnClickListener(this);
		mDisplayCardMode.setOnClickListener(this);
		mCalendar.setOnClickListener(this);
		mGoToSearhTime.setOnClickListener(this);
		mViewScale.setOnClickListener(this);
		mViewScalePanel.setOnActionItemClickListener(this);
		mToolbar.setOnTouchListener(this);
		toolbarTip.setOnClickListener(this);
		popWindowOutsidView.setOnTouchListener(this);
		dateTimePickerDialog.setOnDateTimeChangedListener(this);

		// Lets the QuickAction onItemClick recognise this panel through VIEW_SCALE.
		mViewScalePanel.setId(VIEW_SCALE);

		// The popup's animation style is chosen by the current orientation.
		int arrowId = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 3;
		mViewScalePanel.setAnimStyle(arrowId);

		// Whether the toolbar tip shows is stored per orientation in this preference file and
		// defaults to visible; onClick on the tip writes false under the same key.
		SharedPreferences preferences = getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE);

		if (preferences.getBoolean(orientation + ":isToolBarTipVisible", true)) {
			toolbarTip.setVisibility(View.VISIBLE);
		} else {
			toolbarTip.setVisibility(View.GONE);
		}

		mGlobalMenuList = GlobalMenuFactory.getInstance().createSearchResultMenu(this, this);
		// Toolbar actions stay disabled until OnSearchResultSuccess or OnSearchResultNoFound
		// re-enables them.
		setButtonEnable(false);

		mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);
		// A missing SearchType extra falls back to server event search, and a missing currentTime
		// falls back to now.
		searchType = getIntent().getIntExtra("SearchType", SearchType.EventSearch_Server);
		mDeviceList = getIntent().getStringArrayListExtra("searchDeviceList");
		mExtenedDeviceList = getIntent().getStringArrayListExtra("searchExtenedDeviceList");
		isEventCheck = getIntent().getBooleanArrayExtra("isEventCheck");
		isDeviceCheck = getIntent().getBooleanArrayExtra("isDeviceCheck");
		mExtendedDeviceCheck = (ArrayList<Group>) getIntent().getSerializableExtra("isExtendedDeviceCheck");
		mSearchKeyWord = (HashMap<String, String>) getIntent().getSerializableExtra("searchKeyWord");
		mSearchTime = getIntent().getLongExtra("currentTime", System.currentTimeMillis());
		String deviceId = getIntent().getStringExtra("deviceId");
		String itemId = getIntent().getStringExtra("itemId");

		if (getIntent().getBooleanExtra("isLinkedDevice", false)) {
			mSearchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
		} else {
			mSearchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
		}

		// Order of sources: the isDeviceCheck extra first, then the saved flags when returning
		// from a result screen of the same type, then flags built from mDeviceList. For example,
		// with mDeviceList ["A", "A,3"], deviceId "A" and itemId "3", the key "A,3" sets index 1.
		// An unmatched id leaves every flag false, and with no deviceId a one-entry list gets its
		// only device checked.
		if (isDeviceCheck == null) {
			if (mSearchResultPerferences != null && mSearchResultPerferences.searchType == searchType
					&& isFromSearchResult) {
				isDeviceCheck = mSearchResultPerferences.isDeviceCheck;
			} else if (mDeviceList != null) {
				isDeviceCheck = new boolean[mDeviceList.size()];
				if (deviceId != null) {
					if (itemId != null) {
						deviceId = deviceId + "," + itemId;
					}
					if (mDeviceList.indexOf(deviceId) != -1) {
						isDeviceCheck[mDeviceList.indexOf(deviceId)] = true;
					}
				} else {
					if (mDeviceList.size() == 1) {
						isDeviceCheck[0] = true;
					}
				}
			}
		}

		// Extended-device selection is only restored from preferences when returning from a result
		// screen of the same type; otherwise it stays null.
		if (mExtendedDeviceCheck == null) {
			if (mSearchResultPerferences != null && mSearchResultPerferences.searchType == searchType
					&& isFromSearchResult) {
				mExtendedDeviceCheck = mSearchResultPerferences.isExtendedDeviceCheck;
			}
		}

		// Unlike device flags, saved event flags are reused whenever the type matches, even on a
		// fresh entry. The defaults differ in length per type: server 20 with the first two on,
		// device 3, network DIO 2, car park 7 all on, access control 15 and POS 19 all off.
		// Bookmark search gets none and stays null.
		if (isEventCheck == null) {
			if (mSearchResultPerferences != null && mSearchResultPerferences.searchType == searchType) {
				isEventCheck = mSearchResultPerferences.isEventCheck;
			} else if (searchType == SearchType.EventSearch_Server) {
				isEventCheck = new boolean[] { true, true, false, false, false, false, false, false, false, false,
						false, false, false, false, false, false, false, false, false, false };
			} else if (searchType == SearchType.EventSearch_Devcie) {
				isEventCheck = new boolean[] { true, true, false };
			} else if (searchType == SearchType.NetworkDIOSearch) {
				isEventCheck = new boolean[] { true, true };
			} else if (searchType == SearchType.CarParkSearch) {
				isEventCheck = new boolean[] { true, true, true, true, true, true, true };
			} else if (searchType == SearchType.AccessControlSearch) {
				isEventCheck = new boolean[] { false, false, false, false, false, false, false, false, false, false,
						false, false, false, false, false };
			} else if (searchType == SearchType.POSSearch_Invoice || searchType == SearchType.POSSearch_Action) {
				isEventCheck = new boolean[] { false, false, false, false, false, false, false, false, false, false,
						false, false, false, false, false, false, false, false, false };
			}
		}

		// The results fragment goes into the search_result_fragment container under the tag
		// "SearchResult" and reports back through the SearchResultListener callbacks.
		mSearchResult = SearchResultFragment.newInstance(getFragmentManager(), R.id.search_result_fragment,
				"SearchResult");
		mSearchResult.setSearchResultCallBackListener(this);
		mSearchResult.setSearchType(searchType);

		adjustToolBar();

		// Posted so it runs after layout, when getWidth returns the real width instead of 0.
		mSearchResultFragmentLayout.post(new Runnable() {

			@Override
			public void run() {
				// Number of 140dp columns that fit in the layout, at most 8
				int width = mSearchResultFragmentLayout.getWidth();
				// For example, a 1080 px wide area at density 3 makes 140 dp equal 420 px, so 1080
				// / 420 gives 2 columns. A 2560 px area at density 2 gives 2560 / 280 = 9, which
				// is clamped to 8. Widths under 140 dp give 0.
				Cell_Count = width / JUtil.dip2px(SearchResult.this, 140);

				if (Cell_Count > 8) {
					Cell_Count = 8;
				}

				// A saved column count larger than the current width allows is lowered in place,
				// so it also changes for later screens that use the same preferences.
				if (mSearchResultPerferences != null && mSearchResultPerferences.viewScale > Cell_Count) {
					mSearchResultPerferences.viewScale = Cell_Count;
				}

				if (mSearchResult != null && mSearchResultPerferences != null
						&& mSearchResultPerferences.displayStyle == DisplayStyle.Card) {
					mSearchResult.setItemColumns(mSearchResultPerferences.viewScale);
				}

				mViewScalePanel.removeAllActionItem();
				mViewScalePanel.setColumn(Cell_Count);

				// Items start at 2 columns, so the item for i columns has actionId i and sits at
				// index i - 2. onItemClick and onSearchCallback rely on that offset when swapping
				// icons. The current scale gets the focus icon.
				for (int i = 2; i <= Cell_Count; i++) {
					String large = "drawable/icon_bg_2x";
					int smallId = getResources().getIdentifier(large, null, getPackageName());
					large = "drawable/viewscale_" + String.valueOf(i) + "_enable_2x";
					int largeId = getResources().getIdentifier(large, null, getPackageName());

					if (mSearchResultPerferences != null && mSearchResultPerferences.viewScale == i) {
						large = "drawable/viewscale_" + String.valueOf(i) + "_focus_2x";
						largeId = getResources().getIdentifier(large, null, getPackageName());
					}
					final ActionItem itemAdd = new ActionItem(i, largeId, smallId);
					mViewScalePanel.addActionItem(itemAdd);
				}

				// Cell sizes are handed to the fragment before initAdapter, so the adapter starts
				// with the right dimensions.
				adjustOneCellHight();
				mSearchResult.initAdapter();
			}
		});
	}

	/**
	 * Card mode splits the width into viewScale columns with a 4:3 image. For example, width 1080
	 * and 3 columns give imgWidth 360 and imgHeight (360 / 4) * 3 = 270, plus a header of 110 dp
	 * for CMS or BKS and 96 dp otherwise. Integer division floors first: 1000 / 3 = 333, 333 / 4 =
	 * 83, 83 * 3 = 249. List mode uses a fixed height of 94 dp or 80 dp.
	 */
	private void adjustOneCellHight() {
		int width = mSearchResultFragmentLayout.getWidth();
		int height = 0;
		int imgHead = 0;
		if (mSearchResultPerferences != null && mSearchResultPerferences.displayStyle == DisplayStyle.Card) {
			int imgWidth = width / mSearchResultPerferences.viewScale;
			int imgHeight = (imgWidth / 4) * 3;
			imgHead = (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS || DataManager
					.getInstance().getProductInfo().getProduct() == ServerType.BKS) ? JUtil.dip2px(this, 110)
					: JUtil.dip2px(this, 96);
			height = imgHeight + imgHead;
			mSearchResult.setPICInfo(imgWidth, imgHeight);
		} else {
			height = (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS || DataManager
					.getInstance().getProductInfo().getProduct() == ServerType.BKS) ? JUtil.dip2px(this, 94)
					: JUtil.dip2px(this, 80);
		}
		mSearchResult.setOneCellHight(height);
	}

	/**
	 * In card mode the list-mode button is shown for switching back, together with the column
	 * control. List mode shows the card button, forces one column and closes any open popups.
	 */
	private void adjustToolBar() {
		if (mSearchResultPerferences != null && mSearchResultPerferences.displayStyle == DisplayStyle.Card) {
			mDisplayListMode.setVisibility(View.VISIBLE);
			mDisplayCardMode.setVisibility(View.GONE);
			mViewScale.setVisibility(View.VISIBLE);
			if (mSearchResult != null) {
				mSearchResult.setItemColumns(mSearchResultPerferences.viewScale);
			}
		} else {
			mDisplayListMode.setVisibility(View.GONE);
			mDisplayCardMode.setVisibility(View.VISIBLE);
			mViewScale.setVisibility(View.GONE);
			if (mSearchResult != null) {
				mSearchResult.setItemColumns(1);
			}
			closePopWindow();
		}

		// Only server event and bookmark searches can switch into card mode; for other types the
		// card button stays hidden.
		if (!(searchType == SearchType.EventSearch_Server || searchType == SearchType.BookmarkSearch)) {
			mDisplayCardMode.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.back) {
			finish();
		} else if (id == R.id.toolbar_tip) {
			getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE).edit()
					.putBoolean(orientation + ":isToolBarTipVisible", false).apply();
			toolbarTip.setVisibility(View.GONE);
		} else if (id == R.id.global_menu) {
			closePopWindow();
			if (!mGlobalMenuList.isShow()) {
				mGlobalMenuList.show(mGlobalMenu, false);
			} else {
				mGlobalMenuList.dismiss();
			}
		} else if (id == R.id.display_list_mode) {
			// Both displayStyle and cameraDisplayStyle change together. The cell height is
			// recomputed before adjustToolBar passes the column count to the fragment.
			mSearchResultPerferences.displayStyle = DisplayStyle.List;
			mSearchResultPerferences.cameraDisplayStyle = DisplayStyle.List;
			adjustOneCellHight();
			adjustToolBar();
		} else if (id == R.id.display_card_mode) {
			mSearchResultPerferences.displayStyle = DisplayStyle.Card;
			mSearchResultPerferences.cameraDisplayStyle = DisplayStyle.Card;
			adjustOneCellHight();
			adjustToolBar();
		} else if (id == R.id.view_scale) {
			// Visibility is read before closePopWindow dismisses the panel, so tapping while it is
			// open closes it instead of reopening it.
			boolean isViewScalePanelShow = mViewScalePanel.isShow();
			closePopWindow();
			if (!isViewScalePanelShow) {
				mViewScalePanel.show(v);
			}
		} else if (id == R.id.go_to_search_time) {
			// Moves the result list back to the search time; the fragment does the work.
			if (mSearchResult != null) {
				mSearchResult.goToSearchTime();
			}
		} else if (id == R.id.calendar) {
			closePopWindow();
			// Toggles the picker, which opens on mSearchTime; the new time returns through
			// onFinalDateTime.
			if (dateTimePickerDialog.isShowing()) {
				dateTimePickerDialog.dismiss();
			} else {
				dateTimePickerDialog.show(mSearchTime);
			}
		}
	}

	@Override
	public void onItemClick(int id) {
		// The Search entry of the global menu reopens the filter dialog with the current
		// selections.
		if (id == GlobalMenuFactory.Search) {
			showSearchDialog();
		}
	}

	/**
	 * Fills the fields shared by every type, then the fields specific to the type, and creates the
	 * dialog fragment through its newInstance. A type with no branch creates no fragment, and the
	 * null check skips it.
	 */
	private void showSearchDialog() {
		BaseSearchDialogFragment fragment = null;

		EventSearchParameter eventSearchParameter = new EventSearchParameter();
		eventSearchParameter.fm = getFragmentManager();
		eventSearchParameter.isLargeLayout = mIsLargeLayout;
		eventSearchParameter.searchTime = mSearchTime;
		eventSearchParameter.searchType = searchType;
		eventSearchParameter.mCurrentPage = EventSearchParameter.EventSettingsPage;
		eventSearchParameter.deviceList = mDeviceList;
		eventSearchParameter.extenedDeviceList = mExtenedDeviceList;
		eventSearchParameter.isEventCheck = isEventCheck;
		eventSearchParameter.isDeviceCheck = isDeviceCheck;

		if (searchType == SearchType.EventSearch_Devcie) {
			eventSearchParameter.tag = "DeviceEventSearch";
			fragment = DeviceEventSearchDialogFragment.newInstance(eventSearchParameter);
		} else if (searchType == SearchType.EventSearch_Server) {
			eventSearchParameter.tag = "ServerEventSearch";
			fragment = ServerEventSearchDialogFragment.newInstance(eventSearchParameter);
		} else if (searchType == SearchType.BookmarkSearch) {
			// Bookmark search passes no event flags. Creator and keyword default to "" and are
			// replaced by any values in mSearchKeyWord.
			eventSearchParameter.isEventCheck = null;
			eventSearchParameter.tag = "BookmarkSearch";
			eventSearchParameter.creator = "";
			eventSearchParameter.keyword = "";

			if (mSearchKeyWord != null) {
				if (mSearchKeyWord.get("creator") != null) {
					eventSearchParameter.creator = mSearchKeyWord.get("creator");
				}
				if (mSearchKeyWord.get("keyword") != null) {
					eventSearchParameter.keyword = mSearchKeyWord.get("keyword");
				}
			}
			fragment = BookmarkSearchDialogFragment.newInstance(eventSearchParameter);
		} else if (searchType == SearchType.NetworkDIOSearch) {
			// Network DIO and car park searches replace the device flags with the extended-device
			// selection and pass the device and item identifiers from the intent extras.
			eventSearchParameter.isDeviceCheck = null;
			eventSearchParameter.deviceId = getIntent().getStringExtra("deviceId");
			eventSearchParameter.extendedDeviceName = getIntent().getStringExtra("Name");
			eventSearchParameter.itemName = getIntent().getStringExtra("itemName");
			eventSearchParameter.itemId = getIntent().getStringExtra("itemId");
			eventSearchParameter.isExtendedDeviceCheck = mExtendedDeviceCheck;

			eventSearchParameter.tag = "NetworkDIOSearch";
			fragment = NetworkDIOSearchDialogFragment.newInstance(eventSearchParameter);
		} else if (searchType == SearchType.CarParkSearch) {
			eventSearchParameter.isDeviceCheck = null;
			eventSearchParameter.deviceId = getIntent().getStringExtra("deviceId");
			eventSearchParameter.extendedDeviceName = getIntent().getStringExtra("Name");
			eventSearchParameter.itemName = getIntent().getStringExtra("itemName");
			eventSearchParameter.itemId = getIntent().getStringExtra("itemId");
			eventSearchParameter.isExtendedDeviceCheck = mExtendedDeviceCheck;

			eventSearchParameter.tag = "CarParkSearch";
			fragment = CarParkSearchDialogFragment.newInstance(eventSearchParameter);
		} else if (searchType == SearchType.AccessControlSearch) {
			// Access control keeps isDeviceCheck and also passes the extended-device identifiers.
			eventSearchParameter.deviceId = getIntent().getStringExtra("deviceId");
			eventSearchParameter.extendedDeviceName = getIntent().getStringExtra("Name");
			eventSearchParameter.itemName = getIntent().getStringExtra("itemName");
			eventSearchParameter.itemId = getIntent().getStringExtra("itemId");
			eventSearchParameter.isExtendedDeviceCheck = mExtendedDeviceCheck;

			eventSearchParameter.tag = "AccessControlSearch";
			fragment = AccessControlSearchDialogFragment.newInstance(eventSearchParameter);
		} else if (searchType == SearchType.POSSearch_Action || searchType == SearchType.POSSearch_Invoice) {
			eventSearchParameter.tag = "POSSearch";
			// All six POS keyword fields default to "" and are replaced only by non-null entries
			// in mSearchKeyWord.
			eventSearchParameter.grandTotalLeft = "";
			eventSearchParameter.grandTotalRight = "";
			eventSearchParameter.cashier = "";
			eventSearchParameter.invoice = "";
			eventSearchParameter.content = "";
			eventSearchParameter.stationId = "";

			if (mSearchKeyWord != null) {
				if (mSearchKeyWord.get("grandTotalLeft") != null) {
					eventSearchParameter.grandTotalLeft = mSearchKeyWord.get("grandTotalLeft");
				}
				if (mSearchKeyWord.get("grandTotalRight") != null) {
					eventSearchParameter.grandTotalRight = mSearchKeyWord.get("grandTotalRight");
				}
				if (mSearchKeyWord.get("cashier") != null) {
					eventSearchParameter.cashier = mSearchKeyWord.get("cashier");
				}
				if (mSearchKeyWord.get("invoice") != null) {
					eventSearchParameter.invoice = mSearchKeyWord.get("invoice");
				}
				if (mSearchKeyWord.get("content") != null) {
					eventSearchParameter.content = mSearchKeyWord.get("content");
				}
				if (mSearchKeyWord.get("stationId") != null) {
					eventSearchParameter.stationId = mSearchKeyWord.get("stationId");
				}
			}

			fragment = POSSearchDialogFragment.newInstance(eventSearchParameter);
		}

		if (fragment != null) {
			fragment.setSearchController(this);
		}
	}

	/**
	 * Handles either popup not yet existing, and dismisses only the ones that are showing.
	 */
	private void closePopWindow() {
		if (mGlobalMenuList != null && mGlobalMenuList.isShow()) {
			mGlobalMenuList.dismiss();
		}
		if (mViewScalePanel != null && mViewScalePanel.isShow()) {
			mViewScalePanel.dismiss();
		}
	}

	/**
	 * Back and the global menu button are not affected, so they stay usable while a search runs.
	 */
	private void setButtonEnable(boolean enable) {
		mDisplayListMode.setEnabled(enable);
		mDisplayCardMode.setEnabled(enable);
		mCalendar.setEnabled(enable);
		mGoToSearhTime.setEnabled(enable);
		mViewScale.setEnabled(enable);
	}

	@Override
	public void onStartScroll() {
		// Any scroll of the sliding toolbar closes the open popups.
		closePopWindow();
	}

	@Override
	public void onSearchCallback() {
		// The new selections come only from this activity's intent extras, so they reach here only
		// if they were written there before this callback. The time is read from "searchTime", not
		// from "currentTime", and keeps its value when that extra is missing.
		isEventCheck = getIntent().getBooleanArrayExtra("isEventCheck");
		isDeviceCheck = getIntent().getBooleanArrayExtra("isDeviceCheck");
		mExtendedDeviceCheck = (ArrayList<Group>) getIntent().getSerializableExtra("isExtendedDeviceCheck");
		mSearchKeyWord = (HashMap<String, String>) getIntent().getSerializableExtra("searchKeyWord");
		mSearchTime = getIntent().getLongExtra("searchTime", mSearchTime);

		if (getIntent().getBooleanExtra("isLinkedDevice", false)) {
			mSearchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
		} else {
			mSearchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
		}

		adjustOneCellHight();
		adjustToolBar();

		// Gives the current column count's panel item, at index viewScale - 2, the focus icon; a
		// scale of 0 is skipped.
		String small = "drawable/viewscale_" + String.valueOf(mSearchResultPerferences.viewScale) + "_focus_2x";
		int smallId = getResources().getIdentifier(small, null, getPackageName());
		if (mSearchResultPerferences.viewScale != 0) {
			mViewScalePanel.setActionItemIcon(mSearchResultPerferences.viewScale - 2, smallId);
		}
		// The search type comes from the preferences object, not from the searchType field.
		mSearchResult.setSearchType(mSearchResultPerferences.searchType);
		mSearchResult.startSearch();
		// Disabled again until the new search reports success or no results.
		setButtonEnable(false);
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// Choosing the current column count does nothing. Otherwise the old item's icon goes back
		// to enable and the new one gets focus. For example, going from 3 to 5 resets index 1 and
		// focuses index 3, then the cell size and column count are updated.
		if (source.getId() == VIEW_SCALE) {
			if (mSearchResultPerferences.viewScale != actionId) {
				String small = "drawable/viewscale_" + String.valueOf(mSearchResultPerferences.viewScale) + "_enable_2x";
				int smallId = getResources().getIdentifier(small, null, getPackageName());
				mViewScalePanel.setActionItemIcon(mSearchResultPerferences.viewScale - 2, smallId);

				small = "drawable/viewscale_" + String.valueOf(actionId) + "_focus_2x";
				smallId = getResources().getIdentifier(small, null, getPackageName());
				mViewScalePanel.setActionItemIcon(actionId - 2, smallId);

				mSearchResultPerferences.viewScale = actionId;

				adjustOneCellHight();
				mSearchResult.setItemColumns(mSearchResultPerferences.viewScale);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed and still reaches the view's own handling
		// after the popups close.
		closePopWindow();
		return false;
	}

	@Override
	public void onFinish() {
		// Only when the caller asked to return to playback, and at least one device id extra is
		// present, does the result carry the ids and times back. Missing times become 0, and the
		// keys are copied exactly as given.
		if (getIntent().getBooleanExtra("isItemClickBackToPlayback", false)) {
			String deviceId = getIntent().getStringExtra("deviceId");
			String extendedDeviceId = getIntent().getStringExtra("extendedDeviceId");
			String posDeviceId = getIntent().getStringExtra("posDeviceId");
			String io = getIntent().getStringExtra("io");
			String itemId = getIntent().getStringExtra("itemId");
			long evenetTime = getIntent().getLongExtra("evenetTime", 0);
			long blueLineTime = getIntent().getLongExtra("blueLineTime", 0);

			if (deviceId == null && extendedDeviceId == null && posDeviceId == null) {
				// With no device identifiers there is nothing to play back, so the result is OK
				// with no data.
				setResult(Activity.RESULT_OK, null);
			} else {
				Intent intent = new Intent();
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("extendedDeviceId", extendedDeviceId);
				intent.putExtra("posDeviceId", posDeviceId);
				intent.putExtra("evenetTime", evenetTime);
				intent.putExtra("blueLineTime", blueLineTime);
				intent.putExtra("io", io);
				intent.putExtra("itemId", itemId);
				setResult(Activity.RESULT_OK, intent);
			}
		} else {
			setResult(Activity.RESULT_OK, null);
		}
	}

	@Override
	public void OnSearchResultSuccess() {
		setButtonEnable(true);
	}

	@Override
	public void OnSearchResultNoFound(boolean isLastPage) {
		setButtonEnable(true);
		// Jumping to the search time is disabled when nothing was found. The toast shows only
		// after the last page has been checked.
		mGoToSearhTime.setEnabled(false);
		if (isLastPage) {
			Toast.makeText(this, getString(R.string.no_result_found), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFinalDateTime(String date, String time) {
		// Parses the picker's date and time in the default time zone, then sets a window from one
		// second before the chosen time up to it and searches again. A ParseException leaves the
		// time, the preferences and the results unchanged.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			mSearchTime = sdf.parse(date + " " + time).getTime();
			mSearchResultPerferences.searchTime = mSearchTime;
			mSearchResultPerferences.startTime = mSearchTime - 1000;
			mSearchResultPerferences.endTime = mSearchTime;
			mSearchResult.startSearch();
		} catch (ParseException e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the menu and column popups whenever the activity leaves the foreground.
		closePopWindow();
	}

	@Override
	public void finish() {
		// finish can run from onCreate before initShow has created the fragment, hence the null
		// check. Otherwise the fragment's handler is stopped before the activity closes.
		if (mSearchResult != null) {
			mSearchResult.stopHandler();
		}
		super.finish();
	}
}
