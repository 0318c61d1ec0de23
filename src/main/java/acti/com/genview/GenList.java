package acti.com.genview;

import acti.android.ActiveMobileClient.libary.R;

import android.content.Context;
import android.view.View;

/**
 * 新增一個列表
 * 
 */
public abstract class GenList extends GenView {
    /**
     * 繼承此function即可設置 in list item 內的物件，設定好後不需再指定
     * selector，只需改變內部物件
     * 
     * @param ctx
     * @param convertView
     * @param object
     * @param position
     * @return the inner view of the list item
     */
    protected abstract View InnerView(Context ctx, View convertView,
            Object object, int position);

    /**
     * List Body
     */
    protected View genBody(Context ctx, View convertView, Object object,
            int position) {
        View v;
        // InnerView must not return null, since its result gets the list selector background. Any
        // background it set is replaced here.
        v = InnerView(ctx, convertView, object, position);

        // Local Paint
        v.setBackgroundDrawable(ctx.getResources().getDrawable(
                R.drawable.listview_bg_selector));

        return v;
    }
}
