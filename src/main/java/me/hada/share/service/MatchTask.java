/*
 * Runs one matchmaking round with a remote server on its own thread. init puts the device's socket
 * IP and port, Bluetooth address, device id, Wi-Fi BSSID and cached coordinates into a JSON
 * request and starts the thread. run sends it, replaces the JSON with the server's reply and posts
 * MT_MATCH_SUCC or MT_MATCH_FAILED to ShareService. handleMatchResult then applies the reply.
 */
package me.hada.share.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import me.hada.util.IOUtils;
import me.hada.util.LogEx;
import me.hada.util.Util;

import org.json.JSONObject;

public class MatchTask extends Thread {
	private ShareService m_service;
	private JSONObject m_json_obj;
	private volatile Socket m_socket;

	public MatchTask(ShareService service) {
		m_service = service;
	}

	/**
	 * Interrupting first lets run tell a deliberate close from a network failure, so no
	 * MT_MATCH_FAILED is posted after close.
	 */
	public void close() {
		interrupt();
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
				LogEx.i(e.toString());
			}
		}
	}

	public boolean init(AcceptSocketTask socket_acceptor,
			BluetoothConnAcceptor bluetooth_acceptor, BluetoothConnAcceptor bluetooth_acceptor_new) {
		try {
			m_json_obj = new JSONObject();

			boolean res = false;
			JSONObject exchange_data = new JSONObject();

			// The request goes out if at least one acceptor initialises; if none does, init
			// returns false without starting the thread.
			if (socket_acceptor.init()) {
				res = true;

				exchange_data.put("ip", socket_acceptor.getLocalIp());
				exchange_data.put("port", socket_acceptor.getLocalPort());

				WifiManager wifi_mgr = (WifiManager) m_service.m_context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifi_info = wifi_mgr.getConnectionInfo();
				if (wifi_info != null) {
					String wifi_id = wifi_info.getBSSID();
					if (wifi_id != null) {
						m_json_obj.put("wifi", wifi_id);
					}
				}
			}

			if (bluetooth_acceptor.init()) {
				res = true;

				exchange_data.put("bt_addr", bluetooth_acceptor.getAddr());
			}
			
			// A successful newer acceptor overwrites the first one's bt_addr and marks the request
			// with new=1.
			if(bluetooth_acceptor_new != null) {
				if(bluetooth_acceptor_new.init()) {
					res = true;
					
					exchange_data.put("bt_addr", bluetooth_acceptor_new.getAddr());
					m_json_obj.put("new", 1);
				}
			}

			if (!res) {
				LogEx.w("accept failed");
			} else {
				exchange_data.put("id", m_service.getDeviceId());

				m_json_obj.put("ed", exchange_data);

				// Zero means no coordinate is known, so x and y are left out of the request.
				final int xcoor = m_service.m_location_service.getXcoor();
				if (xcoor != 0) {
					m_json_obj.put("x", xcoor);
					m_json_obj.put("y", m_service.m_location_service.getYcoor());
				}

				start();
				return true;
			}
		} catch (Exception e) {
			LogEx.i(e.toString());
		}

		return false;
	}

	@Override
	public void run() {
		LogEx.v("m_json_obj: " + m_json_obj);

		try {
			m_socket = new Socket(System.getProperty("share.server", "share.example"), 30301);
			// a close() that came before the socket was set could not close it
			if (isInterrupted()) {
				m_socket.close();
			}
			sendToServer();
			recvFromServer();
			m_service.sendMessage(ShareService.MT_MATCH_SUCC, 0, null, 0);
		} catch (Exception e) {
			LogEx.i(e.toString());
			if (!isInterrupted()) {
				m_service.sendMessage(ShareService.MT_MATCH_FAILED, 0, null, 0);
			}
		}
	}

	public void handleMatchResult() {
		try {
			// m_json_obj now holds the server reply, so this must run only after MT_MATCH_SUCC.
			// Below GINGERBREAD_MR1 only the master takes the peer Bluetooth address, and it
			// closes its own acceptor; from that level up both sides take the address.
			if (m_json_obj.optInt("master") != 0) {
				m_service.setMaster();
				setBluetoothAddress();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
					m_service.m_connection_mgr.closeBluetoothAcceptor();
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					setBluetoothAddress();
				}
			}

			String id = m_json_obj.optString("id");
			String ip = m_json_obj.optString("ip");
			int port = m_json_obj.optInt("port");
			LogEx.i("id: " + id + ", ip: " + ip + ", port: " + port);

			m_service.setPeerDeviceId(id);
			
			// optString returns an empty string when ip is absent, so such a reply leaves the peer
			// socket address unset.
			if (ip != null && !ip.equals("")) {
				m_service.setPeerAddress(ip, port);
			}
			m_service.startControlChannel();
		} catch (Exception e) {
			LogEx.e(e.toString());
			m_service.onConnectStateChange(IShareService.ResultCode.ERR_MATCH_FAILED);
		}
	}

	private void setBluetoothAddress() {
		String bluetooth_addr = m_json_obj.optString("bt_addr");
		LogEx.v("bluetooth_addr: " + bluetooth_addr);
		if (bluetooth_addr != null && !bluetooth_addr.equals("")) {
			m_service.setBluetoothAddress(bluetooth_addr);
		}
	}

	private void sendToServer() throws Exception {
		String obj_str = m_json_obj.toString();
		LogEx.v("obj_str: " + obj_str);

		DataOutputStream out_stream = new DataOutputStream(
				m_socket.getOutputStream());
		// Frame is a 4-byte big-endian length followed by the string, one byte per char since
		// writeBytes keeps only the low byte; the reply is read with the same framing.
		out_stream.writeInt(obj_str.length());
		out_stream.writeBytes(obj_str);
	}

	private void recvFromServer() throws Exception {
		DataInputStream in_stream = new DataInputStream(
				m_socket.getInputStream());
		int len = in_stream.readInt();
		LogEx.v("len: " + len);

		// Replies over 64 KiB are checked before the buffer is allocated; a negative length makes
		// the allocation throw, which run reports as a failed match.
		Util.throwIf(len > 64 * 1024);

		byte[] buffer = new byte[len];
		IOUtils.read(in_stream, buffer, buffer.length);
		String str = new String(buffer);
		LogEx.v(str);
		m_json_obj = new JSONObject(str);
	}

}
