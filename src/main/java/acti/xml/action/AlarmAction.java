/*
 * Posts a user alarm as XML, holding the current timestamp and GPS position, and reports true to
 * the listener only on a 204 reply. setGPS must be called before start(), because start() builds
 * the body once. run() then authenticates, executes and notifies under listenerLock.
 */
package acti.xml.action;

import acti.xml.action.XmlHandler.XmlType;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class AlarmAction extends Action
{
	private String strLongitude;
	private String strLatitude;
	private String strMobileUUID;

	@Override
	public void start()
	{
		super.start();	
		request = new HttpPost(url);
		
		try 
		{
			// UTF-8 is always supported in Java, so this catch is not reached in practice; if it
			// were, the POST would go out with no body.
			StringEntity entity = new StringEntity(createEntity(), "UTF-8");
			entity.setContentType("text/xml");
			((HttpPost)request).setEntity(entity);
			
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}

		thread = new Thread(this);
		thread.start();
	
	}
	/**
	 * The timestamp is Unix seconds, a dot, then the millisecond remainder in three digits. For
	 * example, 1700000000123 ms gives "1700000000.123" and 1700000000005 ms "1700000000.005".
	 */
	private String createEntity()
	{
		String timestamp;
		long timeinms = System.currentTimeMillis();
		long seconds = timeinms/1000;
		long millis = timeinms % 1000;
		// Adding 1000 and dropping the first digit zero-pads the remainder: 5 becomes "1005", then
		// "005".
		timestamp = String.valueOf(seconds)+"."+String.valueOf(1000 + millis).substring(1);
		 // Longitude and latitude are inserted as given; a value that was never set appears as the
		 // text "null".
		 String strEntity = "<UserAlarm><Mark><Timestamp>"+timestamp+"</Timestamp><Description></Description>"
			+"<Reaction>Live</Reaction></Mark><Longitude>"+strLongitude+"</Longitude>"
			+ "<Latitude>"+strLatitude+"</Latitude></UserAlarm>";
		 return strEntity;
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
			// Any other status, including 200, counts as failure.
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
				listener.onFinished(XmlType.Alarm, result, null);

        }
		 
		
	}
	public void setGPS(String longitude,String latitude)
	{
		strLongitude=longitude;
		strLatitude=latitude;
	}
	
	public void setMobileUUID(String mobileUUID){
		strMobileUUID = mobileUUID;
	}
}
