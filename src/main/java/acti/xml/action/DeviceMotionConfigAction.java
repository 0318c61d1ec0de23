/*
 * Fetches motion settings for one id over HTTP on a worker thread and reports whether parsing
 * succeeded, along with the HTTP status code. setParameter stores the id the parser is built with,
 * so it must run before start.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.MotionConfigParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceMotionConfigAction extends Action
{
	/**
	 * Holds the last HTTP status seen and is passed to the listener as the third argument. It
	 * stays 0 if the request throws before any response arrives.
	 */
	private int statusCode = 0;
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
			statusCode = response.getStatusLine().getStatusCode();
			// Only a 200 reply is parsed; any other code reports false together with that code.
			if (statusCode == 200)
			{
				MotionConfigParser parser = new MotionConfigParser(id);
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
				listener.onFinished(XmlHandler.XmlType.DeviceMotionConfig, result, statusCode);
		}
	}
}
