/*
 * Item subtype whose constructor sets ItemType.Reader and a Filter built on itself; it adds
 * interface and site strings.
 */
package acti.data.struct;

public class Reader extends Item
{
	private String Interface;
	private String Site;

	public Reader()
	{
		itemType = ItemType.Reader;
		filter = new Filter(this);
	}
	
	public void setInterface(String Interface)
	{
		this.Interface = Interface;
	}
	
	public String getInterface()
	{
		return Interface;
	}

	public void setSite(String Site) 
	{
		this.Site = Site;
	}

	public String getSite() 
	{
		return Site;
	}
}
