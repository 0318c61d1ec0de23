/*
 * Callbacks for the page adapters: every hook defaults to doing nothing except instantiateItems,
 * which must build the page and return its View as the page key.
 */
package acti.com.genview;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapterListener {

    public void finishUpdate(View container) {
    }

    public void destroyItems(View collection, int position, Object view) {
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public void startUpdate(View container) {
    }

    public abstract Object instantiateItems(View collection, int position);

    public void setPrimaryItems(ViewGroup container, int position, Object object) {
    }
}
