/*
 * Declares the contract of a file-sharing service. Callers init it with a Context, register
 * connection-state and task listeners, and connect. They then create, list and delete send and
 * receive tasks, and query or drop the connection. Connection state is reported as one of the
 * STATE_ constants at the end, and setup outcomes as ResultCode values.
 */
package me.hada.share.service;

import android.content.Context;
import android.graphics.Bitmap;

public interface IShareService 
{
    
    /**
     * Each code carries an int in m_val; only SUCC is zero and every error is negative.
     */
    public enum ResultCode 
    {
    	SUCC                   (0),
		ERR_UNKNOW             (-1),
		ERR_SDCARD_UNMOUNTED   (-2),
		ERR_MATCH_FAILED       (-3),
		ERR_CONNECT_FAILED     (-4),
		ERR_TIMEOUT            (-5);
    	
		public final int m_val;
		
		ResultCode(int val)
		{
			m_val = val;
		}
    }
    
    public interface IConnectStateListener
    {
    	//return STATE_XXXX
    	public void onConnectStateChange(int state);
    }
    
    public interface ITaskListener 
    {
    	//call when task is changed
    	public void onTaskNumChange(); 
    	//call when task state is change
    	public void onTaskStateChange(); 
    }
    
    public ResultCode init(Context context);
    
    public void setNotifyReceivedFile(Boolean flag);
    public void registerListener(IConnectStateListener listener);
    public void registerListener(ITaskListener listener);
    
    public void connect(Context context);
    public void disconnect(boolean clear_send_task);
    public int getConnectState();
    
    public void requestLocation(Context ctx);
    public void tryCloseBluetooth();
    
    public void createSendTask(String path, int type, String show_name, Bitmap thumbnail);
    public void deleteTask(IShareTask task, boolean delete_file);

    public IShareTask[] getSendTasks();
    public IShareTask[] getRecvTasks();	


    /**
     * Values returned by getConnectState and passed to IConnectStateListener, numbered one to
     * five.
     */
    public static final int STATE_NOT_CONNECT      = 1;
    public static final int STATE_CONNECTING       = 2;
    public static final int STATE_CONNECT_FAILED   = 3;
    public static final int STATE_CONNECTED        = 4;
    public static final int STATE_CONNECTION_BROKEN= 5; //等待恢复连接
}
