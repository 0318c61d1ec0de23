/*
 * Receives a Motion JPEG stream over HTTP and hands each JPEG frame to a listener. The constructor
 * builds the stream URL through UrlManager and a Basic authorization header. start launches a
 * thread that issues the GET again and again. For each 200 response, the thread cuts the body into
 * frames by scanning for the JPEG start marker FF D8 and end marker FF D9. A null frame goes to
 * the listener whenever a response ends or fails, so the receiver can tell the stream dropped. The
 * thread keeps reconnecting until stop sets isStop. pause, resume and setMute do nothing here.
 */
package com.zendeza.connection;

import acti.com.util.JUtil;
import acti.data.struct.ListenerGroup;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;

import com.zendeza.data.UrlManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

/**
 * MJPEG串流工具
 */
public class MJPEGStreamTool extends Stream{
	private HttpClient client;
	private String url;
	private String streamId;
	private OnDataReceivedListener dataReceivedListener;
	/**
	 * Volatile because stop runs on a different thread from the reading loop that polls it.
	 */
	private volatile boolean isStop;
	private OnDIChangedListener DIChangedListener;
	private OnMotionChangedListener motionChangedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private Header authorization;
	private Thread thread;
	
	/**
	 * 
	 * @param userId 用户名
	 * @param password 密码
	 * @param address 远程地址
	 * @param ip 地址
	 * @param port 端口
	 * @param streamId 串流ID，用来判断是哪一个串流
	 * @param channel 数据通道
	 * @param imageType 图片类型
	 * @param dataReceivedListener 数据接收回调
	 * @param DIChangedListener 数字输入状态回调
	 * @param motionChangedListener motion状态回调
	 * @param ConnectStatusChangeListener 连接状态回调
	 */
	public MJPEGStreamTool(String userId, String password, String address,
			String ip, String port, String streamId, String channel,
			String imageType, OnDataReceivedListener dataReceivedListener,
			OnDIChangedListener DIChangedListener, OnMotionChangedListener motionChangedListener,
			OnConnectStatusChangeListener ConnectStatusChangeListener) {
		this.streamId = streamId;
		this.dataReceivedListener = dataReceivedListener;
		this.DIChangedListener = DIChangedListener;
		this.motionChangedListener = motionChangedListener;
		this.ConnectStatusChangeListener = ConnectStatusChangeListener;
		this.client = BaseConnection.getHttpClient(6);
		this.url = UrlManager.getInstance().getMJPEGUrl(ip, port, address,
				streamId, channel, imageType);
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
				userId, password);
		// Builds the header once with UTF-8 credentials and reuses it on every reconnect.
		this.authorization = BasicScheme.authenticate(credentials, "UTF-8",
				false);
	}

	@Override
	public void start() {
		this.isStop = false;
		thread = new Thread(new MJPEGStreamRunnable());
		thread.start();
	}

	@Override
	public void stop() {
		// Clearing the listener stops frame delivery. Shutting down the connection manager closes
		// the client's connections, which can end a read blocked in the worker so it reaches the
		// isStop check.
		this.dataReceivedListener = null;
		this.client.getConnectionManager().shutdown();
		this.isStop = true;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
	}

	@Override
	public void setMute(boolean isMute) {
	}

	/**
	 * 用于接收数据的线程
	 */
	private class MJPEGStreamRunnable implements Runnable {
		private final int B2FrameBegin[] = { 0x0, 0x0, 0x1, 0xb2 };
		private final int JPEG_START[] = { 0xff, 0xd8 };
		private final int JPEG_END[] = { 0xff, 0xd9 };

		@Override
		public void run() {
			HttpGet request = new HttpGet(MJPEGStreamTool.this.url);
			request.addHeader(authorization);

			HttpResponse response = null;
			// Exceptions from execute and from reading are both swallowed, so any failure just
			// leads to another attempt. A non-200 response first waits 100 ms.
			while (!isStop) {
				try {
					response = null;
					// Closes expired connections first so that a reconnect does not reuse a dead
					// one.
					MJPEGStreamTool.this.client
							.getConnectionManager()
							.closeExpiredConnections();
					
					response = MJPEGStreamTool.this.client.execute(request);
				} catch (Exception e) {
				}

				try {
					if (response != null
							&& response.getStatusLine().getStatusCode() == 200) {
						byte[] buffer = null;

						boolean isGetData = true;
						InputStream inputStream = response.getEntity()
								.getContent();
				
						
						// Each pass consumes bytes up to a start marker and then one frame.
						while (!isStop && isGetData) {
							findStartOfMJPEG(inputStream);
							buffer = getData(inputStream);
							if(dataReceivedListener != null){
								// A length of 2 means getData hit end of stream right after the
								// start marker and returned only FF D8. That case, or a null
								// buffer, ends this response with a null frame.
								if (buffer != null && buffer.length > 2) {									
									dataReceivedListener
											.onImageDataReceived(buffer,
													streamId);
								}else{
									isGetData = false;
									dataReceivedListener.onImageDataReceived(
											null, streamId);
								}
							}
						}
						inputStream.close();
					} else {
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
				
				// Sends null after every response or failure, even when the inner loop has already
				// sent one.
				if(dataReceivedListener != null){
					dataReceivedListener.onImageDataReceived(null,
							streamId);
				}
			}
		}

		/**
		 * 查找B2帧起始并打印其后的字节
		 * 
		 * @throws IOException
		 */
		private void findStartOfB2Frame(InputStream is) throws IOException {
			int data[] = new int[4];
			data[0] = (byte) is.read();
			data[1] = (byte) is.read();
			data[2] = (byte) is.read();
			while ((data[3] = is.read()) != -1) {
				if (data[0] == B2FrameBegin[0] && data[1] == B2FrameBegin[1]
						&& data[2] == B2FrameBegin[2]
						&& data[3] == B2FrameBegin[3]) {
					for (int i = 4; i < 45; i++) {
						System.out.println("index:" + i + " "
								+ JUtil.byteToHex((byte) is.read()));
					}

					break;
				}
				data[0] = data[1];
				data[1] = data[2];
				data[2] = data[3];
			}
		}

		/**
		 * 开始接收图片数据
		 * 
		 * @throws IOException
		 */
		private void findStartOfMJPEG(InputStream is) throws IOException {
			// Slides a two-byte window over the stream and returns once FF D8 has been read,
			// leaving the stream just after it. read returns 0 to 255, so comparing with 0xff
			// works. At end of stream it returns without a match.
			int data[] = new int[2];
			data[0] = is.read();
			while ((data[1] = is.read()) != -1) {
				if (data[0] == JPEG_START[0] && data[1] == JPEG_START[1]) {
					break;
				}
				data[0] = data[1];
			}
		}

		/**
		 * 获取数据
		 * 
		 * @param is
		 * @return 图片数据
		 * @throws IOException
		 */
		private byte[] getData(InputStream is) throws IOException {
			// Writes FF D8 first because findStartOfMJPEG already consumed it. Bytes are then
			// copied one behind the read position, so the end marker can be caught as a pair. For
			// example, 01 02 FF D9 after the marker yields FF D8 01 02 FF D9. If the stream ends
			// before FF D9, the held-back last byte is dropped.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int data[] = new int[2];
			data[0] = is.read();
			outputStream.write(JPEG_START[0]);
			outputStream.write(JPEG_START[1]);
			while ((data[1] = is.read()) != -1) {
				if (data[0] == JPEG_END[0] && data[1] == JPEG_END[1]) {
					outputStream.write(JPEG_END[0]);
					outputStream.write(JPEG_END[1]);
					break;
				}
				outputStream.write(data[0]);
				data[0] = data[1];
			}
			return outputStream.toByteArray();
		}
	}

}
