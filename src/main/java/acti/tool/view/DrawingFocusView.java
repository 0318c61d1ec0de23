/*
 * Outlines a touched rectangle with a 2-pixel stroke while haveTouch is set; setHaveTouch only
 * stores state, so the caller must invalidate to redraw.
 */
package acti.tool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DrawingFocusView extends View {
	private boolean haveTouch = false;
	private Rect touchArea;
	private Paint paint;

	
	public DrawingFocusView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(0xEED7D7D7);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		
		haveTouch = false;
	}
	public void setHaveTouch(boolean b,Rect touch)
	{
		haveTouch = b;
		touchArea = touch;
	}
	 /**
	  * touchArea must be non-null whenever haveTouch is true.
	  */
	 public void onDraw(Canvas canvas) {
		if(haveTouch)		       	
			canvas.drawRect(touchArea.left, touchArea.top, touchArea.right, touchArea.bottom, paint);
	 }
}
