package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Event;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchTool;
import acti.data.struct.SearchType;
import acti.data.struct.Source;
import acti.tool.db.SearchDBHelper;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.SearchResultListener;
import acti.tool.sort.Sort;
import acti.tool.view.GridDividerItemDecoration;
import acti.xml.action.AccessSearchAfterAction;
import acti.xml.action.AccessSearchBeforeAction;
import acti.xml.action.Action;
import acti.xml.action.CarParkSearchAfterAction;
import acti.xml.action.CarParkSearchBeforeAction;
import acti.xml.action.DeviceNearEventTimeBackwardAction;
import acti.xml.action.DeviceNearEventTimeForwardAction;
import acti.xml.action.DeviceSearchEventAfterAction;
import acti.xml.action.DeviceSearchEventBeforeAction;
import acti.xml.action.NearEventAfterAction;
import acti.xml.action.NearEventBeforeAction;
import acti.xml.action.NetworkDIOSearchAfterAction;
import acti.xml.action.NetworkDIOSearchBeforeAction;
import acti.xml.action.POSSearchAfterAction;
import acti.xml.action.POSSearchBeforeAction;
import acti.xml.action.SearchBookmarkAfterAction;
import acti.xml.action.SearchBookmarkBeforeAction;
import acti.xml.action.SearchEventAfterAction;
import acti.xml.action.SearchEventBeforeAction;
import acti.xml.action.XmlHandler;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens for the outcome of every XmlHandler request it starts, through onFinished, and for the
 * pull-down gesture of its SwipeRefreshLayout. Most of the search state lives in the shared
 * SearchResultPerferences object rather than in this fragment, so it survives the view being
 * rebuilt.
 */
public class SearchResultFragment extends Fragment implements OnActionFinishedListener,
        SwipeRefreshLayout.OnRefreshListener{

    /**
     * One of the SearchType constants. It picks the Action class and URL builder for each query,
     * and decides whether an empty window leads to a nearest-event lookup (event searches only) or
     * ends the direction. Set it before onCreateView, which passes it to the adapter.
     */
    private int mSearchType;
    /**
     * Local table holding the merged results of both directions; the adapter reads its total list,
     * and the nearest-event index decides where the list is scrolled.
     */
    private SearchDBHelper mDBHelper;
    /**
     * One entry per device or source to query. Its size sets the length of each handler array and
     * the number of replies a direction waits for before it acts on the results.
     */
    private ArrayList<SearchDeviceInfo> mDeviceInfoList;
    private RelativeLayout mProgressFrame;
    /**
     * Event filters for server event search URLs; mENRFilter replaces mFilter when the product
     * type id contains ENR.
     */
    private String mFilter,mENRFilter;
    /**
     * Told whether the search found anything, both at the end of a fresh search and when
     * initAdapter restores an earlier one.
     */
    private SearchResultListener searchResultCallBack;

    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Per-direction request state: the handler array, the reply counter, the running flag, the
     * events collected in the current round and the best near time. Taken from the preferences
     * object and written back to it in onPause.
     */
    private SearchTool mSearchTool_after,mSearchTool_before;
    /**
     * Scratch value holding the URL most recently built for each direction while requests are
     * being started.
     */
    private String mAfterUrl,mBeforeUrl;
    /**
     * Host and credentials of the login site, the default target of every request; CMS and
     * ERCServer replace them per request with source or device values.
     */
    private String mIP,mPort,mUserId,mPassword;

    /**
     * Layout values forwarded to the adapter; they are kept here so initAdapter can apply them
     * even when they were set before the adapter existed.
     */
    private int PIC_Width,PIC_Hight,One_Cell_Hight,itemColumns;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProductInfo.ServerType serverType;

    /**
     * Static, so all instances share the manager most recently passed to newInstance; onCreateView
     * hands it to the adapter.
     */
    private static FragmentManager mFragmentManager;
    /**
     * Width of each event search window: 60 x 60 x 1000 = 3,600,000 ms, one hour. Example: an
     * endTime of 1,000,000,000,000 gives an after window ending at 1,000,003,600,000.
     */
    private final long Query_Duration = 3600000 ;
    /**
     * Events stored so far in the current round of each direction; compared with SearchLimit to
     * decide whether to keep fetching, and used to tell whether a load-more round added any rows.
     */
    private int mAfterEventCount, mBeforeEventCount;
    /**
     * initStatus starts at Not_Init (-1) and each direction adds one when its first round ends, so
     * reaching Two_Way_Finish (1) means both have finished. SearchLimit (100) is both the
     * per-request limit sent to servers and the target size of an event search round.
     */
    private final int SearchLimit = 100,  Not_Init = -1, Two_Way_Finish = 1;
    /**
     * Held by onFinished, so replies from several handlers update the shared counters and lists
     * one at a time.
     */
    private Object mLock;
    private GridLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Keyword map for bookmark and POS invoice searches, read by key (exact_match, creator,
     * keyword, invoice, cashier, and so on) when URLs are built.
     */
    private HashMap<String,String> searchKeyword;
    /**
     * Shared search state kept in DataManager: time bounds, filters, tools, status flags, handlers
     * and the results table.
     */
    private SearchResultPerferences searchResultPerferences;

    private GridDividerItemDecoration mGridDividerItemDecoration;

    /**
     * Set when goToSearchTime had to smooth-scroll to a row below the screen; the scroll listener
     * then calls it once more when scrolling stops, to align that row at the top.
     */
    private boolean mShouldScroll;

    public SearchResultFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the fragment registered under tag, creating it and adding it to container id if
     * there is none. An existing one is detached (unless already detached) and attached again in
     * the same transaction, which rebuilds its view while keeping its arguments bundle.
     * commitAllowingStateLoss lets this run even after the activity saved its state, and
     * executePendingTransactions runs the transaction at once, so the add or reattach has happened
     * before the fragment is returned.
     */
    public static SearchResultFragment newInstance(FragmentManager fragmentManager, int id,
                                                           String tag) {
        mFragmentManager = fragmentManager;
        SearchResultFragment fragment = (SearchResultFragment) mFragmentManager
                .findFragmentByTag(tag);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Bundle bundle;
        // A new fragment gets an empty arguments bundle; a reused one keeps its own, which may
        // hold the layout state saved in onSaveInstanceState.
        if (fragment == null) {
            bundle = new Bundle();
        } else {
            bundle = fragment.getArguments();
        }

        if (fragment == null) {
            fragment = new SearchResultFragment();
            fragment.setArguments(bundle);
            ft.add(id, fragment, tag);
        } else {
            if (!fragment.isDetached()) {
                ft.detach(fragment);
            }
            ft.attach(fragment);
        }
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        return fragment;
    }


    /**
     * Stores the grid's scroll state in the arguments bundle rather than in outState, because the
     * arguments stay with the fragment across the detach and attach in newInstance; initAdapter
     * reads it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        getArguments().putParcelable("SAVED_LAYOUT_MANAGER", mRecyclerView.getLayoutManager().onSaveInstanceState());

        super.onSaveInstanceState( outState );
    }

    /**
     * Builds the grid, layout manager, adapter and scroll listener but starts no query;
     * startSearch or initAdapter must be called afterwards to fill the list. When DataManager has
     * no product info it returns null before any of the view fields are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.search_result_fragment,
                container, false);
        if (DataManager.isInstanceNull() || DataManager.getInstance().getProductInfo() == null)
            return null;

        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_layout);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        mProgressFrame = (RelativeLayout) layout.findViewById(R.id.progress_bar_frame);
        mSwipeRefreshLayout.setColorSchemeColors(Color.GRAY);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The lock object that onFinished synchronizes on, created together with the view.
        mLock = new Object();

        // The server type decides, for every later request, where it is sent, which credentials it
        // uses and which URL builder runs.
        serverType = DataManager.getInstance().getProductInfo().getProduct();
        // itemColumns comes from setItemColumns; the span lookup below lets full-width rows take
        // every column.
        mLayoutManager = new GridLayoutManager(getActivity(),itemColumns);
        mLayoutManager.setSpanCount(itemColumns);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Example with itemColumns = 3: a title row takes all 3 spans and pushes the next
                // event cell to a new row, while event cells take 1 span each, three to a row.
                int viewType = mSearchResultAdapter.getItemViewType(position);

                // footer and title rows span the whole row
                if(viewType == SearchResultAdapter.TYPE_FOOTER || viewType == SearchResultAdapter.TYPE_TITLE) {
                    return itemColumns;
                }
                else{
                    return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter learns the search type and fragment manager now; its data and table are only
        // attached later by startSearch or initAdapter.
        mSearchResultAdapter = new SearchResultAdapter(getActivity());
        mSearchResultAdapter.setSearchType(mSearchType);
        mSearchResultAdapter.setFragmentManager(mFragmentManager);
        mRecyclerView.setAdapter(mSearchResultAdapter);

        // Divider drawn between grid cells, 1 dip converted to pixels; setItemColumns adds it for
        // grids of several columns and removes it for one column.
        mGridDividerItemDecoration = new GridDividerItemDecoration(
                JUtil.dip2px(getActivity(), 1), Color.parseColor("#0000FF"));


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Visible positions are read on every scroll state change, so the checks below see
                // where the list currently stands.
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // When the last row is visible and the footer is not yet in load-more mode, it is
                // switched on so the user sees more results are coming; an empty list is skipped.
                if (!mSearchResultAdapter.getShowLoadMore()
                        && lastVisibleItem + 1 == mSearchResultAdapter.getItemCount()
                        && mSearchResultAdapter.getItemCount()!= 0) {
                    mSearchResultAdapter.setShowLoadMore(true);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }

                // Once the list rests at its end and no after round is in flight, a new after
                // round starts from the current endTime; the count is reset so that round again
                // gathers up to SearchLimit events.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == mSearchResultAdapter.getItemCount() &&
                        mSearchTool_after != null && !mSearchTool_after.isRunning) {
                    mAfterEventCount = 0;
                    queryAfterEventData();
                }

                // Second step of goToSearchTime: after a long smooth scroll has settled, it runs
                // again to align the target row, and the flag is cleared so it runs only once.
                if (mShouldScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    goToSearchTime();
                    mShouldScroll = false;
                }

            }
        });
        return layout;
    }

    /**
     * Read by onCreateView, which passes it to the adapter, and by every query method each time it
     * builds requests.
     */
    public void setSearchType(int type) {
        mSearchType =type;
    }

    /**
     * The listener must be set before a search ends, since the end paths call it without a null
     * check.
     */
    public void setSearchResultCallBackListener(SearchResultListener listener) {
        searchResultCallBack = listener;
    }

    /**
     * Starts a fresh two-way search from the saved preferences. The order matters: handlers get
     * this fragment as listener, the fields are copied, the status flags reset, the table emptied
     * and seeded, and only then are both queries started, so no reply lands in stale state.
     */
    public void startSearch() {

        showLoading(true);

        // The activity's isLinkedDevice extra picks which of two preference objects in DataManager
        // this search uses; onPause and initAdapter make the same choice.
        Intent intent = getActivity().getIntent();
        boolean isLinkedDevice = intent.getBooleanExtra("isLinkedDevice", false);
        if (isLinkedDevice ) {
            searchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
        }
        else {
            searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
        }

        // Handlers kept in the preferences from an earlier run now report to this fragment.
        if (searchResultPerferences.xmlHandlerBefore != null) searchResultPerferences.xmlHandlerBefore.setListener(this);
        if (searchResultPerferences.xmlHandlerAfter != null) searchResultPerferences.xmlHandlerAfter.setListener(this);
        mDBHelper = searchResultPerferences.DBHelper ;
        mDeviceInfoList = searchResultPerferences.deviceInfoList;
        mFilter = searchResultPerferences.filter;
        mENRFilter = searchResultPerferences.ENRfilter;
        mSearchTool_after = searchResultPerferences.searchTool_after;
        mSearchTool_before = searchResultPerferences.searchTool_before;
        searchKeyword = searchResultPerferences.searchKeyword;
        // initStatus -1 means neither direction has finished its first round; both finish flags
        // are cleared so pull-to-refresh works again.
        searchResultPerferences.initStatus = Not_Init;
        searchResultPerferences.isBeforeFinish = false;
        searchResultPerferences.isAfterFinish = false;

        // The adapter drops any rows from a previous search before the new results arrive.
        mSearchResultAdapter.setDBHelper(mDBHelper);
        mSearchResultAdapter.resetData();

        // Login site values are the defaults each request falls back on unless the server type
        // overrides them.
        mIP = DataManager.getInstance().getSitesListData().LoginHost;
        mPort = DataManager.getInstance().getSitesListData().LoginPort;
        mUserId = DataManager.getInstance().getSitesListData().LoginAccount;
        mPassword = DataManager.getInstance().getSitesListData().LoginPassword;

        //排除舊資料
        mDBHelper.truncateTable();
        // The table is recreated right after truncation so it exists, empty, before the first
        // batch is added.
        mDBHelper.createTable();

        // Both round counters start from zero, so each direction aims for a full SearchLimit
        // batch.
        mAfterEventCount = 0;
        mBeforeEventCount = 0;

        //DBHelper setData
        mDBHelper.reSetTotalListData(searchResultPerferences.searchTime);

        // Both directions run in parallel; whichever finishes its first round second shows the
        // result.
        queryAfterEventData();
        queryBeforeEventData();

    }

    /**
     * Sends one after request per device for the window that starts at endTime. Nothing happens
     * while an after round is running, so repeated scroll events cannot start overlapping rounds.
     * Each round resets the reply counter, near time and collected list; replies arrive in
     * ReceiveAfterEventData or ReceiveAfterEventDataFail through onFinished.
     */
    private void queryAfterEventData() {

        // The tool is created here when the preferences held none; its handler array gets one slot
        // per device.
        if (mSearchTool_after == null) {
            mSearchTool_after = new SearchTool();
            mSearchTool_after.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }

        if (!mSearchTool_after.isRunning) {
            mSearchTool_after.isRunning = true;
            mSearchTool_after.serverCount = 0;
            mSearchTool_after.nearTime = 0;
            mSearchTool_after.data = new ArrayList<>();
            String sourceId = null;
            String channel = null;
            String product_type ;

            for (int i = 0; i < mDeviceInfoList.size(); i++) {

                // Handlers are reused across rounds; only empty slots get a new one.
                if(mSearchTool_after.xmlHandler[i]==null) mSearchTool_after.xmlHandler[i] = new XmlHandler();

                // Local copies shadow the login fields, so a per-device override for CMS or
                // ERCServer does not leak into the defaults used for the next device.
                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;
                // The product type defaults to the server type's id in upper case; for CMS it
                // becomes the source's product id, which decides the ENR branch below.
                product_type = ProductInfo.ServerType.getTypeId(this.serverType).toUpperCase();
                Action action = null;

                // CMS: each device belongs to a source with its own address and account.
                // ERCServer: every request goes to the one device named by deviceId. VideoServer:
                // the login host is kept and only the selected channel is read.
                if (serverType == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP =  source.getIP();
                    mPort = source.getHTTPPort();
                    mUserId = source.getAccount();
                    mPassword = source.getPassword();
                    sourceId = source.getId();
                    product_type = source.getProductId().toUpperCase();
                }
                else if (serverType == ProductInfo.ServerType.ERCServer) {
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                }
                else if (serverType == ProductInfo.ServerType.VideoServer) {
                    channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                }

                // Server event search, with the window [endTime, endTime + 1 hour] passed in
                // milliseconds.
                if (mSearchType == SearchType.EventSearch_Server) {

                    action = new SearchEventAfterAction();

                    // Product types containing ENR use the older URL builder with mENRFilter; all
                    // others use the newer builder with mFilter.
                    if (product_type.contains("ENR"))
                        mAfterUrl = UrlManager.getInstance().getSearchEventUrl(mIP,mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                mENRFilter,
                                String.valueOf(searchResultPerferences.endTime),
                                String.valueOf(searchResultPerferences.endTime + Query_Duration));
                    else
                        mAfterUrl = UrlManager.getInstance().getSearchEventUrl_New(mIP, mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                mFilter,
                                String.valueOf(searchResultPerferences.endTime),
                                String.valueOf(searchResultPerferences.endTime + Query_Duration));

                    // For CMS the action is told the source id.
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (SearchEventAfterAction) action).set_sourceId(sourceId);
                    }
                }
                else if (mSearchType == SearchType.EventSearch_Devcie) {
                    // Device event search: the filter list is split on commas; the token RECORDING
                    // goes to setRecordingType and each other token to setEventType.
                    action = new DeviceSearchEventAfterAction();
                    String[] filters = searchResultPerferences.filter.split(",");

                    for ( int j = 0 ; j < filters.length ; j++ ) {
                        if (filters[j].equals("RECORDING"))
                            ((DeviceSearchEventAfterAction)action).setRecordingType(filters[j]);
                        else
                            ((DeviceSearchEventAfterAction)action).setEventType(filters[j]);
                    }

                    // Device URLs take seconds, hence the division by 1000: an endTime of
                    // 1,000,000,000,000 ms becomes 1,000,000,000 and the window end 1,000,003,600.
                    if (serverType == ProductInfo.ServerType.Cam) {
                        mAfterUrl = UrlManager.getInstance().getCamSearchEventUrl(
                                mIP, mPort,
                                String.valueOf(searchResultPerferences.endTime / 1000),
                                String.valueOf((searchResultPerferences.endTime + Query_Duration) / 1000),
                                searchResultPerferences.filter);
                    }
                    else if (serverType == ProductInfo.ServerType.VideoServer) {
                        mAfterUrl = UrlManager.getInstance().getVSSearchEventUrl(
                                mIP,mPort,
                                channel,
                                String.valueOf(searchResultPerferences.endTime / 1000),
                                String.valueOf((searchResultPerferences.endTime + Query_Duration) / 1000),
                                searchResultPerferences.filter);
                    }
                    else if (serverType == ProductInfo.ServerType.ERCServer) {

                        ((DeviceSearchEventAfterAction)action).setDeviceId(searchResultPerferences.deviceId);
                        // channel is only assigned in the VideoServer branch above; its value
                        // chooses between the camera and video server URL builders here.
                        if (channel == null) {
                            mAfterUrl = UrlManager.getInstance().getCamSearchEventUrl(
                                    mIP,mPort,
                                    String.valueOf(searchResultPerferences.endTime / 1000),
                                    String.valueOf((searchResultPerferences.endTime + Query_Duration) / 1000),
                                    searchResultPerferences.filter);

                        }
                        else  {
                            mAfterUrl = UrlManager.getInstance().getVSSearchEventUrl(
                                    mIP,mPort,
                                    channel,
                                    String.valueOf(searchResultPerferences.endTime / 1000),
                                    String.valueOf((searchResultPerferences.endTime + Query_Duration) / 1000),
                                    searchResultPerferences.filter);
                        }
                        // For ERCServer the action is told not to lower-case its data.
                        action.setToLowerCase(false);
                    }

                    ((DeviceSearchEventAfterAction)action).setTime(
                                searchResultPerferences.endTime / 1000,
                                (searchResultPerferences.endTime + Query_Duration) / 1000);
                }
                else if (mSearchType == SearchType.BookmarkSearch) {

                    // Bookmarks after endTime: the end bound is null and the server is asked for
                    // at most SearchLimit (100) entries; the last argument is "1" when the
                    // exact_match keyword is "true" and "0" otherwise.
                    action = new SearchBookmarkAfterAction();

                    if (searchKeyword.containsKey("exact_match") && searchKeyword.get("exact_match").equals("true")) {
                        mAfterUrl = UrlManager.getInstance().getNewSearchBookmark(mIP,mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                searchKeyword.get("creator"),
                                searchKeyword.get("keyword"),
                                String.valueOf(searchResultPerferences.endTime),
                                null, String.valueOf(SearchLimit),
                                "1");
                    }
                    else {
                        mAfterUrl = UrlManager.getInstance().getNewSearchBookmark(mIP,mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                searchKeyword.get("creator"),
                                searchKeyword.get("keyword"),
                                String.valueOf(searchResultPerferences.endTime),
                                null, String.valueOf(SearchLimit),
                                "0");
                    }
                    // For CMS the action gets the source id and the shared device id map.
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (SearchBookmarkAfterAction) action).set_sourceId(sourceId);
                        ( (SearchBookmarkAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.NetworkDIOSearch) {

                    // Network DIO events from endTime on, limited to SearchLimit and narrowed by
                    // mFilter.
                    action = new NetworkDIOSearchAfterAction();

                    mAfterUrl = UrlManager.getInstance().getNetworkDIOAfterSearch(
                            mIP, mPort,
                            mDeviceInfoList.get(i).identify,
                            String.valueOf(searchResultPerferences.endTime),
                            String.valueOf(SearchLimit),
                            mFilter);

                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (NetworkDIOSearchAfterAction) action).set_sourceId(sourceId);
                        ( (NetworkDIOSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.CarParkSearch) {

                    // Car park search from endTime with a null end bound, limited to SearchLimit.
                    action = new CarParkSearchAfterAction();

                    mAfterUrl = UrlManager.getInstance().getCarParkSearch(mIP, mPort,
                            mDeviceInfoList.get(i).identify,
                            String.valueOf(searchResultPerferences.endTime),
                            null,
                            mFilter,
                            String.valueOf(SearchLimit));

                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (CarParkSearchAfterAction) action).set_sourceId(sourceId);
                        ( (CarParkSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.AccessControlSearch) {

                    // The DataManager flag is a string parsed with Boolean.valueOf: true picks the
                    // door command built from identify_OldCommand, while null or any other value
                    // uses the newer command built from identify.
                    action = new AccessSearchAfterAction();

                    String flag = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());

                    if (flag!=null && Boolean.valueOf(flag)) {

                        mAfterUrl = UrlManager.getInstance().getAccessSearch_DOOR(
                                mIP, mPort,
                                mDeviceInfoList.get(i).identify_OldCommand,
                                String.valueOf(searchResultPerferences.endTime),
                                null,
                                mFilter,
                                String.valueOf(SearchLimit));
                    }
                    else {
                        mAfterUrl = UrlManager.getInstance().getAccessSearch(
                                mIP, mPort,
                                mDeviceInfoList.get(i).identify,
                                String.valueOf(searchResultPerferences.endTime),
                                null,
                                mFilter,
                                String.valueOf(SearchLimit));
                    }

                    // For CMS the action also carries the device's list index; when such a request
                    // fails, onFinished reads an index back and resends that slot with the door
                    // command.
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (AccessSearchAfterAction) action).set_sourceId(sourceId);
                        ( (AccessSearchAfterAction) action).set_deviceInfoIndex(i);
                        ( (AccessSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.POSSearch_Invoice) {

                    // Invoice search: each keyword field goes into the URL, and
                    // setSearchMode(true) marks the action as an invoice search.
                    action = new POSSearchAfterAction();

                    mAfterUrl = UrlManager.getInstance().getPOSSearch_Invoice(
                            mIP, mPort,
                            mDeviceInfoList.get(i).NVR_deviceId,
                            String.valueOf(searchResultPerferences.endTime),
                            null,
                            searchKeyword.get("invoice"),
                            searchKeyword.get("cashier"),
                            searchKeyword.get("stationId"),
                            searchKeyword.get("grandTotalLeft"),
                            searchKeyword.get("grandTotalRight"),
                            searchKeyword.get("content"),
                            String.valueOf(SearchLimit));

                    ( (POSSearchAfterAction) action).setSearchMode(true);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (POSSearchAfterAction) action).set_sourceId(sourceId);
                        ( (POSSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.POSSearch_Action) {

                    // Action search: filtered by mFilter instead of keywords, with
                    // setSearchMode(false).
                    action = new POSSearchAfterAction();

                    mAfterUrl = UrlManager.getInstance().getPOSSearch(
                            mIP, mPort,
                            mDeviceInfoList.get(i).NVR_deviceId,
                            String.valueOf(searchResultPerferences.endTime),
                            null,
                            mFilter,
                            String.valueOf(SearchLimit));

                    ( (POSSearchAfterAction) action).setSearchMode(false);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (POSSearchAfterAction) action).set_sourceId(sourceId);
                        ( (POSSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }

                // The action carries the URL and credentials and reports to this fragment through
                // onFinished; the handler in slot i runs it.
                action.setParameter(mAfterUrl,mUserId,mPassword,this);
                mSearchTool_after.xmlHandler[i].start(action);

            }
        }
    }

    /**
     * Mirror of queryAfterEventData for the window that ends at startTime; replies go to
     * ReceiveBeforeEventData or ReceiveBeforeEventDataFail. It runs from startSearch, from
     * onRefresh and after a near-event lookup has moved startTime.
     */
    private void queryBeforeEventData() {

        if (mSearchTool_before == null) {
            mSearchTool_before = new SearchTool();
            mSearchTool_before.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }

        if (!mSearchTool_before.isRunning) {
            mSearchTool_before.isRunning = true;
            mSearchTool_before.serverCount = 0;
            mSearchTool_before.nearTime = 0;
            mSearchTool_before.data = new ArrayList<>();
            String sourceId = null;
            String channel = null;
            String product_type ;

            for (int i = 0; i < mDeviceInfoList.size(); i++) {

                if(mSearchTool_before.xmlHandler[i]==null) mSearchTool_before.xmlHandler[i] = new XmlHandler();

                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;
                product_type = ProductInfo.ServerType.getTypeId(this.serverType).toUpperCase();
                Action action = null;

                if (serverType == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP = source.getIP();
                    mPort = source.getHTTPPort();
                    mUserId = source.getAccount();
                    mPassword = source.getPassword();
                    sourceId = source.getId();
                    product_type = source.getProductId().toUpperCase();
                }
                else if (serverType == ProductInfo.ServerType.ERCServer) {
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                }
                else if (serverType == ProductInfo.ServerType.VideoServer) {
                    channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                }

                // Window [startTime - 1 hour, startTime]: a startTime of 1,000,003,600,000 gives a
                // start of 1,000,000,000,000.
                if (mSearchType == SearchType.EventSearch_Server) {

                    action = new SearchEventBeforeAction();

                    if (product_type.contains("ENR"))
                        mBeforeUrl = UrlManager.getInstance().getSearchEventUrl(mIP, mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                mENRFilter,
                                String.valueOf(searchResultPerferences.startTime - Query_Duration),
                                String.valueOf(searchResultPerferences.startTime));
                    else
                        mBeforeUrl = UrlManager.getInstance().getSearchEventUrl_New(mIP,mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                mFilter,
                                String.valueOf(searchResultPerferences.startTime - Query_Duration),
                                String.valueOf(searchResultPerferences.startTime));

                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (SearchEventBeforeAction) action).set_sourceId(sourceId);
                    }
                }
                else if (mSearchType == SearchType.EventSearch_Devcie) {
                    // Same filter split as the after query; times are again converted to seconds
                    // below.
                    action = new DeviceSearchEventBeforeAction();
                    String[] filters = searchResultPerferences.filter.split(",");

                    for ( int j = 0 ; j < filters.length ; j++ ) {
                        if (filters[j].equals("RECORDING"))
                            ((DeviceSearchEventBeforeAction)action).setRecordingType(filters[j]);
                        else
                            ((DeviceSearchEventBeforeAction)action).setEventType(filters[j]);
                    }

                    if (serverType == ProductInfo.ServerType.Cam) {
                        mBeforeUrl = UrlManager.getInstance().getCamSearchEventUrl(
                                mIP,mPort,
                                String.valueOf((searchResultPerferences.startTime-Query_Duration) / 1000),
                                String.valueOf(searchResultPerferences.startTime / 1000),
                                searchResultPerferences.filter);
                    }
                    else if (serverType == ProductInfo.ServerType.VideoServer) {
                        mBeforeUrl = UrlManager.getInstance().getVSSearchEventUrl(
                                mIP, mPort,
                                channel,
                                String.valueOf((searchResultPerferences.startTime-Query_Duration) / 1000),
                                String.valueOf(searchResultPerferences.startTime / 1000),
                                searchResultPerferences.filter);
                    }
                    else if (serverType == ProductInfo.ServerType.ERCServer ||
                            serverType == ProductInfo.ServerType.Cloud) {

                        ((DeviceSearchEventBeforeAction)action).setDeviceId(searchResultPerferences.deviceId);
                        // With channel unset the camera URL is used, otherwise the video server
                        // URL for that channel.
                        if (channel == null) {
                            mBeforeUrl = UrlManager.getInstance().getCamSearchEventUrl(
                                    mIP,mPort,
                                    String.valueOf((searchResultPerferences.startTime-Query_Duration) / 1000),
                                    String.valueOf(searchResultPerferences.startTime / 1000),
                                    searchResultPerferences.filter);

                        }
                        else  {
                            mBeforeUrl = UrlManager.getInstance().getVSSearchEventUrl(
                                    mIP,mPort,
                                    channel,
                                    String.valueOf((searchResultPerferences.startTime-Query_Duration) / 1000),
                                    String.valueOf(searchResultPerferences.startTime / 1000),
                                    searchResultPerferences.filter);
                        }
                        // For ERCServer and Cloud the action is told not to lower-case its data.
                        action.setToLowerCase(false);
                    }

                    ((DeviceSearchEventBeforeAction)action).setTime(
                                (searchResultPerferences.startTime-Query_Duration) / 1000,
                                searchResultPerferences.startTime / 1000);
                }
                else if (mSearchType == SearchType.BookmarkSearch) {

                    // Bookmarks before startTime: null start bound and startTime as the end bound,
                    // at most 100 entries.
                    action = new SearchBookmarkBeforeAction();

                    if (searchKeyword.containsKey("exact_match") && searchKeyword.get("exact_match").equals("true")) {
                        mBeforeUrl = UrlManager.getInstance().getNewSearchBookmark(mIP,mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                searchKeyword.get("creator"),
                                searchKeyword.get("keyword"),
                                null,
                                String.valueOf(searchResultPerferences.startTime),
                                String.valueOf(SearchLimit),
                                "1");
                    }
                    else {
                        mBeforeUrl = UrlManager.getInstance().getNewSearchBookmark(mIP,mPort,
                                mDeviceInfoList.get(i).NVR_deviceId,
                                searchKeyword.get("creator"),
                                searchKeyword.get("keyword"),
                                null,
                                String.valueOf(searchResultPerferences.startTime),
                                String.valueOf(SearchLimit),
                                "0");
                    }
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (SearchBookmarkBeforeAction) action).set_sourceId(sourceId);
                        ( (SearchBookmarkBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.NetworkDIOSearch) {

                    // Network DIO before startTime uses its own URL builder, with the same limit
                    // and filter as the after query.
                    action = new NetworkDIOSearchBeforeAction();

                    mBeforeUrl = UrlManager.getInstance().getNetworkDIOBeforeSearch(
                            mIP, mPort,
                            mDeviceInfoList.get(i).identify,
                            String.valueOf(searchResultPerferences.startTime),
                            String.valueOf(SearchLimit),
                            mFilter);

                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (NetworkDIOSearchBeforeAction) action).set_sourceId(sourceId);
                        ( (NetworkDIOSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.CarParkSearch) {
                    // Car park before startTime: null start bound and startTime as the end bound.
                    action = new CarParkSearchBeforeAction();

                    mBeforeUrl = UrlManager.getInstance().getCarParkSearch(mIP, mPort,
                            mDeviceInfoList.get(i).identify,
                            null,
                            String.valueOf(searchResultPerferences.startTime),
                            mFilter,
                            String.valueOf(SearchLimit));

                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((CarParkSearchBeforeAction) action).set_sourceId(sourceId);
                        ((CarParkSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.AccessControlSearch) {

                    // Same old-or-new command choice as the after query.
                    action = new AccessSearchBeforeAction();

                    String flag = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());

                    if (flag!=null && Boolean.valueOf(flag)) {

                        mBeforeUrl = UrlManager.getInstance().getAccessSearch_DOOR(
                                mIP,mPort,
                                mDeviceInfoList.get(i).identify_OldCommand,
                                null,
                                String.valueOf(searchResultPerferences.startTime),
                                mFilter,
                                String.valueOf(SearchLimit));
                    }
                    else {
                        mBeforeUrl = UrlManager.getInstance().getAccessSearch(
                                mIP,mPort,
                                mDeviceInfoList.get(i).identify,
                                null,
                                String.valueOf(searchResultPerferences.startTime),
                                mFilter,
                                String.valueOf(SearchLimit));
                    }
                    // The list index is set for CMS so a failure can be retried for this slot.
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (AccessSearchBeforeAction) action).set_sourceId(sourceId);
                        ( (AccessSearchBeforeAction) action).set_deviceInfoIndex(i);
                        ( (AccessSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }

                else if (mSearchType == SearchType.POSSearch_Invoice) {
                    // Invoice search before startTime, with the same keyword fields as the after
                    // query.
                    action = new POSSearchBeforeAction();

                    mBeforeUrl = UrlManager.getInstance().getPOSSearch_Invoice(
                            mIP, mPort,
                            mDeviceInfoList.get(i).NVR_deviceId,
                            null,
                            String.valueOf(searchResultPerferences.startTime),
                            searchKeyword.get("invoice"),
                            searchKeyword.get("cashier"),
                            searchKeyword.get("stationId"),
                            searchKeyword.get("grandTotalLeft"),
                            searchKeyword.get("grandTotalRight"),
                            searchKeyword.get("content"),
                            String.valueOf(SearchLimit));

                    ( (POSSearchBeforeAction) action).setSearchMode(true);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (POSSearchBeforeAction) action).set_sourceId(sourceId);
                        ( (POSSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                else if (mSearchType == SearchType.POSSearch_Action) {
                    // Action search before startTime, filtered by mFilter.
                    action = new POSSearchBeforeAction();

                    mBeforeUrl = UrlManager.getInstance().getPOSSearch(
                            mIP, mPort,
                            mDeviceInfoList.get(i).NVR_deviceId,
                            null,
                            String.valueOf(searchResultPerferences.startTime),
                            mFilter,
                            String.valueOf(SearchLimit));

                    ( (POSSearchBeforeAction) action).setSearchMode(false);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ( (POSSearchBeforeAction) action).set_sourceId(sourceId);
                        ( (POSSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }
                // Handler slot i runs the request and reports through onFinished.
                action.setParameter(mBeforeUrl,mUserId,mPassword,this);
                mSearchTool_before.xmlHandler[i].start(action);
            }
        }
    }

    /**
     * Single entry point for every request's outcome. Successful search replies carry an ArrayList
     * of Event and are split by direction; near-event replies carry the time as a String parsed to
     * long. Failures go to the matching Fail method, except access searches returning an index,
     * which are resent with the old door command and so do not yet count as a reply.
     */
    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object obj) {

        // Replies may come from several handlers, so counters, lists and the table are only
        // touched while holding the lock.
        synchronized (mLock) {
            if (isSuccess) {

                if (type == XmlHandler.XmlType.SearchEventAfter ||
                    type == XmlHandler.XmlType.SearchEventBefore ||
                    type == XmlHandler.XmlType.SearchBookmarkAfter ||
                    type == XmlHandler.XmlType.SearchBookmarkBefore ||
                    type == XmlHandler.XmlType.NetworkDIOSearchAfter ||
                    type == XmlHandler.XmlType.NetworkDIOSearchBefore ||
                    type == XmlHandler.XmlType.CarParkSearchAfter ||
                    type == XmlHandler.XmlType.CarParkSearchBefore ||
                    type == XmlHandler.XmlType.POSSearchAfter ||
                    type == XmlHandler.XmlType.POSSearchBefore ||
                    type == XmlHandler.XmlType.AccessSearchAfter ||
                    type == XmlHandler.XmlType.AccessSearchBefore ||
                    type == XmlHandler.XmlType.DeviceSearchEventAfter ||
                    type == XmlHandler.XmlType.DeviceSearchEventBefore
                        ){

                    // Every search type in the list above delivers its results as a list of
                    // events.
                    ArrayList<Event> data = (ArrayList<Event>) obj ;

                    if (type == XmlHandler.XmlType.SearchEventAfter ||
                            type == XmlHandler.XmlType.SearchBookmarkAfter ||
                            type == XmlHandler.XmlType.NetworkDIOSearchAfter ||
                            type == XmlHandler.XmlType.CarParkSearchAfter ||
                            type == XmlHandler.XmlType.POSSearchAfter ||
                            type == XmlHandler.XmlType.AccessSearchAfter ||
                            type == XmlHandler.XmlType.DeviceSearchEventAfter) {
                        ReceiveAfterEventData(data);
                    }
                    else if (type == XmlHandler.XmlType.SearchEventBefore ||
                            type == XmlHandler.XmlType.SearchBookmarkBefore ||
                            type == XmlHandler.XmlType.NetworkDIOSearchBefore ||
                            type == XmlHandler.XmlType.CarParkSearchBefore ||
                            type == XmlHandler.XmlType.POSSearchBefore ||
                            type == XmlHandler.XmlType.AccessSearchBefore ||
                            type == XmlHandler.XmlType.DeviceSearchEventBefore) {
                        ReceiveBeforeEventData(data);
                    }
                }
                else if (type == XmlHandler.XmlType.GetNearEventAfter || type == XmlHandler.XmlType.DeviceNearEventTimeForward) {
                        // Server and device forward lookups both end in the same after handler.
                        ReceiveAfterNearTime(Long.valueOf((String) obj));
                }
                else if (type == XmlHandler.XmlType.GetNearEventBefore ||
                        type == XmlHandler.XmlType.DeviceNearEventTimeBackward) {
                        // Server and device backward lookups both end in the same before handler.
                        ReceiveBeforeNearTime(Long.valueOf((String) obj));
                }
            }
            else {
                // a failed access search that returns a device index is retried with the old door command
                if( (type == XmlHandler.XmlType.AccessSearchAfter
                        || type == XmlHandler.XmlType.AccessSearchBefore ) && obj != null) {

                    // obj is the device index; it picks both the device entry and the handler slot
                    // to replace.
                    int index = (int)obj;

                    if (type == XmlHandler.XmlType.AccessSearchAfter) {

                        // For CMS the request is rebuilt from that device's own source address and
                        // account.
                        if (serverType == ProductInfo.ServerType.CMS) {

                            // A fresh handler replaces the one that failed, so the retry runs in
                            // the same slot.
                            mSearchTool_after.xmlHandler[index] = new XmlHandler();

                            Source source = DataManager.getInstance().getSource(mDeviceInfoList.get(index).sourceId);

                            Action action = new AccessSearchAfterAction();

                            mAfterUrl = UrlManager.getInstance().getAccessSearch_DOOR(
                                    source.getIP(),source.getHTTPPort(),
                                    mDeviceInfoList.get(index).identify_OldCommand,
                                    String.valueOf(searchResultPerferences.endTime),
                                    null,
                                    mFilter,
                                    String.valueOf(SearchLimit));

                            ( (AccessSearchAfterAction) action).set_sourceId(source.getId());
                            ( (AccessSearchAfterAction) action).set_deviceInfoIndex(index);
                            ( (AccessSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);

                            action.setParameter(mAfterUrl, source.getAccount(), source.getPassword(), this);
                            mSearchTool_after.xmlHandler[index].start(action);
                        }
                        else {
                            // For other server types the retry uses the first device entry, the
                            // login host and the preferences' own after handler, created if
                            // missing.
                            if (searchResultPerferences.xmlHandlerAfter == null) searchResultPerferences.xmlHandlerAfter = new XmlHandler();

                            Action action = new AccessSearchAfterAction();

                            mAfterUrl = UrlManager.getInstance().getAccessSearch_DOOR(
                                    mIP,mPort,
                                    mDeviceInfoList.get(0).identify_OldCommand,
                                    String.valueOf(searchResultPerferences.endTime),
                                    null,
                                    mFilter,
                                    String.valueOf(SearchLimit));

                            action.setParameter(mAfterUrl, mUserId, mPassword, this);
                            searchResultPerferences.xmlHandlerAfter.start(action);
                        }
                    }
                    else {
                        if (serverType == ProductInfo.ServerType.CMS) {
                            // Same rebuild for the before direction, with null start and startTime
                            // as the end bound.
                            mSearchTool_before.xmlHandler[index] = new XmlHandler();

                            Source source = DataManager.getInstance().getSource(mDeviceInfoList.get(index).sourceId);

                            Action action = new AccessSearchBeforeAction();
                            mBeforeUrl = UrlManager.getInstance().getAccessSearch_DOOR(
                                    source.getIP(),source.getHTTPPort(),
                                    mDeviceInfoList.get(index).identify_OldCommand,
                                    null,
                                    String.valueOf(searchResultPerferences.startTime),
                                    mFilter,
                                    String.valueOf(SearchLimit));

                            ( (AccessSearchBeforeAction) action).set_sourceId(source.getId());
                            ( (AccessSearchBeforeAction) action).set_deviceInfoIndex(index);
                            ( (AccessSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);

                            action.setParameter(mBeforeUrl, source.getAccount(), source.getPassword(), this);
                            mSearchTool_before.xmlHandler[index].start(action);
                        }
                        else {
                            // The preferences' before handler carries the retry for non-CMS
                            // servers, created if missing.
                            if (searchResultPerferences.xmlHandlerBefore == null) searchResultPerferences.xmlHandlerBefore = new XmlHandler();

                            Action action = new AccessSearchBeforeAction();
                            mBeforeUrl = UrlManager.getInstance().getAccessSearch_DOOR(
                                    mIP,mPort,
                                    mDeviceInfoList.get(0).identify_OldCommand,
                                    null,
                                    String.valueOf(searchResultPerferences.startTime),
                                    mFilter,
                                    String.valueOf(SearchLimit));

                            action.setParameter(mBeforeUrl, mUserId, mPassword, this);
                            searchResultPerferences.xmlHandlerBefore.start(action);
                        }
                    }

                }
                else {

                    // Any other failure counts as a reply with no data for its direction, so the
                    // round can still finish.
                    if (type == XmlHandler.XmlType.SearchEventAfter ||
                            type == XmlHandler.XmlType.SearchBookmarkAfter ||
                            type == XmlHandler.XmlType.NetworkDIOSearchAfter ||
                            type == XmlHandler.XmlType.CarParkSearchAfter ||
                            type == XmlHandler.XmlType.POSSearchAfter ||
                            type == XmlHandler.XmlType.AccessSearchAfter ||
                            type == XmlHandler.XmlType.DeviceSearchEventAfter) {
                        ReceiveAfterEventDataFail();
                    }
                    else if (type == XmlHandler.XmlType.SearchEventBefore ||
                            type == XmlHandler.XmlType.SearchBookmarkBefore ||
                            type == XmlHandler.XmlType.NetworkDIOSearchBefore ||
                            type == XmlHandler.XmlType.CarParkSearchBefore ||
                            type == XmlHandler.XmlType.POSSearchBefore ||
                            type == XmlHandler.XmlType.AccessSearchBefore ||
                            type == XmlHandler.XmlType.DeviceSearchEventBefore) {
                        ReceiveBeforeEventDataFail();
                    }
                    else if (type == XmlHandler.XmlType.GetNearEventAfter  || type == XmlHandler.XmlType.DeviceNearEventTimeForward) {
                        ReceiveAfterNearTimeFail();
                    }
                    else if (type == XmlHandler.XmlType.GetNearEventBefore || type == XmlHandler.XmlType.DeviceNearEventTimeBackward) {
                        ReceiveBeforeNearTimeFail();
                    }

                }
            }
        }
    }

    /**
     * A failed near-event lookup counts as a device reply without a time. When it is the last
     * reply, a near time found by other devices still moves endTime and restarts the after query;
     * with none, the after direction ends.
     */
    public void ReceiveAfterNearTimeFail() {

        mSearchTool_after.serverCount += 1 ;

        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {

            mSearchTool_after.isRunning = false;

            if (mSearchTool_after.nearTime != 0) {
                searchResultPerferences.endTime = mSearchTool_after.nearTime;
                queryAfterEventData();
            }
            else {
                nearAfterDataIsNull();
            }
        }
    }

    /**
     * Mirror for the before direction: a near time found by other devices moves startTime and
     * restarts the before query, and none ends the direction.
     */
    public void ReceiveBeforeNearTimeFail() {

        mSearchTool_before.serverCount += 1;

        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {

            mSearchTool_before.isRunning = false;
            if (mSearchTool_before.nearTime != 0) {
                searchResultPerferences.startTime = mSearchTool_before.nearTime;
                queryBeforeEventData();
            } else {
                nearBeforeDataIsNull();
            }
        }

    }

    /**
     * Called when no device knows a later event. In the first round it completes the after
     * direction, and if it is the second direction to finish (initStatus -1, then 0, then 1) the
     * whole table is shown, scrolled to the event nearest the search time, or the not-found
     * callback fires. In a later load-more round it shows the events added this round and turns
     * off the load-more footer.
     */
    public void nearAfterDataIsNull() {

        if (searchResultPerferences.initStatus < Two_Way_Finish) {
            searchResultPerferences.initStatus += 1;

            if (searchResultPerferences.initStatus == Two_Way_Finish) {

                // A non-empty table counts as success even when only the other direction found
                // events.
                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);

                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }

                showLoading(false);
            }
        }
        else {
            // A non-zero count means earlier steps of this round already stored events; the
            // refresh starts at the previous last row.
            if ( mAfterEventCount != 0) {

                int itemCount = mSearchResultAdapter.getItemCount();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.setShowLoadMore(false);
                mSearchResultAdapter.notifyItemRangeChanged(itemCount-1, mSearchResultAdapter.getItemCount());
            }
            else {
                mSearchResultAdapter.setShowLoadMore(false);
                mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
            }
        }

    }

    /**
     * Ends the before direction for good: isBeforeFinish makes later pull-to-refresh gestures stop
     * at once. In a refresh round, events stored earlier in that round are inserted at the top,
     * counted as the table size minus the adapter's previous size, e.g. 130 - 100 = 30 rows at
     * position 0.
     */
    public void nearBeforeDataIsNull() {

        searchResultPerferences.isBeforeFinish = true;

        if (searchResultPerferences.initStatus < Two_Way_Finish) {

            searchResultPerferences.initStatus += 1;

            if (searchResultPerferences.initStatus == Two_Way_Finish) {

                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    mSearchResultAdapter.notifyDataSetChanged();
                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);
                }

                showLoading(false);
            }

        }
        else {
            if (mBeforeEventCount != 0 ) {
                int dataSize = mSearchResultAdapter.getDataSize();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.notifyItemRangeInserted(0,mDBHelper.getTotalListData().size() - dataSize);
            }
        }

        // The refresh spinner is stopped on every path, whether or not rows were added.
        if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A failed after request still counts as one reply. When all devices have answered, events
     * from the others are sorted and stored; with none, event searches look for the nearest later
     * event and other searches end the after direction.
     */
    public void ReceiveAfterEventDataFail() {

        mSearchTool_after.serverCount += 1 ;

        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {

            mSearchTool_after.isRunning = false;

            // Here the merged list is sorted whatever the server type, before it is stored.
            if (mSearchTool_after.data.size() > 0) {

                //Sort AfterData
                Sort.EventSort(mSearchTool_after.data);

                receiveAfterData(mSearchTool_after.data);
                searchResultPerferences.hasResult = true;
            }
            else {
                if (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                    queryAfterNearEvent();
                }
                else {
                    afterDataIsNull();
                }

            }

        }
    }

    /**
     * Mirror for the before direction, with the same sort and the same fallback to the nearest
     * earlier event.
     */
    public void ReceiveBeforeEventDataFail() {

        mSearchTool_before.serverCount += 1 ;

        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {

            mSearchTool_before.isRunning = false;

            if (mSearchTool_before.data.size() > 0) {

                //Sort BeforeData
                Sort.EventSort(mSearchTool_before.data);

                receiveBeforeData(mSearchTool_before.data);
                searchResultPerferences.hasResult = true;
            }
            else {
                if (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                    queryBeforeNearEvent();
                }
                else {
                    beforeDataIsNull();
                }
            }

        }
    }

    /**
     * Collects each device's time of the next event after endTime. Example: replies of 5000, 0 and
     * 3000 leave nearTime at 3000. After the last reply endTime jumps to that time and a normal
     * after query runs from there; if no device reported one, the after direction ends.
     */
    public void ReceiveAfterNearTime(long nearTime) {

        // keep the earliest non-zero near time
        if (nearTime != 0 && (mSearchTool_after.nearTime == 0 || nearTime < mSearchTool_after.nearTime)) {
            mSearchTool_after.nearTime = nearTime;
        }

        mSearchTool_after.serverCount += 1 ;

        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {

            mSearchTool_after.isRunning = false;

            if (mSearchTool_after.nearTime != 0) {
                searchResultPerferences.endTime = mSearchTool_after.nearTime;
                queryAfterEventData();
            }
            else {
                nearAfterDataIsNull();
            }
        }

    }

    /**
     * Keeps the latest time reported, the one closest before startTime: replies of 5000, 0 and
     * 3000 leave 5000, and a zero reply never wins because nearTime starts at 0. After the last
     * reply startTime becomes that time, so the next window is [time - 1 hour, time].
     */
    public void ReceiveBeforeNearTime(long nearTime) {

        if (nearTime > mSearchTool_before.nearTime) {
            mSearchTool_before.nearTime = nearTime;
        }

        mSearchTool_before.serverCount += 1 ;

        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {

            mSearchTool_before.isRunning = false;

            if (mSearchTool_before.nearTime != 0) {
                searchResultPerferences.startTime = mSearchTool_before.nearTime;
                queryBeforeEventData();
            }
            else {
                nearBeforeDataIsNull();
            }
        }

    }

    /**
     * Adds one device's events and counts the reply; the merged list is only handled when every
     * device has answered. For CMS the list from several sources is sorted first, others are
     * stored in arrival order. An empty merged list sends event searches to a nearest-event lookup
     * and ends the after direction for other searches.
     */
    public void ReceiveAfterEventData(ArrayList<Event> data) {

        mSearchTool_after.data.addAll(data);
        mSearchTool_after.serverCount += 1 ;

        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {

            mSearchTool_after.isRunning = false;

            if (mSearchTool_after.data.size() > 0) {
                //Sort AfterData
                if (serverType == ProductInfo.ServerType.CMS) Sort.EventSort(mSearchTool_after.data);
                //Set AfterData To DB
                receiveAfterData(mSearchTool_after.data);
                searchResultPerferences.hasResult = true;
            }
            else {

                if (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                    queryAfterNearEvent();
                }
                else {
                    afterDataIsNull();
                }
            }
        }
    }

    /**
     * Inserts each device's list at the front, ahead of those that answered earlier. On an empty
     * event-search window, startTime moves back a further hour before the nearest earlier event is
     * asked for.
     */
    public void ReceiveBeforeEventData(ArrayList<Event> data) {

        mSearchTool_before.data.addAll(0,data);
        mSearchTool_before.serverCount += 1 ;

        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {

            mSearchTool_before.isRunning = false;

            if (mSearchTool_before.data.size() > 0) {
                //Sort BeforeData
                if (serverType == ProductInfo.ServerType.CMS) Sort.EventSort(mSearchTool_before.data);
                //Set BeforeData To DB
                receiveBeforeData(mSearchTool_before.data);
                searchResultPerferences.hasResult = true;
            }
            else {
                if (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                    searchResultPerferences.startTime -= Query_Duration;
                    queryBeforeNearEvent();
                }
                else {
                    beforeDataIsNull();
                }
            }
        }
    }

    /**
     * Asks each device for the time of the nearest event after endTime; used when a window came
     * back empty or a round holds fewer than SearchLimit events. Unlike queryAfterEventData it
     * leaves the data list alone and always installs a new handler in each slot. Requests are
     * built only for the two event search types; replies go to ReceiveAfterNearTime or
     * ReceiveAfterNearTimeFail.
     */
    private void queryAfterNearEvent() {

        if (mSearchTool_after == null) {
            mSearchTool_after = new SearchTool();
            mSearchTool_after.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }

        if (!mSearchTool_after.isRunning) {
            mSearchTool_after.isRunning = true;
            mSearchTool_after.serverCount = 0;
            mSearchTool_after.nearTime = 0;

            String channel = null;

            for (int i = 0; i < mDeviceInfoList.size(); i++) {

                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;

                if (serverType == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP = source.getIP();
                    mPort = source.getHTTPPort();
                    mUserId = source.getAccount();
                    mPassword = source.getPassword();
                }
                else if (serverType == ProductInfo.ServerType.ERCServer) {
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                }
                else if (serverType == ProductInfo.ServerType.VideoServer) {
                    channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                }
                mSearchTool_after.xmlHandler[i] = new XmlHandler();
                if (mSearchType == SearchType.EventSearch_Server) {
                    // Server lookups pass the direction "forward" and endTime in milliseconds.
                    Action action = new NearEventAfterAction();
                    String nearEventUrl = UrlManager.getInstance().getGetNearEventUrl(mIP, mPort,
                            mDeviceInfoList.get(i).NVR_deviceId,
                            "forward",
                            String.valueOf(searchResultPerferences.endTime));
                    action.setParameter(nearEventUrl, mUserId, mPassword, this);
                    mSearchTool_after.xmlHandler[i].start(action);
                }
                else if (mSearchType == SearchType.EventSearch_Devcie){
                    // With RECORDING in the filter, videoUrl asks for the nearest recording and,
                    // when the filter has several types, eventUrl asks about the first listed one;
                    // otherwise only eventUrl is sent, with the whole filter. Times are in
                    // seconds, and this lookup passes "1" where the before lookup passes "0".
                    DeviceNearEventTimeForwardAction action = new DeviceNearEventTimeForwardAction();
                    if (searchResultPerferences.filter.contains("RECORDING")) {
                        String videoUrl = null;
                        String eventUrl =  null;

                        if (serverType == ProductInfo.ServerType.Cam) {
                            videoUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(
                                    mIP, mPort,
                                    String.valueOf(searchResultPerferences.endTime / 1000),"1","RECORDING");
                        }
                        else if (serverType == ProductInfo.ServerType.VideoServer) {
                            videoUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(
                                    mIP, mPort, channel,
                                    String.valueOf(searchResultPerferences.endTime / 1000),"1","RECORDING");
                        }
                        else if (serverType == ProductInfo.ServerType.ERCServer) {

                            if (channel == null) {
                                videoUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(
                                        mIP, mPort,
                                        String.valueOf(searchResultPerferences.endTime / 1000),"1","RECORDING");
                            }
                            else  {
                                videoUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(
                                        mIP, mPort, channel,
                                        String.valueOf(searchResultPerferences.endTime / 1000),"1","RECORDING");
                            }
                            action.setToLowerCase(false);
                        }

                        // Only the first token of the comma-separated list goes into the event
                        // URL.
                        if (searchResultPerferences.filter.contains(",")) {
                            String filter = searchResultPerferences.filter.split(",")[0];

                            if (serverType == ProductInfo.ServerType.Cam) {
                                eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                        mIP, mPort,
                                        String.valueOf(searchResultPerferences.endTime / 1000),"1",filter);
                            }
                            else if (serverType == ProductInfo.ServerType.VideoServer) {
                                eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                        mIP, mPort, channel,
                                        String.valueOf(searchResultPerferences.endTime / 1000),"1",filter);
                            }
                            else if (serverType == ProductInfo.ServerType.ERCServer ||
                                    serverType == ProductInfo.ServerType.Cloud) {

                                if (channel == null) {
                                    eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                            mIP, mPort,
                                            String.valueOf(searchResultPerferences.endTime / 1000),"1",filter);
                                }
                                else  {
                                    eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                            mIP, mPort, channel,
                                            String.valueOf(searchResultPerferences.endTime / 1000),"1",filter);
                                }
                                action.setToLowerCase(false);
                            }
                        }
                        // Both URLs go to one action, with eventUrl left null when the filter
                        // lists a single type.
                        action.setParameter(videoUrl, eventUrl, mUserId, mPassword, this);
                    }
                    else {
                        String eventUrl = null;

                        if (serverType == ProductInfo.ServerType.Cam) {
                            eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                    mIP, mPort,
                                    String.valueOf(searchResultPerferences.endTime / 1000),"1",searchResultPerferences.filter);
                        }
                        else if (serverType == ProductInfo.ServerType.VideoServer) {
                            eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                    mIP, mPort, channel,
                                    String.valueOf(searchResultPerferences.endTime / 1000),"1",searchResultPerferences.filter);
                        }
                        else if (serverType == ProductInfo.ServerType.ERCServer) {

                            if (channel == null) {
                                eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                        mIP, mPort,
                                        String.valueOf(searchResultPerferences.endTime / 1000),"1",searchResultPerferences.filter);
                            }
                            else  {
                                eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                        mIP, mPort, channel,
                                        String.valueOf(searchResultPerferences.endTime / 1000),"1",searchResultPerferences.filter);
                            }
                            action.setToLowerCase(false);
                        }
                        // Without RECORDING the second URL slot is null.
                        action.setParameter(eventUrl, null, mUserId, mPassword, this);
                    }
                    mSearchTool_after.xmlHandler[i].start(action);
                }
            }

        }

    }

    /**
     * Mirror of queryAfterNearEvent looking backward from startTime: server lookups pass
     * "backward", device lookups pass "0", and replies go to ReceiveBeforeNearTime or
     * ReceiveBeforeNearTimeFail.
     */
    private void queryBeforeNearEvent() {

        if (mSearchTool_before == null) {
            mSearchTool_before = new SearchTool();
            mSearchTool_before.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }

        if (!mSearchTool_before.isRunning) {
            mSearchTool_before.isRunning = true;
            mSearchTool_before.serverCount = 0;
            mSearchTool_before.nearTime = 0;

            String channel = null;

            for (int i = 0; i < mDeviceInfoList.size(); i++) {

                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;

                if (serverType == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP = source.getIP();
                    mPort = source.getHTTPPort();
                    mUserId = source.getAccount();
                    mPassword = source.getPassword();
                }
                else if (serverType == ProductInfo.ServerType.ERCServer) {
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                }
                else if (serverType == ProductInfo.ServerType.VideoServer) {
                    channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                }

                mSearchTool_before.xmlHandler[i] = new XmlHandler();
                if (mSearchType == SearchType.EventSearch_Server) {
                    // Server lookups pass the direction "backward" and startTime in milliseconds.
                    Action action = new NearEventBeforeAction();
                    String nearEventUrl = UrlManager.getInstance().getGetNearEventUrl(mIP, mPort,
                            mDeviceInfoList.get(i).NVR_deviceId,
                            "backward",
                            String.valueOf(searchResultPerferences.startTime));
                    action.setParameter(nearEventUrl, mUserId, mPassword, this);
                    mSearchTool_before.xmlHandler[i].start(action);
                }
                else if (mSearchType == SearchType.EventSearch_Devcie){
                    // Same URL choice as the forward lookup, built from startTime in seconds.
                    DeviceNearEventTimeBackwardAction action = new DeviceNearEventTimeBackwardAction();
                    if (searchResultPerferences.filter.contains("RECORDING")) {
                        String videoUrl = null;
                        String eventUrl =  null;

                        if (serverType == ProductInfo.ServerType.Cam) {
                            videoUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(
                                    mIP, mPort,
                                    String.valueOf(searchResultPerferences.startTime / 1000),"0","RECORDING");
                        }
                        else if (serverType == ProductInfo.ServerType.VideoServer) {
                            videoUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(
                                    mIP, mPort, channel,
                                    String.valueOf(searchResultPerferences.startTime / 1000),"0","RECORDING");
                        }
                        else if (serverType == ProductInfo.ServerType.ERCServer ||
                                serverType == ProductInfo.ServerType.Cloud) {

                            if (channel == null) {
                                videoUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(
                                        mIP, mPort,
                                        String.valueOf(searchResultPerferences.startTime / 1000),"0","RECORDING");
                            }
                            else  {
                                videoUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(
                                        mIP, mPort, channel,
                                        String.valueOf(searchResultPerferences.startTime / 1000),"0","RECORDING");
                            }

                            action.setToLowerCase(false);
                        }

                        if (searchResultPerferences.filter.contains(",")) {
                            String filter = searchResultPerferences.filter.split(",")[0];

                            if (serverType == ProductInfo.ServerType.Cam) {
                                eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                        mIP, mPort,
                                        String.valueOf(searchResultPerferences.startTime / 1000),"0",filter);
                            }
                            else if (serverType == ProductInfo.ServerType.VideoServer) {
                                eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                        mIP, mPort, channel,
                                        String.valueOf(searchResultPerferences.startTime / 1000),"0",filter);
                            }
                            else if (serverType == ProductInfo.ServerType.ERCServer ||
                                    serverType == ProductInfo.ServerType.Cloud) {

                                if (channel == null) {
                                    eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                            mIP, mPort,
                                            String.valueOf(searchResultPerferences.startTime / 1000),"0",filter);
                                }
                                else  {
                                    eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                            mIP, mPort, channel,
                                            String.valueOf(searchResultPerferences.startTime / 1000),"0",filter);
                                }

                                action.setToLowerCase(false);
                            }
                        }
                        action.setParameter(videoUrl,eventUrl, mUserId, mPassword, this);
                    }
                    else {
                        String eventUrl = null;

                        if (serverType == ProductInfo.ServerType.Cam) {
                            eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                    mIP, mPort,
                                    String.valueOf(searchResultPerferences.startTime / 1000),"0",searchResultPerferences.filter);
                        }
                        else if (serverType == ProductInfo.ServerType.VideoServer) {
                            eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                    mIP, mPort, channel,
                                    String.valueOf(searchResultPerferences.startTime / 1000),"0",searchResultPerferences.filter);
                        }
                        else if (serverType == ProductInfo.ServerType.ERCServer) {

                            if (channel == null) {
                                eventUrl = UrlManager.getInstance().getCamNearEventTimeUrl(
                                        mIP, mPort,
                                        String.valueOf(searchResultPerferences.startTime / 1000),"0",searchResultPerferences.filter);
                            }
                            else  {
                                eventUrl = UrlManager.getInstance().getVSNearEventTimeUrl(
                                        mIP, mPort, channel,
                                        String.valueOf(searchResultPerferences.startTime / 1000),"0",searchResultPerferences.filter);
                            }

                            action.setToLowerCase(false);
                        }
                        action.setParameter(eventUrl, null, mUserId, mPassword, this);
                    }
                    // Each slot got a new handler above, so earlier ones are not reused for this
                    // lookup.
                    mSearchTool_before.xmlHandler[i].start(action);
                }
            }
        }

    }

    /**
     * Stores an after batch (addDataToTable gets false here and true for before batches) and moves
     * endTime one second past the batch's last entry: a last event at 1,000,000,005,000 gives
     * 1,000,000,006,000, so that event is not fetched again. Event searches keep going through
     * queryAfterNearEvent until the round totals SearchLimit events; other searches, whose
     * requests carry the limit, stop after one batch.
     */
    private void receiveAfterData(ArrayList<Event> data) {

        mDBHelper.addDataToTable(data,false);
        mAfterEventCount += data.size();
        searchResultPerferences.endTime = data.get(data.size()-1).TimeInUTC + 1000;

        // Example: batches of 40 and then 70 make 110, which ends the round; 40 alone asks for the
        // next event.
        if (mAfterEventCount < SearchLimit &&
                (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie)) {
            queryAfterNearEvent();
        }
        else {

            // In the first round this completes the after direction, with the same result handling
            // as the other end paths.
            if (searchResultPerferences.initStatus < Two_Way_Finish) {

                searchResultPerferences.initStatus += 1;

                if (searchResultPerferences.initStatus == Two_Way_Finish) {

                    if (mDBHelper.getTotalListData().size() != 0) {
                        mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                        mSearchResultAdapter.notifyDataSetChanged();
                        mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                        mDBHelper.setIsNewSearch(false);
                        searchResultPerferences.hasResult = true;
                        searchResultCallBack.OnSearchResultSuccess();
                    } else {
                        searchResultPerferences.hasResult = false;
                        searchResultCallBack.OnSearchResultNoFound(true);

                        mSearchResultAdapter.setShowLoadMore(false);
                        mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                    }
                    showLoading(false);
                }
            }
            else {

                // In a load-more round the adapter is refilled and the rows from the previous last
                // one onward are refreshed, with the footer turned off.
                int itemCount = mSearchResultAdapter.getItemCount();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.setShowLoadMore(false);
                mSearchResultAdapter.notifyItemRangeChanged(itemCount-1, mSearchResultAdapter.getItemCount());
            }
        }

    }

    /**
     * Stores a before batch and moves startTime to one second before the batch's first entry: a
     * first event at 1,000,000,002,000 gives 1,000,000,001,000. Like the after side, event
     * searches keep fetching until the round totals SearchLimit, then the first round completes or
     * the new rows are inserted at the top.
     */
    private void receiveBeforeData(ArrayList<Event> data) {

        mDBHelper.addDataToTable(data,true);
        mBeforeEventCount += data.size();

        // Data arrived, so any recorded near-lookup failure time is cleared.
        if (searchResultPerferences.beforeNearFailTime != 0) {
            searchResultPerferences.beforeNearFailTime = 0;
        }

        //設定dividingTime
        if (searchResultPerferences.dividingTime == 0) {
            // The first batch fixes it to one second past the end bound that batch was queried
            // with, e.g. 1,000,000,000,000 gives 1,000,000,001,000; later batches leave it
            // unchanged.
            searchResultPerferences.dividingTime = searchResultPerferences.startTime + 1000;
        }

        //Set New BeforeTime
        searchResultPerferences.startTime = data.get(0).TimeInUTC - 1000;

        // Same SearchLimit rule as receiveAfterData, counted with mBeforeEventCount.
        if (mBeforeEventCount < SearchLimit &&
                (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie)) {
            queryBeforeNearEvent();
        }
        else {

            if (searchResultPerferences.initStatus < Two_Way_Finish) {

                searchResultPerferences.initStatus += 1;

                if (searchResultPerferences.initStatus == Two_Way_Finish) {

                    if (mDBHelper.getTotalListData().size() != 0) {
                        mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                        mSearchResultAdapter.notifyDataSetChanged();
                        mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                        mDBHelper.setIsNewSearch(false);
                        searchResultPerferences.hasResult = true;
                        searchResultCallBack.OnSearchResultSuccess();
                    } else {
                        searchResultPerferences.hasResult = false;
                        searchResultCallBack.OnSearchResultNoFound(true);

                        mSearchResultAdapter.setShowLoadMore(false);
                        mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                    }
                    showLoading(false);
                }
            }
            else {

                // Older rows go in at position 0, counted as the table size minus the adapter's
                // previous size, and the refresh spinner is stopped.
                int dataSize = mSearchResultAdapter.getDataSize();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.notifyItemRangeInserted(0,mDBHelper.getTotalListData().size() - dataSize);

                if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }


    /**
     * Ends the after direction for searches without a near-event lookup: isAfterFinish is set, the
     * first round completes like the other end paths, and in later rounds only the load-more
     * footer is hidden.
     */
    private void afterDataIsNull() {

        searchResultPerferences.isAfterFinish = true;

        if (searchResultPerferences.initStatus < Two_Way_Finish) {

            searchResultPerferences.initStatus += 1;

            if (searchResultPerferences.initStatus == Two_Way_Finish) {

                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);

                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }
                showLoading(false);
            }
        }
        else {
            mSearchResultAdapter.setShowLoadMore(false);
            mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
        }
    }

    /**
     * Ends the before direction: isBeforeFinish stops later pull-to-refresh rounds, and the first
     * round completes like the other end paths.
     */
    private void beforeDataIsNull() {

        searchResultPerferences.isBeforeFinish = true;

        //設定dividingTime
        if (searchResultPerferences.dividingTime == 0) {
            // dividingTime is fixed even with no data: one second past startTime, but no later
            // than the current clock, so a startTime equal to now gives now.
            if (searchResultPerferences.startTime + 1000 > System.currentTimeMillis()) {
                searchResultPerferences.dividingTime = System.currentTimeMillis();
            }
            else {
                searchResultPerferences.dividingTime = searchResultPerferences.startTime + 1000;
            }
        }

        if (searchResultPerferences.initStatus < Two_Way_Finish) {

            searchResultPerferences.initStatus += 1;

            if (searchResultPerferences.initStatus == Two_Way_Finish) {

                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);

                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }
                showLoading(false);
            }

        }
        else {
            // A refresh round that found nothing only stops the spinner.
            if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The progress frame exists only after onCreateView, so calls made earlier or from onDestroy
     * change nothing.
     */
    private void showLoading(final boolean value) {
        if (mProgressFrame != null) {
            if (value) mProgressFrame.setVisibility(View.VISIBLE);
            else mProgressFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-down loads older events. Once the before direction has ended, the spinner just stops;
     * otherwise a new before round starts from the current startTime, unless one is running, in
     * which case the spinner stays until that round's end path stops it.
     */
    @Override
    public void onRefresh() {

        if (searchResultPerferences != null && searchResultPerferences.isBeforeFinish) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            if (mSearchTool_before != null && !mSearchTool_before.isRunning) {
                mBeforeEventCount = 0;
                queryBeforeEventData();

            }
        }


    }

    /**
     * Writes the fragment's tools, which the query methods may have created, back into the
     * preferences object and stores it in DataManager with the same linked-device choice as
     * startSearch, so initAdapter and stopHandler can reach the running handlers later.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (searchResultPerferences != null) {
            searchResultPerferences.searchTool_after = mSearchTool_after;
            searchResultPerferences.searchTool_before = mSearchTool_before;

            Intent intent = getActivity().getIntent();
            boolean isLinkedDevice = intent.getBooleanExtra("isLinkedDevice", false);

            if (isLinkedDevice) {

                DataManager.getInstance().setLinkedDeviceSearchResultPerferences(searchResultPerferences);
            }
            else {
                DataManager.getInstance().setSearchResultPerferences(searchResultPerferences);
            }
        }
    }

    /**
     * Hides the loading frame when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        showLoading(false);
    }

    /**
     * Stops and clears every handler of both tools as held by the preferences object, which gets
     * the fragment's tools in onPause; cleared slots get new handlers in the next round.
     */
    public void stopHandler() {

        if (searchResultPerferences != null && searchResultPerferences.searchTool_before != null) {
            int length = searchResultPerferences.searchTool_before.xmlHandler.length;
            for (int i = 0; i < length; i++) {
                if(searchResultPerferences.searchTool_before.xmlHandler[i] != null) {
                    searchResultPerferences.searchTool_before.xmlHandler[i].stop();
                    searchResultPerferences.searchTool_before.xmlHandler[i] = null;
                }
            }
        }

        if (searchResultPerferences != null && searchResultPerferences.searchTool_after != null) {
            int length = searchResultPerferences.searchTool_after.xmlHandler.length;
            for (int i = 0; i < length; i++) {
                if(searchResultPerferences.searchTool_after.xmlHandler[i] != null) {
                    searchResultPerferences.searchTool_after.xmlHandler[i].stop();
                    searchResultPerferences.searchTool_after.xmlHandler[i] = null;
                }
            }
        }
    }

    /**
     * Returns whether any handler of either saved tool is still running, and points each running
     * one at this fragment so its result reaches the current instance.
     */
    public boolean hasHandleRun() {

        boolean isRun = false;

        if (searchResultPerferences != null && searchResultPerferences.searchTool_before != null) {
            int length = searchResultPerferences.searchTool_before.xmlHandler.length;
            for (int i = 0; i < length; i++) {
                if(searchResultPerferences.searchTool_before.xmlHandler[i] != null &&
                        searchResultPerferences.searchTool_before.xmlHandler[i].isRunning()) {
                    searchResultPerferences.searchTool_before.xmlHandler[i].setListener(this);
                    isRun = true;
                }
            }
        }

        if (searchResultPerferences != null && searchResultPerferences.searchTool_after != null) {
            int length = searchResultPerferences.searchTool_after.xmlHandler.length;
            for (int i = 0; i < length; i++) {
                if(searchResultPerferences.searchTool_after.xmlHandler[i] != null &&
                        searchResultPerferences.searchTool_after.xmlHandler[i].isRunning()) {
                    searchResultPerferences.searchTool_after.xmlHandler[i].setListener(this);
                    isRun = true;
                }
            }
        }

        return isRun;
    }

    /**
     * May be called before the view exists; then only the field is set and initAdapter passes it
     * on later. A column count of 0 becomes 1 for the span count but reaches the adapter
     * unchanged.
     */
    public void setItemColumns(int column){
        itemColumns = column;

        if (mSearchResultAdapter != null) {

            // One column draws no dividers; the count check keeps the divider from being added
            // twice.
            if (column == 1) mRecyclerView.removeItemDecoration(mGridDividerItemDecoration);
            else {
                if (mRecyclerView.getItemDecorationCount() == 0) {
                    mRecyclerView.addItemDecoration(mGridDividerItemDecoration);
                }
            }
            mSearchResultAdapter.setItemColumns(column);
            itemColumns = (column==0) ? 1 : column;
            mLayoutManager.setSpanCount(itemColumns);
            // Every row is rebound so it is laid out for the new column count.
            mSearchResultAdapter.notifyItemRangeChanged(0, mSearchResultAdapter.getItemCount());
        }
    }

    /**
     * Stored for initAdapter and forwarded at once when the adapter exists.
     */
    public void setOneCellHight(int height) {
        One_Cell_Hight = height;
        if (mSearchResultAdapter != null) mSearchResultAdapter.setOneCellHight(One_Cell_Hight);
    }

    /**
     * Stored for initAdapter and forwarded at once when the adapter exists.
     */
    public void setPICInfo(int width, int height) {
        PIC_Width = width;
        PIC_Hight = height;
        if (mSearchResultAdapter != null) mSearchResultAdapter.setPICInfo(PIC_Width,PIC_Hight);
    }

    /**
     * Brings the event nearest the search time to the top. Above the screen: scroll straight to
     * it. Already first: scroll by its top offset. Visible lower down: if too few rows follow for
     * it to reach the top, scroll to the last data row, otherwise scroll by that child's top.
     * Below the screen: smoothScrollToPosition only brings it into view, so mShouldScroll has the
     * scroll listener repeat this once scrolling stops.
     */
    public void goToSearchTime() {

        if (mRecyclerView != null) {

            int position = mDBHelper.getNearestEventIndex();

            int start = mLayoutManager.findFirstVisibleItemPosition();
            int end = mLayoutManager.findLastVisibleItemPosition();
            int end_visible = mLayoutManager.findLastCompletelyVisibleItemPosition();

            if (position < start) mRecyclerView.smoothScrollToPosition(position);
            else if (position == start) {
                int topItem = mRecyclerView.getChildAt(0).getTop();
                mRecyclerView.smoothScrollBy(0, topItem);
            }
            else if (position <= end) {
                // Example: start 10, position 14, last fully visible 19 and 20 data rows: 14 - 10
                // + 19 = 23, which is at least 20, so it scrolls to row 19.
                if (position-start+end_visible >= mSearchResultAdapter.getDataSize()) {
                    mRecyclerView.smoothScrollToPosition(mSearchResultAdapter.getDataSize() - 1);
                }
                else {
                    // The child index is the position minus the first visible one, checked against
                    // the child count first.
                    if ((position - start )< mRecyclerView.getChildCount()) {
                        int topItem = mRecyclerView.getChildAt(position - start).getTop();
                        mRecyclerView.smoothScrollBy(0, topItem);
                    }
                }
            }
            else {
                mRecyclerView.smoothScrollToPosition(position);
                mShouldScroll = true;
            }

        }
    }

    /**
     * Restores a search after the view was rebuilt, without querying again; onCreateView must have
     * run first. State is copied from the preferences only when a results table exists, and the
     * scroll position comes from the saved layout state, else the clicked item, else the nearest
     * event. If requests are still running, loading is shown and their replies finish the search;
     * otherwise the stored outcome is reported with false passed to OnSearchResultNoFound, where a
     * finished fresh search passes true.
     */
    public void initAdapter() {
        mSearchResultAdapter.setItemColumns(itemColumns);
        mSearchResultAdapter.setOneCellHight(One_Cell_Hight);
        mSearchResultAdapter.setPICInfo(PIC_Width, PIC_Hight);

        Intent intent = getActivity().getIntent();
        boolean isLinkedDevice = intent.getBooleanExtra("isLinkedDevice", false);
        if (isLinkedDevice) searchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
        else searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();

        if (searchResultPerferences != null && searchResultPerferences.DBHelper !=null ) {

            // Handlers started by an earlier instance now report here.
            if (searchResultPerferences.xmlHandlerBefore != null) searchResultPerferences.xmlHandlerBefore.setListener(this);
            if (searchResultPerferences.xmlHandlerAfter != null) searchResultPerferences.xmlHandlerAfter.setListener(this);

            mDBHelper = searchResultPerferences.DBHelper;
            mDeviceInfoList = searchResultPerferences.deviceInfoList;
            mFilter = searchResultPerferences.filter;
            mENRFilter = searchResultPerferences.ENRfilter;
            mSearchTool_after = searchResultPerferences.searchTool_after;
            mSearchTool_before = searchResultPerferences.searchTool_before;
            searchKeyword = searchResultPerferences.searchKeyword;

            mSearchResultAdapter.setDBHelper(mDBHelper);

            mIP = DataManager.getInstance().getSitesListData().LoginHost;
            mPort = DataManager.getInstance().getSitesListData().LoginPort;
            mUserId = DataManager.getInstance().getSitesListData().LoginAccount;
            mPassword = DataManager.getInstance().getSitesListData().LoginPassword;

            // The stored table is shown as it stands; no request is sent.
            mSearchResultAdapter.setData(mDBHelper.getTotalListData());
            mSearchResultAdapter.notifyDataSetChanged();
            mDBHelper.setIsNewSearch(false);


            Bundle bundle = getArguments();
            // Saved layout state, which keeps the exact scroll offset, takes priority over the
            // item-based fallbacks.
            if (bundle.getParcelable("SAVED_LAYOUT_MANAGER") != null) {
                mLayoutManager.onRestoreInstanceState(bundle.getParcelable("SAVED_LAYOUT_MANAGER"));
            }
            else {

                // -1 means no item was clicked, so the nearest event is shown instead.
                if (searchResultPerferences.onItemClickIndex != -1) {
                    mRecyclerView.scrollToPosition(searchResultPerferences.onItemClickIndex);
                }
                else {
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                }
            }

        }

        // hasHandleRun also points running handlers at this fragment, so the loading frame is
        // hidden again by the end path that finishes the search.
        if (hasHandleRun()) showLoading(true);
        else {
            if (searchResultPerferences != null && searchResultPerferences.DBHelper != null) {

                if (mDBHelper.getTotalListData().size() == 0) {
                    searchResultCallBack.OnSearchResultNoFound(false);
                } else {
                    searchResultCallBack.OnSearchResultSuccess();
                }
            }
        }

    }

}
