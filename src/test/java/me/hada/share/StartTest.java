/*
 * Starts the launcher activity and checks which screen it opens after the splash, with the network
 * up and with it down.
 */
package me.hada.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import me.hada.share.activity.ConnectPhoneActivity;
import me.hada.share.activity.NetSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Starts the manifest's launcher activity and returns the class it opens after the splash. */
	static String afterSplash() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher's class comes from the manifest's launch intent, so the test does not
		// hard-code the splash class.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(cls, launch).setup().get();
		// 1.6 s of looper time is enough for the splash to start the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		// If the splash started nothing, getNextStartedActivity returns null and this line throws,
		// which fails the test.
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launcherOpensConnectScreenWhenNetworkIsUp() throws Exception {
		assertEquals(ConnectPhoneActivity.class.getName(), afterSplash());
	}

	@Test
	public void launcherOpensNetworkWaitWhenNetworkIsDown() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the connectivity check reads the network as down.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(NetSettingActivity.class.getName(), afterSplash());
	}
}
