/*
 * Element subtype holding a sequence string and TvWall entries keyed by their id; the constructor
 * sets the name "TVWall Controller " with a trailing space.
 */
package acti.data.struct;

import java.util.HashMap;

public class TVWallController extends Element
{
	private String sequence;

	private HashMap<String, TvWall> TVWallList;
	
	public TVWallController()
	{
		structType = StructType.TVWallController;
		setName("TVWall Controller ");
	}
	
	
	public void setSequence(String sequence)
	{
		this.sequence = sequence;
	}
	
	public String getSequence()
	{
		return this.sequence;
	}

	public void setTVWallList(HashMap<String, TvWall> TVWallList)
	{	
		this.TVWallList = TVWallList;
	}
	
	public HashMap<String, TvWall> getTVWallList()
	{
		return this.TVWallList;
	}
	
	/**
	 * Creates the map on the first put; a wall whose id is already present replaces the old entry.
	 */
	public void putTVWall(TvWall tVWall)
	{
		if(TVWallList == null)
			TVWallList = new HashMap<String, TvWall>();
		
		TVWallList.put(tVWall.id, tVWall);
	}
	
	/**
	 * Returns null when no wall was ever added or when the key is absent.
	 */
	public TvWall getTVWall(String key)
	{
		if(TVWallList != null)
			return TVWallList.get(key);
		else
			return null;
	}
}
