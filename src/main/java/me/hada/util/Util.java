/*
 * Static helpers for pixel sizes, a stable device id, notification sound, vibration, recursive
 * deletion and opening files. The open helpers all build the same ACTION_VIEW intent with a MIME
 * type chosen by the caller or by the file extension. They start it from the application context,
 * and a missing viewer is logged, not thrown.
 */
package me.hada.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.UUID;

public class Util
{
	private static final String DEVICE_PREF_NAME = "device.xml";
	private static final String KEY_DEVICE_ID = "device_id";

	public static int dpToPx(int dp, Context context)
	{
		// Adding 0.5 before truncation rounds to the nearest pixel: 24 dp at density 1.5 is 36.5,
		// which gives 36.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int spToPx(int sp, Context context)
	{
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * The system's Android id, or else an id made once and kept in the app's preferences.
	 */
	public static String getDeviceId(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty system id falls back to the preference.
		if (id == null || id.length() == 0)
		{
			SharedPreferences pref = context.getSharedPreferences(DEVICE_PREF_NAME, 0);
			id = pref.getString(KEY_DEVICE_ID, null);
			// The UUID is made only on the first fallback call and committed at once, so later
			// calls return the same id.
			if (id == null)
			{
				id = UUID.randomUUID().toString();
				pref.edit().putString(KEY_DEVICE_ID, id).commit();
			}
		}
		return id;
	}

	public static void playAlarmRing(Context context)
	{
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		if (ringtone == null)
		{
			LogEx.w("no ringtone for " + uri);
		} else
		{
			ringtone.play();
		}
	}

	public static void vibrate(long ms, Context context)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
		{
			vibrator.vibrate(ms);
		}
	}

	public static void throwIf(boolean condition)
	{
		if (condition)
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean delete(File file)
	{
		// listFiles is null for a plain file; for a folder, the contents go first so the folder is
		// empty when it is deleted.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		// The result reports only this file or folder, not its children.
		return file.delete();
	}

	public static void openImage(Context context, String path)
	{
		open(context, path, "image/*");
	}

	public static void openVideo(Context context, String path)
	{
		open(context, path, "video/*");
	}

	public static void openAudio(Context context, String path)
	{
		open(context, path, "audio/*");
	}

	public static void openText(Context context, String path)
	{
		open(context, path, "text/plain");
	}

	/**
	 * The MIME type comes from the file's extension; an unknown one opens as any type.
	 */
	public static void openFile(Context context, String path)
	{
		// For a path ending in Note.TXT, the extension TXT is lowercased to txt before the lookup.
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
		String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		open(context, path, mime_type == null ? "*/*" : mime_type);
	}

	private static void open(Context context, String path, String mime_type)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The activity is started from the application context, which requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), mime_type);
		try
		{
			context.getApplicationContext().startActivity(intent);
		} catch (ActivityNotFoundException e)
		{
			LogEx.w(e.toString());
		}
	}
}
