/*
 * Mutable holder of public fields describing an event search: a fragment manager and container
 * view id, the search time, keyword and type, device and item selections with their check flags,
 * and point-of-sale fields such as cashier, station, grand total and invoice.
 */
package acti.data.struct;

import android.app.FragmentManager;

import java.util.ArrayList;

public class EventSearchParameter
{
	/**
	 * Page index values; they are static but not final, so they can be reassigned at runtime.
	 */
	public static int EventSettingsPage = 0;
	public static int DeviceSettingsPage = 1;
	
	public FragmentManager fm;
	public String creator;
	public long searchTime;
	public String keyword;
	public int containerViewId;
	public int searchType;
	public String deviceId;
	public String extendedDeviceName;
	public String tag;
	public String itemId;
	public String itemName;
	public String content;
	public boolean isLargeLayout;
	public int mCurrentPage;
	public ArrayList<String> deviceList;
	public ArrayList<String> extenedDeviceList;
	public ArrayList<String> RFIDDeviceList;
	
	public ArrayList<Group> isExtendedDeviceCheck;
	public boolean[] isDeviceCheck;
	public boolean[] isEventCheck;
	
	public String cashier;
	public String stationId;
	
	public String grandTotalLeft;
	public String grandTotalRight;
	public String invoice;
}
