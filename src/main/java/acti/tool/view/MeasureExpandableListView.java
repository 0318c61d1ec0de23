/*
 * An expandable list whose height measure asks for room for every row, so inside a scrolling
 * parent it grows to show its full content instead of scrolling.
 */
package acti.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

public class MeasureExpandableListView extends ExpandableListView {

	public MeasureExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MeasureExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeasureExpandableListView(Context context) {
		super(context);
	}
	
	// measure with unbounded height so the whole list is laid out
	@Override
	   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	   // MAX_VALUE >> 2 keeps the size within MeasureSpec's 30 size bits, because the top two bits
	   // hold the mode.
	   int expandSpec = View.MeasureSpec.makeMeasureSpec(  
	   Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);  
	     super.onMeasure(widthMeasureSpec, expandSpec);  
	 }
}
