package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceNearEventTimeParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceNearEventTimeBackwardAction extends Action
{
	private String url2;
	private String result;
	private final int Call_Back = 0;
	private final int Query_1 = 0;
	private final int Query_2 = 1;
	private MyHandler myHandler = new MyHandler();
	
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Does not call super.setParameter; url2 may be null, and then only the first URL is queried.
	 */
	public void setParameter(String url ,String url2, String userId,String password, OnActionFinishedListener listener)
	{
		this.url = url;
		this.url2 = url2;
		this.userId =userId;
		this.password =password;
		this.listener = listener;
	}
	
	@Override
	public void stop()
	{
		super.stop();
		// Drops a callback not yet delivered, so a stopped action does not report to its listener.
		myHandler.removeMessages(Call_Back);
	}
	
	@Override
	public void run()
	{
		HttpResponse response = null;
		String time1 = null;
		String time2 = null;
		int Query_mode = Query_1;
		DeviceNearEventTimeParser parser;

		request = addAuthHeader(request);
		// Loops until a usable time is found, a query fails or stop clears isRuning; a non-200
		// reply or null parse ends the loop with no result.
		while(isRuning)
		{
			try
			{
				if (Query_mode == Query_2)
					request.setURI(new URI(url2));
				
				response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					parser = new DeviceNearEventTimeParser();
					if (Query_mode == Query_1)
					{
						time1 = parser.parse(response.getEntity().getContent());
						if (time1 != null)
						{
							// A non-zero time from the first URL is compared with the second URL's answer
							if (url2 != null && !time1.equals("0"))
								Query_mode = Query_2;
							else
							{
								result = time1;
								isRuning = false;
							}
						}
						else
							isRuning = false;
					}
					else
					{
						time2 = parser.parse(response.getEntity().getContent());
						
						if (time2 != null)
						{
							// Backward keeps the later of the two times, e.g. 1500 and 1200 give
							// 1500. Non-numeric text throws here and the loop ends with no result.
							if ((Long.valueOf(time1) >= Long.valueOf(time2)))
								result = time1;
							else
								result = time2;
							
							isRuning = false;
						}
						else
							isRuning = false;
					}
				}
				else
					isRuning = false;
			}
			catch (Exception ex)
			{
				// An exception ends the loop with no result.
				result = null;
				isRuning = false;
			}
		}
		client.getConnectionManager().shutdown();
		
		isRuning = false;
		
		// The listener is reached through the handler, so it runs on the thread whose looper was
		// current when this action was created.
		sendMessage(Call_Back, 0);
	}
	
	private void sendMessage(int what, long time)
	{
		// Removing earlier messages with the same what leaves at most one pending callback.
		myHandler.removeMessages(what);
		Message m = new Message();
		m.what = what;
		myHandler.sendMessageDelayed(m, time);
	}
	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == Call_Back)
			{
				synchronized (listenerLock)
				{
					if (listener != null)
					{
						if (result != null)
							listener.onFinished(XmlHandler.XmlType.DeviceNearEventTimeBackward, true, result);
						else
							listener.onFinished(XmlHandler.XmlType.DeviceNearEventTimeBackward, false,result);
					}
				}
			}
		}
	}
}
