/*
 * Shows a list menu as its own window through WindowManager, together with a transparent
 * full-width window behind it that closes the menu on any touch. The menu's width is two-thirds of
 * the screen's shorter side. show adds both windows once, guarded by mIsShowing; on Android O and
 * later it needs overlay permission and otherwise opens the settings screen instead. Tapping an
 * enabled row closes the menu and then passes that row's itemId to the listener.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.GlobalItem;
import acti.tool.listener.GlobalMenuListListener;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class GlobalMenuList extends ListView implements View.OnClickListener, View.OnTouchListener{

    private Context mContext;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    /**
     * Stored only on the first show, together with the window params.
     */
    private View mAnchor;
    private MyAdapter mMyAdapter;
    /**
     * Keeps both windows added and removed together, and only once per show and dismiss.
     */
    private boolean mIsShowing;
    private GlobalMenuListListener mListener;
    private ArrayList<GlobalItem> mData;
    private WindowManager.LayoutParams mOutsideParams;
    private View mOutsideView;
    /**
     * For example, a 1080x1920 display gives 1080 * 2 / 3 = 720.
     */
    private int mLimit;

    /**
     * getItem and getItemId return placeholders; each row's position is kept in a view tag
     * instead.
     */
    private class MyAdapter extends BaseAdapter{

        public MyAdapter(){

        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder{
            public ImageView icon;
            public TextView itemName;
            public LinearLayout itemFrame;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            MyAdapter.ViewHolder holder;

            // Reused rows keep their ViewHolder, so findViewById runs only for new rows.
            if (view == null){
                view = LayoutInflater.from(mContext).inflate(R.layout.global_menu_item, null);
                holder = new MyAdapter.ViewHolder();
                holder.icon = (ImageView)view.findViewById(R.id.icon);
                holder.itemName = (TextView)view.findViewById(R.id.item_name);

                view.setTag(holder);
            }
            else{
                holder = (MyAdapter.ViewHolder)view.getTag();
            }

            holder.icon.setImageResource(mData.get(position).icon);
            holder.itemName.setText(mData.get(position).itemName);
            // Set on every call, since a reused row may now stand for a different position.
            view.setTag(R.id.item_frame, position);
            view.setOnClickListener(GlobalMenuList.this);

            if (mData.get(position).isEnable){
                holder.itemName.setTextColor(Color.parseColor("#FFFFFF"));
            }
            else{
                holder.itemName.setTextColor(Color.parseColor("#9D9D9D"));
            }

            // A disabled view does not perform clicks, so greyed items do nothing when tapped.
            view.setEnabled(mData.get(position).isEnable);

            return view;
        }
    }

    public GlobalMenuList(Context c){
        super(c);

        this.mContext = c;
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        int width = mWindowManager.getDefaultDisplay().getWidth();
        int height = mWindowManager.getDefaultDisplay().getHeight();

        mOutsideView = new View(mContext);
        mOutsideView.setBackgroundColor(Color.TRANSPARENT);
        mOutsideView.setOnTouchListener(this);

        if (width > height){
            mLimit = height * 2 / 3;
        }
        else{
            mLimit = width * 2 / 3;
        }

        this.setLayoutParams(new ViewGroup.LayoutParams(mLimit, ViewGroup.LayoutParams.WRAP_CONTENT));

        mIsShowing = false;

        this.setDivider(null);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The list is kept by reference, and a new adapter is set on every call.
     */
    public void setData(ArrayList<GlobalItem> data){
        this.mData = data;

        mMyAdapter = new MyAdapter();
        this.setAdapter(mMyAdapter);
    }

    public void show(View anchor, boolean tablet){
        // Built only on the first show, so later calls keep the first anchor's size and the
        // orientation or tablet choice made then.
        if (mWindowParams == null){
            mAnchor = anchor;
            mWindowParams = new WindowManager.LayoutParams();
            mWindowParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            mWindowParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            mWindowParams.format = PixelFormat.TRANSPARENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // NOT_FOCUSABLE leaves key input with the app's own window.
            mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;

            mWindowParams.width = mLimit;

            // Portrait or tablet places the menu below the anchor, using its height as y.
            // Landscape shifts it in from the right edge by the anchor's width, using x with RIGHT
            // gravity.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || tablet){
                mWindowParams.gravity = Gravity.TOP | Gravity.RIGHT;
                mWindowParams.y = anchor.getHeight();
            }
            else{
                mWindowParams.gravity = Gravity.TOP | Gravity.RIGHT;
                mWindowParams.x = anchor.getWidth();
            }
        }

        if (mOutsideParams == null){
            int width = mWindowManager.getDefaultDisplay().getWidth();
            int height = mWindowManager.getDefaultDisplay().getHeight();

            mOutsideParams = new WindowManager.LayoutParams();
            mOutsideParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            mOutsideParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mOutsideParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mOutsideParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mOutsideParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            mOutsideParams.format = PixelFormat.TRANSPARENT;
            mOutsideParams.gravity = Gravity.TOP;
        }

        // Without overlay permission, the settings screen for this package is opened and nothing
        // is shown; show must be called again once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Settings.canDrawOverlays(mContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
            } else {
                if (!mIsShowing) {
                    mIsShowing = true;
                    // The outside view is added first so that the menu sits above it and gets its
                    // own touches.
                    mWindowManager.addView(mOutsideView, mOutsideParams);
                    mWindowManager.addView(this, mWindowParams);
                }
            }
        } else {
            if (!mIsShowing) {
                mIsShowing = true;
                mWindowManager.addView(mOutsideView, mOutsideParams);
                mWindowManager.addView(this, mWindowParams);
            }
        }
    }

    public void dismiss(){
        if (mIsShowing){
            mIsShowing = false;

            // The flag is cleared before removal, so a repeat dismiss does nothing.
            mWindowManager.removeViewImmediate(this);
            mWindowManager.removeViewImmediate(mOutsideView);
        }
    }

    public boolean isShow(){
        return mIsShowing;
    }

    public void setGlobalMenuListListener(GlobalMenuListListener listener){
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer)v.getTag(R.id.item_frame);

        // The menu closes before the callback runs. A listener must have been set first, because
        // mListener is called without a null check.
        dismiss();
        mListener.onItemClick(mData.get(position).itemId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the outside view closes the menu and is consumed.
        dismiss();

        return true;
    }
}
