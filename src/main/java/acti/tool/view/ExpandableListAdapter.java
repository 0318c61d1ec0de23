/*
 * Builds and displays a two-level checkable list of device groups and their child items.
 * setListGroup turns "type,id[,itemId]" strings into data elements. setListData then groups those
 * elements into the shared groups list that every adapter callback indexes by position. On a CMS
 * server, group titles carry the source id and name, so keys are built differently from other
 * servers. Checkbox clicks change Group and ListChild check state, keep parent and children
 * consistent, report group check changes to the listener, and redraw the list.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Group;
import acti.data.struct.Item;
import acti.data.struct.ListChild;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.tool.listener.OnExpandableListCheckChangeListener;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	public ArrayList<Group> groups;
	private OnExpandableListCheckChangeListener listener;
				
	public ExpandableListAdapter(Context context,OnExpandableListCheckChangeListener listener) {
		this.context = context;
		this.listener=listener;
	}
		
	/**
	 * Each entry is split on commas: the first part names the struct type, the second is the
	 * device or extended-device key, and for Item a third part gives the item id. An entry whose
	 * type matches none of the branches adds a plain new Element. setListData ignores such an
	 * element because it handles only the three known types. Calling this replaces groups
	 * entirely, so earlier check state is lost.
	 */
	public ArrayList<Group> setListGroup(ArrayList<String> idList,ServerType server)
	{		
		ArrayList<Element> items=new ArrayList<Element>();
		groups = new ArrayList<Group>();
		for(int i = 0 ;i < idList.size() ;i++)
		{
			Element element=new Element();
			String []info = idList.get(i).split(",");
			if(info[0].equals(StructType.Device.toString()))
			{
				element=DataManager.getInstance().getDeviceConfig().get(info[1]);
			}
			else if(info[0].equals(StructType.ExtendedDevice.toString()))
			{
				element=DataManager.getInstance().getExtendedDeviceConfig().get(info[1]);
			}
			else if(info[0].equals(StructType.Item.toString())  && info.length > 2)
			{
				// getExtendedDeviceConfig must hold info[1] here, or ext is null and getItem
				// throws.
				ExtendedDevice ext=DataManager.getInstance().getExtendedDeviceConfig().get(info[1]);
				element=ext.getItem(info[2]);				
			}
			items.add(element);		
		}
		setListData(items,server);
		return groups;
	}
	
    /**
     * Builds groups in two passes over the same list. The first pass runs over every element
     * before any group exists, so an item whose parent extended device was also selected is
     * skipped wherever it appears in the list. The HashMaps are used only as key sets, so their
     * values are always null.
     */
    private void setListData(ArrayList<Element> items ,ServerType server)
    {
    	// Keys are space-joined strings. On other servers an extended device with id "3" and name
    	// "Lobby" gives "3 Lobby". On CMS, with source "1" named "NVR" and device id "5", it gives
    	// "1 NVR 5 Lobby".
    	HashMap<String,Integer> extendedDeviceIds=new HashMap<String,Integer>();
    	// Records the item and extended-device keys already placed in a group, so duplicate ids in
    	// the input produce no duplicate rows.
    	HashMap<String,Integer> itemIds=new HashMap<String,Integer>();
    	
    	for(int i=0;i < items.size();i++ )
    	{
    		if(items.get(i).getStructType()==StructType.ExtendedDevice)
    		{
    			ExtendedDevice ext =(ExtendedDevice)items.get(i);
    			if(!extendedDeviceIds.containsKey(ext.getName()))
    			{        				
	    			if(server!=ServerType.CMS)
	    				extendedDeviceIds.put(ext.getId()+" "+ext.getName(), null);
	    			else
	    			{
		    			Source source=DataManager.getInstance().getSource(ext.getSourceId());
		    			extendedDeviceIds.put(source.getId()+" "+source.getName()+" "+ext.getDeviceId()+" "+ext.getName(), null);
	    			}	    			
    			}   			
    		}
    	}
    	// The second pass creates the groups in input order; a group is added at the first element
    	// that needs it.
    	for(int i=0;i < items.size();i++ )
    	{
    		if(items.get(i).getStructType()==StructType.Item)
    		{
    			Item item =(Item) items.get(i);
    			ExtendedDevice ext=item.getParent();    				
    			if(server!=ServerType.CMS 
    					&& !extendedDeviceIds.containsKey(ext.getId()+" "+ext.getName()) 
    					&& !itemIds.containsKey(ext.getId()+" "+ext.getName()+" "+item.getId()+" "+item.getName()))
    			{
    				// Items of the same parent collect in one group; the group is found by
    				// matching the parent's id against Group.getId.
    				boolean bfindInfo=false;
    				for(int j=0;j < groups.size();j++)
    				{
    					if(groups.get(j).getId().equals(ext.getId()))
    					{
    						String id = item.getId();
    						String name = item.getName();
    						ListChild listChild= new ListChild(id, name);
    						groups.get(j).addChildrenItem(listChild);
    						bfindInfo=true;
    						itemIds.put(ext.getId()+" "+ext.getName()+" "+id+" "+item.getName(), null);
    						break;
    					}    						    					
    				}
    				if(!bfindInfo)
    				{
						// No group exists for this parent yet. Create one whose title is "id
						// name", marked as holding individually selected items.
						Group group = new Group(ext.getId(),ext.getId()+" " +ext.getName(),ext.getStructType());
						group.setIsItem(true);
						String id = item.getId();
						String name = item.getName();
    					group.addChildrenItem(new ListChild(id, name));
    					groups.add(group);
    					itemIds.put(ext.getId()+" "+ext.getName()+" "+id+" "+item.getName(), null);
    				}
    			}
    			else if(server==ServerType.CMS)
    			{
	    			Source source=DataManager.getInstance().getSource(ext.getSourceId());   				
					if(!extendedDeviceIds.containsKey(source.getId()+" "+source.getName()+" "+ext.getDeviceId()+" "+ext.getName())
							&& !itemIds.containsKey(ext.getId()+" "+ext.getName()+" "+item.getId()+" "+item.getName()))        				
	    			{
	    				boolean bfindInfo=false;
	    				for(int j=0;j < groups.size();j++)
	    				{
	    					// On CMS the existing group is found by its full title rather than by
	    					// id.
	    					if(groups.get(j).getTitle().equals(source.getId()+" "+source.getName()+" "+ext.getDeviceId()+" "+ext.getName()))
	    					{
								String id = item.getId();
								String name = item.getName();
	    						ListChild listChild= new ListChild(id, name);
	    						groups.get(j).addChildrenItem(listChild);
	    						bfindInfo=true;
	    						itemIds.put(ext.getId()+" "+ext.getName()+" "+id+" "+item.getName(), null);
	    						break;
	    					}    						    					
	    				}
	    				if(!bfindInfo)
	    				{
	    					Group group = new Group(ext.getId(),source.getId()+" "+source.getName()+" "+ext.getDeviceId()+" "+ext.getName(),ext.getStructType());
	    					group.setIsItem(true);
	       					String id = item.getId();
							String name = item.getName();
	       					group.addChildrenItem(new ListChild(id, name));
	        				groups.add(group);
	        				itemIds.put(ext.getId()+" "+ext.getName()+" "+id+" "+item.getName(), null);
	    				}
	    			}
    			}
    		}
    		else if(items.get(i).getStructType()==StructType.ExtendedDevice)
    		{
    			ExtendedDevice ext =(ExtendedDevice)items.get(i);
    			// A selected extended device becomes a group holding all of its items, marked
    			// isItem false. Its key goes into itemIds so a repeat of the same device is
    			// skipped.
    			if(server!=ServerType.CMS && !itemIds.containsKey(ext.getId()+" "+ext.getName()))
    			{
	    			Group group = new Group(ext.getId(),ext.getId()+" " +ext.getName(),ext.getStructType());
	    			for(int j=0; j < ext.getItems().size() ;j++ )
	    			{
						String id = ext.getItems().get(j).getId();
						String name = ext.getItems().get(j).getName();
	    				group.addChildrenItem(new ListChild(id, name));
	    			}
	        		group.setIsItem(false);
	        		groups.add(group);
	        		itemIds.put(ext.getId()+" "+ext.getName(), null);
    			}
    			else if(server==ServerType.CMS)
    			{	   
    				Source source=DataManager.getInstance().getSource(ext.getSourceId());
    				if(!itemIds.containsKey(source.getId()+" "+source.getName()+" "+ext.getDeviceId()+" "+ext.getName()))
    				{
	        			Group group = new Group(ext.getId(),source.getId()+" "+source.getName()+" "+ext.getDeviceId()+" "+ext.getName(),ext.getStructType());            			
	            		for(int j=0; j < ext.getItems().size() ;j++ )
	                	{
	    					String id = ext.getItems().get(j).getId();
	    					String name = ext.getItems().get(j).getName();
	                		group.addChildrenItem(new ListChild(id, name));
	                	}
	                	group.setIsItem(false);
	                	groups.add(group);                          
	                	itemIds.put(source.getId()+" "+source.getName()+" "+ext.getDeviceId()+" "+ext.getName(), null);
    				}
    			}
    		}
    		else if(items.get(i).getStructType()==StructType.Device)
    		{
    			Device device =(Device)items.get(i);
    			// A plain device becomes a group with no children, so getGroupView hides its
    			// expand indicator. Devices are not checked against any key set, so a repeated
    			// device id yields repeated groups.
    			if(server!=ServerType.CMS)
    			{
    				Group group = new Group(device.getId(),device.getId()+" " +device.getName(),device.getStructType());
    				group.setIsItem(false);
    				groups.add(group);
    			}
    			else if(server==ServerType.CMS)
    			{
        			Source source=DataManager.getInstance().getSource(device.getSourceId());
        			Group group = new Group(device.getId(),source.getId()+" "+source.getName()+" "+device.getDeviceId()+" "+device.getName(),device.getStructType());
        			group.setIsItem(false);
            		groups.add(group); 
    			}
    			
    		}      		
    	}
    }
		
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildItem(childPosition);
	}
		
	/**
	 * Ids are just positions, which agrees with hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
		
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildrenCount();
	}
		
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
		
	public int getGroupCount() {
		return groups.size();
	}
		
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
		
	/**
	 * Reuses convertView when the list supplies one and inflates group_layout only on the first
	 * call. Every field is then reset, because a recycled view may still show another group's
	 * state. A new click handler is attached each time, bound to the current position.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		Group group = (Group) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.group_layout, null);
		}
		ImageView imageView= ((ImageView) convertView.findViewById(R.id.indicator));
		// The enabled state of the indicator reflects expansion, so the drawable can use its
		// enabled state to show open or closed.
		imageView.setEnabled(isExpanded);
		imageView.setVisibility(View.VISIBLE);
		convertView.setBackgroundResource(R.drawable.item_middle_bg);
		
		if(group.getChildrenCount()==0)
		{
			imageView.setVisibility(View.GONE);
		}
		else
		{
			imageView.setVisibility(View.VISIBLE);
		}
			
		TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);			
		tv.setText(group.getTitle());
		tv.setTextColor(Color.BLACK);
		CheckBox checkParent =(CheckBox) convertView.findViewById(R.id.chbGroup);
		checkParent.setChecked(group.getChecked());
		checkParent.setOnClickListener(new Group_CheckBox_Click(Integer.valueOf(groupPosition)));	
		// The listener is told on every rebind, not only on clicks.
		listener.OnCheckBoxChangeListener();
		return convertView;
	}
		
	/**
	 * Mirrors getGroupView for one child row. child_layout is expected to reuse the tvGroup and
	 * chbGroup ids.
	 */
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		ListChild listChild = groups.get(groupPosition).getChildItem(childPosition);
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.child_layout, null);
		}		
		convertView.setBackgroundResource(R.drawable.item_middle_bg);	
		TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);
		tv.setText(listChild.getName());
		tv.setTextColor(Color.BLACK);	
		CheckBox checkChild =(CheckBox) convertView.findViewById(R.id.chbGroup);	
		checkChild.setChecked(listChild.getChecked());
		checkChild.setOnClickListener(new Child_CheckBox_Click(Integer.valueOf(groupPosition),Integer.valueOf(childPosition)));
		listener.OnCheckBoxChangeListener();
		return convertView;
	}
		
	public boolean hasStableIds() {
		return false;
	}
		
	/**
	 * Returning false means child rows cannot be selected; the checkbox click handlers do the work
	 * instead.
	 */
	public boolean isChildSelectable(int arg0, int arg1) {
		return false;
	}
	
	/**
	 * Holds the positions at bind time; they stay valid because the groups list does not change
	 * between setListGroup calls.
	 */
	class Child_CheckBox_Click implements OnClickListener
	{			
		private int groupPosition;
		private int childPosition;
		Child_CheckBox_Click(int groupPosition,int childPosition)
		{
			this.groupPosition=groupPosition;
			this.childPosition=childPosition;
		}
		
		@Override
		public void onClick(View v) {
			groups.get(groupPosition).getChildItem(childPosition).toggle();	
			boolean bChecked=groups.get(groupPosition).getChecked();
			boolean bChildAllChecked=true;
			for(int i=0;i< groups.get(groupPosition).getChildrenCount();i++)
			{
				if(!groups.get(groupPosition).getChildItem(i).getChecked()) 
				{
					bChildAllChecked=false;
				}
			}
			groups.get(groupPosition).setChecked(bChildAllChecked);
			if(groups.get(groupPosition).getChecked())
			{
				
				listener.onGroupCheckCounterChangeListener(true);
			}
			else if(!groups.get(groupPosition).getChecked() && bChecked)
			{
				listener.onGroupCheckCounterChangeListener(false);
			}	
			// Redraws the list so the parent checkbox shows the recomputed state.
			notifyDataSetChanged();	
		}	
	}
	
	class Group_CheckBox_Click implements OnClickListener
	{			
		private int groupPosition;
		Group_CheckBox_Click(int groupPosition)
		{
			this.groupPosition=groupPosition;
		}
		
		@Override
		public void onClick(View v) {
			groups.get(groupPosition).toggle();
			if(groups.get(groupPosition).getChecked())
			{
				listener.onGroupCheckCounterChangeListener(true);
			}
			else
			{
				listener.onGroupCheckCounterChangeListener(false);
			}
			int listChildCount=groups.get(groupPosition).getChildrenCount();
			boolean bChecked=groups.get(groupPosition).getChecked();
			for(int i=0;i < listChildCount; i++)
			{
				groups.get(groupPosition).getChildItem(i).setChecked(bChecked);
			}
			notifyDataSetChanged();
		}
	}
	
}
