package acti.xml.action;

import acti.xml.action.XmlHandler.XmlType;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * POSTs the XML in string as a bookmark. Success means the server answered 204 No Content.
 */
public class AddBookmarkAction extends Action
{
	private String string;
	@Override
	public void start()
	{
		super.start();
		// setString must be called before start(), because the body is built here.
		request = new HttpPost(url);
		try 
		{
			StringEntity entity = new StringEntity(string, "UTF-8");
			entity.setContentType("text/xml");
			((HttpPost)request).setEntity(entity);
            
			BasicHttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// Both 60 s timeouts are attached to this request's params, not to the shared client.
			request.setParams(httpParameters);
			
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}		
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
		boolean result = false;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			// Only 204 counts as success; a 200 reply still reports failure.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)
				result = true;
		}
		catch (Exception e) 
		{
			result = false;
		}
		client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized(listenerLock)
        {
            if(listener != null)
            	listener.onFinished(XmlType.AddBookmark, result, null);
        }
	}
	public void setString(String string) 
	{
		this.string = string;
	}
}
