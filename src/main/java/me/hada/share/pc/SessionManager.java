/*
 * Finds peer machines over UDP and keeps them as sessions keyed by IP, with all state changes run
 * through this Handler's message queue. start() opens a selector thread and a UDPManager, retries
 * the UDP start every CHECK_SESSION_MS until it works, then sends login commands by unicast to the
 * last connected address and by broadcast, repeating with a doubling delay. UDPManager posts each
 * received datagram back as MT_UDP_COMMAND; login replies add or refresh sessions, logouts remove
 * them, and a periodic check drops timed-out sessions and tells the listener. Once a session
 * reports a connect, the list is cleared, login repeats stop and UDP commands are ignored until it
 * disconnects.
 */
package me.hada.share.pc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import me.hada.share.ShareApplication;
import me.hada.util.LogEx;
import me.hada.util.Util;
import me.hada.util.file.FileList;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager extends Handler implements ISessionManager,
		MediaScannerConnection.MediaScannerConnectionClient {
	/**
	 * Carries a finished media scan from the scanner callback to the handler thread.
	 */
	public static class MediaScanResult {
		public final String _path;
		public final Uri _uri;
		public boolean _is_retry;
		public MediaScanResult(String path, Uri uri) {
			_path = path; _uri = uri;
		}
	}
	
	/**
	 * Message codes dispatched by handleMessage; MT_UDP_COMMAND is public because UDPManager posts
	 * it.
	 */
	private static final int MT_START_UDP_MANAGER = 0;
	private static final int MT_DELAY_LOGIN = 1;
	private static final int MT_CHECK_SESSION = 2;
	public static final int MT_SCAN_RESULT = 3;
	public static final int MT_UDP_COMMAND = 4;

	/**
	 * Values of the "ct" field in UDP JSON; a command with no "ct" is read as UCT_LOGIN, which is
	 * why login commands are sent as empty objects.
	 */
	private static final int UCT_LOGIN = 0;
	private static final int UCT_LOGOUT = 1;
	private static final int UCT_REQUEST_CONN = 2;
	
	private static final String KEY_LAST_CONNECT_PC = "last_pc";
	
	/**
	 * The login delay starts at 250 ms and doubles while below this cap: 250, 500, ..., 16000,
	 * 32000, then stays at 32000.
	 */
	public static final long MAX_LOGIN_DELAY_MS = 32000L;
	public static final long CHECK_SESSION_MS = 3000L;

	/**
	 * Zero means no delayed login is scheduled.
	 */
	private long m_login_delay_ms;
	private String m_last_connect_pc;
	private String m_ip_prefix;
	private Session m_connect_session;
	private UDPManager m_udp_manager;
	private SelectThread m_selector;
	private ISession m_select_session;
	private Listener m_listener;
	/**
	 * Discovered sessions keyed by IP, kept in insertion order for getSessions.
	 */
	private LinkedHashMap<String, Session> m_sessions = new LinkedHashMap<String, Session>();

	public final String m_name = Build.MODEL;
	public Context m_context;
	public String m_id;
	private MediaScannerConnection m_media_scanner_conn;
	/**
	 * Starts true so handleSessionDisconnect does nothing before start.
	 */
	private boolean m_is_closed= true;

	private static ISessionManager s_instance;

	public static synchronized ISessionManager getInstance() {
		if (s_instance == null) {
			s_instance = new SessionManager();
		}
		return s_instance;
	}
	
	@Override
	public void start(Context ctx) {
		FileList.getInstance(0);
		LogEx.v("m_name: " + m_name);

		// Closing first tears down any earlier selector, UDP manager and queued messages, so start
		// may be called again.
		close();
		m_is_closed = false;
		final SharedPreferences pref = ShareApplication.instance().getCachePreferences();
		// The stored value wins; the in-memory value is only the default.
		m_last_connect_pc = pref.getString(KEY_LAST_CONNECT_PC, m_last_connect_pc);
		LogEx.v("m_last_connect_pc: " + m_last_connect_pc);

		m_id = Util.getDeviceId(ctx);
		m_context = ctx.getApplicationContext();
		m_selector = new SelectThread();
		m_selector.start();
		m_udp_manager = new UDPManager(m_selector, this);
		// If the start fails, startUDPManager reposts itself every CHECK_SESSION_MS until it
		// succeeds, and only then is the first login sent.
		startUDPManager(m_udp_manager); // broadcast send, if no network, failed
		sendEmptyMessageDelayed(MT_CHECK_SESSION, CHECK_SESSION_MS);
		
		// The scanner connection is made once and kept across close and start.
		if (m_media_scanner_conn == null) {
			m_media_scanner_conn = new MediaScannerConnection(m_context, this);
			m_media_scanner_conn.connect();
		}
		
		m_ip_prefix = me.hada.netlib.Util.getWifiIP(m_context);
		if (m_ip_prefix != null) {
			int index = m_ip_prefix.indexOf('.', 4);
			if (-1 != index) {
				m_ip_prefix = m_ip_prefix.substring(0, index + 1);
			}
		}
		LogEx.v("ip_prefix: " + m_ip_prefix);
	}
	
	@Override
	public String name() {
		return m_name;
	}

	@Override
	public void refresh() {
		if (m_udp_manager.isStarted()) {
			// Resetting the delay to zero makes sendLoginCmd restart the backoff at 250 ms.
			cancelDelayLogin();
			sendLoginCmd();
			// The list is emptied so it is rebuilt only from fresh login replies.
			if (!m_sessions.isEmpty()) {
				m_sessions.clear();
				notifySessionsUpdate();
			}
		}
	}
	
	@Override
	public void close() {
		// Set first so handleSessionDisconnect ignores any disconnect reported while closing.
		m_is_closed = true;
		
		if (m_connect_session != null) {
			m_connect_session.close();
			m_connect_session = null;
		}

		m_sessions.clear();
		if (m_udp_manager != null) {
			// The logout broadcast has to go out before the channel is closed.
			sendLogoutCmd();
			m_udp_manager.close();
			m_udp_manager = null;
		}
		if (m_selector != null) {
			m_selector.close();
			m_selector = null;
		}
		cancelDelayLogin();
		// Together with cancelDelayLogin this removes all five message codes.
		removeAllMessages();
	}
	
	@Override
	public ISession[] getSessions() {
		// Returns null rather than an empty array when nothing is found; the last connected PC is
		// moved to the front and the rest keep insertion order.
		if (!m_sessions.isEmpty()) {
			ArrayList<ISession> sessions = new ArrayList<ISession>(
					m_sessions.size());
			for (Session session : m_sessions.values()) {
				if (session.m_ip.equals(m_last_connect_pc)) {
					sessions.add(0, session);
				} else {
					sessions.add(session);
				}
			}
			ISession[] res = new ISession[sessions.size()];
			sessions.toArray(res);
			return res;
		} else {
			return null;
		}
	}
	
	@Override
	public void selectSession(ISession session) {
		m_select_session = session;
	}
	
	@Override
	public ISession getSelectSession() {
		return m_select_session;
	}

	@Override
	public ISession createSession(String ip_suffix) {
		final String ip = m_ip_prefix + ip_suffix;
		LogEx.i("ip: " + ip);

		// An existing session for the same IP is reused; only new ones get the "PC-" name.
		Session session = m_sessions.get(ip);
		if (session == null) {
			session = new Session(ip, "PC-" + ip_suffix, this);
			m_sessions.put(ip, session);
		}
		return session;
	}

	@Override
	public void register(ISessionManager.Listener listener) {
		m_listener = listener;
	}
	
	/**
	 * Lets UDPManager hand work from the selector thread to this handler; a zero delay posts at
	 * once.
	 */
	public void sendMessage(int what, Object obj, long delay_ms) {
		final Message msg = Message.obtain(null, what, obj);
		if (0L == delay_ms) {
			sendMessage(msg);
		} else {
			sendMessageDelayed(msg, delay_ms);
		}
	}

	/**
	 * Stores the IP so the next start can unicast to it, then stops discovery by clearing the list
	 * and the login backoff.
	 */
	public void handleSessionConnect(Session connect_session) {
		m_last_connect_pc = connect_session.m_ip;
		final SharedPreferences pref = ShareApplication.instance().getCachePreferences();
		final SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_LAST_CONNECT_PC, m_last_connect_pc);
		editor.commit();
		m_connect_session = connect_session;
		m_sessions.clear();
		cancelDelayLogin();
	}
	
	public void handleSessionDisconnect(Session session) {
		// Only the current connected session counts, and only while open; discovery then resumes
		// with a fresh login.
		if ((!m_is_closed) && (m_connect_session == session)) {
			m_connect_session = null;
			sendLoginCmd();
		}
	}
	
	public void scanFile(String path) {
		LogEx.v("path: " + path);
		// A path given before the scanner connects is dropped with a warning and not retried.
		if (m_media_scanner_conn.isConnected()) {
			m_media_scanner_conn.scanFile(path, null);
		} else {
			LogEx.w("m_media_scanner_conn not connected");
		}
	}
	
	private void cancelDelayLogin() {
		m_login_delay_ms = 0L;
		removeMessages(MT_DELAY_LOGIN);
	}
	
	private void removeAllMessages() {
		removeMessages(MT_START_UDP_MANAGER);
		removeMessages(MT_CHECK_SESSION);
		removeMessages(MT_SCAN_RESULT);
		removeMessages(MT_UDP_COMMAND);
	}

	private void sendLoginCmd() {
		// Sends by unicast to the last PC, then to the subnet and whole-network broadcast
		// addresses; a backoff is scheduled only when none is pending.
		JSONObject cmd = new JSONObject(); // "ct" === UCT_LOGIN

		// try unicast send ignore result
		LogEx.v("last_connect_pc: " + m_last_connect_pc);
		if (m_last_connect_pc != null) {
			m_udp_manager.send(cmd, m_last_connect_pc);
		}

		m_udp_manager.sendBroadcast(cmd);
		m_udp_manager.sendWholeBroadcast(cmd);
		if (0L == m_login_delay_ms) {
			sendLoginMessageDelayed();
		}
	}
	
	private void sendLogoutCmd() {
		final JSONObject cmd = new JSONObject();
		try {
			cmd.put("ct", UCT_LOGOUT);
		} catch (JSONException ex) {
			LogEx.w(ex.toString());
			return;
		}
		m_udp_manager.sendBroadcast(cmd);
	}
	
	public void sendRequestConnCmd(String ip, int local_port) {
		final JSONObject cmd = new JSONObject();
		try {
			cmd.put("ct", UCT_REQUEST_CONN);
			cmd.put("ip", ip);
			cmd.put("port", local_port);
		} catch (JSONException ex) {
			LogEx.w(ex.toString());
			return;
		}
		
		m_udp_manager.send(cmd, ip);
		m_udp_manager.sendBroadcast(cmd);
		m_udp_manager.sendWholeBroadcast(cmd);
	}

	private void sendLoginMessageDelayed() {
		// First call sets 250 ms; later calls double it until it reaches MAX_LOGIN_DELAY_MS.
		if (0L == m_login_delay_ms) {
			m_login_delay_ms = 250L;
		}
		else if (m_login_delay_ms < MAX_LOGIN_DELAY_MS) {
			m_login_delay_ms <<= 1;
		}
		sendEmptyMessageDelayed(MT_DELAY_LOGIN, m_login_delay_ms);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MT_START_UDP_MANAGER:
			startUDPManager((UDPManager) msg.obj);
			break;

		case MT_DELAY_LOGIN:
			handleMsgLogin();
			break;

		case MT_CHECK_SESSION:
			checkSession();
			break;

		case MT_SCAN_RESULT:
			handleMediaScanResult((MediaScanResult) msg.obj);
			break;
			
		case MT_UDP_COMMAND:
			handleUDPCommand((UDPManager.UDPCommand) msg.obj);
			break;
			
		default:
			LogEx.w("invalid msg: " + msg.what);
			break;
		}
	}
	
	private void startUDPManager(UDPManager udp_manager) {
		// A retry posted for a manager since replaced by close or start no longer matches and is
		// dropped.
		if (m_udp_manager == udp_manager) {
			if (!udp_manager.start(m_context)) {
				sendMessage(MT_START_UDP_MANAGER, udp_manager, CHECK_SESSION_MS);
			} else {
				sendLoginCmd();
			}
		}
	}
	
	private void handleMsgLogin() {
		// Repeat login skips the subnet broadcast, and each call schedules the next with a longer
		// delay until cancelDelayLogin stops it.
		JSONObject cmd = new JSONObject(); // "ct" === UCT_LOGIN
		
		// try unicast send ignore result
		if (m_last_connect_pc != null) {
			m_udp_manager.send(cmd, m_last_connect_pc);
		}
		
		m_udp_manager.sendWholeBroadcast(cmd);
		sendLoginMessageDelayed();
	}
	
	/**
	 * While connected only the connected session is checked; otherwise timed-out sessions are
	 * gathered first and removed after the loop, so the map isn't changed while being iterated.
	 */
	private void checkSession() {
		final long cur_ms = System.currentTimeMillis();
		if (m_connect_session != null) {
			m_connect_session.checkConnect(cur_ms);
		} else if (!m_sessions.isEmpty()) {
			ArrayList<Session> timeout_sessions = new ArrayList<Session>();
			for (Session session : m_sessions.values()) {
				if (session.isTimeout(cur_ms)) {
					timeout_sessions.add(session);
				}
			}
			
			if (!timeout_sessions.isEmpty()) {
				for (Session session : timeout_sessions) {
					m_sessions.remove(session.m_ip);
				}
				notifySessionsUpdate();
			}
		}

		// Reschedules itself every time, so the check keeps running until close removes it.
		sendEmptyMessageDelayed(MT_CHECK_SESSION, CHECK_SESSION_MS);
	}
	
	private void handleMediaScanResult(MediaScanResult res) {
		// Scan results are dropped when no session is connected.
		if (m_connect_session != null) {
			m_connect_session.handleScanResult(res);
		}
	}
	
	private void handleUDPCommand(UDPManager.UDPCommand cmd) {
		// UDP commands are ignored while connected; UCT_REQUEST_CONN and unknown values are
		// ignored too.
		if (m_connect_session == null) {
			final int ct = cmd.m_object.optInt("ct", UCT_LOGIN);
			LogEx.v("ct: " + ct + ", ip: " + cmd.m_ip);
			switch (ct) {
			case UCT_LOGIN:
				handleCmdLogin(cmd);
				break;
			case UCT_LOGOUT:
				handleCmdLogout(cmd);
				break;
			default:
				break;
			}
		}
	}
	
	private void handleCmdLogin(UDPManager.UDPCommand cmd) {
		// A login from a known IP only refreshes its login time; a new IP creates a session named
		// from "n", or from the IP.
		Session session = allocSession(cmd);
		session.setLoginTime();
	}
	
	private void handleCmdLogout(UDPManager.UDPCommand cmd) {
		// The listener is told only if a session was actually removed.
		final Session session = m_sessions.remove(cmd.m_ip);
		if (session != null) {
			notifySessionsUpdate();
		}
	}

	private Session allocSession(UDPManager.UDPCommand cmd) {
		Session session = m_sessions.get(cmd.m_ip);
		if (session == null) {
			String name = cmd.m_object.optString("n", cmd.m_ip); // name, if not find, use ip
			LogEx.v("ip: " + cmd.m_ip + ", name: " + name);
			session = new Session(cmd.m_ip, name, this);
			m_sessions.put(cmd.m_ip, session);
			notifySessionsUpdate();
		}
		return session;
	}

	private void notifySessionsUpdate() {
		if (m_listener != null) {
			m_listener.sessionsUpdate();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		LogEx.v("nothing need to do");
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		LogEx.v("path: " + path + ", uri: " + uri);
		// The scanner calls back on its own thread, so the result is posted to the handler,
		// delayed by 600 ms.
		sendMessage(MT_SCAN_RESULT, new MediaScanResult(path, uri), 600L);
	}
}
