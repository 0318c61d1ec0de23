/*
 * Pages a ViewPager over a list of data lists, one page per inner list, and forwards page
 * creation, removal, update begin and end, and state restore to a PagerAdapterListener. The
 * listener builds each page, and the object it returns must be the page View itself, because
 * destroyItem casts it to View and isViewFromObject matches it with equals.
 */
package acti.com.genview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PagerAdapter} over a list of data lists that delegates page
 * handling to a {@link PagerAdapterListener}.
 * 
 */
public class GeneralListPageAdapter extends PagerAdapter {
    public static final String TAG = "GeneralListPageAdapter";

    /**
     * The outer list's size is the page count, so it must be non-null whenever the pager calls
     * getCount.
     */
    private ArrayList<List<?>> mDataList;
    private PagerAdapterListener listener;

    public GeneralListPageAdapter(ArrayList<List<?>> mDataList,
            PagerAdapterListener listener) {
        super();
        this.mDataList = mDataList;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    public void setData(ArrayList<List<?>> mData) {
        mDataList = mData;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        return listener.instantiateItems(collection, position);
    }

    /**
     * Hides and detaches the page before the listener runs, so the listener gets an already
     * removed view; collection must be a ViewPager or the cast throws.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        // Remove a page, count starts at zero
        View v = ((View) view);
        v.setVisibility(View.GONE);
        ((ViewPager) collection).removeView(v);

        listener.destroyItems(collection, position, view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void finishUpdate(View container) {
        listener.finishUpdate(container);

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        listener.restoreState(state, loader);

    }

    /**
     * Returning null means this adapter keeps no page state of its own across recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
        listener.startUpdate(container);

    }
}
