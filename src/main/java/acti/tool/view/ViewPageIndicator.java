/*
 * Shows a page position indicator for a ViewPager. It uses a row of ten non-interactive dot radio
 * buttons plus current and total page labels, all inflated from a layout. Binding a pager
 * registers this view as the pager's page change listener. Each selected page is then mapped onto
 * one dot by its trailing digits, the labels are refreshed, and the callback is forwarded to an
 * optional outer listener. Dot visibility is narrowed when fewer than ten pages exist or remain,
 * through shared helpers that both the selection logic and the public adjust methods call. A pager
 * with an adapter must be bound before setCurrentItem or most adjust methods run, because they
 * read the adapter count directly.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ViewPageIndicator extends LinearLayout implements PageIndicator {

	public final static String TAG = ViewPageIndicator.class.getSimpleName(); 
	
	/**
	 * Each ordinal equals the slot of the matching dot in pageIndexArray, so Ten is ordinal 0 and
	 * maps to the ten dot.
	 */
	public static enum PageIndexType {
		Ten,One, Two, Third, Four, Five,
		Six, Seven, Eight, Nine;
		
		public static PageIndexType getType(int index) {
			// Indexes values() directly, so any index outside 0..9 throws
			// ArrayIndexOutOfBoundsException; callers clamp beforehand.
			return PageIndexType.values()[index];
		}
	}

	/**
	 * Slot 0 holds the tenth dot and slots 1 to 9 hold the first nine, so a page number's last
	 * digit picks its slot directly, with 0 standing for ten.
	 */
	private int[] pageIndexArray = { R.id.ten,	R.id.one,R.id.two,R.id.third,R.id.four,R.id.five,
            R.id.six,R.id.seven,R.id.eight,R.id.nine};

	private TextView begin_index, current_index, end_index;
	private ViewPager mViewPager;
	private RadioGroup radio_group;
	/**
	 * Outer listener that receives every pager callback after this view has handled it; null means
	 * none.
	 */
	private OnPageChangeListener mListener;

	public ViewPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initStyle(attrs);
		this.initView();
	}

	public ViewPageIndicator(Context context) {
		super(context, null);
		this.initStyle(null);
		this.initView();
	}

	/**
	 * Returns null while no pager is bound.
	 */
	public PagerAdapter getPagerAdapter() {
		if (mViewPager != null) {
			return mViewPager.getAdapter();
		}

		return null;
	}

	private void initStyle(AttributeSet attrs) {
		int[] attrsArray = new int[] {
				  android.R.attr.orientation
		};
		TypedArray ta = this.getContext().obtainStyledAttributes(attrs, attrsArray);
		ta.recycle();
	}

	/**
	 * Inflating with attachToRoot true makes the layout's views children of this view, which is
	 * why findViewById on this finds them.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.indicator_layout, this, true);

		begin_index = (TextView) this.findViewById(R.id.begin_index);
		current_index = (TextView) this.findViewById(R.id.current_index);
		end_index = (TextView) this.findViewById(R.id.end_index);
		radio_group = (RadioGroup) this.findViewById(R.id.radio_group);
		radio_group.setOnTouchListener(null);
		radio_group.setFocusable(false);
		radio_group.setFocusableInTouchMode(false);
		// Each dot is disabled and made non-focusable so the dots only display position; selection
		// changes come from code alone.
		for (int index = 0; index < pageIndexArray.length; index++) {
			this.findViewById(pageIndexArray[index]).setOnTouchListener(null);
			this.findViewById(pageIndexArray[index]).setClickable(false);
			this.findViewById(pageIndexArray[index]).setEnabled(false);
			this.findViewById(pageIndexArray[index]).setFocusable(false);
			this.findViewById(pageIndexArray[index]).setFocusableInTouchMode(
			        false);
		}
		begin_index.setVisibility(View.GONE);
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		// Rebinding the same pager returns early, so the listener is not registered twice and the
		// dots are not reset.
		if (mViewPager == viewPager) {
			return;
		}

		// Detaches this view from the previous pager so it stops receiving that pager's page
		// events.
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		if (viewPager.getAdapter() == null) {
			throw new IllegalStateException(
			        "ViewPager does not have adapter instance.");
		}

		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		this.initPageIndex();
	}

	public void detectIndicatorStatus() {

	}
     
	/**
	 * Resets the indicator to page 1 for the bound pager and requires one to be set. For example,
	 * an adapter count of 4 shows dots 1 to 4 with dot 1 checked and labels "1" and "4", while a
	 * count of 0 hides the whole view.
	 */
	public void initPageIndex() {
		begin_index.setText("1");
		if (mViewPager.getAdapter().getCount() < 10) {
			this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter()
			        .getCount());
		} else {
			this.visibleAllIndicator();
		}
		((RadioButton) this.findViewById(pageIndexArray[1])).setChecked(true);
		begin_index.setText("1");
		current_index.setText("1");
		end_index.setText("" + mViewPager.getAdapter().getCount());
		if (mViewPager.getAdapter().getCount() == 1) {
			((RadioButton) this.findViewById(pageIndexArray[1])).setChecked(true);
			this.setVisibility(View.VISIBLE);
		} else if (mViewPager.getAdapter().getCount() == 0) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setViewPager(ViewPager viewPager, int position) {
		this.setViewPager(viewPager);
		this.setCurrentItem(position);
	}

	/**
	 * Narrows the dots first, then moves the pager, then calls onPageSelected directly so the
	 * labels and checked dot are refreshed within this call.
	 */
	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		this.showLastPageIndicator(item);
		mViewPager.setCurrentItem(item);
		onPageSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
	        int positionOffsetPixels) {
		  
		
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset,
			        positionOffsetPixels);
		}

	}

	/**
	 * Maps a zero-based position to a dot slot using the digits of the one-based page number.
	 * Example with 25 pages: position 12 gives page 13, whose last two digits 13 do not equal the
	 * range of 10, so the last digit 3 is used and slot 3 is checked. Position 9 gives page 10,
	 * whose last two digits equal the range, so the slot is 10, which is clamped to 0 (the ten
	 * dot).
	 */
	@Override
	public void onPageSelected(int position) { 
		int page = position + 1;
		String indexString = String.valueOf(page);
		int index = indexString.length() > 0 ? indexString.length() : 1;
		
		int index_range = 0;
		int mRealIndex = 0;
		
		// The range is the page count when below ten, with 1 instead of 0 so the modulo below
		// never divides by zero; otherwise it is 10.
		if(mViewPager.getAdapter().getCount() < 10 )
			index_range = mViewPager.getAdapter().getCount() > 0 ? mViewPager.getAdapter().getCount() : 1;
		else
			index_range = 10;
		
		if (index >= 2) {
			if (Integer.parseInt(indexString.substring(index - 2, index)) == index_range) {
				mRealIndex = Integer.parseInt(indexString.substring(index - 2,										index))
						% (index * index_range);
			} else {
				mRealIndex = Integer.parseInt(indexString.substring(index - 1,										index))
						% (index * index_range);
			}
		} 
		else if (index == 1) {
			mRealIndex = Integer.parseInt(indexString.substring(index - 1,
			        index))
			        % (index * index_range);
		}

		// The number of whole ranges completed, e.g. page 13 over a range of 10 gives 1, which
		// only the tie-break checks below read.
		int realIndex = page / index_range;
		// Keeps mRealIndex inside the ten enum values before getType is called.
		mRealIndex = mRealIndex >= 10 ?  0 : mRealIndex;
		switch (PageIndexType.getType(mRealIndex)) {
			case Ten:   
				if (mViewPager.getAdapter().getCount() < 10 && position == 0) {
					this.restrictIndicatorWhileSizeSmallThanTen(mViewPager
							.getAdapter().getCount());
				} else if (mViewPager.getAdapter().getCount() < 10) {
					this.restrictIndicatorWhileSizeSmallThanTen(mViewPager
							.getAdapter().getCount());
				} else {
					this.visibleAllIndicator();
				}
				if ((mViewPager.getAdapter().getCount() - position) < 10	&& mRealIndex == (mViewPager.getAdapter().getCount() / 10)) {
				} else if (mViewPager.getAdapter().getCount() < 10) {
					this.restrictIndicatorWhileSizeSmallThanTen(mViewPager
							.getAdapter().getCount());
				} else {
					this.visibleAllIndicator();
				}
				break;
			case One:
				if ((mViewPager.getAdapter().getCount() - position) < 10) {
					this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter().getCount() - position);
				}  else if (mViewPager.getAdapter().getCount() < 10) {
					this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter().getCount());
				}  else if ((mViewPager.getAdapter().getCount() - position) >= 10) {
					this.visibleAllIndicator();
				}
				break;
			default:
				break;
		}

		// Chooses which dot to check. With ten or fewer pages the page number itself picks the
		// slot, except page 10 of exactly 10, which checks the ten dot. Larger adapters use the
		// clamped slot.
		if (mRealIndex - 1 == 9) {
			((RadioButton) this.findViewById(pageIndexArray[9])).setChecked(true);
		} else if (mRealIndex == 0 && realIndex == 1 && (position == 1)
		        && (mViewPager.getAdapter().getCount() <= 10)) {
			((RadioButton) this.findViewById(pageIndexArray[2])).setChecked(true);

		} else if (mViewPager.getAdapter().getCount() <= 10) {
			if (position == 9 && realIndex == 1 && mRealIndex == 0
					&& mViewPager.getAdapter().getCount() == 10) {
				((RadioButton) this.findViewById(pageIndexArray[0])).setChecked(true);
			} else {
				if (page <= 9) {
					((RadioButton) this.findViewById(pageIndexArray[page]))
							.setChecked(true);
				}
			}
		} else {
			((RadioButton) this.findViewById(pageIndexArray[mRealIndex]))
					.setChecked(true);
		}
		
		// A page past the adapter count is shown as 1 in the current label.
		page = page > mViewPager.getAdapter().getCount() ? 1 : page;
		current_index.setText("" + page);
		end_index.setText("" + mViewPager.getAdapter().getCount());
		if (mViewPager.getAdapter().getCount() == 1) {
			((RadioButton) this.findViewById(pageIndexArray[1])).setChecked(true);
			this.setVisibility(View.VISIBLE);
		} else if (mViewPager.getAdapter().getCount() == 0) {
			this.setVisibility(View.GONE);
		}

		if (mListener != null) {
			mListener.onPageSelected(position);
		}
		if (mViewPager.getAdapter().getCount() > 1) {
			this.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When fewer than ten pages remain after item, only count % 10 dots are shown. For example, 25
	 * pages with item 20 leaves 5 pages, so dots 1 to 5 stay visible.
	 */
	private void showLastPageIndicator(int item) { 
			if ((mViewPager.getAdapter().getCount() - item) < 10) {
				this.restrictIndicatorWhileSizeSmallThanTen(mViewPager
		        .getAdapter().getCount() % 10);
			} else { 
				this.visibleAllIndicator();
			}
	}

	public void forceLayoutDot() {
		boolean layout = false;
		for (int index = 0; index < pageIndexArray.length; index++) {
			if ((this.findViewById(pageIndexArray[index]).getVisibility()) == View.VISIBLE) {
				layout = true;
			}

			if (layout == true) {
				break;
			}
		}
	}

	/**
	 * Shows dots 1 through size % 10 and hides the ten dot; size 23 shows dots 1 to 3. The loop
	 * sets the final state of dots 1 to 9.
	 */
	public void showIndicatorBylastPageNumber(int size) {
		this.findViewById(pageIndexArray[0]).setVisibility(View.GONE);
		int end = (size % 10);
		if (end != 9) {
			this.findViewById(pageIndexArray[9]).setVisibility(View.GONE);
		}

		for (int index = 1; index < 10; index++) {
			if (index > end) {
				this.findViewById(pageIndexArray[index]).setVisibility(View.GONE);
			} else {
				this.findViewById(pageIndexArray[index]).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hides the ten dot and shows dots 1 through size. Size 4 shows dots 1 to 4, size 0 or less
	 * hides every dot, and size 10 or more shows dots 1 to 9. The loop sets the final state of dot
	 * 9.
	 */
	public void restrictIndicatorWhileSizeSmallThanTen(int size) {
		this.findViewById(pageIndexArray[0]).setVisibility(View.GONE);
		if (size != 9) {
			this.findViewById(pageIndexArray[9]).setVisibility(View.GONE);
		}
		for (int index = 1; index < 10; index++) {
			if (index > size) {
				this.findViewById(pageIndexArray[index]).setVisibility(View.GONE);
			} else {
				this.findViewById(pageIndexArray[index]).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * INVISIBLE keeps the ten dot's space in the row, whereas GONE would let the other dots shift.
	 */
	public void showTenDot(boolean isShow) {
		if (isShow) {
			this.findViewById(pageIndexArray[0]).setVisibility(View.VISIBLE);		
		} else {
			this.findViewById(pageIndexArray[0]).setVisibility(View.INVISIBLE);		
		}
	}

	/**
	 * Shows one dot per remaining page when fewer than ten remain; 25 pages at position 18 leaves
	 * 7, so dots 1 to 7 are shown.
	 */
	public void adjustPageIndicatorByPosition(int position) {
		if ((mViewPager.getAdapter().getCount() - position) < 10) {
			this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter()
			        .getCount()
			        - position);
		} else if (mViewPager.getAdapter().getCount() < 10) {
			this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter()
			        .getCount());
		} else if ((mViewPager.getAdapter().getCount() - position) >= 10) {
			this.visibleAllIndicator();
		}
	}

	/**
	 * For adapters of ten or more pages and items past 10, index_separator is the number of full
	 * groups of ten. Example with 25 pages: item 15 is in group 1, below 2, so all dots show; item
	 * 21 lies in the last partial group, so dots 1 to 5 show; item 24, the last page, shows dots 1
	 * to 25 % 10.
	 */
	public void adjustCurrentPageIndicator(int item) {
		if (mViewPager.getAdapter().getCount() >= 10 && item > 10) {
			int index_separator = mViewPager.getAdapter().getCount() / 10;

			if ((mViewPager.getAdapter().getCount() - item) < 10 && (item - (index_separator * 10)) > 0) {
				if (item == mViewPager.getAdapter().getCount() - 1) {
					this.showIndicatorBylastPageNumber(item + 1);
				}
				else {
					this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter().getCount() % 10);
				}
			} else if ((item / 10) < index_separator) {
				this.visibleAllIndicator();
			}
			else if (item == mViewPager.getAdapter().getCount() - 1) {
				this.showIndicatorBylastPageNumber(item + 1);
			} 
			else {
				this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter().getCount() % 10);
			}
		} else if (mViewPager.getAdapter().getCount() < 10) {
			this.restrictIndicatorWhileSizeSmallThanTen(mViewPager.getAdapter().getCount() % 10);
		}  
	}

	/**
	 * With ten or more pages and item up to 10, all dots show. Otherwise only dots 1 through item
	 * % 10 show; item 23 gives dots 1 to 3. For large adapters, the ten dot is shown when the
	 * remainder is 0, hidden below 9, and left as it was at 9.
	 */
	public void adjustPageIndicatorByDividedPosition(int item) {
		if (mViewPager.getAdapter() != null) {			
			if (mViewPager.getAdapter().getCount() > 0) {
				if (mViewPager.getAdapter().getCount() >= 10 && item <= 10) {
					this.visibleAllIndicator();
				} else {
					if (mViewPager.getAdapter().getCount() < 10) {
						this.findViewById(pageIndexArray[0]).setVisibility(View.GONE);
						for (int index = 1; index < 10; index++) {
							if (index > (item % 10)) {
								this.findViewById(pageIndexArray[index]).setVisibility(View.GONE);
							} else {
								this.findViewById(pageIndexArray[index]).setVisibility(View.VISIBLE);
							}
						}
					} else {
						int end = item % 10; 
						if (end == 0) {
							this.findViewById(pageIndexArray[0]).setVisibility(View.VISIBLE);
						} else if (end < 9) {
							this.findViewById(pageIndexArray[0]).setVisibility(View.GONE);
						}
						
						for (int index = 1; index < 10; index++) {
							if (index > end) {
								this.findViewById(pageIndexArray[index]).setVisibility(View.GONE);
							} else {
								this.findViewById(pageIndexArray[index]).setVisibility(View.VISIBLE);
							}
						}
						if (end < 9) {
							this.findViewById(pageIndexArray[9]).setVisibility(View.GONE);
						} else {
							this.findViewById(pageIndexArray[9]).setVisibility(View.VISIBLE);
						}
					}
				}
			} 
		}
	}

	/**
	 * The exact count of 10 shows every dot. For other counts, an item below 10 only toggles the
	 * ten dot. onPageSelected runs before adjustCurrentPageIndicator, so the latter's visibility
	 * choices are the ones that remain. Without a pager or adapter, the whole view is hidden.
	 */
	public void adjustPageIndicator(int item) {		
		if(mViewPager != null && mViewPager.getAdapter() != null)  {  
			if (mViewPager.getAdapter().getCount() == 10) {
				this.visibleAllIndicator();
			} 
			else {
				if(item < 10) {
					if (mViewPager.getAdapter().getCount() > 10) {
						this.showTenDot(true);
					} else { 
						this.showTenDot(false);
					}
				}
			}
			this.onPageSelected(item);
			this.adjustCurrentPageIndicator(item);
		} else {
			this.setVisibility(View.GONE);
		}
	}

	public void visibleAllIndicator() {
		for (int i = 0; i < 10; i++) {
			this.findViewById(pageIndexArray[i]).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
	}

	/**
	 * Returning false leaves touches unconsumed, so they pass to the parent views.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
