/*
 * Serves as the central Handler that gathers connections from every source and routes them.
 * Acceptors post MT_GOT_CONNECTION for incoming sockets, and a ConnectionIdentification thread
 * reads each one's first JSON object to get a pid; MT_GOT_CONNECTION_ID then passes the connection
 * to ShareService.gotConnection or closes it. Outgoing connections come from per-transport creator
 * threads set up by setPeerAddress or setBluetoothAddress: createConnection registers a callback
 * under a rising id, and MT_CONNECTION_CREATED later delivers the connection to it. The worker
 * threads only post messages back to this Handler.
 */
package me.hada.share.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import me.hada.util.LogEx;
import me.hada.util.MessageThread;

import org.json.JSONObject;

public class ConnectionMgr extends Handler {
	public static final int MT_CONNECTION_CREATED = 0;
	public static final int MT_GOT_CONNECTION = 1;
	public static final int MT_GOT_CONNECTION_ID = 2;

	private final ShareService m_service;
	private TCPConnectionCreater m_tcp_connection_creator;
	private BluetoothConnectionCreater m_bluetooth_connection_creator;
	/**
	 * Holds pending outgoing requests keyed by callback id; each entry is removed when its
	 * MT_CONNECTION_CREATED arrives.
	 */
	private HashMap<Integer, ConnectCallback> m_connect_cbs = new HashMap<Integer, ConnectCallback>();
	/**
	 * Incremented for every registered request, so one createConnection with both creators set
	 * uses two consecutive ids, e.g. 4 for TCP and 5 for Bluetooth.
	 */
	private int m_callback_id = 0;
	public final AcceptSocketTask m_socket_acceptor;
	public final BluetoothConnAcceptor m_bluetooth_acceptor;
	/**
	 * Null before Gingerbread MR1, where only the secure listener runs.
	 */
	public final BluetoothConnAcceptor m_bluetooth_acceptor_new;
	private ArrayList<ConnectionIdentification> m_connection_identifications = new ArrayList<ConnectionIdentification>();

	public interface ConnectCallback {
		public void onConnected(ConnectionBase connection);
	}
	
	public ConnectionMgr(ShareService service) {
		m_service = service;
		m_socket_acceptor = new AcceptSocketTask(this);
		m_bluetooth_acceptor = new BluetoothConnAcceptor(this, service.m_bluetooth_mgr, false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			m_bluetooth_acceptor_new = null;
		} else {
			m_bluetooth_acceptor_new = new BluetoothConnAcceptor(this, service.m_bluetooth_mgr, true);
		}
	}

	public void close() {
		closeSocketAcceptor();
		closeBluetoothAcceptor();
		closeTcpConnectionCreator();
		closeBluetoothConnectionCreator();
		// Each pending identification is interrupted and its connection closed before the list is
		// emptied.
		for (ConnectionIdentification connection_identification : m_connection_identifications) {
			connection_identification.close();
		}
		m_connection_identifications.clear();
	}
	
	public void closeSocketAcceptor() {
		m_socket_acceptor.close();
	}
	
	public void closeBluetoothAcceptor() {
		m_bluetooth_acceptor.close();
		if (null != m_bluetooth_acceptor_new) {
			m_bluetooth_acceptor_new.close();
		}
	}

	public void closeTcpConnectionCreator() {
		if (m_tcp_connection_creator != null) {
			m_tcp_connection_creator.close();
			m_tcp_connection_creator = null;
		}
	}
	
	public void closeBluetoothConnectionCreator() {
		if (m_bluetooth_connection_creator != null) {
			m_bluetooth_connection_creator.close();
			m_bluetooth_connection_creator = null;
		}
	}

	public void setPeerAddress(String ip, int port) {
		// Starts a worker thread for this peer; createConnection only queues TCP requests once a
		// creator has been set here.
		m_tcp_connection_creator = new TCPConnectionCreater(ip, port);
		m_tcp_connection_creator.start();
	}

	public void setBluetoothAddress(String addr) {
		LogEx.v("addr: " + addr);
		m_bluetooth_connection_creator = new BluetoothConnectionCreater(addr);
		m_bluetooth_connection_creator.start();
	}
	
	/**
	 * With no creator set, the callback is never registered or called. With both set, the same
	 * callback can fire twice, once per transport, and ControlChannel.onConnected closes the later
	 * connection once one is ready.
	 */
	public void createConnection(ConnectCallback connect_cb, JSONObject pre_send_obj) {
		if (null != m_tcp_connection_creator) {
			m_connect_cbs.put(m_callback_id, connect_cb);
			m_tcp_connection_creator.create(m_callback_id++, pre_send_obj);
		}
		
		if (null != m_bluetooth_connection_creator) {
			m_connect_cbs.put(m_callback_id, connect_cb);
			m_bluetooth_connection_creator.create(m_callback_id++, pre_send_obj);
		}
	}

	public void sendMessage(int type, int int_val, Object obj) {
		// The connection or identification goes in obj and the id in arg1; handleMessage unpacks
		// them by type.
		Message msg = Message.obtain(null, type, int_val, 0, obj);
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		int type = msg.what;
		LogEx.v("type: " + type);
		switch (type) {
			case MT_CONNECTION_CREATED:
				handleConnectionCreated(msg.arg1, (ConnectionBase)msg.obj);
				break;

			case MT_GOT_CONNECTION:
				handleGotConnection((ConnectionBase)msg.obj);
				break;
				
			case MT_GOT_CONNECTION_ID:
				handleGotConnectionID(msg.arg1, (ConnectionIdentification)msg.obj);
				break;

			default:
				LogEx.e("unexpected type: " + type);
				break;
		}
	}

	private void handleConnectionCreated(int callback_id, ConnectionBase connection) {
		LogEx.v("callback_id: " + callback_id);
		// Removing the entry lets each id be delivered only once; a connection with no callback
		// for its id, or one that failed to connect, is closed instead.
		ConnectCallback connect_cb = m_connect_cbs.remove(callback_id);
		if (connect_cb == null || !connection.isConnected()) {
			connection.close();
		} else {
			connect_cb.onConnected(connection);
		}
	}

	public void handleGotConnection(ConnectionBase connection) {
		// Incoming connections must identify themselves before the service sees them, and the
		// thread blocks until the first object arrives.
		ConnectionIdentification connection_identification = new ConnectionIdentification(connection);
		m_connection_identifications.add(connection_identification);
		connection_identification.start();
	}
	
	public void handleGotConnectionID(int id, ConnectionIdentification connection_identifier) {
		LogEx.v("id-" + id);
		m_connection_identifications.remove(connection_identifier);
		// ConnectionIdentification posts -1 when reading fails, so a negative id drops the
		// connection; a missing "pid" field gives optInt's default of 0.
		if (id >= 0) {
			m_service.gotConnection(id, connection_identifier.m_connection);
		} else {
			connection_identifier.m_connection.close();
		}
	}

	private class ConnectionIdentification extends Thread {
		public final ConnectionBase m_connection;
		
		public ConnectionIdentification(ConnectionBase connection) {
			m_connection = connection;
		}

		void close() {
			interrupt();
			m_connection.close();
		}

		@Override
		public void run() {
			try {
				// The peer's first JSON object carries its "pid", which identifies the connection.
				JSONObject object = m_connection.readObject();
				sendMessage(MT_GOT_CONNECTION_ID, object.optInt("pid"), this);
			} catch (Exception e) {
				LogEx.i(e.toString());
				sendMessage(MT_GOT_CONNECTION_ID, -1, this);
			}
		}
	}
	
	private class TCPConnectionCreater extends MessageThread {
		private final String m_peer_ip;
		private final int m_peer_port;

		public TCPConnectionCreater(String peer_ip, int peer_port) {
			m_peer_ip = peer_ip;
			m_peer_port = peer_port;
		}
		
		/**
		 * Queues the request on the creator's own thread so the blocking connect runs off the
		 * caller's thread; the callback id travels in what.
		 */
		public void create(int callback_id, JSONObject pre_send_obj) {
			LogEx.v("callback_id: " + callback_id);
			Message msg = Message.obtain(null, callback_id, pre_send_obj);
			sendMessage(msg);
		}
		
		@Override
		protected void handleMessage(Message msg) {
			int callback_id = msg.what;
			JSONObject pre_send_obj = (JSONObject)msg.obj;
			LogEx.v("callback_id: " + callback_id);
			// Each request opens a new TCP connection, and the pre-send object is written before
			// the connection is reported back.
			TCPConnection connection = new TCPConnection(m_peer_ip, m_peer_port);
			if (connection.isConnected() && pre_send_obj != null) {
				try {
					connection.writeObject(pre_send_obj);
				} catch (IOException e) {
					LogEx.v(e.toString());
					// a connection whose first object failed is closed, so it is not handed on as made
					connection.close();
				}
			}
			// Posted even when connecting failed, so handleConnectionCreated still removes the
			// callback and closes the connection.
			ConnectionMgr.this.sendMessage(MT_CONNECTION_CREATED, callback_id, connection);
		}
	}

	private class BluetoothConnectionCreater extends MessageThread {
		private final BluetoothAdapter m_adapter;
		private final BluetoothDevice m_device;

		public BluetoothConnectionCreater(String addr) {
			m_adapter = m_service.m_bluetooth_mgr.m_adapter;
			// getRemoteDevice rejects a malformed address by throwing, so the creator is never
			// built in that case.
			m_device = m_adapter.getRemoteDevice(addr);
		}

		public void create(int callback_id, JSONObject pre_send_obj) {
			LogEx.v("callback_id: " + callback_id);
			// Requests are queued only when a device was found.
			if (m_device != null) {
				Message msg = Message.obtain(null, callback_id, pre_send_obj);
				sendMessage(msg);
			}
		}

		@Override
		protected void handleMessage(Message msg) {
			int callback_id = msg.what;
			JSONObject pre_send_obj = (JSONObject)msg.obj;
			LogEx.v("callback_id: " + callback_id);
			// The constructor can block through up to five attempts two seconds apart, which keeps
			// this thread busy for about ten seconds per failing request.
			BluetoothConnection connection = new BluetoothConnection(m_device, m_adapter);
			if (connection.isConnected() && pre_send_obj != null) {
				try {
					connection.writeObject(pre_send_obj);
				} catch (IOException e) {
					LogEx.v(e.toString());
					// a connection whose first object failed is closed, so it is not handed on as made
					connection.close();
				}
			}
			ConnectionMgr.this.sendMessage(MT_CONNECTION_CREATED, callback_id, connection);
		}
	}
}
