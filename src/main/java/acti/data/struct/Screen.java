/*
 * Bean of string fields for a screen: id, name, layout, offsets, size and custom id.
 */
package acti.data.struct;

import com.zendeza.data.Bean;

public class Screen extends Bean 
{
	public String id;
	public String name;
	public String layoutproto;
	public String offsetleft;
	public String offsettop;
	public String width;
	public String height;
	public String customID;
}
