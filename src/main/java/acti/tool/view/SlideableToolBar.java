/*
 * Lays out its children as equal square cells along the layout's orientation and lets the user
 * drag or fling the row, settling on a whole cell. Gesture callbacks start motions on one
 * Scroller, and computeScroll reads it each frame, clamps to 0..maxPosition or pins to a snapped
 * fling target, and scrolls the view. The Scroller's current value doubles as the stored offset,
 * and the Scroller object is the lock shared by the layout, touch and frame code. onLayout must
 * run first, since it sets the cell size and the scroll range.
 */
package acti.tool.view;

import acti.com.util.JUtil;
import acti.tool.listener.OnSlideableToolBarChangedListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SlideableToolBar extends LinearLayout implements GestureDetector.OnGestureListener {

	public static enum Direction {
		Increase, Decrease, None
	}

	/**
	 * Preferred cell size, 60dp in pixels; getContext() works here because field initializers run
	 * after the superclass constructor.
	 */
	private final int DefaultUnit = JUtil.dip2px(getContext(), 60);

	/**
	 * Read once in the constructor, so a later setOrientation does not change the scroll axis.
	 */
	private int orientation;
	/**
	 * Visible-child count at the last layout; a change recomputes the range and resets the offset,
	 * and zero forces that on the next layout.
	 */
	private int canVisibleChildCount;

	private int totalLength;
	private int unit;

	private int maxPosition;
	private int actualLength;

	private Scroller mScroller;
	private OnSlideableToolBarChangedListener statusChangeListener;
	private GestureDetector mGesture = new GestureDetector(getContext(), this);

	private boolean isReDraw;
	/**
	 * Selects the target-pinning branch of computeScroll and suppresses the release snap; cleared
	 * by onDown and when the Scroller finishes.
	 */
	private boolean hasFling;
	private int finalPosition;
	private Direction mDirection;

	public SlideableToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.orientation = getOrientation();
		mScroller = new Scroller(context);
		isReDraw = false;
		unit = 0;
		canVisibleChildCount = 0;
	}

	public void setOnStatusChangeListener(OnSlideableToolBarChangedListener l) {
		statusChangeListener = l;
		canVisibleChildCount = 0;
	}

	@Override
	protected synchronized void onLayout(boolean changed, int l, int t, int r,
			int b) {

		if (getChildCount() > 0) {
			if (orientation == VERTICAL) {
				totalLength = getHeight();
			} else {
				totalLength = getWidth();
			}

			// Example with a 120px default and a 500px bar: count is 4 and 500 % 120 is 20, so
			// unit becomes 125. A bar shorter than the default gives one cell as long as the bar.
			int count = Math.max(1, totalLength / DefaultUnit);

			// stretch the unit so that a whole number of items fills the bar
			if (totalLength % DefaultUnit == 0) {
				unit = DefaultUnit;
			} else {
				unit = totalLength / count;
			}

			// Every child, hidden or not, gets a square cell; params changed during layout need
			// another pass, which the posted requestLayout below supplies when the visible count
			// changes.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).getLayoutParams().width = unit;
				getChildAt(i).getLayoutParams().height = unit;
			}

			actualLength = 0;
			int temp = 0;
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i).getVisibility() == View.VISIBLE) {
					temp++;
					actualLength += unit;
				}
			}

			if (canVisibleChildCount != temp) {

				canVisibleChildCount = temp;

				if (actualLength < totalLength) {
					maxPosition = 0;
				} else {
					maxPosition = actualLength - totalLength;
				}

				synchronized (mScroller) {

					mScroller.forceFinished(true);
					mScroller.setFinalX(0);
					mScroller.setFinalY(0);
					mScroller.computeScrollOffset();
					scrollTo(0, 0);
				}

				post(new Runnable() {

					@Override
					public void run() {
						requestLayout();
					}
				});

			}
		}

		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		mGesture.onTouchEvent(event);

		// on release without fling, snap to the nearest unit boundary
		if (event.getAction() == MotionEvent.ACTION_UP && !hasFling && unit > 0) {
			synchronized (mScroller) {
				if (orientation == VERTICAL) {

					// Nearest cell: with unit 125 and offset 190, temp is 1 and the remainder 65
					// exceeds 62, so the target is 250; exactly half rounds down. The
					// zero-duration startScroll lets the next computeScroll jump there and clamp
					// it, and unit > 0 above avoids dividing by zero before the first layout.
					int temp = mScroller.getCurrY() / unit;

					int position = mScroller.getCurrY() % unit;

					if (position != 0) {

						if (position > (unit / 2)) {
							temp = temp + 1;
						}

						mScroller.startScroll(0, mScroller.getCurrY(), 0, temp
								* unit - mScroller.getCurrY(), 0);

						if (!isReDraw) {
							invalidate();
						}
					}
				} else {

					int temp = mScroller.getCurrX() / unit;

					int position = mScroller.getCurrX() % unit;

					if (position != 0) {

						if (position > (unit / 2)) {
							temp = temp + 1;
						}

						mScroller.startScroll(mScroller.getCurrX(), 0, temp
								* unit - mScroller.getCurrX(), 0, 0);

						if (!isReDraw) {
							invalidate();
						}
					}
				}
			}
		}

		return true;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		synchronized (mScroller) {

			if (mScroller.computeScrollOffset()) {
				isReDraw = true;
				// The view follows the Scroller only until it passes finalPosition in the recorded
				// direction, then is pinned there; with no direction it is pinned at once.
				if (hasFling) {
					if (orientation == VERTICAL) {
						if (mDirection == Direction.Decrease) {
							if (mScroller.getCurrY() > finalPosition) {
								scrollTo(0, mScroller.getCurrY());
							} else {
								scrollTo(0, finalPosition);
								mScroller.setFinalY(finalPosition);
								mScroller.computeScrollOffset();
							}
						} else if (mDirection == Direction.Increase) {
							if (mScroller.getCurrY() < finalPosition) {
								scrollTo(0, mScroller.getCurrY());
							} else {
								scrollTo(0, finalPosition);
								mScroller.setFinalY(finalPosition);
								mScroller.computeScrollOffset();
							}
						} else {
							scrollTo(0, finalPosition);
							mScroller.setFinalY(finalPosition);
							mScroller.computeScrollOffset();
						}
					} else {
						if (mDirection == Direction.Decrease) {
							if (mScroller.getCurrX() > finalPosition) {
								scrollTo(mScroller.getCurrX(), 0);
							} else {
								scrollTo(finalPosition, 0);
								mScroller.setFinalX(finalPosition);
								mScroller.computeScrollOffset();
							}
						} else if (mDirection == Direction.Increase) {
							if (mScroller.getCurrX() < finalPosition) {
								scrollTo(mScroller.getCurrX(), 0);
							} else {
								scrollTo(finalPosition, 0);
								mScroller.setFinalX(finalPosition);
								mScroller.computeScrollOffset();
							}
						} else {
							scrollTo(finalPosition, 0);
							mScroller.setFinalX(finalPosition);
							mScroller.computeScrollOffset();
						}
					}
				} else {
					// Drags and release snaps are clamped to 0..maxPosition, and the Scroller's
					// end is moved to the clamp so the next drag starts from the edge.
					if (orientation == VERTICAL) {
						if (mScroller.getCurrY() <= 0) {
							scrollTo(0, 0);
							mScroller.setFinalY(0);
							mScroller.computeScrollOffset();
						} else if (mScroller.getCurrY() >= maxPosition) {
							scrollTo(0, maxPosition);
							mScroller.setFinalY(maxPosition);
							mScroller.computeScrollOffset();
						} else {
							scrollTo(0, mScroller.getCurrY());
						}
					} else {
						if (mScroller.getCurrX() <= 0) {
							scrollTo(0, 0);
							mScroller.setFinalX(0);
							mScroller.computeScrollOffset();
						} else if (mScroller.getCurrX() >= maxPosition) {
							scrollTo(maxPosition, 0);
							mScroller.setFinalX(maxPosition);
							mScroller.computeScrollOffset();
						} else {
							scrollTo(mScroller.getCurrX(), 0);
						}
					}
				}

				postInvalidate();
			} else {
				// The Scroller may stop short of the snapped target, so a fling is pinned to
				// finalPosition before the flags reset.
				if (hasFling) {
					if (orientation == VERTICAL) {
						scrollTo(0, finalPosition);
						mScroller.setFinalY(finalPosition);
						mScroller.computeScrollOffset();
					} else {
						scrollTo(finalPosition, 0);
						mScroller.setFinalX(finalPosition);
						mScroller.computeScrollOffset();
					}
				}
				isReDraw = false;
				hasFling = false;
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		hasFling = false;
		synchronized (mScroller) {
			mScroller.forceFinished(true);
		}
		// Children get the down event so they can react to a tap; move events are never forwarded
		// to them.
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		hasFling = true;

		synchronized (mScroller) {

			int temp = 0;

			if (orientation == VERTICAL) {

				temp = mScroller.getCurrY();
				// Velocity is halved and negated so the content follows the finger; bounds are
				// unlimited because adjustFinalPosition clamps and snaps the end point.
				mScroller.fling(0, mScroller.getCurrY(), 0,
						(int) -(velocityY / 2), 0, 0, Integer.MIN_VALUE,
						Integer.MAX_VALUE);
				adjustFinalPosition(mScroller.getFinalY(), temp);

			} else {

				temp = mScroller.getCurrX();
				mScroller.fling(mScroller.getCurrX(), 0,
						(int) -(velocityX / 2), 0, Integer.MIN_VALUE,
						Integer.MAX_VALUE, 0, 0);
				adjustFinalPosition(mScroller.getFinalX(), temp);
			}

			if (!isReDraw) {
				invalidate();
				if (statusChangeListener != null) {
					if (temp != finalPosition) {
						statusChangeListener.onStartScroll();
					}
				}
			}

			return true;
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		synchronized (mScroller) {
			int temp = 0;
			int direction = 0;

			if (orientation == VERTICAL) {
				// A zero-duration startScroll shifts the offset by the drag distance at once;
				// computeScroll then clamps it.
				temp = mScroller.getCurrY();
				direction = (int) distanceY;
				mScroller.startScroll(0, mScroller.getCurrY(), 0,
						(int) distanceY, 0);

			} else {
				temp = mScroller.getCurrX();
				direction = (int) distanceX;
				mScroller.startScroll(mScroller.getCurrX(), 0,
						(int) distanceX, 0, 0);
			}

			if (!isReDraw) {
				invalidate();

				// notify only when not pushing past either end
				if (statusChangeListener != null) {
					if (temp != 0 || direction >= 0) {
						if (temp != maxPosition || direction <= 0) {
							statusChangeListener.onStartScroll();
						}
					}
				}
			}

			return true;
		}
	}

	/**
	 * Content that fits the bar targets 0; otherwise the end point is clamped to 0..maxPosition
	 * and rounded to the nearest cell, half rounding up: with unit 125, 310 has remainder 60,
	 * below 62, and gives 250. The direction from currentPosition tells computeScroll when to pin.
	 */
	private void adjustFinalPosition(int finalPosition, int currentPosition) {

		if (actualLength <= totalLength) {
			this.finalPosition = 0;
		} else {
			if (finalPosition <= 0) {
				this.finalPosition = 0;
			} else if (finalPosition >= maxPosition) {
				this.finalPosition = maxPosition;
			} else {
				int temp = finalPosition / unit;
				int m = finalPosition % unit;

				if (m >= (unit / 2)) {
					temp = temp + 1;
				}

				this.finalPosition = temp * unit;
			}
		}

		if (this.finalPosition < currentPosition) {
			mDirection = Direction.Decrease;
		} else if (this.finalPosition > currentPosition) {
			mDirection = Direction.Increase;
		} else {
			mDirection = Direction.None;
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Forwards a tap's up event to the children, completing the down sent in onDown.
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public void onShowPress(MotionEvent event) {

	}
}
