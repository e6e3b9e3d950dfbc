/*
 * Declares a manager of sessions that can refresh them, create one from an IP suffix and select
 * one. Registered listeners are told of changes through sessionsUpdate.
 */
package me.hada.share.pc;

import android.content.Context;

public interface ISessionManager {
	public static interface Listener {
		public void sessionsUpdate();
	}
	public String name();
	public void refresh();
	public ISession[] getSessions();
	public ISession getSelectSession();
	public ISession createSession(String ip_suffix);
	public void selectSession(ISession session);
	public void register(Listener listener);
	public void start(Context context);
	public void close();
}
