/*
 * Stand-in for the Baidu location SDK's BDLocation: a small replacement, written for this project,
 * that carries one fix taken from Android's LocationManager.
 */
package com.baidu.location;

public class BDLocation {
	/** A fix from the GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** A fix from the network provider. */
	public static final int TypeNetWorkLocation = 161;

	private final int m_loc_type;
	private final double m_latitude;
	private final double m_longitude;

	BDLocation(int loc_type, double latitude, double longitude) {
		m_loc_type = loc_type;
		m_latitude = latitude;
		m_longitude = longitude;
	}

	public int getLocType() {
		return m_loc_type;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getLongitude() {
		return m_longitude;
	}
}
