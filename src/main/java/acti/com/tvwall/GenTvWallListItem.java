/*
 * Renders one TV wall list row. GenList passes InnerView a row view that may be recycled, plus the
 * row's data. A new row layout is inflated only when no view is recycled, and the item's name is
 * then written into the title with end ellipsizing.
 */
package acti.com.tvwall;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.genview.GenList;
import acti.com.util.JUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class GenTvWallListItem extends GenList {
    private class ViewSelectHolder {
        public TextView title;
    }
    int height;

    public void setViewHeight(int height) {
        this.height = height;
    }

    @Override
    protected View InnerView(Context context, View convertView, Object data, int position) {
        ViewSelectHolder holder;
        // A recycled row already carries its holder in its tag, so the title lookup runs once per
        // inflated row.
        if (convertView != null) {
            holder = (ViewSelectHolder)convertView.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.tvwall_list_item, null);
            // The height is applied only at inflation, so calling setViewHeight later affects
            // newly inflated rows only.
            convertView.setMinimumHeight(height);
            holder = new ViewSelectHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        }

        holder.title.setText("" + ((TVWallItemInList)data).name);

        JUtil.setTextEllipsizeToEnd(holder.title);
        return convertView;
    }
}
