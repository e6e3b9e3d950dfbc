/*
 * Provides the framing shared by TCP and Bluetooth connections: subclasses set the two data
 * streams, and JSON objects travel as a 4-byte big-endian length followed by that many UTF-8
 * bytes. writeObject and readObject mirror each other and build on the int and byte-array helpers.
 */
package me.hada.share.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.hada.util.IOUtils;
import me.hada.util.LogEx;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionBase {
	/**
	 * Sets a cap of 1 MiB (1048576 bytes) on an incoming object, checked before the receive buffer
	 * is allocated.
	 */
	private final int MAX_OBJECT_LEN = 1 * 1024 * 1024;
	protected DataInputStream m_in_stream;
	protected DataOutputStream m_out_stream;
	
	public static final int T_TCP = 0;
	public static final int T_BLUETOOTH = 1;

	public void close() {
		try {
			// Flushing first sends any buffered output before the stream closes; each stream is
			// closed in its own try, so a failure on one still lets the other close.
			if (m_out_stream != null) {
				m_out_stream.flush();
				m_out_stream.close();
			}
		} catch (IOException e) {
			LogEx.i(e.toString());
		}

		try {
			if (m_in_stream != null) {
				m_in_stream.close();
			}
		} catch (IOException e) {
			LogEx.i(e.toString());
		}
	}

	public void writeInt(int val) throws IOException {
		m_out_stream.writeInt(val);
	}

	public void write(byte[] buffer, int length) throws IOException {
		m_out_stream.write(buffer, 0, length);
	}

	public int readInt() throws IOException {
		return m_in_stream.readInt();
	}

	public void read(byte[] buffer) throws IOException {
		IOUtils.read(m_in_stream, buffer, buffer.length);
	}

	public void read(byte[] buffer, int len) throws IOException {
		IOUtils.read(m_in_stream, buffer, len);
	}

	public abstract boolean isConnected();
	public abstract int type();

	public void writeObject(JSONObject object) throws IOException {
		String strmsg = object.toString();
		LogEx.v(strmsg);
		byte[] byte_msg = strmsg.getBytes("UTF-8");
		// For example, the object {} is sent as the int 2 followed by the two bytes of "{}".
		writeInt(byte_msg.length);
		write(byte_msg, byte_msg.length);
	}

	public JSONObject readObject() throws IOException, JSONException {
		int obj_len = readInt();
		// A peer that announces more than MAX_OBJECT_LEN, for example 2000000 bytes, is rejected
		// before any buffer is allocated.
		if (obj_len > MAX_OBJECT_LEN) {
			throw new IOException("invalid object len: " + obj_len);
		}
		byte[] byte_msg = new byte[obj_len];
		read(byte_msg);
		String strmsg = new String(byte_msg, "UTF-8");
		LogEx.v(strmsg);
		return new JSONObject(strmsg);
	}
}
