/*
 * Requests a device's location over HTTP on a worker thread and reports either the parsed
 * coordinates or failure to the listener. The parser is created before the try block so that
 * getLatLng can still be read after the connection is shut down.
 */
package acti.xml.action;

import acti.tool.parser.DeviceLocationParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceLocationAction extends Action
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
		DeviceLocationParser parser = new DeviceLocationParser();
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
				// Coordinates are passed only when parse returned true. A false parse or an
				// exception sends false with null.
				if (success == true)
					listener.onFinished(XmlHandler.XmlType.GetDeviceLocation, true, parser.getLatLng());
				else
					listener.onFinished(XmlHandler.XmlType.GetDeviceLocation, false, null);
			}
		}
	}
}
