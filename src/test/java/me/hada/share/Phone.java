package me.hada.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.app.TabActivity;
import android.hardware.SensorManager;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import me.hada.share.activity.ConnectPhoneActivity;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: drives the app from its launcher activity by starts, clicks and keys. */
public class Phone {
	/** The app's singletons outlive a test inside one sandbox; each test starts them afresh. */
	public static void reset() throws Exception {
		// the last test's sockets are closed first, so that their ports are free again
		Field share_service = ShareService.class.getDeclaredField("s_instance");
		share_service.setAccessible(true);
		if (share_service.get(null) != null) {
			((ShareService) share_service.get(null)).close();
		}
		Field session_manager = me.hada.share.pc.SessionManager.class.getDeclaredField("s_instance");
		session_manager.setAccessible(true);
		if (session_manager.get(null) != null) {
			((me.hada.share.pc.ISessionManager) session_manager.get(null)).close();
		}
		setStatic("me.hada.share.service.ShareService", "s_instance", null);
		setStatic("me.hada.share.pc.SessionManager", "s_instance", null);
		Field lists = Class.forName("me.hada.util.file.FileList").getDeclaredField("s_instances");
		lists.setAccessible(true);
		((java.util.Map<?, ?>) lists.get(null)).clear();
	}

	static void setStatic(String cls, String name, Object value) throws Exception {
		Field field = Class.forName(cls).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity and returns the screen it opens after the splash. */
	public static Activity start() throws Exception {
		return startController().get();
	}

	/** As start(), with the controller that moves the screen through its lifecycle. */
	public static ActivityController<Activity> startController() throws Exception {
		Context app = app();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = build(launch).setup().get();
		idle(1600);
		return build(shadowOf(splash).getNextStartedActivity()).setup();
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> build(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
	}

	/** Builds, starts and shows the activity that from asked for last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("nothing started by " + from);
		}
		return build(intent).setup().get();
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper in small steps until the condition holds, failing after ms of real time. */
	public static void waitFor(String what, java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
		long deadline = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(10);
			Thread.sleep(10);
		}
	}

	public static void setNetwork(NetworkInfo.State state, int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (state != null) {
			NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
					: state == NetworkInfo.State.CONNECTING ? NetworkInfo.DetailedState.CONNECTING : NetworkInfo.DetailedState.DISCONNECTED;
			info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
		if (info != null) {
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	/** The host's Wi-Fi: connected, at loopback, so that every packet stays on this machine. */
	public static void loopbackWifi() {
		setNetwork(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI);
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Presses and releases a key on the activity's window, as the device delivers it. */
	public static void key(Activity activity, int code) {
		long now = SystemClock.uptimeMillis();
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
		decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
		idle(0);
	}

	/** Shakes the connect screen and lets the share service report the peer as connected. */
	public static Activity transferScreen() throws Exception {
		ConnectPhoneActivity connect = (ConnectPhoneActivity) start();
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, 0 });
		// the sensor code reads the wall clock: samples count 100 ms apart
		Thread.sleep(150);
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 60, 0, 0 });
		((ShareService) ShareService.getInstance()).onConnectStateChange(IShareService.ResultCode.SUCC);
		Activity transfer = next(connect);
		return transfer;
	}

	/** Starts a tab's activity from the tab's own intent, as the tab host would. */
	public static Activity tab(Activity host, String tag) throws Exception {
		TabHost tab_host = ((TabActivity) host).getTabHost();
		return build(shadowOf(shadowOf(tab_host).getSpecByTag(tag)).getContentAsIntent()).setup().get();
	}

	/** The popup shown last (the custom menu or dialog), or null when it is not showing. */
	public static View popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return window != null && window.isShowing() ? window.getContentView() : null;
	}

	/** Texts of the TextViews under root, in layout order. */
	public static ArrayList<String> texts(View root) {
		ArrayList<String> texts = new ArrayList<String>();
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Clicks the view under root that shows text. */
	public static void click(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no " + text + " in " + texts(root));
		}
		view.performClick();
		idle(0);
	}

	static View find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The resource a view's background or image was loaded from. */
	public static int drawableId(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}
}
