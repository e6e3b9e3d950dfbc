/*
 * Drives the screens around the connect screen from the app's start. It covers the splash without
 * storage, the network wait, the Wi-Fi wait before the PC list, and the connect screen's menu. It
 * also covers the settings screen with its alert toggles, exit and photo filter, and the
 * stop-sharing prompts on the transfer tabs. Timed behaviour is driven by idling the main looper
 * for set spans. Results are read from views, drawable ids, started intents, toasts and the stored
 * config.
 */
package me.hada.share;

import static me.hada.share.Phone.click;
import static me.hada.share.Phone.drawableId;
import static me.hada.share.Phone.idle;
import static me.hada.share.Phone.key;
import static me.hada.share.Phone.next;
import static me.hada.share.Phone.popup;
import static me.hada.share.Phone.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.hardware.SensorManager;
import android.widget.TabHost;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import me.hada.share.activity.ConnectPhoneActivity;
import me.hada.share.activity.ImageFilterSettingActivity;
import me.hada.share.activity.NetSettingActivity;
import me.hada.share.activity.SelectPCActivity;
import me.hada.share.activity.SettingActivity;
import me.hada.share.activity.TransmissionActivity;
import me.hada.share.activity.WifiSettingActivity;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The screens around the connect screen, each reached from the app's start by clicks and keys. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void setUp() throws Exception {
		// Singletons from an earlier test would otherwise keep its connection state and sockets.
		Phone.reset();
	}

	/** A device without external storage. */
	@Implements(Environment.class)
	public static class ShadowNoStorage {
		@Implementation
		protected static File getExternalStorageDirectory() {
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowNoStorage.class)
	public void splashWithoutStorageSaysSoAndOpensNothing() throws Exception {
		Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
		Activity splash = Phone.build(launch).setup().get();
		// Covers the splash delay, the same span Phone.startController idles.
		idle(1600);
		assertEquals("您的手机没有插入存储卡或存储卡不可访问。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Without storage, the splash shows its toast, starts nothing and finishes.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void networkWaitFollowsTheNetworkAndOpensConnectScreen() throws Exception {
		// With no active network, the start lands on NetSettingActivity instead of the connect
		// screen.
		Phone.setNetwork(null, 0);
		Activity wait = Phone.start();
		assertTrue(wait instanceof NetSettingActivity);
		assertEquals(View.VISIBLE, wait.findViewById(R.id.layout_disconnected).getVisibility());
		assertEquals(View.GONE, wait.findViewById(R.id.layout_connecting).getVisibility());

		wait.findViewById(R.id.btn_ok).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(wait).getNextStartedActivity().getAction());

		Phone.setNetwork(NetworkInfo.State.CONNECTING, ConnectivityManager.TYPE_WIFI);
		// The screen updates on the connectivity broadcast, which is sent here after the shadow
		// state changes.
		wait.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertEquals(View.GONE, wait.findViewById(R.id.layout_disconnected).getVisibility());
		assertEquals(View.VISIBLE, wait.findViewById(R.id.layout_connecting).getVisibility());

		// the 2 s poll finds the network up
		Phone.setNetwork(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI);
		idle(2100);
		// Reaching the connect screen also finishes the wait screen.
		assertTrue(next(wait) instanceof ConnectPhoneActivity);
		assertTrue(wait.isFinishing());
	}

	@Test
	public void networkWaitExitAndBackCloseItAndBluetooth() throws Exception {
		Phone.setNetwork(null, 0);
		Activity wait = Phone.start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadow adapter starts enabled, so the later false shows the exit turned it off.
		assertTrue(adapter.isEnabled());
		wait.findViewById(R.id.btn_exit).performClick();
		assertTrue(wait.isFinishing());
		assertFalse(adapter.isEnabled());

		// Enabled again before the second screen, so that the back key's effect on it can be seen.
		adapter.enable();
		Activity again = Phone.build(new Intent(Phone.app(), NetSettingActivity.class)).setup().get();
		key(again, KeyEvent.KEYCODE_BACK);
		assertTrue(again.isFinishing());
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void wifiWaitOpensPcListOnceWifiConnectsAndStopsPollingWhilePaused() throws Exception {
		Activity connect = Phone.start();
		connect.findViewById(R.id.btn_pc).performClick();
		// The controller is kept so that the wait screen can be paused and resumed.
		org.robolectric.android.controller.ActivityController<Activity> controller =
				Phone.build(shadowOf(connect).getNextStartedActivity()).setup();
		Activity wait = controller.get();
		assertTrue(wait instanceof WifiSettingActivity);
		assertEquals(View.VISIBLE, wait.findViewById(R.id.layout_disconnected).getVisibility());
		wait.findViewById(R.id.btn_ok).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wait).getNextStartedActivity().getAction());

		controller.pause();
		Phone.setNetwork(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI);
		// While paused, five seconds with Wi-Fi up start nothing.
		idle(5000);
		assertNull(shadowOf(wait).getNextStartedActivity());

		controller.resume();
		// Resuming alone, with no further idling, starts the PC list at once and finishes the
		// wait.
		assertEquals(SelectPCActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
		assertTrue(wait.isFinishing());
	}

	@Test
	public void connectScreenMenuTogglesWithMenuKeyAndOffersSettingAndWifi() throws Exception {
		Activity connect = Phone.start();
		key(connect, KeyEvent.KEYCODE_MENU);
		View menu = popup();
		assertEquals(Arrays.asList("设置", "Wi-Fi连接"), texts(menu));
		// A second menu key press closes the popup the first one opened.
		key(connect, KeyEvent.KEYCODE_MENU);
		assertNull(popup());

		key(connect, KeyEvent.KEYCODE_MENU);
		// Choosing the Wi-Fi entry closes the popup before the wireless settings start.
		click(popup(), "Wi-Fi连接");
		assertNull(popup());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(connect).getNextStartedActivity().getAction());
	}

	/** Opens the settings screen through the connect screen's menu. */
	private Activity openSettings() throws Exception {
		// Follows the path a user takes: start, menu key, the first popup entry, then the screen
		// that entry started.
		Activity connect = Phone.start();
		key(connect, KeyEvent.KEYCODE_MENU);
		click(popup(), "设置");
		Activity settings = next(connect);
		assertTrue(settings instanceof SettingActivity);
		return settings;
	}

	@Test
	public void settingsFlipSoundAndVibrateAndKeepThemAcrossRestart() throws Exception {
		Activity settings = openSettings();
		View ring = settings.findViewById(R.id.image_exchange_failed_ring_alert);
		View vibrate = settings.findViewById(R.id.image_exchange_failed_vibrate_alert);
		// Sound starts checked, vibrate unchecked, and the filter label shows the 100 KB
		// threshold.
		assertEquals(R.drawable.hook_checked, drawableId(ring.findViewById(R.id.image_check).getBackground()));
		assertEquals(R.drawable.hook_unchecked, drawableId(vibrate.findViewById(R.id.image_check).getBackground()));
		assertEquals("显示大于100KB的照片", ((TextView) settings.findViewById(R.id.text_image_filter)).getText().toString());

		ring.performClick();
		vibrate.performClick();
		assertEquals(R.drawable.hook_unchecked, drawableId(ring.findViewById(R.id.image_check).getBackground()));
		// After the clicks each row keeps its own background, with btn_10_selector for the ring
		// row and btn_30_selector for the vibrate row.
		assertEquals(R.drawable.btn_10_selector, drawableId(ring.getBackground()));
		assertEquals(R.drawable.hook_checked, drawableId(vibrate.findViewById(R.id.image_check).getBackground()));
		assertEquals(R.drawable.btn_30_selector, drawableId(vibrate.getBackground()));

		// a restarted app reads config.xml again
		ConfigManager restarted = new ConfigManager(Phone.app());
		// A fresh ConfigManager sees the flipped values, so each click writes through at once.
		assertFalse(restarted.isSoundAlert());
		assertTrue(restarted.isVibrateAlert());

		ring.performClick();
		assertTrue(new ConfigManager(Phone.app()).isSoundAlert());
	}

	@Test
	public void settingsExitGoesHomeAndEndsTheProcess() throws Exception {
		Activity settings = openSettings();
		SecurityManager before = System.getSecurityManager();
		// An array lets the anonymous manager record the code; -1 would mean exit was never
		// called.
		final int[] status = { -1 };
		// Allows every permission but vetoes exit, so System.exit throws instead of ending the
		// test's JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			settings.findViewById(R.id.exit).performClick();
		} catch (SecurityException expected) {
		} finally {
			// Restored in finally so that later tests run under the previous manager.
			System.setSecurityManager(before);
		}
		assertEquals(0, status[0]);
		// The home intent is recorded although exit threw, so the click started it before calling
		// exit.
		Intent home = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void photoFilterMovesHighlightAndStoresOnOk() throws Exception {
		Activity settings = openSettings();
		settings.findViewById(R.id.image_filter).performClick();
		// Settings starts the filter for a result, and the test builds the filter from that very
		// intent.
		Intent filter_intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		Activity filter = Phone.build(filter_intent).setup().get();
		assertTrue(filter instanceof ImageFilterSettingActivity);
		TextView prompt = (TextView) filter.findViewById(R.id.text_prompt);
		assertEquals("只显示大于100KB的照片", prompt.getText().toString());
		assertEquals(R.drawable.raido_selected, raido(filter, R.id.image_threshold_100kb));

		filter.findViewById(R.id.image_threshold_500kb).performClick();
		assertEquals("只显示大于500KB的照片", prompt.getText().toString());
		assertEquals(R.drawable.raido_selected, raido(filter, R.id.image_threshold_500kb));
		// Only one row is highlighted: choosing 500 KB also clears the 100 KB row.
		assertEquals(R.drawable.raido_unselected, raido(filter, R.id.image_threshold_100kb));

		filter.findViewById(R.id.btn_ok).performClick();
		assertTrue(filter.isFinishing());
		assertEquals(500, ShareApplication.instance().getConfigManager().getImageThreshold());
		// The label updates on receiving a result, even with RESULT_CANCELED passed here.
		shadowOf(settings).receiveResult(filter_intent, Activity.RESULT_CANCELED, null);
		assertEquals("显示大于500KB的照片", ((TextView) settings.findViewById(R.id.text_image_filter)).getText().toString());

		// back leaves the stored threshold as it is
		Activity again = Phone.build(filter_intent).setup().get();
		again.findViewById(R.id.image_threshold_1mb).performClick();
		// Back finishes the filter without storing the 1 MB row it highlighted.
		again.findViewById(R.id.btn_back).performClick();
		assertTrue(again.isFinishing());
		assertEquals(500, ShareApplication.instance().getConfigManager().getImageThreshold());
	}

	@Test
	public void photoFilterWithUnknownStoredThresholdHighlightsNoRow() throws Exception {
		// 70 matches none of the five rows, so the filter opens with no row selected.
		ShareApplication.instance().getConfigManager().setImageThreshold(70);
		Activity filter = Phone.build(new Intent(Phone.app(), ImageFilterSettingActivity.class)).setup().get();
		for (int id : new int[] { R.id.image_threshold_0kb, R.id.image_threshold_50kb, R.id.image_threshold_100kb,
				R.id.image_threshold_500kb, R.id.image_threshold_1mb }) {
			assertEquals(R.drawable.raido_unselected, raido(filter, id));
		}
		filter.findViewById(R.id.image_threshold_0kb).performClick();
		filter.findViewById(R.id.btn_ok).performClick();
		// Choosing a row and pressing OK stores that row's value even when no row was selected
		// before.
		assertEquals(0, ShareApplication.instance().getConfigManager().getImageThreshold());
	}

	@Test
	public void shareTabMenuOffersDisconnectWhoseDialogCancelOnlyCloses() throws Exception {
		// Phone.transferScreen fakes the connection, and the share tab is built from its own tab
		// intent.
		Activity share = Phone.tab(Phone.transferScreen(), "tab_share");
		key(share, KeyEvent.KEYCODE_MENU);
		assertEquals(Arrays.asList("设置", "断开连接"), texts(popup()));
		click(popup(), "断开连接");
		assertEquals("确定停止分享？", texts(popup()).get(0));
		// Cancel only closes the dialog: nothing is started and the service stays connected.
		click(popup(), "取消");
		assertNull(popup());
		assertNull(shadowOf(share).getNextStartedActivity());
		assertEquals(IShareService.STATE_CONNECTED, ShareService.getInstance().getConnectState());
	}

	@Test
	public void backOnReceiveTabAsksAndOkStopsSharingAndReturnsToConnectScreen() throws Exception {
		Activity receive = Phone.tab(Phone.transferScreen(), "tab_receive");
		key(receive, KeyEvent.KEYCODE_BACK);
		// Back does not close the tab; it asks first in a dialog with two buttons.
		assertFalse(receive.isFinishing());
		assertEquals(Arrays.asList("确定停止分享？", "确定", "取消"), texts(popup()));
		click(popup(), "确定");
		assertNull(popup());
		// Confirming stops sharing, so the state goes to not connected and the connect screen is
		// started again.
		assertEquals(ConnectPhoneActivity.class.getName(), shadowOf(receive).getNextStartedActivity().getComponent().getClassName());
		assertEquals(IShareService.STATE_NOT_CONNECT, ShareService.getInstance().getConnectState());
	}

	private static int raido(Activity activity, int row) {
		// Returns the background resource of the row's image_raido, either raido_selected or
		// raido_unselected in these tests.
		return drawableId(activity.findViewById(row).findViewById(R.id.image_raido).getBackground());
	}
}
