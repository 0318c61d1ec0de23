/*
 * Insets RecyclerView items by one fixed pixel width chosen by each item's adapter view type,
 * which leaves gaps between grid cells. The color is stored in a fill Paint built in the
 * constructor.
 */
package acti.tool.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item decoration that pads grid items by the divider width, depending on their view type.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int mDividerWidth;
    private Paint mPaint;

    public GridDividerItemDecoration(int pixelWidth, @ColorInt int color) {
        super();
        mDividerWidth = pixelWidth;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call starts outRect at zero insets, so view types other than 1 and 3 get no
        // gap.
        super.getItemOffsets(outRect, view, parent, state);

        // Uses the adapter position to ask the adapter for the item's view type.
        int pos = parent.getChildAdapterPosition(view);

        int itemViewType = parent.getAdapter().getItemViewType(pos);


        // view type 3 is padded left, right and bottom; view type 1 only at the bottom
        switch (itemViewType){
            case 3:
                // With width 4, a type 3 item gets 4 pixels on the left, right and bottom, so two
                // type 3 items side by side are 8 pixels apart.
                outRect.left = mDividerWidth;
                outRect.right = mDividerWidth;
                outRect.bottom = mDividerWidth;
                break;

            case 1:
                outRect.bottom = mDividerWidth;
                break;

            default:
                break;
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

    }
}
