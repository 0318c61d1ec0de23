/*
 * Collects the IBean results of one request, together with time values and an error message and
 * code. add skips null beans.
 */
package com.zendeza.data;

import java.util.ArrayList;

public class DataArray
{
	public ArrayList<IBean> beans = new ArrayList<IBean>();
	public String time;
	public String dataTime;
	public String errorMsg = null;
	public int errorCode = 0;

	public void add(IBean bean)
	{
		if(bean != null)
		{
			beans.add(bean);
		}
	}
	public ArrayList<IBean> get()
	{
		return beans;
	}
}
