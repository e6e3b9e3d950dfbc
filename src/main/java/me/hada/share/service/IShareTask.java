/*
 * Read-only view of one send or receive transfer: file path, display name, thumbnail and a TYPE_
 * constant, plus a mutable TaskState holding sizes, speed and a STATUS_ code, and a reStart call.
 */
package me.hada.share.service;

import android.graphics.Bitmap;

public interface IShareTask
{
	public Bitmap getThumbnail();
	
	public String getPath();
	
	public String getName();
	
	public int getType();
	
	public TaskState getState();
	
	public void reStart(); 
	
	public static final int TYPE_PIC    = 0;
	public static final int TYPE_VIDEO  = 1;
	public static final int TYPE_MUSIC  = 2;
	public static final int TYPE_APK	= 3;
	public static final int TYPE_OTHER_FILE = 4;
	
	public static class TaskState
	{
		public final static int STATUS_WAITING  = 0;
		public final static int STATUS_SENDING  = 1;
		public final static int STATUS_RECVING  = 2;
		public final static int STATUS_SUCC     = 3;
		public final static int STATUS_FAIL     = 4;
		
		public long m_file_size = 0;
		public long m_trans_size = 0;
		public int  m_speed = 0;
		/**
		 * Starts at 0, which is STATUS_WAITING.
		 */
		public int  m_status = 0;
	}
}
