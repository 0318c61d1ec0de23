/*
 * Serves as the base for one-shot HTTP actions and holds the URL, credentials, listener, and the
 * request, client and worker thread that subclasses fill in. A subclass calls super.start() to
 * mark itself running and get a default client, builds its request and starts a thread on itself.
 * Its run() authenticates with addAuthHeader, executes, and reports to the listener inside
 * listenerLock. stop() and setListener take the same lock, so a report and a listener change never
 * interleave.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;

import android.util.Log;

import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class Action implements Runnable
{
	protected String url, userId, password, AuthenticationType;
    protected OnActionFinishedListener listener;
    protected HttpClient client;
    protected HttpRequestBase request;
    /**
     * Guards listener; every write, and each subclass's read before onFinished, goes through it.
     */
    protected Object listenerLock;
    /**
     * Set true by start(), and false by stop() and by subclasses at the end of run().
     */
    protected boolean isRuning;
    protected Thread thread;
    protected HTTPDigestClient mHTTPDigestClient = null;
    protected boolean isRegisterNotificationServer=false;
    protected HttpPost putrequest;
    protected boolean toLowerCase = true;
    protected boolean isPlayBack = false;
    public void setIsRegisterNotificationServer(boolean isRegisterNotificationServer)
    {
    	this.isRegisterNotificationServer = isRegisterNotificationServer;
    }
    
    public Action()
    {
    	listenerLock = new Object();
        isRuning = false;
    }
    /**
     * Must run before start(), because the request is built from url.
     */
    public void setParameter(String url, String userId, String password, OnActionFinishedListener listener)
    {
        Log.e("jordan","url:"+url);
        this.url = url;
        this.userId = userId;
        this.listener = listener;
        this.password = password;
    }
    public void setParameter(String url, String userId, String password, OnActionFinishedListener listener,boolean isPlayBack)
    {
        Log.e("jordan","url:"+url);
        this.url = url;
        this.userId = userId;
        this.listener = listener;
        this.password = password;
        this.isPlayBack = isPlayBack;
    }
    public void start()
    {
        // Subclasses may replace this client after calling super.start().
        isRuning = true;
        client = BaseConnection.getHttpClient(5);
    }
    public void stop()
    {
        // The listener is cleared first, under the lock, so a run() that finishes afterwards
        // reports nothing.
        synchronized(listenerLock)
        {
            listener = null;
        }
        // Aborting the request makes a blocked execute() in run() fail, so the thread can finish.
        if(request != null)
            request.abort();
        if(putrequest != null)
            putrequest.abort();
        isRuning = false;
        if(thread != null)
            thread.interrupt();
    }
    public void setListener(OnActionFinishedListener actionListener)
    {
        synchronized(listenerLock)
        {
            listener = actionListener;
        }
    }
    public boolean isRunning()
    {
        return isRuning;
    }
    /**
     * The default does nothing; each subclass supplies its own request and report.
     */
    public void run() {}
    public String getStringFromInputStream(InputStream ips)
    {
        StringBuilder build = new StringBuilder();
        BufferedReader rd = null;
        String line;
        try
        {
            rd =
            new BufferedReader(new InputStreamReader(ips));
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab"; the reader
            // uses the platform default charset.
            while ((line = rd.readLine()) != null)
                build.append(line);
        }
        catch (IOException e)
        {
            // return what was read so far
        }
        finally
        {
            if(rd != null)
            {
                try 
                {
                    rd.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        
        return build.toString();
    }
    public void setToLowerCase(boolean toLowerCase) {
        this.toLowerCase = toLowerCase;
    }
    /**
     * Returns the request to use, so callers assign the result back to their field; toLowerCase is
     * passed through to HttpAuthenticate.
     */
    public HttpRequestBase addAuthHeader(HttpRequestBase request)
    {
        HttpAuthenticate mHttpAuthenticate = new HttpAuthenticate(request, userId, password,toLowerCase);
        request = mHttpAuthenticate.getAuthHeader();
        return request;
        
    }
}
