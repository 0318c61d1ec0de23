/*
 * Pages a ViewPager over a SparseArray, one page per entry, handing page creation, updates and
 * state restore to a PagerAdapterListener and saving no state itself. Pages are matched by
 * identity, and every page is reported as changed on each data update.
 */
package acti.com.genview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

/**
 * A {@link PagerAdapter} over a {@link SparseArray} of data that delegates
 * page handling to a {@link PagerAdapterListener}.
 * 
 */
public class GeneralPageAdapter extends PagerAdapter {

    private SparseArray<?> mDataList;
    private PagerAdapterListener listener;

    public GeneralPageAdapter(SparseArray<?> mList,
            PagerAdapterListener listener) {
        super();
        this.mDataList = mList;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    public void setData(SparseArray<?> mList) {
        mDataList = mList;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        return listener.instantiateItems(collection, position);
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        // The cast requires the page object from instantiateItems to be a View, and collection
        // must be a ViewPager.
        View v = ((View) view);
        // Remove a page, count starts at zero
        v.setVisibility(View.GONE);
        ((ViewPager) collection).removeView(v);

        listener.destroyItems(collection, position, view);
    }

    @Override
    public void finishUpdate(View container) {
        listener.finishUpdate(container);

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        listener.restoreState(state, loader);

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
        listener.startUpdate(container);

    }

    /**
     * POSITION_NONE makes the ViewPager treat every existing page as gone, so after setData each
     * page is destroyed through destroyItem and rebuilt through instantiateItem.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Identity check, so instantiateItems must return the exact View it added as the page.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
