package me.hada.share;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part: Robolectric has no media provider, so tests register this one for the "media"
 * authority, over files they make. Tables: images, video, audio, image and video thumbnails.
 */
public class MediaProvider extends ContentProvider {
	private SQLiteDatabase m_db;
	/** Every cursor that a query has handed out, for tests that check that each gets closed. */
	public static final List<Cursor> cursors = new java.util.concurrent.CopyOnWriteArrayList<Cursor>();

	public static MediaProvider register() {
		cursors.clear();
		return Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** How many of the cursors handed out are still open. */
	public static long openCursors() {
		return cursors.stream().filter(cursor -> !cursor.isClosed()).count();
	}

	@Override
	public boolean onCreate() {
		m_db = SQLiteDatabase.create(null);
		String media = "_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, title TEXT, _display_name TEXT, "
				+ "datetaken INTEGER, date_added INTEGER, bucket_id TEXT, mime_type TEXT";
		m_db.execSQL("CREATE TABLE images (" + media + ")");
		m_db.execSQL("CREATE TABLE video (" + media + ", duration INTEGER)");
		m_db.execSQL("CREATE TABLE audio (" + media + ", duration INTEGER, album TEXT)");
		m_db.execSQL("CREATE TABLE image_thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
		m_db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT)");
		return true;
	}

	/** external/images/media[/id] and the like: the table, and the id when there is one. */
	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		String kind = path.get(1);
		String table = kind.equals("images") ? "images" : kind.equals("video") ? "video" : "audio";
		return path.get(2).equals("thumbnails") ? (kind.equals("images") ? "image_thumbnails" : "video_thumbnails") : table;
	}

	private static String where(Uri uri, String selection) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 4) {
			return selection;
		}
		String id = "_id = " + Long.parseLong(path.get(3));
		return selection == null ? id : "(" + selection + ") AND " + id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		Cursor cursor = m_db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
		cursors.add(cursor);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, m_db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return m_db.delete(table(uri), where(uri, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return m_db.update(table(uri), values, where(uri, selection), args);
	}

	/**
	 * The media scanner's call: a picture, video or music file, by its extension's type, gets its
	 * row; other files are left out of the media tables.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		File file = new File(arg);
		String mime = URLConnection.guessContentTypeFromName(file.getName().toLowerCase());
		String kind = mime == null ? "" : mime.substring(0, mime.indexOf('/'));
		Uri base = kind.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: kind.equals("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				: kind.equals("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : null;
		Bundle out = new Bundle();
		if (base == null) {
			return out;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		values.put("datetaken", file.lastModified());
		Uri uri = insert(base, values);
		if (!kind.equals("audio")) {
			// as the old scanner did, a picture or video gets its thumbnail row; the file is
			// made when first asked for
			ContentValues thumbnail = new ContentValues();
			thumbnail.put(kind.equals("video") ? "video_id" : "image_id", ContentUris.parseId(uri));
			thumbnail.put(MediaStore.MediaColumns.DATA, file.getPath() + ".thumb");
			insert(kind.equals("video") ? MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnail);
		}
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	/** A media row's type, as recorded by the scanner. */
	@Override
	public String getType(Uri uri) {
		if (uri.getPathSegments().size() < 4 || !uri.getPathSegments().get(2).equals("media")) {
			return null;
		}
		try (Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/** A media row's file, which the platform's thumbnail loader decodes. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** Writes a file of size bytes under dir and adds its row to the table of base; returns the row's uri. */
	public static Uri add(Uri base, File dir, String name, int size, long date_taken, ContentValues extra) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		ContentValues values = extra == null ? new ContentValues() : new ContentValues(extra);
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.SIZE, size);
		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put("datetaken", date_taken);
		return Phone.app().getContentResolver().insert(base, values);
	}
}
