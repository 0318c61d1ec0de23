/*
 * Builds a popup that lays out icon buttons in rows and reports clicks and dismissals. Each added
 * ActionItem is inflated into a small or normal item view and appended to the last horizontal row
 * of mainFrame, and a new row opens once that row holds column views. A click reports the item's
 * position and action id, and a non-sticky item also sets mDidAction and dismisses, so onDismiss
 * notifies only when the popup closed without an action. The position-based setters map a flat
 * position to a row and column with the current column value, so that value must match the one in
 * force when the items were added.
 */
package acti.tool.quickaction;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnQuickActionDismissListener;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window that shows action items as icons, laid out in rows.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	/**
	 * Inflated layout used as the popup content; setRootViewId replaces it along with mainFrame
	 * and mRootScrollView.
	 */
	private View mRootView;
	private LayoutInflater mInflater;
	private ScrollView mRootScrollView;
	
	private OnActionItemClickListener mItemClickListener;
	private OnQuickActionDismissListener mDismissListener;
	
	/**
	 * Kept in the order items were added, so an item's index equals the pos its click listener
	 * captured.
	 */
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	
	/**
	 * Reset in show and set by a non-sticky click just before dismissing, which keeps onDismiss
	 * from reporting that close.
	 */
	private boolean mDidAction;
	/**
	 * Pending scroll request from setScroll; only show with small icons reads it.
	 */
	private boolean isSetScroll;
	private int scrollIndex;
	
	/**
	 * Count of items added so far, which is also the position the next item receives; show divides
	 * by it when estimating item offsets.
	 */
	private int mChildPos;
	
	/**
	 * Holds one of the ANIM_ constants; the constructor picks a default from orientation.
	 */
	private int mAnimStyle;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	
	public static final int SMALL_ICON		= 0;
	public static final int NORMAL_ICON		= 1;
	
	private LinearLayout mainFrame;
	
	private int iconStyle;
	private int id;
	
	/**
	 * Items per row, used both when filling rows and when turning a position into a row and
	 * column.
	 */
	private int column;
	
	private Context context;
	
	/**
	 * Constructor.
	 * 
	 * @param context Context
	 * @param iconStyle {@link #SMALL_ICON} or {@link #NORMAL_ICON}
	 */
	public QuickAction(Context context,int iconStyle) {
		super(context);
		
		this.context = context;
		this.iconStyle = iconStyle;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Needs mInflater from the line above; inflating the root also looks up mainFrame and the
		// scroller that the other methods rely on.
		setRootViewId(R.layout.popup_view);
		
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mAnimStyle 	= ANIM_GROW_FROM_RIGHT;
		} else {
			mAnimStyle 	= ANIM_GROW_FROM_CENTER;
		}
		mChildPos 		= 0;
    }
	
	public void setId(int id) {
		this.id = id;
	}
	
	/*
	 * 設定 QuickAction 大小 每列的數量
	 */
	public void setColumn(int c) {
		this.column = c;
	}
	
	public int getId() {
		return this.id;
	}
	
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}
	
	/**
	 * Set root view.
	 * 
	 * @param id Layout resource id
	 */
	public void setRootViewId(int id) {
		// Calling this again replaces mainFrame, so views added before no longer show while
		// actionItems and mChildPos still count them.
		mRootView	 	= (ViewGroup) mInflater.inflate(id, null);
		mainFrame		= (LinearLayout) mRootView.findViewById(R.id.mainFrame);
		mRootScrollView = (ScrollView) mRootView.findViewById(R.id.scroller);
		
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		setContentView(mRootView);
	}
	
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}
	
	/**
	 * Set listener for action item clicked.
	 * 
	 * @param listener Listener
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
    }
	
	/**
	 * Add action item
	 * 
	 * @param action  {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		
		// Added to the list before the view is built, so the list index and the captured pos stay
		// equal.
		actionItems.add(action);
		
		action.getTitle();
		int icon = action.getIcon();
		int bgColor  = action.getBackground();
		View container;
		
		if (iconStyle == NORMAL_ICON) {
			container = mInflater.inflate(R.layout.action_item_normal, null);
		} else {
			container = mInflater.inflate(R.layout.action_item_small, null);
		}
		
		ImageView iv = (ImageView) container.findViewById(R.id.iv_icon);
		
		// A value of -1 means no resource, and the inflated layout's default is kept.
		if (icon != -1) {
			iv.setImageResource(icon);
		
		}
		
		if (bgColor != -1) {
			iv.setBackgroundResource(bgColor);
		}
			
		// Copied into finals so each listener keeps its own position after mChildPos is
		// incremented.
		final int pos 		=  mChildPos;
		final int actionId 	= action.getActionId();
		
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				
				// Stickiness is read from the list when the click happens, so a change made after
				// adding still takes effect.
				if (!getActionItem(pos).isSticky()) {
					mDidAction = true;
					dismiss();
				}
			}
		});
		
		// put the icon view to the tag
		container.setTag(iv);
		
		container.setFocusable(true);
		container.setClickable(true);
		
		
		LinearLayout linearLayout;
		// Example with column 3: the fourth item finds the last row holding 3 views, so it opens a
		// second row at index 0.
		if (mainFrame.getChildCount() == 0) {
			
			linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			mainFrame.addView(linearLayout);
		} else {
			linearLayout = (LinearLayout) mainFrame.getChildAt(mainFrame.getChildCount()-1);
			
			// start a new row when the last one is full
			if (linearLayout.getChildCount() == column) {
				 
				linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				mainFrame.addView(linearLayout);
				
			}
		}
		
		linearLayout.addView(container);
		mChildPos++;
	}
	
	public void removeAllActionItem() {
		// Dismissed first, then the counter is reset so the next added item gets position 0 again.
		dismiss();
		
		mChildPos = 0;
		
		for (int i=0; i<mainFrame.getChildCount(); i++) {
			((LinearLayout) mainFrame.getChildAt(i)).removeAllViews();
		}
		
		mainFrame.removeAllViews();
		actionItems.clear();
	}
	
	/**
	 * Show popup window. Popup is automatically positioned relative to the anchor view.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void show (View anchor) {
		preShow();

		// Cleared on every show so a dismissal is reported unless an item click happens during
		// this showing.
		mDidAction = false;
		
		int[] location 	    = new int[2];
		
		anchor.getLocationOnScreen(location);
		
		Rect anchorRect     = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// The measured size of the full content drives every placement and the scroll estimate
		// below.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootHeight      = mRootView.getMeasuredHeight();
		int rootWidth		= mRootView.getMeasuredWidth();

		WindowManager windowManager	= (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth 	= windowManager.getDefaultDisplay().getWidth();
		int screenHeight 	= windowManager.getDefaultDisplay().getHeight();
		
		int xPos = 0;
		int yPos = 0;
		
		if (iconStyle == NORMAL_ICON) {
			
			
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				// show on default position display
				if ((anchorRect.left + rootWidth) > screenWidth) {
					xPos = anchorRect.left - (rootWidth - anchor.getWidth());

					if (xPos < 0) {
						xPos = 0;
					}
					
				} else {
				
					// A wider anchor centers the popup over it; otherwise the left edges line up.
					if (anchor.getWidth() > rootWidth) {
						xPos = anchorRect.centerX() - (rootWidth/2);
					} else {
						xPos = anchorRect.left;
					}
				}
				
				// Puts the popup's bottom edge at the anchor's top.
				yPos = anchorRect.top - rootHeight;
			
				setAnimationStyle(screenWidth, anchorRect.centerX(), true);
				mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
				
			} else {
				// In landscape the popup sits left of the anchor with bottom edges aligned, and y
				// is clamped to 0 when it would start above the screen, for example bottom 300
				// with rootHeight 500.
				setAnimationStyle(screenWidth, anchorRect.centerX(), false);
				
				if (anchorRect.bottom - rootHeight < 0) {
					mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left - rootWidth, 0);
				} else {
					mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left - rootWidth, anchorRect.bottom - rootHeight);
				}
			}
			
			
		} else {
		
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Caps the window height so the dropdown ends a fixed dip margin above the screen
				// bottom; the margin differs by orientation.
				if (anchorRect.bottom + rootHeight > screenHeight - JUtil.dip2px(mContext, 62)) {
					mWindow.setHeight(screenHeight - anchorRect.bottom - JUtil.dip2px(mContext, 62));
				}
			} else {
				if (anchorRect.bottom + rootHeight > screenHeight - JUtil.dip2px(mContext, 2)) {
					mWindow.setHeight(screenHeight - anchorRect.bottom - JUtil.dip2px(mContext, 2));
				}
			}
				
			// Passes the screen height and the anchor's vertical center, so ANIM_AUTO here chooses
			// by vertical position.
			setAnimationStyle(screenHeight, anchorRect.centerY(), false);
			// The x offset is relative to the anchor's left edge, so the popup's right edge lands
			// 5dp left of the anchor's right edge.
			mWindow.showAsDropDown(anchor, anchor.getWidth() - rootWidth - JUtil.dip2px(mContext, 5), 0);
		
			// Item offsets are estimated as index times rootHeight / mChildPos; with rootHeight
			// 1000 and 10 items, item 4 spans 400 to 500.
			if (isSetScroll) {
				
				// scroll so that the requested item is visible
				if (!(mRootScrollView.getScrollY()+mWindow.getHeight() > (scrollIndex+1) * (rootHeight / mChildPos) && mRootScrollView.getScrollY() < (scrollIndex) * (rootHeight / mChildPos)) ||
					mRootScrollView.getScrollY() > (scrollIndex) * (rootHeight / mChildPos)) {
					
					// Scrolled below the item's top, for example scrollY 450, so scroll back to
					// 400; with a window height of 300 the branch below would scroll to 500 - 300
					// = 200.
					if (mRootScrollView.getScrollY() > (rootHeight / mChildPos * scrollIndex)) {
						
						// Posted so the scroll runs after the newly shown window has been laid
						// out.
						mRootScrollView.post(new Runnable() {
				 			@Override
				 			public void run() {
				 				mRootScrollView.smoothScrollTo(0, scrollIndex * (rootHeight / mChildPos));
				 			}
				 		});

					} else if ((scrollIndex+1) * (rootHeight / mChildPos) > mWindow.getHeight()) {
						mRootScrollView.post(new Runnable() {
				 			@Override
				 			public void run() {
				 				mRootScrollView.smoothScrollTo(0, (scrollIndex+1) * (rootHeight / mChildPos) - mWindow.getHeight());
				 			}
				 		});
					}

					// The request is cleared only when a scroll check ran; otherwise it stays
					// pending for the next show.
					isSetScroll = false;
				}
				
			}
			
			
		}

	}
	
	/**
	 * Set animation style
	 *  
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// Any value other than the ANIM_ constants leaves the window's animation unchanged.
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
			
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
			
		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
			
		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
			
		case ANIM_AUTO:
			// Example with width 1080: up to 270 picks left, 271 to 809 center, and 810 or more
			// right.
			if (requestedX <= screenWidth/4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (requestedX > screenWidth/4 && requestedX < (screenWidth/4)*3) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			
			break;
		}
	}
	
	public void setOnDismissListener(OnQuickActionDismissListener listener) {
		// Passing this resolves to the inherited overload taking PopupWindow.OnDismissListener,
		// which routes dismissals to onDismiss below.
		setOnDismissListener(this);
		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		if (!mDidAction && mDismissListener != null) {
			// Reports the id from setId, letting one listener tell several popups apart.
			mDismissListener.onDismiss(id);
		}
	}
	
	public void setActionItemIcon(int actionPos, int resId) {
		if (actionPos < actionItems.size()) {
			actionItems.get(actionPos).setIcon(resId);
			// Example with column 4: position 6 is row 1, index 2.
			int pos_x = actionPos / column;
			int pos_y = actionPos % column;
			// The tag holds the item's ImageView, set when the item was added.
			ImageView img = (ImageView) (((LinearLayout) (mainFrame.getChildAt(pos_x))).getChildAt(pos_y)).getTag();
			
			if (img != null) {
				img.setImageResource(resId);
			}
		
		}
	}
	
	public void setActionItemIconEnabled(int actionPos, boolean enable) {
		if (actionPos < actionItems.size()) {
			actionItems.get(actionPos).setEnabled(enable);
			int pos_x = actionPos / column;
			int pos_y = actionPos % column;
			ImageView img = (ImageView) (((LinearLayout) (mainFrame.getChildAt(pos_x))).getChildAt(pos_y)).getTag();
			
			if (img != null) img.setEnabled(enable);
			
			// The container is enabled too, so its click handling follows the icon's state.
			View item = (((LinearLayout) (mainFrame.getChildAt(pos_x))).getChildAt(pos_y));
			if (item != null) {
				item.setEnabled(enable);
			}
		}
	}
	
	public void setActionItemIconActive(int actionPos, boolean active) {
		if (actionPos < actionItems.size()) {
			actionItems.get(actionPos).setActivated(active);
			int pos_x = actionPos / column;
			int pos_y = actionPos % column;
			ImageView img = (ImageView) (((LinearLayout) (mainFrame.getChildAt(pos_x))).getChildAt(pos_y)).getTag();
			
			if (img != null) {
				img.setActivated(active);
			}
		
		}
	}
	
	public void fillTrackFull(int resId) {
	 	// Runs only when there is more than one row; with column 4 and one view in the last row it
	 	// adds 3 items.
	 	if (mainFrame.getChildCount() > 1) {
	 		
	 		LinearLayout linearLayout = (LinearLayout) mainFrame.getChildAt(mainFrame.getChildCount()-1);
	 		int no = column - linearLayout.getChildCount();
	 		
	 		// pad the last row with sticky placeholder items
	 		for (int i=0; i<no; i++) {
	 			ActionItem item = new ActionItem(-1, -1, resId);
	 			// Sticky, so clicking a filler still reaches the click listener but does not
	 			// dismiss.
	 			item.setSticky(true);
	 			
	 			addActionItem(item);
	 		}
	 	}
	}
	
	/**
	 * Set track scroll
	 * 
	 * @param index index of the item to scroll to on the next show, first item is zero
	 */
	public void setScroll(int index) {
		// Read by the next show with small icons and cleared there once a scroll check runs.
		isSetScroll = true;
		scrollIndex = index;
	}
}
