/*
 * Static network helpers. Connection state comes from ConnectivityManager, and local addresses
 * come either from NetworkInterface or from WifiManager's int fields, which intToIp turns into
 * dotted text. downloadFile streams an HTTP response into a file on the calling thread, reporting
 * progress through DownloadFileListener, and turns every failure into a false result.
 */
package me.hada.netlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import me.hada.util.LogEx;

public class Util
{
	/**
	 * Gets (total size, bytes so far) during a download, then one last call with both values set
	 * to the received byte count.
	 */
	public interface DownloadFileListener
	{
		public void donwloadProgress(long fileSize, long downloadSize);
	}

	public static boolean isNetWorkConnected(Context context)
	{
		// With no active network the info is null, so the answer is false rather than an
		// exception.
		NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetWorkConnecting(Context context)
	{
		NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
		return info != null && info.getState() == NetworkInfo.State.CONNECTING;
	}

	public static boolean isWifiConnected(Context context)
	{
		// Asks about the Wi-Fi network by type, so the answer holds even when another network is
		// the active one.
		NetworkInfo info = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnecting(Context context)
	{
		NetworkInfo info = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.getState() == NetworkInfo.State.CONNECTING;
	}

	/**
	 * This device's first IPv4 address that is not a loopback one; null when it has none.
	 */
	public static String getLocalIp()
	{
		try
		{
			// Any exception while listing interfaces or addresses is logged, and the method
			// returns null.
			for (NetworkInterface network_interface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress address : Collections.list(network_interface.getInetAddresses()))
				{
					// IPv6 and loopback addresses are skipped; the first IPv4 address in the
					// system's enumeration order wins.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
					{
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e)
		{
			LogEx.w(e.toString());
		}
		return null;
	}

	/**
	 * The Wi-Fi connection's address; null without one.
	 */
	public static String getWifiIP(Context context)
	{
		WifiInfo info = getWifiManager(context).getConnectionInfo();
		// An address of 0 means no Wi-Fi address is assigned.
		if (info == null || info.getIpAddress() == 0)
		{
			return null;
		}
		return intToIp(info.getIpAddress());
	}

	/**
	 * The broadcast address of the Wi-Fi network; null without one.
	 */
	public static String getBroadcastIP(Context context)
	{
		DhcpInfo dhcp = getWifiManager(context).getDhcpInfo();
		if (dhcp == null || dhcp.ipAddress == 0)
		{
			return null;
		}
		return intToIp((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
	}

	/**
	 * Fetches url into file, telling the listener (file size, bytes so far) as it goes and once at
	 * the end. Returns false when the download did not finish.
	 */
	public static boolean downloadFile(String url, File file, DownloadFileListener listener)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// This is -1 when the server sends no length, which turns off both the in-loop
			// progress calls and the length check below.
			long file_size = connection.getContentLength();
			InputStream in_stream = connection.getInputStream();
			FileOutputStream out_stream = new FileOutputStream(file);
			byte[] buf = new byte[16 * 1024];
			long download_size = 0;
			int len;
			try
			{
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in_stream.read(buf)) > 0)
				{
					out_stream.write(buf, 0, len);
					download_size += len;
					// Mid-download calls happen only below the total: for 40000 bytes read in full
					// 16 KiB chunks, calls fire at 16384 and 32768, and the final 40000 is left to
					// the call after the loop.
					if (download_size < file_size && listener != null)
					{
						listener.donwloadProgress(file_size, download_size);
					}
				}
			} finally
			{
				// Both streams are closed even when a read or write throws.
				out_stream.close();
				in_stream.close();
			}

			// A body shorter or longer than the announced length counts as a failure.
			if (file_size >= 0 && download_size != file_size)
			{
				throw new IOException("got " + download_size + " of " + file_size);
			}
			if (listener != null)
			{
				listener.donwloadProgress(download_size, download_size);
			}
			return true;
		} catch (Exception e)
		{
			LogEx.w(e.toString());
			return false;
		} finally
		{
			if (connection != null)
			{
				// The connection is released on success and on failure alike.
				connection.disconnect();
			}
		}
	}

	/**
	 * Android keeps IPv4 addresses as ints with the first byte lowest.
	 */
	private static String intToIp(int ip)
	{
		// The first address byte sits in the low bits: 0x0101A8C0 reads 0xC0, 0xA8, 0x01, 0x01,
		// giving 192.168.1.1.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	private static ConnectivityManager getConnectivityManager(Context context)
	{
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static WifiManager getWifiManager(Context context)
	{
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
