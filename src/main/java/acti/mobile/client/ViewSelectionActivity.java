/*
 * Shows the user's views and sources as a searchable, paged list, sized so each page fills the
 * pager's height, and opens a camera overview for the chosen entry or for all cameras. The number
 * of rows per page is measured once after layout, and the list is then filtered by the search bar
 * and cut into portrait pages (one column) or landscape pages (two interleaved columns). Search
 * text, filtered list and first visible index are kept as extras on the activity's own intent, so
 * they survive recreation and are restored in prepareData. Item taps load device data on a
 * background task before the overview starts, and a global menu offers the map and push-video
 * screens.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.AsyTaskDelegate;
import acti.com.util.AsyTaskDelegate.AsyTaskListener;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.DataManager.Type;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MyViewPager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ViewSelectionActivity extends JActivity implements OnClickListener,
        OnItemClickListener, GlobalMenuListListener, ClearableEditTextListener,
        NotificationSendedListener {

    private TextView viewSelectSection2Title, viewsText;
    private LinearLayout allcameraSectionContainer, mainFrame;
    private ImageView allcameraSectionImage, viewSelectBackBtn, menu, lockImg;
    private TextView allcameraSectionText;
    private ClearableEditText searchView;
    /**
     * isSearched is true while a filter typed in the search bar is applied; canAction gates the
     * map dialog and is reset on every resume.
     */
    private boolean isSearched, canAction;

    private GlobalMenuList mGlobalMenuList;

    /**
     * Full list of views and sources from DataManager; perFormSearch filters this list, and index
     * values stored on its items refer to positions in it.
     */
    private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<UserDefinedItem>();
    /**
     * The list currently shown in the pager, which is saved to the intent in onPause so it can be
     * restored without searching again.
     */
    private ArrayList<UserDefinedItem> searchViewList;

    private MyViewPager pager;
    /**
     * Cell_Count is how many rows fit the pager's height, and One_Cell_Hight is the pixel height
     * given to each row; both stay 0 until the pager has been laid out.
     */
    private int currentPage = 0, totalPage, Cell_Count, One_Cell_Hight;

    private final int PageCount = 10, getDataSuccess = 0,
            getDataFall = 1;

    /**
     * Monitor guarding reads and writes of canAction in the map menu branch.
     */
    private Object canActionLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_selection_layout);
        // Without DataManager there is no data to list, so the screen closes before any view or
        // menu is set up.
        if (DataManager.isInstanceNull()) {
            finish();
        } else {
            initShow();

            mGlobalMenuList = GlobalMenuFactory.getInstance()
                    .createViewSelectionMenu(this, this);
        }
    }

    /**
     * 初始化畫面
     */
    private void initShow() {
        viewSelectSection2Title = (TextView) findViewById(R.id.ViewSelectSection2Title);
        viewsText = (TextView) findViewById(R.id.views);
        allcameraSectionContainer = (LinearLayout) findViewById(R.id.AllcameraSectionContainer);

        allcameraSectionImage = (ImageView) findViewById(R.id.AllcameraSectionImage);
        allcameraSectionText = (TextView) findViewById(R.id.AllcameraSectionText);
        lockImg = (ImageView) findViewById(R.id.lockImg);
        viewSelectBackBtn = (ImageView) findViewById(R.id.viewSelectBackBtn);
        // The back button starts disabled and is enabled by setButtonEnable(true) in onResume.
        viewSelectBackBtn.setEnabled(false);
        menu = (ImageView) findViewById(R.id.global_menu);
        canAction = true;

        pager = (MyViewPager) findViewById(R.id.pager);

        mainFrame = (LinearLayout) findViewById(R.id.Root);

        searchView = (ClearableEditText) findViewById(R.id.SearchListViewBar);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int Width = wm.getDefaultDisplay().getWidth();
        LayoutParams params = null;
        int StandardSize = JUtil.dip2px(this, 960);
        // The content is capped at 960dp and centred on wide screens.
        if (Width > StandardSize) {
            params = new LayoutParams(StandardSize, LayoutParams.MATCH_PARENT);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        params.gravity = Gravity.CENTER_HORIZONTAL;
        // A search state saved before recreation is restored, so clearing the text afterwards can
        // still bring back the full list.
        isSearched = getIntent().getBooleanExtra("isSearched", false);
        mainFrame.setLayoutParams(params);
        searchView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_DONE) {
                            // Searching is ignored when the text is empty, but the key is still
                            // consumed by returning true.
                            String SearchStr = searchView.getText()
                                    .toString();
                            if (!SearchStr.equals("")) {
                                UIAdjuster.closeKeyBoard(
                                        ViewSelectionActivity.this,
                                        searchView.getEditText());
                                isSearched = true;
                                // A new search always opens on the first page of its results.
                                getIntent().putExtra("FirstViewIndex", 0);
                                perFormSearch();
                            }
                            return true;
                        }
                        return false;
                    }
                });
        viewSelectBackBtn.setOnClickListener(this);
        allcameraSectionContainer.setOnClickListener(this);
        menu.setOnClickListener(this);
        pager.setOnPageChangeListener(new PageChangedListener());

        // Posted so it runs after layout, when the pager has a real height to divide into rows.
        pager.post(new Runnable() {
            @Override
            public void run() {
                int MaxHeight = pager.getHeight();
                int MinimumHeight = JUtil.dip2px(ViewSelectionActivity.this, 56);
                // Example: a 1000 px pager with 56 dp = 112 px gives Cell_Count 1000 / 112 = 8,
                // leaving 104 px, which is shared as 104 / 8 = 13 px extra per row, so rows are
                // 125 px and then 123 px after the 1 dp (2 px) margin is taken off.
                Cell_Count = MaxHeight / MinimumHeight;
                One_Cell_Hight = MinimumHeight + (MaxHeight % MinimumHeight)
                        / Cell_Count;
                One_Cell_Hight = One_Cell_Hight
                        - JUtil.dip2px(ViewSelectionActivity.this, 1);
                // Data is prepared only here, because page sizes depend on Cell_Count.
                prepareData();
            }
        });

        // changeGoogleMap is not declared in this class; when it is nonzero the intent's
        // changeGoogleMapView extra is reset to 0.
        if (changeGoogleMap != 0)
            getIntent().putExtra("changeGoogleMapView", 0);
    }

    /**
     * 預備資料
     */
    private void prepareData() {
        // The search text saved by onPause is put back, with the cursor at its end.
        String text = getIntent().getStringExtra("SearchText");
        if (text != null) {
            searchView.setText(text);
            searchView.setSelection(text.length());
        }

        userDefinedList = DataManager.getInstance().getUserDefinedList(this);
        if (userDefinedList != null && userDefinedList.size() > 0) {
            // A list saved by onPause is reused as is; otherwise the full list is filtered by the
            // current search text, which matches everything when the text is empty.
            searchViewList = (ArrayList<UserDefinedItem>) getIntent()
                    .getSerializableExtra("SearchViewList");
            if (searchViewList != null) {
                adjustView(searchViewList);
            } else {
                perFormSearch();
            }
            viewSelectSection2Title.setVisibility(View.VISIBLE);
            viewsText.setVisibility(View.VISIBLE);
        } else {
            viewSelectSection2Title.setVisibility(View.INVISIBLE);
            viewsText.setVisibility(View.INVISIBLE);
        }

        // When the screen was opened from a notification, system notifications, a missing device
        // list or an already open Overview end the dispatcher service instead of opening all
        // cameras.
        if (DataManager.getInstance().getNotification()) {
            NotificationMessage noti = DataManager.getInstance()
                    .getNotificationMsg();

            if (noti.channelType.contains("SystemNotification")
                    || !DataManager.getInstance().hasDeviceData()
                    || AppManager.hasActivity(Overview.class)) {

                // The not-found message is shown only for camera notifications that arrive while
                // there is no device data.
                if (!DataManager.getInstance().hasDeviceData()
                        && !noti.channelType.contains("SystemNotification"))
                    showToastShort(getString(R.string.not_found));

                stopService(new Intent(this, ActivityDispatcher.class));
            } else
                triggerAllCameraIntent();
        }

    }

    private void perFormSearch() {
        // Old pages are removed before the adapter is replaced with the new results.
        pager.removeAllViews();
        if (userDefinedList != null) {
            searchViewList = new ArrayList<UserDefinedItem>();
            for (int i = 0; i < userDefinedList.size(); i++) {
                String comparStr = userDefinedList.get(i).getName();
                // Sources are matched on "id name", so a search can hit a source by its number;
                // this is the same text the CMS rows display.
                if (userDefinedList.get(i).getType() == Type.Source)
                    comparStr = userDefinedList.get(i).getId() + " " + comparStr;
                // The match ignores case and can fall anywhere in the string.
                if (StringUtils.containsIgnoreCase(comparStr,
                        searchView.getText().toString())) {
                    // Each matched item records its position in the full list, which onItemClick
                    // later saves so the pager can return to it.
                    userDefinedList.get(i).setIndex(i);
                    searchViewList.add(userDefinedList.get(i));
                }
            }

            adjustView(searchViewList);
        }
    }

    private void adjustView(ArrayList<UserDefinedItem> searchViewList) {
        // Landscape pages show two columns, so they hold twice as many items as portrait pages.
        int PreCellCount = 0;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            PreCellCount = Cell_Count;
        } else {
            PreCellCount = Cell_Count * 2;
        }

        // Rounds the page count up. Example: Cell_Count 8 and 20 items give 3 portrait pages (8,
        // 8, 4) or 2 landscape pages of 16 and 4.
        if (searchViewList.size() % (PreCellCount) == 0) {
            totalPage = searchViewList.size() / (PreCellCount);
        } else {
            totalPage = (searchViewList.size() / (PreCellCount)) + 1;
        }
        // totalPage must be set before the adapter is created, because its getCount returns that
        // field.
        pager.setAdapter(new ScreenSlidePagerAdapter(searchViewList));
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Converts the saved first item index to a page. Example: index 17 with Cell_Count 8
            // is page 17 / 8 = 2 in portrait and (17 / 2) / 8 = 1 in landscape.
            currentPage = getIntent().getIntExtra("FirstViewIndex", 0)
                    / Cell_Count;
        } else {
            currentPage = (getIntent().getIntExtra("FirstViewIndex", 0) / 2)
                    / Cell_Count;
        }
        pager.setCurrentItem(currentPage);
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustTitle();
        // Re-enables the controls that onItemClick disabled before starting an overview.
        setButtonEnable(true);

        // Allows the map dialog again after a map choice set canAction to false.
        canAction = true;
        searchView.setListener(this);
        // Registers this screen with the notification handler each time it comes to the front.
        NotificationHandler.getInstance().setSendedListener(this);
        NotificationHandler.getInstance().setBaseView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mGlobalMenuList.dismiss();
        // When the configuration orientation differs from orientation, the first item of the
        // current page is saved so the pager can reopen near the same items after rotation.
        if (getResources().getConfiguration().orientation != orientation) {
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getIntent().putExtra("FirstViewIndex", currentPage * Cell_Count);
            } else {
                getIntent().putExtra("FirstViewIndex", currentPage * Cell_Count
                        * 2);
            }
            getIntent().putExtra("isSearched", isSearched);
        }
        // Saved on every pause and read back in prepareData.
        getIntent().putExtra("SearchText", searchView.getText().toString());
        getIntent().putExtra("SearchViewList", searchViewList);
    }

    private void adjustTitle() {
        if (DataManager.getInstance().getProductInfo() != null) {
            if (DataManager.getInstance().getProductInfo().getProduct() != null) {
                // Sets the search hint and section title by product type; ERCServer changes only
                // the hint, and unlisted types keep the layout's text.
                switch (DataManager.getInstance().getProductInfo().getProduct()) {
                    case NVR:
                    case ENR:
                        searchView.setHint(R.string.NVR3SearchBarHintMessage);
                        viewSelectSection2Title
                                .setText(R.string.NVR3ViewSelectionSection2Title);
                        break;
                    case CMS:
                        searchView.setHint(R.string.CMSSearchBarHintMessage);
                        viewSelectSection2Title
                                .setText(R.string.CMSViewSelectionSection2Title);
                        break;
                    case ERCServer:
                        searchView
                                .setHint(R.string.NVR3SearchGroupBarHintMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tracks the visible page so onPause can turn it back into an item index, and closes the menu
     * when the user swipes.
     */
    private class PageChangedListener implements
            ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mGlobalMenuList.dismiss();
            currentPage = position;
        }

    }

    /**
     * Builds each pager page from the list it was created with, using the outer Cell_Count,
     * totalPage and orientation.
     */
    private class ScreenSlidePagerAdapter extends PagerAdapter {

        private ArrayList<UserDefinedItem> userDefinedList;

        public ScreenSlidePagerAdapter(ArrayList<UserDefinedItem> userDefinedList) {
            this.userDefinedList = userDefinedList;
        }

        @Override
        public int getCount() {
            return totalPage;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View page = null;
            // Portrait pages show one list; landscape pages show two lists that share the page's
            // items.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                page = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.one_list_view, null);
                ListView list_one = (ListView) page.findViewById(R.id.list_one);
                list_one.setOnItemClickListener(ViewSelectionActivity.this);
                ArrayList<UserDefinedItem> tempDefinedList = getOnePageList(
                        position, userDefinedList);
                list_one.setAdapter(new MyAdapter(tempDefinedList));
                // The list view's id is set to its page number.
                list_one.setId(position);
            } else {
                page = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.double_list_view, null);
                ListView list_one = (ListView) page.findViewById(R.id.list_one);
                ListView list_two = (ListView) page.findViewById(R.id.list_two);

                ArrayList<UserDefinedItem> tempLeftList = getLeftPageList(
                        position, userDefinedList);
                ArrayList<UserDefinedItem> tempRightList = getRightPageList(
                        position, userDefinedList);

                list_one.setOnItemClickListener(ViewSelectionActivity.this);
                list_two.setOnItemClickListener(ViewSelectionActivity.this);

                list_one.setAdapter(new MyAdapter(tempLeftList));
                list_two.setAdapter(new MyAdapter(tempRightList));
            }
            container.addView(page);
            return page;
        }
    }

    /**
     * Takes every second item of the page, starting with its first. Example: Cell_Count 8 on page
     * 1 covers indices 16 to 31, and the left column gets 16, 18, 20 and so on up to 30.
     */
    private ArrayList<UserDefinedItem> getLeftPageList(int position,
                                                       ArrayList<UserDefinedItem> userDefinedList2) {
        ArrayList<UserDefinedItem> tempLeftList = new ArrayList<UserDefinedItem>();

        int startIndex = position * (Cell_Count) * 2;

        // startIndex goes up twice per pass, once in the loop header and once in the body, which
        // is what skips the items meant for the other column.
        for (int i = 0; i < Cell_Count && startIndex < userDefinedList2.size(); i++, startIndex++) {
            tempLeftList.add(userDefinedList2.get(startIndex));
            startIndex++;
        }
        return tempLeftList;
    }

    /**
     * Same as the left column but starting one item later, so it gets 17, 19 and so on up to 31;
     * on a short last page the right column may hold one item fewer.
     */
    private ArrayList<UserDefinedItem> getRightPageList(int position,
                                                        ArrayList<UserDefinedItem> userDefinedList2) {
        ArrayList<UserDefinedItem> tempRightList = new ArrayList<UserDefinedItem>();

        int startIndex = position * (Cell_Count) * 2 + 1;

        for (int i = 0; i < Cell_Count && startIndex < userDefinedList2.size(); i++, startIndex++) {
            tempRightList.add(userDefinedList2.get(startIndex));
            startIndex++;
        }
        return tempRightList;
    }

    private ArrayList<UserDefinedItem> getOnePageList(int position,
                                                      ArrayList<UserDefinedItem> userDefinedList2) {
        ArrayList<UserDefinedItem> tempList = new ArrayList<UserDefinedItem>();
        // The end index is clamped to the list size. Example: Cell_Count 8, page 2 and 20 items
        // give indices 16 to 19.
        int endIndex = ((position + 1) * (Cell_Count)) > userDefinedList2
                .size() ? (userDefinedList2.size()) : (position + 1)
                * Cell_Count;

        for (int i = position * (Cell_Count); i < endIndex; i++) {
            tempList.add(userDefinedList2.get(i));
        }
        return tempList;
    }

    /**
     * Row adapter for one column of a page, showing each entry's name and an icon chosen from the
     * product and entry type.
     */
    private class MyAdapter extends BaseAdapter {

        private ArrayList<UserDefinedItem> definedList;

        private MyAdapter(ArrayList<UserDefinedItem> definedList) {
            this.definedList = definedList;
        }

        @Override
        public int getCount() {
            return definedList.size();
        }

        @Override
        public Object getItem(int position) {
            return definedList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows are inflated at One_Cell_Hight so that Cell_Count rows fill the pager;
            // recycled rows keep their holder and height.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.viewselection_view_list_item, null);
                convertView.setMinimumHeight(One_Cell_Hight);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.DefineGroupTypeImg);
                holder.text = (TextView) convertView
                        .findViewById(R.id.GroupNameStr);

                convertView.setTag(holder);
                convertView.setId(position);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only CMS sources show their id before the name, in the same "id name" form that the
            // search matches.
            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    && definedList.get(position).getType() == Type.Source) {
                holder.text.setText(definedList.get(position).getId() + " "
                        + definedList.get(position).getName());
            } else
                holder.text.setText(definedList.get(position).getName());

            JUtil.setTextEllipsizeToEnd(holder.text);

            // The "all" entry always gets the site icon; other icons depend on the product, and
            // rows that match no case keep whatever icon the recycled view already had.
            if (definedList.get(position).getType() == Type.All) {
                holder.img.setImageDrawable(getResources().getDrawable(
                        R.drawable.site_camera2x));
            } else {
                switch (DataManager.getInstance().getProductInfo().getProduct()) {
                    case NVR:
                        // Only view rows have a view type; camera and item rows have none.
                        if ("Private".equals(definedList.get(position).getViewType())) {
                            holder.img.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.private_view2x));
                        } else if ("Public".equals(definedList.get(position).getViewType())) {
                            holder.img.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.public_view2x));
                        }
                        break;
                    case CMS:
                        switch (definedList.get(position).getType()) {
                            case Source:
                                holder.img.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.server_nvr2x));
                                break;
                            case View:
                                if (definedList.get(position).getViewType()
                                        .equals("Private")) {
                                    holder.img
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.private_view2x));
                                } else if (definedList.get(position)
                                        .getViewType().equals("Public")) {
                                    holder.img
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.public_view2x));
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            return convertView;
        }
    }

    private class ViewHolder {
        public ImageView img;
        public TextView text;
    }

    /**
     * Taps are ignored for a second after an accepted tap; the menu button toggles the global
     * menu, and any other tap closes it first.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (!isFastDoubleClick()) {
            if (id == R.id.global_menu) {
                if (!mGlobalMenuList.isShow()) {
                    mGlobalMenuList.show(menu, true);
                } else {
                    mGlobalMenuList.dismiss();
                }
            } else {
                mGlobalMenuList.dismiss();
                if (id == R.id.AllcameraSectionContainer
                        || id == R.id.AllcameraSectionText) {
                    triggerAllCameraIntent();
                } else if (id == R.id.viewSelectBackBtn) {
                    finish();
                }
            }
        }
    }

    private long lastClickTime = 0;

    /**
     * Returns true when less than 1000 ms have passed since the last accepted tap; only accepted
     * taps move lastClickTime, and a first tap is always accepted because lastClickTime starts at
     * 0.
     */
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 1000 && lastClickTime != 0) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Loads the device list for all cameras off the main thread, then opens Overview for a result.
     */
    private void triggerAllCameraIntent() {
        new AsyTaskDelegate(new AsyTaskListener() {
            @Override
            public void preExcutes() {
            }

            @Override
            public void onPostExecutes() {
                Intent intent = new Intent(ViewSelectionActivity.this, Overview.class);
                intent.putExtra("Title", getString(R.string.AllcameraSectionStr));
                startActivityForResult(intent, 0);
                // Stored as a string, so getIntExtra in onActivityResult reads it as its default 0
                // and the pager returns to the first page.
                getIntent().putExtra("OnItemClickIndex", "0");
            }

            @Override
            public void doInBackgrounds() {
                DataManager.getInstance().setDevicesList(Type.All, null);
            }
        }).execute();

    }

    @Override
    public void onFinish() {
        // onFinish reports OK while DataManager still exists and CANCELED otherwise.
        if (!DataManager.isInstanceNull())
            setResult(RESULT_OK, new Intent());
        else
            setResult(RESULT_CANCELED, new Intent());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View viwe, int position,
                            long id) {
        // Taps are ignored while an Overview activity is registered with AppManager.
        if (!AppManager.hasActivity(Overview.class)) {
            // Controls stay disabled until onResume runs again.
            setButtonEnable(false);
            triggerListIntent(parent, position);
            mGlobalMenuList.dismiss();
            UserDefinedItem md = (UserDefinedItem) parent.getAdapter().getItem(
                    position);
            // Saves the item's position in the full list (set during filtering) so
            // onActivityResult can scroll back to it.
            getIntent().putExtra("OnItemClickIndex", md.getIndex());
        }
    }

    private void setButtonEnable(boolean enable) {
        allcameraSectionContainer.setEnabled(enable);
        viewSelectBackBtn.setEnabled(enable);
        pager.setEnabled(enable);
        pager.setClickable(enable);
    }

    /**
     * Loads devices for the tapped entry in the background with a loading indicator, then opens
     * Overview titled with its name.
     */
    private void triggerListIntent(final AdapterView<?> parent, final int position) {
        new AsyTaskDelegate(new AsyTaskListener() {

            @Override
            public void preExcutes() {
                showLoading();
            }

            @Override
            public void onPostExecutes() {
                UserDefinedItem md = (UserDefinedItem) parent.getAdapter().getItem(
                        position);
                cancelLoading();
                Intent intent = new Intent(ViewSelectionActivity.this, Overview.class);
                intent.putExtra("Title", md.getName());

                // Views pass ViewId and sources pass SourceId; an "all" entry passes neither.
                if (md.getType() == Type.View)
                    intent.putExtra("ViewId", md.getId());
                else if (md.getType() == Type.Source)
                    intent.putExtra("SourceId", md.getId());

                startActivityForResult(intent, 0);
            }

            @Override
            public void doInBackgrounds() {
                UserDefinedItem md = (UserDefinedItem) parent.getAdapter().getItem(
                        position);
                DataManager.getInstance().setDevicesList(md.getType(),
                        md.getId());
            }
        }).execute();
    }

    @Override
    public void onItemClick(int menuItem) {
        if (menuItem == GlobalMenuFactory.Map) {
            // Only one map choice is acted on per resume, because each choice clears canAction
            // under this lock.
            synchronized (canActionLock) {
                if (canAction) {
                    String[] mapItem = new String[]{
                            getString(R.string.google_map),
                            getString(R.string.baidu_map)};
                    final SingleDialog dialog = new SingleDialog(ViewSelectionActivity.this);
                    final SharedPreferences pref = getSharedPreferences(getPackageName()
                            + " Preferences", Activity.MODE_PRIVATE);
                    dialog.showListDialog(R.string.choose_map, mapItem,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    switch (which) {
                                        case 0:
                                            // Choosing the first map clears saved search and
                                            // marker preferences before the map screen opens.
                                            if (!pref.getString(
                                                    "searchAutoComplete", "").equals(""))
                                                pref.edit().remove(
                                                        "searchAutoComplete")
                                                        .commit();
                                            if (!pref.getString("searchMarkerTitle", "")
                                                    .equals("")) {
                                                pref.edit()
                                                        .remove("searchMarkerTitle")
                                                        .commit();
                                                pref.edit()
                                                        .remove("searchMarkerLat")
                                                        .commit();
                                                pref.edit()
                                                        .remove("searchMarkerLng")
                                                        .commit();
                                                pref.edit()
                                                        .remove("searchMarkerType")
                                                        .commit();
                                            }
                                            Bundle bundle = new Bundle();
                                            // The map screen is opened with changeGoogleMapView
                                            // set to 2.
                                            bundle.putInt("changeGoogleMapView", 2);
                                            Intent i = new Intent(ViewSelectionActivity.this,
                                                    G_Map.class);
                                            i.putExtras(bundle);
                                            startActivity(i);
                                            canAction = false;
                                            break;
                                        case 1:
                                            canAction = false;
                                            break;
                                    }
                                }

                            });
                }
            }
        } else if (menuItem == GlobalMenuFactory.Push_Video) {
            String sourceId = getIntent().getStringExtra("SourceId");
            // The registration value comes from the source named in the intent, or from the site
            // list when there is no SourceId; the push-video screen opens only when the value is 2
            // or more.
            int pushVideo = sourceId == null ? DataManager.getInstance().getSitesListData().isPushVideoRegistration : DataManager.getInstance().getSource(sourceId).isPushVideoRegistration;

            if (pushVideo >= 2) {
                Intent intent = new Intent(this, PushVideo.class);
                intent.putExtra("SourceId", sourceId);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After an overview returns OK the search is cleared and the full list is shown again.
        if (resultCode == RESULT_OK) {
            // A nonzero saved click index becomes the first visible item and is then reset to 0,
            // so it is used only once.
            int index = getIntent().getIntExtra("OnItemClickIndex", 0);
            if (index != 0) {
                getIntent().putExtra("FirstViewIndex", index);
                getIntent().putExtra("OnItemClickIndex", 0);
            } else {
                getIntent().putExtra("FirstViewIndex", 0);
            }

            if (userDefinedList != null && userDefinedList.size() > 0) {
                adjustView(userDefinedList);
                searchViewList = new ArrayList<UserDefinedItem>(userDefinedList);
                isSearched = false;
            }

            // Clearing the text calls afterTextChanged, but isSearched is already false by then
            // when the list was not empty, so the list is not rebuilt twice.
            searchView.setText("");
            getIntent().putExtra("SearchText", "");
            getIntent().putExtra("isSearched", false);
            // The saved list is cleared so prepareData builds it again from the full list.
            getIntent().putExtra("SearchViewList",
                    (ArrayList<UserDefinedItem>) null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, ClearableEditText v) {

    }

    @Override
    public void afterTextChanged(Editable s, ClearableEditText v) {
        // Clearing the search bar after a search brings back the full list on its first page;
        // clearing it without a prior search does nothing.
        if (isSearched && s.length() == 0) {
            if (userDefinedList != null && userDefinedList.size() > 0) {
                getIntent().putExtra("FirstViewIndex", 0);
                adjustView(userDefinedList);
                searchViewList = new ArrayList<UserDefinedItem>(userDefinedList);
                isSearched = false;
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * The notification and alarm result callbacks below take no action on this screen.
     */
    @Override
    public void onNotifySuccess() {
    }

    @Override
    public void onNotifyFail() {
    }

    @Override
    public void onAlarmSuccess() {
    }

    @Override
    public void onAlarmFail() {
    }
}
