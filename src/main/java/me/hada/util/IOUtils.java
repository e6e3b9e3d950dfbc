package me.hada.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream helpers, and the frame of the PC link: a 4-byte length of the UTF-8 JSON command, a
 * 4-byte length of the file data that follows it (0 for a plain command), the JSON, then the data.
 */
public class IOUtils
{
	public static class ObjectData
	{
		public JSONObject m_object;
		public int m_data_len;
	}

	/**
	 * Reads exactly len bytes into buffer, or throws when the stream ends first.
	 */
	public static void read(InputStream in_stream, byte[] buffer, int len) throws IOException
	{
		int offset = 0;
		while (offset < len)
		{
			int read_len = in_stream.read(buffer, offset, len - offset);
			if (read_len < 0)
			{
				throw new EOFException("read " + offset + " of " + len);
			}
			offset += read_len;
		}
	}

	/**
	 * The file data, if any, lands in buf, which must hold it.
	 */
	public static ObjectData readObjectData(DataInputStream in_stream, byte[] buf) throws IOException, JSONException
	{
		int object_len = in_stream.readInt();
		int data_len = in_stream.readInt();
		if (object_len < 0 || data_len < 0 || data_len > buf.length)
		{
			throw new IOException("invalid frame, object_len: " + object_len + ", data_len: " + data_len);
		}

		byte[] object_bytes = new byte[object_len];
		read(in_stream, object_bytes, object_len);
		read(in_stream, buf, data_len);

		ObjectData obj_data = new ObjectData();
		obj_data.m_object = new JSONObject(new String(object_bytes, "UTF-8"));
		obj_data.m_data_len = data_len;
		return obj_data;
	}

	/**
	 * Writes one frame in a single write, so that a frame is never split by another writer.
	 */
	public static void writeObjectData(DataOutputStream out_stream, JSONObject object, byte[] data, int len) throws IOException
	{
		byte[] object_bytes = object.toString().getBytes("UTF-8");
		int data_len = (data == null) ? 0 : len;

		byte[] frame = new byte[8 + object_bytes.length + data_len];
		putInt(frame, 0, object_bytes.length);
		putInt(frame, 4, data_len);
		System.arraycopy(object_bytes, 0, frame, 8, object_bytes.length);
		if (data_len > 0)
		{
			System.arraycopy(data, 0, frame, 8 + object_bytes.length, data_len);
		}
		out_stream.write(frame);
		out_stream.flush();
	}

	private static void putInt(byte[] buf, int offset, int val)
	{
		buf[offset] = (byte) (val >>> 24);
		buf[offset + 1] = (byte) (val >>> 16);
		buf[offset + 2] = (byte) (val >>> 8);
		buf[offset + 3] = (byte) val;
	}
}
