/*
 * Runs one file transfer, sending or receiving, and applies its results on this Handler's thread.
 * start() asks the service's connection manager for a connection, and onConnected() starts a
 * FileSender or FileReceiver worker thread on each one it accepts. Those workers report progress
 * or a broken link by posting MT_TRANS_DATA or MT_CONNECTION_BROKEN messages carrying their
 * connection. The first connection to report data becomes m_ready_connection, and each progress
 * report updates speed, the inactivity clock and, at full size, STATUS_SUCC. Workers and handler
 * share m_state.m_trans_size, and received bytes go to a temporary file that is renamed to m_path
 * once complete.
 */
package me.hada.share.service;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.hada.util.IOUtils;
import me.hada.util.LogEx;
import me.hada.util.image.IImage;
import me.hada.util.image.IImageList;
import me.hada.util.image.ImageManager;

import org.json.JSONObject;

public class ShareTask extends Handler implements IShareTask,
		ConnectionMgr.ConnectCallback {

	public final int m_id;
	public final int m_type;
	public final String m_path;
	public final String m_name;
	public final long m_file_size;
	public final boolean m_is_sender;
	/**
	 * Sent as "pid" in the extra JSON passed to createConnection().
	 */
	public int m_pid;
	private Bitmap m_thumbnail;
	/**
	 * Set by start() and by each partial progress report; check() fails the task once it is more
	 * than 40000 ms old.
	 */
	private long m_last_active_ms;
	private final ShareService m_service;
	private FileSender m_file_sender;
	/**
	 * Null until a connection is chosen; a sender sets it on its first connection, a receiver on
	 * the first connection that reports data.
	 */
	private ConnectionBase m_ready_connection;
	/**
	 * Largest chunk in bytes (16384) moved per read or write.
	 */
	private final int BUF_SIZE = 16 * 1024;

	private static final int MT_TRANS_DATA = 1;
	private static final int MT_CONNECTION_BROKEN = 2;

	/**
	 * Workers write m_trans_size here while the handler reads and updates it.
	 */
	private IShareTask.TaskState m_state = new IShareTask.TaskState();
	/**
	 * Receiving side: one reader per accepted connection, trimmed to the ready one by
	 * onConnectionReady().
	 */
	private ArrayList<FileReceiver> m_file_receivers = new ArrayList<FileReceiver>();
	/**
	 * Kept so that a FileReceiver failing after close(true) calls deleteFile() again.
	 */
	private boolean m_del_file = false;

	public ShareTask(int id, int type, String path, String name, long file_size,
			boolean is_sender, ShareService service) {
		m_id = id;
		m_type = type;
		m_path = path;
		if (null == name) {
			m_name = new File(m_path).getName();
		} else {
			m_name = name;
		}
		m_file_size = file_size;
		m_is_sender = is_sender;
		m_service = service;

		m_state.m_file_size = m_file_size;
		// For a receiver, resumes from the temporary file's current length.
		refreshTransSize();
	}

	/**
	 * Only a STATUS_FAIL task is retried, by sending the send-file command (sender) or its
	 * response (receiver) again through the service; other states are ignored.
	 */
	public void reStart() {
		LogEx.v("status: " + m_state.m_status);
		if (TaskState.STATUS_FAIL == m_state.m_status) {
			if (m_is_sender) {
				m_service.sendCmdSendFile(this);
			} else {
				m_service.sendCmdSendFileResp(this);
			}
		}
	}

	public String getPath() {
		return m_path;
	}

	public String getName() {
		return m_name;
	}

	public IShareTask.TaskState getState() {
		return m_state;
	}

	public Bitmap getThumbnail() {
		return m_thumbnail;
	}

	public int getType() {
		return m_type;
	}

	public void setThumbnail(Bitmap thumbnail) {
		m_thumbnail = thumbnail;
	}

	public void start() {
		// A start command that arrives after the file has completed leaves the task completed, so
		// it opens no further data connection.
		if (TaskState.STATUS_SUCC == m_state.m_status) {
			return;
		}
		m_last_active_ms = System.currentTimeMillis();
		if (m_is_sender) {
			m_state.m_status = TaskState.STATUS_SENDING;
		} else {
			m_state.m_status = TaskState.STATUS_RECVING;
		}
		m_service.notifyTaskStateChange();

		JSONObject extra = new JSONObject();
		try {
			extra.put("pid", m_pid);
		} catch (Exception e) {
			LogEx.e(e.toString());
		}
		// Without a connection manager the task stays SENDING or RECVING until check() times it
		// out.
		if (null != m_service.m_connection_mgr) {
			m_service.m_connection_mgr.createConnection(this, extra);
		}
	}

	public void close(boolean del_file) {
		LogEx.v("id-" + m_id);
		m_del_file = del_file;
		if (del_file) {
			deleteFile();
		}
		// A completed task keeps STATUS_SUCC. Any other state becomes STATUS_FAIL, the only status
		// reStart() acts on.
		if (!isClosed()) {
			m_state.m_status = TaskState.STATUS_FAIL;
		}

		if (null != m_file_sender) {
			m_file_sender.close();
			m_file_sender = null;
		}
		// Each receiver is interrupted and its connection closed.
		for (FileReceiver i : m_file_receivers) {
			i.close();
		}
		m_file_receivers.clear();
		m_ready_connection = null;
		if (m_is_sender) {
			// A sender that closes lets the service start a waiting task.
			m_service.tryStartWaitingTask();
		}
	}

	public boolean isClosed() {
		// Compares status constants, so this holds for STATUS_SUCC and every status numbered at or
		// above it.
		return TaskState.STATUS_SUCC <= m_state.m_status;
	}

	public void check(long cur_ms) {
		if (TaskState.STATUS_SENDING == m_state.m_status || TaskState.STATUS_RECVING == m_state.m_status) {
			LogEx.v("id-" + m_id);
			// Example: last active at 10000 and cur_ms 50001 gives 50000 < 50001, so the task
			// closes as failed.
			if (m_last_active_ms + 40000 < cur_ms) {
				LogEx.i("id-" + m_id + " timeout");
				close(false);
				m_service.notifyTaskStateChange();
			}
		}
	}

	public void refreshTransSize() {
		if (!m_is_sender) {
			File file = new File(getTmpPath());
			// File.length() is 0 for a missing file, so a fresh download starts at 0; a temporary
			// file already at or past the expected size is deleted and the download restarts from
			// 0.
			if (file.length() >= m_file_size) {
				file.delete();
				m_state.m_trans_size = 0;
			} else {
				m_state.m_trans_size = file.length();
			}
		}
	}

	// partial download lives beside the target, suffixed with the expected size
	private String getTmpPath() {
		// Example: path "/sdcard/a.jpg" with size 2048 gives "/sdcard/a.jpg2048".
		return m_path + m_file_size;
	}

	/**
	 * Streams the file from m_state.m_trans_size to its end over one connection.
	 */
	private class FileSender extends Thread {
		private final ConnectionBase m_connection;

		public FileSender(ConnectionBase connection) {
			m_connection = connection;
		}

		void close() {
			// The interrupt stops the loop between chunks; closing the connection ends a write in
			// progress with an exception.
			interrupt();
			m_connection.close();
		}

		@Override
		public void run() {
			LogEx.v("id-" + m_id + " enter");
			try {
				sendFile();
			} catch (IOException e) {
				LogEx.i(e.toString());
				// A failure caused by close() posts nothing; interrupted() also clears the flag.
				if (!interrupted()) {
					sendMessage(MT_CONNECTION_BROKEN, m_connection);
				}
			}
			LogEx.v("id-" + m_id + " exit");
		}

		private void sendFile() throws IOException {
			final File file = new File(m_path);
			FileInputStream in_stream = new FileInputStream(file);
			byte[] buf = new byte[BUF_SIZE];
			long trans_size = m_state.m_trans_size;
			long file_size = m_file_size;
			int read_len = 0;
			long last_transsize_ms = 0;
			try {
				// skip() may skip fewer bytes than asked, so it is repeated until the resume
				// offset is reached.
				for (long skiped_size = 0; skiped_size < trans_size;) {
					skiped_size += in_stream.skip(trans_size - skiped_size);
				}
				while (trans_size < file_size && !isInterrupted()) {
					read_len = BUF_SIZE;
					if (trans_size + read_len > file_size) {
						// Trims the last chunk, e.g. size 40000 with 32768 sent gives 7232.
						read_len = (int) (file_size - trans_size);
					}
					IOUtils.read(in_stream, buf, read_len);
					m_connection.write(buf, read_len);
					trans_size += read_len;
					long cur_ms = System.currentTimeMillis();
					// Progress is posted at most once per 500 ms and never for the final chunk,
					// which is reported after the loop.
					if (cur_ms > last_transsize_ms + 500
							&& trans_size < file_size) {
						m_state.m_trans_size = trans_size;
						sendMessage(MT_TRANS_DATA, m_connection);
						last_transsize_ms = cur_ms;
					}
				}
			} finally {
				// also when the connection breaks midway
				in_stream.close();
			}
			try {
				// The final size is published only after a one-second pause; an interrupt cuts the
				// pause short.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			m_state.m_trans_size = trans_size;
			sendMessage(MT_TRANS_DATA, m_connection);
		}
	}

	/**
	 * Reads the file from one connection into the temporary file, starting at
	 * m_state.m_trans_size.
	 */
	private class FileReceiver extends Thread {

		public final ConnectionBase m_connection;

		public FileReceiver(ConnectionBase connection) {
			m_connection = connection;
		}

		public void close() {
			interrupt();
			m_connection.close();
		}

		@Override
		public void run() {
			LogEx.v("id-" + m_id + " enter");
			try {
				recvFile();
			} catch (IOException e) {
				LogEx.i("id: " + m_id + ", " + e.toString());
				if (m_del_file) {
					deleteFile();
				}
				if (!interrupted()) {
					sendMessage(MT_CONNECTION_BROKEN, m_connection);
				}
			}
			LogEx.v("id-" + m_id + " exit");
		}

		private void recvFile() throws IOException {
			final File file = new File(getTmpPath());
			byte[] buf = new byte[BUF_SIZE];
			long trans_size = m_state.m_trans_size;
			long file_size = m_file_size;
			int read_len = 0;
			long last_transsize_ms = 0;
			// A receiver that starts after another one has carried the whole file leaves it alone.
			if (0 < file_size && trans_size >= file_size) {
				return;
			}
			// The temporary file is opened when data arrives (at once for an empty file), so a
			// receiver whose connection carries none never creates it. Append mode lets a resumed
			// download continue after the bytes already there; refreshTransSize() set
			// m_trans_size to that file's length.
			FileOutputStream out_stream = 0 == file_size ? new FileOutputStream(file, true) : null;
			try {
				// For an empty file the loop never runs and the empty temporary file is renamed
				// straight away.
				while (trans_size < file_size) {
					read_len = BUF_SIZE;
					if (trans_size + read_len > file_size) {
						read_len = (int) (file_size - trans_size);
					}

					m_connection.read(buf, read_len);
					if (null == out_stream) {
						out_stream = new FileOutputStream(file, true);
					}
					out_stream.write(buf, 0, read_len);
					// The interrupt is checked after the write, so a chunk already read is kept,
					// and the early return skips the rename and the final report.
					if (isInterrupted()) {
						out_stream.close();
						return;
					}
					trans_size += read_len;
					long cur_ms = System.currentTimeMillis();
					if (cur_ms > last_transsize_ms + 500
							&& trans_size < file_size) {
						m_state.m_trans_size = trans_size;
						sendMessage(MT_TRANS_DATA, m_connection);
						last_transsize_ms = cur_ms;
					}
				}
			} finally {
				// also when the connection breaks midway
				if (null != out_stream) {
					out_stream.close();
				}
			}
			// The rename happens only after every byte has arrived; a failure leaves the temporary
			// file for a later resume.
			file.renameTo(new File(m_path));
			m_state.m_trans_size = trans_size;
			sendMessage(MT_TRANS_DATA, m_connection);
		}
	}

	/**
	 * Called by the connection manager for each connection it opens for this task.
	 */
	public void onConnected(ConnectionBase connection) {
		LogEx.v("id-" + m_id + ", connection: " + connection);
		// A sender keeps only its first connection. A receiver starts a reader on every connection
		// until one delivers data. Connections arriving once the task has completed (STATUS_SUCC)
		// or been closed (STATUS_FAIL) are closed at once.
		if (!isClosed()
				&& null == m_ready_connection) {
			if (m_is_sender) {
				m_ready_connection = connection;
				m_file_sender = new FileSender(connection);
				m_file_sender.start();
			} else {
				FileReceiver file_receiver = new FileReceiver(connection);
				m_file_receivers.add(file_receiver);
				file_receiver.start();
			}
		} else {
			LogEx.v("id-" + m_id + ", status: " + m_state.m_status + ", ready_conn: " + m_ready_connection);
			connection.close();
		}
	}

	/**
	 * Closes and drops every receiver except the one on m_ready_connection.
	 */
	private void onConnectionReady() {
		ArrayList<FileReceiver> remove_receivers = new ArrayList<FileReceiver>();
		for (FileReceiver i : m_file_receivers) {
			if (i.m_connection != m_ready_connection) {
				i.close();
				remove_receivers.add(i);
			}
		}
		m_file_receivers.removeAll(remove_receivers);
		// STATUS_RECVING here marks the task as transferring, for the sender as well as the
		// receiver.
		m_state.m_status = TaskState.STATUS_RECVING;
		m_service.notifyTaskStateChange();
	}

	private void onTransSizeChange() {
		if (null != m_service.m_control_channel) {
			// Any progress is passed to the control channel through setKeepaliveTime(false).
			m_service.m_control_channel.setKeepaliveTime(false);
		}

		{
			// Speed is bytes per millisecond across the sample window; e.g. 0 bytes at 1000 ms and
			// 500000 at 3000 ms gives 250.
			TransInfo new_trans_info = new TransInfo(m_state.m_trans_size);
			m_trans_infos.add(new_trans_info);
			TransInfo old_trans_info = m_trans_infos.get(0);
			// The first sample is compared with itself, and the strict time check avoids dividing
			// by zero.
			if (new_trans_info.m_trans_size >= old_trans_info.m_trans_size && new_trans_info.m_time_ms > old_trans_info.m_time_ms) {
				m_state.m_speed = (int) ((new_trans_info.m_trans_size - old_trans_info.m_trans_size) / (new_trans_info.m_time_ms - old_trans_info.m_time_ms));
			}
			// The list reaches six and drops its oldest, so at most five samples remain between
			// calls.
			if (m_trans_infos.size() > 5) {
				m_trans_infos.remove(0);
			}
		}

		if (m_state.m_trans_size < m_file_size) {
			// A partial report refreshes the inactivity clock that check() uses.
			m_last_active_ms = System.currentTimeMillis();
			m_service.notifyTaskStateChange();
		} else {
			// STATUS_SUCC is set before close(), so isClosed() is already true and close() keeps it
			// instead of writing STATUS_FAIL.
			m_state.m_status = TaskState.STATUS_SUCC;
			m_service.notifyTaskStateChange();
			close(false);
			if (!m_is_sender) {
				handleRecvSucc();
			}
		}
	}

	/**
	 * Pictures, videos and music are handed to the service's scanFile() once received.
	 */
	private void handleRecvSucc() {
		LogEx.v("m_type: " + m_type);
		if (TYPE_PIC == m_type || TYPE_VIDEO == m_type || TYPE_MUSIC == m_type) {
			m_service.scanFile(m_path);
		}
	}

	public void sendMessage(int type, Object obj) {
		// Lets worker threads post to this Handler; obj is the reporting connection.
		Message message = Message.obtain(null, type, obj);
		sendMessage(message);
	}

	/**
	 * Looks up a thumbnail for the item at uri, for pictures and videos only; other types are
	 * ignored.
	 */
	public void gotImageUri(Uri uri) {
		LogEx.v("path: " + m_path + ", uri: " + uri);
		ImageManager.ImageListParam param = null;
		if (m_type == TYPE_PIC) {
			param = ImageManager.getImageListParam(
					ImageManager.DataLocation.EXTERNAL,
					ImageManager.INCLUDE_IMAGES, ImageManager.SORT_DESCENDING,
					null, 0);
		} else if (TYPE_VIDEO == m_type) {
			param = ImageManager.getImageListParam(
					ImageManager.DataLocation.EXTERNAL,
					ImageManager.INCLUDE_VIDEOS,
					ImageManager.SORT_DESCENDING, null, 0);
		}
		if (null != param) {
			IImageList list = ImageManager.makeImageList(m_service.m_context
					.getContentResolver(), param);
			IImage img = list.getImageForUri(uri);
			if (null != img) {
				m_thumbnail = img.miniThumbBitmap();
				m_service.notifyTaskStateChange();
			} else {
				LogEx.w("can't find IImage by uri: " + uri);
			}
		}
	}

	public void handleMessage(Message msg) {
		// Runs on the Handler's thread, where worker reports are applied to the task.
		switch (msg.what) {
		case MT_TRANS_DATA:
			handleTransData((ConnectionBase) msg.obj);
			break;
		case MT_CONNECTION_BROKEN:
			handleConnectionBroken((ConnectionBase) msg.obj);
			break;
		default:
			LogEx.e("invalid type: " + msg.what);
			break;
		}
	}

	private void handleTransData(ConnectionBase connection) {
		// Reports that arrive after the task has completed or failed are ignored.
		if (!isClosed()) {
			if (null == m_ready_connection) {
				m_ready_connection = connection;
				onConnectionReady();
			}
			onTransSizeChange();
		}
	}

	private void handleConnectionBroken(ConnectionBase connection) {
		connection.close();
		// Every broken connection is closed, but only the ready one fails the task; a spare
		// receiver breaking does not.
		if (connection == m_ready_connection && !isClosed()) {
			close(false);
			m_service.notifyTaskStateChange();
		}
	}
	
	private void deleteFile() {
		// Removes both the partial file and the finished file.
		File file = new File(getTmpPath());
		file.delete();
		File path_file = new File(m_path);
		path_file.delete();
	}
	
	/**
	 * A progress sample stamped with the time it was taken.
	 */
	class TransInfo {
		final long m_trans_size;
		final long m_time_ms;
		TransInfo(long trans_size) {
			m_trans_size = trans_size;
			m_time_ms = System.currentTimeMillis();
		}
	}
	/**
	 * Sliding window of progress samples used for the speed estimate.
	 */
	private ArrayList<TransInfo> m_trans_infos = new ArrayList<TransInfo>();
}
