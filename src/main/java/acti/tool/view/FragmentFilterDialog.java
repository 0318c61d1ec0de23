/*
 * Builds the content of a filter dialog fragment from its arguments: "layout" gives the layout id,
 * "title" sets the heading and hides some rows, and "hasItem" decides whether the item controls
 * show. initView calls the superclass, inflates the content once, attaches it to contentLayout,
 * sets the title, turns off apply for the bookmark title and wires back and apply.
 * setOnclickListener must be called before initView, because the listener is read when the buttons
 * are wired.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentFilterDialog extends CustomFragmentDialog{
    
    public View.OnClickListener onClickListener;
    public Context context;
    
    @Override
    public void initView(){
        super.initView();

        initContentView(getActivity());
        addContextView();
        
        titleName.setText(getArguments().getString("title"));

        // The "title" argument must not be null, since it is compared with equals.
        if (getArguments().getString("title").equals(getResources().getString(R.string.setBookmark_title))){
            setApply(false);
        }
        initOnClickListener();
    }

    /**
     * Passes the listener as it is now, so a later setOnclickListener call does not rewire the
     * buttons.
     */
    public void initOnClickListener(){
        back.setOnClickListener(onClickListener);
        apply.setOnClickListener(onClickListener);

    }

    /**
     * The image matches the enabled state: the active icon when enabled, the inactive one when
     * not.
     */
    public void setApply(boolean enable){
        if (apply != null){
            apply.setEnabled(enable);
            if (enable){
                apply.setImageResource(R.drawable.done_activity2x);
            }
            else{
                apply.setImageResource(R.drawable.done_unactivity2x);
            }
        }
    }
    
    /**
     * The view is inflated only while contentView is null, so later calls reuse it even when given
     * a different context.
     */
    public void initContentView(Context context){
        if(contentView == null){
            contentView = LayoutInflater.from(context).inflate(getArguments().getInt("layout"), null, false);

            // For the time-track title on the five listed server types, the sound, auto-track and
            // bookmark rows are hidden.
            if(getArguments().getString("title").equals(context.getResources().getString(R.string.filter_time_track)) &&
                    (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam ||
                            DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer ||
                            DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer ||
                            DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR ||
                            DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR)
                    ){
                ((RelativeLayout)contentView.findViewById(R.id.sound_frame)).setVisibility(View.GONE);
                ((RelativeLayout)contentView.findViewById(R.id.auto_track_frame)).setVisibility(View.GONE);
                ((RelativeLayout)contentView.findViewById(R.id.bookmark_frame)).setVisibility(View.GONE);
            }
            
            // "hasItem" defaults to false; both views are null-checked because a layout may not
            // contain them.
            if(!getArguments().getBoolean("hasItem", false)){
                if(((TextView)contentView.findViewById(R.id.item_text)) != null){
                    ((TextView)contentView.findViewById(R.id.item_text)).setVisibility(View.GONE);
                }
                if(((Button)contentView.findViewById(R.id.select_or_clear_sub)) != null){
                    ((Button)contentView.findViewById(R.id.select_or_clear_sub)).setVisibility(View.GONE);
                }
            }
            
            
        }
        
    }
    
    /**
     * Lets callers build the content with their own context before the fragment runs initView.
     */
    public View getV(Context context){
        initContentView(context);
        
        return contentView;
    }
    
    /**
     * A View can have only one parent, so the content is removed from any earlier parent before it
     * is added again.
     */
    public void addContextView(){

        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        contentLayout.addView(contentView, params);
    }
    
    public void setOnclickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }
    
    public View getVcontext(){
        return contentView;
    }
}
