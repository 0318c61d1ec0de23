/*
 * Downloads one snapshot over HTTP with credentials on a background thread and hands the bytes,
 * with the notification index, to a listener. start or resume creates a worker that requests the
 * URL in passes of at least one second each, until one status-200 response is read in full and
 * delivered; then the worker ends. A worker keeps looping only while it is the thread held in the
 * thread field, so starting a new one retires the old. pause and stop detach the listener under
 * listenerLock and abort the current request. The last downloaded bytes are kept, so resume can
 * replay them at once.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.tool.listener.NotificationSnapshotListener;

import android.net.http.AndroidHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NotificationSnapShotDownloadTool {
	private HttpAuthenticate httpAuthenticate;
	private HttpGet request;
	/**
	 * Seconds, used for both the connect and socket timeouts; 10 when no site list is loaded.
	 */
	private long timeout;
	private volatile boolean isStop;
	/**
	 * Identity of the current worker; a runnable whose thread is no longer this one stops looping
	 * and stops writing shared state.
	 */
	private volatile Thread thread;
	private Object listenerLock;
	private NotificationSnapshotListener dataReceivedListener;
	private long lastGetFrameTime;
	/**
	 * Last complete body read by the current worker; resume replays it to the new listener.
	 */
	private volatile byte[] data;
	private String notifyDBIndex;

	public NotificationSnapShotDownloadTool(String snapShotUrl,String username, String password, NotificationSnapshotListener dataReceivedListener,String notifyDBIndex) {
		this.dataReceivedListener = dataReceivedListener;
		request = new HttpGet(snapShotUrl);
		httpAuthenticate = new HttpAuthenticate(request, username, password,true);
		// The authenticator's result replaces request and is cast back to HttpGet, so the worker
		// sends whatever headers it attached.
		request = (HttpGet) httpAuthenticate.getAuthHeader();
		listenerLock = new Object();
		if (DataManager.getInstance().getSitesListData() != null) {
			// TimeoutValue is parsed as a count of seconds; a non-numeric string throws
			// NumberFormatException here.
			timeout = Long.valueOf(DataManager.getInstance().getSitesListData().TimeoutValue);
		} else {
			timeout = 10;
		}
		data = null;
		this.notifyDBIndex = notifyDBIndex;
	}
	
	public void start() {
		isStop = false;
		thread = new Thread(new SnapShotDownloadRunnable());
		thread.start();
	}

	public void stop() {
		isStop = true;
		synchronized (listenerLock) {
			dataReceivedListener = null;
		}
		// Aborting the request makes a blocking execute in the worker return early, so the loop
		// can notice isStop without waiting out the timeout.
		if (request != null) {
			request.abort();
		}
	}
	
	public void resume(String snapShotUrl,String username, String password,NotificationSnapshotListener dataReceivedListener) {
		if (data != null){
			// The cached bytes go to the listener passed in, before it is stored and before any
			// new download starts.
			dataReceivedListener.onSnapshotDataReceived(data,notifyDBIndex);
		}
		synchronized (listenerLock) {
			this.dataReceivedListener = dataReceivedListener;
		}
		request = new HttpGet(snapShotUrl);
		// The resumed request carries a Basic Authorization header built by BasicScheme rather
		// than going through HttpAuthenticate.
		request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(
				username, password), "UTF-8", false));
		isStop = false;
		thread = new Thread(new SnapShotDownloadRunnable());
		thread.start();
	}
	
	public void pause() {
		isStop = true;
		synchronized (listenerLock) {
			dataReceivedListener = null;
		}
		if (request != null) {
			request.abort();
		}
	}


	private class SnapShotDownloadRunnable implements Runnable {
		/**
		 * Captured when the runnable is created, so a later resume that replaces request does not
		 * change what this worker fetches.
		 */
		private final HttpGet ownRequest = request;

		@Override
		public void run() {
			HttpResponse httpResponse;
			long timer;
			byte[] rv;
			boolean didFrameReceive;

			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					(int) (timeout * 1000));
			HttpConnectionParams.setSoTimeout(httpParameters,
					(int) (timeout * 1000));
			
			AndroidHttpClient httpclient = null;
			httpResponse = null;
			
			while (!isStop && thread == Thread.currentThread()) {
				timer = System.currentTimeMillis();
				didFrameReceive = false;
				// A fresh client is created for each pass and closed at the end of that pass.
				httpclient = AndroidHttpClient.newInstance("ACTi");
				try {
					httpResponse = httpclient.execute(ownRequest);
				} catch (Exception e) { 

				}
				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == 200) {
					try {
						rv = readFully(httpResponse.getEntity().getContent());
						// Only the current worker may store its bytes, so a retired worker that
						// finishes late cannot overwrite newer data.
						if (thread == Thread.currentThread()) {
							data = rv;
						}
						lastGetFrameTime = System.currentTimeMillis();
						didFrameReceive = true;
					} catch (Exception e) {

					}
				}
				
				synchronized (listenerLock) {
					// The listener is read under listenerLock, so a concurrent pause or stop
					// cannot clear it between the null check and the call.
					if (dataReceivedListener != null && thread == Thread.currentThread()) {
						if (didFrameReceive == true) {
							dataReceivedListener.onSnapshotDataReceived(data,notifyDBIndex);
							// One delivered frame ends the loop; a non-200 response or a read
							// error leaves didFrameReceive false, and the next pass tries again.
							isStop = true;
						} 						
					}
				}
				// wait at least one second between requests
				while (System.currentTimeMillis() - timer < 1000) {
					// Yields until a full second has passed since the pass began; a request that
					// took 300 ms is followed by about 700 ms of yielding.
					Thread.yield();
				}
				httpclient.close();
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		
		/**
		 * A read error is rethrown unchecked after the stream is closed, so partial bytes are
		 * never returned; an empty stream gives an empty array. The stream is closed in every case.
		 */
		private byte[] readFully(InputStream in) {
			byte[] buffer = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int numRead = 0;
			Exception failure = null;
			try {

				while ((numRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, numRead);
				}
			} catch (Exception e) {
				failure = e;
			}
			try {
				in.close();
			} catch (Exception e) {

			}
			if (failure != null) {
				throw new RuntimeException(failure);
			}
			return out.toByteArray();
		}
	}

}
