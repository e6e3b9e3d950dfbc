/*
 * Wraps a Bluetooth RFCOMM socket as a ConnectionBase, either by connecting out to a remote device
 * or by adopting a socket an acceptor has already accepted. Both paths end in init, which opens
 * the data streams and sets the connected flag that ConnectionMgr checks before handing the
 * connection on. close tears down both the streams and the socket.
 */
package me.hada.share.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.hada.util.LogEx;

@SuppressLint("NewApi")
public class BluetoothConnection extends ConnectionBase {
	private BluetoothSocket m_socket;
	private boolean m_is_connected;

	public BluetoothConnection(BluetoothDevice device, BluetoothAdapter adapter) {
		LogEx.v("device: " + device);
		int failed_cnt = 0;
		
		// retry the connect up to 5 times, waiting 2 seconds between attempts
		while (failed_cnt < 5) {
			try {
				// Before Gingerbread MR1 only the secure socket with SHARE_UUID is used; later
				// versions use the insecure socket with SHARE_UUID_NEW, which matches the is_new
				// acceptor ConnectionMgr runs on those versions.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
					m_socket = device.createRfcommSocketToServiceRecord(BluetoothMgr.SHARE_UUID);
				} else {
					m_socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothMgr.SHARE_UUID_NEW);
				}
				// Discovery is cancelled before each attempt because an ongoing scan slows down
				// Bluetooth connects.
				adapter.cancelDiscovery();
				m_socket.connect();
				init();
				break;
			} catch (IOException e) {
				LogEx.i(e.toString());
				// Closing clears m_socket so the next attempt builds a fresh socket; after five
				// failures the object stays unconnected and isConnected returns false.
				close();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e2) {
					break;
				}
				++failed_cnt;
			}
		}
	}

	public BluetoothConnection(BluetoothSocket socket) {
		m_socket = socket;
		init();
	}

	/**
	 * If either stream cannot be obtained, the flag stays false and the caller treats the
	 * connection as failed.
	 */
	private void init() {
		try {
			m_in_stream = new DataInputStream(m_socket.getInputStream());
			m_out_stream = new DataOutputStream(m_socket.getOutputStream());
			m_is_connected = true;
		} catch (IOException e1) {
			LogEx.i(e1.toString());
		}
	}

	@Override
	public boolean isConnected() {
		return m_is_connected;
	}

	@Override
	public int type() {
		return T_BLUETOOTH;
	}

	@Override
	public void close() {
		super.close();
		try {
			if (m_socket != null) {
				m_socket.close();
				m_socket = null;
			}
		} catch (IOException e) {
			LogEx.i(e.toString());
		}
		m_is_connected = false;
	}
}
