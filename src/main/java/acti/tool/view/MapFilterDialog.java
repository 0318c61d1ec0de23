/*
 * Wraps MapFilterFragmentDialog so callers can show it, dismiss it and pass in filter flags
 * without managing fragments. The filter listener and page are handed to the fragment at
 * construction.
 */
package acti.tool.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

public class MapFilterDialog {
    private Context context;
    private FragmentManager fragmentManager;
    private FragmentTransaction ft;
    private MapFilterFragmentDialog filterDialog;

    /**
     * Changes only through show and dismiss in this class.
     */
    public boolean isShow = false;
    private String mapPage;

    public MapFilterDialog(Context context, View.OnClickListener filterListener, String page) {
        this.context = context;
        mapPage = page;
        filterDialog = new MapFilterFragmentDialog();
        filterDialog.setfilterListener(filterListener);
        filterDialog.setPage(page);
    }

    public void show() {
        // The context must be an Activity; the fragment is shown under the tag map_dialog.
        fragmentManager = ((Activity) context).getFragmentManager();
        ft = fragmentManager.beginTransaction();
        filterDialog.show(ft, "map_dialog");
        isShow = true;
    }

    public void dismiss() {
        if (filterDialog != null) {
            filterDialog.dismiss();
            isShow = false;
        }
    }

    public boolean isShow() {
        return isShow;
    }

    public void setData(boolean[] filterEnable) {
        filterDialog.setData(filterEnable);
    }
}
