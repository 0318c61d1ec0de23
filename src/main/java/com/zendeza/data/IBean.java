/*
 * Defines a record whose field names are listed and whose values are read and written by name.
 */
package com.zendeza.data;

public interface IBean
{
	public String[] getFieldName();
	public String get(String str);
	public void set(String strName, Object strValue);	
}
