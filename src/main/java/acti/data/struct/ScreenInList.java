/*
 * Bean for a screen entry: id, name and number strings, primary and enable flags, integer edge
 * positions, and layout, status and sequence strings.
 */
package acti.data.struct;

import com.zendeza.data.Bean;

public class ScreenInList extends Bean
{
	public String id;
	public String screenName;
	public String screenNumber;
	public boolean primary;
	public boolean enable;  ///是否开启;
	public int topInScreen;
	public int leftInScreen;
	public int rightInScreen;
	public int bottomInScreen;
	
	public String name;
	public String layoutproto;
	public String status;
	public String sequence;
	public String enlargewindow;
}
