/*
 * Fetches access-control events for a playback window on a worker thread and reports them to the
 * listener. Callers set the URL with setParameter, and the window, device ID and command flag with
 * the setters, before start(). start() builds the GET and launches run(). run() authenticates,
 * executes, parses a 200 body with AccessEventParser, then calls onFinished once under
 * listenerLock, unless stop() has already cleared the listener.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.AccessEventParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class AccessPlaybackAction extends Action
{
	private long startTime, endTime;
    private String extendedDeviceID;
    private boolean isOldCommand;

    
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		// Replaces the client that super.start() just created, so this request runs on a client
		// built with these arguments.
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
    public void setExtendedDeviceID(String extendedDeviceID)
    {
        this.extendedDeviceID = extendedDeviceID;
    }
    public void setIsOldCommand(boolean isOldCommand)
    {
        this.isOldCommand = isOldCommand;
    }
	@Override
	public void run()
	{
		
		int httpStatusCode = 0;  
        ArrayList<Event> result = null;
		try
		{
            request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
            // The parser is tied to extendedDeviceID, which is still null if setExtendedDeviceID
            // was never called.
            AccessEventParser parser = new AccessEventParser(extendedDeviceID);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if(httpStatusCode == HttpStatus.SC_OK)
				result = parser.parse(response.getEntity().getContent());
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
                    extras.put("isOldCommand", isOldCommand);
					// Success carries the event list plus startTime, endTime and isOldCommand
					// echoed back, so the listener can tell which request this answers.
					listener.onFinished(XmlType.AccessPlayback, true , extras);
				}
				else
				{ 
                    // Only a 404 failure passes isOldCommand (boxed to Boolean); an exception in
                    // execute leaves httpStatusCode at 0 and falls to the null case.
                    if(httpStatusCode == HttpStatus.SC_NOT_FOUND) {
                        listener.onFinished(XmlType.AccessPlayback, false, isOldCommand);
                    } else {
                        listener.onFinished(XmlType.AccessPlayback, false , null);
                    }
                }
			}
		}
	}
}
