/*
 * Reads a device's maximum move speed over HTTP on a worker thread and passes the parsed speed, or
 * failure, to the listener. Connection shutdown and clearing isRuning both happen before the
 * callback.
 */
package acti.xml.action;

import acti.tool.parser.DeviceMoveMaxSpeedParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceMoveMaxSpeedAction extends Action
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
		// Declared outside the try so that getSpeed can be read after the request finishes.
		DeviceMoveMaxSpeedParser parser = new DeviceMoveMaxSpeedParser();
		boolean success = false;
		
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			success = parser.parse(response.getEntity().getContent());
		}
		catch (Exception ex)
		{
		}
		
		client.getConnectionManager().shutdown();
		
		isRuning = false;
		
		synchronized (listenerLock)
		{
			if (listener != null)
			{
				// A false parse or any exception reports false with a null value.
				if (success == true)
					listener.onFinished(XmlHandler.XmlType.GetDeviceMoveMaxSpeed, true, parser.getSpeed());
				else
					listener.onFinished(XmlHandler.XmlType.GetDeviceMoveMaxSpeed, false, null);
			}
		}
	}
}
