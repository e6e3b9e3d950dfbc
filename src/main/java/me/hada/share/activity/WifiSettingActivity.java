/*
 * Shows a Wi-Fi prompt screen that checks the connection every two seconds and, once Wi-Fi is
 * connected, opens SelectPCActivity and finishes itself. onResume starts the first check. While
 * Wi-Fi is not connected, checkNetWork switches between the "connecting" layout and the
 * "disconnected" prompt layouts, then posts a delayed message whose handler calls checkNetWork
 * again. onPause removes the pending message so polling stops while hidden, and onDestroy clears
 * the handler so a message delivered afterwards does nothing.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import me.hada.netlib.Util;
import me.hada.share.R;
import me.hada.util.LogEx;

public class WifiSettingActivity extends Activity {
	public static void launch(Context context) {
		Intent intent = new Intent(context, WifiSettingActivity.class);
		context.startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogEx.v("enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_setting_activity);
		
		initResBind();

		// The null check lets a message that arrives after onDestroy skip the check instead of
		// touching a finished activity.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (m_handler != null) {
					LogEx.v("enter");
					checkNetWork();
				}
			}
		};
	}

	private void initResBind() {
		mLayoutTextPrompt = findViewById(R.id.layout_text_prompt);
		mViewDivider = findViewById(R.id.view_divider);
		mLayoutDisconnected = findViewById(R.id.layout_disconnected);
		mLayoutConnecting = findViewById(R.id.layout_connecting);
		
		// Opens the system Wi-Fi settings; coming back triggers onResume, which checks the
		// connection again at once.
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        		startActivity(intent);
			}
		});

		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		LogEx.v("enter");
		super.onResume();

		checkNetWork();
	}

	@Override
	protected void onPause() {
		LogEx.v("enter");
		super.onPause();

		// Message code 0 is the only code checkNetWork posts, so this cancels the pending poll.
		m_handler.removeMessages(0);
	}

	@Override
    protected void onDestroy() {
		LogEx.v("enter");
        super.onDestroy();

        m_handler = null;
    }

	private void checkNetWork() {
		// Connected wins over connecting; the handler is not re-armed on this path, so polling
		// ends here.
		if (Util.isWifiConnected(this)) {
			SelectPCActivity.launch(this);
			finish();
		} else {
			if (Util.isWifiConnecting(this)) {
				mLayoutTextPrompt.setVisibility(View.GONE);
        		mViewDivider.setVisibility(View.GONE);
        		mLayoutDisconnected.setVisibility(View.GONE);
        		mLayoutConnecting.setVisibility(View.VISIBLE);
			} else {
				mLayoutTextPrompt.setVisibility(View.VISIBLE);
				mViewDivider.setVisibility(View.VISIBLE);
				mLayoutDisconnected.setVisibility(View.VISIBLE);
        		mLayoutConnecting.setVisibility(View.GONE);
			}
			
			// Re-armed on every not-connected check, so polling continues until Wi-Fi connects or
			// onPause removes the message.
			m_handler.sendEmptyMessageDelayed(0, 2000); // 2 second
		}
	}

	private View mLayoutTextPrompt;
    private View mViewDivider;
	private View mLayoutDisconnected;
    private View mLayoutConnecting;

	private Handler m_handler;
}
