/*
 * Sends JSON commands as UTF-8 datagrams to port 33086 and listens on 33085 for replies. start()
 * binds the listening socket with broadcast on and registers it with the SelectThread for reads.
 * onReadable() parses each datagram into a UDPCommand on the selector thread and posts it to the
 * SessionManager handler for handling. Sends go by unicast, to the subnet broadcast address found
 * at start, or to the all-hosts broadcast address.
 */
package me.hada.share.pc;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

import me.hada.netlib.Util;
import me.hada.util.LogEx;

import org.json.JSONObject;

public class UDPManager extends SelectHandler {
	private static final int SEND_PORT = 33086;
	/**
	 * The system property "share.broadcast" can replace the default all-hosts address.
	 */
	private static final SocketAddress WHOLE_BROADCAST_ADDR = new InetSocketAddress(System.getProperty("share.broadcast", "255.255.255.255"),SEND_PORT);
	private static final int LISTEN_PORT = 33085;

	private final SelectThread m_selector;
	private final SessionManager m_manager;
	
	private DatagramChannel m_channel;
	private ByteBuffer m_recv_buf;
	private SocketAddress m_broadcast_addr;
	
	public UDPManager(SelectThread selector, SessionManager manager) {
		m_selector = selector;
		m_manager = manager;
	}
	
	public boolean isStarted() {
		return m_channel != null;
	}
	
	/**
	 * Returns false, with no channel, when no broadcast IP is found or any setup step throws;
	 * SessionManager then retries later.
	 */
	public boolean start(Context ctx) {
		boolean result = false;
		
		final String broadcast_ip = Util.getBroadcastIP(ctx);
		if (broadcast_ip == null) {
			LogEx.w("getBroadcastIP failed");
		} else {
			m_broadcast_addr = new InetSocketAddress(broadcast_ip, SEND_PORT);

			try {
				m_channel = DatagramChannel.open();

				// Buffer to hold the received data
				m_recv_buf = ByteBuffer.allocate(1024);

				// Bind the channel's socket to a particular port
				final DatagramSocket socket = m_channel.socket();
				socket.bind(new InetSocketAddress(LISTEN_PORT));
				socket.setBroadcast(true);

				// register OP_READ
				m_selector.register(m_channel, SelectionKey.OP_READ, this);
			} catch (Exception e) {
				LogEx.w(e.toString());
				// a failed start leaves no channel, so isStarted() stays false and start() may be
				// tried again
				close();
				m_channel = null;
				return result;
			}

			LogEx.v("start succ");
			result = true;
		}

		return result;
	}
	
	public void close() {
		if (m_channel != null) {
			try {
				m_channel.close();
			} catch (IOException ex) {
				LogEx.w(ex.toString());
			}
		}
	}

	public void send(JSONObject obj, String toIP) {
		final InetSocketAddress address = new InetSocketAddress(toIP, SEND_PORT);
		doSend(obj, address);
	}

	public void sendBroadcast(JSONObject obj) {
		doSend(obj, m_broadcast_addr);
	}

	public void sendWholeBroadcast(JSONObject obj) {
		doSend(obj, WHOLE_BROADCAST_ADDR);
	}
	
	/**
	 * Any failure, including a send before start, is only logged and the command is lost.
	 */
	private void doSend(JSONObject obj, SocketAddress address) {
		try {
			final byte[] data = obj.toString().getBytes("UTF-8");
			final ByteBuffer send_buf = ByteBuffer.wrap(data);
			m_channel.send(send_buf, address);
		} catch (Exception ex) {
			LogEx.w(ex.toString());
		}
	}
	
	@Override
	public void onReadable() {
		// Clearing resets the position, so after receive it equals the number of bytes read; a
		// null address means no datagram was ready.
		m_recv_buf.clear();
		try {
			final InetSocketAddress address = (InetSocketAddress) m_channel
					.receive(m_recv_buf);
			if (address != null) {
				final String text = new String(m_recv_buf.array(), 0,
						m_recv_buf.position(), "UTF-8");
				String ip = address.getAddress().getHostAddress();
				JSONObject object = new JSONObject(text);
				// For a loopback sender the "ip" field replaces the address, or an empty string if
				// it is absent.
				if (ip.equals("127.0.0.1")) {
					// local messages carry the sender ip in the payload
					ip = object.optString("ip");
				}

				UDPCommand cmd = new UDPCommand(object, ip);
				m_manager.sendMessage(SessionManager.MT_UDP_COMMAND, cmd, 0L);
			}
		} catch (Exception ex) {
			LogEx.w(ex.toString());
		}
	}
	
	/**
	 * Pairs the parsed JSON with the sender IP that SessionManager uses as the session key.
	 */
	public class UDPCommand {
		public final JSONObject m_object;
		public final String m_ip;
		
		public UDPCommand(JSONObject object, String ip) {
			m_object=object; m_ip=ip;
		}
	}
}
