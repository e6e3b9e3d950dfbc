/*
 * Shows a no-network screen and leaves for ConnectPhoneActivity as soon as a connection is up. Two
 * sources trigger checkNetWork. One is a Handler that polls every 2 seconds from onCreate until
 * the check succeeds. The other is a connectivity broadcast receiver, registered in onResume and
 * removed in onPause. Each check either launches the next screen and finishes, shows the
 * connecting layout, or shows the disconnected layout. Leaving by the exit button or Back asks
 * ShareService to try closing Bluetooth.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import me.hada.netlib.Util;
import me.hada.share.R;
import me.hada.share.service.ShareService;
import me.hada.util.LogEx;

public class NetSettingActivity extends Activity
{
	private Handler			m_handler;

	private View			mLayoutTextPrompt;
	private View			mViewDivider;
	private View			mLayoutDisconnected;
	private View			mLayoutConnecting;

	private BroadcastReceiver mReceiver;

	public static void launch(Context context)
	{
		Intent i = new Intent(context, NetSettingActivity.class);

		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogEx.v("enter");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.net_setting_activity);

		initResBind();

		m_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// onDestroy nulls m_handler, so a message still queued after destruction does
				// nothing and polling stops.
				if (m_handler != null)
				{
					LogEx.v("enter");

					// The poll is rescheduled only while not connected. Once checkNetWork returns
					// true, the activity is already finishing.
					if (!checkNetWork())
						m_handler.sendEmptyMessageDelayed(0, 2000);
				}
			}
		};

		// The first check waits 2 seconds; after that, checks come from this poll and from
		// broadcasts.
		m_handler.sendEmptyMessageDelayed(0, 2000);
	}

	private void initResBind()
	{		
		mLayoutTextPrompt = findViewById(R.id.layout_text_prompt);
		mViewDivider = findViewById(R.id.view_divider);
		mLayoutDisconnected = findViewById(R.id.layout_disconnected);
		mLayoutConnecting = findViewById(R.id.layout_connecting);

		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the system wireless settings. The 2-second poll keeps running meanwhile,
				// and the receiver is registered again when the user returns.
				Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(i);
			}
		});

		findViewById(R.id.btn_exit).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ShareService.getInstance().tryCloseBluetooth();
				
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		LogEx.v("enter");

		super.onResume();

		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		// A new receiver is created on each resume and unregistered in onPause, so it only listens
		// while the activity is in the foreground.
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String action = intent.getAction();

				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
				{
					LogEx.v("recv CONNECTIVITY_ACTION");
					
					checkNetWork();
				}
			}
		};

		registerReceiver(mReceiver, intentFilter);
	}//onResume()

	@Override
	protected void onPause()
	{
		LogEx.v("enter");

		super.onPause();

		// The null check keeps unregisterReceiver from running twice for the same receiver.
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);

			mReceiver = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		LogEx.v("enter");

		super.onDestroy();

		m_handler = null;
		mReceiver = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		LogEx.v("keyCode: " + keyCode);

		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			ShareService.getInstance().tryCloseBluetooth();
		}

		// Back still falls through to the default handling after the Bluetooth call, so the
		// activity finishes as usual.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only when connected, and in that case it has already launched
	 * ConnectPhoneActivity and called finish.
	 */
	private boolean checkNetWork()
	{
		boolean bRet = false;

		LogEx.v("enter");

		if (Util.isNetWorkConnected(NetSettingActivity.this))
		{
			ConnectPhoneActivity.launch(NetSettingActivity.this);

			finish();

			bRet = true;
		}
		else if (Util.isNetWorkConnecting(NetSettingActivity.this))
		{
			// While connecting, the prompt, the divider and the disconnected layout are hidden,
			// and only the connecting layout shows.
			mLayoutTextPrompt.setVisibility(View.GONE);
			mViewDivider.setVisibility(View.GONE);
			mLayoutDisconnected.setVisibility(View.GONE);
			mLayoutConnecting.setVisibility(View.VISIBLE);
		}
		else
		{
			mLayoutDisconnected.setVisibility(View.VISIBLE);
			mLayoutConnecting.setVisibility(View.GONE);
		}

		return bRet;
	}
}
