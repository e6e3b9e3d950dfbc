/*
 * Wraps one TCP socket so callers never block: the public calls only queue messages, and
 * handleMessage performs each connect, command write or file chunk in turn. A separate receive
 * thread reads framed objects and either forwards them as commands or appends their payload to a
 * file registered through recvFile. An outgoing file goes out one chunk of at most 64 KiB per
 * message, with the next chunk queued again, so one send does not hold the message thread for the
 * whole file. close sets a flag first, so errors caused by the shutdown itself are not reported as
 * disconnects.
 */
package me.hada.share.pc;

import android.os.Message;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

import me.hada.util.IOUtils;
import me.hada.util.LogEx;
import me.hada.util.MessageThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs connects, command sends and file chunks one at a time on its own message thread, while a
 * RecvThread reads incoming data. The handler gets MT_CONNECTED when connected, MT_DISCONNECTED on
 * a connection error (with this socket), MT_FILETRANS_RESULT for a file result and MT_GOT_COMMAND
 * for a received command.
 */
public class PseudoAsynSocket extends MessageThread {

	/**
	 * Creates an unconnected socket; connect() must succeed before any send, since the output
	 * stream and the receive thread are only built after the connect.
	 */
	public PseudoAsynSocket(AsynSocketHandler handler) {
		m_handler = handler;
		m_socket = new Socket();
	}

	/**
	 * Takes a socket that is already connected, builds its streams and starts both threads at
	 * once; a later connect() then fails because start() throws.
	 */
	public PseudoAsynSocket(AsynSocketHandler handler, Socket s) {
		m_handler = handler;
		m_socket = s;
		init_socket();
		this.start();
	}

	// api
	public boolean connect(String ip, int port) {

		// start() throws IllegalThreadStateException when the thread was already started, so a
		// second connect returns false instead of queueing another connect.
		try {
			this.start();
		} catch (IllegalThreadStateException e) {
			LogEx.w(e.toString());
			return false;
		}

		// The blocking connect runs later on the message thread; true only means it was queued.
		sendMessage(MT_CONNECT, new InetSocketAddress(ip, port));
		return true;
	}

	/**
	 * State of one outgoing file, reused by every chunk message; m_trans_size counts bytes already
	 * sent, starting at the resume offset.
	 */
	private static class SendFileInfo {
		public SendFileInfo(int id, FileInputStream in_stream, long file_size,
				long trans_size) {
			m_id = id;
			m_in_stream = in_stream;
			m_file_size = file_size;
			m_trans_size = trans_size;

			// A nonzero start offset means the stream must first skip that many bytes, which
			// happens once before the first chunk.
			if (0 != m_trans_size) {
				m_need_skip = true;
			}

			// Header sent with every chunk so the receiver can match the data to its file by id.
			m_object = new JSONObject();
			try {
				m_object.put("id", id);
			} catch (JSONException e) {
			}
		}

		public final int m_id;
		public final FileInputStream m_in_stream;
		public final long m_file_size;
		public long m_trans_size;
		public boolean m_need_skip;
		public JSONObject m_object;
	}

	public void sendCommand(JSONObject object) {
		// Queued rather than written here, so the write happens on the message thread between file
		// chunks, never during one.
		sendMessage(MT_SEND_COMMAND, object);
	}

	/**
	 * Returns the opened stream so the caller can close it to abort: the next chunk read then
	 * fails and a failed result is sent. An offset at or past the length, e.g. 100 of 100 bytes,
	 * or an open failure, gives null.
	 */
	public Closeable sendFile(int id, File file, long trans_size) {
		long file_size = file.length();
		FileInputStream in_stream = null;
		if (file_size <= trans_size) {
			LogEx.e("file_size: " + file_size + ", trans_size: " + trans_size);
			return null;
		}

		try {
			in_stream = new FileInputStream(file);
			sendMessage(MT_SEND_FILE,
					new SendFileInfo(id, in_stream, file_size, trans_size));
		} catch (Exception e) {
			LogEx.w(e.toString());
			in_stream = null;
		}

		return in_stream;
	}

	/**
	 * Registers where incoming chunks for id go. It needs the receive thread, so it returns null
	 * before the socket is set up. The file is opened for appending, so received bytes follow what
	 * it already holds.
	 */
	public Closeable recvFile(final int id, String path, long file_size,
			long trans_size) {
		LogEx.v("id: " + id + ", path: " + path);

		FileOutputStream out_stream = null;
		if (null == m_recv_thread || file_size <= trans_size) {
			LogEx.e("m_recv_thread: " + m_recv_thread + ", file_size: "
					+ file_size + ", trans_size: " + trans_size);
			return null;
		}

		try {
			out_stream = new FileOutputStream(path, true);
			// The map is shared with the receive thread, which reads and removes entries, so every
			// access locks it.
			synchronized (m_recv_thread.m_recv_files) {
				// Registering the same id again replaces the earlier entry without closing its
				// stream.
				m_recv_thread.m_recv_files.put(id, new RecvFileInfo(out_stream,
						file_size, trans_size));
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
			out_stream = null;
		}

		return out_stream;
	}

	@Override
	public void close() {
		// Set first so the exceptions that closing the streams raises here and in the receive
		// thread are dropped by handleException.
		m_is_closed = true;

		if (null != m_out_stream) {
			try {
				m_out_stream.close(); // sock auto close
			} catch (IOException e) {
				LogEx.w(e.toString());
			}
		}

		if (null != m_recv_thread) {
			// Interrupts it and closes its input, so a blocked read ends with an exception and the
			// loop exits.
			m_recv_thread.close();
		}

		try {
			m_socket.close();
		} catch (IOException e) {
			LogEx.w(e.toString());
		}

		super.close();
	}

	// private types
	private static final int BUF_SIZE = 64 * 1024;
	private static final int MT_CONNECT = 0;
	private static final int MT_SEND_COMMAND = 1;
	private static final int MT_SEND_FILE = 2;

	/**
	 * State of one incoming file, found by id in m_recv_files.
	 */
	private static class RecvFileInfo {
		public RecvFileInfo(FileOutputStream out_stream, long file_size,
				long trans_size) {
			m_out_stream = out_stream;
			m_file_size = file_size;
			m_trans_size = trans_size;
		}

		public final FileOutputStream m_out_stream;
		public final long m_file_size;
		public long m_trans_size;
	}

	private class RecvThread extends Thread {

		public RecvThread(AsynSocketHandler handler, DataInputStream in_stream) {
			m_handler = handler;
			m_in_stream = in_stream;
		}

		public void close() {
			this.interrupt();
			try {
				m_in_stream.close();
			} catch (IOException e) {
				LogEx.w(e.toString());
			}
		}

		@Override
		public void run() {

			LogEx.v("enter");

			try {
				// Each read returns one framed object; a zero data length means a plain command,
				// otherwise the payload sits in m_recv_buf.
				while (!this.isInterrupted()) {
					IOUtils.ObjectData obj_data = IOUtils.readObjectData(
							m_in_stream, m_recv_buf);

					if (0 == obj_data.m_data_len) {
						// plain command without file data
						m_handler.sendMessage(AsynSocketHandler.MT_GOT_COMMAND, obj_data.m_object);
						continue;
					} else {
						writeFile(obj_data);
					}
				}
			} catch (Exception e) {
				// Any read error, including the one close() causes, ends the thread.
				handleException(e);
			}
		}

		private void handleRecvResult(int id, boolean succ) {
			synchronized (m_recv_files) {
				// Removed first, so later chunks with this id are treated as unknown.
				m_recv_files.remove(id);
			}
			AsynSocketHandler.FileTransResult res = new AsynSocketHandler.FileTransResult(
					id, succ, false);
			m_handler.sendMessage(AsynSocketHandler.MT_FILETRANS_RESULT, res);
		}

		private void writeFile(IOUtils.ObjectData obj_data) {
			// optInt gives 0 when the header has no id.
			int id = obj_data.m_object.optInt("id");
			LogEx.v("id: " + id + ", extra_file_len: " + obj_data.m_data_len);

			RecvFileInfo info = null;
			synchronized (m_recv_files) {
				info = m_recv_files.get(id);
			}

			// Data for an id never registered, or already finished or failed, is dropped and each
			// such chunk reports a failure.
			if (null == info) {
				LogEx.w("can't find recv info: " + id);
				handleRecvResult(id, false);
				return;
			}

			try {
				info.m_out_stream.write(m_recv_buf, 0, obj_data.m_data_len);
			} catch (Exception e) {
				LogEx.w(e.toString());
				handleRecvResult(id, false);
				return;
			}

			info.m_trans_size += obj_data.m_data_len;
			// Completion is decided by byte count, not by the sender's fin key: with file_size
			// 150000 and trans_size 0, chunks of 65536, 65536 and 18928 reach 150000 and report
			// success.
			if (info.m_trans_size >= info.m_file_size) {
				handleRecvResult(id, true);
			}
		}

		/**
		 * One buffer reused for every payload, the same size as the largest chunk the send side
		 * produces.
		 */
		private final byte[] m_recv_buf = new byte[BUF_SIZE];
		private final AsynSocketHandler m_handler;
		private final DataInputStream m_in_stream;
		public final HashMap<Integer, RecvFileInfo> m_recv_files = new HashMap<Integer, RecvFileInfo>();
	}

	// private methods
	private void sendMessage(int type, Object data) {
		sendMessage(Message.obtain(null, type, data));
	}

	@Override
	protected void handleMessage(Message msg) {
		LogEx.v("type: " + msg.what);

		// Each case runs on the message thread, so sends and connects never overlap.
		switch (msg.what) {
		case MT_CONNECT:
			handleMsgConnect((InetSocketAddress) msg.obj);
			break;

		case MT_SEND_COMMAND:
			handleMsgSendCommand((JSONObject) msg.obj);
			break;

		case MT_SEND_FILE:
			handleMsgSendFile((SendFileInfo) msg.obj);
			break;

		default:
			LogEx.w("unhandle type: " + msg.what);
			break;
		}
	}

	private void handleMsgConnect(InetSocketAddress addr) {
		try {
			// Blocking connect with no timeout; later queued messages wait until it returns.
			m_socket.connect(addr);
		} catch (IOException e) {
			handleException(e);
			return;
		}

		init_socket();
		// init_socket() has reported its own failure; the handler then gets no connected message
		if (null != m_recv_thread) {
			m_handler.sendEmptyMessage(AsynSocketHandler.MT_CONNECTED);
		}
	}

	/**
	 * On failure m_recv_thread stays null, which handleMsgConnect checks and which makes recvFile
	 * refuse.
	 */
	private void init_socket() {
		try {
			// Asks for 32 KiB, half of BUF_SIZE; the log shows the sizes actually in use.
			m_socket.setSendBufferSize(BUF_SIZE / 2);
			LogEx.v("send_buf: " + m_socket.getSendBufferSize() + ", recv_buf: "
					+ m_socket.getReceiveBufferSize());

			DataInputStream in_stream = new DataInputStream(
					m_socket.getInputStream());
			m_out_stream = new DataOutputStream(m_socket.getOutputStream());
			m_recv_thread = new RecvThread(m_handler, in_stream);
		} catch (IOException e) {
			handleException(e);
			return;
		}

		m_recv_thread.start();
	}

	private void handleMsgSendCommand(JSONObject object) {
		try {
			// A null buffer and length 0 frame a command with no payload, which the receiver tells
			// apart by its zero data length.
			IOUtils.writeObjectData(m_out_stream, object, null, 0);
		} catch (Exception e) {
			handleException(e);
		}
	}

	private void handleMsgSendFile(SendFileInfo info) {
		// Allocated on the first file send and then reused; all chunks are built on the message
		// thread.
		if (null == m_send_buf) {
			m_send_buf = new byte[BUF_SIZE];
		}

		// Chunk length is BUF_SIZE capped by what remains: with file_size 100000 and trans_size
		// 65536 it is 34464.
		int extra_file_len = BUF_SIZE;
		if (info.m_trans_size + extra_file_len > info.m_file_size) {
			extra_file_len = (int) (info.m_file_size - info.m_trans_size);
		}

		try {
			// skip may skip fewer bytes than asked, so it loops until the resume offset is
			// reached.
			if (info.m_need_skip) {
				long skiped_size = 0;
				while (skiped_size < info.m_trans_size) {
					skiped_size += info.m_in_stream.skip(info.m_trans_size
							- skiped_size);
				}
				info.m_need_skip = false;
			}

			// Only the last chunk gets fin=1; earlier chunks were already written before the key
			// is added.
			if (info.m_trans_size + extra_file_len == info.m_file_size) {
				info.m_object.put("fin", 1);
			}

			IOUtils.read(info.m_in_stream, m_send_buf, extra_file_len);
		} catch (Exception e) {
			// A local read failure ends only this transfer; the connection stays up.
			AsynSocketHandler.FileTransResult res = new AsynSocketHandler.FileTransResult(
					info.m_id, false, true);
			m_handler.sendMessage(AsynSocketHandler.MT_FILETRANS_RESULT, res);
			return;
		}

		try {
			IOUtils.writeObjectData(m_out_stream, info.m_object, m_send_buf,
					extra_file_len);
		} catch (Exception e) {
			// A write failure means the link is broken, so it is reported as a disconnect and no
			// file result follows.
			handleException(e);
			return;
		}

		info.m_trans_size += extra_file_len;
		if (info.m_trans_size < info.m_file_size) {
			// send the next chunk in a later message
			sendMessage(MT_SEND_FILE, info);
		} else {
			// The input stream is left open; the caller got it from sendFile.
			AsynSocketHandler.FileTransResult res = new AsynSocketHandler.FileTransResult(
					info.m_id, true, true);
			m_handler.sendMessage(AsynSocketHandler.MT_FILETRANS_RESULT, res);
		}
	}

	private void handleException(Exception e) {
		// After close() nothing is reported; before it, each failure can send its own
		// MT_DISCONNECTED.
		if (!m_is_closed) {
			LogEx.w(e.toString());
			m_handler.sendMessage(AsynSocketHandler.MT_DISCONNECTED, this);
		}
	}

	private boolean m_is_closed;
	private RecvThread m_recv_thread;
	private final AsynSocketHandler m_handler;
	private DataOutputStream m_out_stream;
	private final Socket m_socket;
	private byte[] m_send_buf;
}
