/*
 * Runs a playback test request for one id on a worker thread and reports only pass or fail to the
 * listener, with no payload. The id given to setParameter is passed to the parser, so setParameter
 * must precede start.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DevicePlaybackTestParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DevicePlaybackTestAction extends Action
{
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
			// A non-200 reply fails without parsing.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				DevicePlaybackTestParser parser = new DevicePlaybackTestParser(id);
				// Any parser code of zero or above counts as a pass, e.g. 0 passes and -1 fails.
				if (parser.parse(response.getEntity().getContent()) >= 0)
					result = true;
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
				listener.onFinished(XmlHandler.XmlType.DevicePlaybackTest, result, null);
		}
	}
}
