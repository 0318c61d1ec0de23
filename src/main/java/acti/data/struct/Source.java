/*
 * Element subtype holding a product id, a TV-wall flag, a push-registration byte and a list of
 * Child entries.
 */
package acti.data.struct;

import java.util.ArrayList;

public class Source extends Element
{
	public byte isPushVideoRegistration;
	
	private String productId;
	private boolean canSendToTVWall;//TVWall control
	private ArrayList<Child> childList;

	/**
	 * Starts with empty id and name, isPushVideoRegistration 1 and an empty child list, so
	 * addChild works before any setChildList call.
	 */
	public Source()
	{
		id ="";
		name ="";
		structType = StructType.Source;
		isPushVideoRegistration = 1; /*default*/
		childList = new ArrayList<Child>();
	}
	
	public void setProductId(String ProductId)
	{
		this.productId = ProductId;
	}
	
	public String getProductId()
	{
		return productId;
	}

	public void addChild(Child child) 
	{
		childList.add(child);
	}
	
	/**
	 * Swaps in the caller's list object, so later addChild and addSourceChildList calls modify
	 * that list.
	 */
	public void setChildList(ArrayList<Child> childList)
	{
		this.childList = childList;
	}
	
	public ArrayList<Child> getChildList() 
	{
		return childList;
	}
	
	public void addSourceChildList(ArrayList<Child> list)
	{
		childList.addAll(list);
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
