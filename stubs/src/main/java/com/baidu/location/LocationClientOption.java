/*
 * Stand-in for the Baidu location SDK's LocationClientOption: a small replacement written for this
 * project. Android's LocationManager needs no product name, so setting it changes nothing.
 */
package com.baidu.location;

public class LocationClientOption {
	public void setProdName(String prod_name) {
	}
}
