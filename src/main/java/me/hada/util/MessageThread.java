package me.hada.util;

import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread with its own message queue. Messages sent before start() wait in the queue, and each is
 * handled in order on this thread until close().
 */
public class MessageThread extends Thread
{
	private final LinkedBlockingQueue<Message> m_queue = new LinkedBlockingQueue<Message>();
	private volatile boolean m_is_closed;

	public void sendMessage(Message msg)
	{
		if (!m_is_closed)
		{
			m_queue.offer(msg);
		}
	}

	public void close()
	{
		m_is_closed = true;
		m_queue.clear();
		interrupt();
	}

	protected void handleMessage(Message msg)
	{
	}

	@Override
	public void run()
	{
		while (!m_is_closed)
		{
			Message msg;
			try
			{
				msg = m_queue.take();
			} catch (InterruptedException e)
			{
				break;
			}

			if (!m_is_closed)
			{
				handleMessage(msg);
			}
		}
	}
}
