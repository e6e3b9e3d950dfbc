/*
 * Implements ConnectionBase over a TCP socket, either dialling ip:port or wrapping an accepted
 * socket. Both paths enable keepalive and wrap the socket streams in the inherited data streams.
 */
package me.hada.share.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import me.hada.util.LogEx;

public class TCPConnection extends ConnectionBase {

	public TCPConnection(String ip, int port) {
		LogEx.v("ip: " + ip + ", port: " + port);
		try {
			m_socket = new Socket(ip, port);
		} catch (Exception e) {
			LogEx.i(e.toString());
			return;
		}
		init();
	}

	public TCPConnection(Socket socket) {
		m_socket = socket;
		init();
	}

	private void init() {
		try {
			m_socket.setKeepAlive(true);
			m_in_stream = new DataInputStream(m_socket.getInputStream());
			m_out_stream = new DataOutputStream(m_socket.getOutputStream());
		} catch (IOException e) {
			LogEx.i(e.toString());
		}
	}

	@Override
	public boolean isConnected() {
		return null != m_socket && m_socket.isConnected();
	}

	@Override
	public int type() {
		return T_TCP;
	}
	
	@Override
	public void close() {
		super.close();
		try {
			if (null != m_socket) {
				m_socket.close();
				// Nulling the socket makes a second close() skip it.
				m_socket = null;
			}
		} catch (IOException e) {
			LogEx.i(e.toString());
		}
	}

	private Socket m_socket;
}
