/*
 * Reads image, video and audio rows from the MediaStore external tables and turns them into JSON
 * objects with the keys "mi" (id), "p" (path), "s" (size), "lm" (modified seconds), and optionally
 * "d" (duration), "a" (album) and "tn" (thumbnail path). getFiles goes through queryFileInfos,
 * which filters rows, then attaches thumbnails in one pass over the thumbnail table. getFile does
 * the same for one Uri through queryFileInfo and queryThumbnail. createThumbnail writes a micro
 * thumbnail as JPEG to a given file. The type code selects both the content Uri and the
 * projection.
 */
package me.hada.share.pc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;

import me.hada.util.LogEx;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaManager {
	public static final int T_IMAGE = 0;
	public static final int T_VIDEO = 1;
	public static final int T_AUDIO = 2;

	/**
	 * m_last_modified is read from the file on disk in seconds, not from MediaStore.
	 */
	private static class FileInfo {
		public int m_id;
		public String m_path;
		public long m_file_size;
		public int m_last_modified;
		public String m_thumbnail;
		public int m_duration; // 单位秒	
		public String m_album;
	}

	public static JSONArray getFiles(Context context, int type) {
		JSONArray array = new JSONArray();
		Collection<FileInfo> infos = null;
		try {
			infos = queryFileInfos(context.getContentResolver(), type);
		} catch (Exception e) {
			LogEx.w(e.toString());
			return array;
		}
		
		for (FileInfo info : infos) {
			// Images without a thumbnail are dropped; video and audio are kept either way.
			if (T_IMAGE == type && null == info.m_thumbnail) {
				continue;
			}
			array.put(getFileByInfo(info));
		}

		LogEx.v("num: " + infos.size());
		return array;
	}

	public static JSONObject getFile(Context context, int type, Uri uri) {
		FileInfo info = null;
		try {
			info = queryFileInfo(context.getContentResolver(), type, uri);
			// Null when the Uri matches no row or, for image and video, when no thumbnail is
			// found.
			if (null == info) {
				return null;
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
			return null;
		}
		
		return getFileByInfo(info);
	}

	public static void createThumbnail(Context context, int id, File to_file) {
		ContentResolver resolver = context.getContentResolver();
		Bitmap bitmap = null;

		// Checks only the video thumbnail table. The video thumbnail is used when a row exists for
		// this id and its path equals to_file's path ignoring case; otherwise the image thumbnail
		// for the same id is used.
		if (hasThumbnail(resolver, true, id, to_file.getPath())) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
		} else {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}

		try {
			FileOutputStream stream_out = new FileOutputStream(to_file);
			// Writes JPEG at quality 100; any exception while writing is caught and logged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream_out);
			stream_out.close();
		} catch (Exception e) {
			LogEx.e(e.toString());
		}
		
		LogEx.v(to_file.getPath() + " - " + to_file.length());
	}

	private static JSONObject getFileByInfo(FileInfo info) {
		JSONObject object = new JSONObject();
		try {
			object.put("mi", info.m_id);
			object.put("p", info.m_path);
			object.put("s", info.m_file_size);
			object.put("lm", info.m_last_modified);
			// Zero means unset: images never read a duration, so they get no "d".
			if (0 != info.m_duration) {
				object.put("d", info.m_duration);
			}
			if (null != info.m_album) {
				object.put("a", info.m_album);
			}
			if (null != info.m_thumbnail) {
				object.put("tn", info.m_thumbnail);
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
		}

		return object;
	}

	/**
	 * Shared column positions: every projection starts with id, path and size. Video adds
	 * duration, and audio adds duration and album, in that order.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_PATH = INDEX_ID + 1;
    private static final int INDEX_SIZE = INDEX_PATH + 1;
    private static final int INDEX_DURATION = INDEX_SIZE + 1;
    private static final int INDEX_ALBUM = INDEX_DURATION + 1; 

	private static final String[] IMAGE_PROJECTION = new String[] {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.SIZE
    };

    private static final String[] VIDEO_PROJECTION = new String[] {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DURATION
    };

    private static final String[] AUDIO_PROJECTION = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.ALBUM
    };
    
    private static final String[] IMAGE_THUMBNAIL_PROJECTION = new String[] {
        MediaStore.Images.Thumbnails.IMAGE_ID,
        MediaStore.Images.Thumbnails.DATA
    };

    private static final String[] VIDEO_THUMBNAIL_PROJECTION = new String[] {
        MediaStore.Video.Thumbnails.VIDEO_ID,
        MediaStore.Video.Thumbnails.DATA
    };

    /**
     * Rows are keyed by media id, so the thumbnail pass can match by id, and a repeated id keeps
     * only the last row.
     */
    private static Collection<FileInfo> queryFileInfos(ContentResolver resolver, int type) {
    	HashMap<Integer, FileInfo> infos = new HashMap<Integer, FileInfo>();
    	Uri uri = getUri(type);

    	String[] projection = getProjection(type);
    	Cursor cursor = resolver.query(uri, projection, null, null, null);
    	while (cursor.moveToNext()) {
    		FileInfo info = new FileInfo();
    		info.m_id = cursor.getInt(INDEX_ID);
    		info.m_path = cursor.getString(INDEX_PATH);
    		info.m_file_size = cursor.getLong(INDEX_SIZE);
    		// Small images are skipped unless their path looks like a share or camera folder. For
    		// example, a 50 KB image in /sdcard/Pictures is dropped, while the same size in
    		// /DCIM/Camera is kept; the limit is 102400 bytes.
    		if (T_IMAGE == type && info.m_file_size < 100 * 1024 
                && !info.m_path.contains("/share/")
    			&& !info.m_path.contains("Camera")) {
    			continue;
    		}
    		File tmp_file = new File(info.m_path);
    		// File.lastModified gives 0 for a missing file, so such entries get "lm" 0.
    		info.m_last_modified = (int)(tmp_file.lastModified() / 1000);
    		if (T_IMAGE != type) {
    			// Milliseconds become whole seconds by integer division: 4999 ms gives 4, so that
    			// audio is dropped by the check below.
    			info.m_duration = cursor.getInt(INDEX_DURATION) / 1000;
    		}
    		if (T_AUDIO == type) {
    			if (info.m_duration < 5) {
    				continue;
    			}
    			info.m_album = cursor.getString(INDEX_ALBUM);
    		}
    		infos.put(info.m_id, info);
    	}
    	cursor.close();

    	// Audio rows get no thumbnail lookup.
    	if (T_AUDIO != type) {
        	queryThumbnails(resolver, (T_VIDEO == type), infos);
    	}
    	return infos.values();
    }

    /**
     * Only the first row of the Uri is read. Duration is not read here, so single-file results
     * have no "d".
     */
    private static FileInfo queryFileInfo(ContentResolver resolver, int type, Uri uri) {
    	LogEx.v("type: " + type + ", uri: " + uri);
    	String[] projection = getProjection(type);
    	Cursor cursor = resolver.query(uri, projection, null, null, null);
    	if (!cursor.moveToNext()) {
    		LogEx.w("can't find uri: " + uri);
    		cursor.close();
    		return null;
    	}

    	FileInfo info = new FileInfo();
		info.m_id = cursor.getInt(INDEX_ID);
		LogEx.v("id: " + info.m_id);
		info.m_path = cursor.getString(INDEX_PATH);
		info.m_file_size = cursor.getLong(INDEX_SIZE);
		File tmp_file = new File(info.m_path);
		info.m_last_modified = (int)(tmp_file.lastModified() / 1000);

		// The cursor is closed before the thumbnail query so that only one cursor is open at a
		// time.
		if (T_AUDIO == type) {
			info.m_album = cursor.getString(INDEX_ALBUM);
			cursor.close();
		} else {
			cursor.close();
			queryThumbnail(resolver, (T_VIDEO == type), info.m_id, info);
			if (null == info.m_thumbnail) {
				LogEx.w("queryThumbnail failed");
				return null;
			}
		}

		return info;
    }

	/**
	 * Any type other than image or video falls through to audio, and getProjection does the same.
	 */
	private static Uri getUri(int type) {
    	return (type == T_IMAGE) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    			: ((T_VIDEO == type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI 
    					: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    private static String[] getProjection(int type) {
    	return (type == T_IMAGE) ? IMAGE_PROJECTION
    			: ((T_VIDEO == type) ? VIDEO_PROJECTION 
    					: AUDIO_PROJECTION);
    }

    /**
     * Scans the whole thumbnail table once: column 0 is the media id and column 1 the thumbnail
     * path. Ids that are not in the map are ignored, and if several thumbnails share an id, the
     * last row wins.
     */
    private static void queryThumbnails(ContentResolver resolver, boolean is_video, HashMap<Integer, FileInfo> infos) {
    	Uri uri = (is_video ? MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
    	String[] projection = (is_video ? VIDEO_THUMBNAIL_PROJECTION : IMAGE_THUMBNAIL_PROJECTION);
    	Cursor cursor = resolver.query(uri, projection, null, null, null);
    	while (cursor.moveToNext()) {
    		int id = cursor.getInt(0);
    		FileInfo info = infos.get(id);
    		if (info != null) {
    			info.m_thumbnail = cursor.getString(1);
    		}
    	}
    	cursor.close();
    }

    private static void queryThumbnail(ContentResolver resolver, boolean is_video, int match_id, FileInfo info) {
    	Uri uri = (is_video ? MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
    	String[] projection = (is_video ? VIDEO_THUMBNAIL_PROJECTION : IMAGE_THUMBNAIL_PROJECTION);

    	// The selection is built by appending the integer id, for example "video_id=42" when the
    	// column is named so, and only the first matching row is used.
    	String selection = projection[0] + "=" + match_id;
    	Cursor cursor = resolver.query(uri, projection, selection, null, null);
    	if (!cursor.moveToNext()) {
    		LogEx.w("can't find, selection: " + selection);
    		cursor.close();
    		return;
    	}

    	info.m_thumbnail = cursor.getString(1);
    	cursor.close();
    }

    /**
     * True only when a thumbnail row exists for the id and its path equals match_path ignoring
     * case; only the first matching row is compared.
     */
    private static boolean hasThumbnail(ContentResolver resolver, boolean is_video, int match_id, String match_path) {
    	Uri uri = (is_video ? MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
    	String[] projection = (is_video ? VIDEO_THUMBNAIL_PROJECTION : IMAGE_THUMBNAIL_PROJECTION);

    	String selection = projection[0] + "=" + match_id;
    	Cursor cursor = resolver.query(uri, projection, selection, null, null);
    	if (!cursor.moveToNext()) {
    		LogEx.w("can't find, selection: " + selection);
    		cursor.close();
    		return false;
    	}

    	String path = cursor.getString(1);
    	cursor.close();
    	return match_path.equalsIgnoreCase(path);
    }
}
