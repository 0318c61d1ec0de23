/*
 * Shows the TV walls held by DataManager as pages of a pager, and lets the user pick a live wall
 * to fetch its screen list. onResume asks ListItemCounter how many 55dp rows fit in the pager. Its
 * callback then rebuilds the static pagerData, the adapter and the indicator, and reopens the page
 * that holds pageFirstIndexInList. A tap on a wall starts a TVWallScreenListAction on the
 * XmlHandler, and onFinished posts the result to MyHandler, which opens TvWallScreenSelect on
 * success. The two static paging fields are shared with TvWallScreenSelect, which zeroes them
 * after a send.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.genview.GeneralPageAdapter;
import acti.com.genview.PagerAdapterListener;
import acti.com.tvwall.TVWallItemInList;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallListContent;
import acti.com.tvwall.TvWallListData;
import acti.com.util.JDialog;
import acti.com.util.JLog;
import acti.com.util.JUtil;
import acti.com.util.ListItemCounter;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.data.struct.TvWall;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.MyViewPager;
import acti.tool.view.ViewPageIndicator;
import acti.xml.action.TVWallScreenListAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

public class TvWallList extends JActivity implements OnActionFinishedListener{
	
	/**
	 * Index, in the whole wall list, of the first entry on the shown page. It is static so it
	 * outlives this activity, and settingResumePageNumber and revertPageNumberByFirstItem keep it
	 * in step with currentPageNumber.
	 */
	public static int pageFirstIndexInList = 0;
	public static int currentPageNumber = 0;
	
	private final int Success = 0;
	private final int Fail    = 1;
	
	/**
	 * Time of the last accepted item tap, used by the 500 ms guard against repeated taps.
	 */
	private Long invokeListenerTime = (long) 0;
	
	private RelativeLayout titleFrame;
	private TextView title;
	private ImageView back;
	
	private MyHandler mMyHandler;
	private XmlHandler mXmlHandler;
	private TvWallIntentData intentData;
	
	private MyViewPager pager;
	private ViewPageIndicator indicator;
	private GeneralPageAdapter pagerAdapter;
	/**
	 * Static, so the pages survive across instances; it is cleared and refilled on each row count
	 * and cleared again in onFinish.
	 */
	private static SparseArray<TvWallListData> pagerData = new SparseArray<TvWallListData>();
	private ListItemCounter counter;
	
	private TvWallListContent listContent;
	/**
	 * Rows per page as measured by ListItemCounter; it stays 0 until a count arrives, and at 0 no
	 * pages are built.
	 */
	private int itemNumber = 0;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.tvwall_list);
        if (DataManager.isInstanceNull()) {
			this.finish();
		} else {
			intentData = getIntent().getParcelableExtra("TVWall Data");
			initView();
		}
        // Created on the thread that runs onCreate, the main thread, so messages posted from
        // onFinished are handled where views may be changed.
        mMyHandler = new MyHandler();
	}
	
	private void initView(){
		back        = (ImageView)findViewById(R.id.back);
		title       = (TextView)findViewById(R.id.title);
		pager       = (MyViewPager) findViewById(R.id.pager);
		indicator   = (ViewPageIndicator) findViewById(R.id.indicator);
		titleFrame  = (RelativeLayout)findViewById(R.id.title_frame);
		
		listContent = new TvWallListContent(this, itemClickListener);
		pagerAdapter = new GeneralPageAdapter(pagerData, adapterListener);
		counter     = new ListItemCounter(this, counterListener);
		
		back.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause stores the handler in the intent, so a recreated activity reuses that same
		// request object; setListener points its callbacks at this instance.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null) {
			mXmlHandler = new XmlHandler();
		}
		mXmlHandler.setListener(this);
		
		if(getIntent().getBooleanExtra("isShowError", false)){
			handleError(getResources().getString(R.string.unable_to_retrieve_screen_layouts), null);
		}
		// The row count arrives in counterListener.receiveCount, which builds the pages.
		counter.getNormalCountByLayout(pager, 55);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
	}
	
	private void prepareListData(){
		pagerData.clear();
		if(itemNumber > 0)
			listContent.prepareListData(pagerData, itemNumber);
	}
	
	/**
	 * Locks or unlocks paging, the list and the back button together while a request runs.
	 */
	private void adjustListStatus(boolean isClickable){
		pager.setScroll(isClickable);
		UIAdjuster.adjustListStatus(pager, isClickable);
		if(isClickable){
			UIAdjuster.enableViewClick(back, clickListener);
		}else{
			UIAdjuster.disableViewClick(back);
		}
	}
	
	@Override
	public void onFinish() {
		if (DataManager.isInstanceNull())
			return;
		// Stops any pending request and returns the caller's page index. It then clears the static
		// paging state and DataManager's wall data, so a later visit starts on page 0.
		mXmlHandler.stop();
		Intent intent = new Intent();
		intent.putExtra("Current Page", intentData.pageNumberInActivity);
		intent.putExtra("mapPage", "0");
		setResult(Activity.RESULT_OK, intent);
		
		pagerData.clear();
		pageFirstIndexInList = 0;
		currentPageNumber = 0;
		DataManager.getInstance().setTVWallData(null, null);
	}
	
	private ListItemCounter.ListItemCounterListener counterListener = new ListItemCounter.ListItemCounterListener(){
		@Override
		public void receiveCount(int count) {
			itemNumber = count;
			listContent.setListHeight(getItemHeight(itemNumber));
			JLog.d("TvWallDebug", "ListItemCounterListener itemNumber "+itemNumber);
			if(DataManager.getInstance().getTvWallList() != null){
				prepareListData();
			}
			pagerAdapter = new GeneralPageAdapter(pagerData, adapterListener);
			pager.setAdapter(pagerAdapter);
			indicator.setViewPager(pager);
			indicator.initPageIndex();
			revertPageNumberByFirstItem();
			pager.setCurrentItem(currentPageNumber);
			indicator.adjustPageIndicator(currentPageNumber);
			indicator.setOnPageChangeListener(onPageChangeListener);
		}
		
	};
	
	private PagerAdapterListener adapterListener = new PagerAdapterListener(){
		@Override
		public Object instantiateItems(View view, int position) {
			View layout = listContent.getContentView(pagerData,position);
			pager.addView(layout);
			return layout;
		}
	};
	
	private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
        public void onPageSelected(int position) {
			// Keeps both static fields in step, so the same first entry can be restored after a
			// rotation or a return from the next screen.
			currentPageNumber = position;
			settingResumePageNumber();
        }
    };
    
    /**
     * A portrait page holds itemNumber entries and a landscape page twice as many. With 5 rows and
     * index 12, portrait gives page 12/5 = 2 and landscape gives 12/10 = 1. Any other orientation
     * leaves currentPageNumber unchanged.
     */
    private void revertPageNumberByFirstItem(){
    	if(itemNumber > 0){
	    	switch (getResources().getConfiguration().orientation)	{
			case Configuration.ORIENTATION_PORTRAIT:
				currentPageNumber = pageFirstIndexInList/itemNumber;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				currentPageNumber = pageFirstIndexInList/(itemNumber*2);
				break;
			}
    	}else{
    		currentPageNumber = 0;
    	}
    }
    
    /**
     * Inverse of revertPageNumberByFirstItem: with 5 rows, page 2 starts at index 10 in portrait
     * and at index 20 in landscape.
     */
    private void settingResumePageNumber(){
    	switch (getResources().getConfiguration().orientation)	{
		case Configuration.ORIENTATION_PORTRAIT:
			pageFirstIndexInList = itemNumber * currentPageNumber;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			pageFirstIndexInList = (itemNumber * 2) * currentPageNumber;
			break;
		}
    }
	
	private OnClickOnceListener clickListener = new OnClickOnceListener(this){
		@Override
		protected boolean handleClick(View v) {
			if (v.getId() == R.id.back) {
				finish();
			}
			return true;
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			TVWallItemInList item = (TVWallItemInList)parent.getAdapter().getItem(position);
			TvWall wall = DataManager.getInstance().getTvWallList().get(""+item.id);
			// Only live walls are opened, and a tap within 500 ms of the last accepted one is
			// ignored. invokeListenerTime is updated only when a tap passes both tests.
			if(wall.live == 1 && System.currentTimeMillis() - invokeListenerTime > 500){
				if(JUtil.hasInternet(TvWallList.this)){
					showLoading();
					adjustListStatus(false);
					
					TVWallItemInList item2 = (TVWallItemInList)parent.getAdapter().getItem(position);
					// The wall's position and id travel in intentData to TvWallScreenSelect, and
					// the position comes back as selectIndexInTotal.
					intentData.selectIndexInTotal = item2.indexInTotal;
					intentData.tvWallId = "" + item2.id;
					
					SitesListData loginData = DataManager.getInstance().getSitesListData();
					TVWallScreenListAction action = new TVWallScreenListAction();
					action.setParameter(UrlManager.getInstance().getTVWallScreenListUrl(loginData.LoginHost,
							loginData.LoginPort, intentData.tvWallId), loginData.LoginAccount,
							loginData.LoginPassword, TvWallList.this);
					mXmlHandler.start(action);
				}else{
					handleError(getResources().getString(R.string.unable_to_retrieve_screen_layouts), null);
					adjustListStatus(true);
				}
				invokeListenerTime = System.currentTimeMillis();
			}else if(wall.live != 1){
				JDialog.showMessage(TvWallList.this, R.string.loginFailErrorTitle, R.string.unable_to_retrieve_screen_layouts);
			}
		}
	};
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Success:
				adjustListStatus(true);
				Intent intent = new Intent(TvWallList.this,TvWallScreenSelect.class);
				intent.putExtra("TVWall Data", intentData);
				startActivityForResult(intent, 0);
				cancelLoading();
				break;
			case Fail:
				// Failure drops any partial screen list, unlocks the list and shows the error.
				indicator.adjustPageIndicator(currentPageNumber);
				adjustListStatus(true);
				DataManager.getInstance().setScreenInList(null);
				handleError(getResources().getString(R.string.unable_to_retrieve_screen_layouts), null);
				cancelLoading();
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a result that carries extras, as TvWallScreenSelect's onFinish returns, unlocks the
		// list and sets the first index. onResume, which runs next, then rebuilds the pages on the
		// page holding that index.
		if(intent != null && intent.getExtras() != null){
			adjustListStatus(true);
			Bundle bundle = intent.getExtras();
			pageFirstIndexInList = bundle.getInt("selectIndexInTotal");
		}
		cancelLoading();
	};
	
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object message) {
		Message msg = new Message();
		if(isSuccess){
			msg.what = Success;
			mMyHandler.sendMessage(msg);
		}else{
			msg.what = Fail;
			mMyHandler.sendMessage(msg);
		}
	}
	
	// Row height: 55dp base plus an even share of the pager height left over, minus the 1dp divider
	private int getItemHeight(int itemNumber){
		int baseUnitPx = JUtil.dip2px(this, 55);
		int spaceV = JUtil.dip2px(this, 1);
		int totalSpaceV = (itemNumber - 1) * spaceV;
		// Spare pixels are the part of the pager height, after the dividers, that does not fill a
		// whole 55dp unit. At 1 px per dp, with 5 rows and a 300 px pager: (300 - 4) % 55 = 21,
		// then 55 + 21/5 = 59, and minus the 1 px divider gives 58.
		int backgroundImagHeight = (pager.getHeight() - totalSpaceV) % baseUnitPx;
		int itemHeight = baseUnitPx + (itemNumber > 0 ? backgroundImagHeight / itemNumber : 0);
		return itemHeight - spaceV;
	}
}
