/*
 * Pages through a device's preset tours one request at a time, appending a counter starting at 1
 * to url, and hands each reply to a parser built with one id. The loop runs on a worker thread and
 * reports once to the listener after the parser signals no further tour.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DevicePresetTourParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DevicePresetTourAction extends Action
{
	private String id = null;
	/**
	 * Counter appended to url. start requests url + 1, and each tour that reports a next one
	 * advances it, giving url + 2, url + 3 and so on.
	 */
	private int times = 1;
	
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url + times);
		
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
		HttpResponse response;
		boolean result = false;
		boolean hasNext = true;
		
		// Fetch tours one by one until the parser reports no further tour
		for (;;)
		{
			if (hasNext == false)
				break;
			// Cleared at the top of each pass so that a non-200 reply or an exception stops the
			// loop; only a true parse result continues it.
			hasNext = false;
			result = false;
			
			try
			{
				// The auth header is added again on each pass because a fresh HttpGet is built for
				// every further tour.
				request = addAuthHeader(request);
				response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					DevicePresetTourParser parser = new DevicePresetTourParser(id);
					hasNext = parser.parse(response.getEntity().getContent());
					if (hasNext == true)
					{
						times++;
						request = new HttpGet(url + times);
					}
					// result reflects only the last request: it is reset to false at the start of
					// each pass and set true only when that pass got a 200 reply.
					result = true;
				}
			} catch (Exception ex)
			{
			}
		}
		
		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized (listenerLock)
		{
			if(listener!= null)
				listener.onFinished(XmlHandler.XmlType.GetDevicePresetTour, result, null);
		}
	}
}
