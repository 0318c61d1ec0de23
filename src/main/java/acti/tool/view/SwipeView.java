/*
 * Shows up to three horizontal pages one at a time and pages between them by swiping. The view is
 * scrolled once to x = 2W, W being its width at first layout, and child 0 is a spacer whose width
 * (0, W or 2W) decides which page falls in that window; paging changes the spacer's width, not the
 * scroll offset. Drags reach adjustBuffer through onScroll, and on release a Scroller started from
 * 0 feeds its per-frame deltas to the same method. The add and remove methods keep at most three
 * pages and report through pageChangedCallBack.
 */
package acti.tool.view;

import acti.tool.listener.OnPageChangedListener;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SwipeView extends LinearLayout implements GestureDetector.OnGestureListener {

	/**
	 * Page in the window: Left when the spacer is 2W wide, Middle at W, Right at 0.
	 */
	public static enum Position {
		Left, Middle, Right
	}

	private OnPageChangedListener onPageChangedListener;

	private int childId;

	private GestureDetector mGesture;
	private View buffer;
	private Scroller mScroller;
	private boolean hasFling;
	private boolean isScrollerFinish = true;

	/**
	 * W, set once at first layout and not updated on later size changes.
	 */
	private int Panel_Width;
	/**
	 * Spacer width at the last down on a page boundary; the release logic measures the drag from
	 * it.
	 */
	private int startBufferLength;
	private int PageChangeThreshold;

	/**
	 * Milliseconds for a settle across a full page; shorter moves get a proportional share.
	 */
	private int duration;

	private Position position;

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mScroller = new Scroller(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		PageChangeThreshold = (int) (context.getResources().getDisplayMetrics().density * 50);
		duration = 300;
		mGesture = new GestureDetector(getContext(), this);

		setBackgroundColor(Color.BLACK);

		childId = 1;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// the first child is a spacer whose width decides which page is shown
		if (getChildCount() == 0) {
			// With spacer width B, page k after it starts at B + (k-1)W, so the page starting at
			// 2W is the one shown.
			Panel_Width = getWidth();

			buffer = new View(getContext());
			buffer.setLayoutParams(new LinearLayout.LayoutParams(Panel_Width, 1));
			addView(buffer);
			scrollTo(Panel_Width * 2, 0);
		}

		super.onLayout(changed, l, t, r, b);
	}

	public void setOnPageChangedListener(OnPageChangedListener l) {
		onPageChangedListener = l;
	}

	/**
	 * Needs the first layout to have run, as the spacer and W are set there. With a left view the
	 * spacer is W, so the left view sits just outside the window and the next page at 2W; without
	 * one it is 2W.
	 */
	public void initView(View leftLocation, View middleLocation,
			View rightLocation) {
		synchronized (SwipeView.this) {

			LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
					.getLayoutParams();

			if (leftLocation != null) {
				bufferLayout.width = Panel_Width;
				leftLocation.setId(childId);
				this.addView(leftLocation);
				childId++;
			} else {
				bufferLayout.width = Panel_Width * 2;
			}

			if (middleLocation != null) {
				middleLocation.setId(childId);
				this.addView(middleLocation);
				childId++;
			}

			if (rightLocation != null) {
				rightLocation.setId(childId);
				this.addView(rightLocation);
				childId++;
			}

			buffer.setLayoutParams(bufferLayout);

			position = Position.Middle;
			pageChangedCallBack();
		}
	}

	public View getLeftView() {
		synchronized (SwipeView.this) {
			return getChildAt(1);
		}
	}

	public View getRightView() {
		synchronized (SwipeView.this) {
			return getChildAt(getChildCount() - 1);
		}
	}

	public View getCurrentVisibilityView() {
		synchronized (SwipeView.this) {
			LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
					.getLayoutParams();

			// With four children a width of 0 shows child 3 at 2W; with only the spacer, or with
			// two children away from 2W, null is returned.
			if (getChildCount() == 2) {
				if (bufferLayout.width == Panel_Width * 2) {
					return getChildAt(1);
				} else {
					return null;
				}
			} else if (getChildCount() == 3) {
				if (bufferLayout.width == Panel_Width) {
					return getChildAt(2);
				} else {
					return getChildAt(1);
				}
			} else if (getChildCount() == 4) {
				if (bufferLayout.width == 0) {
					return getChildAt(3);
				} else if (bufferLayout.width == Panel_Width) {
					return getChildAt(2);
				} else {
					return getChildAt(1);
				}
			} else {
				return null;
			}
		}
	}

	public void removeAllChildView() {
		synchronized (SwipeView.this) {
			for (int i = getChildCount() - 1; i >= 1; i--) {
				removeViewAt(i);
			}

			LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
					.getLayoutParams();
			bufferLayout.width = Panel_Width;
			buffer.setLayoutParams(bufferLayout);
		}
	}

	public boolean addViewFromLeft(View leftView) {
		synchronized (SwipeView.this) {
			boolean canAdd = false;

			LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
					.getLayoutParams();

			// Where a page is in the window, the spacer is reset so that page stays there after
			// the insert at index 1: three children at Middle (spacer W) become spacer 0, with the
			// new page at 0 and the old ones at W and 2W. Cases that would push the shown page
			// out, such as Right, are refused.
			if (getChildCount() == 1) {
				bufferLayout.width = Panel_Width * 2;
				canAdd = true;
			} else if (getChildCount() == 2) {
				bufferLayout.width = Panel_Width;
				canAdd = true;
			} else if (getChildCount() == 3
					&& (position == Position.Left || position == Position.Middle)) {
				bufferLayout.width = (position == Position.Left) ? Panel_Width : 0;
				canAdd = true;
			} else if (getChildCount() == 4 && position == Position.Left) {
				bufferLayout.width = Panel_Width;
				canAdd = true;
			}

			if (canAdd) {
				buffer.setLayoutParams(bufferLayout);
				leftView.setId(childId);
				addView(leftView, 1);
				childId++;

				if (getChildCount() == 5) {
					removeViewAt(4);
				}

				pageChangedCallBack();
			}

			return canAdd;
		}
	}

	public boolean addViewFromRight(View rightView) {
		synchronized (SwipeView.this) {

			if (getChildCount() == 1 || getChildCount() == 2
					|| (getChildCount() == 3 && (position == Position.Right || position == Position.Middle))
					|| (getChildCount() == 4 && position == Position.Right)) {
				rightView.setId(childId);
				addView(rightView, getChildCount());
				childId++;

				// From four children at Right (spacer 0, third page shown), dropping the first
				// page and setting the spacer to W keeps that page at 2W.
				if (getChildCount() == 5) {
					LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
							.getLayoutParams();
					bufferLayout.width = Panel_Width;
					buffer.setLayoutParams(bufferLayout);
					removeViewAt(1);
				}

				pageChangedCallBack();
				return true;
			}

			return false;
		}
	}

	public void askPageStatus() {
		synchronized (SwipeView.this) {
			pageChangedCallBack();
		}
	}

	/**
	 * With three pages the flags are (true, true) at Middle, (false, true) at Left and (true,
	 * false) at Right; a width between boundaries, as mid-drag, leaves position unchanged and
	 * reports nothing.
	 */
	private void pageChangedCallBack() {
		LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
				.getLayoutParams();

		if (bufferLayout.width == Panel_Width) {
			position = Position.Middle;
			if (onPageChangedListener != null) {
				if (getChildCount() == 3 || getChildCount() == 2) {
					onPageChangedListener.onPageSelected(true, false);
				} else if (getChildCount() == 4) {
					onPageChangedListener.onPageSelected(true, true);
				} else if (getChildCount() == 1) {
					onPageChangedListener.onPageSelected(false, false);
				}
			}
		} else if (bufferLayout.width == Panel_Width * 2) {
			position = Position.Left;
			if (onPageChangedListener != null) {
				if (getChildCount() == 2 || getChildCount() == 1) {
					onPageChangedListener.onPageSelected(false, false);
				} else if (getChildCount() >= 3) {
					onPageChangedListener.onPageSelected(false, true);
				}
			}
		} else if (bufferLayout.width == 0) {
			position = Position.Right;
			if (onPageChangedListener != null) {
				if (getChildCount() == 2) {
					onPageChangedListener.onPageSelected(false, false);
				} else if (getChildCount() >= 3) {
					onPageChangedListener.onPageSelected(true, false);
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		mGesture.onTouchEvent(event);
		synchronized (SwipeView.this) {
			// Only a single-pointer release settles; diff is how far the spacer moved since the
			// down, positive when it shrank.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& event.getPointerCount() == 1) {
				LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
						.getLayoutParams();
				int diff = startBufferLength - bufferLayout.width;
				if (diff != 0) {
					// far enough or flung: move on to the next page, otherwise go back
					if (Math.abs(diff) > PageChangeThreshold || hasFling) {
						// diff2 is what remains to the next boundary in the drag's direction. With
						// W 1000 and a start of W, a drag to 700 gives diff2 700; the animation
						// subtracts that from the spacer, ending at 0 (Right), over 300 * 700 /
						// 1000 = 210ms.
						int diff2 = 0;
						if (bufferLayout.width < Panel_Width * 2
								&& bufferLayout.width > Panel_Width) {
							if (startBufferLength > bufferLayout.width) {
								diff2 = bufferLayout.width - Panel_Width;
							} else {
								diff2 = bufferLayout.width - Panel_Width * 2;
							}
						} else if (bufferLayout.width < Panel_Width
								&& bufferLayout.width > 0) {
							if (startBufferLength > bufferLayout.width) {
								diff2 = bufferLayout.width;
							} else {
								diff2 = bufferLayout.width - Panel_Width;
							}
						}
						isScrollerFinish = false;
						mScroller
								.startScroll(0, 0, diff2, 0, (int) (duration * (Math
										.abs((double) diff2 * 1) / Panel_Width)));
						invalidate();
					} else {
						isScrollerFinish = false;
						mScroller
								.startScroll(0, 0, -diff, 0, (int) (duration * (Math
										.abs((double) diff * 1) / Panel_Width)));
						invalidate();
					}
				}
			}
		}

		super.dispatchTouchEvent(event);
		return true;
	}

	private void adjustBuffer(int diff) {
		LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
				.getLayoutParams();

		// Positive diff, a leftward finger move, shrinks the spacer and brings later pages in.
		// With four children any change applies; with three the spacer may only grow while under
		// 2W or shrink while over W; with two only while it is from W up to 2W.
		if (getChildCount() == 4
				|| (getChildCount() == 3
						&& ((bufferLayout.width < Panel_Width * 2 && diff < 0) || (bufferLayout.width > Panel_Width && diff > 0)) || (getChildCount() == 2
						&& bufferLayout.width >= Panel_Width && bufferLayout.width < Panel_Width * 2))) {
			bufferLayout.width -= diff;
		}

		if (bufferLayout.width < 0) {
			bufferLayout.width = 0;
		} else if (bufferLayout.width > Panel_Width * 2) {
			bufferLayout.width = Panel_Width * 2;
		}

		// never move more than one page away from the starting page
		if ((startBufferLength == Panel_Width * 2 && bufferLayout.width < Panel_Width)
				|| (startBufferLength == 0 && bufferLayout.width > Panel_Width)
				|| (getChildCount() == 2 && startBufferLength == +Panel_Width && bufferLayout.width < Panel_Width)) {
			bufferLayout.width = Panel_Width;
		}

		buffer.setLayoutParams(bufferLayout);
	}

	@Override
	public void computeScroll() {
		synchronized (SwipeView.this) {
			if (!isScrollerFinish) {
				// Only the Scroller's change since the last frame goes to adjustBuffer, so over
				// the animation the spacer receives the Scroller's whole distance.
				int preX = mScroller.getCurrX();
				if (mScroller.computeScrollOffset()) {
					int diff = mScroller.getCurrX() - preX;
					adjustBuffer(diff);
					postInvalidate();
				} else {
					// Putting the end X back to 0 readies the Scroller for the next startScroll
					// from 0, then the settled page is reported.
					mScroller.setFinalX(0);
					mScroller.computeScrollOffset();
					pageChangedCallBack();
					isScrollerFinish = true;
				}
			}
		}
		super.computeScroll();
	}

	@Override
	public boolean onDown(MotionEvent event) {
		synchronized (SwipeView.this) {
			mScroller.forceFinished(true);
			LinearLayout.LayoutParams bufferLayout = (LayoutParams) buffer
					.getLayoutParams();
			// Recorded only on a boundary, so a touch that interrupts a settle keeps measuring
			// from the earlier page.
			if (bufferLayout.width % Panel_Width == 0) {
				startBufferLength = bufferLayout.width;
			}
			hasFling = false;
			return false;
		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		synchronized (SwipeView.this) {
			// Only a horizontal fling faster than 3000 pixels per second counts, letting a short
			// drag still change page.
			if (Math.abs(velocityX) > 3000) {
				hasFling = true;
			}
			return false;
		}
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		synchronized (SwipeView.this) {
			// distanceX is the finger's move since the last scroll event, positive when it moves
			// left.
			adjustBuffer(Math.round(distanceX));
			return false;
		}
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	public boolean isScrolling() {
		return (!isScrollerFinish);
	}
}
