/*
 * The constructor starts the version check on its own thread right away. When the server reports a
 * higher version code, the name is stored and the listener is called on the main thread. The
 * caller can then call showAskUpdateDlg, which shows that stored name. Confirming starts a second
 * thread that downloads the apk through netlib Util.downloadFile, so download progress calls
 * arrive on that thread. After a successful download, the install intent is posted back to the
 * main thread.
 */
package me.hada.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import me.hada.netlib.Util;
import me.hada.util.LogEx;

import org.json.JSONObject;

/**
 * Asks the share server, in the background, for the latest version of an app. The server's host
 * is the "share.server" system property, share.example by default. GET /version?app=CODE answers
 * {"version_code": N, "version_name": "..."} and GET /apk?app=CODE serves that version's apk.
 */
public class UpdateService
{
	public interface NewVersionListener
	{
		public void onGotNewVersionInfo();
	}

	private static final int SERVER_PORT = 30302;
	private static final int TIMEOUT_MS = 10000;

	private final Context mContext;
	private final NewVersionListener mNewVersionListener;
	private final String mAppCode;
	private final String mAppName;
	private final Util.DownloadFileListener mDownloadListener;
	/**
	 * Bound to the main looper, so the listener and startActivity run on the UI thread whatever
	 * thread built this object.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by the checking thread before it posts the listener call, and read later by the dialog.
	 */
	private String mNewVersionName;

	public UpdateService(Context context, NewVersionListener listener, String appCode, String appName, Util.DownloadFileListener downloadListener)
	{
		mContext = context;
		mNewVersionListener = listener;
		mAppCode = appCode;
		mAppName = appName;
		mDownloadListener = downloadListener;

		new Thread()
		{
			@Override
			public void run()
			{
				checkVersion();
			}
		}.start();
	}

	/**
	 * Asks the user whether to update; yes downloads the apk into external storage and opens it
	 * for install.
	 */
	public void showAskUpdateDlg()
	{
		new AlertDialog.Builder(mContext).setTitle(mAppName).setMessage("发现新版本" + mNewVersionName + "，是否更新？").setPositiveButton("更新", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						download();
					}
				}.start();
			}
		}).setNegativeButton("以后再说", null).show();
	}

	private String serverUrl(String path) throws Exception
	{
		return "http://" + System.getProperty("share.server", "share.example") + ":" + SERVER_PORT + path + "?app=" + URLEncoder.encode(mAppCode, "UTF-8");
	}

	private void checkVersion()
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl("/version")).openConnection();
			// Connecting and each read are each given up after 10 seconds.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
			InputStream in_stream = connection.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in_stream.read(buf)) > 0)
			{
				out_stream.write(buf, 0, len);
			}
			in_stream.close();
			connection.disconnect();

			JSONObject version = new JSONObject(out_stream.toString("UTF-8"));
			// A missing version_code throws; the exception is caught below, so no update is
			// offered.
			int version_code = version.getInt("version_code");
			int installed_code = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			LogEx.v("version_code: " + version_code + ", installed: " + installed_code);
			// Only a strictly higher code counts; an equal code offers nothing.
			if (version_code > installed_code)
			{
				// Without a version_name in the reply, the dialog shows an empty name.
				mNewVersionName = version.optString("version_name");
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mNewVersionListener.onGotNewVersionInfo();
					}
				});
			}
		} catch (Exception e)
		{
			// Network, JSON and package lookup failures are logged only; the listener is never
			// called.
			LogEx.i(e.toString());
		}
	}

	private void download()
	{
		try
		{
			// Saved as CODE.apk at the root of external storage.
			File file = new File(Environment.getExternalStorageDirectory(), mAppCode + ".apk");
			// A failed download is already logged inside downloadFile, and nothing is installed.
			if (Util.downloadFile(serverUrl("/apk"), file, mDownloadListener))
			{
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				// Needed because mContext is not necessarily an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mContext.startActivity(intent);
					}
				});
			}
		} catch (Exception e)
		{
			LogEx.w(e.toString());
		}
	}
}
