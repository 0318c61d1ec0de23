/*
 * Bean with a string id and Name, plus an int live value.
 */
package acti.data.struct;

import com.zendeza.data.Bean;

public class TvWall extends Bean 
{
	public String id;
	public String Name;
	public int live;
	
	
}
