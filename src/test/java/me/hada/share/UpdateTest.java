/*
 * Tests the app's update check against a ShareServer on loopback, whose HTTP side on port 30302
 * answers version queries and serves a random apk written fresh for each test. Every test calls
 * serve() before Phone.start(), so the check finds the server waiting. mServer and mApk are set up
 * per test and released in tearDown.
 */
package me.hada.share;

import static me.hada.share.Phone.idle;
import static me.hada.share.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import me.hada.netlib.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShareServer;

/** The connect screen's update check against the share server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private ShareServer mServer;
	private Path mApk;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		mApk = Files.createTempFile("served", ".apk");
		// 300 KiB seeded with 7 gives the same bytes on each run, and is big enough to produce the
		// several progress reports the last test asks for.
		byte[] bytes = new byte[300 * 1024];
		new Random(7).nextBytes(bytes);
		Files.write(mApk, bytes);
	}

	@After
	public void tearDown() throws Exception {
		if (mServer != null) {
			// Closing frees port 30302 for the next test's server.
			mServer.close();
		}
		Files.deleteIfExists(mApk);
	}

	private void serve(int version_code) throws Exception {
		// Match port 0 lets the system pick any free port; the HTTP port stays fixed because the
		// download URL below names 30302.
		mServer = new ShareServer(InetAddress.getLoopbackAddress(), 0, 30302, version_code, "2.0", mApk);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedWithProgressAndOpenedForInstall() throws Exception {
		// Serves version 2, which the app offers as an update; the same-version test serves 1.
		serve(2);
		Activity connect = Phone.start();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "share.apk");
		// The apk has to finish downloading before the install intent starts, so this wait is
		// longer than the dialog's.
		waitFor("the install intent", () -> shadowOf(connect).peekNextStartedActivity() != null, 10000);
		Intent install = shadowOf(connect).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(mApk), Files.readAllBytes(apk.toPath()));
		// the progress notification is gone once the download completes
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void theSameVersionOrNoServerLeavesTheAppAsItIs() throws Exception {
		serve(1);
		Activity connect = Phone.start();
		// No dialog is expected, so there is nothing to wait for: the test gives the check a
		// second and lets the main thread run, so any dialog would already show.
		Thread.sleep(1000);
		idle(100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		mServer.close();
		mServer = null;

		// A second connect screen, with the server now closed, covers the no-server case.
		Phone.build(new Intent(Phone.app(), connect.getClass())).setup();
		Thread.sleep(1000);
		idle(100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadReportsProgressThenOnceTheWholeFile() throws Exception {
		serve(2);
		File file = File.createTempFile("download", ".apk");
		final ArrayList<long[]> reports = new ArrayList<long[]>();
		assertTrue(Util.downloadFile("http://127.0.0.1:30302/apk?app=share", file, new Util.DownloadFileListener() {
			@Override
			public void donwloadProgress(long fileSize, long downloadSize) {
				reports.add(new long[] { fileSize, downloadSize });
			}
		}));
		long size = Files.size(mApk);
		assertArrayEquals(Files.readAllBytes(mApk), Files.readAllBytes(file.toPath()));
		assertTrue(reports.size() > 2);
		// Each report except the last must carry the full size and a count strictly above the
		// previous one and below the size, e.g. 100, 200, then 307200; a repeated 200 fails.
		for (int i = 0; i < reports.size() - 1; i++) {
			assertEquals(size, reports.get(i)[0]);
			assertTrue(reports.get(i)[1] < size && reports.get(i)[1] > (i == 0 ? 0 : reports.get(i - 1)[1]));
		}
		assertArrayEquals(new long[] { size, size }, reports.get(reports.size() - 1));

		// a missing apk is no download
		mServer.close();
		// With no apk file the server answers 404, so downloadFile returns false.
		mServer = new ShareServer(InetAddress.getLoopbackAddress(), 0, 30302, 2, "2.0", null);
		assertTrue(!Util.downloadFile("http://127.0.0.1:30302/apk?app=share", file, null));
		file.delete();
	}
}
