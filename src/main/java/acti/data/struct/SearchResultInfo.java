/*
 * Locates one search result by table number and row index.
 */
package acti.data.struct;

public class SearchResultInfo
{
	public int table;
	public int rowIndex;
}
