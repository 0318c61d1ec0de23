/*
 * Shows the cloud project list from DataManager as pages in a MyViewPager: one list per page when
 * orientation equals portrait, otherwise two side-by-side lists. The row height and rows per
 * column are computed in a runnable posted to the pager after layout, and only then does
 * prepareData call adjustView to build the pager adapter, so Cell_Count is zero until that
 * runnable runs. A search on the editor action filters project names case-insensitively and
 * rebuilds the pages, and tapping a row starts CloudGroup with the project id. onPause packs the
 * first index of the current page, the shown list and the search text into RotationInfo on the
 * intent, and onCreate reads it back so a recreated activity reopens at the same place.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.MyViewPager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class CloudProject extends JActivity implements View.OnClickListener , AdapterView.OnItemClickListener {
	private ImageView mGlobalMenu;
	private ImageView mBack;
	private MyViewPager mPager;
	private RotationInfo mRotationInfo;
	private ClearableEditText mSearchView;
	/**
	 * Rows per column on one page, set by the posted sizing runnable; a landscape page holds twice
	 * this many projects.
	 */
	private int Cell_Count;
	private int One_Cell_Hight;
	/**
	 * The list currently paged; it may be a search result rather than the full DataManager list,
	 * and onPause saves it as is.
	 */
	private ArrayList<acti.data.struct.CloudProject> mProjectList;
	private LinearLayout mMainFrame;
	/**
	 * Page count read by ProjectSlidePagerAdapter.getCount, recomputed on every adjustView.
	 */
	private int mTotalPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_project_view);
		// Without a DataManager instance there is no project list to page, so the activity closes
		// at once.
		if (DataManager.isInstanceNull()) {
			finish();
			return;
		} else {
			// This read comes before initShow, so the search-text check in initShow and the
			// posted sizing runnable both see the restored value.
			mRotationInfo = (RotationInfo) getIntent().getSerializableExtra("RotationInfo");
			initShow();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UIAdjuster.restartInput(this, mSearchView.getEditText());
	}

	@Override
	public void onPause() {
		super.onPause();
		mRotationInfo = new RotationInfo();
		// Stores the index of the first project on the visible page rather than the page number,
		// so a different page size after rotation still lands on that project; for example
		// landscape page 2 with Cell_Count 5 saves 2 * 5 * 2 = 20.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			mRotationInfo.projectIndex = mPager.getCurrentItem() * Cell_Count;
		else
			mRotationInfo.projectIndex = mPager.getCurrentItem() * Cell_Count * 2;
		mRotationInfo.projectList = mProjectList;
		mRotationInfo.searchText = mSearchView.getText().toString();
		getIntent().putExtra("RotationInfo", mRotationInfo);
	}

	private void initShow() {
		mBack = (ImageView) findViewById(R.id.back);
		mGlobalMenu = (ImageView) findViewById(R.id.global_menu);
		mPager = (MyViewPager) findViewById(R.id.pager);
		mSearchView = (ClearableEditText) findViewById(R.id.SearchListViewBar);
		mMainFrame = (LinearLayout) findViewById(R.id.mainFrame);
		mPager = (MyViewPager) findViewById(R.id.pager);

		if (mRotationInfo == null)
			mSearchView.setText("");
		else
			mSearchView.setText(mRotationInfo.searchText);

		mSearchView.setInputType(0);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// On screens wider than 960dp the main frame is held to that width and centered; narrower
		// screens use the full width.
		int min_w = JUtil.dip2px(this, 960f);
		LayoutParams p;
		if (width > min_w) {
			p = new LayoutParams(min_w, LayoutParams.MATCH_PARENT);
		}else
			p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.gravity = Gravity.CENTER_HORIZONTAL;
		mMainFrame.setLayoutParams(p);

		mSearchView.setListener(new ClearableEditTextListener() {
			private boolean firstClickSearch = true;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {}

			@Override
			public void afterTextChanged(Editable s, ClearableEditText v) {}

			@Override
			public void beforeTextChanged(CharSequence s, ClearableEditText v) {}
		});

		mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A search or enter key press with empty text makes the field focusable again and
				// consumes the event without searching.
				if (mSearchView.getText() != null && mSearchView.getText().toString().equals("")
						&& event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						mSearchView.setFocusableInTouchMode(true);
						mSearchView.setFocusable(true);
						return true;
					}
				}
				// Otherwise the search action drops focus, hides the keyboard and filters the
				// list; returning true keeps the editor from handling the key further.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && (event.getAction() == KeyEvent.KEYCODE_SEARCH || event.getAction() == KeyEvent.KEYCODE_ENTER ||
						event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					mSearchView.clearFocus();
					mSearchView.setFocusableInTouchMode(false);
					mSearchView.setFocusable(false);
					mSearchView.setSelected(false);
					UIAdjuster.closeKeyBoard(CloudProject.this, mSearchView.getEditText());
					perFormSearch();
					return true;
				}
				return false;
			}
			
		});

		mBack.setOnClickListener(this);

		// Size each row so a whole number of rows fills the pager height
		mPager.post(new Runnable() {
			@Override
			public void run() {
				// Example: pager 1000 px high and 56dp = 168 px, so Cell_Count = 1000 / 168 = 5;
				// the 160 px remainder adds 160 / 5 = 32 px per row (200 px), then 1dp (3 px) is
				// taken off, giving 197 px.
				int viewPagerHight = mPager.getHeight();
				One_Cell_Hight = JUtil.dip2px(CloudProject.this, 56);
				Cell_Count = viewPagerHight/ One_Cell_Hight;
				One_Cell_Hight += (viewPagerHight % One_Cell_Hight)/Cell_Count;
				One_Cell_Hight -= JUtil.dip2px(CloudProject.this, 1);
				prepareData();
			}
		});
	}

	private void perFormSearch() {
		// Filtering always starts from the full DataManager list, so a new search replaces earlier
		// results; empty text matches every project with a non-null name.
		ArrayList<acti.data.struct.CloudProject> mapList = DataManager.getInstance().getCloudProjectList();
		ArrayList<acti.data.struct.CloudProject> foundList = new ArrayList<>();
		for(int i=0;i<mapList.size();i++) {
			if (StringUtils.containsIgnoreCase(mapList.get(i).getName(), mSearchView.getText().toString())) {
				foundList.add(mapList.get(i));
			}
		}
		adjustView(foundList);
	}

	private void prepareData() {
		// A restored activity shows the saved list, which may be an earlier search result, instead
		// of reloading the full list.
		if (mRotationInfo == null)
			adjustView(DataManager.getInstance().getCloudProjectList());
		else
			adjustView(mRotationInfo.projectList);
	}

	private void adjustView(ArrayList<acti.data.struct.CloudProject> projectList) {
		mProjectList = projectList;
		int itemCount;
		int currentPage = 0;
		// Maps the saved first index back to a page; for example portrait index 15 with Cell_Count
		// 5 becomes landscape page 15 / 2 / 5 = 1.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			itemCount = Cell_Count;
			if (mRotationInfo != null)
				currentPage = mRotationInfo.projectIndex / Cell_Count;
		} else {
			itemCount = Cell_Count *2;
			if (mRotationInfo != null)
				currentPage = mRotationInfo.projectIndex / 2 / Cell_Count;
		}
		// Rounds the page count up: 12 projects with 5 per page give 3 pages, with 10 per
		// landscape page 2; an empty list gives 0 pages.
		if (projectList.size() % itemCount == 0)
			mTotalPage = projectList.size() / itemCount;
		else
			mTotalPage = projectList.size() / itemCount + 1;
		mPager.setAdapter(new ProjectSlidePagerAdapter());
		mPager.setCurrentItem(currentPage);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back)
			finish();
	}

	/**
	 * Returns the slice from current * Cell_Count up to the next page start, cut at the list end.
	 */
	private ArrayList<acti.data.struct.CloudProject> getOnePageList(int current, ArrayList<acti.data.struct.CloudProject> List) {
		ArrayList<acti.data.struct.CloudProject> pageList = new ArrayList<acti.data.struct.CloudProject>();
		int start = current * Cell_Count;
		int end = (current + 1)* Cell_Count;
		if (end > List.size())
			end = List.size();
		for (int i = start; i < end; i++)
			pageList.add(List.get(i));
		return pageList;
	}

	/**
	 * Takes the even offsets of a landscape page, so projects alternate between the two columns
	 * row by row; page 1 with Cell_Count 5 takes indices 10, 12, 14, 16, 18, stopping early at the
	 * list end.
	 */
	private ArrayList<acti.data.struct.CloudProject> getLeftPageList(int current, ArrayList<acti.data.struct.CloudProject> List) {
		ArrayList<acti.data.struct.CloudProject> pageList = new ArrayList<acti.data.struct.CloudProject>();
		int start = current * Cell_Count * 2;
		int length = Cell_Count;
		for (int i = start; i< start + 2 * length; i = i + 2) {
			if (i < List.size())
				pageList.add(List.get(i));
			else
				break;
		}
		return pageList;
	}

	/**
	 * Mirror of getLeftPageList on the odd offsets; page 1 with Cell_Count 5 takes 11, 13, 15, 17,
	 * 19.
	 */
	private ArrayList<acti.data.struct.CloudProject> getRightPageList(int current, ArrayList<acti.data.struct.CloudProject>List) {
		ArrayList<acti.data.struct.CloudProject> pageList = new ArrayList<acti.data.struct.CloudProject>();
		int start = current * Cell_Count * 2 + 1;
		int length = Cell_Count;
		for (int i = start; i< start + 2 * length; i = i + 2) {
			if (i < List.size())
				pageList.add(List.get(i));
			else
				break;
		}
		return pageList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent activeEvent = new Intent(this, CloudGroup.class);
		// The row item is read as an Element and its id is passed to CloudGroup as the ProjectUID
		// extra.
		Element project = (Element) parent.getAdapter().getItem(position);
		activeEvent.putExtra("ProjectUID", project.getId());
		startActivity(activeEvent);
	}

	private class ProjectSlidePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mTotalPage;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View pageView = null;
			// Each page is inflated fresh from the project list and added to the container, and
			// destroyItem removes it again.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				pageView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.one_list_view, null);
				ListView one = (ListView) pageView.findViewById(R.id.list_one);
				one.setOnItemClickListener(CloudProject.this);
				ArrayList<acti.data.struct.CloudProject> data = getOnePageList(position, mProjectList);
				MyAdapter adapter = new MyAdapter(data);
				one.setAdapter(adapter);
				one.setId(position);
			} else {
				pageView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.double_list_view, null);
				ListView one = (ListView) pageView.findViewById(R.id.list_one);
				ListView two = (ListView) pageView.findViewById(R.id.list_two);
				ArrayList<acti.data.struct.CloudProject> data_1 = getLeftPageList(position, mProjectList);
				ArrayList<acti.data.struct.CloudProject> data_2 = getRightPageList(position, mProjectList);
				one.setOnItemClickListener(CloudProject.this);
				two.setOnItemClickListener(CloudProject.this);
				one.setAdapter(new MyAdapter(data_1));
				two.setAdapter(new MyAdapter(data_2));
			}
			container.addView(pageView);
			return pageView;
		}
	}

	private class MyAdapter extends BaseAdapter {
		private ArrayList<acti.data.struct.CloudProject> projects;

		private MyAdapter(ArrayList<acti.data.struct.CloudProject> projects) {
			this.projects = projects;
		}

		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public Object getItem(int position) {
			return projects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder;
			// Only newly inflated rows get the minimum height and a new holder; recycled rows
			// reuse the holder kept in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(CloudProject.this.getApplicationContext()).inflate(R.layout.viewselection_view_list_item, null);
				v.setMinimumHeight(One_Cell_Hight);
				holder.img = (ImageView)v.findViewById(R.id.DefineGroupTypeImg);
				holder.text = (TextView)v.findViewById(R.id.GroupNameStr);
				v.setTag(holder);
				v.setId(position);
			}else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			holder.text.setText(projects.get(position).getName());
			JUtil.setTextEllipsizeToEnd(holder.text);
			return v;
		}

		private class ViewHolder {
			public TextView text;
			public ImageView img;
		}
	}
	/**
	 * Serializable so it can travel as an intent extra between onPause and the next onCreate.
	 */
	private static class RotationInfo implements Serializable {
		public String searchText = "";
		public int projectIndex;
		public ArrayList<acti.data.struct.CloudProject> projectList;
	}
}
