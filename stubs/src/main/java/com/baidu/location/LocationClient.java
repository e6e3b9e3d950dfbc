/*
 * Stand-in for the Baidu location SDK's LocationClient: a small replacement written for this
 * project that hands on to Android's LocationManager. Fixes from the GPS provider are reported
 * with type 61 and fixes from the network provider with type 161, on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager m_location_manager;
	private final ArrayList<BDLocationListener> m_listeners = new ArrayList<BDLocationListener>();
	private boolean m_is_started;

	private final LocationListener m_location_listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		m_location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		m_listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public boolean isStarted() {
		return m_is_started;
	}

	/**
	 * Listens to every enabled provider until stop(), and reports the last known fix at once.
	 */
	public void start() {
		if (m_location_manager == null) {
			return;
		}
		m_is_started = true;
		for (String provider : PROVIDERS) {
			try {
				if (m_location_manager.isProviderEnabled(provider)) {
					m_location_manager.requestLocationUpdates(provider, 0, 0, m_location_listener, Looper.getMainLooper());
				}
			} catch (Exception e) {
				// a provider this device lacks, or a permission it has not granted
			}
		}
		requestLocation();
	}

	public void stop() {
		m_is_started = false;
		if (m_location_manager != null) {
			m_location_manager.removeUpdates(m_location_listener);
		}
	}

	/**
	 * Reports the newest last known fix of the providers, if any.
	 */
	public void requestLocation() {
		Location newest = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = m_location_manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (Exception e) {
				// as in start()
			}
		}
		if (newest != null) {
			report(newest);
		}
	}

	private void report(Location location) {
		int loc_type = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		BDLocation bd_location = new BDLocation(loc_type, location.getLatitude(), location.getLongitude());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(m_listeners)) {
			listener.onReceiveLocation(bd_location);
		}
	}
}
