/*
 * Accepts incoming Bluetooth RFCOMM connections and passes each one to ConnectionMgr as a
 * BluetoothConnection via MT_GOT_CONNECTION. The is_new flag picks either an insecure listener
 * under SHARE_UUID_NEW or a secure one under SHARE_UUID, so ConnectionMgr can run one of each.
 * init reads the adapter address, opens the first listener and starts the thread. After every
 * accept, whether it succeeds or fails, the listener is closed and reopened.
 */
package me.hada.share.service;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import me.hada.util.LogEx;

public class BluetoothConnAcceptor extends Thread {
	private final ConnectionMgr m_connection_mgr;
	private final BluetoothMgr m_bluetooth_mgr;
	private BluetoothServerSocket m_server_socket;
	/**
	 * Filled by init from the local adapter; it stays null when there is no adapter.
	 */
	public String m_addr;
	private boolean m_is_new;
	
	public BluetoothConnAcceptor(ConnectionMgr connection_mgr, BluetoothMgr bluetooth_mgr, boolean is_new) {
		m_connection_mgr = connection_mgr;
		m_bluetooth_mgr = bluetooth_mgr;
		m_is_new = is_new;
	}

	public boolean init() {
		boolean succ = false;

		// The adapter is null when BluetoothMgr.open found no Bluetooth or was never called, and
		// then init returns false without starting the thread.
		if (m_bluetooth_mgr.m_adapter != null) {
			m_addr = m_bluetooth_mgr.m_adapter.getAddress();
			LogEx.v("m_addr: " + m_addr);
			if (m_addr != null) {
				if (listen()) {
					this.start();
					succ = true;
				}
			}
		}

		return succ;
	}

	public String getAddr() {
		return m_addr;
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
		// close sets the interrupt flag and closes the server socket; the closed socket makes
		// accept throw, and the flag check then ends the thread instead of listening again.
		while (!isInterrupted()) {
			try {
				BluetoothSocket socket = m_server_socket.accept();
				LogEx.v("socket: " + socket);
				m_connection_mgr.sendMessage(ConnectionMgr.MT_GOT_CONNECTION, 0, new BluetoothConnection(socket));
			} catch (Exception e) {
				LogEx.v(e.toString());
				if (isInterrupted()) {
					return;
				}
			}
			
			// Each server socket serves a single accept; a fresh listener is opened for the next
			// peer.
			try {
				m_server_socket.close();
			} catch (Exception e2) {
				LogEx.w(e2.toString());
			}
			listen();
		}
	}

	/**
	 * Replaces m_server_socket with a new listener; if the adapter throws, it returns false and
	 * the old reference is left in place.
	 */
	private boolean listen() {
		boolean succ = false;
		
		try {
			if (m_is_new) {
				m_server_socket = m_bluetooth_mgr.m_adapter.listenUsingInsecureRfcommWithServiceRecord("share_new", BluetoothMgr.SHARE_UUID_NEW);
			} else {
				m_server_socket = m_bluetooth_mgr.m_adapter.listenUsingRfcommWithServiceRecord("share", BluetoothMgr.SHARE_UUID);
			}
			succ = true;
		} catch (IOException e) {
			LogEx.w(e.toString());
		}
		
		return succ;
	}
}
