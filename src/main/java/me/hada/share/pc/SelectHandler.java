/*
 * Default callbacks for SelectThread that only log; subclasses override the events they register
 * for.
 */
package me.hada.share.pc;

import me.hada.util.LogEx;

public class SelectHandler {
	public void onAcceptable() {
		LogEx.w("not implement");
	}

	public void onConnectable() {
		LogEx.w("not implement");
	}

	public void onReadable() {
		LogEx.w("not implement");
	}

	public void onWritable() {
		LogEx.w("not implement");
	}
}
