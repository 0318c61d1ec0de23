/*
 * Sends one window assignment to the server's TV wall display endpoint. dispatchTvWallCellSetting
 * builds the URL from the wall id and adds a Basic authorization header from the stored site
 * login. It then posts an XML body naming the screen, window and connection, and returns the HTTP
 * status code.
 */
package acti.com.tvwall;

import acti.com.util.JLog;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;

import com.zendeza.connection.BaseConnection;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class TvWallSettingHandler
{
	public static int dispatchTvWallCellSetting(String tvwallId , String screenId , String windowId , String connectionId)
	{
		// Returned unchanged if anything throws before a response arrives, so a local failure also
		// reports 400.
		int statusCode = 400;
		
	    // Every exception is caught and printed. The ClientProtocolException catch must come
	    // before the IOException catch because it is a subclass of IOException.
	    try
		{
			DefaultHttpClient httpClient = BaseConnection.getHttpClient(5);
			HttpPost rs = new HttpPost(getCommendUrl(tvwallId));
			SitesListData login = DataManager.getInstance().getSitesListData();
	        // The credentials are encoded in UTF-8, and false makes this a server Authorization
	        // header rather than a proxy one.
	        rs.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(login.LoginAccount , login.LoginPassword), "UTF-8", false));
	        StringEntity reqEntity = new StringEntity(generateContent(screenId , windowId , connectionId));
	        rs.setEntity(reqEntity);
	        HttpResponse response = httpClient.execute(rs);
			statusCode = response.getStatusLine().getStatusCode();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} 
	    catch (IOException e)
		{
			e.printStackTrace();
		}
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    
	    JLog.d("TvWallLog" , "TvWallSettingHandler dispatchTvWallCellSetting statusCode " + statusCode);
	    return statusCode;
	}

	private static String getCommendUrl(String tvwallId)
	{
		StringBuffer commendUrl = new StringBuffer();
		// The wall id is appended to the query string as given.
		commendUrl.append(BaseConnection.getServerIP() + "/Media/TVWall/display?tvwallid=" + tvwallId);
		return commendUrl.toString();
	}

	/**
	 * Builds a WindowConfig document with exactly one Screen holding one Window, whose Connection
	 * has type cms:device; the three ids go into the id attributes as given.
	 */
	private static String generateContent(String screenId , String windowId , String connectionId)
	{
		StringBuffer bodyContent = new StringBuffer();
		bodyContent.append("<WindowConfig>");
			bodyContent.append("<Screens>");
				bodyContent.append("<Screen id=\"" + screenId + "\">");
				
					bodyContent.append("<Windows>");
					
						bodyContent.append("<Window id=\"" + windowId + "\">");
							bodyContent.append("<Connection id=\"" + connectionId + "\" type=\"cms:device\"/>");
						bodyContent.append("</Window>");
						
					bodyContent.append("</Windows>");

				bodyContent.append("</Screen>");
			bodyContent.append("</Screens>");
		bodyContent.append("</WindowConfig>");
		
		JLog.d("TvWallLog" , "TvWallSettingHandler generateContent " + bodyContent.toString());
		return bodyContent.toString();
	}
}
