/*
 * Wraps the system Wi-Fi service, fetched once through the application context, to report whether
 * Wi-Fi is switched on.
 */
package me.hada.netlib;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiMgr
{
	private final WifiManager mWifiManager;

	public WifiMgr(Context context)
	{
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiEnabled()
	{
		return mWifiManager.isWifiEnabled();
	}
}
