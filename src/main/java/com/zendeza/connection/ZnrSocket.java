/*
 * Listens on TCP port 7070 and, once started as a thread, accepts one client, reads its stream
 * until end of input and logs the UTF-8 text gathered so far after each chunk, then closes that
 * connection.
 */
package com.zendeza.connection;

import acti.com.util.ZnrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class ZnrSocket extends Thread {
	private static final int PORT = 7070;
	public ServerSocket server = null;
	OutputStream output = null;
	InputStream  input = null;
	public ZnrSocket() throws IOException{
		// Binding here makes a busy port fail construction, before run can start.
		server = new ServerSocket(PORT);
		ZnrUtil.Log("devtag", "new server socket");
	}
	@Override
	public void run() {
		Socket s = null;
		try {
			ZnrUtil.Log("devtag", "eaccept");
			s = server.accept();
			input= s.getInputStream();
			ZnrUtil.Log("devtag", "getInputStream:"+s.isConnected());
			byte b[] = new byte[1024];
			int temp = 0;
			StringBuffer sb = new StringBuffer();
			// read returns -1 only once the client ends its output, which ends the loop.
			while ((temp = input.read(b)) != -1) {
			    ZnrUtil.Log("devtag", "recieve:"); 
				sb.append(new String(b, 0, temp, "UTF-8"));
				ZnrUtil.Log("devtag", "sb:"+sb.toString());
			}
		} catch (IOException e) {
			ZnrUtil.Log("devtag", "e"+e.getMessage());
		} finally {
			// s is still null when accept fails, leaving nothing to close.
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					ZnrUtil.Log("devtag", "e"+e.getMessage());
				}
			}
		}
	}
	private void CloseSocket(DatagramSocket m_socket) throws IOException {
		m_socket.close();
	}
}
