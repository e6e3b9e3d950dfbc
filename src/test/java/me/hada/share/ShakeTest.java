package me.hada.share;

import static me.hada.share.Phone.idle;
import static me.hada.share.Phone.next;
import static me.hada.share.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import me.hada.share.activity.ConnectPhoneActivity;
import me.hada.share.activity.TransmissionActivity;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;
import me.hada.util.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.ShareServer;

/** Shaking pairs the phone with a peer through the share server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
	private ShareServer mServer;
	private final ArrayList<DataSource> mPlayed = new ArrayList<DataSource>();

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		mServer = new ShareServer(InetAddress.getLoopbackAddress(), 30301, 0, 1, "1.0", null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayed.add(shadow.getDataSource()));
	}

	@After
	public void tearDown() throws Exception {
		mServer.close();
	}

	/** The other phone, played by the test: asks the server for a match and holds a control connection. */
	static class Peer {
		final ServerSocket listener;
		volatile JSONObject answer;
		volatile Socket control;
		String bluetooth_address;

		Peer() throws java.io.IOException {
			listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		}

		/** Sends the peer's match request and waits for the server's answer in the background. */
		void requestMatch() {
			new Thread(() -> {
				try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 30301)) {
					JSONObject ed = new JSONObject().put("ip", "127.0.0.1").put("port", listener.getLocalPort()).put("id", "peer-phone");
					if (bluetooth_address != null) {
						ed.put("bt_addr", bluetooth_address);
					}
					byte[] body = new JSONObject().put("ed", ed).toString().getBytes(StandardCharsets.UTF_8);
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					out.writeInt(body.length);
					out.write(body);
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] reply = new byte[in.readInt()];
					in.readFully(reply);
					answer = new JSONObject(new String(reply, StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
		}

		/**
		 * Takes the phone's control connection in the background and answers as the master: an
		 * empty command first.
		 */
		void acceptControl() {
			new Thread(() -> {
				try {
					Socket socket = listener.accept();
					control = socket;
					// the phone's first object identifies the connection: no pid, the control channel
					if (!read().has("pid")) {
						write(new JSONObject());
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
		}

		JSONObject read() throws Exception {
			DataInputStream in = new DataInputStream(control.getInputStream());
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}

		void write(JSONObject object) throws Exception {
			byte[] body = object.toString().getBytes(StandardCharsets.UTF_8);
			DataOutputStream out = new DataOutputStream(control.getOutputStream());
			out.writeInt(body.length);
			out.write(body);
			out.flush();
		}
	}

	private static void shake(ConnectPhoneActivity connect) throws InterruptedException {
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, 0 });
		// the sensor code reads the wall clock: samples count 100 ms apart
		Thread.sleep(150);
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 60, 0, 0 });
		connect.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, 0 });
	}

	private static String prompt(Activity connect) {
		return ((TextView) connect.findViewById(R.id.text_connect_prompt)).getText().toString();
	}

	private static int state() {
		return ShareService.getInstance().getConnectState();
	}

	/** Shakes the phone beside a peer that asked first, and returns the transfer screen. */
	private Activity pair(ActivityController<Activity> controller, Peer peer) throws Exception {
		ConnectPhoneActivity connect = (ConnectPhoneActivity) controller.get();
		peer.requestMatch();
		shake(connect);
		assertEquals(IShareService.STATE_CONNECTING, state());
		assertEquals(View.VISIBLE, connect.findViewById(R.id.image_loading).getVisibility());
		assertEquals("取消", ((TextView) connect.findViewById(R.id.btn_function)).getText().toString());
		assertEquals(1, mPlayed.size());

		// no location fix: the match starts after 2 s
		idle(2000);
		waitFor("the server's answer to the peer", () -> peer.answer != null, 8000);
		assertEquals("the earlier request is the master", 1, peer.answer.getInt("master"));
		assertEquals(Util.getDeviceId(connect), peer.answer.getString("id"));

		peer.acceptControl();
		waitFor("connected", () -> state() == IShareService.STATE_CONNECTED, 5000);
		// the transfer screen opens over the connect screen
		controller.pause();
		Activity transfer = next(connect);
		controller.stop();
		assertTrue(transfer instanceof TransmissionActivity);
		return transfer;
	}

	@Test
	public void shakingBesideAnotherPhoneConnectsThenShowsTheDroppedConnection() throws Exception {
		ActivityController<Activity> controller = Phone.startController();
		ConnectPhoneActivity connect = (ConnectPhoneActivity) controller.get();
		Peer peer = new Peer();
		Activity transfer = pair(controller, peer);

		peer.control.close();
		waitFor("broken", () -> state() == IShareService.STATE_CONNECTION_BROKEN, 5000);
		assertTrue(transfer.isFinishing());
		controller.restart().resume();
		assertEquals("连接断开，再试一次吧......", prompt(connect));
		assertEquals("确定", ((TextView) connect.findViewById(R.id.btn_function)).getText().toString());
	}

	@Test
	public void aLoneShakeFailsWithTheAlertAndOkGoesBackToIdle() throws Exception {
		ShareApplication.instance().getConfigManager().setVibrateAlert(true);
		ConnectPhoneActivity connect = (ConnectPhoneActivity) Phone.start();
		shake(connect);
		idle(2000);
		waitFor("failed", () -> state() == IShareService.STATE_CONNECT_FAILED, ShareServer.PAIR_WINDOW_MS + 5000);
		assertEquals("连接失败，请检查网络设置或重试", prompt(connect));
		assertEquals(View.GONE, connect.findViewById(R.id.image_loading).getVisibility());
		assertEquals(200, shadowOf((Vibrator) connect.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		connect.findViewById(R.id.btn_function).performClick();
		assertEquals("与好友一起摇一摇，文件轻松互传", prompt(connect));
		assertEquals(View.VISIBLE, connect.findViewById(R.id.layout_pc).getVisibility());
		assertEquals(IShareService.STATE_NOT_CONNECT, state());
	}

	@Test
	public void shakesWhileConnectingOrWithin2sOfTheLastDoNothing() throws Exception {
		ConnectPhoneActivity connect = (ConnectPhoneActivity) Phone.start();
		shake(connect);
		assertEquals(IShareService.STATE_CONNECTING, state());
		shake(connect);
		assertEquals(1, mPlayed.size());

		connect.findViewById(R.id.btn_function).performClick();
		assertEquals(IShareService.STATE_NOT_CONNECT, state());
		shake(connect);
		assertEquals(IShareService.STATE_NOT_CONNECT, state());

		Thread.sleep(2100);
		shake(connect);
		assertEquals(IShareService.STATE_CONNECTING, state());
		assertEquals(2, mPlayed.size());
	}

	@Test
	public void bluetoothIsEnabledOfferedAndClosedWhileTcpWins() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress("00:11:22:33:44:55");
		adapter.disable();
		ActivityController<Activity> controller = Phone.startController();
		assertTrue("the start opens Bluetooth", adapter.isEnabled());

		Peer peer = new Peer();
		peer.bluetooth_address = "66:77:88:99:AA:BB";
		pair(controller, peer);
		assertEquals("00:11:22:33:44:55", peer.answer.getString("bt_addr"));
		assertTrue("TCP wins over Bluetooth", ((ShareService) ShareService.getInstance()).m_control_channel.useTcp());

		controller.destroy();
		assertFalse("leaving the connect screen closes Bluetooth", adapter.isEnabled());
	}

	@Test
	public void aSilentPeerIsDroppedAfterTheKeepaliveTimeout() throws Exception {
		Peer peer = new Peer();
		Activity transfer = pair(Phone.startController(), peer);

		peer.write(new JSONObject().put("ct", 4));
		idle(100);
		Thread.sleep(100);
		idle(100);
		// then nothing more from the peer for over 6 s
		Thread.sleep(6500);
		idle(22000);
		assertEquals(IShareService.STATE_CONNECTION_BROKEN, state());
		assertTrue(transfer.isFinishing());
	}
}
