/*
 * Runs a file-sharing session with one peer device and acts as the Handler that receives its own
 * timer, match and media-scan messages. connect() tears down any old session, opens the control
 * channel and connection manager, waits for a location fix and then starts a MatchTask; match,
 * timeout and scan results come back as messages that handleMessage dispatches. Once connected,
 * the peers exchange JSON commands keyed by "ct": the sender announces a file (CT_SEND_FILE), the
 * receiver picks a local path and replies with its transferred size (CT_SEND_FILE_RESP), and the
 * sender then sends CT_START and starts the task, limited by MAX_RUNNING_TASK_NUM. Send and
 * receive tasks live in two insertion-ordered maps keyed by one shared id counter. close() keeps
 * send tasks so they are restarted after the next successful connection, but it clears receive
 * tasks.
 */
package me.hada.share.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

import me.hada.netlib.WifiMgr;
import me.hada.share.R;
import me.hada.share.activity.TransmissionActivity;
import me.hada.share.service.IShareTask.TaskState;
import me.hada.util.LogEx;
import me.hada.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created with Handler's no-argument constructor, so its messages run on the Looper of the thread
 * that first calls getInstance.
 */
public class ShareService extends Handler implements IShareService, MediaScannerConnection.MediaScannerConnectionClient {
	
	/**
	 * Values of the "ct" field in JSON control commands; both peers must use the same numbers.
	 */
	private static final int CT_SEND_FILE = 0;
    private static final int CT_SEND_FILE_RESP = 1;
    private static final int CT_START = 2;
    private static final int CT_FORBIDDEN = 3;
    private static final int CT_KEEPALIVE = 4;
    
    /**
     * Message "what" codes handled in handleMessage; they are public, so code outside this class
     * can post them through sendMessage.
     */
    public static final int MT_TIMEOUT = 0;
    public static final int MT_MATCH_FAILED = 1;
    public static final int MT_MATCH_SUCC = 2;
    public static final int MT_SCAN_RESULT = 3;
    public static final int MT_REQUEST_LOCATION = 4;
    public static final int MT_START_MATCH = 5;
    
    /**
     * Period of the keepalive check that reschedules itself after the first check, which connect
     * posts 20000 ms ahead.
     */
    public static final long TIMEOUT_MS = 2000;
    private static final int NOTIFICATION_ID = 860330;
    /**
     * Static and rewritten on every successful connection: 2 over TCP, 1 over Bluetooth.
     */
    private static int MAX_RUNNING_TASK_NUM = 2;
    
    private static IShareService s_instance;
    
    public Context m_context;
    private MediaScannerConnection m_media_scanner_conn;
    public LocationService m_location_service;
    public ControlChannel m_control_channel;
    public ConnectionMgr m_connection_mgr;
    public BluetoothMgr m_bluetooth_mgr;
    private MatchTask m_match_task;
    private IConnectStateListener m_connect_state_listener;
    private ITaskListener m_task_listener;
    /**
     * Values used here: STATE_NOT_CONNECT after disconnect, STATE_CONNECTING while matching,
     * STATE_CONNECTED once connected, STATE_CONNECT_FAILED on failure while connecting,
     * STATE_CONNECTION_BROKEN on failure once connected.
     */
    private int m_state = STATE_NOT_CONNECT;
    private boolean m_is_master = false;
    /**
     * Shared by send and receive tasks and pre-incremented, so the first id is 1; gotConnection
     * uses id 0 for the control channel.
     */
    private int m_task_id = 0;
    /**
     * Insertion order decides which waiting task tryStartWaitingTask starts first.
     */
    private LinkedHashMap<Integer, ShareTask> m_send_tasks = new LinkedHashMap<Integer, ShareTask>();
    private LinkedHashMap<Integer, ShareTask> m_recv_tasks = new LinkedHashMap<Integer, ShareTask>();
    private String m_device_id;
    private String m_peer_device_id;
    private String m_recv_dir;
    /**
     * Set to true by every connect; setNotifyReceivedFile can turn it off.
     */
    private boolean m_can_notify_recv;
    
    /**
     * Lazily creates the one instance; synchronized so concurrent first calls cannot create two.
     */
    public synchronized static IShareService getInstance() {
    	if (null == s_instance) {
    		s_instance = new ShareService();
    	}
    	
    	return s_instance;
    }

	@Override
	public ResultCode init(Context context) {
		File sd_dir = Environment.getExternalStorageDirectory();
        LogEx.v("sd_dir: " + sd_dir);
        if (null == sd_dir) {
        	return ResultCode.ERR_SDCARD_UNMOUNTED;
        }
        
        m_recv_dir = sd_dir.getPath() + "/share/";
		LogEx.v("m_recv_dir: " + m_recv_dir);
        
		if (null == m_device_id) {
	        m_device_id = Util.getDeviceId(context);
			LogEx.v("m_device_id: " + m_device_id);
		}
		
		requestLocation(context);
		
		if (null == m_bluetooth_mgr) {
			m_bluetooth_mgr = new BluetoothMgr();
		}
		m_bluetooth_mgr.open();
		
        return ResultCode.SUCC;
	}
	
	@Override
	public void requestLocation(Context context) {
		if (null == m_location_service) {
			m_location_service = new LocationService(this, context.getApplicationContext());
		}
		m_location_service.request(true);
	}
    
	@Override
	public void connect(Context context) {
		close(); // clean resource first
        
        init(context);
        
        m_context = context.getApplicationContext();
        
        // The scanner connection is recreated on each connect; close() disconnects it.
        m_media_scanner_conn = new MediaScannerConnection(context, this);
        m_media_scanner_conn.connect();
        
        m_can_notify_recv = true;
        m_control_channel = new ControlChannel(this);
        m_connection_mgr = new ConnectionMgr(this);
        // First liveness check is 20000 ms away; after it passes, handleTimeout repeats every
        // TIMEOUT_MS.
        sendEmptyMessageDelayed(MT_TIMEOUT, 20000);
        m_state = STATE_CONNECTING;
        notifyConnectStateChange();
        
        // An x coordinate of 0 is taken to mean no location yet, so matching waits 2000 ms and
        // runs through MT_START_MATCH.
        if (m_location_service.getXcoor() == 0) {
        	LogEx.v("wait 2 sec to get location");
        	sendEmptyMessageDelayed(MT_START_MATCH, 2000);
        } else {
            tryStartMatch();
        }
	}
	
	@Override
	public void disconnect(boolean clear_send_task) {
		LogEx.v("clear_send_task: " + clear_send_task);
		m_state = STATE_NOT_CONNECT;
		
		close();
		if (clear_send_task) {
			m_send_tasks.clear();
		}
	}
	
	@Override
	public int getConnectState() {
		return m_state;
	}
	
	@Override
	public void registerListener(IConnectStateListener listener) {
		m_connect_state_listener = listener;
		LogEx.v("m_connect_state_listener: " + m_connect_state_listener);
	}
	
	@Override
	public void registerListener(ITaskListener listener) {
		m_task_listener = listener;
	}
	
	@Override
	public void createSendTask(String path, int type, String show_name, Bitmap thumbnail) {
		LogEx.v("path: " + path + ", type: " + type + ", show_name: " + show_name);
        
		// Tasks are matched by path, so sending the same file again reuses its task. A task
		// already at STATUS_SUCC is not resent.
		ShareTask task = getTask(path, true);
		if (task == null) {
			File file = new File(path);
			task = new ShareTask(++m_task_id, type, path, show_name, file.length(), true, this);
			LogEx.v("m_task_id: " + m_task_id);
			m_send_tasks.put(m_task_id, task);
		} else {
			if (TaskState.STATUS_SUCC == task.getState().m_status) {
				return;
			}
		}
        
		task.setThumbnail(thumbnail);
		sendCmdSendFile(task);
	}
	
	@Override
	public IShareTask[] getSendTasks() {
		if (!m_send_tasks.isEmpty()) {
			IShareTask[] tasks = new IShareTask[m_send_tasks.size()];
			int i = 0;
			for (ShareTask task : m_send_tasks.values()) {
				tasks[i++] = task;
			}
			
			LogEx.v("num: " + tasks.length);
			
			return tasks;
		}
		
		return null;
	}
	
	@Override
	public IShareTask[] getRecvTasks() {
		if (!m_recv_tasks.isEmpty()) {
			IShareTask[] tasks = new IShareTask[m_recv_tasks.size()];
			int i = 0;
			for (ShareTask task : m_recv_tasks.values()) {
				tasks[i++] = task;
			}
			
			LogEx.v("num: " + tasks.length);
			
			return tasks;
		}
		
		return null;
	}
	
	@Override
	public void deleteTask(IShareTask task, boolean del_file) {
		ShareTask share_task = (ShareTask)task;
		LogEx.v("id: " + share_task.m_id);
		
		m_send_tasks.remove(share_task.m_id);
		m_recv_tasks.remove(share_task.m_id);
		
		share_task.close(del_file);
		notifyTaskNumChange();
	}
	
	@Override
	public void setNotifyReceivedFile(Boolean can) {
		LogEx.v("can: " + can);
		m_can_notify_recv = can;
		if (!can) {
			cancelSystemNotify();
		}
	}
	
	/**
	 * Releases every session resource and does not change m_state. Send tasks are closed but kept;
	 * receive tasks are closed and dropped. removeAllMessages runs last, so no pending timeout or
	 * match message fires after teardown.
	 */
	public void close() {
		LogEx.v("enter");
		
		m_is_master = false;
		
		if (m_location_service != null) {
			m_location_service.close();
		}
		
		if (m_match_task != null) {
			m_match_task.close();
			m_match_task = null;
		}
		
		if (m_connection_mgr != null) {
			m_connection_mgr.close();
			m_connection_mgr = null;
		}
		
		if (m_control_channel != null) {
			m_control_channel.close();
			m_control_channel = null;
		}
		
		for (ShareTask task : m_send_tasks.values()) {
			task.close(false);
		}
		
		for (ShareTask task : m_recv_tasks.values()) {
			task.close(false);
		}
		m_recv_tasks.clear();
		
		if (m_media_scanner_conn != null) {
			m_media_scanner_conn.disconnect();
		}
		
		cancelSystemNotify();
		
		removeAllMessages();
	}
	
	public String getDeviceId() {
		return m_device_id;
	}
	
	/**
	 * Maps results to states. From CONNECTING, success gives CONNECTED and failure gives
	 * CONNECT_FAILED. From CONNECTED, failure gives CONNECTION_BROKEN. A failure also closes the
	 * session, and listeners are told only when a result is acted on.
	 */
	public void onConnectStateChange(ResultCode code) {
		LogEx.v("code: " + code + ", m_state: " + m_state);
		
		// Results are only acted on while connecting or connected, so callbacks arriving after a
		// failure or disconnect are ignored.
		if (STATE_CONNECTING == m_state || STATE_CONNECTED == m_state) {
			if (ResultCode.SUCC == code) {
				m_state = STATE_CONNECTED;
				LogEx.v("use tcp: " + m_control_channel.useTcp());
				if (m_control_channel.useTcp()) { // use tcp instead of bluetooth
					// Closing both Bluetooth connectors keeps further transfers on TCP.
					MAX_RUNNING_TASK_NUM = 2;
					m_connection_mgr.closeBluetoothAcceptor();
					m_connection_mgr.closeBluetoothConnectionCreator();
				} else { // use Bluetooth
					MAX_RUNNING_TASK_NUM = 1;
				}
				
				// Every kept send task is restarted after each success, including tasks carried
				// over from an earlier session.
				for (ShareTask task : m_send_tasks.values()) {
					task.reStart();
				}
				
			} else {
				if (STATE_CONNECTING == m_state) {
					m_state = STATE_CONNECT_FAILED;
				} else {
					m_state = STATE_CONNECTION_BROKEN;
				}
				
				close();
			}
			
			notifyConnectStateChange();
		}
	}
	
	private void notifyConnectStateChange() {
		if (m_connect_state_listener != null) {
			m_connect_state_listener.onConnectStateChange(m_state);
		}
	}
	
	public void notifyTaskStateChange() {
		if (m_task_listener != null) {
			m_task_listener.onTaskStateChange();
		}
	}
	
	public void notifyTaskNumChange() {
		if (m_task_listener != null) {
			m_task_listener.onTaskNumChange();
		}
	}
	
	/**
	 * Cleared again by close(), so it must be set anew for each session.
	 */
	public void setMaster() {
		LogEx.v("enter");
		m_is_master = true;
	}
	
	/**
	 * Clears send tasks when no peer was recorded before or the id differs. For example, null then
	 * "A" clears, "A" then "A" keeps, and "A" then "B" clears.
	 */
	public void setPeerDeviceId(String id) {
		LogEx.v("m_peer_device_id: " + m_peer_device_id + ", id: " + id);
		LogEx.v("send num: " + m_send_tasks.size());
		
		if (null == m_peer_device_id || !m_peer_device_id.equals(id)) {
			LogEx.v("peer changed, so clear task");
			m_send_tasks.clear();
		}
		
		m_peer_device_id = id;
	}
	
	public boolean isMaster() {
		return m_is_master;
	}
	
	public void setPeerAddress(String ip, int port) {
		if (m_connection_mgr != null) {
			m_connection_mgr.setPeerAddress(ip, port);
		}
	}
	
	public void setBluetoothAddress(String addr) {
		if (m_connection_mgr != null) {
			m_connection_mgr.setBluetoothAddress(addr);
		}
	}
	
	public void startControlChannel() {
		if (m_control_channel != null) {
			m_control_channel.start();
		}
	}
	
	/**
	 * Sends {"ct":0,"id":local id,"ft":type,"size":bytes,"name":name}. The task moves to
	 * STATUS_WAITING even if JSON building failed, but only when a control channel exists.
	 */
	public void sendCmdSendFile(ShareTask task) {
		LogEx.v("m_control_channel: " + m_control_channel);
		if (m_control_channel != null) {
			JSONObject root = new JSONObject();
			try {
				root.put("ct",  CT_SEND_FILE);
				root.put("id", task.m_id);
				root.put("ft", task.m_type);
				root.put("size", task.m_file_size);
				root.put("name", task.m_name);
				
				m_control_channel.sendCmd(root);
			} catch (JSONException e) {
				LogEx.e(e.toString());
			}
			
			// STATUS_WAITING marks the task as waiting for the peer's response.
			if (task.getState().m_status != TaskState.STATUS_WAITING) {
				task.getState().m_status = TaskState.STATUS_WAITING;
				notifyTaskStateChange();
			}
		}
	}
	
	/**
	 * The reply echoes the sender's id as "pid" and carries this receive task's id as "id", plus
	 * its transferred size. The sender copies that size into its own state and marks the task done
	 * when the size equals the file size.
	 */
	public void sendCmdSendFileResp(ShareTask task) {
		if (m_control_channel != null) {
			JSONObject root = new JSONObject();
			try {
				root.put("ct",  CT_SEND_FILE_RESP);
				root.put("id", task.m_id);
				root.put("pid", task.m_pid);
				root.put("trans_size", task.getState().m_trans_size);
				
				m_control_channel.sendCmd(root);
			} catch (JSONException e) {
				LogEx.e(e.toString());
			}
		}
	}
	
	/**
	 * Carries only "pid", which is the receiver's task id. The status change to STATUS_SENDING
	 * happens here, before the caller starts the task.
	 */
	public void sendCmdStart(ShareTask task) {
		if (m_control_channel != null) {
			JSONObject root = new JSONObject();
			try {
				root.put("ct",  CT_START);
				root.put("pid", task.m_pid);
				
				m_control_channel.sendCmd(root);
			} catch (JSONException e) {
				LogEx.e(e.toString());
			}
			
			// STATUS_SENDING is what tryStartWaitingTask counts as running.
			task.getState().m_status = TaskState.STATUS_SENDING;
			notifyTaskStateChange();
		}
	}
	
	/**
	 * Every command first calls setKeepaliveTime(false); only CT_KEEPALIVE then calls it with
	 * true. CT_FORBIDDEN is accepted and ignored, and commands arriving without a control channel
	 * are dropped.
	 */
	public void handleControlCommand(JSONObject root) {
		if (m_control_channel != null) {
			m_control_channel.setKeepaliveTime(false);
			
			try {
				int type = root.getInt("ct");
				LogEx.v("type: " + type);

				switch (type) {
					case CT_SEND_FILE:
						handleCmdSendFile(root);
						break;
						
					case CT_SEND_FILE_RESP:
						handleCmdSendFileResp(root);
						break;
						
					case CT_START:
						handleCmdStart(root);
						break;
						
					case CT_FORBIDDEN:
						break;
						
					case CT_KEEPALIVE:
						m_control_channel.setKeepaliveTime(true);
						break;
						
					default:
						LogEx.i("unhandle type: " + type);
						break;
				}
			} catch (JSONException e) {
				LogEx.e(e.toString());
			}
		}
	}

	/**
	 * The peer's "id" becomes this task's m_pid. Paths that already exist on disk, or that a receive
	 * task of another peer task holds, are skipped by trying "name", then "1_name", "2_name" and so
	 * on. The receive task of the same peer task is reused and its transferred size refreshed
	 * instead of adding a new task.
	 */
	private void handleCmdSendFile(JSONObject root) throws JSONException {
		// In CT_SEND_FILE, "id" is the sender's task id; it becomes m_pid here.
		int pid = root.getInt("id");
		int type = root.getInt("ft");
		long size = root.getLong("size");
		String name = root.getString("name");
		LogEx.v("pid: " + pid + ", type: " + type + ", size: " + size + ", name: " + name);
		
		int i = 0;
		String path;
		ShareTask task;
		while (true) {
			// Example: if "pic/a.jpg" exists, i becomes 1 and "pic/1_a.jpg" is tried next, and so
			// on until a free path is found.
			path = generateFullPath(name, type, i);
			File file = new File(path);
			task = getTask(path, false);
			// a path that the receive of another peer task holds counts as taken
			if (file.exists() || (task != null && task.m_pid != pid)) {
				i++;
			} else {
				if (task == null) {
					task = new ShareTask(++m_task_id, type, path, null, size, false, this);
					m_recv_tasks.put(m_task_id, task);
					notifyTaskNumChange();
					
					if (m_can_notify_recv) {
						sendSystemNotify();
					}
				} else {
					task.refreshTransSize();
				}
				break;
			}
		}
		
		// Set on both branches, so a reused task also takes the current peer id before the reply
		// is sent.
		task.m_pid = pid;
		sendCmdSendFileResp(task);
	}
	
	private void handleCmdSendFileResp(JSONObject root) throws JSONException {
		// The field names are swapped relative to the request: "pid" is this side's send task id
		// and "id" is the peer's receive task id.
		int id = root.getInt("pid");
		int pid = root.getInt("id");
		// optLong yields 0 when "trans_size" is absent, which is treated as nothing transferred.
		long trans_size = root.optLong("trans_size");
		LogEx.v("id: " + id + ", pid: " + pid + ", trans_size: " + trans_size);
		
		ShareTask task = m_send_tasks.get(id);
		// Responses for a task already running (STATUS_SENDING) are ignored.
		if (task != null && TaskState.STATUS_SENDING != task.getState().m_status) {
			task.m_pid = pid;
			IShareTask.TaskState state = task.getState();
			state.m_trans_size = trans_size;
			// If the receiver already has the whole file, the task is marked done and never
			// started.
			if (state.m_trans_size == task.m_file_size) {
				state.m_status = TaskState.STATUS_SUCC;
				notifyTaskStateChange();
			} else {
	            state.m_status = TaskState.STATUS_WAITING;
	            notifyTaskStateChange();
	            
	            tryStartWaitingTask();
			}
		}
	}
	
	private void handleCmdStart(JSONObject root) throws JSONException {
		// "pid" here is this side's receive task id, as sent by sendCmdStart.
		int id = root.getInt("pid");
		LogEx.v("id: " + id);
		
		ShareTask task = m_recv_tasks.get(id);
		// A duplicate start for a task that is already receiving is ignored.
		if (task != null && TaskState.STATUS_RECVING != task.getState().m_status) {
			task.start();
		}
	}
	
	/**
	 * Starts at most one task per call: the first waiting task in insertion order that the peer
	 * has acknowledged (non-zero pid), and only while fewer than MAX_RUNNING_TASK_NUM tasks have
	 * STATUS_SENDING.
	 */
	public void tryStartWaitingTask() {
		// Does nothing without a connection manager. Example: over Bluetooth the limit is 1, so
		// while one task is STATUS_SENDING no other starts; each handled response retries once.
		if (m_connection_mgr != null) {
			int running_task_num = 0;
			ShareTask wait_task = null;
			for (ShareTask task : m_send_tasks.values()) {
				LogEx.v("id: " + task.m_id + ", pid: " + task.m_pid + ", status: " + task.getState().m_status);
				if (TaskState.STATUS_SENDING == task.getState().m_status) {
					running_task_num++;
				}
				
				if (null == wait_task) {
					if (task.m_pid != 0 && TaskState.STATUS_WAITING == task.getState().m_status) {
						wait_task = task;
					}
				}
			}
	        
			LogEx.v("running_task_num: " + running_task_num + ", wait_task: " + wait_task);
			if (running_task_num < MAX_RUNNING_TASK_NUM) {
				if (wait_task != null) {
					// sendCmdStart sets STATUS_SENDING, so the next scan counts this task as
					// running.
					sendCmdStart(wait_task);
					wait_task.start();
				}
			}
	        
		}
	}
	
	/**
	 * Linear search of one map by exact path; the first match in insertion order is returned.
	 */
	private ShareTask getTask(String path, boolean is_sender) {
		LinkedHashMap<Integer, ShareTask> tasks;
		if (is_sender) {
			tasks = m_send_tasks; // 发送任务
		} else {
			tasks = m_recv_tasks; // 接收任务
		}
		
		ShareTask task;
		for (Iterator<ShareTask> it = tasks.values().iterator(); it.hasNext(); ) {
			task = it.next();
			if (task.m_path.equals(path)) {
				return task;
			}
		}
		
		return null;
	}
	
	/**
	 * TYPE_PIC, TYPE_VIDEO, TYPE_MUSIC and TYPE_APK map to pic, video, music and apk, and anything
	 * else goes to other. Only the last path component of the peer's name is kept. For example,
	 * name "a/b.jpg", TYPE_PIC, i 2 gives m_recv_dir + "pic/2_b.jpg".
	 */
	private String generateFullPath(String name, int type, int i) {
        String path = m_recv_dir;
        if (type == IShareTask.TYPE_PIC) {
            path += "pic/";
        } else if (IShareTask.TYPE_VIDEO == type) {
            path += "video/";
        } else if (IShareTask.TYPE_MUSIC == type) {
            path += "music/";
        } else if (IShareTask.TYPE_APK == type) {
            path += "apk/";
        } else {
            path += "other/";
        }
        
        File dir = new File(path);
        if (!dir.isDirectory()) {
            // Creates the type folder on demand; the result of mkdirs is not checked.
            dir.mkdirs();
        }
        // getName drops any directory part sent by the peer, so files stay inside the type folder.
        String file_name = new File(name).getName();
        if (0 == i) {
            path += file_name;
        } else {
            path += i + "_" + file_name;
        }
        
        return path;
    }

	/**
	 * Id 0 belongs to the control channel. Any other id is looked up first among send tasks, then
	 * among receive tasks; since ids are unique across both maps, at most one can match.
	 */
	public void gotConnection(int id, ConnectionBase connection) {
		LogEx.v("id: " + id + ", connection: " + connection);
		if (0 == id) {
			if (m_control_channel != null) {
				m_control_channel.onConnected(connection);
			}
		} else {
			ShareTask task = m_send_tasks.get(id);
			if (null == task) {
				task = m_recv_tasks.get(id);
			}
			if (null == task) {
				LogEx.w("can't find task by id: " + id);
			} else {
				task.onConnected(connection);
			}
		}
	}

	/**
	 * A delay of 0 sends at once, otherwise after delay_ms. Handler.sendMessage sets the message
	 * target to this handler, so obtaining it with a null handler is enough.
	 */
	public void sendMessage(int what, int arg1, Object obj, long delay_ms) {
		Message msg = Message.obtain(null, what, arg1, 0, obj);
		if (0 == delay_ms) {
			sendMessage(msg);
		} else {
			sendMessageDelayed(msg, delay_ms);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MT_TIMEOUT:
				handleTimeout();
				break;
				
			case MT_MATCH_FAILED:
				onConnectStateChange(ResultCode.ERR_MATCH_FAILED);
				break;
				
			case MT_MATCH_SUCC:
				handleMatchSucc();
				break;
				
			case MT_SCAN_RESULT:
				handleScanResult((MediaScanResult)msg.obj);
				break;
				
			case MT_REQUEST_LOCATION:
				if (m_location_service != null) {
					m_location_service.request(false);
				}
				break;
				
			case MT_START_MATCH:
				tryStartMatch();
				break;
				
			default:
				LogEx.e("unexpected type: " + msg.what);
				break;
		}
	}
	
	/**
	 * When check passes, it sends a keepalive, lets every task run its own check and reschedules
	 * itself; otherwise it reports ERR_TIMEOUT, which fails or breaks the connection. Without a
	 * control channel the chain stops.
	 */
	private void handleTimeout() {
		if (m_control_channel != null) {
			long cur_ms = System.currentTimeMillis();
			if (m_control_channel.check(cur_ms)) {
				JSONObject root = new JSONObject();
				try {
					root.put("ct", CT_KEEPALIVE); // 探测命令
					m_control_channel.sendCmd(root);
				} catch (JSONException e) {
					LogEx.e(e.toString());
				}
				
				for (ShareTask task : m_send_tasks.values()) {
					task.check(cur_ms);
				}
				
				for (ShareTask task : m_recv_tasks.values()) {
					task.check(cur_ms);
				}
				
				sendEmptyMessageDelayed(MT_TIMEOUT, TIMEOUT_MS);
			} else {
				LogEx.i("connect timeout");
				onConnectStateChange(ResultCode.ERR_TIMEOUT);
			}
		}
	}
	
	/**
	 * Clears m_match_task after handling, so a later tryStartMatch may create a new one.
	 */
	private void handleMatchSucc() {
		if (m_match_task != null) {
			m_match_task.handleMatchResult();
			m_match_task = null;
		}
	}
	
	/**
	 * Carries a scan callback's path and Uri onto the handler thread through MT_SCAN_RESULT.
	 */
	private class MediaScanResult {
		public final String m_path;
		public final Uri m_uri;
		
		public MediaScanResult(String path, Uri uri) {
			m_path = path;
			m_uri = uri;
		}
	}
	
	/**
	 * Matches only receive tasks by path; scans for other paths are ignored.
	 */
	private void handleScanResult(MediaScanResult result) {
		ShareTask task = getTask(result.m_path, false);
		if (task != null) {
			task.gotImageUri(result.m_uri);
		}
	}
	
	/**
	 * Runs only in STATE_CONNECTING with no match already in progress. While Bluetooth is waiting
	 * to be enabled and Wi-Fi is off, it retries every 2000 ms.
	 */
	private void tryStartMatch() {
		LogEx.v("m_state: " + m_state);
		if (STATE_CONNECTING != m_state) {
			return;
		}
		
		if (m_match_task != null) {
			return;
		}
		
		// Retries every 2000 ms only while both are true; when Wi-Fi is on, matching starts
		// without waiting for Bluetooth.
		if (m_bluetooth_mgr.isWaitingEnabled() && !new WifiMgr(m_context).isWifiEnabled()) {
			LogEx.v("wait 2 sec to enable bluetooth");
			sendEmptyMessageDelayed(MT_START_MATCH, 2000);
		} else {
			m_match_task = new MatchTask(this);
	        // If init fails, the state becomes STATE_CONNECT_FAILED directly, without going
	        // through onConnectStateChange or close().
	        if (!m_match_task.init(m_connection_mgr.m_socket_acceptor, m_connection_mgr.m_bluetooth_acceptor, m_connection_mgr.m_bluetooth_acceptor_new)) {
	        	m_state = STATE_CONNECT_FAILED;
				notifyConnectStateChange();
	        }
		}
	}

	/**
	 * Uses the fixed NOTIFICATION_ID, so repeated receives replace a single notification. Tapping
	 * it opens TransmissionActivity with the "notify" extra, and FLAG_AUTO_CANCEL removes it after
	 * the tap.
	 */
	private void sendSystemNotify() {
		if (m_context != null) {
			LogEx.v("enter");
			Notification notification = new Notification(R.drawable.icon, "摇传提醒您：接收到文件", System.currentTimeMillis());
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        
	        Intent intent = new Intent(m_context, TransmissionActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        intent.putExtra("notify", true);
	        PendingIntent pend_intent = PendingIntent.getActivity(m_context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        notification.setLatestEventInfo(m_context, "摇传", "查看接收的文件", pend_intent);
	        
	        NotificationManager notiManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
	        notiManager.notify(NOTIFICATION_ID, notification);
		}
    }
	
	/**
	 * Needs m_context, which is set only by connect; before that it does nothing.
	 */
	private void cancelSystemNotify() {
		if (m_context != null) {
			LogEx.v("enter");
	        NotificationManager notiManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
	        notiManager.cancel(NOTIFICATION_ID);
		}
    }
	
	/**
	 * Lists each MT_ code, so a new message type must be added here too or it can survive close().
	 */
	private void removeAllMessages() {
    	removeMessages(MT_TIMEOUT);
    	removeMessages(MT_MATCH_FAILED);
    	removeMessages(MT_MATCH_SUCC);
    	removeMessages(MT_SCAN_RESULT);
    	removeMessages(MT_REQUEST_LOCATION);
    	removeMessages(MT_START_MATCH);
	}
	
	/**
	 * If the scanner is not connected yet, the scan is only logged and skipped, not queued.
	 */
	public void scanFile(String path) {
		LogEx.v("path: " + path);
		if (m_media_scanner_conn.isConnected()) {
			m_media_scanner_conn.scanFile(path, null);
		} else {
			LogEx.v("m_media_scanner_conn not connected");
		}
	}
	
	@Override
	public void onMediaScannerConnected() {
		LogEx.v("enter");
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		LogEx.v("path: " + path + ", uri: " + uri);
		if (uri != null) {
			sendMessage(MT_SCAN_RESULT, 0, new MediaScanResult(path, uri), 1000);
		}
	}

	@Override
	public void tryCloseBluetooth() {
		if (m_bluetooth_mgr != null) {
			m_bluetooth_mgr.close();
		}
	}
	
}
