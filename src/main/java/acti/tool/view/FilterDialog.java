/*
 * Manages a filter dialog backed by CustomDialog that holds working copies of event, time-track
 * and per-item filter settings. Call setSubItems, then setData, then show. setData copies the
 * settings, and show builds the view once through initView. updateFilter then redraws the sub-item
 * checkbox rows on every show. Row clicks change the item map in place, and the getters return the
 * edited copies.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.Filter;
import acti.data.struct.Item;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FilterDialog implements OnClickListener{
	protected Context context ;
	protected boolean[] isEventFilterEnable;
	protected boolean[] isTimeTrackFilterEnable;
	protected HashMap<String , Boolean> isItemsFilterEnable;
	protected HashMap<String , boolean[]> isItemsEventFilterEnable;
	
	protected CustomDialog filterDialog;
	
	protected boolean isInit;

	protected ArrayList<Item> subItems;
	
	protected ItemCheckedChangedListener itemCheckedChangedListener;
	
	protected LinearLayout itemList;
	protected TextView itemText;
	protected boolean isShowItem;
	
	protected View.OnClickListener cancelListener;
	
	public FilterDialog(Context context, DialogInterface.OnClickListener listener){
		this.context = context;	
		// The listener argument is not stored by either constructor.
		filterDialog = new CustomDialog(context);
		isInit = false;
		isShowItem = false;
	}
	
	public FilterDialog(Context context, View.OnClickListener listener){
		this.context = context;	
		filterDialog = new CustomDialog(context);
		isInit = false;
		isShowItem = false;
	}
	
	/**
	 * The dialog is shown before initView runs, so initView can look up views inside it.
	 * updateFilter reads itemList and itemText in both of its branches, so these must be assigned
	 * by then.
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
		if(filterDialog != null){
			return filterDialog.isShow();
		}
		return false;
	}
	
	/**
	 * Does nothing here. show calls it exactly once, before the first updateFilter.
	 */
	protected void initView(){}
	
	public void setData(Filter filter){
		// Copies the arrays so edits in the dialog leave the Filter's own arrays untouched until
		// the caller reads them back.
		isEventFilterEnable = Arrays.copyOf(filter.getEventFilterEnable(), filter.getEventFilterEnable().length);
		isTimeTrackFilterEnable = Arrays.copyOf(filter.getTimeTrackFilterEnable(), filter.getTimeTrackFilterEnable().length);
		
		// The item maps are built only when subItems was set earlier; otherwise they keep their
		// previous values, which start as null. When items are hidden, the item map is empty.
		if(filter.getItemFilterEnable() != null && subItems != null){
			if(isShowItem)
				isItemsFilterEnable = new HashMap<String , Boolean>(filter.getItemFilterEnable());
			else
				isItemsFilterEnable = new HashMap<String , Boolean>();
			if(filter.getItemEventFilterEnable() != null)
				isItemsEventFilterEnable = new HashMap<String , boolean[]>(filter.getItemEventFilterEnable());
			else
				isItemsEventFilterEnable = new HashMap<String , boolean[]>();
		}
	}
	
	@Override
	public void onClick(View v) {}
	
	/**
	 * Switches the time-track filter to the array stored under the item id plus "_Track", for
	 * example "7_Track". That array is the map's own array, not a copy, and becomes null if the
	 * key is absent.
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
	
	public void isLinkedItem(boolean isShow, String id){}
	
	/*======================================= GET METHOD =============================*/
	public Dialog getDialog(){
		return filterDialog.getDialog();
	}
	
	public boolean[] getEventFilter(){
		return isEventFilterEnable;
	}
	
	public boolean[] getTimeTrackFilter(){
		return isTimeTrackFilterEnable;
	}
	
	public HashMap<String , Boolean> getItemsFilter(){
		return isItemsFilterEnable;
	}
	
	public HashMap<String , boolean[]> getItemsEventFilter(){
		return isItemsEventFilterEnable;
	}

	/**
	 * The clicked row's view id is its index in subItems, set in updateFilter. The item's id must
	 * already be in the item map, or unboxing the missing value throws.
	 */
	protected class ItemCheckedChangedListener implements OnClickListener{
		public void onClick(View view) {
			int position = view.getId();
			CheckBox checkBox = ((ViewTag)view.getTag()).check;
			
			Item item = subItems.get(position);
			boolean isChecked = 
					!getItemsFilter().get(item.getId());
			getItemsFilter().put(item.getId(), isChecked);
			checkBox.setChecked(isChecked);
		}	
	}
	
	/**
	 * Stored as the row's tag so the click handler can reach the row's checkbox.
	 */
	protected class ViewTag{
		public TextView text;
		public CheckBox check;
	}

	/**
	 * Rebuilds all rows on each call, after removing the old ones, so the list always matches
	 * subItems.
	 */
	protected void updateFilter(){
		if(isShowItem && subItems != null && subItems.size() > 0){
			itemList.removeAllViews(); 
			itemList.setVisibility(View.VISIBLE);
			itemText.setVisibility(View.VISIBLE);
			for(int i = 0; i < subItems.size(); i++){
				Item item = subItems.get(i);
				View itemView = LayoutInflater.from(context).inflate(R.layout.device_list_item, null);
				ViewTag tag = new ViewTag();
				tag.text = (TextView) itemView.findViewById(R.id.text);
				tag.check = (CheckBox) itemView.findViewById(R.id.ckecker);
				
				// Every row except the first shows a divider line above it.
				if(i != 0){
					itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
				}
				
				itemView.setTag(tag);
				tag.text.setText(item.getName());
				JUtil.setTextEllipsizeToEndForListView(tag.text);
				// The checkbox is not clickable, so a tap reaches the row's listener, which
				// updates the map and the box together.
				tag.check.setClickable(false);
				// Unboxing the stored value needs an entry for every sub-item id, or this throws.
				tag.check.setChecked(isItemsFilterEnable.get(item.getId()));
				itemView.setId(i);
				itemView.setOnClickListener(itemCheckedChangedListener);
				itemList.addView(itemView);
			}
		}else{
			itemList.setVisibility(View.GONE);
			itemText.setVisibility(View.GONE);
		}
	}

}
