/*
 * Sorts lists of device elements, channel children, events, sites, user-defined items and users in
 * place, mostly by recursive quicksort over inclusive index ranges lo..hi. Each quicksort takes
 * the middle element's key as the pivot and swaps it to hi. It then moves the elements that belong
 * before the pivot to the front with a type-specific swap helper, and recurses on both sides.
 * Numeric keys arrive as strings and are parsed with Integer.valueOf during comparison, so a
 * non-numeric key throws NumberFormatException. Callers pass 0 and size()-1 to sort a whole list.
 */
package acti.tool.sort;

import acti.data.struct.Child;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.SitesListData;
import acti.data.struct.User;
import acti.data.struct.UserDefinedItem;

import java.util.ArrayList;

public class Sort {

	/**
	 * getStatus maps a position to the constant with that ordinal: for example, 2 gives LastToOld.
	 * A position outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public enum SortMode{AtoZ, ZtoA, LastToOld, OldToLast;
		public static SortMode getStatus(int position){
			return values()[position];
		}
	};

	/*************************************
	 * Device
	 ************************************/
	public static void CMSDeviceSort(ArrayList<Element> list, int lo, int hi)
	{
		// Ranges of zero or one element are already sorted, including the hi = lo - 1 ranges that
		// the recursion produces.
		if (hi <= lo)
			return;

		int middleIdx = (lo + hi) / 2;
		Element itemMiddle = list.get(middleIdx);
		String strMiddle;
		// The pivot key is the device id for Device and ExtendedDevice entries and the generic id
		// otherwise. The loop below applies the same rule to each compared element, so mixed lists
		// compare on one numeric scale.
		if(itemMiddle.getStructType() == Element.StructType.Device)
			strMiddle = ((Device)itemMiddle).getDeviceId();
		else if(itemMiddle.getStructType() == Element.StructType.ExtendedDevice)
			strMiddle = ((ExtendedDevice)itemMiddle).getDeviceId();
		else
			strMiddle = itemMiddle.getId();
		int i = lo;

		// The pivot is parked at hi so the scan over lo..hi-1 never moves it, and j marks the end
		// of the block of keys not greater than the pivot.
		ElementSwap(list, middleIdx, hi);

		int j = i;
		for (; i < hi; ++i)
		{
			Element itemi = list.get(i);
			Integer idi;
			if(itemi.getStructType() == Element.StructType.Device)
				idi = Integer.valueOf(((Device)itemi).getDeviceId());
			else if(itemi.getStructType() == Element.StructType.ExtendedDevice)
				idi = Integer.valueOf(((ExtendedDevice)itemi).getDeviceId());
			else
				idi = Integer.valueOf(itemi.getId());

			int valuei = idi.intValue();
			int valueMiddle = Integer.valueOf(strMiddle).intValue();
			// Trace with ids 5,2,8 and lo=0, hi=2: pivot 2 is swapped to the end, giving 5,8,2.
			// Neither 5 nor 8 is <= 2, so j stays 0.
			if (valuei <= valueMiddle)
			{
				ElementSwap(list, i, j);
				j++;
			}
		}

		// Swapping the pivot into slot j places it at its final index; in the trace the list
		// becomes 2,8,5 with j=0. The recursion then sorts lo..j-1 and j+1..hi.
		ElementSwap(list, j, hi);

		CMSDeviceSort(list, lo, j-1);
		j++;
		CMSDeviceSort(list, j, hi);

		return;
	}

	/*************************************
	 * Channel
	 ************************************/
	public static void SourceChildSort(ArrayList<Child> list, int lo, int hi)
	{
		if (hi <= lo)
			return;

		int middleIdx = (lo + hi) / 2;
		// Channels are ordered by the device id of the element each Child wraps, parsed as an
		// integer.
		String strMiddle= list.get(middleIdx).getElement().getDeviceId();
		int i = lo;

		SourceChildSwap(list, middleIdx, hi);

		int j = i;
		for (; i < hi; ++i)
		{
			Integer idi =  Integer.valueOf(list.get(i).getElement().getDeviceId());
			int valuei = idi.intValue();
			int valueMiddle = Integer.valueOf(strMiddle).intValue();
			if (valuei <= valueMiddle)
			{
				SourceChildSwap(list, i, j);
				j++;
			}
		}

		SourceChildSwap(list, j, hi);

		SourceChildSort(list, lo, j-1);
		j++;
		SourceChildSort(list, j, hi);

		return;
	}

	public static void ElementSortByID(ArrayList<Element> list, int lo, int hi)
	{
		if (hi <= lo)
			return;
		
		int middleIdx = (lo + hi)/2;
		// Elements are ordered by their id string read as an integer.
		String strMiddle = list.get(middleIdx).getId();
		int i = lo;

		ElementSwap(list, middleIdx, hi);
		int j = i;
		for (; i < hi; ++i)
		{
			Integer idi =  Integer.valueOf(list.get(i).getId());
			int valuei = idi.intValue();
			int valueMiddle = Integer.valueOf(strMiddle).intValue();
			if (valuei <= valueMiddle)
			{
				ElementSwap(list, i, j);
				j++;
			}
		}

		ElementSortByID(list, j, hi);
		ElementSortByID(list, lo, j-1);
		j++;
		ElementSortByID(list, j, hi);
		return;

	}
	
	public static void ElementSortBySequence(ArrayList<Child> list, int lo, int hi)
	{
		if (hi <= lo)
			return;

		int middleIdx = (lo + hi)/2;
		// Children are ordered by their sequence string read as an integer.
		String strMiddle = list.get(middleIdx).getSequence();
		int i = lo;

		ViewChildSwap(list, middleIdx, hi);
		int j = i;
		for (; i < hi; ++i)
		{
			Integer idi =  Integer.valueOf(list.get(i).getSequence());
			int valuei = idi.intValue();
			int valueMiddle = Integer.valueOf(strMiddle).intValue();
			if (valuei <= valueMiddle)
			{
				ViewChildSwap(list, i, j);
				j++;
			}
		}

		ElementSortBySequence(list, j, hi);
		ElementSortBySequence(list, lo, j-1);
		j++;
		ElementSortBySequence(list, j, hi);
		return;

	}

	public static void ElementSortByName(ArrayList<?> list, int lo, int hi)
	{
		if (hi <= lo)
			return;

		int middleIdx = (lo + hi) / 2;
		String strMiddle = ((Element)list.get(middleIdx)).getName();
		int i = lo;

		// The wildcard list is cast to ArrayList<Element> for the swap helper, and entries are
		// cast to Element, so a non-Element entry throws ClassCastException.
		ElementSwap((ArrayList<Element>) list, middleIdx, hi);
		int j = i;
		for (; i < hi; ++i)
		{
			// compareTo(...) < 1 holds when the name is equal to the pivot name or comes before it
			// under String.compareTo, which is case-sensitive; equal names therefore collect on
			// the left.
			if (((Element)list.get(i)).getName().compareTo(strMiddle) < 1)
			{
				ElementSwap((ArrayList<Element>)list, i, j);
				j++;
			}
		}

		ElementSwap((ArrayList<Element>)list, j, hi);
		ElementSortByName(list, lo, j-1);
		ElementSortByName(list, j+1, hi);

		return;
	}

    public static void EventSort(ArrayList< Event > list,int lo,int hi){
        if (hi <= lo)
            return;

        int middleIdx = (lo + hi) / 2;
        long MiddleTimeInUTC = list.get(middleIdx).TimeInUTC;
        int i =  lo;

        EventSwap(list,middleIdx,hi);
        int j = i;
        for (;i<hi;++i)
        {
            // Only strictly earlier times go left, so events sharing the pivot's time end up on
            // the pivot's right.
            if (list.get(i).TimeInUTC < MiddleTimeInUTC)
            {
                EventSwap(list,i,j);
                ++j;
            }
        }

        EventSwap(list,j,hi);
        EventSort(list,lo,j-1);
        ++j;
        EventSort(list, j, hi);
        return;
    }

    // Bubble sort by time, then device id, then item id
    public static void EventSort(ArrayList<Event> list){
        // Each pass bubbles the latest remaining event up to index i+1. A list of size 0 or 1
        // starts with i below 0 and is left unchanged.
        for(int i = list.size() - 2;i >= 0;--i){
            for(int j = 0; j <= i ;++j){
                if (list.get(j).TimeInUTC > list.get(j + 1).TimeInUTC){
                    EventSwap(list , j , j + 1);
                }else if(list.get(j).TimeInUTC == list.get(j + 1).TimeInUTC) {
                    // Equal times are ordered by device id compared numerically, so device 9
                    // precedes device 10.
                    if (Integer.valueOf(list.get(j).deviceId) > Integer.valueOf(list.get(j+1).deviceId)){
                        EventSwap(list , j , j + 1);
                    }
                }

                // This check runs after the one above on the possibly swapped pair. Events with
                // the same time and device and non-null item ids are ordered by numeric item id; a
                // null item id on either side leaves that pair as it is.
                if (list.get(j).itemId != null && list.get(j+1).itemId != null && list.get(j).TimeInUTC == list.get(j+1).TimeInUTC && Integer.valueOf(list.get(j).deviceId).intValue() == Integer.valueOf(list.get(j+1).deviceId).intValue()
                        && Integer.valueOf(list.get(j).itemId) > Integer.valueOf(list.get(j+1).itemId)){
                    EventSwap(list , j , j + 1);
                }
            }
        }
    }

	public static void SiteSort(ArrayList<SitesListData> list, int lo, int hi, SortMode mode)
	{
		if (hi <= lo)
			return;

		int middleIdx = (lo + hi) / 2;
		String strMiddle = list.get(middleIdx).name;
		int i = lo;

		SiteSwap(list, middleIdx, hi);
		int j = i;
		for (; i < hi; ++i)
		{
			// AtoZ keeps names equal to or before the pivot on the left. ZtoA keeps only names
			// strictly after it, which gives descending order.
			if(mode == SortMode.AtoZ){
				if (list.get(i).name.compareTo(strMiddle) < 1)
				{
					SiteSwap(list, i, j);
					j++;
				}
			}else if(mode == SortMode.ZtoA){
				if (list.get(i).name.compareTo(strMiddle) >= 1)
				{
					SiteSwap(list, i, j);
					j++;
				}
			}
		}

		SiteSwap(list, j, hi);
		SiteSort(list, lo, j - 1, mode);
		SiteSort(list, j + 1, hi, mode);

		return;
	}

    public static void UserDefinedItemSort(ArrayList<UserDefinedItem> list, int lo , int hi){
        if(hi <= lo)
            return;

        int middleIdx = (lo + hi) / 2;

		String strMiddle = list.get(middleIdx).getName();
		// The pivot id is parsed up front because it breaks ties between equal names.
		int intMiddleId = Integer.valueOf(list.get(middleIdx).getId());
		int i = lo;

		UserDefinedItemSwap(list, middleIdx, hi);
		int j = i;
		for(; i < hi; ++i) {
			// Names before the pivot's go left. Equal names go left only when their numeric id is
			// smaller, so entries with the same name end up ordered by id.
			if(list.get(i).getName().compareTo(strMiddle) < 0) {
				UserDefinedItemSwap(list, i, j);
				j++;
			} else if(list.get(i).getName().compareTo(strMiddle) == 0) {
				int tmp = Integer.valueOf(list.get(i).getId());
				if (tmp < intMiddleId) {
					UserDefinedItemSwap(list, i, j);
					j++;
				}
			}
		}

		UserDefinedItemSwap(list, j, hi);
		UserDefinedItemSort(list, lo, j - 1);
		j++;
		UserDefinedItemSort(list, j, hi);
	}

    public static void UserDefinedItemSort_CMS(ArrayList<UserDefinedItem> list, int lo , int hi){
        if(hi <= lo)
            return;

        int middleIdx = (lo + hi) / 2;

		// The key is the id, a space and the name, compared as one string, so ids sort as text: id
		// 10 gives "10 x", which comes before "9 x" because '1' precedes '9'.
		String strMiddle = list.get(middleIdx).getId() + " " + list.get(middleIdx).getName();
		int i = lo;

		UserDefinedItemSwap(list, middleIdx, hi);
		int j = i;
		for(; i < hi; ++i) {
			if((list.get(i).getId() + " " + list.get(i).getName()).compareTo(strMiddle) < 0) {
				UserDefinedItemSwap(list, i, j);
				j++;
			}
		}

		UserDefinedItemSwap(list, j, hi);
		UserDefinedItemSort_CMS(list, lo, j - 1);
		j++;
		UserDefinedItemSort_CMS(list, j, hi);
	}
	
	/**
	 * Each swap helper exchanges two slots through get and set, and both indexes must lie within
	 * the list.
	 */
	private static void UserDefinedItemSwap(ArrayList<UserDefinedItem> list, int i, int j) {
		UserDefinedItem data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

	private static void SourceChildSwap(ArrayList<Child> list, int i, int j)
	{
		Child data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

	private static void ElementSwap(ArrayList<Element> list, int i, int j)
	{
		Element data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

	private static void ViewChildSwap(ArrayList<Child> list, int i, int j)
	{
		Child data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

	private static void EventSwap(ArrayList<Event> list, int i, int j)
	{
		Event data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

	private static void SiteSwap(ArrayList<SitesListData> list, int i, int j)
	{
		SitesListData data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

	private static void StringSwap(ArrayList<String> list, int i, int j){
		String data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

	/*************************************
	 * User Management
	 ************************************/
	public static void UserListSortByDominName(ArrayList<?> list, int lo, int hi)
	{
		if (hi <= lo)
			return;

		int middleIdx = (lo + hi) / 2;
		// Users are ordered by their strDomain string, with domains equal to the pivot's kept on
		// its left as in ElementSortByName.
		String strMiddle = ((User)list.get(middleIdx)).strDomain;
		int i = lo;

		UserListSwap((ArrayList<User>) list, middleIdx, hi);
		int j = i;
		for (; i < hi; ++i)
		{
			if (((User)list.get(i)).strDomain.compareTo(strMiddle) < 1)
			{
				UserListSwap((ArrayList<User>)list, i, j);
				j++;
			}
		}

		UserListSwap((ArrayList<User>)list, j, hi);
		UserListSortByDominName(list, lo, j-1);
		UserListSortByDominName(list, j+1, hi);

		return;
	}

	private static void UserListSwap(ArrayList<User> list, int i, int j)
	{
		User data = list.get(i);
		list.set(i, list.get(j));
		list.set(j, data);
	}

}
