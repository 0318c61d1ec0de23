package acti.tool.listener;

import android.support.v4.app.Fragment;

/**
 * Supplies fragments and the page count to a view pager, and is told which page was selected.
 */
public interface ViewPagerChangedListener {
	/***
	 * get item
	 */
	public Fragment getItem(int index, int viewSelect);
	/***
	 * call when viewpager is selected.
	 * @param fragment bottom view page's fragment
	 * @param index current page's index
	 */
	public void onPageSelected(Fragment fragment, int index);
	/***
	 * get subobject count.
	 * @return Return subobject count.
	 */
	public int getCount();
}
