/*
 * Shows the progress of connecting to the computer session selected in SessionManager, and closes
 * when that connection breaks or the user presses the button. onCreate fetches the selected
 * session and starts connecting, finishing at once if none is selected. While resumed, the
 * activity is the session's listener, and each stateUpdate callback maps the session state to an
 * image, prompt and button label through setState. The session is disconnected when the activity
 * is destroyed, so the button, which just finishes, also ends the connection.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.hada.share.R;
import me.hada.share.pc.ISession;
import me.hada.share.pc.SessionManager;
import me.hada.util.LogEx;

public class ConnectPCActivity extends Activity implements ISession.Listener
{
	private ImageView mImageConnectState;
	private TextView mTextConnectPrompt;
	private Button mBtnFunction;
	private int mState;
	private ISession mSession;

	public static void launch(Context context)
	{
		Intent intent = new Intent(context, ConnectPCActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogEx.v("enter");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.connect_pc_activity);

		initResBind();
		setState(ISession.STATE_NOT_CONNECT);

		mSession = SessionManager.getInstance().getSelectSession();
		if (mSession == null)
		{
			finish();
		} else
		{
			mSession.connect();
		}
	}

	private void initResBind()
	{
		mImageConnectState = (ImageView) findViewById(R.id.image_connect_state);
		mTextConnectPrompt = (TextView) findViewById(R.id.text_connect_prompt);
		mBtnFunction = (Button) findViewById(R.id.btn_function);
		mBtnFunction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * Repeated states are ignored. Values other than the ISession.STATE_* constants only record the
	 * state and leave the views as they are.
	 */
	private void setState(int state)
	{
		if (mState != state)
		{
			mState = state;
		} else
		{
			return;
		}

		switch (state)
		{
		case ISession.STATE_NOT_CONNECT:
		case ISession.STATE_CONNECTING:
			mImageConnectState.setImageDrawable(getResources().getDrawable(R.drawable.image_connect_pc_succeed));
			mTextConnectPrompt.setText("正在与你的电脑进行连接");
			mBtnFunction.setText("返回");
			break;
		case ISession.STATE_CONNECTED:
			mImageConnectState.setImageDrawable(getResources().getDrawable(R.drawable.image_connect_pc_succeed));
			mTextConnectPrompt.setText("已与电脑连接成功，交换资源中");
			mBtnFunction.setText("断开连接");
			break;
		case ISession.STATE_CONNECT_FAILED:
			mImageConnectState.setImageDrawable(getResources().getDrawable(R.drawable.image_connect_pc_failed));
			mTextConnectPrompt.setText("与电脑连接失败，请点击返回重新连接");
			mBtnFunction.setText("返回");
			break;
		case ISession.STATE_CONNECTION_BROKEN:
			finish();
			break;
		}
	}

	@Override
	protected void onResume()
	{
		LogEx.v("enter");
		super.onResume();

		// Registering and then reading the state once picks up any change made while paused, when
		// no listener was set.
		mSession.register(this);
		stateUpdate();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing the listener stops callbacks from reaching a paused screen.
		mSession.register(null);
	}

	@Override
	protected void onDestroy()
	{
		LogEx.v("enter");

		// The session is null when onCreate found no selected session and finished.
		if (mSession != null)
		{
			mSession.disconnect();
		}

		super.onDestroy();
	}

	@Override
	public void stateUpdate()
	{
		setState(mSession.state());
	}
}
