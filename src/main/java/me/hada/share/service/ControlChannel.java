/*
 * Builds and runs the control link between two ShareService peers over whichever connection
 * becomes ready first. start asks ConnectionMgr for outgoing connections with an empty pre-send
 * object, and onConnected starts a CommandReceiver on each connection that arrives. The master
 * side adopts the first connection at once and starts a CommandSender. On the other side, the
 * first object received marks its connection ready, and handleConnectionReady drops the other
 * receivers and starts the sender. Later objects become handleControlCommand calls, and a read or
 * write failure on the ready connection closes the channel and reports ERR_CONNECT_FAILED.
 */
package me.hada.share.service;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;

import me.hada.util.LogEx;
import me.hada.util.MessageThread;

import org.json.JSONObject;

public class ControlChannel extends Handler implements ConnectionMgr.ConnectCallback {
	private static final int MT_CONNECTION_BROKEN = 0;
	private static final int MT_CONNECTION_READY = 1;
	private static final int MT_RECV_CMD = 2;

	private ArrayList<CommandReceiver> m_cmd_receivers = new ArrayList<CommandReceiver>();
	private CommandSender m_cmd_sender;
	private ShareService m_service;
	/**
	 * Set at construction; check gives up 30 seconds after this if no connection is ready.
	 */
	private long m_create_time;
	/**
	 * Stays zero until setKeepaliveTime(true) arms it, and while it is zero no keepalive timeout
	 * applies.
	 */
	private long m_last_keepalive_time;
	private long m_start_time;
	/**
	 * Written by receiver threads as well as the handler thread; it decides which connection
	 * carries commands.
	 */
	private ConnectionBase m_ready_connection;

	public ControlChannel(ShareService service) {
		m_service = service;
		m_create_time = System.currentTimeMillis();
	}

	public void start() {
		m_start_time = System.currentTimeMillis();
		JSONObject pre_send_obj = new JSONObject();
		if (null != m_service.m_connection_mgr) {
			m_service.m_connection_mgr.createConnection(this, pre_send_obj);
		}
	}

	public void close() {
		if (m_cmd_sender != null) {
			m_cmd_sender.close();
			m_cmd_sender = null;
		}
		for (CommandReceiver cmd_receiver : m_cmd_receivers) {
			cmd_receiver.close();
		}
		m_cmd_receivers.clear();
		m_ready_connection = null;
	}

	/**
	 * With a ready connection, the channel stays alive unless keepalive is armed and more than
	 * 6000 ms have passed since the last one. Without one, it lives while within 30000 ms of
	 * creation and, once started, within 20000 ms of start. Created at 0 and started at 5000, a
	 * check at 26000 fails because 5000 + 20000 < 26000; a check at 36000 would fail the first
	 * limit anyway.
	 */
	public boolean check(long cur_ms) {
		boolean ret = false;

		if (m_ready_connection != null) {
			if (0 != m_last_keepalive_time && m_last_keepalive_time + 6000L < System.currentTimeMillis()) {
				LogEx.v("keepalive timeout");
			} else {
				ret = true;
			}
		} else if (m_create_time + 30000L >= cur_ms && (0 == m_start_time || m_start_time + 20000L >= cur_ms)) {
			ret = true;
		}

		return ret;
	}
	
	public void setKeepaliveTime(boolean force_set) {
		// Without force_set this only refreshes a timer that is already armed, so ordinary
		// keepalives never start the timeout on their own.
		if (force_set || 0 != m_last_keepalive_time) {
			m_last_keepalive_time = System.currentTimeMillis();
		}
	}
	
	public void sendCmd(JSONObject object) {
		// Commands sent before a sender exists are dropped.
		if (null != m_cmd_sender) {
			m_cmd_sender.send(object);
		}
	}
	
	public boolean useTcp() {
		return m_ready_connection != null && m_ready_connection.type() == ConnectionBase.T_TCP;
	}

	@Override
	public void onConnected(ConnectionBase connection) {
		LogEx.v("isMaster: " + m_service.isMaster() + ", m_ready_connection: " + m_ready_connection);
		// Only one connection carries commands, so extra ones, such as one arriving over the
		// second transport, are closed.
		if (null != m_ready_connection) {
			connection.close();
		} else {
			CommandReceiver cmd_receiver = new CommandReceiver(connection);
			m_cmd_receivers.add(cmd_receiver);
			cmd_receiver.start();
			// The master's sender first writes an empty object, which the other side's receiver
			// takes as the ready signal.
			if (m_service.isMaster()) {
				m_ready_connection = connection;
				m_cmd_sender = new CommandSender(connection);
				m_cmd_sender.start();
				m_service.onConnectStateChange(IShareService.ResultCode.SUCC);
			}
		}
	}

	public void sendMessage(int type, Object obj) {
		LogEx.v("type: " + type + ", obj: " + obj);
		Message msg = Message.obtain(null, type, obj);
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		int type = msg.what;
		LogEx.v("type: " + type);
		switch (type) {
		case MT_CONNECTION_BROKEN:
			handleConnectionBroken((ConnectionBase) msg.obj);
			break;

		case MT_RECV_CMD:
			m_service.handleControlCommand((JSONObject) msg.obj);
			break;

		case MT_CONNECTION_READY:
			handleConnectionReady((ConnectionBase) msg.obj);
			break;

		default:
			LogEx.e("invalid type: " + type);
			break;
		}
	}

	private void handleConnectionBroken(ConnectionBase connection) {
		LogEx.v("m_ready_connection: " + m_ready_connection + ", connection: " + connection);
		connection.close();
		// A failure on a connection that was never chosen only closes that connection, and the
		// channel survives.
		if (m_ready_connection == connection) {
			close();
			m_service.onConnectStateChange(IShareService.ResultCode.ERR_CONNECT_FAILED);
		}
	}

	private void handleConnectionReady(ConnectionBase connection) {
		ArrayList<CommandReceiver> remove_receivers = new ArrayList<CommandReceiver>();
		for (CommandReceiver cmd_receiver: m_cmd_receivers) {
			// Connections that lost the race are closed; their receivers end without reporting,
			// because close interrupts them before closing.
			if (cmd_receiver.m_connection != connection) {
				cmd_receiver.close();
				remove_receivers.add(cmd_receiver);
			}
		}
		m_cmd_receivers.removeAll(remove_receivers);
		
		m_cmd_sender = new CommandSender(connection);
		m_cmd_sender.start();
		m_service.onConnectStateChange(IShareService.ResultCode.SUCC);
	}

	private class CommandReceiver extends Thread {
		public final ConnectionBase m_connection;

		public CommandReceiver(ConnectionBase connection) {
			m_connection = connection;
		}

		void close() {
			interrupt();
			m_connection.close();
		}

		@Override
		public void run() {
			LogEx.v("enter");
			while (!isInterrupted()) {
				try {
					JSONObject object = m_connection.readObject();
					if (m_ready_connection == null) {
						// the first object received on a connection only marks it as ready
						m_ready_connection = m_connection;
						sendMessage(MT_CONNECTION_READY, m_connection);
					} else {
						sendMessage(MT_RECV_CMD, object);
					}
				} catch (Exception e) {
					LogEx.i(e.toString());
					// After close the interrupt flag suppresses the broken report, so closing a
					// receiver does not tear down the channel.
					if (!isInterrupted()) {
						sendMessage(MT_CONNECTION_BROKEN, m_connection);
					}
					break;
				}
			}
			LogEx.v("exit");
		}
	}

	private class CommandSender extends MessageThread {
		private final ConnectionBase m_connection;

		public CommandSender(ConnectionBase connection) {
			m_connection = connection;
			// The master queues an empty object first so it goes out ahead of any command and
			// serves as the peer's ready signal.
			if (m_service.isMaster()) {
				send(new JSONObject());
			}
		}
		
		@Override
		public void close() {
			super.close();
			m_connection.close();
		}

		public void send(JSONObject object) {
			Message msg = Message.obtain(null, 0, object);
			sendMessage(msg);
		}

		@Override
		protected void handleMessage(Message msg) {
			JSONObject object = (JSONObject) msg.obj;
			LogEx.v("object: " + object);
			try {
				m_connection.writeObject(object);
			} catch (IOException e) {
				LogEx.i(e.toString());
				// A write failure is reported the same way as a read failure, so
				// handleConnectionBroken tears down the channel if this is the ready connection.
				ControlChannel.this.sendMessage(MT_CONNECTION_BROKEN, m_connection);
			}
		}
	}
}
