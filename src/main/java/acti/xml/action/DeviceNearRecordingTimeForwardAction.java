/*
 * Fetches the nearest forward recording time from a device on a worker thread and delivers the
 * parsed time string, or null, to the listener. start swaps in a client from
 * BaseConnection.getHttpClient(120, 5) before the thread runs.
 */
package acti.xml.action;

import acti.tool.parser.DeviceNearRecordingTimeParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceNearRecordingTimeForwardAction extends Action
{
	public long queryTime;
	
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		
		thread = new Thread(this);
		thread.start();
	}
	
	public void setQueryTime(long time)
	{
		queryTime = time;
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
			// Only a 200 reply is parsed. Any other status, or an exception, leaves time null,
			// which the listener receives as failure.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				DeviceNearRecordingTimeParser parser = new DeviceNearRecordingTimeParser();
				time = parser.parse(response.getEntity().getContent());
			}
		}
		catch (Exception ex)
		{
		}
		
		// The connection manager is shut down before notifying the listener, on every path
		// including failures.
		client.getConnectionManager().shutdown();
		
		isRuning = false;
		
		synchronized (listenerLock)
		{
			if (listener != null)
			{
				if(time != null)
					listener.onFinished(XmlHandler.XmlType.DeviceNearRecordingTimeForward, true, time);
				else
					listener.onFinished(XmlHandler.XmlType.DeviceNearRecordingTimeForward, false, time);
			}
		}
	}
}
