/*
 * Queries a device's disk state over HTTP on a worker thread, parses the reply and reports the
 * outcome to the listener from that same thread. start builds the GET from url before spawning the
 * thread, so url must already be set.
 */
package acti.xml.action;

import acti.tool.parser.DeviceDiskStateParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceDiskStateAction extends Action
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
			DeviceDiskStateParser parser = new DeviceDiskStateParser();
			int ret = parser.parse(response.getEntity().getContent());
			// A negative parser code, like any exception, leaves success false. Otherwise 0 gives
			// result false and any other code gives true, e.g. 2 gives true.
			if (ret >= 0)
			{
				success = true;
				result = (ret == 0 ? false : true);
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
				listener.onFinished(XmlHandler.XmlType.DeviceDiskState, success, result);
		}
	}
}
