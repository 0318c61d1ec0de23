/*
 * Backs a RecyclerView of search results whose data list mixes plain strings, which are shown as
 * section titles, with "prefix,key" strings, where the key after the first comma is looked up in
 * the SearchDBHelper's before table. Binding picks one per-type method from mSearchType; each
 * reads the stored event and fills an ItemViewHolder from DataManager's device, extended-device,
 * POS and source lookups. In card layout, event and bookmark rows also show a snapshot: first from
 * the helper's port-table cache, else fetched over HTTP on an AsyncTask, with the fetched bytes
 * written back to the cache. The DB helper, search type, sizes, column count and fragment manager
 * are set through setters before rows are bound. A tap writes playback extras onto the host
 * Activity's intent and finishes it.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.AccessEvent;
import acti.data.struct.Bookmark;
import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POS;
import acti.data.struct.POSEvent;
import acti.data.struct.ParkEvent;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.db.AccessControlSearchDBHelper;
import acti.tool.db.BookmarkSearchDBHelper;
import acti.tool.db.CarParkSearchDBHelper;
import acti.tool.db.NetworkDIOSearchDBHelper;
import acti.tool.db.POSSearchDBHelper;
import acti.tool.db.SearchDBHelper;
import acti.tool.db.SearchEventDBHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.data.UrlManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes produced by getItemViewType and switched on in onCreateViewHolder; list and
     * card rows differ only in layout and share ItemViewHolder.
     */
    public static final int TYPE_FOOTER = 0;
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_ITEM_LIST = 2;
    public static final int TYPE_ITEM_CARD = 3;
    /**
     * Holds one SearchType constant. It selects the binder in onBindViewHolder, the extras written
     * by ItemClick, the icon table in setStatusIcon and whether getSnapshot caches what it
     * downloads.
     */
    private int mSearchType;
    private Context mContext;
    /**
     * Entries without a comma are title text. Entries with a comma are result rows, and the text
     * after the first comma is the key passed to mDBHelper.getDataFromBeforeTable.
     */
    private ArrayList<String> mDataList;
    private SearchDBHelper mDBHelper;
    /**
     * When true, getItemCount reports one extra position at the end, which is typed as the footer.
     */
    private boolean showLoadMore;
    /**
     * Keys are "<event name> img", mapped to an Integer drawable id, and "<event name>
     * actionName", mapped to a String. It is filled once by initData and read by
     * setStatusIconAndAcionName.
     */
    private HashMap<String, Object> events;
    /**
     * Applied as the minimum height of every bound item row and of card rows refreshed through
     * payloads.
     */
    private int One_Cell_Hight; // 每個item的高度
    /**
     * PIC_Width and PIC_Hight are forced onto the snapshot ImageView of card rows and passed to
     * UIAdjuster.getResolution to build the size requested from the server.
     */
    private int PIC_Width;
    private int PIC_Hight;

    /**
     * A value of 1 selects the list layout and any other value, including the default 0, selects
     * the card layout.
     */
    private int itemColumns;

    /**
     * Static, so every adapter instance shares the manager from the most recent setFragmentManager
     * call; ItemDetailClick shows its dialog with it.
     */
    private static FragmentManager mFragmentManager;

    private static final int UPDATE_SINGLE_ITEM = -1;

    /**
     * initData runs here, so mContext must already be assigned and DataManager must already hold
     * product info when the adapter is built.
     */
    SearchResultAdapter(Context c) {
        mContext = c;
        mDataList = new ArrayList<>();
        initData();

    }

    /**
     * The binders cast this helper to the subclass for the current search type, for example
     * SearchEventDBHelper for event searches, so it must match what setSearchType receives.
     */
    public void setDBHelper(SearchDBHelper mDBHelper) {
        this.mDBHelper = mDBHelper;
    }

    public void setOneCellHight(int height) {
        this.One_Cell_Hight = height;
    }

    public void setPICInfo(int width, int height) {
        this.PIC_Width = width;
        this.PIC_Hight = height;
    }

    public void setItemColumns(int columns) {
        this.itemColumns = columns;
    }

    /**
     * Clears and notifies at once. By contrast, setData leaves notification to the caller.
     */
    public void resetData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * affect it; no notify call is made here.
     */
    public void setData(ArrayList<String> dataList) {
        this.mDataList.clear();
        this.mDataList.addAll(dataList);
    }

    public int getDataSize() {
        return mDataList.size();
    }

    /**
     * Example: 5 entries with showLoadMore true gives 6 positions, the sixth being the footer;
     * with it false the count is 5.
     */
    @Override
    public int getItemCount() {
        if (showLoadMore) {
            return mDataList.size() + 1;
        } else {
            return mDataList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {

        // This check runs first, so with an empty list every position gets an item type. Even the
        // single load-more slot (count 1, position 0, and 0 > -1) is typed as an item.
        // onBindViewHolder then binds nothing for it, because 0 is not below size 0.
        if(mDataList.size()== 0 && position > mDataList.size() - 1) {
            if(itemColumns == 1) {
                return TYPE_ITEM_LIST;
            } else {
                return TYPE_ITEM_CARD;
            }
        } else if (showLoadMore && position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            // Entries containing "," are result items; the others are section titles.
            if(position < mDataList.size() && mDataList.get(position).contains(",")){
                // Example: "a,17" becomes an item row using key "17", and its layout follows
                // itemColumns: 1 gives the list layout, anything else the card layout.
                if(itemColumns == 1) {
                    return TYPE_ITEM_LIST;
                } else {
                    return TYPE_ITEM_CARD;
                }
            } else {
                // Comma-free entries such as a date heading land here, and their whole text is
                // shown by TitleViewHolder.
                return TYPE_TITLE;
            }
        }

    }

    /**
     * No notify is issued, so the extra footer position appears or disappears only when the caller
     * next notifies the RecyclerView.
     */
    public void setShowLoadMore(boolean showLoad) {
        showLoadMore = showLoad;
    }

    public boolean getShowLoadMore() {
        return showLoadMore;
    }

    /**
     * An unknown view type falls through the switch and returns null. Because list and card
     * layouts share ItemViewHolder, a field whose id is absent from the inflated layout is null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case TYPE_FOOTER:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_list_footer, parent, false);
                vh = new FooterViewHolder(view);
                break;
            }
            case TYPE_TITLE:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_section_title, parent, false);
                vh = new TitleViewHolder(view);
                // Title rows get a 23dp floor, converted to pixels for the current screen density.
                view.setMinimumHeight(JUtil.dip2px(mContext,23));
                break;
            }
            case TYPE_ITEM_LIST:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_list_item, parent, false);
                vh = new ItemViewHolder(view);
                break;
            }
            case TYPE_ITEM_CARD:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_card_item, parent, false);
                vh = new ItemViewHolder(view);
                break;
            }
        }

        return vh;
    }

    /**
     * Cancelling the stored network fetch on recycle means AsyncTask skips onPostExecute, so the
     * fetched bitmap is not drawn into a holder that now shows another row.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder h = (ItemViewHolder) holder;
            if (h.asyncTask != null) {
                h.asyncTask.cancel(true);
            }
        }
    }

    /**
     * Positions at or past the list size, meaning the footer, bind nothing because the footer
     * needs no data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position < mDataList.size()) {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder mItemViewHolder = (ItemViewHolder) holder;
                final String pairInfo = mDataList.get(position);
                // Takes everything after the first comma. For example, "a,17" gives "17" and
                // "a,b,c" gives "b,c".
                final String DBIndex = pairInfo.substring(pairInfo.indexOf(",") + 1, pairInfo.length());

                // Types not listed here leave the views exactly as the recycled holder had them.
                if (mSearchType == SearchType.EventSearch_Devcie
                        || mSearchType == SearchType.EventSearch_Server) {
                    ServerEventSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.BookmarkSearch) {
                    BookmarkSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.NetworkDIOSearch) {
                    NetworkDIOSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.CarParkSearch) {
                    CarParkSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.AccessControlSearch) {
                    AccessControlSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.POSSearch_Invoice || mSearchType == SearchType.POSSearch_Action) {
                    POSSearch(mItemViewHolder, DBIndex, position);
                }
                // A new listener is built on each bind, so it captures the position and key of the
                // row currently shown.
                mItemViewHolder.itemView.setOnClickListener(new ItemClick(position, DBIndex));
            } else if (holder instanceof TitleViewHolder) {
                final TitleViewHolder mTitleViewHolder = (TitleViewHolder) holder;
                mTitleViewHolder.dateTitle.setText(mDataList.get(position));
            }
        }

    }

    /**
     * When payloads are present, their contents are not inspected. Only card rows are refreshed:
     * the snapshot size and minimum height are reapplied and the cached snapshot is reloaded. No
     * network fetch is started, so a cache miss leaves the current image in place.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()){
            onBindViewHolder(holder, position);
        }else{
            if (holder instanceof ItemViewHolder){
                int viewType = getItemViewType(position);
                if (viewType == TYPE_ITEM_CARD){
                    final ItemViewHolder snapshotHolder = (ItemViewHolder) holder;
                    final String pairInfo = mDataList.get(position);
                    final String DBIndex = pairInfo.substring(pairInfo.indexOf(",") + 1, pairInfo.length());
                    ViewGroup.LayoutParams lp = snapshotHolder.snapshots.getLayoutParams();
                    // setLayoutParams triggers a new layout, so the params are reassigned only
                    // when the stored size differs.
                    if(lp.width != PIC_Width || lp.height != PIC_Hight) {
                        lp.width = PIC_Width;
                        lp.height = PIC_Hight;
                        snapshotHolder.snapshots.setLayoutParams(lp);
                    }
                    snapshotHolder.itemView.setMinimumHeight(One_Cell_Hight);

                    // Only server event and bookmark searches reload from the cache here; device
                    // event searches keep whatever image they had.
                    if (mSearchType == SearchType.EventSearch_Server){
                        CameraEvent event1 = (CameraEvent) ((SearchEventDBHelper)mDBHelper).getDataFromBeforeTable(DBIndex);
                        byte[] datas = mDBHelper.getSnapshotFromPortTable(event1.deviceId,event1.TimeInUTC);
                        if (datas != null){
                            setImageBitamp(datas, snapshotHolder.snapshots , snapshotHolder.progressBars);
                        }
                    }else if (mSearchType == SearchType.BookmarkSearch){
                        Bookmark event2 = (Bookmark) ((BookmarkSearchDBHelper)mDBHelper).getDataFromBeforeTable(DBIndex);
                        byte[] datas = mDBHelper.getSnapshotFromPortTable(event2.deviceId,event2.TimeInUTC);
                        if (datas != null){
                            setImageBitamp(datas, snapshotHolder.snapshots , snapshotHolder.progressBars);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the single text view that displays a section title entry verbatim.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView dateTitle;

        TitleViewHolder(View view) {
            super(view);
            dateTitle = (TextView) view.findViewById(R.id.date_title);
        }
    }

    /**
     * The progress bar is public so the owning screen can reach it through the holder.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        FooterViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.loading);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ImageView detail;
        public TextView source;
        public TextView title;
        public TextView subheading;
        public TextView time;
        public TextView action;
        public ProgressBar progressBars;
        public TextView cardnum;
        public ImageView snapshots;
        /**
         * Holds only the network snapshot fetch, so onViewRecycled and the next bind can cancel
         * it; cache decodes started by setImageBitamp are not tracked here.
         */
        public AsyncTask<Void, Void, Bitmap> asyncTask;

        ItemViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            detail = (ImageView) view.findViewById(R.id.detail);
            source = (TextView) view.findViewById(R.id.source);
            title = (TextView) view.findViewById(R.id.title);
            subheading = (TextView) view.findViewById(R.id.subheading);
            time = (TextView) view.findViewById(R.id.time);
            action = (TextView) view.findViewById(R.id.action);
            snapshots = (ImageView) view.findViewById(R.id.result_image);
            progressBars = (ProgressBar) view.findViewById(R.id.progress);
            cardnum = (TextView) view.findViewById(R.id.info_card);
        }
    }

    /**
     * mContext must be an Activity, because the click casts it, writes extras onto that activity's
     * getIntent() and then finishes it.
     */
    class ItemClick implements View.OnClickListener {

        private int index;
        private String DBIndex;

        public ItemClick(int i, String arg) {
            index = i;
            DBIndex = arg;
        }

        @Override
        public void onClick(View v) {
            // The event is read again by key when the click happens, not when the row was bound.
            Event event = mDBHelper.getDataFromBeforeTable(DBIndex);
            ((Activity) mContext).getIntent().putExtra("evenetTime", event.TimeInUTC);
            ((Activity) mContext).getIntent().putExtra("blueLineTime", event.TimeInUTC);
            ((Activity) mContext).getIntent().putExtra("deviceId", (String) null);
            // Camera event and bookmark rows pass the device id; the two event searches also pass
            // the CameraEvent stream id.
            if (mSearchType == SearchType.EventSearch_Devcie || mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.BookmarkSearch) {
                ((Activity) mContext).getIntent().putExtra("deviceId", event.deviceId);
                if (mSearchType == SearchType.EventSearch_Devcie || mSearchType == SearchType.EventSearch_Server)
                    ((Activity) mContext).getIntent().putExtra("playbackStreamId", ((CameraEvent) event).streamId);
            } else if (mSearchType == SearchType.AccessControlSearch) {
                AccessEvent accessEvent = (AccessEvent)event;
                // The AccessEvent type string decides whether the id goes under extendedDeviceId
                // or deviceId; other type strings put neither key.
                if(accessEvent.type.equals(Element.StructType.ExtendedDevice.toString())){
                    ((Activity) mContext).getIntent().putExtra("extendedDeviceId", event.deviceId);
                }
                else if(accessEvent.type.equals(Element.StructType.Device.toString())){
                    ((Activity) mContext).getIntent().putExtra("deviceId", event.deviceId);
                }
                // The item id is passed only when it is non-null and non-empty.
                if (event.itemId != null && !event.itemId.equals("")) {
                    ((Activity) mContext).getIntent().putExtra("itemId", event.itemId);
                }
            } else if (mSearchType == SearchType.CarParkSearch || mSearchType == SearchType.NetworkDIOSearch) {
                ((Activity) mContext).getIntent().putExtra("extendedDeviceId", event.deviceId);
                if (event.itemId != null && !event.itemId.equals(""))
                    ((Activity) mContext).getIntent().putExtra("itemId", event.itemId);
                if (mSearchType == SearchType.NetworkDIOSearch)
                    ((Activity) mContext).getIntent().putExtra("io", ((NetworkDIOEvent) event).io);
            } else if (mSearchType == SearchType.POSSearch_Invoice || mSearchType == SearchType.POSSearch_Action) {
                ((Activity) mContext).getIntent().putExtra("posDeviceId", event.deviceId);
            }
            // The launch intent's isLinkedDevice flag chooses which DataManager preference object
            // records the clicked position.
            boolean isLinkedDevice = ((Activity) mContext).getIntent().getBooleanExtra("isLinkedDevice", false);
            if(isLinkedDevice){
                // linked device
                DataManager.getInstance().getLinkedDeviceSearchResultPerferences().onItemClickIndex = index;
            }else{
                DataManager.getInstance().getSearchResultPerferences().onItemClickIndex = index;
            }
            ((Activity) mContext).getIntent().putExtra("isItemClickBackToPlayback", true);
            ((Activity) mContext).finish();
        }
    }

    /**
     * Opens SearchDetailViewFragment for one key, telling it whether the large_layout resource is
     * true. It relies on the static mFragmentManager having been set.
     */
    class ItemDetailClick implements View.OnClickListener {

        private String DBIndex;

        public ItemDetailClick(String arg) {
            DBIndex = arg;
        }

        @Override
        public void onClick(View v) {
            final boolean isLarge = mContext.getResources().getBoolean(R.bool.large_layout);
            SearchDetailViewFragment detail = new SearchDetailViewFragment();
            detail.setDBIndex(DBIndex);
            detail.setIsLarge(isLarge);
            detail.show(mFragmentManager, "Detail");
        }
    }

    /**
     * 初始化事件
     */
    private void initData() {
        // Camera-type products, namely Cam, VideoServer, ERCServer and Cloud, use the camera
        // arrays and all others use the server arrays. Each chosen array set is read by index as
        // three parallel arrays.
        events = new HashMap<String, Object>();
        ProductInfo.ServerType productType = DataManager.getInstance().getProductInfo().getProduct();
        String[] eventList = null;
        if (productType == ProductInfo.ServerType.Cam || productType == ProductInfo.ServerType.VideoServer || productType == ProductInfo.ServerType.ERCServer||productType == ProductInfo.ServerType.Cloud)
            eventList = mContext.getResources().getStringArray(R.array.camera_event_list);
        else
            eventList = mContext.getResources().getStringArray(R.array.server_event_list);
        TypedArray icon_list;
        if (productType == ProductInfo.ServerType.Cam || productType == ProductInfo.ServerType.VideoServer || productType == ProductInfo.ServerType.ERCServer||productType == ProductInfo.ServerType.Cloud)
            icon_list = mContext.getResources().obtainTypedArray(R.array.camera_event_list_icon_list);
        else
            icon_list = mContext.getResources().obtainTypedArray(R.array.server_event_list_icon_list);
        String[] actionName_list;
        if (productType == ProductInfo.ServerType.Cam || productType == ProductInfo.ServerType.VideoServer || productType == ProductInfo.ServerType.ERCServer||productType == ProductInfo.ServerType.Cloud)
            actionName_list = mContext.getResources().getStringArray(R.array.camera_event_action_name_list);
        else
            actionName_list = mContext.getResources().getStringArray(R.array.server_event_action_name_list);
        // For each index i, eventList[i] maps to icon i and action name i. Example: a name X at
        // index 0 yields keys "X img" and "X actionName". An action array shorter than eventList
        // throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < eventList.length; index++) {
            events.put(eventList[index] + " img", icon_list.getResourceId(index, 0));
            events.put(eventList[index] + " actionName", actionName_list[index]);
        }
    }

    /**
     * Looks up the event id from a CameraEvent. When a key is missing, the icon or action text is
     * left as it was.
     */
    private void setStatusIconAndAcionName(ImageView icon, TextView action, String event) {
        if (events.get(event + " img") != null) {
            icon.setBackgroundResource((int) events.get(event + " img"));
        }
        if (events.get(event + " actionName") != null) {
            action.setText((String) events.get(event + " actionName"));
        }
    }

    /**
     * A non-empty array is decoded on a background thread and then shown with the spinner hidden.
     * If decoding fails, a null bitmap clears the image and the spinner still hides. An empty
     * array clears the image and shows the spinner; it is used as the placeholder while a network
     * fetch runs.
     */
    private void setImageBitamp(final byte[] snapshot, final View image, final View progressView){
        if (snapshot.length > 0){
            new AsyncTask<Void,Void,Bitmap>(){
                @Override
                protected Bitmap doInBackground(Void... params) {

                    Bitmap bitmap = null;
                    try{
                        bitmap = BitmapFactory.decodeByteArray(snapshot,0,snapshot.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    ((ImageView) image).setImageBitmap(bitmap);
                    progressView.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                }
            }.execute();
        }else{
            ((ImageView) image).setImageBitmap(null);
            progressView.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called before binding, since every binder and click path branches on this value.
     */
    public void setSearchType(int searchType) {
        mSearchType = searchType;
    }

    /**
     * Binds a CameraEvent row. The title depends on the product type, the subheading depends on
     * the event code, and in card layout a snapshot comes from the cache or from the network.
     */
    private void ServerEventSearch(final ItemViewHolder mItemViewHolder, String DBIndex, final int position) {
        final CameraEvent event = (CameraEvent) ((SearchEventDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        setStatusIconAndAcionName(mItemViewHolder.icon, mItemViewHolder.action, event.id);
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.time.setText(event.Time);

        // Cam and VideoServer show the site name as the title. CMS adds a source line and shows
        // the device id and name. Other products show the event's device id followed by that
        // device's name.
        ProductInfo.ServerType serverProduct = DataManager.getInstance().getProductInfo().getProduct();
        String sid = null;
        Device device = DataManager.getInstance().getDevice(event.deviceId);
        if (serverProduct == ProductInfo.ServerType.Cam || serverProduct == ProductInfo.ServerType.VideoServer) {
            sid = DataManager.getInstance().getSitesListData().name;
            mItemViewHolder.title.setText(sid);
        } else {
            sid = event.deviceId;
            if (serverProduct != ProductInfo.ServerType.CMS) {
                mItemViewHolder.title.setText(sid + " "
                        + DataManager.getInstance().getDevice(sid).getName());
            } else {
                Source source = DataManager.getInstance().getSource(device.getSourceId());
                mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                mItemViewHolder.source.setVisibility(View.VISIBLE);
                mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());
            }
        }
        // Example: a code "52" event with plate text P and confidence 90 shows "P (90%)". Code
        // "67" shows the identification serial only when it is non-null, and every other code
        // clears the subheading.
        if (event.code != null && event.code.equals("52")) {// 車牌號碼
            mItemViewHolder.subheading.setText(event.licensePlateNumber + " (" + event.confidence + "%)");
        } else if (event.code != null && event.code.equals("67") && event.Identification_SN != null) {
            mItemViewHolder.subheading.setText(event.Identification_SN);
        } else {
            mItemViewHolder.subheading.setText("");
        }

        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);

        // Only card rows carry a snapshot view, so list rows skip the image work.
        if(getItemViewType(position) == TYPE_ITEM_CARD) {
            ViewGroup.LayoutParams lp = mItemViewHolder.snapshots.getLayoutParams();
            if(lp.width != PIC_Width || lp.height != PIC_Hight) {
                lp.width = PIC_Width;
                lp.height = PIC_Hight;
                mItemViewHolder.snapshots.setLayoutParams(lp);
            }

            // On a cache miss, the spinner placeholder is shown first. Any fetch still running on
            // this holder is cancelled so it cannot overwrite this row, and then a new fetch is
            // started.
            byte[] datas = mDBHelper.getSnapshotFromPortTable(event.deviceId, event.TimeInUTC);
            if (datas != null ) {
                setImageBitamp(datas, mItemViewHolder.snapshots , mItemViewHolder.progressBars);
            } else {
                setImageBitamp(new byte[0], mItemViewHolder.snapshots , mItemViewHolder.progressBars);
                if (mItemViewHolder.asyncTask != null && !mItemViewHolder.asyncTask.isCancelled())
                    mItemViewHolder.asyncTask.cancel(true);

                mItemViewHolder.asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return getSnapshot(event.deviceId, event.TimeInUTC, DBIndex);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // A task cancelled after its fetch returned still reaches this check, so a
                        // bitmap for an earlier row is dropped. A null bitmap leaves the spinner
                        // visible.
                        if (!this.isCancelled()) {
                            if (bitmap != null) {
                                mItemViewHolder.snapshots.setImageBitmap(bitmap);
                                mItemViewHolder.progressBars.setVisibility(View.GONE);
                                mItemViewHolder.snapshots.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                };
                mItemViewHolder.asyncTask.execute();
            }
        }
    }

    /**
     * Runs on a background thread. It builds the snapshot URL from the site's login host and port,
     * the device id, the UTC time and a "WxH" size from UIAdjuster, then downloads it with the
     * site's credentials. Any exception is printed and yields null.
     */
    private Bitmap getSnapshot(String deviceId, long timeInUTC, String DBIndex) {
        Bitmap bm = null;
        try {
            SitesListData siteData = DataManager.getInstance().getSitesListData();
            // Get from Network.
            int resolution[] = UIAdjuster.getResolution(PIC_Width, PIC_Hight);
            String queryUrl = UrlManager.getInstance().getEventSnapshotUrl(siteData.LoginHost, siteData.LoginPort, deviceId, String.valueOf(timeInUTC), String.valueOf(resolution[0]) + "x" + String.valueOf(resolution[1]));
            HttpGet getRequest = new HttpGet(queryUrl);
            HttpAuthenticate auth = new HttpAuthenticate(getRequest, siteData.LoginAccount, siteData.LoginPassword, true);
            // The auth header request is used only when HttpAuthenticate left the request without
            // headers.
            if (getRequest.getAllHeaders().length == 0) {
                HttpGet authheader = (HttpGet) auth.getAuthHeader();
                if (authheader != null)
                    getRequest = authheader;
            }

            // TimeoutValue is read as seconds and multiplied by 1000 for milliseconds, so "10"
            // gives 10000 ms for both the connect and the socket timeout. A non-numeric value
            // throws and lands in the catch.
            long timeout = Long.valueOf(DataManager.getInstance().getSitesListData().TimeoutValue);
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(basicHttpParams, (int) (timeout * 1000));
            HttpConnectionParams.setSoTimeout(basicHttpParams, (int) (timeout * 1000));
            getRequest.setParams(basicHttpParams);

            HttpResponse response = BaseConnection.getHttpClient(120, 5).execute(getRequest);

            byte[] snapshot = null;
            // A body is read only for HTTP 200. For any other status with an entity, the entity is
            // consumed and snapshot stays null.
            if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = response.getEntity().getContent();
                try {
                    snapshot = readFully(is);
                } finally {
                    is.close();
                }
            } else if (response != null && response.getEntity() != null) {
                response.getEntity().consumeContent();
            }

            // Cache the snapshot for event and bookmark searches.
            if (mSearchType == SearchType.EventSearch_Server
                    || mSearchType == SearchType.BookmarkSearch) {
                // The bytes are passed to the cache even when they are null because the status was
                // not 200.
                mDBHelper.addSnapshotToPortTable(deviceId, timeInUTC, snapshot);
            }

            // Decoding here runs on the calling background thread; the bitmap is returned to
            // onPostExecute.
            if (snapshot != null)
                bm = BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1, closes the stream itself, and
     * returns all bytes read; an empty body yields an empty array.
     */
    private byte[] readFully(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int message_len = 0;

        while ((message_len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, message_len);
        }

        in.close();
        return bos.toByteArray();
    }

    /**
     * Binds a Bookmark row with a fixed bookmark icon, the bookmark name as the action text and
     * the same card snapshot flow as server events.
     */
    private void BookmarkSearch(final ItemViewHolder mItemViewHolder, String DBIndex, final int position) {
        final Bookmark event = (Bookmark) ((BookmarkSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.time.setText(event.Time);
        // An empty creator_src shows just the creator. Otherwise it is appended in parentheses,
        // for example creator C with source S gives "C (S)".
        if(event.creator_src.equals("")){
            mItemViewHolder.subheading.setText(event.creator);
        }
        else{
            mItemViewHolder.subheading.setText(event.creator + " ("+event.creator_src+")");
        }
        mItemViewHolder.icon.setBackgroundResource(R.drawable.search_result_bookmark_2x);

        ProductInfo.ServerType serverProduct = DataManager.getInstance().getProductInfo().getProduct();
        String sid = null;
        // CMS and BKS products add a source line and use the device's own id. Other products show
        // the bookmark's device id with the device name.
        if (serverProduct == ProductInfo.ServerType.CMS || serverProduct == ProductInfo.ServerType.BKS) {
            sid = event.deviceId;
            Device device = DataManager.getInstance().getDevice(event.deviceId);
            Source source = DataManager.getInstance().getSource(device.getSourceId());
            mItemViewHolder.action.setText(event.name);
            mItemViewHolder.source.setText(source.getId() + " " + source.getName());
            mItemViewHolder.source.setVisibility(View.VISIBLE);
            mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());

        } else {
            sid = event.deviceId;
            mItemViewHolder.action.setText(event.name);
            mItemViewHolder.title.setText(sid + " "
                    + DataManager.getInstance().getDevice(sid).getName());
        }

        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);

        if(getItemViewType(position) == TYPE_ITEM_CARD) {
            ViewGroup.LayoutParams lp = mItemViewHolder.snapshots.getLayoutParams();
            if(lp.width  != PIC_Width || lp.height != PIC_Hight) {
                lp.width = PIC_Width;
                lp.height = PIC_Hight;
                mItemViewHolder.snapshots.setLayoutParams(lp);
            }

            // Same cache-then-network sequence as ServerEventSearch: placeholder, cancel of any
            // prior fetch on this holder, then a new fetch whose result is ignored once cancelled.
            byte[] datas = mDBHelper.getSnapshotFromPortTable(event.deviceId, event.TimeInUTC);
            if (datas != null) {
                setImageBitamp(datas, mItemViewHolder.snapshots , mItemViewHolder.progressBars);
            } else {
                setImageBitamp(new byte[0], mItemViewHolder.snapshots , mItemViewHolder.progressBars);
                if (mItemViewHolder.asyncTask != null && !mItemViewHolder.asyncTask.isCancelled())
                    mItemViewHolder.asyncTask.cancel(true);

                mItemViewHolder.asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return getSnapshot(event.deviceId, event.TimeInUTC, DBIndex);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (!this.isCancelled()) {
                            if (bitmap != null) {
                                mItemViewHolder.snapshots.setImageBitmap(bitmap);
                                mItemViewHolder.progressBars.setVisibility(View.GONE);
                                mItemViewHolder.snapshots.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                mItemViewHolder.asyncTask.execute();
            }
        }
    }

    /**
     * Binds a network DIO event. The extended device comes from DataManager's config by the
     * event's device id, and the icon comes from setStatusIcon.
     */
    private void NetworkDIOSearch(ItemViewHolder mItemViewHolder, String DBIndex, int position) {
        NetworkDIOEvent event = (NetworkDIOEvent) ((NetworkDIOSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);

        ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.subheading.setText("");
        mItemViewHolder.time.setText(event.Time);
        // Example: io "input", port "2", code "101" gives "DI 2 On". Codes "4" and "5" replace the
        // whole text with the network messages. An unknown io or code leaves an empty part, so
        // spaces remain, as in " 2 ".
        String DIODO = event.io.equals("input") ? "DI" : event.io.equals("output") ? "DO" : "";
        String OnOff = event.code.equals("101") ? "On" : event.code.equals("102") ? "Off" : "";
        if (event.code.equals("4"))
            mItemViewHolder.action.setText("Network Recovery");
        else if (event.code.equals("5"))
            mItemViewHolder.action.setText("Network Loss");
        else
            mItemViewHolder.action.setText(DIODO + " " + event.port + " " + OnOff);
        setStatusIcon(mItemViewHolder.icon, event.code, event.io, event.port);

        // Codes "101" and "102" title the row with the item's name and other codes with the
        // device. On CMS the title and source are set only when the device has a source id,
        // otherwise the title stays as recycled.
        if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS) {
            if (event.code.equals("101") || event.code.equals("102")) {
                mItemViewHolder.title.setText(extendedDevice.getItem(event.itemId).getName());
            } else {
                mItemViewHolder.title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
            }
        } else {
            if (extendedDevice.getSourceId() != null) {
                Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                mItemViewHolder.source.setVisibility(View.VISIBLE);
                if (event.code.equals("101") || event.code.equals("102")) {
                    mItemViewHolder.title.setText(extendedDevice.getItem(event.itemId).getName());
                } else {
                    mItemViewHolder.title.setText(extendedDevice.getDeviceId() + " " + extendedDevice.getName());
                }
            }
        }
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }

    /**
     * Binds a car park event. A null number shows as an empty subheading. The title is the
     * station, plus the item's name when an item id is present.
     */
    private void CarParkSearch(ItemViewHolder mItemViewHolder, String DBIndex, int position) {
        ParkEvent event = (ParkEvent) ((CarParkSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        setStatusIcon(mItemViewHolder.icon, event.code, "", "");
        String number = event.number != null ? event.number : "";
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.subheading.setText(number);
        String itemId = event.itemId;
        final ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
        if (itemId != null) {
            mItemViewHolder.title.setText(event.station + " " + extendedDevice.getItem(itemId).getName());
        } else {
            mItemViewHolder.title.setText(event.station);
        }
        // setEventString fills EventString from the code, and the action text is the string
        // resource at that id.
        event.setEventString(event.code);
        mItemViewHolder.action.setText(mContext.getResources().getString(event.EventString));
        mItemViewHolder.time.setText(event.Time);
        // CMS products also show the extended device's source id and name.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
            Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
            mItemViewHolder.source.setText(source.getId() + " " + source.getName());
            mItemViewHolder.source.setVisibility(View.VISIBLE);
        }
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }

    /**
     * Binds an access control event. Title, subheading and card number are cleared first, so any
     * branch below that sets nothing leaves them empty instead of showing a recycled row's text.
     */
    private void AccessControlSearch(final ItemViewHolder mItemViewHolder, String DBIndex, int position) {
        AccessEvent event = (AccessEvent) ((AccessControlSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        setStatusIcon(mItemViewHolder.icon, event.code, "", "");
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.subheading.setText("");
        mItemViewHolder.title.setText("");
        mItemViewHolder.cardnum.setText("");
        ProductInfo.ServerType serverProduct = DataManager.getInstance().getProductInfo().getProduct();

        // The event's type string selects between extended-device and device lookups; any other
        // type leaves the title empty.
        if (event.type.equals(Element.StructType.ExtendedDevice.toString())){
            ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
            // With no item id and no site, the row names the device itself. An " / Interface "
            // suffix is added when the code is "1004" or "1005" or when an access interface is
            // set.
            if (event.itemId == null && (event.site ==null || event.site.equals(""))) {
                if (serverProduct != ProductInfo.ServerType.CMS) {
                    if (event.code.equals("1004") || event.code.equals("1005") || event.access_interface != null)
                        mItemViewHolder.title.setText(extendedDevice.getId() + " " + extendedDevice.getName()+" / Interface " + event.access_interface);
                    else
                        mItemViewHolder.title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
                } else {
                    Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                    if (event.code.equals("1004") || event.code.equals("1005") || event.access_interface != null)
                        mItemViewHolder.title.setText(extendedDevice.getDeviceId() + " " + extendedDevice.getName()+" / Interface " + event.access_interface);
                    else
                        mItemViewHolder.title.setText(extendedDevice.getDeviceId() + " " + extendedDevice.getName());
                }
            } else {
                // Otherwise the title is the item's name when the device knows that item, and
                // stays empty when it does not.
                String itemId = event.itemId;
                if (extendedDevice.getItem(itemId) != null) {
                    mItemViewHolder.title.setText(extendedDevice.getItem(itemId).getName());
                }
                if (serverProduct == ProductInfo.ServerType.CMS){
                    Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                }
            }
        } else if (event.type.equals(Element.StructType.Device.toString())){
            // A device missing from the config leaves the title empty, but the ID number can still
            // fill the subheading.
            Device device = DataManager.getInstance().getDeviceConfig().get(event.deviceId);
            if (device != null) {
                if (serverProduct != ProductInfo.ServerType.CMS) {
                    mItemViewHolder.title.setText(device.getId() + " " + device.getName());
                } else {
                    Source source = DataManager.getInstance().getSource(device.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                    mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());
                }
            }
            if (event.IDNumber != null) {
                mItemViewHolder.subheading.setText(event.IDNumber);
            }
        }

        // Member fields run after the type branches and overwrite any ID-number subheading.
        // Example: number "12" with name "Guest" shows "12 Guest"; a name alone shows just the
        // name.
        if (event.memberNum != null && event.memberName != null) {
            mItemViewHolder.subheading.setText(event.memberNum + " " + event.memberName);
        } else if (event.memberName != null) {
            mItemViewHolder.subheading.setText(event.memberName);
        }

        if (event.CardNumber != null) {
            mItemViewHolder.cardnum.setText(event.CardNumber);
        }
        // Same resource lookup as car park: setEventString maps the code to EventString, which is
        // resolved to text.
        event.setEventString(event.code);
        mItemViewHolder.action.setText(mContext.getResources().getString(event.EventString));
        mItemViewHolder.time.setText(event.Time);
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }

    /**
     * Binds a POS event. The subheading depends on the event type and code, and the title comes
     * from the POS device config. This is the only binder that attaches the detail dialog
     * listener.
     */
    private void POSSearch(ItemViewHolder mItemViewHolder,String DBIndex , int position) {
        POSEvent event = (POSEvent) ((POSSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        POS posDevice = DataManager.getInstance().getPOSConfig().get(event.deviceId);

        if(event.type.equals("Action")){
            // These five Action codes append the cashier id to the station id, and other Action
            // codes show the station alone. A type other than Action or Invoice leaves the
            // subheading unchanged.
            if(event.code.equals("1108") || event.code.equals("1109") || event.code.equals("1202") || event.code.equals("1351") || event.code.equals("1352")){
                mItemViewHolder.subheading.setText(event.stationID +" "+ event.cashierID );
            }
            else{
                mItemViewHolder.subheading.setText(event.stationID);
            }
        }
        else if(event.type.equals("Invoice")){
            mItemViewHolder.subheading.setText(event.stationID +" "+event.InvoiceNumber  );
        }

        mItemViewHolder.time.setText(event.Time);
        if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS) {
            mItemViewHolder.title.setText(posDevice.getId() + " " + posDevice.getName());
        } else {
            Source source = DataManager.getInstance().getSource(posDevice.getSourceId());
            mItemViewHolder.source.setText(source.getId() + " " + source.getName());
            mItemViewHolder.source.setVisibility(View.VISIBLE);
            mItemViewHolder.title.setText(posDevice.getDeviceId() + " " + posDevice.getName());
        }
        // Invoice rows use a fixed icon and text. Other rows use the code's icon and the event's
        // EventString as already set, because setEventString is not called here.
        if(event.type.equals("Invoice")){
            mItemViewHolder.icon.setBackgroundResource(R.drawable.search_result_pos_completed_invoice_invoice_mode_2x);
            mItemViewHolder.action.setText(mContext.getString(R.string.invoice ));
        }
        else
        {
            setStatusIcon(mItemViewHolder.icon, event.code, "", "");
            mItemViewHolder.action.setText(mContext.getString(event.EventString));
        }
        mItemViewHolder.detail.setOnClickListener(new ItemDetailClick(DBIndex));
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }

    //set status icon
    private void setStatusIcon(ImageView icon, String code, String DIODO, String port) {

        if(mSearchType == SearchType.NetworkDIOSearch){
            // The key is built without spaces, for example "input", "2", "101" gives "DI2On", and
            // codes "4" and "5" use the network names instead. It must match an entry of
            // networkdio_event_list exactly.
            DIODO = DIODO.equals("input") ? "DI" : DIODO.equals("output") ? "DO" : "";
            String OnOff = code.equals("101") ? "On" : code.equals("102") ? "Off" : "";
            String event = DIODO + port + OnOff;
            if (code.equals("4"))
                event = "Network Recovery";
            else if (code.equals("5"))
                event = "Network Loss";
            String[] eventList = mContext.getResources().getStringArray(R.array.networkdio_event_list);
            final TypedArray icon_list = mContext.getResources().obtainTypedArray(R.array.networkdio_event_icon_list);
            // The icon array is parallel to the name list. It is recycled on both the match and
            // no-match paths, and with no match the icon is left unchanged.
            for (int index = 0; index < eventList.length; index++)
                if (event.equals(eventList[index])) {
                    icon.setBackgroundResource(icon_list.getResourceId(index, 0));
                    icon_list.recycle();
                    return;
                }
            icon_list.recycle();
        }
        else if (mSearchType == SearchType.CarParkSearch) {
            if (code.equals("101")) {
                // IU detection
                icon.setBackgroundResource(R.drawable.search_result_park_iu_detection_2x);
            } else if (code.equals("201")) {
                // Open Fire Engine
                icon.setBackgroundResource(R.drawable.search_result_park_fire_engine_2x);
            } else if (code.equals("300")) {
                // Intercom
                icon.setBackgroundResource(R.drawable.search_result_park_intercom_2x);
            } else if (code.equals("301")) {
                // Open Gate Manually
                icon.setBackgroundResource(R.drawable.search_result_park_open_gate_manually_2x);
            } else if (code.equals("302")) {
                // Open Gate Remotely
                icon.setBackgroundResource(R.drawable.search_result_park_open_gate_remotely_2x);
            } else if (code.equals("400")) {
                // Stop
                icon.setBackgroundResource(R.drawable.search_result_park_stop_2x);
            } else if (code.equals("500")) {
                // Tail Gate
                icon.setBackgroundResource(R.drawable.search_result_park_tailgate_2x);
            } else {
                // An unlisted car park code sets background 0, which removes any icon left from a
                // recycled row.
                icon.setBackgroundResource(0);
            }
        } else if (mSearchType == SearchType.AccessControlSearch) {
            if (code.equals("1101")) {
                // Allowed
                icon.setBackgroundResource(R.drawable.search_result_access_allowed_2x);
            } else if (code.equals("1102") || code.equals("1103")) {
                // Denied
                icon.setBackgroundResource(R.drawable.search_result_access_denied_2x);
            } else if (code.equals("1104")) {
                // Unknown
                icon.setBackgroundResource(R.drawable.search_result_access_unknown_2x);
            } else if (code.equals("1105")) {
                // Egress
                icon.setBackgroundResource(R.drawable.search_result_access_egress_2x);
            } else if (code.equals("1106")) {
                // Duress
                icon.setBackgroundResource(R.drawable.search_result_access_duress_2x);
            } else if (code.equals("1107")) {
                // Denied - Timezone
                icon.setBackgroundResource(R.drawable.search_result_access_deniedtimezone_2x);
            } else if (code.equals("1108")) {
                // Expiration
                icon.setBackgroundResource(R.drawable.search_result_access_expiration_2x);
            } else if (code.equals("1200")) {
                // Alarm
                icon.setBackgroundResource(R.drawable.search_result_access_alarm_2x);
            } else if (code.equals("1202")) {
                // Arm
                icon.setBackgroundResource(R.drawable.search_result_access_arm_2x);
            } else if (code.equals("1203")) {
                // Disarm
                icon.setBackgroundResource(R.drawable.search_result_access_disarm_2x);
            } else if (code.equals("1002")) {
                // Start
                icon.setBackgroundResource(R.drawable.search_result_access_start_2x);
            } else if (code.equals("1003")) {
                // Stop
                icon.setBackgroundResource(R.drawable.search_result_access_stop_2x);
            } else if (code.equals("1004") || code.equals("4"))  {
                // Network Recovery
                icon.setBackgroundResource(R.drawable.search_result_access_network_recovery_2x);
            } else if (code.equals("1005") || code.equals("5"))  {
                // Network Loss
                icon.setBackgroundResource(R.drawable.search_result_access_network_loss_2x);
            } else if (code.equals("2000"))  {
                // Interface Status
                icon.setBackgroundResource(R.drawable.search_result_access_interface_status_2x);
            } else {
                // Unlisted access codes clear the icon. Codes "4" and "5" share the network icons
                // with "1004" and "1005".
                icon.setBackgroundResource(0);
            }
        } else if (mSearchType == SearchType.POSSearch_Invoice || mSearchType == SearchType.POSSearch_Action){
            // The POS code is parsed as an integer, so a non-numeric code throws
            // NumberFormatException, which is not caught here. Several codes share an icon, for
            // example 1104 and 1106, or 1301 and 1302.
            int codeTmp = Integer.valueOf(code);
            switch(codeTmp){
                case 1100:
                    icon.setBackgroundResource(R.drawable.search_result_pos_add_2x);
                    break;
                case 1101:
                    icon.setBackgroundResource(R.drawable.search_result_pos_remove_2x);
                    break;
                case 1102:
                    icon.setBackgroundResource(R.drawable.search_result_pos_quanity_change_2x);
                    break;
                case 1103:
                    icon.setBackgroundResource(R.drawable.search_result_pos_price_change_2x);
                    break;
                case 1104:
                    icon.setBackgroundResource(R.drawable.search_result_pos_amount_discount_2x);
                    break;
                case 1105:
                    icon.setBackgroundResource(R.drawable.search_result_pos_payment_2x);
                    break;
                case 1106:
                    icon.setBackgroundResource(R.drawable.search_result_pos_amount_discount_2x);
                    break;
                case 1108:
                    icon.setBackgroundResource(R.drawable.search_result_pos_clock_in_2x);
                    break;
                case 1109:
                    icon.setBackgroundResource(R.drawable.search_result_pos_clock_out_2x);
                    break;
                case 1111:
                    icon.setBackgroundResource(R.drawable.search_result_pos_completed_invoice_2x);
                    break;
                case 1112:
                    icon.setBackgroundResource(R.drawable.search_result_pos_void_invoice_2x);
                    break;
                case 1113:
                    icon.setBackgroundResource(R.drawable.search_result_pos_new_invoice_2x);
                    break;
                case 1114:
                    icon.setBackgroundResource(R.drawable.search_result_pos_resume_invoice_2x);
                    break;
                case 1115:
                    icon.setBackgroundResource(R.drawable.search_result_pos_suspend_invoice_2x);
                    break;
                case 1202:
                    icon.setBackgroundResource(R.drawable.search_result_pos_drawer_opened_2x);
                    break;
                case 1251:
                    icon.setBackgroundResource(R.drawable.search_result_pos_cash_count_2x);
                    break;
                case 1301:
                    icon.setBackgroundResource(R.drawable.search_result_pos_discount_2x);
                    break;
                case 1302:
                    icon.setBackgroundResource(R.drawable.search_result_pos_discount_2x);
                    break;
                case 1312:
                    icon.setBackgroundResource(R.drawable.search_result_pos_cancel_promotion_2x);
                    break;
                case 1351:
                    icon.setBackgroundResource(R.drawable.search_result_pos_cash_in_2x);
                    break;
                case 1352:
                    icon.setBackgroundResource(R.drawable.search_result_pos_cash_out_2x);
                    break;
                default:
                    // Unlisted POS codes clear the icon, as in the other tables.
                    icon.setBackgroundResource(0);
                    break;
            }

        }
    }

    /**
     * Writes the static field, so the value replaces the one for every adapter instance;
     * ItemDetailClick needs it before any detail tap.
     */
    public void setFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
    }
}
