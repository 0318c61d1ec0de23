/*
 * Runs HTTP GET calls one after another on a single background thread and reports each outcome to
 * a listener. Calls to execute add to a queue and start a worker thread when none is running. The
 * worker takes one item at a time, builds a fresh client, adds auth through HttpAuthenticate,
 * sends the request and calls back with the item's action. It exits when the queue is empty or
 * when stop clears the running flag. stop also aborts the request in flight, empties the queue and
 * drops the listener.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.tool.listener.OnHttpGetListener;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpGetTool
{
	private OnHttpGetListener OnHttpGetListener;
	private HttpGetRunnable httpGetRunnable;
	private Thread httpGetThread;
	private HttpAuthenticate httpAuthenticate;
	private HttpGet request;
	private volatile boolean isStart;
	private boolean toLowerCase = false;

	private Queue<HttpParm> parmQueue = new LinkedList<HttpParm>();
	private Object listenerLock = new Object();

	public HttpGetTool()
	{
	}

	public void setOnHttpGetListener(OnHttpGetListener listener)
	{
		this.OnHttpGetListener = listener;
	}
	
	public void setToLowerCase(boolean tolowerCase)
	{
		this.toLowerCase = tolowerCase;
	}

	/**
	 * Expects params as url, userId, password, plus an optional action string that is used only
	 * when exactly four values are passed. Items without an action are sent but never reported to
	 * the listener.
	 */
	public void execute(String... params)
	{
		this.isStart = true;

		HttpParm httpPara = new HttpParm();
		httpPara.url = params[0];
		httpPara.userId = params[1];
		httpPara.password = params[2];

		if (params.length == 4)
		{
			httpPara.action = params[3];
		}

		synchronized (parmQueue)
		{
			parmQueue.add(httpPara);

			// The worker clears httpGetRunnable under this same lock when it finds the queue
			// empty. A newly added item is therefore either picked up by the running worker or
			// starts a new thread.
			if (this.httpGetRunnable == null)
			{
				httpGetRunnable = new HttpGetRunnable();
				httpGetThread = new Thread(this.httpGetRunnable);
				httpGetThread.start();
			}
		}
	}

	public Thread getHttpGetThread() 
	{
		return this.httpGetThread;
	}
	
	
	public void stop()
	{
		this.isStart = false;

		// Reads the shared field into a local once, so the null check and abort use the same
		// request even if the worker replaces it.
		HttpGet request = this.request;
		if (request != null) {
			request.abort();
		}

		synchronized (parmQueue)
		{
			parmQueue.clear();
		}

		synchronized (listenerLock)
		{
			this.OnHttpGetListener = null;
		}
	}

	public void clearQueue()
	{
		synchronized (parmQueue)
		{
			parmQueue.clear();
		}
	}

	private class HttpGetRunnable implements Runnable
	{

		@Override
		public void run()
		{

			while (isStart)
			{
				HttpParm param;

				synchronized (parmQueue)
				{
					if (parmQueue.size() == 0)
					{
						httpGetRunnable = null;
						return;
					}

					param = parmQueue.remove();
				}

				HttpResponse httpResponse = null;

				HttpClient client = BaseConnection.getHttpClient(5);

				request = new HttpGet(param.url);
				
				if ( DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Cam && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.VideoServer )
				{	
					httpAuthenticate = new HttpAuthenticate(request, param.userId, param.password,toLowerCase);
					request = (HttpGet) httpAuthenticate.getAuthHeader();
				}
				else
				{
					httpAuthenticate = new HttpAuthenticate(request, param.userId, param.password,toLowerCase);
					request = (HttpGet) httpAuthenticate.getAuthHeader();
				}

				
				try
				{
					httpResponse = client.execute(request);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				synchronized (listenerLock)
				{
					// Reports true only when a response arrived with status 200 or 204. Other
					// statuses, or an exception that left the response null, report false.
					if (OnHttpGetListener != null&&param.action != null)
					{
						if (httpResponse != null && (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 204))
						{
							OnHttpGetListener.onFinished(param.action, true);
						} else {
							OnHttpGetListener.onFinished(param.action, false);
						}
					}
				}
				
				client.getConnectionManager().shutdown();
				
				try
				{
					// Waits 300 ms before taking the next queued item. An interrupt is ignored and
					// the loop carries on.
					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
				}
				
			}

			synchronized (parmQueue)
			{
				httpGetRunnable = null;
			}

		}
	}

	private class HttpParm
	{
		public String url;
		public String userId;
		public String password;
		public String action;
	}

}
