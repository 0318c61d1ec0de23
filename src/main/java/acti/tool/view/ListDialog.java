/*
 * Shows a list of items in a PopupWindow placed relative to an anchor view, remembers which row is
 * selected and reports taps to the caller. The constructor inflates the layout and builds the
 * popup, with a width that depends on screen width and orientation. setId chooses the row style
 * and the id passed back on clicks. setList fills a GeneralAdapter whose rows are built by
 * ListPresentText. show then places the popup using an estimated height. Row clicks update
 * lastPosition and lastCheckButton, which binding and reset also use, and then forward to the
 * caller's OnItemClickListener.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.genview.GenView;
import acti.com.genview.GeneralAdapter;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.ToolbarPanel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * for list the list in alert.
 */
public class ListDialog {
    private Context act;
    private ViewGroup parent;
    private ListView list;
    private PopupWindow dialog;

    private AdapterView.OnItemClickListener listener;
    private PopupWindow.OnDismissListener cancelListener;

    private TextView lastCheckButton;
    private int lastPosition;

    /**
     * Passed as the id argument of every onItemClick, so one listener can tell several of these
     * dialogs apart.
     */
    private int id_2;

    private GeneralAdapter listAdapter;

    private boolean isClick;
    private int width = 0;
    /**
     * Height taken from the inflated layout before setList can change it, so lists of four or more
     * rows can go back to it.
     */
    private int listHeight;

    /**
     * Read only when a row view is first inflated, so setId must come before rows are bound for
     * the style to apply; recycled rows keep the style they were built with.
     */
    private boolean hasSelectStatus;

    /**
     * initial.
     *
     * @param act
     *            the activity.
     * @param listener
     *            the listener for the click for item.
     * @param cancelListener
     *            the listener for the cancel button.
     */
    public ListDialog(Context act, AdapterView.OnItemClickListener listener,
                      PopupWindow.OnDismissListener cancelListener) {
        this.act = act;
        this.listener = listener;
        this.cancelListener = cancelListener;
        this.lastPosition = -1;
        this.lastCheckButton = null;

        initView();
        initDialog();
    }

    /**
     * initial the view of the dialog.
     */
    private void initView() {
        parent = (ViewGroup) LayoutInflater.from(act).inflate(
                R.layout.list_view_for_alert, null);
        list = (ListView) parent.findViewById(R.id.list);
        listHeight = list.getLayoutParams().height;
        parent.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button both dismisses and notifies cancelListener; dismiss() in this
                // class only closes the popup.
                dialog.dismiss();
                if (cancelListener != null)
                    cancelListener.onDismiss();
            }
        });
    }

    /**
     * initial the dialog.
     */
    private void initDialog() {
        if (dialog == null) {
            // Devices up to 650dp wide get a full-width popup in portrait or one 60dp narrower in
            // landscape; wider devices get a fixed 600dp. Any other orientation value leaves width
            // at 0.
            if (UIAdjuster.getDeviceWidth(act) <= JUtil.dip2px(act, 650)) {

                switch (act.getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        width = (int) UIAdjuster.getDeviceWidth(act);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        width = (int) (UIAdjuster.getDeviceWidth(act) - JUtil
                                .dip2px(act, 60));
                        break;
                }
            } else {
                width = JUtil.dip2px(act, 600);
            }

            dialog = new PopupWindow(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
            dialog.setContentView(parent);
            dialog.setTouchable(true);
            // Not focusable, so key events stay with the window beneath the popup.
            dialog.setFocusable(false);

        }
    }

    /**
     * set the content for the list view.
     *
     * @param list
     *            the list contain the information.
     */
    public void setList(Object list) {
        // Exceptions are printed and swallowed; listAdapter may already point at the new adapter
        // even if it never reaches the list.
        try {
            listAdapter = new GeneralAdapter(act, new ListPresentText());
            listAdapter.setData(list);

            // Fewer than four rows wrap their content; four or more are capped at the height from
            // the layout.
            if (listAdapter.getCount() < 4) {
                this.list.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                this.list.getLayoutParams().height = listHeight;
            }

            this.list.setAdapter(listAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set id for differentiate each alert.
     *
     * @param id
     *            the id to compare which alert be called.
     */
    public void setId(int id) {
        this.id_2 = id;

        if (id_2 == ToolbarPanel.PanelId.PresetPoint.ordinal()
                || id_2 == ToolbarPanel.PanelId.MapPreset.ordinal()) {
            hasSelectStatus = false;
        } else {
            hasSelectStatus = true;
        }
    }

    /**
     * set last select channel position.
     *
     * @param position
     *            last select position.
     */
    public void setLastPosition(int position) {
        this.lastPosition = position;
    }

    /**
     * check the dialog is show.
     *
     * @return the dialog has show(true) or not(false).
     */
    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        } else
            return false;
    }

    /**
     * show the dialog on the screen.
     */
    public void show(View view) {
        // Needs setList to have run first, because listAdapter is read here without a null check.
        if (dialog != null) {
            // This local holds the display width; this.width below is the popup width chosen in
            // initDialog.
            int width = ((WindowManager) (act
                    .getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay()
                    .getWidth();
            isClick = false;

            int location[] = new int[2];
            view.getLocationOnScreen(location);

            Rect anchorRect = new Rect(location[0], location[1], location[0]
                    + view.getWidth(), location[1] + view.getHeight());
            int height;

            // Estimated popup height used for placement: 206dp for four or more rows, otherwise
            // 44dp per row plus 30dp, so two rows give 118dp.
            if (listAdapter.getCount() >= 4) {
                height = JUtil.dip2px(act, 206);
            } else {
                height = (JUtil.dip2px(act, listAdapter.getCount() * 44 + 30));
            }

            // In portrait the popup's top sits the estimated height above the anchor's top; in
            // landscape it sits the estimated height above the anchor's bottom.
            if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int right = (anchorRect.right - this.width) / 2;
                dialog.showAtLocation(view, Gravity.NO_GRAVITY, right, anchorRect.top
                        - height);
            } else {
                int left = (anchorRect.left - this.width - Math.abs(anchorRect.right
                        - width)) / 2;
                dialog.showAtLocation(view, Gravity.NO_GRAVITY, left, anchorRect.bottom
                        - height);
            }
        }
    }

    /**
     * dismiss the dialog.
     */
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * reset the all setting of the dialog.
     */
    public void reset() {
        // lastPosition is cleared only while a selected row view is held; a position set by
        // setLastPosition whose row was never bound stays in place.
        if (lastCheckButton != null) {
            lastCheckButton.setSelected(false);
            lastCheckButton = null;
            lastPosition = -1;
        }
    }

    /**
     * Captures the row position at bind time so the click handler receives it along with the view.
     */
    private abstract class OnEachClickListener implements View.OnClickListener {
        private int position;

        public OnEachClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onEachItemClick(v, position);
        }

        public abstract void onEachItemClick(View v, int position);
    }

    // holder of the item views of the list view.
    private class ViewHolder {
        public TextView text;
    }

    // item obj of the list view.
    private class ListPresentText extends GenView {
        @Override
        protected View genBody(Context context, View view, Object data,
                               int pos) {
            ViewHolder holder;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(context).inflate(
                        R.layout.general_text_for_check, null);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.text);
                if (hasSelectStatus) {
                    holder.text
                            .setBackgroundResource(R.drawable.present_point_item_selector);
                    holder.text
                            .setTextColor(context
                                    .getResources()
                                    .getColorStateList(
                                            R.drawable.dialog_inner_text_bg_selector));
                } else {
                    holder.text
                            .setBackgroundResource(R.drawable.present_point_item_pressed_selector);
                    holder.text
                            .setTextColor(context
                                    .getResources()
                                    .getColorStateList(
                                            R.drawable.dialog_inner_text_pressed_bg_selector));
                }
                view.setTag(holder);
            }

            // Rebinding points lastCheckButton at whichever recycled view now shows the selected
            // position, so a later click deselects the live view.
            if (lastPosition == pos) {
                holder.text.setSelected(true);
                lastCheckButton = holder.text;
            } else {
                holder.text.setSelected(false);
            }

            holder.text.setText("" + data.toString());
            JUtil.setTextEllipsizeToEndForListView(holder.text);

            holder.text.setOnClickListener(new OnEachClickListener(pos) {
                @Override
                public void onEachItemClick(View v, int position) {
                    // Clears the old selection only when a different row is tapped;
                    // notifyDataSetChanged rebinds the rows so views recycled from the old
                    // position also lose their selected state.
                    if (lastCheckButton != null && lastPosition != position) {
                        lastCheckButton.setSelected(false);
                        listAdapter.notifyDataSetChanged();
                    }
                    TextView text = (TextView) v;
                    text.setSelected(true);
                    lastCheckButton = text;
                    lastPosition = position;

                    // Reports the ListView, the tapped row, its position and the dialog id from
                    // setId in place of a row id.
                    listener.onItemClick(list, v, position, id_2);
                    isClick = true;
                }
            });
            return view;
        }

    }
}
