package acti.tool.view;

import android.support.v4.view.ViewPager;

/**
 * A page indicator that follows a ViewPager by listening to its page changes.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     */
    public void setViewPager(ViewPager view);
    
    /**
     * Bind the indicator to a ViewPager.
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * Set a listener for page changes.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener);

    /**
     * Set the current page.
     */
    public void setCurrentItem(int item);
    
    /**
     * Redraws the indicator after the pager's page count changes.
     */
    public void notifyDataSetChanged();
}
