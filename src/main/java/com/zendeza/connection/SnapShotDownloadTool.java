/*
 * Polls one snapshot URL on a worker thread, keeps the latest JPEG-style byte body and delivers it
 * to a listener as a downscaled Bitmap. start() launches the worker and a one-second Timer, stop()
 * and pause() set isStop, detach the listener and abort the request, and resume() redelivers the
 * cached frame before restarting the worker. The worker, timer and callers share data,
 * lastGetFrameTime, request and dataReceivedListener. listenerLock guards every listener swap and
 * callback. The timer reports null to the listener when no frame has arrived within timeout.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.tool.listener.OnDataReceivedListener;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class SnapShotDownloadTool
{
	/**
	 * Receives decoded frames or null. It is set to null by stop() and pause() and replaced by
	 * resume(), always under listenerLock.
	 */
	private OnDataReceivedListener dataReceivedListener;
	
	private HttpGet checkRequest;
	private HttpGet request;
	private HttpAuthenticate httpAuthenticate;
	/**
	 * The current worker. A running worker keeps looping only while it is still the thread stored
	 * here, so starting a new one retires the old one.
	 */
	private volatile Thread thread;
	private Timer timer;
	
	/**
	 * The time in ms of the last good frame, or of the last timeout report. It is written by both
	 * the worker and the timer.
	 */
	private long lastGetFrameTime;
	private long timeout;
	
	/**
	 * The body of the last successful response, kept across pause so resume can redraw it at once.
	 */
	private byte[] data;
	
	private volatile boolean isStop;
	private boolean isConnectionError;
	
	private int width;
	
	private String url;
	private String account;
	private String password;
	
	/**
	 * Serializes listener replacement with listener callbacks from the worker and the timer.
	 */
	private Object listenerLock;
	
    public SnapShotDownloadTool(String url,String account,String password,OnDataReceivedListener listener)
    {
        dataReceivedListener = listener;
        // For BKS servers the query asks for events from one hour back, e.g. a current time of
        // 1,700,000,000,000 gives eventtime=1,699,996,400,000.
        if(DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.BKS)
        {
            long time = System.currentTimeMillis()-1000*60*60;
            url+="&eventtime="+String.valueOf(time);
        }
        this.url=url;
        this.account = account;
        this.password = password;

        // Create the request object
        this.request = new HttpGet(url);
        this.httpAuthenticate = new HttpAuthenticate(request, account, password,true);
        listenerLock = new Object();
        timeout = 30000;
        data = null;
        width = 0;
    }
    
    public SnapShotDownloadTool(String url, String account, String password, OnDataReceivedListener listener,int width) 
    {
	    dataReceivedListener = listener;
	    
	    this.url=url;
	    this.account = account;
	    this.password = password;

		// Create the request object
		this.request = new HttpGet(url);
		this.httpAuthenticate = new HttpAuthenticate(request, account, password,true);
		listenerLock = new Object();
		timeout = 30000;
		data = null;
		this.width = width;
	}
    
    /**
     * This request starts with an Accept-Language header, so the worker's header check skips the
     * authorization step and httpAuthenticate stays null.
     */
    public SnapShotDownloadTool(String url, OnDataReceivedListener listener) 
	{
	    dataReceivedListener = listener;

		// Create the request object
		this.request = new HttpGet(url);
		this.request.addHeader("Accept-Language", Locale.getDefault().toString());
		
		listenerLock = new Object();
		timeout = 30000;
		data = null;
		width = 0;
	}

	public void start() 
	{
		isStop = false;
		
		// Interrupting does not end the old loop. Clearing the field does, because the loop checks
		// that it is still the current thread.
		if(thread!=null)
		{
            thread.interrupt();
            thread = null;
		}
		
		thread = new Thread(new SnapShotDownloadRunnable());
		thread.start();

		if(timer!=null)
			timer.cancel();
		timer = new Timer();
		// Runs the timeout check every second from now.
		timer.schedule(new TimeOutTask(), 0, 1000);
	}

	public void stop()
	{
		// This assumes start() ran first, since timer is only created there.
		timer.cancel();
		timer.purge();
		
		isStop = true;

		synchronized(listenerLock)
		{
			dataReceivedListener = null;
		}

		if(request != null)
			request.abort();
	}
	
	public void resume(String url,String account,String password,OnDataReceivedListener listener,int width)
	{
		resume(url, account, password, listener);
		this.width = width;
	}
	
	/**
	 * If a frame arrived within the last timeout ms, it is decoded and delivered before the worker
	 * restarts. Otherwise the listener first gets null.
	 */
	public void resume(String url,String account,String password,OnDataReceivedListener listener)
	{
		if(System.currentTimeMillis() - lastGetFrameTime < timeout&&data!=null)
		{
			Bitmap bitmap = null;
			
            // Bodies over 1 MiB are first decoded at half resolution to limit memory use.
            if(data.length>1024*1024)
    		{
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inInputShareable = true;
    			options.inPurgeable = true;
    			options.inSampleSize  = 2;
    			
    			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
    		}
    		else
    		{
    			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    		}
          
			if(bitmap!=null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inInputShareable = true;
				options.inPurgeable = true;
				
				if(width!=0&&width<bitmap.getWidth())
				{
					// For example, a first decode 1920 px wide with width 640 gives (1920/640)*2 =
					// 6. If the first decode was already halved, the ratio uses that halved width.
					options.inSampleSize = (bitmap.getWidth()/width) *  2;
					
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
				}
				else
				{
					// With no target width, images over 2048 px on either side are decoded again
					// at half size.
					if(bitmap.getHeight()>2048||bitmap.getWidth()>2048)
					{
						options.inSampleSize  = 2;
						
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
					}
				}
			}
            
		    listener.onBitmapReceived(bitmap);
		}
		else
		{
			listener.onBitmapReceived(null);
		}
		
		synchronized(listenerLock)
		{
			dataReceivedListener = listener;
		}
		
		this.url = url;
		this.account = account;
		this.password = password;
		this.request = new HttpGet(url);
		this.httpAuthenticate = new HttpAuthenticate(request, account, password,true);
		// The request is swapped for the one carrying the authorization header, which is what the
		// new worker executes.
		request = (HttpGet)httpAuthenticate.getAuthHeader();
		
		isStop = false;
		
		thread = new Thread(new SnapShotDownloadRunnable());
		thread.start();
	}
	
	/**
	 * With no cached frame this reports null and restarts the worker on a fresh request. With a
	 * cached frame it only redelivers that frame and starts no thread.
	 */
	public void resume(String url,OnDataReceivedListener listener)
	{
	    if(data==null)
	    {
	        listener.onBitmapReceived(null);
	        
	        synchronized(listenerLock)
            {
                dataReceivedListener = listener;
            }
	        
	        this.request = new HttpGet(url);
	        this.request.addHeader("Accept-Language", Locale.getDefault().toString());
	        
	        isStop = false;
	        
	        thread = new Thread(new SnapShotDownloadRunnable());
	        thread.start();
	        
	        return;
	    }
	    
	    Bitmap bitmap = null;
        
        if(data.length>1024*1024)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            options.inSampleSize  = 2;
            
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
        }
        else
        {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
      
        if(bitmap!=null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            
            if(width!=0&&width<bitmap.getWidth())
            {
                options.inSampleSize = (bitmap.getWidth()/width) *  2;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
            }
            else
            {
                if(bitmap.getHeight()>2048||bitmap.getWidth()>2048)
                {
                    options.inSampleSize  = 2;
                    
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
                }
            }
        }
	    listener.onBitmapReceived(bitmap);
	}

	/**
	 * Unlike stop(), the timer keeps running. TimeOutTask then returns early as long as isStop
	 * holds.
	 */
	public void pause()
	{
		isStop = true;

		synchronized(listenerLock)
		{
			dataReceivedListener = null;
		}
		
		if(request != null)
			request.abort();
	}
	
	/**
	 * Reports a stall. After null is sent, lastGetFrameTime is reset, so stalls are reported at
	 * most once per timeout (30 s).
	 */
	private class TimeOutTask extends TimerTask
	{
		@Override
		public void run() 
		{
			if(isStop)
				return;
			
			if(System.currentTimeMillis() - lastGetFrameTime < timeout)
				return;

			synchronized(listenerLock)
			{
				if(dataReceivedListener!=null)
				{
					dataReceivedListener.onBitmapReceived(null);
				}
			}
			
			lastGetFrameTime = System.currentTimeMillis();
		}
	}
	
	private class SnapShotDownloadRunnable implements Runnable
	{
	    @Override
		public void run() 
		{
		BasicHttpParams params = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(params, (int)timeout);
        HttpConnectionParams.setSoTimeout(params, (int)timeout);
        
		// Only a request without any headers goes through authorization, and the socket timeouts
		// are attached only in that case.
		if(request !=null && request.getAllHeaders().length==0)
		{
			if(httpAuthenticate == null)
				httpAuthenticate = new HttpAuthenticate(request, account, password,true);
			
			checkRequest = (HttpGet)httpAuthenticate.getAuthHeader();
			if(checkRequest!=null)
				request = checkRequest;
			request.setParams(params);
		}

		// The loop ends when isStop is set or when start()/resume() installs a different thread.
		while (!isStop && Thread.currentThread() == thread) 
		{
			isConnectionError = false;
			
			// Create the response object
			HttpResponse response = null;
			HttpClient client = BaseConnection.getHttpClient(120,5);

			// Get new frame
			try 
			{
				response = client.execute(request);
			} 
			catch (Exception e) 
			{
				// A failed execute leaves response null and selects the longer 10 s delay below.
				isConnectionError = true;
			}

			// Check status code
			boolean sendFrame = false;
			long time = System.currentTimeMillis();

			if (response != null && response.getStatusLine().getStatusCode() == 200) 
			{
				try 
				{
					// Get the frame
					InputStream stream = response.getEntity().getContent();
					byte[] frame = readFully(stream);
					// A broken body read throws here, so data and lastGetFrameTime keep their
					// previous values.
					if (frame == null)
						throw new IOException("Incomplete snapshot body");
					data = frame;
					lastGetFrameTime = System.currentTimeMillis();
					// Send frame
					sendFrame = true;
				} 
				catch (Exception e) 
				{
				}
			}
			else if( response != null && response.getStatusLine().getStatusCode() == 401 && url != null )
            {
                try
                {
                    // On 401 the request is rebuilt with fresh credentials and no frame is sent.
                    // The next pass retries it after the normal 1 s delay.
                    request = null;
                    httpAuthenticate = null;
                    request = new HttpGet(url);
                    httpAuthenticate = new HttpAuthenticate(request, account, password,true);
                    checkRequest = (HttpGet)httpAuthenticate.getAuthHeader();
                    if(checkRequest!=null)
                        request = checkRequest;
                    if(request!=null)
                        request.setParams(params);
                    
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
            }
			else
			{
				// A 599 status adds a 10 s sleep on top of the 1 s delay.
				if(response != null && response.getStatusLine().getStatusCode() == 599)
				{
					try 
					{
						Thread.sleep(10000);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
		
			// Decoding and delivery happen under the lock, so pause/stop cannot clear the listener
			// mid-delivery.
			synchronized(listenerLock)
			{
				if (dataReceivedListener != null && sendFrame) 
				{
					Bitmap bitmap = null;
		            
		            if(data.length>1024*1024)
		    		{
		    			BitmapFactory.Options options = new BitmapFactory.Options();
		    			options.inInputShareable = true;
		    			options.inPurgeable = true;
		    			options.inSampleSize  = 2;
		    			
		    			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
		    		}
		    		else
		    		{
		    			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		    		}
		          
					if(bitmap!=null)
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inInputShareable = true;
						options.inPurgeable = true;
						
						if(width!=0&&width<bitmap.getWidth())
						{
							options.inSampleSize = (bitmap.getWidth()/width) *  2;
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
						}
						else
						{
							if(bitmap.getHeight()>2048||bitmap.getWidth()>2048)
							{
								options.inSampleSize  = 2;
								
								bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
							}
						}
					}
		            
					dataReceivedListener.onBitmapReceived(bitmap);
				}
			}

			// A new client is obtained each pass and released here.
			client.getConnectionManager().shutdown();

			// Delay
			long delay;
			// The delay counts from time, taken after the request returned, so a connection error
			// waits 10 s before the next attempt.
			if (isConnectionError)
			{
				delay = 10000;
			}
			else 
			{
				delay = 1000;
			}

			// This spins with yield until the delay passes. isStop is not checked here, so a
			// stopped worker exits only after the wait.
			while (true) 
			{
				if (System.currentTimeMillis() - time >= delay)
				{
					break;
				}

				Thread.yield();
			}
		}
	}

	/**
	 * Returns the whole body, or null if any read fails. The stream is closed in both cases.
	 */
	private byte[] readFully(InputStream stream) 
	{
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		boolean complete = false;

		try 
		{
			// A read error ends the loop; the bytes read so far are then discarded and null is
			// returned.
			while (true) 
			{
				int readed = stream.read(buffer);
				if (readed == -1) 
					break;

				outstream.write(buffer, 0, readed);
			}
			complete = true;
		} 
		catch (Exception e) 
		{
			
		}

		try 
		{
			stream.close();
		} 
		catch (Exception e) 
		{
			
		}

		byte[] result = complete ? outstream.toByteArray() : null;

		return result;
	}
}
}
