/*
 * Keeps a working copy of event, time-track and per-item filter flags for a CustomDialog_new
 * wrapper, and builds one checkbox row per sub-item when the dialog is shown. setSubItems must run
 * before setData, because setData only builds the item maps when subItems is set. The first show
 * calls initView, which is empty here; itemList and itemText must be assigned before
 * updateItemFilter runs, since it uses them directly. A row tap flips its flag in both the local
 * item map and the DataManager singleton, and DataManager's value wins the next time the rows are
 * rebuilt.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Filter;
import acti.data.struct.Item;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FilterDialog_new implements View.OnClickListener{
    
    protected CustomDialog_new filterDialog;
    protected LinearLayout itemList;
    protected TextView itemText;
    protected Context context;
    protected ItemCheckedChangedListener itemCheckedChangedListener;
    protected View.OnClickListener cancelListener;

    /**
     * Makes initView run once per instance, however many times show is called.
     */
    protected boolean isInit;

    /**
     * The index of each Item in this list becomes its row's view id, which the click listener uses
     * to find the Item again.
     */
    protected ArrayList<Item> subItems;
    /**
     * Keyed by id strings; setSubItemTimeFilter reads the entry stored under an item id plus
     * "_Track".
     */
    protected HashMap<String, boolean[]> isItemsEventFilterEnable;
    
    protected boolean[] isEventFilterEnable;
    protected boolean[] isTimeTrackFilterEnable;
    protected HashMap<String, Boolean> isItemsFilterEnable;
    protected boolean isShowItem;

    public FilterDialog_new(Context context, DialogInterface.OnClickListener listener) {
        super();
        this.context = context;
        filterDialog = new CustomDialog_new(context);
        isInit = false;
        isShowItem = false;
    }

    public FilterDialog_new(Context context, View.OnClickListener listener) {
        super();
        this.context = context;
        filterDialog = new CustomDialog_new(context);
        isInit = false;
        isShowItem = false;
    }
    
    /**
     * The dialog is shown first, then initView runs on the first call only, and the item rows are
     * rebuilt on every call.
     */
    public void show(){
        filterDialog.show();
        if(!isInit){
            initView();
            isInit = true;
        }

        updateFilter();
    }
    
    public void dismiss(){
        if(filterDialog != null){
            
            filterDialog.dismiss();
            
        }
    }
    
    public boolean isShow(){
        boolean isShow = false;
        if(filterDialog != null)
            isShow = filterDialog.isShow();
            
        return isShow;
    }

    /**
     * Both arrays are copied, so toggles made in the dialog do not write into the Filter's arrays.
     * The HashMap copies are shallow, so the boolean[] values in the event map are still shared
     * with the Filter. If the Filter has no item map or subItems is null, the earlier maps stay as
     * they were, and they may be null.
     */
    public void setData(Filter filter){
        
        isEventFilterEnable = Arrays.copyOf(filter.getEventFilterEnable(),filter.getEventFilterEnable().length);
        isTimeTrackFilterEnable = Arrays.copyOf(filter.getTimeTrackFilterEnable(),filter.getTimeTrackFilterEnable().length);
        
        this.filterDialog.setTimeTrackFilterEnable(isTimeTrackFilterEnable);
        
        if(filter.getItemFilterEnable() != null && subItems != null){
            if(isShowItem == true){
                isItemsFilterEnable = new HashMap<String, Boolean>(filter.getItemFilterEnable());
            }else{
                isItemsFilterEnable = new HashMap<String, Boolean>();
            }
            
            if(filter.getItemEventFilterEnable() != null){
                isItemsEventFilterEnable = new HashMap<String, boolean[]>(filter.getItemEventFilterEnable());
            }else{
                isItemsEventFilterEnable = new HashMap<String, boolean[]>();
            }
        }
        
    }
    
    /**
     * Swaps in the array stored for this id, for example key "3_Track" for id "3". A missing key
     * sets the field to null, and the new array is not passed on to filterDialog.
     */
    public void setSubItemTimeFilter(String id){
        if(isItemsEventFilterEnable != null && subItems != null){
            isTimeTrackFilterEnable = isItemsEventFilterEnable.get(id + "_Track");
        }
    }
    
    public void setSubItems(ArrayList<Item> subItems, boolean isShowItem){
 
        this.subItems = subItems;
        this.isShowItem = isShowItem;
        
    }

    public CustomFragmentDialog getDialog(){
        return this.filterDialog.getDialog();
    }
    public boolean[] getEventFilter(){
        return this.isEventFilterEnable;
    }
    
    /**
     * Uses the dialog's array when it has one and keeps it in the field, so a later null from the
     * dialog still returns this last array.
     */
    public boolean[] getTimeTrackFilter(){
        
        if(filterDialog.getTimeTrackFilterEnable() != null)
            isTimeTrackFilterEnable = filterDialog.getTimeTrackFilterEnable();
        
        return isTimeTrackFilterEnable;
    }
    
    public HashMap<String, Boolean> getItemsFilter(){
        return isItemsFilterEnable;
    }

    public HashMap<String, boolean[]> getItemsEventFilter(){
        return isItemsEventFilterEnable;
    }
    
    protected void updateFilter(){

        updateItemFilter();
    }
   
    /**
     * removeAllViews comes first so that repeated show calls do not add duplicate rows. Each
     * sub-item id needs an entry in DataManager's map or in isItemsFilterEnable, because a missing
     * key gives null and unboxing it throws.
     */
    public void updateItemFilter(){

        if(isShowItem == true && (subItems != null && subItems.size() > 0)){
            itemList.removeAllViews();
            itemList.setVisibility(View.VISIBLE);
            itemText.setVisibility(View.VISIBLE);
            
            for(int i = 0; i < subItems.size(); i++){
                Item item = subItems.get(i);
                ViewTag tag;
                View subItemView = LayoutInflater.from(context).inflate(R.layout.device_list_item, null);
                tag = new ViewTag();
                tag.text = (TextView) subItemView.findViewById(R.id.text);
                tag.check = (CheckBox) subItemView.findViewById(R.id.ckecker);

                // Every row but the first shows its separator line.
                if(i != 0)
                    subItemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                
                subItemView.setTag(tag);
                tag.text.setText(item.getName());
                JUtil.setTextEllipsizeToEndForListView(tag.text);
                // The checkbox ignores taps, so the row's listener gets the click and sets the
                // checkbox itself.
                tag.check.setClickable(false);
                
                if(DataManager.getInstance().getItemsFilterEnable() != null && DataManager.getInstance().getItemsFilterEnable().containsKey(item.getId())){
                    tag.check.setChecked(DataManager.getInstance().getItemsFilterEnable().get(item.getId()));
                }else{
                    tag.check.setChecked(isItemsFilterEnable.get(item.getId()));
                }

                // subItems must not be reordered between building the rows and a tap, or the id
                // will point at the wrong Item.
                subItemView.setId(i);
                subItemView.setOnClickListener(itemCheckedChangedListener);
                itemList.addView(subItemView);
            }
        }else{
            itemList.setVisibility(View.GONE);
            itemText.setVisibility(View.GONE);
        }
    }
    
    public void update(){
        updateFilter();
    }
 
    protected void initView(){

    }

    public void isLinkedItem(boolean isSelected, String id){
        
    }

    protected class ViewTag{
        public TextView text;
        public CheckBox check;
    }
    
    /**
     * Flips the flag shown on the checkbox, stores it in the dialog map and in DataManager, then
     * mirrors it on the checkbox.
     */
    protected class ItemCheckedChangedListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The position is the row id set in updateItemFilter.
            int position = v.getId();
            ViewTag tag = (ViewTag) v.getTag();
            CheckBox check = tag.check;
            Item item = subItems.get(position);
            
            boolean isCheck = check.isChecked();
            isCheck = !isCheck;
            // An unchecked box gives isCheck true, which is stored under the item's id.
            // isItemsFilterEnable must already have been built by setData.
            getItemsFilter().put(item.getId(), isCheck);

            // Because DataManager's entry wins in updateItemFilter, the new value survives the
            // next rebuild of the rows.
            DataManager.getInstance().setItemFilter(item.getId(), isCheck);
            check.setChecked(isCheck);
        }
    }
    
    @Override
    public void onClick(View v) {
        
    }

}
