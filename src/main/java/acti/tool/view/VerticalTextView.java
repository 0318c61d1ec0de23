/*
 * A TextView drawn rotated 90 degrees counter-clockwise, so its text reads bottom to top.
 * Measurement swaps the width and height specs and the results. onDraw moves the origin to the
 * bottom edge, rotates, and draws the layout. The android:gravity value read at construction picks
 * the horizontal offset.
 */
package acti.tool.view;

import acti.com.util.JUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
	private int mGravity;

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attrs must be non-null; the gravity is read as a raw int from the XML attribute.
		mGravity = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity",Gravity.NO_GRAVITY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure as if unrotated, then swap, so a 100x20 text becomes a 20x100 view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();

		if(mGravity == Gravity.CENTER) {
			// Half of width minus text size minus 5 dp; e.g. width 40 px, text size 20 px and 5 dp
			// at 10 px give an offset of 5.
			float offsetY = getWidth() - getTextSize() - JUtil.dip2px(getContext(), 5.0f);
			canvas.translate(offsetY/2f, getHeight());
		}else if(mGravity == Gravity.CENTER_VERTICAL) {
			setGravity(Gravity.LEFT);
			float offsetY = getWidth() - getTextSize() - JUtil.dip2px(getContext(), 5.0f);
			canvas.translate(offsetY/2f, getHeight());
		}else {
			setGravity(Gravity.LEFT);
			canvas.translate(0, getHeight());
		}
		
		// After moving to the bottom-left, rotating by -90 makes the text's x axis point up.
		canvas.rotate(-90);
		getLayout().draw(canvas);
		canvas.restore();
	}

}
