/*
 * Tags itself as ItemType.DO, builds its own Filter and stores a port string.
 */
package acti.data.struct;

public class DO extends Item{
	private String port;
	
	public DO(){
		this.itemType 	= ItemType.DO;
		this.filter		= new Filter(DO.this);
	}
	
	public void setPort(String port)
	{
		this.port = port;
	}
	
	public String getPort()
	{
		return port;
	}
}
