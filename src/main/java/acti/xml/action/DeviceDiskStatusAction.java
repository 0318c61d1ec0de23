/*
 * Fetches a device's disk status over HTTP on a worker thread and hands the parsed outcome to the
 * listener from that thread. start creates the GET from url, so setParameter must come before it.
 */
package acti.xml.action;

import acti.tool.parser.DeviceDiskStatusParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceDiskStatusAction extends Action
{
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
	
	@Override
	public void run()
	{
		boolean success = false;
		boolean result = false;
		
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			DeviceDiskStatusParser parser = new DeviceDiskStatusParser();
			int ret = parser.parse(response.getEntity().getContent());
			// A parser code below zero means failure. Zero gives success with result false and a
			// positive code gives result true, e.g. 1 gives true.
			if (ret >= 0)
			{
				success = true;
				result = (ret == 0 ? false : true);
			}
		}
		catch (Exception ex)
		{
		}
		
		// Shutdown and clearing isRuning happen before the callback on every path, including
		// failures.
		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized (listenerLock)
		{
			if(listener!= null)
				listener.onFinished(XmlHandler.XmlType.DeviceDiskStatus, success, result);
		}
	}
}
