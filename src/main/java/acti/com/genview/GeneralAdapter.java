package acti.com.genview;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * A list adapter over one data collection whose item views come from an {@link IGenView}.
 * The collection types are those GenView reads: array, List, Map keyed by position, Cursor.
 */
public class GeneralAdapter extends BaseAdapter {

    private Context ctx;
    private IGenView genView;
    private Object mData;

    public GeneralAdapter(Context ctx, IGenView genView) {
        super();
        this.ctx = ctx;
        this.genView = genView;
    }

    /**
     * The collection is kept by reference; call notifyDataSetChanged after changing it.
     */
    public void setData(Object data) {
        mData = data;
    }

    @Override
    public int getCount() {
        if (mData instanceof Object[])
            return ((Object[]) mData).length;
        if (mData instanceof List)
            return ((List<?>) mData).size();
        if (mData instanceof Map)
            return ((Map<?, ?>) mData).size();
        if (mData instanceof Cursor)
            return ((Cursor) mData).getCount();
        // No data or an unsupported type shows an empty list.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mData instanceof Object[])
            return ((Object[]) mData)[position];
        if (mData instanceof List)
            return ((List<?>) mData).get(position);
        if (mData instanceof Map)
            return ((Map<?, ?>) mData).get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return genView.setup(ctx, position, convertView, parent, mData);
    }
}
