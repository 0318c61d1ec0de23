/*
 * Asks a device for the nearest recording time backward over HTTP on a worker thread and sends the
 * parsed time string to the listener. start replaces the client with one from
 * BaseConnection.getHttpClient(120, 5) before the thread runs.
 */
package acti.xml.action;

import acti.tool.parser.DeviceNearRecordingTimeParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceNearRecordingTimeBackwardAction extends Action
{
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		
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
		String time = null;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			// A non-200 reply skips parsing and leaves time null.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				DeviceNearRecordingTimeParser parser = new DeviceNearRecordingTimeParser();
				time = parser.parse(response.getEntity().getContent());
			}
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
				// Success is decided only by time being non-null; on failure the null time is
				// still passed to the listener.
				if(time != null)
					listener.onFinished(XmlHandler.XmlType.DeviceNearRecordingTimeBackward, true, time);
				else
					listener.onFinished(XmlHandler.XmlType.DeviceNearRecordingTimeBackward, false, time);
			}
		}
	}
}
