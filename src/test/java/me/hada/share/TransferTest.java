/*
 * Moves files both ways between the phone and a PeerPhone that the test plays, over control
 * messages keyed by ct and a separate data socket for each task. setUp pairs the two through a
 * ShareServer and leaves the transfer screen in mTransfer, so every test starts already connected.
 * In the messages as used here, ct 0 offers a file with its name, size and type, ct 1 accepts it
 * with the offset trans_size, and ct 2 starts it; each side names its own task as id and the other
 * side's task as pid. Send tests read the data with readData, and receive tests write it through
 * receive. Each test then checks the bytes on storage, the task states, the screens or the
 * notices.
 */
package me.hada.share;

import static me.hada.share.Phone.idle;
import static me.hada.share.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import me.hada.share.service.IShareService;
import me.hada.share.service.IShareTask;
import me.hada.share.service.ShareService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShareServer;

/** Files travel between the phone and a peer played by the test, paired through the share server. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * Created fresh in setUp and closed in tearDown, together with the peer's listener.
	 */
	private ShareServer mServer;
	private PeerPhone mPeer;
	/**
	 * The transfer screen that pairing opened. The resume test replaces it after pairing again.
	 */
	private Activity mTransfer;
	private ActivityController<Activity> mConnect;
	private File mStorage;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		MediaProvider.register();
		mStorage = Environment.getExternalStorageDirectory();
		mServer = new ShareServer(InetAddress.getLoopbackAddress(), 30301, 0, 1, "1.0", null);
		mPeer = new PeerPhone();
		mConnect = Phone.startController();
		mTransfer = mPeer.pair(mConnect);
	}

	@After
	public void tearDown() throws Exception {
		mServer.close();
		mPeer.listener.close();
	}

	private static IShareService service() {
		return ShareService.getInstance();
	}

	/**
	 * Writes size random bytes under storage, creating parent folders first. The same seed always
	 * gives the same bytes, so a file's content can be compared after it travels.
	 */
	private File file(String path, int size, int seed) throws Exception {
		File file = new File(mStorage, path);
		file.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		new Random(seed).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Reads size bytes of the peer's task pid, running the phone's main looper while it waits. */
	private static byte[] readData(PeerPhone peer, int pid, long size) throws Exception {
		java.net.Socket socket = peer.data(pid);
		// A 10 ms timeout keeps a read from blocking, so the loop can idle the main looper between
		// tries instead of stalling the phone's side.
		socket.setSoTimeout(10);
		// The size is cast to int, so a single read is limited to what fits in one array.
		byte[] bytes = new byte[(int) size];
		long deadline = System.currentTimeMillis() + 15000;
		for (int got = 0; got < size;) {
			try {
				int len = socket.getInputStream().read(bytes, got, bytes.length - got);
				// The phone closing the socket early fails the test with how far the read got.
				if (len < 0) {
					throw new java.io.EOFException("got " + got + " of " + size);
				}
				got += len;
			} catch (java.net.SocketTimeoutException e) {
				// After 15 s with the data still short, the test fails with the byte count
				// reached, for example got 307200 of 1048576.
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("got " + got + " of " + size);
				}
				idle(10);
			}
		}
		return bytes;
	}

	/** The peer accepts the phone's offer of a file as its task pid, from trans_size on. */
	private JSONObject accept(JSONObject offer, int pid, long trans_size) throws Exception {
		// The peer answers with ct 1, using its own task number as id and the phone's offer id as
		// pid. trans_size is where the phone should start, 0 for a whole file.
		mPeer.send(new JSONObject().put("ct", 1).put("id", pid).put("pid", offer.getInt("id")).put("trans_size", trans_size));
		// The phone must reply with a ct 2 start that names the peer's task, before any data is
		// read.
		JSONObject start = mPeer.command();
		assertEquals(2, start.getInt("ct"));
		assertEquals(pid, start.getInt("pid"));
		return start;
	}

	@Test
	public void sentFilesArriveWholeAndTheShareTabShowsThemDone() throws Exception {
		// 1536 KiB, that is 1,572,864 bytes, so the transfer needs many reads.
		File big = file("docs/big.txt", 1536 * 1024, 1);
		File photo = file("DCIM/photo.jpg", 200 * 1024, 2);
		service().createSendTask(big.getPath(), IShareTask.TYPE_OTHER_FILE, null, null);
		service().createSendTask(photo.getPath(), IShareTask.TYPE_PIC, null, null);

		// Offers come in the order the tasks were created, each as its own ct 0 command.
		JSONObject offer = mPeer.command();
		assertEquals(0, offer.getInt("ct"));
		assertEquals("big.txt", offer.getString("name"));
		assertEquals(big.length(), offer.getLong("size"));
		assertEquals(IShareTask.TYPE_OTHER_FILE, offer.getInt("ft"));
		JSONObject offer2 = mPeer.command();
		assertEquals("photo.jpg", offer2.getString("name"));

		accept(offer, 51, 0);
		assertArrayEquals(Files.readAllBytes(big.toPath()), readData(mPeer, 51, big.length()));
		accept(offer2, 52, 0);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), readData(mPeer, 52, photo.length()));

		IShareTask[] tasks = service().getSendTasks();
		// The array is taken once; the wait then polls the status of both tasks for up to 10 s.
		waitFor("both sent", () -> tasks[0].getState().m_status == IShareTask.TaskState.STATUS_SUCC && tasks[1].getState().m_status == IShareTask.TaskState.STATUS_SUCC, 10000);
		Activity share = Phone.tab(mTransfer, "tab_share");
		ListView list = (ListView) share.findViewById(R.id.list_share);
		// One row for each sent task, in creation order.
		assertEquals(2, list.getCount());
		assertEquals("big.txt", ((TextView) list.getChildAt(0).findViewById(R.id.text_file_name)).getText().toString());
		assertEquals("已完成", ((TextView) list.getChildAt(0).findViewById(R.id.text_trans_speed)).getText().toString());
		// a row's thumbnail collapsed to no width lays out
		list.getChildAt(0).findViewById(R.id.image_thumbnail).layout(0, 0, 0, 0);

		// a file already sent is not offered again
		service().createSendTask(big.getPath(), IShareTask.TYPE_OTHER_FILE, null, null);
		// Gives the phone 300 ms and one idle to react to the repeated task; no command may
		// arrive.
		Thread.sleep(300);
		idle(10);
		assertTrue(mPeer.commands.isEmpty());
	}

	@Test
	public void atMostTwoSendsRunAtOnceOverTcp() throws Exception {
		File[] files = { file("a.txt", 300 * 1024, 3), file("b.txt", 300 * 1024, 4), file("c.txt", 300 * 1024, 5) };
		JSONObject[] offers = new JSONObject[3];
		for (int i = 0; i < 3; i++) {
			service().createSendTask(files[i].getPath(), IShareTask.TYPE_OTHER_FILE, null, null);
			offers[i] = mPeer.command();
		}
		accept(offers[0], 61, 0);
		accept(offers[1], 62, 0);
		// The third acceptance is sent by hand rather than through accept, because no start reply
		// may follow yet.
		mPeer.send(new JSONObject().put("ct", 1).put("id", 63).put("pid", offers[2].getInt("id")).put("trans_size", 0));
		Thread.sleep(300);
		idle(10);
		assertTrue("the third waits", mPeer.commands.isEmpty());
		// The third task is left waiting while two sends are running.
		assertEquals(IShareTask.TaskState.STATUS_WAITING, service().getSendTasks()[2].getState().m_status);

		// once the first is done, the third starts
		readData(mPeer, 61, files[0].length());
		// Finishing task 61 frees a slot, and the phone's next command starts the waiting task 63.
		JSONObject start = mPeer.command();
		assertEquals(2, start.getInt("ct"));
		assertEquals(63, start.getInt("pid"));
		assertArrayEquals(Files.readAllBytes(files[2].toPath()), readData(mPeer, 63, files[2].length()));
	}

	@Test
	public void aSendCutOffResumesWhereItStoppedWhenTheSamePeerReconnects() throws Exception {
		File big = file("docs/big.txt", 1024 * 1024, 9);
		byte[] content = Files.readAllBytes(big.toPath());
		service().createSendTask(big.getPath(), IShareTask.TYPE_OTHER_FILE, null, null);
		JSONObject offer = mPeer.command();
		accept(offer, 51, 0);
		// Reads 300 KiB, 307,200 of the 1,048,576 bytes, before the connection is cut.
		byte[] head = readData(mPeer, 51, 300 * 1024);

		mPeer.control.close();
		waitFor("broken", () -> service().getConnectState() == IShareService.STATE_CONNECTION_BROKEN, 5000);
		assertTrue(mTransfer.isFinishing());
		mConnect.restart().resume();
		// The function button on the broken-connection screen returns it to idle, so a new shake
		// can pair.
		mConnect.get().findViewById(R.id.btn_function).performClick();

		// the same peer again, over 2 s after the last shake
		Thread.sleep(2100);
		mPeer.data.remove(51);
		mPeer.answer = null;
		// Pairs the same PeerPhone again; the phone's next offer must reuse the task id from
		// before the break.
		mTransfer = mPeer.pair(mConnect);
		JSONObject again = mPeer.command();
		assertEquals(offer.getInt("id"), again.getInt("id"));
		// Accepting from 307,200 asks the phone to send only the remaining 741,376 bytes.
		accept(again, 51, head.length);
		byte[] tail = readData(mPeer, 51, content.length - head.length);
		// The head and the tail are joined and must equal the original file byte for byte.
		byte[] whole = Arrays.copyOf(head, content.length);
		System.arraycopy(tail, 0, whole, head.length, tail.length);
		assertArrayEquals(content, whole);
	}

	/** The peer offers a file, and sends it from where the phone says it has got to. */
	private IShareTask receive(String name, int type, byte[] content, int pid, long expected_trans_size) throws Exception {
		// The peer offers under its own task number pid. The phone's ct 1 reply then names that
		// number as pid.
		mPeer.send(new JSONObject().put("ct", 0).put("id", pid).put("ft", type).put("size", content.length).put("name", name));
		JSONObject answer = mPeer.command();
		assertEquals(1, answer.getInt("ct"));
		assertEquals(pid, answer.getInt("pid"));
		// trans_size in the phone's answer tells how many bytes it already holds: 0 for a new
		// file, or the size of a partial file it found.
		assertEquals(expected_trans_size, answer.getLong("trans_size"));
		mPeer.send(new JSONObject().put("ct", 2).put("pid", answer.getInt("id")));
		OutputStream out = mPeer.data(pid).getOutputStream();
		// Writes only the bytes from expected_trans_size on, over the data socket for task pid.
		out.write(content, (int) expected_trans_size, content.length - (int) expected_trans_size);
		out.flush();
		// Takes the last receive task, which is the one this offer just created.
		IShareTask task = service().getRecvTasks()[service().getRecvTasks().length - 1];
		waitFor("received " + name, () -> task.getState().m_status == IShareTask.TaskState.STATUS_SUCC, 10000);
		return task;
	}

	@Test
	public void aReceivedPictureLandsWholeIsScannedTakesItsThumbnailAndNotifies() throws Exception {
		byte[] content = new byte[120 * 1024];
		new Random(6).nextBytes(content);
		// Offered as ../pic.jpg, the picture must still land as share/pic/pic.jpg under storage.
		IShareTask task = receive("../pic.jpg", IShareTask.TYPE_PIC, content, 71, 0);
		File landed = new File(mStorage, "share/pic/pic.jpg");
		assertEquals(landed.getPath(), task.getPath());
		assertArrayEquals(content, Files.readAllBytes(landed.toPath()));

		waitFor("the scan and the thumbnail", () -> task.getThumbnail() != null, 10000);

		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notice posted is the receive notice, and its intent carries the notify extra.
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("摇传提醒您：接收到文件", notification.tickerText.toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("notify", false));
		// the platform hands the notice's intent to the transfer screen on top (single top)
		java.lang.reflect.Method on_new_intent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
		on_new_intent.setAccessible(true);
		on_new_intent.invoke(mTransfer, open);
		// That intent switches the transfer screen to tab 1.
		assertEquals(1, ((TabActivity) mTransfer).getTabHost().getCurrentTab());

		// showing the receive tab cancels the notice
		Phone.tab(mTransfer, "tab_receive");
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aNameClashGetsANumberAndAPartialFileResumes() throws Exception {
		// An existing 10-byte notes.txt forces the incoming file to take the name 1_notes.txt.
		file("share/other/notes.txt", 10, 7);
		byte[] content = new byte[200 * 1024];
		new Random(8).nextBytes(content);
		// The partial file is named after the numbered target with the full size appended,
		// 1_notes.txt204800, and it holds the first 50,000 bytes.
		File partial = new File(mStorage, "share/other/1_notes.txt" + content.length);
		try (FileOutputStream out = new FileOutputStream(partial)) {
			out.write(content, 0, 50000);
		}

		// The phone must report 50,000 bytes already held, and the peer then sends only the
		// remaining 154,800.
		IShareTask task = receive("notes.txt", IShareTask.TYPE_OTHER_FILE, content, 81, 50000);
		File landed = new File(mStorage, "share/other/1_notes.txt");
		assertEquals(landed.getPath(), task.getPath());
		assertArrayEquals(content, Files.readAllBytes(landed.toPath()));
		// When the file is complete, the partial file is gone and only 1_notes.txt remains.
		assertFalse(partial.exists());
	}

	@Test
	public void twoFilesOfOneNameOfferedTogetherLandInTwoFiles() throws Exception {
		byte[][] contents = { new byte[40 * 1024], new byte[70 * 1024] };
		new Random(11).nextBytes(contents[0]);
		new Random(12).nextBytes(contents[1]);
		int[] ids = new int[2];
		for (int i = 0; i < 2; i++) {
			mPeer.send(new JSONObject().put("ct", 0).put("id", 101 + i).put("ft", IShareTask.TYPE_OTHER_FILE).put("size", contents[i].length).put("name", "same.txt"));
			// Each offer's reply gives the phone's task id; the two ids must differ.
			ids[i] = mPeer.command().getInt("id");
		}
		assertFalse("two tasks", ids[0] == ids[1]);
		for (int i = 0; i < 2; i++) {
			mPeer.send(new JSONObject().put("ct", 2).put("pid", ids[i]));
			OutputStream out = mPeer.data(101 + i).getOutputStream();
			out.write(contents[i]);
			out.flush();
		}
		IShareTask[] tasks = service().getRecvTasks();
		waitFor("both received", () -> tasks[0].getState().m_status == IShareTask.TaskState.STATUS_SUCC && tasks[1].getState().m_status == IShareTask.TaskState.STATUS_SUCC, 10000);
		// The first offer keeps the plain name and the second gets the numbered one.
		assertArrayEquals(contents[0], Files.readAllBytes(new File(mStorage, "share/other/same.txt").toPath()));
		assertArrayEquals(contents[1], Files.readAllBytes(new File(mStorage, "share/other/1_same.txt").toPath()));
	}

	@Test
	public void aDataConnectionEndingBeforeItNamesItsTaskIsClosed() throws Exception {
		try (java.net.Socket connection = new java.net.Socket(InetAddress.getLoopbackAddress(), mPeer.answer.getInt("port"))) {
			// Ending the output before sending any pid header leaves the phone a data connection
			// that never names a task.
			connection.shutdownOutput();
			connection.setSoTimeout(10);
			long deadline = System.currentTimeMillis() + 5000;
			while (true) {
				try {
					// Reading -1 means the phone closed its end; a timeout just idles the looper
					// and tries again until 5 s have passed.
					assertEquals(-1, connection.getInputStream().read());
					break;
				} catch (java.net.SocketTimeoutException e) {
					assertTrue("closed by the phone", System.currentTimeMillis() < deadline);
					idle(10);
				}
			}
		}
	}

	@Test
	public void dataConnectionsArrivingAsASmallFileCompletesLeaveTheFileWhole() throws Exception {
		byte[] content = new byte[30 * 1024];
		new Random(10).nextBytes(content);
		mPeer.send(new JSONObject().put("ct", 0).put("id", 93).put("ft", IShareTask.TYPE_OTHER_FILE).put("size", content.length).put("name", "small.txt"));
		int id = mPeer.command().getInt("id");
		// The port comes from the peer's earlier pairing answer and is where the phone accepts
		// data connections.
		int port = mPeer.answer.getInt("port");
		// the peer's data connection carries the file before its start command arrives
		try (java.net.Socket first = new java.net.Socket(InetAddress.getLoopbackAddress(), port)) {
			// The pid header names the phone's task, followed straight away by all 30 KiB of
			// content.
			PeerPhone.write(first, new JSONObject().put("pid", id));
			first.getOutputStream().write(content);
			IShareTask task = service().getRecvTasks()[0];
			waitFor("received", () -> task.getState().m_status == IShareTask.TaskState.STATUS_SUCC, 10000);
			// then the start command, and another data connection for the same task
			mPeer.send(new JSONObject().put("ct", 2).put("pid", id));
			try (java.net.Socket second = new java.net.Socket(InetAddress.getLoopbackAddress(), port)) {
				// A second connection names the same finished task, and the sleeps with idles
				// between them give the phone time to act on it.
				PeerPhone.write(second, new JSONObject().put("pid", id));
				Thread.sleep(500);
				idle(10);
				Thread.sleep(500);
				idle(10);
			}
			// The file must still hold the first connection's bytes in full, and the task stays
			// succeeded.
			assertArrayEquals(content, Files.readAllBytes(new File(task.getPath()).toPath()));
			assertEquals(IShareTask.TaskState.STATUS_SUCC, task.getState().m_status);
		}
	}

	@Test
	public void deletingAReceivedTaskWithItsFileRemovesBoth() throws Exception {
		byte[] content = new byte[10 * 1024];
		// 10 KiB of zero bytes is enough content here, since only the deletion is checked.
		IShareTask task = receive("song.mp3", IShareTask.TYPE_MUSIC, content, 91, 0);
		File landed = new File(task.getPath());
		assertTrue(landed.exists());

		Activity receive = Phone.tab(mTransfer, "tab_receive");
		ListView list = (ListView) receive.findViewById(R.id.list_receive);
		assertEquals(1, list.getCount());
		// Long-pressing the row's thumbnail opens the task menu as an alert dialog, which is
		// fetched after one idle.
		list.getChildAt(0).findViewById(R.id.image_thumbnail).showContextMenu();
		idle(0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String[] items = new String[menu.getListView().getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = menu.getListView().getAdapter().getItem(i).toString();
		}
		assertEquals(Arrays.asList("删除任务", "删除任务及文件", "打开", "详情"), Arrays.asList(items));
		// Item 1 is the second menu entry, which deletes the task together with its file.
		shadowOf(menu).clickOnItem(1);
		idle(0);
		assertFalse(landed.exists());
		// With no receive tasks left, the service returns null rather than an empty array.
		assertNull(service().getRecvTasks());
		assertEquals(0, list.getCount());
	}
}
