/*
 * Fetches car-park events for a playback window with an authenticated GET on a worker thread and
 * reports them to the listener with the window echoed back. The start and end times must be set
 * before start(), so that the echoed values match the request.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.CarParkEventParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CarParkPlaybackAction extends Action
{
	private long startTime, endTime;
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		// Overrides the default client created by super.start().
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}
	@Override
	public void stop()
	{
		super.stop();		
	}
	public void setStartTime(long time)
	{
		this.startTime = time;
	}
	public void setEndTime(long time)
	{
		this.endTime = time;
	}
	@Override
	public void run()
	{
		ArrayList<Event> result = null;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			CarParkEventParser mCarParkEventParser = new CarParkEventParser();
			// Any response is parsed, whatever its status; an exception leaves result null, which
			// is reported as failure with no extras.
			result =  mCarParkEventParser.parse(response.getEntity().getContent());
		}
		catch (Exception e) 
		{
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized(listenerLock)
		{
			if(listener != null)
			{
				if(result != null)
				{
					HashMap<String,Object> extras = new HashMap<String,Object>();
					extras.put("eventList", result);
					extras.put("startTime", startTime);
					extras.put("endTime", endTime);
					listener.onFinished(XmlType.CarParkPlayback, true, extras);
				}
				else
				{ 
					listener.onFinished(XmlType.CarParkPlayback, false , null);
				}
			}
		}
	}
}
