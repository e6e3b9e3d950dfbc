package me.hada.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.app.TabActivity;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TabHost;

import android.hardware.SensorManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;

import me.hada.share.activity.ConnectPhoneActivity;
import me.hada.share.service.IShareService;
import me.hada.share.service.IShareTask;
import me.hada.share.service.ShareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity, then each activity it
 * opens, printing each one and writing its screenshot under target/. Run by name:
 * mvn test -Dtest=Start. Options: -Dstart.shake=true shakes the connect screen once,
 * -Dstart.click=ID,... taps those views in turn (TAB@N picks item N of a picker tab),
 * -Dstart.stay=SECONDS keeps the app running then reports its tasks, -Dstart.files=DIR puts files
 * on its storage, and -Dstart.wifi=true and -Dstart.media=true give the host a Wi-Fi at loopback and
 * a media provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// a phone with its storage card mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (Boolean.getBoolean("start.wifi")) {
			Phone.loopbackWifi();
		}
		if (Boolean.getBoolean("start.media")) {
			MediaProvider.register();
		}
		if (System.getProperty("start.files") != null) {
			copyFiles();
		}
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		int step = 0;
		boolean shake = Boolean.getBoolean("start.shake");
		ArrayList<String> clicks = new ArrayList<String>();
		for (String click : System.getProperty("start.click", "").split(",")) {
			if (!click.isEmpty()) {
				clicks.add(click);
			}
		}
		Activity activity = null;
		while (intent != null && step < 8) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			// past the splash's 1.5 s and any first poll
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
			File shot = screenshot(activity, ++step);
			System.out.println("START " + step + ": " + cls.getSimpleName() + " -> " + shot);
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null && shake && activity instanceof ConnectPhoneActivity) {
				// -Dstart.shake=true: shake the phone once, as a user would, and follow what it opens
				shake = false;
				intent = shake((ConnectPhoneActivity) activity, ++step);
			}
			while (intent == null && !clicks.isEmpty()) {
				// -Dstart.click=ID,...: tap these views in turn, each once it shows; TAB@N picks
				// item N of that tab of the picker
				String click = clicks.remove(0);
				intent = click.contains("@") ? pick(activity, click.split("@")[0], Integer.parseInt(click.split("@")[1])) : click(activity, click);
			}
		}
		// -Dstart.stay=SECONDS: keep the app running, for a peer or a PC to work with it
		long stay_until = System.currentTimeMillis() + 1000L * Integer.getInteger("start.stay", 0);
		while (System.currentTimeMillis() < stay_until) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		if (activity != null && Integer.getInteger("start.stay", 0) > 0) {
			TextView prompt = (TextView) activity.findViewById(R.id.text_connect_prompt);
			System.out.println("END: " + activity.getClass().getSimpleName() + (prompt == null ? "" : ", " + prompt.getText()) + " -> " + screenshot(activity, ++step));
			report("SENT", ShareService.getInstance().getSendTasks());
			report("RECEIVED", ShareService.getInstance().getRecvTasks());
		}
	}

	/** Copies the files of -Dstart.files=DIR onto the phone's storage, as files a user has. */
	static void copyFiles() throws Exception {
		File[] files = new File(System.getProperty("start.files")).listFiles();
		for (File file : files == null ? new File[0] : files) {
			File to = new File(Environment.getExternalStorageDirectory(), file.getName());
			Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (Boolean.getBoolean("start.media")) {
				// the media provider knows the files on the card
				RuntimeEnvironment.getApplication().getContentResolver().call("media", "scan_file", to.getPath(), null);
			}
		}
	}

	static void report(String what, IShareTask[] tasks) throws Exception {
		for (IShareTask task : tasks == null ? new IShareTask[0] : tasks) {
			File file = new File(task.getPath());
			String sha = file.isFile() ? String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))) : "-";
			System.out.println(what + ": " + task.getName() + ", status " + task.getState().m_status + ", " + file.length() + " bytes, sha256 " + sha + ", " + file);
		}
	}

	/** Opens a tab of the picker from its tab's intent, as the tab host would, and taps item position. */
	static Intent pick(Activity activity, String tag, int position) throws Exception {
		TabHost tab_host = ((TabActivity) activity).getTabHost();
		Intent tab_intent = shadowOf(shadowOf(tab_host).getSpecByTag(tag)).getContentAsIntent();
		Activity tab = Robolectric.buildActivity(Class.forName(tab_intent.getComponent().getClassName()).asSubclass(Activity.class), tab_intent).setup().get();
		View list = tab.findViewById(R.id.app_list) != null ? tab.findViewById(R.id.app_list) : tab.findViewById(R.id.grid_images);
		AbsListView items = (AbsListView) list;
		long deadline = System.currentTimeMillis() + 15000;
		while (items.getCount() <= position && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		items.performItemClick(items.getChildAt(position), position, position);
		System.out.println("PICK: " + tag + " item " + position + " -> " + ((TextView) activity.findViewById(R.id.btn_share)).getText());
		return null;
	}

	static Intent click(Activity activity, String id_name) throws Exception {
		int id = activity.getResources().getIdentifier(id_name, "id", activity.getPackageName());
		long deadline = System.currentTimeMillis() + 15000;
		View view;
		while (((view = activity.findViewById(id)) == null || !view.isShown()) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		System.out.println("CLICK: " + id_name);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	static Intent shake(ConnectPhoneActivity connect, int step) throws Exception {
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, 0 });
		Thread.sleep(150);
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 60, 0, 0 });
		System.out.println("SHAKE: state " + ShareService.getInstance().getConnectState());
		long deadline = System.currentTimeMillis() + 20000;
		while (ShareService.getInstance().getConnectState() == IShareService.STATE_CONNECTING && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		File shot = screenshot(connect, step);
		TextView prompt = (TextView) connect.findViewById(R.id.text_connect_prompt);
		System.out.println("SHAKE: state " + ShareService.getInstance().getConnectState() + ", " + prompt.getText() + " -> " + shot);
		return shadowOf(connect).getNextStartedActivity();
	}

	static File screenshot(Activity activity, int step) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = 480, height = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/start-" + step + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}
}
