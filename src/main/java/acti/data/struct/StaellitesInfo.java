/*
 * Holds Number, InView and Receive values as strings.
 */
package acti.data.struct;

public class StaellitesInfo 
{
	public String Number;
	public String InView;
	public String Receive;
}
