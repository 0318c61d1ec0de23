/*
 * Global item entry: icon, id, name, and an enabled flag defaulting true.
 */
package acti.data.struct;

/**
 * global item entry
 *
 */
public class GlobalItem
{
	public int icon;
	
	public int itemId;
	
	public String itemName;
	
	public boolean isEnable = true;
}
