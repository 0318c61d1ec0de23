/*
 * Sends HTTP PUT requests one at a time on a background thread. execute queues a request and
 * starts a worker thread if none is running. The worker drains parmQueue, adds authentication
 * built from the site list login in DataManager and a JSON body, and, for requests that carry a
 * body, reports success or failure to the listener. The parmQueue monitor guards both the queue
 * and httpPutRunnable, so a worker that finds the queue empty clears the reference and the next
 * execute starts a fresh thread. stop ends the loop, aborts the request in flight and drops queued
 * work and the listener.
 */
package com.zendeza.connection;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.tool.listener.OnHttpGetListener;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HttpPutTool {
	
	/**
	 * The worker thread reads this on each loop, and volatile lets it see stop's write without a
	 * lock.
	 */
	private volatile boolean isStart;
	/**
	 * Holds the request being sent so that stop, on another thread, can abort it.
	 */
	private HttpPut request;
	private HttpAuthenticate httpAuthenticate;
	
	public void setOnHttpPutListener(OnHttpGetListener OnHttpGetListener) {
		this.OnHttpGetListener = OnHttpGetListener;
	}

	private OnHttpGetListener OnHttpGetListener;
	/**
	 * 是否转换成小写
	 */
	private boolean toLowerCase = true;
	/**
	 * Holds pending requests in FIFO order, and its monitor also guards httpPutRunnable.
	 */
	private Queue<HttpParm> parmQueue;
	private HttpPutRunnable httpPutRunnable;
	private Thread httpPutThread;
	/**
	 * Guards OnHttpGetListener so stop cannot clear it while the worker is calling it.
	 */
	private Object listenerLock;
	
	public HttpPutTool(){
		this.parmQueue = new LinkedList<HttpParm>();
		this.listenerLock = new Object();
	}
	
	public void setToLowerCase(boolean toLowerCase){
		this.toLowerCase = toLowerCase;
	}
	
	/**
	 * params needs at least three entries: url, user and password. An optional fourth becomes the
	 * JSON body, and only those requests are reported to the listener. A call after stop sets
	 * isStart back to true.
	 */
	public void execute(String... params){
		this.isStart = true;
		
		HttpParm parm = new HttpParm();
		parm.url = params[0];
		parm.userId = params[1];
		parm.password = params[2];
		if (params.length == 4) {
			parm.action = params[3];
		}
		
		synchronized (parmQueue) {
			parmQueue.add(parm);
			// The worker checks for an empty queue under the same lock, so a request added while
			// the worker exits is picked up by a new thread.
			if (httpPutRunnable == null) {
				httpPutRunnable = new HttpPutRunnable();
				httpPutThread = new Thread(httpPutRunnable);
				httpPutThread.start();
			}
		}
		
	}
	
	private class HttpPutRunnable implements Runnable{

		@Override
		public void run() {
			while (isStart) {
				HttpResponse response = null;
				HttpParm parm;
				synchronized (parmQueue) {
					if (parmQueue.size() == 0) {
						httpPutRunnable = null;
						return;
					}
					parm = parmQueue.remove();
				}
				
				
				HttpClient client = BaseConnection
						.getHttpClient(5);
		
				request = new HttpPut(parm.url);
				// 权限验证
				
				httpAuthenticate = new HttpAuthenticate(request,
						DataManager.getInstance().getSitesListData().LoginAccount, DataManager
								.getInstance().getSitesListData().LoginPassword,
						HttpPutTool.this.toLowerCase);
				ZnrUtil.Log("jdoe", "httpAuthenticate" + parm.url);
				// The request returned by getAuthHeader replaces the one built above, so the
				// headers and entity set below go on that returned object.
				request = (HttpPut) httpAuthenticate.getAuthHeader();
				request.setHeader("Content-type", "application/json");
				
				if (parm.action != null){
					try {
						StringEntity parameterEntity = new StringEntity(parm.action, "UTF-8");
					
						request.setEntity(parameterEntity);
						ZnrUtil.Log("jdoe", "setEntity");
	                
					} catch (UnsupportedEncodingException e) {
						ZnrUtil.Log("jdoe", "UnsupportedEncodingException:" + e.getMessage());
						e.printStackTrace();
					}
				}
				
				try {
					response = client.execute(request);
					ZnrUtil.Log("jdoe", "client.execute:");
					if (response.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(response.getEntity());		
						ZnrUtil.Log("jdoe", "result:" + result);
					} else {	
						String result = EntityUtils.toString(response.getEntity());
						ZnrUtil.Log("jdoe", "result:" + result);
					}
										
				} catch (Exception e) {
					ZnrUtil.Log("jdoe", "Exception" + e.getMessage());
					e.printStackTrace();
				}
				
				synchronized (listenerLock) {
					if (OnHttpGetListener != null) {
						if (parm.action != null){
							// A 204 counts as success as well as a 200. A null response, left when
							// execute threw, counts as failure.
							if (response != null && (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204)) {
								OnHttpGetListener.onFinished(parm.action, true);
							} else {
								OnHttpGetListener.onFinished(parm.action, false);
							}
						}						
					}
				}
				
				// Each request gets its own client, so its connections are shut down before the
				// next request.
				client.getConnectionManager().shutdown();
				try {
					// Waits 300 ms between consecutive requests.
					Thread.sleep(300);
				} catch (InterruptedException e) {

				}
			}
			
			synchronized (parmQueue) {
				httpPutRunnable = null;
			}
		}
	}
	
	public Thread getHttpPutThread(){
		return httpPutThread;
	}
	
	/**
	 * Once the request is aborted, execute in the worker throws and the exception is caught. The
	 * listener is cleared, so no callback follows and the loop then exits on isStart.
	 */
	public void stop(){
		isStart = false;
		HttpPut request = this.request;
		if (request != null) {
			request.abort();
		}
		synchronized (parmQueue) {
			parmQueue.clear();
		}
		synchronized (listenerLock) {
			OnHttpGetListener = null;
		}
	}
	
	private class HttpParm{
		public String url;
		public String userId;
		public String password;
		public String action;
	}
	
	public void clearQueue(){
		synchronized (parmQueue) {
			parmQueue.clear();
		}
	}
}
