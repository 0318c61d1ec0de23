package com.zendeza.connection;

import acti.data.struct.DataManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/***
 * The class provide function to construct server address and HttpClient
 * 
 * 
 */
public class BaseConnection {

	/***
	 * get server address
	 * 
	 * @return server ip specified by user
	 */
	public static String getServerIP() {

		StringBuffer sb = new StringBuffer();

		sb.append("http");
		sb.append("://");
		sb.append(DataManager.getInstance().getSitesListData().LoginHost);
		sb.append(":");
		sb.append(DataManager.getInstance().getSitesListData().LoginPort);

		return sb.toString();
	}

	/***
	 * create a HttpClient, with specified time out
	 * 
	 * @param waitSec
	 *            timeout value in seconds
	 * @param max
	 *            maximum connection of the client
	 * @return new http client
	 */
	public static DefaultHttpClient getHttpClient(int waitSec, int max) {
		HttpParams params = new BasicHttpParams();
		// Seconds to milliseconds: 10 becomes 10000. The same value serves as both connect and
		// read timeout.
		int s = waitSec * 1000;

		HttpConnectionParams.setConnectionTimeout(params, s);
		HttpConnectionParams.setSoTimeout(params, s); 
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// Caps connections across all routes of this client.
		ConnManagerParams.setMaxTotalConnections(params, max);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered, with a default port of 80. Requests with any other
		// scheme cannot be routed by this client.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}
	/***
	 *  create a HttpClient, using the site's timeout value
	 */
	public static DefaultHttpClient getHttpClient() {

		// Defaults to 10 seconds when there is no DataManager, site data or timeout. TimeoutValue
		// is trimmed and must be an integer, or parseInt throws NumberFormatException.
		int waitSec = 10;
		if (DataManager.isInstanceNull() == false
				&& DataManager.getInstance().getSitesListData() != null
				&& DataManager.getInstance().getSitesListData().TimeoutValue != null) {
			waitSec = Integer.parseInt(DataManager.getInstance()
					.getSitesListData().TimeoutValue.trim()); 
		} // seconds
		// This client allows at most 6 concurrent connections.
		return getHttpClient(waitSec, 6);
	}

	
	/***
	 * create a HttpClient, with max connection
	 * 
	 * @param max
	 *            the newly created client will restrict within this amount of
	 *            connections concurrently
	 * @return the newly created HttpClient
	 */
	public static DefaultHttpClient getHttpClient(int max) {

		int waitSec = 10;
		if (DataManager.isInstanceNull() == false
				&& DataManager.getInstance().getSitesListData() != null
				&& DataManager.getInstance().getSitesListData().TimeoutValue != null) {
			waitSec = Integer.parseInt(DataManager.getInstance()
					.getSitesListData().TimeoutValue.trim()); 
		}// seconds
		return getHttpClient(waitSec, max);
	}
}
