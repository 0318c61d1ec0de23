/*
 * Fetches port settings for one id on a worker thread and tells the listener whether the reply
 * parsed, passing no value. setParameter stores the id used to build the parser and must be called
 * before start, since start builds the request from url.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.PortParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DevicePortAction extends Action
{
	private String id = null;
	
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void stop()
	{
		super.stop();
	}
	
	public void setParameter(String url, String userId, String password, OnActionFinishedListener listener, String id)
	{
		super.setParameter(url, userId, password, listener);
		this.id = id;
	}
	
	@Override
	public void run()
	{
		boolean result = false;
		
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			// A non-200 reply or an exception leaves result false; for a 200 reply only the
			// parser's return decides the result.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				acti.tool.parser.PortParser parser = new PortParser(id);
				result = parser.parse(response.getEntity().getContent());
			}
		}
		catch (Exception ex)
		{
		}
		
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock)
		{
			if(listener!= null)
				listener.onFinished(XmlHandler.XmlType.GetDevicePort, result, null);
		}
	}
}
