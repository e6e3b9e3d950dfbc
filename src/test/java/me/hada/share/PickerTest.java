/*
 * Tests the file picker reached from the transfer screen's add button. Each test puts media rows
 * through MediaProvider and files under the shadowed external storage, then opens one tab of the
 * ExchangeActivity with Phone.tab. It then checks what the grid or list shows, how item clicks
 * change the count on the share button, and what the long-press menu's detail, delete and open
 * items do. Files and rows are made before the picker starts, because a tab reads them when its
 * activity is built.
 */
package me.hada.share;

import static me.hada.share.Phone.click;
import static me.hada.share.Phone.idle;
import static me.hada.share.Phone.popup;
import static me.hada.share.Phone.texts;
import static me.hada.share.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import me.hada.share.activity.ExchangeActivity;
import me.hada.share.service.IShareService;
import me.hada.share.service.IShareTask;
import me.hada.share.service.ShareService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The file picker's tabs, opened from the transfer screen's add button, over media the test makes. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	/**
	 * Root of the shadowed external storage, read in setUp once the state is mounted; every file a
	 * test makes goes under it.
	 */
	private File mStorage;

	@Before
	public void setUp() throws Exception {
		// Closes and drops the ShareService and SessionManager a previous test left, and clears
		// FileList's instances, so that no list or connection carries over inside the sandbox.
		Phone.reset();
		MediaProvider.register();
		// Set before the directory is read and before any screen starts, so every screen in the
		// test sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mStorage = Environment.getExternalStorageDirectory();
	}

	private static Activity exchange() throws Exception {
		// Phone.transferScreen forces the service to report a connection, so the picker can be
		// reached without a peer.
		Activity transfer = Phone.transferScreen();
		// The add button only asks for the picker; next() then builds and shows the activity it
		// started.
		transfer.findViewById(R.id.btn_add_files).performClick();
		Activity exchange = Phone.next(transfer);
		assertTrue(exchange instanceof ExchangeActivity);
		return exchange;
	}

	private static String shareButton(Activity exchange) {
		// The label carries a count of the items checked across all tabs, so tests read it to see
		// a check land.
		return ((TextView) exchange.findViewById(R.id.btn_share)).getText().toString();
	}

	/**
	 * Walks the adapter in order and clicks the first item whose text equals title. Idling
	 * afterwards runs the handling the click posts. The collected titles are used only to name the
	 * choices in the failure message.
	 */
	private static void chooseMenuItem(AlertDialog menu, String title) {
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			String item = menu.getListView().getAdapter().getItem(i).toString();
			items.add(item);
			if (item.equals(title)) {
				shadowOf(menu).clickOnItem(i);
				idle(0);
				return;
			}
		}
		throw new AssertionError("no " + title + " in " + items);
	}

	private static int rows(Uri uri) {
		// Counts every row of the table, including rows the picker filters out. Try-with-resources
		// closes the cursor after counting.
		try (Cursor cursor = Phone.app().getContentResolver().query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	/**
	 * With the threshold at its default, the 50 KB image is left out and the 200 KB and 150 KB
	 * ones stay. They are ordered by the value after the size, so 3000 (new.jpg) comes before 1000
	 * (old.jpg).
	 */
	@Test
	public void picturesListThoseOverTheFilterNewestFirstAndCheckDetailAndDelete() throws Exception {
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		File dir = new File(mStorage, "DCIM");
		MediaProvider.add(images, dir, "old.jpg", 200 * 1024, 1000, null);
		MediaProvider.add(images, dir, "new.jpg", 150 * 1024, 3000, null);
		MediaProvider.add(images, dir, "small.jpg", 50 * 1024, 2000, null);

		Activity exchange = exchange();
		Activity pictures = Phone.tab(exchange, "tab_image");
		AbsListView grid = (AbsListView) pictures.findViewById(R.id.grid_images);
		assertEquals(View.GONE, pictures.findViewById(R.id.no_images).getVisibility());
		assertEquals(2, grid.getCount());
		assertEquals("new.jpg", ((me.hada.util.image.IImage) grid.getItemAtPosition(0)).getTitle());
		assertEquals("old.jpg", ((me.hada.util.image.IImage) grid.getItemAtPosition(1)).getTitle());

		// Three clicks on one cell check it, uncheck it and check it again, so that the later
		// delete can be seen to drop the count back to 0.
		View cell = grid.getChildAt(0);
		grid.performItemClick(cell, 0, 0);
		assertEquals("分享(1)", shareButton(exchange));
		grid.performItemClick(cell, 0, 0);
		assertEquals("分享(0)", shareButton(exchange));
		grid.performItemClick(cell, 0, 0);

		chooseMenuItem(longPressMenu(grid, 0), "详情");
		// Texts come in layout order: index 0 is the title and index 3 the full path of the file.
		ArrayList<String> details = texts(popup());
		assertEquals("new.jpg", details.get(0));
		assertEquals(new File(dir, "new.jpg").getPath(), details.get(3));
		click(popup(), "确定");

		chooseMenuItem(longPressMenu(grid, 0), "删除");
		assertEquals("您确定删除此照片吗？", texts(popup()).get(0));
		click(popup(), "确定");
		// Deleting removes the file from disk and its row. The table drops from 3 rows to 2, not
		// to 1, because small.jpg stays in it though hidden. The grid drops from 2 to 1, and the
		// checked item leaves the count.
		assertFalse(new File(dir, "new.jpg").exists());
		assertEquals(2, rows(images));
		assertEquals("分享(0)", shareButton(exchange));
		assertEquals(1, grid.getCount());
	}

	/** Opens the context menu of the grid's or list's item at position, as a long press does. */
	private static AlertDialog longPressMenu(AbsListView list, int position) {
		// getChildAt counts only the views on screen, so the position is shifted by the first
		// visible one. showContextMenuForChild returns false when no menu was made, and the menu
		// is then read as the latest AlertDialog the shadow recorded.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(row));
		idle(0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		return menu;
	}

	@Test
	public void videosListThoseOverTheFilterAndNoneShowsTheEmptyView() throws Exception {
		// Raised to 500 before the picker starts, so the 100 KB video falls below it.
		ShareApplication.instance().getConfigManager().setImageThreshold(500);
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		File dir = new File(mStorage, "Movies");
		MediaProvider.add(videos, dir, "short.mp4", 100 * 1024, 3000, null);
		Activity exchange = exchange();
		Activity empty = Phone.tab(exchange, "tab_video");
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_images).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.grid_images).getVisibility());

		// The open tab activity is not refreshed; Phone.tab builds a new one from the tab's
		// intent, and that one reads the two new rows.
		MediaProvider.add(videos, dir, "a.mp4", 600 * 1024, 1000, null);
		MediaProvider.add(videos, dir, "b.mp4", 700 * 1024, 2000, null);
		Activity videos_tab = Phone.tab(exchange, "tab_video");
		AbsListView grid = (AbsListView) videos_tab.findViewById(R.id.grid_images);
		// Only a.mp4 (600 KB) and b.mp4 (700 KB) pass 500; b.mp4 comes first with 2000 over 1000.
		assertEquals(2, grid.getCount());
		assertEquals("b.mp4", ((me.hada.util.image.IImage) grid.getItemAtPosition(0)).getTitle());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("分享(1)", shareButton(exchange));
	}

	@Test
	public void musicListsAudioOver100KbWithAlbumAndDeletesTheFileAndItsRow() throws Exception {
		Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		File dir = new File(mStorage, "Music");
		ContentValues album = new ContentValues();
		album.put(MediaStore.Audio.Media.ALBUM, "Live");
		// The three sizes test the 100 KB edge: 2 MiB and 101 KB are listed, while exactly 100 KB
		// is not, giving a count of 2.
		MediaProvider.add(audio, dir, "song.mp3", 2 * 1024 * 1024, 0, album);
		MediaProvider.add(audio, dir, "tune.mp3", 101 * 1024, 0, album);
		MediaProvider.add(audio, dir, "beep.mp3", 100 * 1024, 0, album);

		Activity exchange = exchange();
		Activity music = Phone.tab(exchange, "tab_music");
		ListView list = (ListView) music.findViewById(R.id.app_list);
		// Runs whatever the music screen posted to the main looper before the list is counted.
		idle(0);
		assertEquals(2, list.getCount());
		// The second text joins the album and the size; 2 * 1024 * 1024 bytes shows as 2.00M.
		assertEquals(Arrays.asList("song.mp3", "Live\n2.00M"), texts(list.getChildAt(0)).subList(0, 2));
		assertEquals("the music query's cursor is closed", 0, MediaProvider.openCursors());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("分享(1)", shareButton(exchange));

		chooseMenuItem(longPressMenu(list, 0), "删除");
		assertEquals("您确定删除此音乐吗？", texts(popup()).get(0));
		click(popup(), "确定");
		// The table drops from 3 rows to 2 because the hidden 100 KB row stays. The list drops
		// from 2 to 1, and the checked song leaves the count at 0.
		assertFalse(new File(dir, "song.mp3").exists());
		assertEquals(2, rows(audio));
		assertEquals("分享(0)", shareButton(exchange));
		assertEquals(1, list.getCount());
	}

	@Test
	public void documentsAreTheTxtFilesFoundInTheBackground() throws Exception {
		write(new File(mStorage, "notes.txt"), 10);
		write(new File(mStorage, "books/deep/Novel.TXT"), 2000);
		write(new File(mStorage, "books/cover.jpg"), 10);
		write(new File(mStorage, ".hidden/secret.txt"), 10);

		Activity exchange = exchange();
		Activity docs = Phone.tab(exchange, "tab_doc");
		ListView list = (ListView) docs.findViewById(R.id.app_list);
		// The scan runs off the main thread, so waitFor polls in real time while running the
		// looper.
		waitFor("the scan", () -> list.getCount() == 2, 5000);
		idle(0);
		// sorted by name, whatever the case
		assertEquals("notes.txt", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		assertEquals("Novel.TXT", ((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString());

		// That menu item starts an activity whose intent carries text/plain and the file's path.
		chooseMenuItem(longPressMenu(list, 0), "打开");
		android.content.Intent open = shadowOf(docs).getNextStartedActivity();
		assertEquals("text/plain", open.getType());
		assertEquals(new File(mStorage, "notes.txt").getPath(), open.getData().getPath());
	}

	@Test
	public void appsListUserInstalledOnesSharedAsLabelApk() throws Exception {
		// The apk exists on disk so that both packages' sourceDir names a real file.
		File apk = new File(mStorage, "notes-app.apk");
		write(apk, 5000);
		PackageInfo info = new PackageInfo();
		info.packageName = "org.example.notes";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.nonLocalizedLabel = "Notes";
		shadowOf(Phone.app().getPackageManager()).installPackage(info);
		PackageInfo system = new PackageInfo();
		system.packageName = "org.example.system";
		system.applicationInfo = new ApplicationInfo();
		system.applicationInfo.packageName = system.packageName;
		system.applicationInfo.sourceDir = apk.getPath();
		// Shares the apk with the first package and differs by FLAG_SYSTEM, which keeps it out of
		// the list.
		system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(Phone.app().getPackageManager()).installPackage(system);

		Activity exchange = exchange();
		Activity apps = Phone.tab(exchange, "tab_app");
		ListView list = (ListView) apps.findViewById(R.id.app_list);
		idle(0);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Items are read from the adapter rather than the views, so rows beyond the screen
			// count too.
			names.add(((me.hada.share.activity.AppActivity.PickItem) list.getItemAtPosition(i)).getName());
		}
		assertTrue(names.toString(), names.contains("Notes"));
		// The system package has no label, so it is looked for by its package name.
		assertFalse(names.toString(), names.contains("org.example.system"));
	}

	@Test
	public void shareSendsTheChoiceAcrossTabsInOrderOrToastsWhenEmpty() throws Exception {
		MediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(mStorage, "DCIM"), "photo.jpg", 300 * 1024, 1, null);
		write(new File(mStorage, "notes.txt"), 10);

		Activity exchange = exchange();
		// With nothing checked, sharing only shows a toast and the picker stays open.
		exchange.findViewById(R.id.btn_share).performClick();
		assertEquals("你还没有勾选想要分享的资源", ShadowToast.getTextOfLatestToast());
		assertFalse(exchange.isFinishing());

		Activity docs = Phone.tab(exchange, "tab_doc");
		ListView list = (ListView) docs.findViewById(R.id.app_list);
		waitFor("the scan", () -> list.getCount() == 1, 5000);
		idle(0);
		// One item is checked in the document tab and one in the picture tab, and the count on the
		// shared button reaches 2.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity pictures = Phone.tab(exchange, "tab_image");
		AbsListView grid = (AbsListView) pictures.findViewById(R.id.grid_images);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("分享(2)", shareButton(exchange));

		exchange.findViewById(R.id.btn_share).performClick();
		// Sharing finishes the picker and hands the choice to the service. The document task comes
		// before the picture task, and only the picture carries a thumbnail.
		assertTrue(exchange.isFinishing());
		IShareTask[] tasks = ShareService.getInstance().getSendTasks();
		assertEquals(2, tasks.length);
		assertEquals("notes.txt", tasks[0].getName());
		assertEquals(IShareTask.TYPE_OTHER_FILE, tasks[0].getType());
		assertEquals("photo.jpg", tasks[1].getName());
		assertEquals(IShareTask.TYPE_PIC, tasks[1].getType());
		assertNotNull(tasks[1].getThumbnail());
	}

	@Test
	public void backClosesWithoutSharingAndADroppedConnectionClosesThePicker() throws Exception {
		Activity exchange = exchange();
		exchange.findViewById(R.id.btn_back).performClick();
		// Back finishes the picker without giving the service any send tasks.
		assertTrue(exchange.isFinishing());
		assertEquals(null, ShareService.getInstance().getSendTasks());

		// A fresh picker is built directly, so a failed connection report can be seen to finish an
		// open one.
		Activity again = Phone.build(new android.content.Intent(Phone.app(), ExchangeActivity.class)).setup().get();
		assertFalse(again.isFinishing());
		((ShareService) ShareService.getInstance()).onConnectStateChange(IShareService.ResultCode.ERR_CONNECT_FAILED);
		assertTrue(again.isFinishing());
	}

	static void write(File file, int size) throws Exception {
		// Parent directories are made first, since paths such as books/deep do not exist yet. The
		// body is size zero bytes.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}
}
