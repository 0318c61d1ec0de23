package acti.com.genview;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks the item for a position from whichever collection type it is given. The first matching
 * type check decides.
 */
public class GenView implements IGenView {
    /**
     * Size of the data passed to the last setup call
     */
    public int dataSize = 0;

    /**
     * 繼承此function即可設置 listView 內的物件
     * 
     * @param ctx
     *            ：application context
     * @param convertView
     *            ：繼承自 GetView 的 View
     * @param object
     *            ：物件
     * @param position
     *            ：位置
     * @return
     */
    protected View genHeader(Context ctx, View convertView, Object object,
            int position) {
        // By default the passed view is returned unchanged. Subclasses override this to fill in
        // the item.
        return convertView;
    }

    protected View genBody(Context ctx, View convertView, Object object,
            int position) {
        return convertView;
    }

    protected View genFooter() {
        return null;
    }

    /**
     * Integrated the GetView to build the List Item inner view
     * 
     * @param ctx
     *            : application context
     * @param position
     *            : position of List item
     * @param convertView
     *            : had already defined inner View
     * @param parent
     *            : host adapter
     * @param object
     *            : data list
     * @return setup results.
     */

    @Override
    public View setup(Context ctx, int position, View convertView,
            ViewGroup parent, Object object) {
        /**
         * Search in object list
         */

        if (object instanceof Object[]) {
            Object[] list = (Object[]) object;
            // dataSize is overwritten on every setup call, so it reflects only the last collection
            // passed. The position must be below the length, or indexing throws.
            dataSize = list.length;

            return genBody(ctx, convertView, list[position], position);
        }

        if (object instanceof ArrayList) {
            ArrayList<?> list = (ArrayList<?>) object;
            dataSize = list.size();

            return genBody(ctx, convertView, list.get(position), position);
        }

        if (object instanceof List) {
            List<?> list = (List<?>) object;
            dataSize = list.size();

            return genBody(ctx, convertView, list.get(position), position);
        }

        // The position is boxed to an Integer key. A missing key passes null to genBody.
        if (object instanceof HashMap && !(object instanceof LinkedHashMap)) {
            HashMap<Integer, ?> map = (HashMap<Integer, ?>) object;
            dataSize = map.size();

            return genBody(ctx, convertView, map.get(position), position);
        }

        if (object instanceof LinkedHashMap) {
            LinkedHashMap<?, ?> lmap = (LinkedHashMap<?, ?>) object;

            /**
             * Define data grouping mapping
             */
            Set<?> result = lmap.entrySet();
            Iterator<?> iterResult = result.iterator();

            /**
             * initial position search
             */
            int tempPosition = position;
            dataSize = lmap.size();

            /**
             * Search mapping result
             */
            while (iterResult.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterResult.next();

                if (entry.getValue() instanceof List) {
                    if (tempPosition == 0) {
                        /**
                         * return mapping header
                         */
                        return genHeader(ctx, convertView, entry.getKey(),
                                position);
                    }

                    /**
                     * search that subset
                     */
                    if (tempPosition <= ((List<?>) entry.getValue()).size()) {

                        /**
                         * List reference
                         */
                        List<?> list = ((List<?>) entry.getValue());

                        return genBody(ctx, convertView, list.get(tempPosition
                                - 1), position);
                    } else {
                        /**
                         * fit into range
                         */
                        tempPosition -= ((List<?>) entry.getValue()).size() + 1;
                    }
                }
            }

            return null;
        }

        // The cursor itself is handed to genBody, not a row. So it must first be moved to the row
        // the body should read.
        if (object instanceof Cursor) {
            Cursor cursor = (Cursor) object;

            dataSize = cursor.getCount();
            /**
             * Move the cursor
             */
            cursor.moveToPosition(position);

            return genBody(ctx, convertView, object, position);
        }

        // Any other type, including null, returns convertView as is and leaves dataSize untouched.
        return convertView;
    }
}
