/*
 * Shows a list of cloud groups split into pages of a view pager: one column per page in portrait
 * and two columns in landscape. The list comes from one of three places. It can come from a
 * two-step network request (groups, then devices) for a project, from a nested level of
 * DataManager's group tree reached through an index path, or from state saved before the activity
 * was recreated. Tapping a group opens another instance of this screen one level deeper, and
 * tapping a special group opens the device overview. The search box filters the top-level group
 * list by name.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.mobile.client.channel.preview.Overview;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.MyViewPager;
import acti.xml.action.CloudGetDeviceAction;
import acti.xml.action.CloudGetGroupAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own back-button click handler, list item click handler and listener for the XML
 * actions it starts.
 */
public class CloudGroup extends JActivity implements View.OnClickListener, OnItemClickListener, OnActionFinishedListener{

	
	private ClearableEditText 							mSearchView;
	private MyViewPager									mPager;
	private ImageView 									mBack,
														mGlobalMenu;
	private TextView									mTitle;
	private LinearLayout 								mMainFrame;
	/**
	 * Cell_Count is the number of rows per column on one page, and One_Cell_Hight is each row's
	 * height in pixels. Both are set once the pager has been laid out.
	 */
	private int											Cell_Count,
														One_Cell_Hight,
														mTotalPage;
	/**
	 * Message code that mMyHandler reacts to by rebuilding the pages.
	 */
	private final int 									ADJUST_VIEW = 0;
	/**
	 * Runs the cloud requests; it is carried over in RotationInfo so a request still running can
	 * be picked up by the next instance.
	 */
	private XmlHandler									mXmlHandler;
	/**
	 * The list currently paged, which is either a level of the group tree or search results.
	 */
	private ArrayList<acti.data.struct.CloudGroup> 		mGroupList;
	/**
	 * Non-null only when the intent carries state saved by an earlier onPause; several methods use
	 * this to skip fetching and to restore the page.
	 */
	private RotationInfo 								mRotationInfo;
	private MyHandler     								mMyHandler;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_group_view);
		// Without DataManager there is no group data to show, so the screen closes.
		if (DataManager.isInstanceNull()){
			this.finish();
		}else{
			mRotationInfo = (RotationInfo)getIntent().getSerializableExtra("RotationInfo");
			// initShow posts the layout work, so prepareData runs only after onCreate returns,
			// when mXmlHandler and mMyHandler are already assigned.
			initShow();
			// Reusing the saved handler lets prepareData re-attach to a request that was still
			// running.
			if (mRotationInfo != null && mRotationInfo.xmlHandler != null){
				mXmlHandler = mRotationInfo.xmlHandler;
			}else{
				mXmlHandler = new XmlHandler();
			}
			mMyHandler = new MyHandler();
						
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();	
		UIAdjuster.restartInput(this, mSearchView.getEditText());
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Rebuilt on every pause and stored in this activity's own intent, which onCreate reads
		// back.
		mRotationInfo = new RotationInfo();
		// Saves the index of the first item on the current page. For example, page 2 with
		// Cell_Count 8 gives 16 in portrait and 32 in landscape, where a page holds two columns.
		// adjustView turns this back into a page with the new orientation's Cell_Count.
		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			mRotationInfo.groupIndex = mPager.getCurrentItem() * Cell_Count;
		}else{
			mRotationInfo.groupIndex = mPager.getCurrentItem() * Cell_Count * 2;
		}
		mRotationInfo.xmlHandler = mXmlHandler;
		mRotationInfo.groupList = mGroupList;
		mRotationInfo.searchText = mSearchView.getText().toString();
		getIntent().putExtra("RotationInfo", mRotationInfo);
	}
	


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read from the adapter of the list that was tapped, so this works for either
		// landscape column.
		acti.data.struct.CloudGroup item = (acti.data.struct.CloudGroup)parent.getAdapter().getItem(position);
		// The groups named "No Group" and "All Camera" open the device overview, and every other
		// group opens a nested group screen.
		if (!item.getName().equals("No Group") && !item.getName().equals("All Camera")){
			Intent intent = new Intent(this, CloudGroup.class);
			String groupStr = getIntent().getStringExtra("ParentGroupIndex");
			// Search results come from the top-level list, so their position in mGroupList does
			// not match the tree. A match in the top-level list therefore restarts the path at
			// that index.
			int topIndex = DataManager.getInstance().getCloudGroupList().indexOf(item);
			if (topIndex >= 0){
				groupStr = String.valueOf(topIndex);
			}else if (groupStr == null){
				groupStr = String.valueOf(mGroupList.indexOf(item));
			}else{
				// Build a "/"-separated path of positions, for example "2/0". prepareData resolves
				// it one segment per level. The position is the item's index in this level's
				// group list.
				groupStr =  groupStr + "/" + String.valueOf(mGroupList.indexOf(item));
			}
			intent.putExtra("Title", item.getName());
			intent.putExtra("ParentGroupIndex", groupStr);
			startActivity(intent);	
		}else{
			Intent intent = new Intent(this, Overview.class);
			intent.putExtra("Title", item.getId());
			// The overview reads its devices from DataManager, so they must be set before it
			// starts.
			DataManager.getInstance().setDevicesList(item);
			startActivity(intent);		
		}

	}

	private void initShow(){	  	
        mBack = (ImageView)findViewById(R.id.back);
        mGlobalMenu = (ImageView) findViewById(R.id.global_menu);
        mPager = (MyViewPager)findViewById(R.id.pager);
        mSearchView = (ClearableEditText)findViewById(R.id.SearchListViewBar);
        mMainFrame = (LinearLayout)findViewById(R.id.mainFrame);
        mPager = (MyViewPager)findViewById(R.id.pager);
        mTitle = (TextView)findViewById(R.id.title);
        String titleString = getIntent().getStringExtra("Title");
        
        if (titleString != null)
        	mTitle.setText(titleString);
        
        // Restores the search text typed before the activity was recreated.
        if (mRotationInfo == null){
        	mSearchView.setText("");
        }else{
        	mSearchView.setText(mRotationInfo.searchText);
        }       

        mSearchView.setInputType(InputType.TYPE_NULL);
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels, compared against 960dp converted to pixels.
		int screenWidth = w.getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams lpp;
		// Limit the content width to 960dp on wide screens
		if (screenWidth > JUtil.dip2px((Context)CloudGroup.this, 960)){
			lpp = new LinearLayout.LayoutParams(JUtil.dip2px((Context)CloudGroup.this, 960), LinearLayout.LayoutParams.MATCH_PARENT);
		}else{
			lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);		
		}
		lpp.gravity = Gravity.CENTER_HORIZONTAL;
		mMainFrame.setLayoutParams(lpp);		
		
        mSearchView.setListener(new ClearableEditTextListener() {
            private boolean firstClickSearch = true;		
			@Override
			public void afterTextChanged(Editable s, ClearableEditText editText) {
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					ClearableEditText editText) {
			}

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
        	
        });
        
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        	
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// With an empty field, a key-down of Enter or Search only restores focusability
            	// and does no search. An IME search action without a key event still searches, and
            	// an empty query matches every name, so the full top-level list is shown.
            	if (mSearchView.getText() != null && mSearchView.getText().toString().equals("")&& event != null && event.getAction() == KeyEvent.ACTION_DOWN && (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
            		mSearchView.setFocusableInTouchMode(true);
            		mSearchView.setFocusable(true);     		
            		return true;
            	}    		
            	// Focus is dropped during a search to close the keyboard; the field is made
            	// focusable again afterwards.
            	if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && (event.getAction() == KeyEvent.KEYCODE_SEARCH || event.getAction() == KeyEvent.KEYCODE_ENTER|| event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            		mSearchView.clearFocus();
            		mSearchView.setFocusableInTouchMode(false);
            		mSearchView.setFocusable(false);
            		mSearchView.setSelected(false);
            		UIAdjuster.closeKeyBoard((Context)CloudGroup.this, mSearchView.getEditText());
            		perFormSearch();
            		mSearchView.setFocusableInTouchMode(true);
            		mSearchView.setFocusable(true);
    				return true;
                }
                return false;
            }
        });
		
		mBack.setOnClickListener(this);	
		// Cell sizes depend on the pager height, which is only known after layout
		mPager.post(new Runnable(){

			@Override
			public void run() {
				// For example, a 1000px pager with 56dp equal to 168px gives 5 rows. The remainder
				// of 160px adds 32px to each row, making 200px, and one dp (3px) is then taken
				// off, giving 197px per row.
				int height = mPager.getHeight();
				One_Cell_Hight = JUtil.dip2px((Context)CloudGroup.this, 56);
				Cell_Count = height / (One_Cell_Hight);
				One_Cell_Hight += (height % One_Cell_Hight) / Cell_Count;
				One_Cell_Hight -= JUtil.dip2px((Context)CloudGroup.this, 1);
				// Data is loaded only here, after the row count is known, because the paging
				// depends on it.
				prepareData();					
			}
			
		});
		

	}
	
	private void perFormSearch(){
		// Only the top-level groups are searched, by case-insensitive substring of the name; child
		// groups are not included.
		ArrayList<acti.data.struct.CloudGroup> groupList = DataManager.getInstance().getCloudGroupList();	
		ArrayList<acti.data.struct.CloudGroup> dataList = new ArrayList<acti.data.struct.CloudGroup>();
		for (int i = 0; i < groupList.size(); i++){
			if (StringUtils.containsIgnoreCase(groupList.get(i).getName(), mSearchView.getText().toString())){
				dataList.add(groupList.get(i));
			}
		}
		// The results replace mGroupList, so tapping a result goes through the top-level index
		// case in onItemClick.
		adjustView(dataList);
	}
	
	private void prepareData(){
		// A request carried over from the previous instance is still running. This instance
		// becomes its listener, and onFinished will continue the chain.
		if (mXmlHandler.isRunning()){
			mXmlHandler.setListener(this);
			showLoading();
		}else{
			// A recreated screen shows the saved list without fetching again.
			if (mRotationInfo != null){
				adjustView(mRotationInfo.groupList);					
			}else{			
				String projectId = getIntent().getStringExtra("ProjectUID");
				if (projectId != null){
					// Starts the first step of the chain; onFinished starts the device request
					// when the groups arrive.
					showLoading();
					SitesListData sitesListData = DataManager.getInstance().getSitesListData();
					CloudGetGroupAction cloudGetGroupAction = new CloudGetGroupAction();
					String url = UrlManager.getInstance().getCloudItemGroupUrl(sitesListData.LoginHost, sitesListData.LoginPort, projectId);
					cloudGetGroupAction.setParameter(url, sitesListData.LoginAccount, sitesListData.LoginPassword, this);					
					mXmlHandler.start(cloudGetGroupAction);
				}else{
					ArrayList<acti.data.struct.CloudGroup> groupList = DataManager.getInstance().getCloudGroupList();
					String groupStr = getIntent().getStringExtra("ParentGroupIndex");
					// Walk down the group tree along the "/"-separated index path
					if (groupStr != null){
						// For example, "2/0" takes the children of top-level group 2, then the
						// children of that list's group 0.
						String [] indexs = groupStr.split("/");
						for (int i = 0; i < indexs.length; i++){
							groupList = groupList.get(Integer.valueOf(indexs[i])).getChildGroupList();
						}
					}
					adjustView(groupList);				
				}				
			}
		}		
	}
	
	private void adjustView(ArrayList<acti.data.struct.CloudGroup> groupList){
		// A null list leaves the current pages as they are.
		if (groupList != null){
			mGroupList = groupList;
			int cellCount, currentPage = 0;
			// Reads the orientation field inherited from JActivity; landscape pages hold two
			// columns of Cell_Count rows each.
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				cellCount = Cell_Count;
				if (mRotationInfo != null){
					currentPage = mRotationInfo.groupIndex / Cell_Count;
				}
			}else{
				cellCount = Cell_Count * 2;
				if (mRotationInfo != null){
					currentPage = mRotationInfo.groupIndex / 2 / Cell_Count;
				}
			}
			// Ceiling division, so 11 items with 5 per page give 3 pages, 10 items give 2, and an
			// empty list gives 0.
			if (mGroupList.size() % cellCount == 0){
				mTotalPage = mGroupList.size() / cellCount;
			}else{
				mTotalPage = mGroupList.size() / cellCount + 1;
			}
			// A fresh adapter is set so the pager rebuilds every page from the new mGroupList.
			mPager.setAdapter(new ProjectSlidePagerAdapter());
			mPager.setCurrentItem(currentPage);	
			
		}
	}
	
	private ArrayList<acti.data.struct.CloudGroup> getOnePageList(int num, ArrayList<acti.data.struct.CloudGroup> srcList){
		ArrayList<acti.data.struct.CloudGroup> pageList = new ArrayList<acti.data.struct.CloudGroup>();
		// Returns the items from num*Cell_Count up to but not including the end of the page, or
		// the end of the list if that comes first. With Cell_Count 5 and 12 items, page 2 holds
		// items 10 and 11.
		int Boundary = (num + 1) * Cell_Count > srcList.size() ? srcList.size() : (num + 1) * Cell_Count; 
		for (int i = num * Cell_Count; i < Boundary; i++){
			pageList.add(srcList.get(i));
		}		
		return pageList;
	}
	
	// Left column takes the even items of the page
	private ArrayList<acti.data.struct.CloudGroup> getLeftPageList(int num, ArrayList<acti.data.struct.CloudGroup> srcList){
		ArrayList<acti.data.struct.CloudGroup> pageList = new ArrayList<acti.data.struct.CloudGroup>();
		// A landscape page spans 2*Cell_Count items. With Cell_Count 3, page 1 covers items 6 to
		// 11 and the left column gets 6, 8 and 10.
		for (int i = num * Cell_Count * 2, k = 0; k < Cell_Count && i < srcList.size(); i = i + 2, k++){
			pageList.add(srcList.get(i));
		}		
		return pageList;		
	}
	
	// Right column takes the odd items of the page
	private ArrayList<acti.data.struct.CloudGroup> getRightPageList(int num, ArrayList<acti.data.struct.CloudGroup> srcList){
		ArrayList<acti.data.struct.CloudGroup> pageList = new ArrayList<acti.data.struct.CloudGroup>();
		// Starts one past the page start, so with Cell_Count 3, page 1 gives 7, 9 and 11. The loop
		// stops early at the end of the list.
		for (int i = num * Cell_Count * 2 + 1, k = 0; k < Cell_Count && i < srcList.size(); i = i + 2, k++){
			pageList.add(srcList.get(i));
		}		
		return pageList;		
	}	
	
	/**
	 * Backs one column on one page with its own slice of the groups.
	 */
	private class MyAdapter extends BaseAdapter{
		
		private ArrayList<acti.data.struct.CloudGroup> groups;		
		private MyAdapter(ArrayList<acti.data.struct.CloudGroup> list){	
			this.groups = list;		
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused through the ViewHolder tag. The minimum height
			// makes each row match the height computed from the pager.
			if (convertView == null){
				holder = new ViewHolder();
				convertView =  LayoutInflater.from(getApplicationContext()).inflate(R.layout.viewselection_view_list_item, null);
				convertView.setMinimumHeight(One_Cell_Hight);
				holder.img = (ImageView)convertView.findViewById(R.id.DefineGroupTypeImg);	
				holder.text = (TextView)convertView.findViewById(R.id.GroupNameStr);			
				convertView.setTag(holder);
				convertView.setId(position);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}			
			
			// Only the name is bound on each call, so a reused row shows the right text.
			holder.text.setText(groups.get(position).getName());
			JUtil.setTextEllipsizeToEnd(holder.text);
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView img;
			public TextView text;
		}
	}
	
	
	/**
	 * One page per mTotalPage, built from mGroupList when the pager asks for it.
	 */
	private class ProjectSlidePagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return mTotalPage;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so comparing identity is
			// enough.
			return view == object;
		}
		
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		  @Override
		  public Object instantiateItem(ViewGroup container, final int position){			  
			  View view;
			  // The layout is chosen from the orientation when the page is built, matching how
			  // adjustView counted the pages.
			  if (orientation == Configuration.ORIENTATION_PORTRAIT){
				  view =  LayoutInflater.from(getApplicationContext()).inflate(R.layout.one_list_view, null);
				  ListView listOne = (ListView)view.findViewById(R.id.list_one);
				  listOne.setOnItemClickListener((OnItemClickListener) CloudGroup.this);
				  ArrayList<acti.data.struct.CloudGroup> oneList = getOnePageList(position, mGroupList);
				  listOne.setAdapter(new MyAdapter(oneList));
				  listOne.setId(position);				  
				  		
			  }else{
				  view =  LayoutInflater.from(getApplicationContext()).inflate(R.layout.double_list_view, null);  
				  ListView listOne = (ListView)view.findViewById(R.id.list_one);
				  ListView listTwo = (ListView)view.findViewById(R.id.list_two);
				  ArrayList<acti.data.struct.CloudGroup> oneList = getLeftPageList(position, mGroupList);
				  ArrayList<acti.data.struct.CloudGroup> twoList = getRightPageList(position, mGroupList);	
				  listOne.setOnItemClickListener((OnItemClickListener) CloudGroup.this);
				  listTwo.setOnItemClickListener((OnItemClickListener) CloudGroup.this);
				  listOne.setAdapter(new MyAdapter(oneList));
				  listTwo.setAdapter(new MyAdapter(twoList));  				  
			  }			  				  
			  container.addView(view);			  
			  return view;
		  }		
		
		
		
	}



	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back){
			this.finish();
		}
	}
	
	@Override
    public void onFinished(XmlType type, boolean isSuccess, Object result){
    	// The group request's result, a map, is handed to the device request. A failure at either
    	// step closes the screen.
    	if (type == XmlType.CloudGetGroup){
    		if (isSuccess){
    			HashMap cloudDeviceMap = (HashMap) result;
    			CloudGetDeviceAction cloudGetDeviceAction = new CloudGetDeviceAction();
    			SitesListData sitesListData = DataManager.getInstance().getSitesListData();
    			// The device request uses the same ProjectUID extra that started the group
    			// request.
    			String url = UrlManager.getInstance().getCloudDeviceUrl(sitesListData.LoginHost, sitesListData.LoginPort, getIntent().getStringExtra("ProjectUID"));    
    			cloudGetDeviceAction.setParameter(url, sitesListData.LoginAccount, sitesListData.LoginPassword, this);
    			cloudGetDeviceAction.setGroupMap(cloudDeviceMap);
    			mXmlHandler.start(cloudGetDeviceAction);
    			
    		}else{
    			this.finish();
    		}	 			
    	}else if (type == XmlType.CloudGetDevice){
    		if (isSuccess){
    			// The view update is sent to mMyHandler. Its handleMessage runs on the thread that
    			// created it in onCreate, which is the main thread.
    			Message message = new Message();
    			message.what = ADJUST_VIEW;
    			mMyHandler.sendMessage(message);
    		}else{
    			this.finish();
    		}	
    	}	
    }	
	
    public class MyHandler extends Handler{
   	 @Override
   	 public void handleMessage(Message msg) {   		
            if(msg.what == ADJUST_VIEW ){
           	 // Shows DataManager's top-level group list after the device step succeeds, then hides
           	 // the loading indicator shown by prepareData.
           	 adjustView(DataManager.getInstance().getCloudGroupList());
           	 cancelLoading();
            }
       }
    }
	
	/**
	 * State placed in the activity's intent by onPause and read back in onCreate. groupIndex is
	 * the first item index of the page that was showing.
	 */
	private static class RotationInfo implements Serializable{
		public XmlHandler xmlHandler;
		public ArrayList<acti.data.struct.CloudGroup> groupList;
		public String searchText = "";
		public int groupIndex;
	}

	
	

}
