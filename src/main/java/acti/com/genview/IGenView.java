package acti.com.genview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * a list adapter interface
 * 
 * 
 */
public interface IGenView {
    /**
     * basic function used to setup viewing of contents
     * 
     * @param ctx
     *            ：conclude context
     * @param position
     *            ：conclude data list position
     * @param convertView
     *            ：already defined inner View
     * @param parent
     *            ：host adapter
     * @param object
     *            ：contents collection
     * @return setup result
     */
    View setup(Context ctx, int position, View convertView, ViewGroup parent,
            Object object);
}
