/*
 * Listens for incoming TCP peers on a port the system picks and hands each accepted socket to
 * ConnectionMgr through an MT_GOT_CONNECTION message, wrapped as a TCPConnection. init must
 * succeed before getLocalPort is used, because init creates the server socket and starts the
 * accept thread. close ends the thread by closing the server socket.
 */
package me.hada.share.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import me.hada.netlib.Util;
import me.hada.util.LogEx;

public class AcceptSocketTask extends Thread {
	private final ConnectionMgr m_connection_mgr;
	private ServerSocket m_server_socket;
	private String m_local_ip;

	public AcceptSocketTask(ConnectionMgr connection_mgr) {
		m_connection_mgr = connection_mgr;
	}

	public boolean init() {
		boolean succ = false;

		m_local_ip = Util.getLocalIp();
		if (null == m_local_ip) {
			LogEx.i("getLocalIp failed");
		} else {
			try {
				// Port 0 lets the system choose a free port, and getLocalPort reports which one it
				// picked.
				m_server_socket = new ServerSocket(0);
			} catch (IOException ex) {
				LogEx.i(ex.toString());
				return succ;
			}
			this.start();
			succ = true;
		}

		return succ;
	}

	public String getLocalIp() {
		return m_local_ip;
	}

	public int getLocalPort() {
		return m_server_socket.getLocalPort();
	}

	void close() {
		interrupt();
		if (m_server_socket != null) {
			try {
				m_server_socket.close();
			} catch (IOException e) {
				LogEx.i(e.toString());
			}
		}
	}

	@Override
	public void run() {
		LogEx.v("m_server_socket: " + m_server_socket);
		// The loop ends on the first exception, including the one accept throws once close has
		// shut the server socket; interrupt alone does not unblock accept.
		while (true) {
			try {
				Socket socket = m_server_socket.accept();
				LogEx.v("socket: " + socket);
				m_connection_mgr.sendMessage(ConnectionMgr.MT_GOT_CONNECTION, 0, new TCPConnection(socket));
			} catch (Exception e) {
				LogEx.v(e.toString());
				break;
			}
		}
	}
}
