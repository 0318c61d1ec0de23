/*
 * Element subtype holding layout strings, x, y and center text, a sequence, TV-wall flags and a
 * list of Child entries. The constructor sets the struct type, an empty child list and hasTVWall
 * false. Every other field is a plain getter and setter pair with no derivation, so
 * layoutprotoCount is not computed from layoutproto here.
 */
package acti.data.struct;

import java.util.ArrayList;

public class View extends Element
{
	private String type, x, y;
	private String centerCoordinate;
	private String sequence, layoutproto;
	private boolean hasTVWall, canSendToTVWall;//TVWall control
	private int layoutprotoCount;
	private ArrayList<Child> childList;
	
	public View()
	{
		structType = StructType.View;
		childList = new ArrayList<Child>();
		hasTVWall = false;
	}
	
	/**
	 * Appends every entry of the given list to the current one; a null argument throws
	 * NullPointerException.
	 */
	public void addChildList(ArrayList<Child> childList)
	{
		this.childList.addAll(childList);
	}
	
	public ArrayList<Child> getChildList()
	{
		return childList;
	}
	
	/**
	 * Replaces the list object itself, so later addChildList calls modify the caller's list.
	 */
	public void setChildList(ArrayList<Child> childList)
	{
		this.childList = childList;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setX(String x)
	{
		this.x = x;
	}
	
	public String getX()
	{
		return x;
	}
	
	public void setY(String y)
	{
		this.y = y;
	}
	
	public String getY()
	{
		return y;
	}
	
	public void setCenterCoordinate(String centerCoordinate)
	{
		this.centerCoordinate = centerCoordinate;
	}
	
	public String getCenterCoordinate()
	{
		return centerCoordinate;
	}
	
	public void setSequence(String sequence)
	{
		this.sequence = sequence;
	}
	
	public String getSequence()
	{
		return this.sequence;
	}
	
	public void setLayoutproto(String layoutproto)
	{
		this.layoutproto = layoutproto;
	}
	
	public String getLayoutproto()
	{
		return this.layoutproto;
	}
	
	public void setLayoutprotoCount(int layoutprotoCount)
	{		
		this.layoutprotoCount = layoutprotoCount;
	}
	
	public int getLayoutprotoCount()
	{
		return this.layoutprotoCount;
	}
	
	public void setHasTVWall(boolean hasTVWall)
	{
		this.hasTVWall = hasTVWall;
	}
	
	public boolean getHasTVWall()
	{
		return this.hasTVWall;
	}

	public void setCanSendToTVWall(boolean canSendToTVWall)
	{
		this.canSendToTVWall = canSendToTVWall;
	}
	
	public boolean getCanSendToTVWall()
	{
		return this.canSendToTVWall;
	}
}
