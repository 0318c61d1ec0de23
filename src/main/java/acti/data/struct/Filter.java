/*
 * Holds filter flags for one element: an event filter array, a time-track array, and two item maps
 * keyed by item id. The Element constructor sizes the event array by element type with every flag
 * true: four for NetworkDIO or DI/DO, seven for Park or Station, fifteen for Door or Reader. For
 * extended devices it also builds the item maps from the device's items, and initItemFilter(Item)
 * adds later items one at a time.
 */
package acti.data.struct;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Filter for data object.<br>
 * Filter Class<BR>
 *
 */

public class Filter
{
	/**
	 * Sets a one-entry event filter, false; the type argument is not read, and the time-track
	 * array and both item maps stay null.
	 */
	public Filter(Element.StructType structType)
	{
		isEventFilterEnable = new boolean[1];
		isEventFilterEnable[0] = false;
	}
	
	/**
	 * Starts with an empty event array and five true time-track flags, then resizes the event
	 * array by type; unmatched types keep the empty array and null item maps.
	 */
	public Filter(Element element)
	{
		isEventFilterEnable = new boolean[0];
		isTimeTrackFilterEnable = new boolean[]{true, true, true, true, true};
		
		if (element.getStructType() == Element.StructType.ExtendedDevice)
		{
			// The cast depends on the StructType check above, which the ExtendedDevice constructor
			// sets.
			ExtendedDevice extendedDevice = (ExtendedDevice)element;
			if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
			{
				isEventFilterEnable = new boolean[]{true, true, true, true};
				initItemFilter(extendedDevice.getItems());
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
			{
				isEventFilterEnable = new boolean[]{true, true, true, true, true, true, true};
				initItemFilter(extendedDevice.getItems());
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
			{
				isEventFilterEnable = new boolean[]{true, true, true, true, true, true, true, true, true, true, true,
						true, true, true, true};
				initItemFilter(extendedDevice.getItems());
			}
		}
		else if(element.getStructType() == Element.StructType.Item)
		{
			// An Item element gets only its own event array; no item maps are built for it.
			Item item = (Item)element;
			if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
			{
				isEventFilterEnable = new boolean[]{true, true, true, true};
			}
			else if (item.getItemType() == Item.ItemType.Station)
			{
				isEventFilterEnable = new boolean[]{true, true, true, true, true, true, true};
			}
			else if (item.getItemType() == Item.ItemType.Reader)
			{
				isEventFilterEnable = new boolean[]{true, true, true, true, true, true, true, true, true, true, true,
						true, true, true, true};
			}
		}
	}
	
	/**
	 * Replaces both maps, dropping earlier item flags. For example, a Station item with id "7"
	 * yields "7" mapped to true, "7" mapped to seven true flags, and "7_Track" mapped to five true
	 * flags.
	 */
	private void initItemFilter(ArrayList<Item> items)
	{
		isItemFilterEnable = new HashMap<String, Boolean>();
		isItemEventFilterEnable = new HashMap<String, boolean[]>();
		for (int i = 0; i < items.size(); i++)
		{
			Item item = items.get(i);
			isItemFilterEnable.put(item.getId(), true);
			
			// Item types other than DI, DO, Station and Reader keep null here and store null under
			// their id.
			boolean[] eventFilter = null;
			if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
			{
				eventFilter = new boolean[]{true, true, true, true};
			}
			else if (item.getItemType() == Item.ItemType.Station)
			{
				eventFilter = new boolean[]{true, true, true, true, true, true, true};
			}
			else if (item.getItemType() == Item.ItemType.Reader)
			{
				eventFilter = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true,
						true, true, true};
			}
			
			isItemEventFilterEnable.put(item.getId(), eventFilter);
			
			eventFilter = new boolean[]{true, true, true, true, true};
			isItemEventFilterEnable.put(item.getId() + "_Track", eventFilter);
		}
	}
	
	/**
	 * Adds one item without clearing the others, creating either map on first use; a repeated id
	 * resets that item's flags to all true.
	 */
	public void initItemFilter(Item item)
	{
		if (isItemFilterEnable == null)
			isItemFilterEnable = new HashMap<String, Boolean>();
		
		isItemFilterEnable.put(item.getId(), true);
		
		if (isItemEventFilterEnable == null)
			isItemEventFilterEnable = new HashMap<String, boolean[]>();
		boolean[] eventFilter = null;
		if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
		{
			eventFilter = new boolean[]{true, true, true, true};
		}
		else if (item.getItemType() == Item.ItemType.Station)
		{
			eventFilter = new boolean[]{true, true, true, true, true, true, true};
		}
		else if (item.getItemType() == Item.ItemType.Reader)
		{
			eventFilter = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true,
					true, true, true};
		}
		
		isItemEventFilterEnable.put(item.getId(), eventFilter);
		
		// The "_Track" suffix keeps the five time-track flags apart from the event flags in the
		// same map.
		eventFilter = new boolean[]{true, true, true, true, true};
		isItemEventFilterEnable.put(item.getId() + "_Track", eventFilter);
	}
	
	/** event filter of the element **/
	private boolean[] isEventFilterEnable;
	
	/** time track filter of the element **/
	private boolean[] isTimeTrackFilterEnable;
	
	/**
	 * Per-item enabled flag keyed by item id; null until an item filter is built.
	 */
	private HashMap<String, Boolean> isItemFilterEnable;
	
	/**
	 * Package-visible, unlike the other fields; its keys are item ids and item ids ending in
	 * "_Track".
	 */
	HashMap<String, boolean[]> isItemEventFilterEnable;
	
	/**
	 * get isEventFilterEnable
	 * @return isEventFilterEnable
	 */
	public boolean[] getEventFilterEnable()
	{
		// Returns the stored array itself, so changes by a caller alter this filter directly.
		return isEventFilterEnable;
	}
	
	/**
	 * set isEventFilterEnable
	 * @param isEventFilterEnable
	 */
	public void setEventFilterEnable(boolean[] isEventFilterEnable)
	{
		// Stores the reference as given, without copying or checking its length.
		this.isEventFilterEnable = isEventFilterEnable;
	}
	
	public boolean[] getTimeTrackFilterEnable()
	{
		return this.isTimeTrackFilterEnable;
	}
	
	public void setTimeTrackFilterEnable(boolean[] isTimeTrackFilterEnable)
	{
		this.isTimeTrackFilterEnable = isTimeTrackFilterEnable;
	}
	
	public HashMap<String, Boolean> getItemFilterEnable()
	{
		return isItemFilterEnable;
	}
	
	public void setItemFilterEnable(HashMap<String, Boolean> isItemFilterEnable)
	{
		this.isItemFilterEnable = isItemFilterEnable;
	}
	
	public HashMap<String, boolean[]> getItemEventFilterEnable()
	{
		return isItemEventFilterEnable;
	}
	
	public void setItemEventFilterEnable(HashMap<String, boolean[]> isItemEventFilterEnable)
	{
		this.isItemEventFilterEnable = isItemEventFilterEnable;
	}
}
