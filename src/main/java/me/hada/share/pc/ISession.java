/*
 * Declares a connection session with a name, a state taken from the STATE_ constants, connect and
 * disconnect calls, and listeners told of changes through stateUpdate.
 */
package me.hada.share.pc;

public interface ISession {
	public static final int STATE_NOT_CONNECT = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECT_FAILED = 3;
	public static final int STATE_CONNECTED = 4;
	public static final int STATE_CONNECTION_BROKEN = 5;
	
	public static interface Listener {
		public void stateUpdate();
	}

	public String name();
	public int state();
	public void connect();
	public void disconnect();
	public void register(Listener listener);
}
