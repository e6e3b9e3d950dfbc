/*
 * Drives the connect screen through simulated shakes and checks the service's connect state, the
 * screen's prompt and buttons, the sounds played, the vibration and Bluetooth. A ShareServer on
 * the loopback address pairs the phone with a PeerPhone that the test plays. Three tests go
 * through pair, where the peer asks for a match first, the phone then shakes, and the connecting
 * screen must give way to the transfer screen. mPlayed is filled by a media-player listener set in
 * setUp, so its size counts the sounds played since the test began.
 */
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

import java.net.InetAddress;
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
	/**
	 * Created fresh in setUp and closed in tearDown, so each test gets its own server on port
	 * 30301.
	 */
	private ShareServer mServer;
	/**
	 * Gets one entry for each MediaPlayer created. Each test starts with an empty list, so a size
	 * of 1 after a shake means exactly one sound played.
	 */
	private final ArrayList<DataSource> mPlayed = new ArrayList<DataSource>();

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		mServer = new ShareServer(InetAddress.getLoopbackAddress(), 30301, 0, 1, "1.0", null);
		// Every data source reports a 250 ms duration and no preparation delay, so any sound the
		// app plays can be prepared under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		// The listener runs once for each new player, which lets the tests count shakes that got
		// as far as playing a sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayed.add(shadow.getDataSource()));
	}

	@After
	public void tearDown() throws Exception {
		mServer.close();
	}

	private static String prompt(Activity connect) {
		// Reads the prompt text of the connect screen, which the tests compare against the
		// expected message for each state.
		return ((TextView) connect.findViewById(R.id.text_connect_prompt)).getText().toString();
	}

	private static int state() {
		// Reads the state from the service singleton, so it also works after the connect screen
		// has gone.
		return ShareService.getInstance().getConnectState();
	}

	/** Shakes the phone beside a peer that asked first, and returns the transfer screen. */
	private Activity pair(ActivityController<Activity> controller, PeerPhone peer) throws Exception {
		ConnectPhoneActivity connect = (ConnectPhoneActivity) controller.get();
		peer.requestMatch();
		PeerPhone.shake(connect);
		// The state is already connecting straight after the shake, before any looper time passes.
		assertEquals(IShareService.STATE_CONNECTING, state());
		assertEquals(View.VISIBLE, connect.findViewById(R.id.image_loading).getVisibility());
		assertEquals("取消", ((TextView) connect.findViewById(R.id.btn_function)).getText().toString());
		// Exactly one sound for this shake, counted by the listener set in setUp.
		assertEquals(1, mPlayed.size());

		peer.awaitConnected();
		assertEquals("the earlier request is the master", 1, peer.answer.getInt("master"));
		// The phone sends its own device id to the peer, so the peer's answer can be checked
		// against Util.getDeviceId.
		assertEquals(Util.getDeviceId(connect), peer.answer.getString("id"));
		Activity transfer = PeerPhone.transferScreen(controller);
		assertTrue(transfer instanceof TransmissionActivity);
		return transfer;
	}

	@Test
	public void shakingBesideAnotherPhoneConnectsThenShowsTheDroppedConnection() throws Exception {
		ActivityController<Activity> controller = Phone.startController();
		ConnectPhoneActivity connect = (ConnectPhoneActivity) controller.get();
		PeerPhone peer = new PeerPhone();
		Activity transfer = pair(controller, peer);

		// Closing the peer's control connection without any message is the drop that the phone
		// must notice.
		peer.control.close();
		// Polls for up to 5 s until the service reports the broken connection.
		waitFor("broken", () -> state() == IShareService.STATE_CONNECTION_BROKEN, 5000);
		assertTrue(transfer.isFinishing());
		// Restarting and resuming the connect screen brings it back to the front, so its prompt
		// shows the broken-connection text.
		controller.restart().resume();
		assertEquals("连接断开，再试一次吧......", prompt(connect));
		assertEquals("确定", ((TextView) connect.findViewById(R.id.btn_function)).getText().toString());
	}

	@Test
	public void aLoneShakeFailsWithTheAlertAndOkGoesBackToIdle() throws Exception {
		ShareApplication.instance().getConfigManager().setVibrateAlert(true);
		ConnectPhoneActivity connect = (ConnectPhoneActivity) Phone.start();
		PeerPhone.shake(connect);
		idle(2000);
		// A lone request never gets a match, so the wait covers the server's whole pairing window
		// plus 5 s of slack.
		waitFor("failed", () -> state() == IShareService.STATE_CONNECT_FAILED, ShareServer.PAIR_WINDOW_MS + 5000);
		assertEquals("连接失败，请检查网络设置或重试", prompt(connect));
		assertEquals(View.GONE, connect.findViewById(R.id.image_loading).getVisibility());
		assertEquals(200, shadowOf((Vibrator) connect.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The function button returns a failed screen to idle, which shows the PC layout again and
		// resets the state.
		connect.findViewById(R.id.btn_function).performClick();
		assertEquals("与好友一起摇一摇，文件轻松互传", prompt(connect));
		assertEquals(View.VISIBLE, connect.findViewById(R.id.layout_pc).getVisibility());
		assertEquals(IShareService.STATE_NOT_CONNECT, state());
	}

	@Test
	public void shakesWhileConnectingOrWithin2sOfTheLastDoNothing() throws Exception {
		ConnectPhoneActivity connect = (ConnectPhoneActivity) Phone.start();
		PeerPhone.shake(connect);
		assertEquals(IShareService.STATE_CONNECTING, state());
		// A second shake while connecting is ignored: mPlayed still holds only one entry.
		PeerPhone.shake(connect);
		assertEquals(1, mPlayed.size());

		connect.findViewById(R.id.btn_function).performClick();
		assertEquals(IShareService.STATE_NOT_CONNECT, state());
		// Cancelling and shaking at once, less than 2 s after the first shake, leaves the state
		// unchanged.
		PeerPhone.shake(connect);
		assertEquals(IShareService.STATE_NOT_CONNECT, state());

		// Real time has to pass here, not looper time, for the shake 2.1 s later to count.
		Thread.sleep(2100);
		PeerPhone.shake(connect);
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

		PeerPhone peer = new PeerPhone();
		peer.bluetooth_address = "66:77:88:99:AA:BB";
		pair(controller, peer);
		// The phone offers its own adapter address to the peer, even though the link ends up on
		// TCP.
		assertEquals("00:11:22:33:44:55", peer.answer.getString("bt_addr"));
		assertTrue("TCP wins over Bluetooth", ((ShareService) ShareService.getInstance()).m_control_channel.useTcp());

		controller.destroy();
		assertFalse("leaving the connect screen closes Bluetooth", adapter.isEnabled());
	}

	@Test
	public void aSilentPeerIsDroppedAfterTheKeepaliveTimeout() throws Exception {
		PeerPhone peer = new PeerPhone();
		Activity transfer = pair(Phone.startController(), peer);

		// One message with ct 4 from the peer, then silence; the idle, sleep and idle calls around
		// it let the phone take it in.
		peer.send(new JSONObject().put("ct", 4));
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
