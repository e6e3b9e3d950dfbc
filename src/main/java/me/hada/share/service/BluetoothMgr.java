/*
 * Holds the shared Bluetooth adapter and the two service UUIDs that outgoing connections and the
 * acceptors must agree on. open fetches the default adapter and asks for it to be enabled, and
 * isWaitingEnabled reports an adapter that is present but not yet on.
 */
package me.hada.share.service;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

import me.hada.util.LogEx;

public class BluetoothMgr {
	public BluetoothAdapter m_adapter;
	public static final UUID SHARE_UUID = new UUID(20120312220134L, 19860330L);
	public static final UUID SHARE_UUID_NEW = new UUID(19860330L, 20120312220134L);

	public void open() {
		LogEx.v("enter");
		m_adapter = BluetoothAdapter.getDefaultAdapter();
		if (m_adapter == null) {
			LogEx.i("no Bluetooth");
		} else if (!m_adapter.isEnabled()) {
			// enable only requests the change; the adapter turns on later, which callers can poll
			// through isWaitingEnabled.
			m_adapter.enable();
		}		
	}

	public boolean isWaitingEnabled() {
		return (m_adapter != null) && (!m_adapter.isEnabled());
	}
	
	/**
	 * Meant to follow open; exceptions are logged, including the one raised when no adapter was
	 * found.
	 */
	public void close() {
		try {
			m_adapter.disable();
		} catch (Exception e) {
			LogEx.w(e.toString());
		}
	}
}
