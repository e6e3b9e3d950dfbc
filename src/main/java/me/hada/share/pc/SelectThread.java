/*
 * Runs one NIO selector loop on its own thread and passes each ready key to the SelectHandler
 * attached when it was registered. A register call from another thread is queued and the selector
 * woken, and the loop thread performs that registration itself before reading the ready keys.
 * close sets a flag and closes the selector, which ends the loop.
 */
package me.hada.share.pc;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Set;

import me.hada.util.LogEx;

public class SelectThread extends Thread {

	/**
	 * If opening fails, m_selector stays null and register refuses every channel.
	 */
	public SelectThread() {

		try {
			m_selector = Selector.open();
		} catch (IOException e) {
			LogEx.e(e.toString());
		}
	}

	// apis
	public void register(SelectableChannel channel, int ops,
			SelectHandler handler) {

		if (null == m_selector) {
			LogEx.e("m_selector is null");
			return;
		}

		try {
			// A selector only accepts non-blocking channels, so this is set before either
			// registration path.
			channel.configureBlocking(false);
			// On the loop thread select is not running, so the channel can be registered at once.
			if (Thread.currentThread() == this) {
				channel.register(m_selector, ops, handler);
				return;
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
			return;
		}

		// called from another thread: queue it and let the select thread register it
		RegisterInfo info = new RegisterInfo(channel, ops, handler);
		synchronized (m_waiting_register_infos) {
			m_waiting_register_infos.add(info);
		}

		// Makes the blocked select return, so the queued registration is done on the next pass.
		m_selector.wakeup();
	}

	public void close() {
		LogEx.v("enter");

		m_is_closed = true;
		// Closing the selector also wakes a blocked select; the flag then makes run break at once.
		this.interrupt();
		try {
			m_selector.close();
		} catch (IOException e) {
			LogEx.w(e.toString());
		}
	}

	@Override
	public void run() {
		while (m_selector.isOpen()) {

			try {

				m_selector.select();

				if (m_is_closed) {
					break;
				}

				// Read outside the lock; an entry added just after is still seen, because its
				// wakeup forces another pass.
				if (!m_waiting_register_infos.isEmpty()) {
					doRegister();
				}

				Set<SelectionKey> keys = m_selector.selectedKeys();

				for (SelectionKey key : keys) {
					SelectHandler handler = (SelectHandler) key.attachment();
					if (null == handler) {
						continue;
					}

					// Only the first matching event runs per pass, in the order accept, connect,
					// read, write.
					int ready_ops = key.readyOps();
					LogEx.v("ready_ops: " + ready_ops);

					// ready_ops may be multi value, so do not use case branch.
					if ((ready_ops & SelectionKey.OP_ACCEPT) != 0) {
						handler.onAcceptable();
					} else if ((ready_ops & SelectionKey.OP_CONNECT) != 0) {
						// Connect and write keys are cancelled before the callback, so each fires
						// once; the handler must register again for more.
						key.cancel();
						handler.onConnectable();
					} else if ((ready_ops & SelectionKey.OP_READ) != 0) {
						handler.onReadable();
					} else if ((ready_ops & SelectionKey.OP_WRITE) != 0) {
						key.cancel();
						handler.onWritable();
					}
				}
				// handled: the next pass sees only keys that are ready again
				keys.clear();

			} catch (Exception e) {
				// An error in one pass is logged and the loop continues while the selector is
				// open.
				LogEx.i(e.toString());
			}
		}
	}

	// private methods
	private void doRegister() {
		LogEx.v("enter");

		// The lock is held for the whole batch, so register calls from other threads wait instead
		// of changing the list during iteration.
		synchronized (m_waiting_register_infos) {
			for (RegisterInfo info : m_waiting_register_infos) {
				try {
					info.m_channel.register(m_selector, info.m_ops,
							info.m_handler);
				} catch (Exception e) {
					LogEx.w(e.toString());
				}
			}

			m_waiting_register_infos.clear();
		}
	}

	/**
	 * Arguments of one register call deferred to the loop thread.
	 */
	class RegisterInfo {
		public RegisterInfo(SelectableChannel channel, int ops,
				SelectHandler handler) {
			m_channel = channel;
			m_ops = ops;
			m_handler = handler;
		}

		public final SelectableChannel m_channel;
		public final int m_ops;
		public final SelectHandler m_handler;
	}

	private boolean m_is_closed;
	private Selector m_selector;
	private ArrayList<RegisterInfo> m_waiting_register_infos = new ArrayList<RegisterInfo>();
}
