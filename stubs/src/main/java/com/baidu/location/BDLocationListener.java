/*
 * Stand-in for the Baidu location SDK's listener interface: a small replacement written for this
 * project; LocationClient calls it with each fix.
 */
package com.baidu.location;

public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);
}
