/*
 * Keeps one phone-to-PC link and serves the PC's JSON commands over it. connect() starts an
 * outgoing socket to the PC's fixed port and, at the same time, an Acceptor on an ephemeral local
 * port, which the manager announces to the PC; whichever side connects first logs in through
 * onConnected and moves the session to STATE_CONNECTED. handleCommand then dispatches on "ct" to
 * handlers that list media or folders, delete, send, receive or open files, and each reply carries
 * its own "ct". Transfers are tracked per id across m_trans_infos and m_recv_infos, and received
 * media waits in m_scan_infos for the media scan before the PC is told. close() and checkConnect()
 * tear it all down.
 */
package me.hada.share.pc;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import me.hada.share.activity.ConnectPCActivity;
import me.hada.util.LogEx;
import me.hada.util.Util;
import me.hada.util.file.FileList;
import me.hada.util.file.IFileList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session extends AsynSocketHandler implements ISession,
		IFileList.IFileListUpdateListener {
	/**
	 * Values of the "ct" field; handleCommand handles the request codes, while CT_LOGIN,
	 * CT_STOP_TRANS, CT_FILE_ADDED and the *_RESP codes are only sent from here.
	 */
	private static final int CT_LOGIN = 0;
	private static final int CT_REFRESH_FILES = 1;
	private static final int CT_REFRESH_FILES_RESP = 2;
	private static final int CT_DELETE_FILES = 3;
	private static final int CT_REQUEST_FILE = 4;
	private static final int CT_SEND_FILE = 5;
	private static final int CT_SEND_FILE_RESP = 6;
	private static final int CT_STOP_TRANS = 7;
	private static final int CT_FILE_ADDED = 8;
	private static final int CT_KEEPALIVE = 9;
	private static final int CT_OPEN_FILE = 10;
	private static final int CT_REFRESH_DIR_FILES = 11;
	private static final int CT_REFRESH_DIR_FILES_RESP = 12;

	/**
	 * Values of the "ft" field; FT_SDCARD means the PC names the target folder itself in "d"
	 * instead of using a per-type folder.
	 */
	private static final int FT_PIC = 0;
	private static final int FT_VIDEO = 1;
	private static final int FT_MUSIC = 2;
	private static final int FT_EBOOK = 3;
	private static final int FT_SDCARD = 4;

	private static final int DEFAULT_PORT = 33086;

	public final String m_ip;
	private final String m_name;
	private final SessionManager m_manager;
	private PseudoAsynSocket m_socket;
	/**
	 * m_login_time is set only by setLoginTime and read by isTimeout; m_keepalive_time is reset by
	 * connect and by every command handleCommand accepts, and read by checkConnect.
	 */
	private long m_login_time;
	private long m_keepalive_time;

	/* STATE_CONNECTING while connecting, STATE_CONNECTED once logged in; close() moves them to
	 * STATE_CONNECT_FAILED and STATE_CONNECTION_BROKEN */
	private int m_state = STATE_NOT_CONNECT;
	private ISession.Listener m_listener;
	/**
	 * Non-null only while the PC may still dial back in; close_acceptor clears it once either
	 * connection path wins or the session closes.
	 */
	private Acceptor m_acceptor;

	/**
	 * m_trans_infos holds the open transfer handle per transfer id; m_recv_infos holds, for
	 * receives only, what is needed to find and rename the temp file; m_scan_infos maps a received
	 * media file's final path to its info until the scan result arrives.
	 */
	private HashMap<Integer, Closeable> m_trans_infos = new HashMap<Integer, Closeable>();
	private HashMap<Integer, RecvFileInfo> m_recv_infos = new HashMap<Integer, RecvFileInfo>();
	private HashMap<String, RecvFileInfo> m_scan_infos = new HashMap<String, RecvFileInfo>();

	public Session(String ip, String name, SessionManager manager) {
		m_ip = ip;
		m_name = name;
		m_manager = manager;
	}

	@Override
	public String name() {
		return m_name;
	}

	@Override
	public int state() {
		return m_state;
	}

	@Override
	public void connect() {
		LogEx.v("m_state: " + m_state);

		// Resetting here makes checkConnect's doubled connecting timeout count from the start of
		// this attempt.
		m_keepalive_time = System.currentTimeMillis();
		m_socket = new PseudoAsynSocket(this);
		m_socket.connect(m_ip, DEFAULT_PORT);
		m_acceptor = new Acceptor();
		m_acceptor.start();
		m_state = STATE_CONNECTING;
		notifyStateUpdate();
		m_manager.handleSessionConnect(this);
	}

	@Override
	public void disconnect() {
		// close() leaves STATE_CONNECT_FAILED or STATE_CONNECTION_BROKEN; overwriting it marks a
		// disconnect the user asked for.
		close();
		m_state = STATE_NOT_CONNECT;
		/* always notify */
		notifyStateUpdate();
	}

	@Override
	public void register(ISession.Listener listener) {
		m_listener = listener;
	}

	public void setLoginTime() {
		m_login_time = System.currentTimeMillis();
	}

	public void checkConnect(long cur_ms) {
		// 9000 ms normally, doubled to 18000 ms while connecting; e.g. with keepalive at 0 and the
		// session still connecting, the first cur_ms above 18000 closes it.
		long timeout_ms = 9 * 1000;

		if (STATE_CONNECTING == m_state) {
			timeout_ms <<= 1;
		}
		if (m_keepalive_time + timeout_ms < cur_ms) {
			close();
			notifyStateUpdate();
		}
	}

	public boolean isTimeout(long cur_ms) {
		// (16 << 2) * 1000 is 64000 ms, so this turns true more than 64 s after setLoginTime.
		return m_login_time + (16 << 2) * 1000 < cur_ms;
	}

	/**
	 * Can be called again without further effect: the state only changes from connecting or
	 * connected, and the manager hears of the disconnect only while m_socket is still set. It does
	 * not notify the listener; callers do that.
	 */
	public void close() {
		if (STATE_CONNECTING == m_state) {
			m_state = STATE_CONNECT_FAILED;
		} else if (STATE_CONNECTED == m_state) {
			m_state = STATE_CONNECTION_BROKEN;
		}

		for (Closeable handle : m_trans_infos.values()) {
			try {
				handle.close();
			} catch (IOException e) {
				LogEx.w(e.toString());
			}
		}
		m_trans_infos.clear();
		m_recv_infos.clear();
		m_scan_infos.clear();
		if (m_socket != null) {
			m_socket.close();
			m_socket = null;
			m_manager.handleSessionDisconnect(this);
		}
		FileList.getInstance(0).registerListener(null);
		close_acceptor();
	}

	/**
	 * Entries come from handleFileRecvSucc. If MediaManager cannot yet return the file, the result
	 * is reposted once through the manager after 1000 ms with _is_retry set, and a second failure
	 * gives up. Only on success is the entry removed and CT_FILE_ADDED sent with "ft" added.
	 */
	public void handleScanResult(SessionManager.MediaScanResult res) {
		if (STATE_CONNECTED != m_state) {
			return;
		}
		RecvFileInfo info = m_scan_infos.get(res._path);
		if (info == null) {
			LogEx.i("can't find path: " + res._path);
			return;
		}
		LogEx.v("type: " + info._type + ", path: " + res._path
				+ ", is_retry: " + res._is_retry);
		JSONObject cmd = MediaManager.getFile(m_manager.m_context, info._type,
				res._uri);
		if (cmd == null) {
			if (res._is_retry) {
				LogEx.w("retry getFile failed, uri: " + res._uri);
				return;
			}
			res._is_retry = true;
			m_manager.sendMessage(SessionManager.MT_SCAN_RESULT, res, 1000L);
			LogEx.i("getFile failed, uri: " + res._uri
					+ ", wait 1000 ms to retry");
			return;
		}
		m_scan_infos.remove(res._path);
		try {
			cmd.put("ft", info._type);
		} catch (JSONException e) {
			LogEx.w(e.toString());
			return;
		}
		sendCommand(cmd, CT_FILE_ADDED);
	}

	private void notifyStateUpdate() {
		if (m_listener != null) {
			m_listener.stateUpdate();
		}
	}

	@Override
	protected void onConnected() {
		LogEx.v("m_state: " + m_state);

		if (STATE_CONNECTING == m_state) {

			close_acceptor();

			JSONObject cmd = new JSONObject();
			try {
				cmd.put("id", m_manager.m_id);
				cmd.put("name", m_manager.m_name);
				cmd.put("sdcard", Environment.getExternalStorageDirectory()
						.getPath());
			} catch (Exception e) {
				LogEx.w(e.toString());
			}
			sendCommand(cmd, CT_LOGIN);

			FileList.getInstance(0).registerListener(this);

			m_state = STATE_CONNECTED;
			notifyStateUpdate();
		}
	}

	@Override
	protected void onDisconnected(PseudoAsynSocket socket) {
		LogEx.v("m_state: " + m_state);

		if (socket == m_socket && (STATE_CONNECTING != m_state || m_acceptor == null)) {
			close();
			notifyStateUpdate();
		}
	}

	@Override
	protected void handleFileTransResult(FileTransResult res) {
		if (STATE_CONNECTED != m_state) {
			return;
		}

		LogEx.v("id: " + res.m_id + ", succ: " + res.m_succ + ", is_sender: "
				+ res.m_is_sender);
		// The handle is removed and closed first, so handleFileTransFailed's own removal finds
		// nothing; a successful send needs no further step.
		Closeable handle = m_trans_infos.remove(res.m_id);
		if (handle != null) {
			try {
				handle.close();
			} catch (IOException e) {
				LogEx.w(e.toString());
			}
		}
		if (res.m_succ) {
			if (!res.m_is_sender) {
				handleFileRecvSucc(res.m_id);
			}
		} else {
			handleFileTransFailed(res.m_id);
		}
	}

	@Override
	protected void handleCommand(JSONObject cmd) {
		if (STATE_CONNECTED != m_state) {
			return;
		}

		// Any accepted message, even one with an unknown "ct", counts as a sign of life.
		m_keepalive_time = System.currentTimeMillis();

		// A missing "ct" counts as a keepalive, so an empty object is answered with a keepalive.
		int ct = cmd.optInt("ct", CT_KEEPALIVE);
		switch (ct) {
		case CT_REFRESH_FILES:
			handleCmdRefreshFiles(cmd);
			break;
		case CT_DELETE_FILES:
			handleCmdDeleteFiles(cmd);
			break;
		case CT_REQUEST_FILE:
			handleCmdRequestFile(cmd);
			break;
		case CT_SEND_FILE:
			handleCmdSendFile(cmd);
			break;
		case CT_KEEPALIVE:
			sendCommand(new JSONObject(), CT_KEEPALIVE);
			break;
		case CT_OPEN_FILE:
			handleCmdOpenFile(cmd);
			break;
		case CT_REFRESH_DIR_FILES:
			handleCmdRefreshDirFiles(cmd);
			break;
		default:
			LogEx.w("unhandle ct: " + ct);
			break;
		}
	}

	private void handleCmdRefreshFiles(JSONObject cmd) {
		// A missing "ft" reads as 0, i.e. FT_PIC; an unknown type throws into the catch and no
		// reply is sent.
		int ft = cmd.optInt("ft");
		LogEx.v("ft: " + ft);
		JSONObject resp = new JSONObject();
		try {
			resp.put("ft", ft);
			switch (ft) {
			case FT_PIC:
				resp.put("fs",
						MediaManager.getFiles(m_manager.m_context, MediaManager.T_IMAGE));
				break;
			case FT_VIDEO:
				resp.put("fs",
						MediaManager.getFiles(m_manager.m_context, MediaManager.T_VIDEO));
				break;
			case FT_MUSIC:
				resp.put("fs",
						MediaManager.getFiles(m_manager.m_context, MediaManager.T_AUDIO));
				break;
			case FT_EBOOK:
				resp.put("fs", FileManager.getFiles(true));
				break;
			default:
				throw new Exception("unhandle ft: " + ft);
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
			return;
		}
		sendCommand(resp, CT_REFRESH_FILES_RESP);
	}

	/**
	 * Reads "id", path "p", "ts" (passed on to sendFile) and media id "mi". Every failure,
	 * including a path outside external storage, ends with CT_STOP_TRANS for the id.
	 */
	private void handleCmdRequestFile(JSONObject cmd) {
		int id = cmd.optInt("id");
		try {
			String path = cmd.getString("p");
			long trans_size = cmd.optLong("ts");
			int media_id = cmd.optInt("mi");

			File file = new File(path);
			// only files on the storage card are sent
			if (!isInsideSdCard(file)) {
				throw new IOException("not on the sdcard: " + path);
			}
			// A missing file with a nonzero media id is first created by
			// MediaManager.createThumbnail at that path.
			if (!file.exists() && media_id != 0) {
				MediaManager.createThumbnail(m_manager.m_context, media_id,
						file);
			}
			Closeable handler = m_socket.sendFile(id, file, trans_size);
			if (handler == null) {
				handleFileTransFailed(id);
			} else {
				m_trans_infos.put(id, handler);
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
			handleFileTransFailed(id);
		}
	}

	/**
	 * Data lands in a temp file named from the final path and size, renamed later by
	 * handleFileRecvSucc. Example: "a.jpg" of 5000 bytes as FT_PIC targets
	 * <storage>/share/pic/a.jpg via temp a.jpg.5000; if that temp already holds 2000 bytes,
	 * recvFile gets 2000 and the reply's "ts" is 2000.
	 */
	private void handleCmdSendFile(JSONObject cmd) {
		int id = cmd.optInt("id");
		try {
			String name = cmd.getString("n");
			long size = cmd.getLong("s");
			int type = cmd.getInt("ft");
			String recv_dir;
			if (FT_SDCARD == type) {
				recv_dir = cmd.getString("d") + "/";
			} else {
				recv_dir = generateRecvDir(type);
			}
			// A name that resolves outside recv_dir, such as one with "..", gets a null path here
			// and fails the transfer.
			String path = generateRecvPath(recv_dir, name);
			LogEx.v("id: " + id + ", type: " + type + ", path: " + path);
			// the PC's folder ("d") must lie on the storage card as well
			if (path == null || !isInsideSdCard(new File(path))) {
				handleFileTransFailed(id);
				return;
			}

			File tmp_file = getTmpFile(path, size);
			// A temp file already at or past the full size is discarded, so length() below reads 0
			// and the receive starts over.
			if (tmp_file.length() >= size) {
				tmp_file.delete();
			}
			Closeable handler = m_socket.recvFile(id, tmp_file.getPath(), size,
					tmp_file.length());
			if (handler == null) {
				handleFileTransFailed(id);
			} else {
				m_trans_infos.put(id, handler);
				m_recv_infos.put(id, new RecvFileInfo(type, path, size));

				JSONObject resp = new JSONObject();
				resp.put("id", id);
				resp.put("ts", tmp_file.length());
				sendCommand(resp, CT_SEND_FILE_RESP);
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
			handleFileTransFailed(id);
		}
	}

	/**
	 * Paths outside external storage are skipped silently; an exception on one entry stops the
	 * remaining entries. No reply is sent.
	 */
	private void handleCmdDeleteFiles(JSONObject cmd) {
		int type = cmd.optInt("ft");
		LogEx.v("type: " + type);
		try {
			JSONArray array = cmd.getJSONArray("fs");
			for (int i = 0; i < array.length(); ++i) {
				File file = new File(array.getString(i));
				if (isInsideSdCard(file)) {
					Util.delete(file);
				}
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
		}

		// For media types the storage is rescanned so deleted files drop out of the media lists.
		if (type != FT_EBOOK) {
			scanSdCard();
		}
	}

	private void handleCmdOpenFile(JSONObject cmd) {
		int type = cmd.optInt("ft");
		String path = cmd.optString("p");
		LogEx.v("type: " + type + ", path: " + path);
		// The context is not necessarily an activity, so FLAG_ACTIVITY_NEW_TASK is required;
		// SINGLE_TOP reuses an existing top instance.
		Intent intent = new Intent(m_manager.m_context, ConnectPCActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		m_manager.m_context.startActivity(intent);
		switch (type) {
		case FT_PIC:
			Util.openImage(m_manager.m_context, path);
			break;
		case FT_VIDEO:
			Util.openVideo(m_manager.m_context, path);
			break;
		case FT_MUSIC:
			Util.openAudio(m_manager.m_context, path);
			break;
		case FT_EBOOK:
			Util.openText(m_manager.m_context, path);
			break;
		case FT_SDCARD:
			Util.openFile(m_manager.m_context, path);
			break;
		default:
			LogEx.w("unhandle type: " + type);
			break;
		}
	}

	/**
	 * A path that cannot be listed gets no reply. Each visible entry carries "n", "lm" in seconds,
	 * and either "d" = 1 for folders or "s" for file size.
	 */
	private void handleCmdRefreshDirFiles(JSONObject cmd) {
		String path = cmd.optString("dir");
		File dir = new File(path);
		LogEx.v("dir: " + path);
		File[] files = dir.listFiles();
		if (files == null) {
			LogEx.v(path + " is not a directory");
			return;
		}
		JSONObject resp = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			resp.put("dir", path);

			for (File file : files) {
				if (file.isHidden()) {
					continue;
				}
				JSONObject obj = new JSONObject();

				obj.put("n", file.getName());
				obj.put("lm", file.lastModified() / 1000);
				if (file.isDirectory()) {
					obj.put("d", 1);
				} else {
					obj.put("s", file.length());
				}
				array.put(obj);
			}
			resp.put("fs", array);
		} catch (Exception e) {
			LogEx.w(e.toString());
			return;
		}

		sendCommand(resp, CT_REFRESH_DIR_FILES_RESP);
	}

	/**
	 * Stamps "ct" into the caller's object in place. Callers run only in STATE_CONNECTED, in which
	 * m_socket is always set.
	 */
	private void sendCommand(JSONObject cmd, int cmd_type) {
		try {
			cmd.put("ct", cmd_type);
		} catch (Exception e) {
		}
		m_socket.sendCommand(cmd);
	}

	private void handleFileTransFailed(int id) {
		LogEx.w("id: " + id);
		m_trans_infos.remove(id);

		JSONObject cmd = new JSONObject();
		try {
			cmd.put("id", id);
		} catch (JSONException e) {
			LogEx.w(e.toString());
		}
		sendCommand(cmd, CT_STOP_TRANS);
	}

	/**
	 * The temp file is renamed to its final path. Pictures, video and music are then reported
	 * later by handleScanResult; ebooks are added to FileList, and ebooks and other types are
	 * reported here with "p", "s" and "lm" in seconds.
	 */
	private void handleFileRecvSucc(int id) {
		RecvFileInfo info = m_recv_infos.remove(id);
		if (info == null) {
			LogEx.w("can't find id: " + id);
			return;
		}
		LogEx.v("id: " + id + ", path: " + info._path);

		File tmp_file = getTmpFile(info._path, info._size);

		if (!tmp_file.renameTo(new File(info._path))) {
			LogEx.w("rename tmp file failed");
		}

		if (info._type == FT_PIC || info._type == FT_VIDEO
				|| info._type == FT_MUSIC) {
			m_scan_infos.put(info._path, info);
			m_manager.scanFile(info._path);
			return;
		}

		if (FT_EBOOK == info._type) {
			FileList.getInstance(0).addFile(info._path);
		}

		JSONObject cmd = new JSONObject();
		File file = new File(info._path);

		try {
			cmd.put("ft", info._type);
			cmd.put("p", info._path);
			cmd.put("s", file.length());
			cmd.put("lm", file.lastModified() / 1000);
		} catch (JSONException e) {
			LogEx.v(e.toString());
			return;
		}
		sendCommand(cmd, CT_FILE_ADDED);
	}

	/**
	 * Returns the per-type folder under external storage, creating it if absent; null when storage
	 * is missing or mkdirs fails. Unlisted types, FT_SDCARD included, go to share/other.
	 */
	private String generateRecvDir(int type) {
		File sd_dir = Environment.getExternalStorageDirectory();
		if (sd_dir == null) {
			return null;
		}
		String sdcard_path = sd_dir.getPath();
		String recv_dir;
		switch (type) {
		case FT_PIC:
			recv_dir = sdcard_path + "/share/pic/";
			break;
		case FT_VIDEO:
			recv_dir = sdcard_path + "/share/video/";
			break;
		case FT_MUSIC:
			recv_dir = sdcard_path + "/share/music/";
			break;
		case FT_EBOOK:
			recv_dir = sdcard_path + "/ebook/";
			break;
		default:
			recv_dir = sdcard_path + "/share/other/";
			break;
		}
		File dir = new File(recv_dir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			recv_dir = null;
		}
		return recv_dir;
	}

	/**
	 * Tries name, then 1_name through 9_name; e.g. with a.jpg and 1_a.jpg present it returns
	 * 2_a.jpg. Null if all ten exist or any candidate escapes recv_dir.
	 */
	private String generateRecvPath(String recv_dir, String name) {
		File file = new File(recv_dir + name);
		if (!isInsideDir(recv_dir, file)) {
			return null;
		}
		if (!file.exists()) {
			return file.getPath();
		}
		for (int i = 1; i < 10; ++i) {
			file = new File(recv_dir + i + "_" + name);
			if (!isInsideDir(recv_dir, file)) {
				return null;
			}
			if (!file.exists()) {
				return file.getPath();
			}
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator stops "/sdcard2/x"
	 * matching base "/sdcard", and it also leaves the folder itself outside. Any IOException
	 * counts as outside.
	 */
	private boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			LogEx.w(e.toString());
			return false;
		}
	}

	private boolean isInsideSdCard(File file) {
		File sd_dir = Environment.getExternalStorageDirectory();
		return sd_dir != null && isInsideDir(sd_dir.getPath(), file);
	}

	/**
	 * The size suffix keeps a resend of the same name with another size from resuming the wrong
	 * temp file; e.g. a.jpg with 5000 gives a.jpg.5000.
	 */
	private File getTmpFile(String path, long size) {
		return new File(path + '.' + size);
	}

	private void scanSdCard() {
		File sd_dir = Environment.getExternalStorageDirectory();
		if (sd_dir == null) {
			return;
		}
		// ACTION_MEDIA_MOUNTED on the storage root makes the media scanner rescan it, so the media
		// store picks up the deletions.
		m_manager.m_context
				.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://" + sd_dir.getPath())));
	}

	@Override
	public void onUpdate() {
		LogEx.v("m_state: " + m_state);
		if (STATE_CONNECTED != m_state) {
			return;
		}

		JSONObject resp = new JSONObject();
		try {
			resp.put("ft", FT_EBOOK);
			resp.put("fs", FileManager.getFiles(false));
		} catch (JSONException e) {
			LogEx.w(e.toString());
		}
		sendCommand(resp, CT_REFRESH_FILES_RESP);
	}

	/**
	 * Closing the server socket makes the blocked accept() in run throw, ending that thread.
	 */
	private void close_acceptor() {
		if (m_acceptor != null) {
			m_acceptor.close();
			m_acceptor = null;
		}
	}

	/**
	 * Type, final path and announced size of a receive; the size also rebuilds the temp file name.
	 */
	private static class RecvFileInfo {
		public final int _type;
		public final String _path;
		public final long _size;

		public RecvFileInfo(int type, String path, long size) {
			_type = type;
			_path = path;
			_size = size;
		}
	}

	/**
	 * Accepts at most one connection. The Handler is bound to the looper of the thread that
	 * constructs the Acceptor, so handleAccept runs there rather than on this thread.
	 */
	private class Acceptor extends Thread {
		public ServerSocket m_server_socket;
		private Handler m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleAccept((Socket) msg.obj);
			}
		};

		/**
		 * Port 0 takes any free port, which the manager sends to the PC so it can connect back.
		 */
		public Acceptor() {
			try {
				m_server_socket = new ServerSocket(0);
				m_manager.sendRequestConnCmd(m_ip, m_server_socket
						.getLocalPort());
			} catch (IOException e) {
				LogEx.w(e.toString());
			}
		}

		public void close() {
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
			LogEx.v("enter");

			try {
				Socket socket = m_server_socket.accept();
				m_handler.sendMessage(m_handler.obtainMessage(0, socket));
			} catch (IOException e) {
				LogEx.w(e.toString());
			}
		}

		/**
		 * Only a dial-back from the session's own PC address or loopback, while still connecting,
		 * is kept; anything else closes the acceptor and the socket.
		 */
		public void handleAccept(Socket socket) {
			InetAddress addr = socket.getInetAddress();
			LogEx.v("addr: " + addr);
			if (addr == null) {
				return;
			}

			String ip = addr.getHostAddress();
			if (STATE_CONNECTING != m_state
					|| (!m_ip.equals(ip) && !ip.equals("127.0.0.1"))) {
				close_acceptor();
				try {
					socket.close();
				} catch (IOException e) {
					LogEx.w(e.toString());
				}
				return;
			}

			// Any disconnect report from the replaced outgoing socket is ignored by
			// onDisconnected, since it no longer matches m_socket or the state is still connecting
			// with the acceptor alive.
			m_socket.close();
			m_socket = new PseudoAsynSocket(Session.this, socket);
			onConnected();
		}
	}
}
