/*
 * Integer codes 0 to 7 for search kinds; the fields are static but not final, so they can be
 * reassigned.
 */
package acti.data.struct;

public class SearchType 
{
	public static int EventSearch_Server = 1;
	public static int EventSearch_Devcie = 0;
	public static int BookmarkSearch = 2;
	public static int NetworkDIOSearch = 3;
	public static int CarParkSearch = 4;
	public static int AccessControlSearch = 5;
	public static int POSSearch_Invoice = 6;
	public static int POSSearch_Action = 7;
}
