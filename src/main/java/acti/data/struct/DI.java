/*
 * Tags itself as ItemType.DI, builds its own Filter and stores a port string.
 */
package acti.data.struct;

public class DI extends Item {
	private String port;
	
	public DI(){
		this.itemType 	= ItemType.DI;
		this.filter		= new Filter(DI.this);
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
