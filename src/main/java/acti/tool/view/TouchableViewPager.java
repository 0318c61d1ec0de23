/*
 * A ViewPager whose page count and fragments come from a ViewPagerChangedListener, with an adapter
 * that keeps a position-to-fragment map. Callers choose how the next refresh treats existing pages
 * through resetCurrentFragment, notifyDataSetChangedFromBegin, notifyDataSetChangedFromEnd or
 * reset. Each sets mode flags and then calls notifyDataSetChanged, which makes getItemPosition
 * read those flags. init must run first, since it creates the adapter these methods use.
 * Page-selected events reach the listener only once the current page's fragment has been built.
 * Scrolls use a swapped-in 500 ms scroller, and the pager stops intercepting touches while the PTZ
 * handler reports PTZ.
 */
package acti.tool.view;

import acti.mobile.client.detail.view.PTZHandler;
import acti.tool.listener.ViewPagerChangedListener;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.HashMap;

public class TouchableViewPager extends ViewPager {

	private FragmentStatePagerAdapter mAdapter;
	private ViewPagerChangedListener mViewPagerChangedListener;
	private boolean bCanScroll;
	/**
	 * When true, the next build of the current page's fragment reports onPageSelected; it is then
	 * cleared.
	 */
	private boolean ischange;
	/**
	 * False from init until the current page is instantiated; while false, PageChangeListener
	 * reports nothing.
	 */
	private boolean bIsInitFinished;
	/**
	 * Refresh-mode flags read by getItemPosition; each notify method sets at most one of them and
	 * clears the others.
	 */
	private boolean bIsNotifyDataSetChangedFromBegin;
	private boolean bIsNotifyDataSetChangedFromEnd;
	private boolean bIsResetCurrentFragment;

    private PTZHandler ptzHandler;
	/**
	 * Maps position to fragment for instantiated pages: filled in instantiateItem, removed in
	 * destroyItem, re-keyed in from-begin mode.
	 */
	private HashMap<Integer, Fragment> mFragmentMap;
	public TouchableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		setMyScroller();
		mFragmentMap = new HashMap<>();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false keeps page swipes from taking the drag away from the child while PTZ
        // control is active.
        if (ptzHandler!=null && ptzHandler.isPTZ()){
            return false;
        }
		return super.onInterceptTouchEvent(event);
	}

	public void setPTZHandler(PTZHandler ptzHandler)
    {
        this.ptzHandler =ptzHandler;
    }

	public void isChangeMode(boolean ischange) {
		this.ischange = ischange;
	}

	// Replaces ViewPager's private scroller to use a fixed scroll duration
	private void setMyScroller() {
		try {
			// Reflection on ViewPager's private field; if it is not found, the exception is
			// printed and the default scroller stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			mScroller.set(this, new MyScroller(getContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setScrollEnable(boolean bCanScroll) {
		this.bCanScroll = bCanScroll;
	}

	/**
	 * mAdapter stays null before this call, so the notify methods and reset need init first.
	 */
	public void init(FragmentManager fm, ViewPagerChangedListener listener) {
		bIsInitFinished = false;
		bIsNotifyDataSetChangedFromBegin = false;
		mViewPagerChangedListener = listener;
		addOnPageChangeListener(new PageChangeListener());
		mAdapter = new ScreenSlidePagerAdapter(fm);
		setAdapter(mAdapter);
	}

	/**
	 * Only the fragment at the current item gets POSITION_NONE and is rebuilt; the others keep
	 * their stored Position.
	 */
	public void resetCurrentFragment() {
		bIsNotifyDataSetChangedFromEnd = false;
		bIsNotifyDataSetChangedFromBegin = false;
		bIsResetCurrentFragment = true;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Each existing fragment's "Position" argument is raised by one, e.g. the fragment at 2 moves
	 * to 3, making room at the front.
	 */
	public void notifyDataSetChangedFromBegin() {
		bIsResetCurrentFragment = false;
		bIsNotifyDataSetChangedFromEnd = false;
		bIsNotifyDataSetChangedFromBegin = true;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Existing fragments keep their stored positions, so only pages past them are new.
	 */
	public void notifyDataSetChangedFromEnd() {
		bIsResetCurrentFragment = false;
		bIsNotifyDataSetChangedFromBegin = false;
		bIsNotifyDataSetChangedFromEnd = true;
		mAdapter.notifyDataSetChanged();
	}



	/**
	 * With every flag off, getItemPosition returns POSITION_NONE for all fragments and each page
	 * is rebuilt.
	 */
	public void reset() {
		bIsResetCurrentFragment = false;
		bIsNotifyDataSetChangedFromBegin = false;
		bIsNotifyDataSetChangedFromEnd = false;
		mAdapter.notifyDataSetChanged();
	}

	private class PageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
            if (mViewPagerChangedListener != null && bIsInitFinished)
                mViewPagerChangedListener.onPageSelected(mFragmentMap.get(position), position);
		}

	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private FragmentManager fm;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		/**
		 * super is not called, so the base adapter's saved-state bookkeeping is skipped; the
		 * fragment is removed in its own transaction and executed at once.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mFragmentMap.remove(position);
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove((Fragment)object);
			trans.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}

		/**
		 * The fragment comes from the listener, keyed by the container id, instead of from the
		 * base class. Building the current item clears ischange and the reset flag and marks init
		 * finished.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = getItem(container.getId(), position);
			mFragmentMap.put(position, fragment);
			if (getCurrentItem() == position) {
                if (mViewPagerChangedListener != null && ischange) {
                    mViewPagerChangedListener.onPageSelected(fragment, position);
                }
				ischange = false;
				bIsResetCurrentFragment = false;
				bIsInitFinished = true;
			}
			return fragment;
		}

		/**
		 * The first three branches need each fragment's arguments bundle to hold an int
		 * "Position".
		 */
		@Override
		public int getItemPosition(Object object) {
			if (bIsNotifyDataSetChangedFromBegin) {
				// Shift every page one position towards the end
				Fragment fragment = (Fragment)object;
				Bundle bundle = fragment.getArguments();
				int Position = bundle.getInt("Position") + 1;
				bundle.putInt("Position", Position);
				mFragmentMap.put(Position, fragment);
				return Position;
			} else if (bIsNotifyDataSetChangedFromEnd){
				return ((Fragment)object).getArguments().getInt("Position");
			} else if (bIsResetCurrentFragment) {
				int Position = ((Fragment)object).getArguments().getInt("Position");
				if (Position == getCurrentItem()) {
					return POSITION_NONE;
				} else {
					return Position;
				}
			} else {
				return POSITION_NONE;
			}
		}

		/**
		 * Unused by instantiateItem, which calls the two-argument overload below.
		 */
		@Override
		public Fragment getItem(int i) {
			return null;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Exceptions from the base setPrimaryItem are swallowed.
			try {
				super.setPrimaryItem(container, position, object);
			} catch (Exception e) {
				return;
			}
		}

		public Fragment getItem(int containerId, int position) {
		    if (mViewPagerChangedListener != null)
		        return mViewPagerChangedListener.getItem(containerId, position);
            else
                return null;
		}

		/**
		 * No listener means zero pages.
		 */
		@Override
		public int getCount() {
		    if (mViewPagerChangedListener != null)
		        return mViewPagerChangedListener.getCount();
		    else
		        return 0;
		}
	}

	/**
	 * Every scroll uses a decelerate interpolator and 500 ms, whatever duration the caller
	 * requested.
	 */
	public class MyScroller extends Scroller {
		public MyScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, 500);
		}
	}
}
