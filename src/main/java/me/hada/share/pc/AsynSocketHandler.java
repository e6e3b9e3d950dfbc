/*
 * Receives socket events as Messages and routes them on this handler's thread to four abstract
 * callbacks that a subclass implements. Producers call sendMessage(type, data) with an MT_ code
 * and a payload of the matching type: a PseudoAsynSocket for MT_DISCONNECTED, a FileTransResult
 * for MT_FILETRANS_RESULT and a JSONObject for MT_GOT_COMMAND. MT_CONNECTED ignores its payload.
 */
package me.hada.share.pc;

import android.os.Handler;
import android.os.Message;

import me.hada.util.LogEx;

import org.json.JSONObject;

public abstract class AsynSocketHandler extends Handler {
	public static final int MT_CONNECTED = 0;
    public static final int MT_DISCONNECTED = 1;
    public static final int MT_FILETRANS_RESULT = 2;
    public static final int MT_GOT_COMMAND = 3;

	/**
	 * Immutable outcome of one transfer: its id, whether it succeeded, and whether this side was
	 * sending.
	 */
	public static class FileTransResult {
        final public int m_id;
        final public boolean m_succ;
        final public boolean m_is_sender;
        public FileTransResult(int id, boolean succ, boolean is_sender) {
			m_id = id;
			m_succ = succ;
			m_is_sender = is_sender;
        }
    }

    public void sendMessage(int type, Object data) {
    	sendMessage(obtainMessage(type, data));
    }

    @Override
    public void handleMessage(Message msg) {
    	// Logs every type except MT_GOT_COMMAND.
    	if (MT_GOT_COMMAND != msg.what) {
    		LogEx.v("type: " + msg.what);
    	}
    	
    	switch (msg.what) {
    	case MT_DISCONNECTED:
    		onDisconnected((PseudoAsynSocket)msg.obj);
    		break;
    	case MT_CONNECTED:
    		onConnected();
    		break;
    	case MT_FILETRANS_RESULT:
    		handleFileTransResult((FileTransResult)msg.obj);
    		break;
    	case MT_GOT_COMMAND:
    		handleCommand((JSONObject)msg.obj);
    		break;
    	// Unknown codes are logged and dropped.
    	default:
    		LogEx.w("unhandle type: " + msg.what);
    		break;
    	}
    }

	protected abstract void onDisconnected(PseudoAsynSocket socket);
	protected abstract void onConnected();
	protected abstract void handleFileTransResult(FileTransResult result);
	protected abstract void handleCommand(JSONObject command);
}
