/*
 * Works out, once the view is laid out, how many rows of a given dip height fit in a view and
 * where the activity's content area is centred, then hands each result to a listener callback.
 * Each method posts a Runnable to the view, so the reading happens after layout, when the view has
 * a real height. The one-argument constructor leaves the Activity null, and then getViewCenter
 * reports nothing.
 */
package acti.com.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;

import org.apache.commons.lang.StringUtils;

public class ListItemCounter {
	private ListItemCounterListener listener;
	private Activity act;
	public ListItemCounter(Activity act, ListItemCounterListener listener){
		this.act = act;
		this.listener = listener;
	}
	public ListItemCounter(ListItemCounterListener listener){
		this.listener = listener;
	}
	
	public void getCountByLayout(final View layout, final int eachRowHeightDip){
		layout.post(new Runnable() {
			@Override
			public void run() {
				layout.measure(0, 0);
				int rowCount;
				// Example: a 500 px view with 50 dip rows at density 2 (100 px per row) gives 5;
				// tablets then drop one row, and one manufacturer and model pair drops a second.
				rowCount=layout.getHeight()/ (int)UIAdjuster.computeDIPtoPixel(act, eachRowHeightDip);
				if(JUtil.isTablet(layout.getContext())){
					rowCount -= 1;
					if (StringUtils.containsIgnoreCase(Build.MANUFACTURER, "asus") && StringUtils.containsIgnoreCase(Build.MODEL, "transformer")){
						rowCount -= 1;
					}
				}
				listener.receiveCount(rowCount);
			}
		});
	}
	
	public void getNormalCountByLayout(final View layout, final int eachRowHeightDip){
		layout.post(new Runnable() {
			@Override
			public void run() {
				layout.measure(0, 0);
				int height = layout.getHeight();

				// Example: 500 px high, 50 dip at density 2 gives 5 rows; since that is at least
				// 2, four 1 dip gaps (8 px) are removed, leaving 492 px and 4 rows.
				int rowCount 		= (height / JUtil.dip2px(act, eachRowHeightDip));
				if(rowCount >= 2){
					rowCount -= 1;
					height = height - (rowCount * JUtil.dip2px(act, 1.0F));
				}
				rowCount 	= (height / JUtil.dip2px(act, eachRowHeightDip));

				listener.receiveCount(rowCount);
			}
		});
	}

	public void getViewCenter(final View view) {
		view.post(new Runnable() {

			@Override
			public void run() {
				if (act != null) {
					Rect rectgle = new Rect();
					Window window = act.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
					final int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
					final int contentViewBottom = window.findViewById(Window.ID_ANDROID_CONTENT).getBottom();
					final int contentViewRight = window.findViewById(Window.ID_ANDROID_CONTENT).getRight();
					final int contentViewLeft = window.findViewById(Window.ID_ANDROID_CONTENT).getLeft();
					final int centerX = (contentViewRight - contentViewLeft) / 2;
					final int centerY = (contentViewBottom - contentViewTop) / 2;
					listener.receiveViewCenter(centerX, centerY);
				}
			}
		});
	}

	
	public abstract static class ListItemCounterListener {
		abstract public void receiveCount(int maxCount);
		public void receiveViewCenter(int x, int y) {}
	}
}
