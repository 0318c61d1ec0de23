/*
 * Keeps a live device event subscription open for the map view and forwards its events. start
 * launches a MapLiveMessageAction through XmlHandler with the device event URL. Its results come
 * back in onFinished, which reports connection status changes and passes each event's what code
 * and Bundle to MapLiveListener. A failed result posts a message to MyHandler, which starts the
 * action again, so the subscription retries until stop stops the XmlHandler. pause and resume
 * detach and reattach listeners without touching the connection.
 */
package com.zendeza.connection;

import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.xml.action.MapLiveMessageAction;
import acti.xml.action.XmlHandler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendeza.data.UrlManager;

import java.util.HashMap;

/**
 * 地图事件消息串流
 */
public class MapMessageStream extends Stream implements
		OnActionFinishedListener {
	private XmlHandler xmlHandler;
	private long connectTimeOut;
	private OnConnectStatusChangeListener.ConnectStatus status;
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	private String userId;
	private String password;
	private String ip;
	private String port;
	private final int startLiveMessageAction = 0;
	private MyHandler handler;
	private MapLiveListener MapLiveListener;

	private OnConnectStatusChangeListener ConnectStatusChangeListener;

	/**
	 * Index 0 guards status and ConnectStatusChangeListener, and index 1 guards MapLiveListener,
	 * so status reporting and event delivery do not block each other.
	 */
	private Object[] listenerLock;

	public MapMessageStream(MessageParameter mpMessageParameter) {
		this.userId = mpMessageParameter.userId;
		this.password = mpMessageParameter.password;
		this.ip = mpMessageParameter.ip;
		this.port = mpMessageParameter.port;
		this.connectTimeOut = Long
				.valueOf(mpMessageParameter.connectTimeOut);
		this.MapLiveListener = mpMessageParameter.MapLiveListener;
		this.ConnectStatusChangeListener = mpMessageParameter.ConnectStatusChangeListener;
		this.mDeviceHasGPSDBHelper = mpMessageParameter.deviceHasGPSDBHelper;
		this.xmlHandler = new XmlHandler();
		// A Handler built without a Looper argument binds to the constructing thread's Looper, so
		// retries run on that thread.
		this.handler = new MyHandler();
		this.listenerLock = new Object[2];
		for (int i = 0; i < listenerLock.length; i++) {
			listenerLock[i] = new Object();
		}
	}

	private void startLiveMessageAction() {
		MapLiveMessageAction baseMessageAction = new MapLiveMessageAction();
		baseMessageAction.setParameter(UrlManager.getInstance()
				.getDeviceEventMessageUrl(ip, port), userId, password, this);
		baseMessageAction.setDeviceHasGPSDBHelper(mDeviceHasGPSDBHelper);
		xmlHandler.start(baseMessageAction);
	}

	@Override
	public void start() {
		// Starting from Disconnection means the first successful result triggers a Success
		// notification.
		this.status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startLiveMessageAction();
	}

	@Override
	public void stop() {
		xmlHandler.stop();
		synchronized (listenerLock[0]) {
			// The listener receives a final Disconnection before it is cleared.
			status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
			if (ConnectStatusChangeListener != null) {
				ConnectStatusChangeListener.onConnectStatusChange(status);
			}
			ConnectStatusChangeListener = null;
		}
		synchronized (listenerLock[1]) {
			MapLiveListener = null;
		}
	}

	@Override
	public void pause() {
		synchronized (listenerLock[0]) {
			ConnectStatusChangeListener = null;
		}
		synchronized (listenerLock[1]) {
			MapLiveListener = null;
		}
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
		synchronized (listenerLock[0]) {
			// Reports the current status at once, so a reattached listener learns the state it
			// missed while paused.
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			if (ConnectStatusChangeListener != null) {
				ConnectStatusChangeListener
						.onConnectStatusChange(status);
			}
		}
		synchronized (listenerLock[1]) {
			MapLiveListener = listenerGroup.MapLiveListener;
		}

	}

	@Override
	public void setMute(boolean isMute) {
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccessed, Object obj) {
	  
		if (isSuccessed) {
			synchronized (listenerLock[0]) {
				// Success is reported only on a change, so a run of events produces one
				// notification rather than one per event.
				if (status != OnConnectStatusChangeListener.ConnectStatus.Success) {
					status = OnConnectStatusChangeListener.ConnectStatus.Success;
					if (ConnectStatusChangeListener != null) {
						ConnectStatusChangeListener
								.onConnectStatusChange(status);
					}
				}

			}
			
			// On success, obj must be a HashMap holding an Integer under "what" and a Bundle under
			// "bundle".
			HashMap<String, Object> map = (HashMap<String, Object>) obj;
			synchronized (listenerLock[1]) {
				if (MapLiveListener != null) {
					MapLiveListener.onEventStatusChange(
							(Integer) map.get("what"), (Bundle) map.get("bundle"));
				}
			}
		} else {
			// On failure with a null obj, the request restarts without changing or reporting
			// status.
			if (obj != null) {
				synchronized (listenerLock[0]) {
					status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
					OnConnectStatusChangeListener listener = ConnectStatusChangeListener;
					if (listener != null) {
						listener.onConnectStatusChange(status);
					}
				}
			}
			// 失败后重新发起消息请求
			Message message = new Message();
			message.what = startLiveMessageAction;
			// The retry is queued on the handler's Looper rather than started inside this
			// callback.
			handler.sendMessage(message);
		}
	}

	public class MyHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			if (msg.what == startLiveMessageAction) {
				startLiveMessageAction();
			}
		}
	}

}
