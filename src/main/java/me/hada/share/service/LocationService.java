/*
 * Obtains the device position through the Baidu location client and keeps it as two integer
 * coordinates, cached in the application's cache preferences so a value from an earlier run is
 * available at once. request starts or re-asks the client and posts MT_REQUEST_LOCATION to
 * ShareService two seconds later, so the service can call request again until a fix arrives, the
 * retry budget runs out, or close stops the client. onReceiveLocation converts and stores each
 * usable fix.
 */
package me.hada.share.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import me.hada.share.ShareApplication;
import me.hada.util.LogEx;

/**
 * 负责获得经纬度坐标
 * 
 */
public class LocationService implements BDLocationListener {
	private final static String KEY_XCOOR = "xcoor";
	private final static String KEY_YCOOR = "ycoor";
	
	private final ShareService m_share_service;
	
	/**
	 * Caps request attempts; the count restarts only when request is called with reset_retry_times
	 * true.
	 */
	private static int MAX_RETRY_TIMES = 10;
	private int m_retry_times = 0;
	private long m_last_request_ms = 0;
	private boolean m_got_coor;
	private int m_xcoor, m_ycoor;
	
	private LocationClient m_client;

	public LocationService(ShareService share_service, Context context) {
		m_share_service = share_service;
		
		m_client = new LocationClient(context);
		m_client.registerLocationListener(this);
		
		LocationClientOption option = new LocationClientOption();
		option.setProdName("yaochuan");
		m_client.setLocOption(option);

		final SharedPreferences pref =
				ShareApplication.instance().getCachePreferences();
		m_xcoor = pref.getInt(KEY_XCOOR, 0);
		m_ycoor = pref.getInt(KEY_YCOOR, 0);
		LogEx.v("m_xcoor: " + m_xcoor
				+ ", m_ycoor: " + m_ycoor);
	}

	public void request(boolean reset_retry_times) {
		if (reset_retry_times) {
			m_retry_times = 0;
		}

		final long cur_ms = System.currentTimeMillis();
		// Throttles calls to one per 1900 ms; the follow-up message is delayed 2000 ms, so a retry
		// it triggers passes this check, e.g. last request at t=0, retry at t=2000, and 0 + 1900
		// is not above 2000.
		if (m_last_request_ms + 1900 > cur_ms) {
			return;
		}

		LogEx.v("enter");

		// A cached non-zero coordinate alone does not stop requests; only a fix received since the
		// last close (m_got_coor) does.
		if (m_xcoor != 0 && m_got_coor) {
			LogEx.v("m_xcoor: " + m_xcoor + ", m_ycoor: " + m_ycoor);
			return;
		}

		if (++m_retry_times > MAX_RETRY_TIMES) {
			LogEx.w("request failed reach MAX_RETRY_TIMES");
			return;
		}

		m_last_request_ms = cur_ms;
		
		if (m_client.isStarted()) {
			m_client.requestLocation();
		} else {
			m_client.start();
		}

		// 等待获取location(百度的接口不知道靠不靠谱,没得到踢了重来)
		m_share_service.sendMessage(ShareService.MT_REQUEST_LOCATION, 0, null, 2000);
	}

	public void close() {
		m_got_coor = false;
		m_client.stop();
	}

	int getXcoor() {
		return m_xcoor;
	}

	int getYcoor() {
		return m_ycoor;
	}
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return ;
		}

		/* 解释百度的err_code:
		 * locType Type description
		 * 61 GPS定位结果，GPS定位成功
		 * 161 网络定位结果，网络定位成功
		 * 65 周期定位失败，5.0版本以前 nlp 定位存在机会无 wifi 模块，从而导致无网络状态，返回该值
		 * 66 离线定位结果，表示离线定位成功
		 * 63 网络连接失败
		 * 162-167 服务端定位失败
		 */
		int err_code = location.getLocType();
		LogEx.v("err_code: " + err_code);
		// Codes 62 and 63 and every code from 162 up are discarded, leaving the cached coordinates
		// untouched.
		if (62 == err_code || 63 == err_code || err_code >= 162) {
			LogEx.w("err_code: " + err_code);
			return ;
		}

		// 百度gps坐标是以经纬度返回的, 1度≈111.3232公里, 为满足洗牌算法,
		// 我们自己处理一下时这里直接处理为整型
		m_xcoor = (int) (location.getLatitude() * 111300);
		// For example a latitude of 30.5 gives 30.5 * 111300 = 3394650.
		m_ycoor = (int) (location.getLongitude() * 111300);
		
		SharedPreferences pref = ShareApplication.instance().getCachePreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_XCOOR, m_xcoor);
		editor.putInt(KEY_YCOOR, m_ycoor);
		editor.commit();
		
		LogEx.v("m_xcoor: " + m_xcoor + ", m_ycoor: " + m_ycoor);

		// Code 65 is stored but not treated as final, so the client keeps running and later
		// requests still go out.
		if (65 != err_code) {
			//得到并保存了坐标, 停止定位
			m_got_coor = true;
			m_client.stop();
		}
	}
}
