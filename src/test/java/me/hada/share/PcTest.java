/*
 * Drives the app under Robolectric against a PC client on loopback, covering discovery,
 * connection, silence and connect timeouts, media listings, and file fetch, push, delete and open
 * commands. Each test resets the phone and registers MediaProvider for the media authority, and
 * tearDown closes the PC and resets again. selectPc opens the PC picker from the start screen.
 * connectPc then waits for one listed PC, connects and waits for the login answer. answerOf drains
 * the PC's answer queue into mAnswers, and awaitAnswer polls it until a given type turns up. The
 * silent-PC tests bind the PC port themselves and leave mPc null.
 */
package me.hada.share;

import static me.hada.share.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import me.hada.share.activity.ConnectPCActivity;
import me.hada.share.activity.SelectPCActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.PcClient;

/** A PC on the same Wi-Fi, played by the PC stand-in on loopback, finds the phone and works on its files. */
@RunWith(RobolectricTestRunner.class)
public class PcTest {
	/**
	 * A new root per test. PcClient saves fetched files into it, and pushed and off-card files are
	 * made in it.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * Null in tests that play the PC themselves, so tearDown checks before closing.
	 */
	private PcClient mPc;
	private File mStorage;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		MediaProvider.register();
		// Root under which the tests write media files and build the expected paths of answers.
		mStorage = Environment.getExternalStorageDirectory();
		Phone.loopbackWifi();
	}

	@After
	public void tearDown() throws Exception {
		if (mPc != null) {
			mPc.close();
		}
		// the phone's ports are freed here too: a test in another graphics mode runs in another
		// sandbox, whose reset cannot reach this one's
		Phone.reset();
	}

	/**
	 * Opens the picker but creates no PC. A PC must already exist, or be made before a refresh,
	 * for a row to appear.
	 */
	private Activity selectPc() throws Exception {
		Activity connect = Phone.start();
		connect.findViewById(R.id.btn_pc).performClick();
		Activity select = Phone.next(connect);
		assertTrue(select instanceof SelectPCActivity);
		return select;
	}

	/** Finds the PC, connects to it, and returns the connected screen. */
	private Activity connectPc() throws Exception {
		Activity select = selectPc();
		ListView list = (ListView) select.findViewById(R.id.list_select_pc);
		// Expects exactly one row, so only one PC may answer on loopback.
		waitFor("the PC listed", () -> list.getCount() == 1, 5000);
		select.findViewById(R.id.btn_connect_pc).performClick();
		Activity connected = Phone.next(select);
		assertTrue(connected instanceof ConnectPCActivity);
		// A login answer is one of type 0, and waiting for it requires mPc to be set.
		waitFor("the login", () -> answerOf(0) != null, 5000);
		return connected;
	}

	/**
	 * Answers drained from the PC but not yet claimed. It persists across answerOf calls so an
	 * answer read while looking for another type is not lost.
	 */
	private final ArrayList<JSONObject> mAnswers = new ArrayList<JSONObject>();

	/** The first answer of type ct the PC has got so far, or null. */
	private JSONObject answerOf(int ct) {
		String text;
		while ((text = mPc.answers.poll()) != null) {
			try {
				JSONObject answer = new JSONObject(text);
				// Answers of type 9 are dropped and never matched. An answer without ct is kept as
				// -1, which answerOf(-1) finds.
				if (answer.optInt("ct", -1) != 9) {
					mAnswers.add(answer);
				}
			} catch (Exception e) {
				// An answer that is not JSON fails the test at once.
				throw new RuntimeException(e);
			}
		}
		for (JSONObject answer : mAnswers) {
			if (answer.optInt("ct", -1) == ct) {
				// Takes the oldest match in arrival order. Returning right after the remove avoids
				// continuing the iteration over a changed list.
				mAnswers.remove(answer);
				return answer;
			}
		}
		return null;
	}

	private JSONObject awaitAnswer(int ct) throws Exception {
		// A one-element array lets the lambda hand the match out. The wait is at most 10000 ms.
		JSONObject[] found = new JSONObject[1];
		waitFor("answer " + ct, () -> (found[0] = answerOf(ct)) != null, 10000);
		return found[0];
	}

	@Test
	public void thePcIsFoundCheckedAndConnectedThenDisconnected() throws Exception {
		Activity select = selectPc();
		// With no PC created yet, the picker shows its empty layout.
		assertEquals(View.VISIBLE, select.findViewById(R.id.layout_no_pc).getVisibility());

		// Made after the picker is open, so only the refresh tap can bring it into the list.
		mPc = new PcClient(InetAddress.getLoopbackAddress(), "Office-PC", mFolder.getRoot());
		select.findViewById(R.id.btn_refresh).performClick();
		ListView list = (ListView) select.findViewById(R.id.list_select_pc);
		waitFor("the PC listed", () -> list.getCount() == 1, 5000);
		// Lets the UI settle before the row views and visibility are read.
		Phone.idle(0);
		assertEquals(View.GONE, select.findViewById(R.id.layout_no_pc).getVisibility());
		assertEquals("Office-PC", ((TextView) list.getChildAt(0).findViewById(R.id.text_pc_name)).getText().toString());
		// With a single row, the list checks it without a tap.
		assertTrue("a lone PC is checked", list.isItemChecked(0));

		select.findViewById(R.id.btn_connect_pc).performClick();
		Activity connected = Phone.next(select);
		JSONObject login = awaitAnswer(0);
		// The login answer carries the phone's external storage path under the sdcard key.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), login.getString("sdcard"));
		waitFor("connected", () -> "已与电脑连接成功，交换资源中".equals(
				((TextView) connected.findViewById(R.id.text_connect_prompt)).getText().toString()), 5000);
		assertEquals("断开连接", ((TextView) connected.findViewById(R.id.btn_function)).getText().toString());

		connected.findViewById(R.id.btn_function).performClick();
		// Once connected, the function button ends the session and finishes the screen.
		assertTrue(connected.isFinishing());
	}

	@Test
	public void aPcLeavingTheListTakesTheCheckOfALaterRowAlong() throws Exception {
		Activity select = selectPc();
		ListView list = (ListView) select.findViewById(R.id.list_select_pc);
		// three PCs answer the login; the third is checked, then the first logs out
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Each datagram is a PC's answer in n/ip form, sent to the port the picker listens on.
			// With no PcClient running, these three are the only rows.
			for (String pc : new String[] { "{\"n\":\"PC-A\",\"ip\":\"127.0.0.2\"}", "{\"n\":\"PC-B\",\"ip\":\"127.0.0.3\"}",
					"{\"n\":\"PC-C\",\"ip\":\"127.0.0.4\"}" }) {
				byte[] answer = pc.getBytes("UTF-8");
				udp.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), 33085));
			}
			waitFor("three PCs listed", () -> list.getCount() == 3, 5000);
			// Checks PC-C, the last of the three rows.
			list.setItemChecked(2, true);
			// A type-1 message with PC-A's ip removes that row, which moves PC-C up from position
			// 2 to 1.
			byte[] logout = "{\"ct\":1,\"ip\":\"127.0.0.2\"}".getBytes("UTF-8");
			udp.send(new DatagramPacket(logout, logout.length, InetAddress.getLoopbackAddress(), 33085));
			waitFor("two PCs left", () -> list.getCount() == 2, 5000);
		}
		// The assertions require that connect then does nothing: no new screen starts and the
		// picker stays open, so the check did not follow PC-C.
		select.findViewById(R.id.btn_connect_pc).performClick();
		assertFalse(select.isFinishing());
		assertEquals(null, shadowOf(select).getNextStartedActivity());
	}

	/** A PC played by the test that answers every login with its name, from the given socket. */
	private static void answerLogins(DatagramSocket udp) {
		// Answers every datagram until the socket is closed by try-with-resources. The receive
		// then throws, and the empty catch ends the thread.
		new Thread(() -> {
			try {
				while (true) {
					DatagramPacket login = new DatagramPacket(new byte[1024], 1024);
					udp.receive(login);
					byte[] answer = "{\"n\":\"Quiet-PC\",\"ip\":\"127.0.0.1\"}".getBytes("UTF-8");
					udp.send(new DatagramPacket(answer, answer.length, login.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		}).start();
	}

	/** Finds the test's PC and taps connect; returns the PC connection screen. */
	private Activity connectQuietPc() throws Exception {
		Activity select = selectPc();
		ListView list = (ListView) select.findViewById(R.id.list_select_pc);
		waitFor("the PC listed", () -> list.getCount() == 1, 5000);
		select.findViewById(R.id.btn_connect_pc).performClick();
		return Phone.next(select);
	}

	private static String prompt(Activity connected) {
		return ((TextView) connected.findViewById(R.id.text_connect_prompt)).getText().toString();
	}

	@Test
	public void aSilentPcIsDroppedAfterItsKeepaliveTimeout() throws Exception {
		// it answers the login and takes the connection, then says nothing
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// The test binds both the UDP and TCP PC port, so no PcClient may run at the same time.
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, PcClient.PORT));
				ServerSocket tcp = new ServerSocket(PcClient.PORT, 5, loopback)) {
			answerLogins(udp);
			// Accepted sockets are kept referenced but never read or written, so the connection
			// stands while the PC stays silent.
			ArrayList<Socket> kept = new ArrayList<Socket>();
			new Thread(() -> {
				try {
					while (true) {
						kept.add(tcp.accept());
					}
				} catch (Exception closed) {
				}
			}).start();

			Activity connected = connectQuietPc();
			waitFor("connected", () -> "已与电脑连接成功，交换资源中".equals(prompt(connected)), 5000);
			// The phone must give up on its own within the 15000 ms wait, without any input from
			// the test.
			waitFor("dropped after 9 s of silence", () -> connected.isFinishing(), 15000);
		}
	}

	@Test
	public void aPcThatNeverTakesTheConnectionShowsTheFailedState() throws Exception {
		// it answers the login but neither takes the phone's connection nor connects back
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PcClient.PORT))) {
			answerLogins(udp);
			Activity connecting = connectQuietPc();
			// Right after the tap the screen shows its connecting prompt, and the wait allows
			// 25000 ms for the failed prompt.
			assertEquals("正在与你的电脑进行连接", prompt(connecting));
			waitFor("failed after 18 s", () -> "与电脑连接失败，请点击返回重新连接".equals(prompt(connecting)), 25000);
			assertEquals("返回", ((TextView) connecting.findViewById(R.id.btn_function)).getText().toString());
		}
	}

	@Test
	public void mediaFilesFoldersAndBooksAreListedForThePc() throws Exception {
		mPc = new PcClient(InetAddress.getLoopbackAddress(), "Office-PC", mFolder.getRoot());
		File dcim = new File(mStorage, "DCIM");
		// Four pictures: big (200 KiB, DCIM), cam (50 KiB, DCIM/Camera), small (50 KiB, Pictures)
		// and nothumb (200 KiB, DCIM, without a thumbnail row). The expected listing holds only
		// cam and big.
		thumbnail(MediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dcim, "big.jpg", 200 * 1024, 1, null));
		thumbnail(MediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(dcim, "Camera"), "cam.jpg", 50 * 1024, 2, null));
		thumbnail(MediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(mStorage, "Pictures"), "small.jpg", 50 * 1024, 3, null));
		MediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dcim, "nothumb.jpg", 200 * 1024, 4, null);
		ContentValues song = new ContentValues();
		song.put(MediaStore.Audio.Media.DURATION, 6000);
		song.put(MediaStore.Audio.Media.ALBUM, "Live");
		// The song lasts 6000 ms and the beep 4999 ms. The expected music list holds just the
		// song, with d equal to 6.
		MediaProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(mStorage, "Music"), "song.mp3", 300 * 1024, 0, song);
		ContentValues beep = new ContentValues();
		beep.put(MediaStore.Audio.Media.DURATION, 4999);
		MediaProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(mStorage, "Music"), "beep.mp3", 300 * 1024, 0, beep);
		PickerTest.write(new File(mStorage, "books/story.txt"), 100);
		new File(mStorage, ".hidden").mkdirs();
		ContentValues film = new ContentValues();
		film.put(MediaStore.MediaColumns.SIZE, 3000000000L);
		// The row is added at 10 bytes, then its size is raised to 3000000000, past the largest
		// int, to check it travels as a long.
		Phone.app().getContentResolver().update(MediaProvider.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(mStorage, "Movies"), "film.mp4", 10, 0, null), film, null, null);
		connectPc();

		mPc.command("files 0");
		// Sorting the paths makes the check independent of listing order.
		assertEquals("[" + new File(dcim, "Camera/cam.jpg") + ", " + new File(dcim, "big.jpg") + "]", paths(awaitAnswer(2), "p", true));
		mPc.command("files 1");
		assertEquals("a video over 2 GB keeps its size", 3000000000L, awaitAnswer(2).getJSONArray("fs").getJSONObject(0).getLong("s"));
		mPc.command("files 2");
		JSONArray music = awaitAnswer(2).getJSONArray("fs");
		assertEquals(1, music.length());
		assertEquals("Live", music.getJSONObject(0).getString("a"));
		assertEquals(6, music.getJSONObject(0).getInt("d"));
		mPc.command("files 3");
		JSONObject books = awaitAnswer(2);
		assertEquals(3, books.getInt("ft"));
		assertEquals("[" + new File(mStorage, "books/story.txt") + "]", paths(books, "p", false));
		mPc.command("dir " + mStorage.getPath());
		JSONObject dir = awaitAnswer(12);
		// Directory answers are type 12 and give entry names under n rather than paths.
		assertFalse("hidden entries are left out", paths(dir, "n", true).contains(".hidden"));
		assertTrue(paths(dir, "n", true).contains("books"));

		// an unknown type gets no answer, and the session goes on
		mPc.command("files 7");
		mPc.command("keepalive");
		Thread.sleep(300);
		Phone.idle(10);
		assertEquals(null, answerOf(2));
		// Every cursor MediaProvider handed out during the listings must be closed by now.
		assertEquals("the listings' cursors are closed", 0, MediaProvider.openCursors());
	}

	/**
	 * Native graphics mode makes Bitmap encoding and decoding work on real pixels, which the
	 * colour check needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePcFetchesAListedPicturesThumbnailMadeFromThePicture() throws Exception {
		mPc = new PcClient(InetAddress.getLoopbackAddress(), "Office-PC", mFolder.getRoot());
		File photo = new File(mStorage, "DCIM/Camera/red.png");
		photo.getParentFile().mkdirs();
		Bitmap red = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.rgb(200, 30, 30));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the host's media scanner records the picture
		Phone.app().getContentResolver().call("media", "scan_file", photo.getPath(), null);
		connectPc();

		mPc.command("files 0");
		JSONObject listed = awaitAnswer(2).getJSONArray("fs").getJSONObject(0);
		// Fetches using the listing's tn and mi fields as given.
		mPc.command("get " + listed.getString("tn") + " " + listed.getInt("mi"));
		// Answers of type -1 are the PC client's own line for a saved file.
		awaitAnswer(-1);
		java.awt.image.BufferedImage thumbnail = javax.imageio.ImageIO.read(new File(mFolder.getRoot(), "red.png.thumb"));
		java.awt.Color centre = new java.awt.Color(thumbnail.getRGB(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
		// The centre pixel must be within 8 of each channel of the 200,30,30 red that was drawn.
		assertTrue(centre.toString(), Math.abs(centre.getRed() - 200) < 8 && Math.abs(centre.getGreen() - 30) < 8 && Math.abs(centre.getBlue() - 30) < 8);
		assertEquals("the thumbnail lookups' cursors are closed", 0, MediaProvider.openCursors());
	}

	/**
	 * Adds an image thumbnail row for the row id of the given uri, whose path under /thumbs is
	 * never created as a file.
	 */
	private static void thumbnail(android.net.Uri image) {
		ContentValues row = new ContentValues();
		row.put("image_id", android.content.ContentUris.parseId(image));
		row.put(MediaStore.MediaColumns.DATA, "/thumbs/" + android.content.ContentUris.parseId(image) + ".jpg");
		Phone.app().getContentResolver().insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, row);
	}

	/**
	 * Collects one field of each fs entry. The List.toString form, such as [a, b], is what the
	 * assertions compare against.
	 */
	private static String paths(JSONObject answer, String key, boolean sorted) throws Exception {
		JSONArray files = answer.getJSONArray("fs");
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < files.length(); i++) {
			paths.add(files.getJSONObject(i).getString(key));
		}
		if (sorted) {
			java.util.Collections.sort(paths);
		}
		return paths.toString();
	}

	@Test
	public void thePcFetchesPushesDeletesAndOpensFiles() throws Exception {
		mPc = new PcClient(InetAddress.getLoopbackAddress(), "Office-PC", mFolder.getRoot());
		File video = new File(mStorage, "Movies/clip.mp4");
		video.getParentFile().mkdirs();
		byte[] bytes = new byte[150 * 1024];
		// A fixed seed makes the 150 KiB of data the same on every run.
		new Random(3).nextBytes(bytes);
		Files.write(video.toPath(), bytes);
		connectPc();

		// command returns the request id, which the matching answer echoes.
		int id = mPc.command("get " + video.getPath());
		// the stand-in's own line for a fetched file has no ct
		JSONObject saved = awaitAnswer(-1);
		assertEquals(id, saved.getInt("id"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(mFolder.getRoot(), "clip.mp4").toPath()));
		int missing = mPc.command("get " + new File(mStorage, "gone.jpg"));
		// A missing file is answered with type 7 carrying the request's id.
		assertEquals(missing, awaitAnswer(7).getInt("id"));
		// files off the storage card are neither sent, written nor deleted
		File private_file = new File(mFolder.newFolder("app"), "private.txt");
		Files.write(private_file.toPath(), bytes);
		int off_card = mPc.command("get " + private_file);
		assertEquals(off_card, awaitAnswer(7).getInt("id"));
		assertFalse(new File(mFolder.getRoot(), "private.txt").exists());

		// pushes land in their type's folder, a clash gets a number, a book joins the book list
		File local = mFolder.newFile("local.jpg");
		Files.write(local.toPath(), bytes);
		mPc.command("put " + local + " 0");
		// A push first gets a type-6 answer with ts 0, then a type-8 answer naming where the file
		// landed.
		assertEquals(0, awaitAnswer(6).getInt("ts"));
		JSONObject added = awaitAnswer(8);
		assertEquals(new File(mStorage, "share/pic/local.jpg").getPath(), added.getString("p"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(mStorage, "share/pic/local.jpg").toPath()));
		mPc.command("put " + local + " 0");
		// Pushing the same name again prefixes a counter: local.jpg becomes 1_local.jpg.
		assertEquals(new File(mStorage, "share/pic/1_local.jpg").getPath(), awaitAnswer(8).getString("p"));
		assertEquals("the pushed pictures' lookups' cursors are closed", 0, MediaProvider.openCursors());

		File book = mFolder.newFile("tale.txt");
		Files.write(book.toPath(), "once".getBytes("UTF-8"));
		mPc.command("put " + book + " 3");
		File shelved = new File(mStorage, "ebook/tale.txt");
		// A pushed book brings a type-2 list containing it before its type-8 answer.
		assertTrue(paths(awaitAnswer(2), "p", false).contains(shelved.getPath()));
		assertEquals(shelved.getPath(), awaitAnswer(8).getString("p"));

		// a name that leaves its folder is refused
		mPc.send("{\"ct\":5,\"id\":99,\"n\":\"../../evil.txt\",\"s\":4,\"ft\":4,\"d\":\"" + new File(mStorage, "inbox") + "\"}", null, 0);
		assertEquals(99, awaitAnswer(7).getInt("id"));
		assertFalse(new File(mStorage, "evil.txt").exists());
		// Type 4 with an explicit folder off the card is refused, and nothing is written there.
		int pushed_off_card = mPc.command("put " + local + " 4 " + private_file.getParent());
		assertEquals(pushed_off_card, awaitAnswer(7).getInt("id"));
		assertFalse(new File(private_file.getParent(), "local.jpg").exists());

		// One delete names an off-card file and a card file. Only the card file goes, and the last
		// broadcast is a media-mounted intent.
		mPc.command("delete 1 " + private_file + " " + video.getPath());
		waitFor("deleted", () -> !video.exists(), 5000);
		assertTrue(private_file.exists());
		Intent rescan = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, rescan.getAction());

		mPc.command("open 0 " + shelved.getPath());
		waitFor("opened", () -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
		ArrayList<Intent> started = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(intent);
		}
		// the PC screen comes to the front, and the file opens in its viewer
		assertEquals(2, started.size());
		// Of the two started intents, the one without a component is the viewer intent and the
		// other brings ConnectPCActivity to the front.
		Intent view = started.get(0).getComponent() == null ? started.get(0) : started.get(1);
		Intent front = started.get(0).getComponent() == null ? started.get(1) : started.get(0);
		assertEquals(ConnectPCActivity.class.getName(), front.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(shelved.getPath(), view.getData().getPath());
		assertEquals("image/*", view.getType());
	}
}
