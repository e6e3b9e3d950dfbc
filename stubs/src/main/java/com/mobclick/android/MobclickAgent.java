/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: an analytics service, so every call is a
 * plain no-op here and nothing is sent anywhere.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onError(Context context) {
	}

	public static void update(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean only_wifi) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
