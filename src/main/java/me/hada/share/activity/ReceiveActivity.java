/*
 * Shows the receive tasks from the ShareService singleton while the screen is in the foreground.
 * onResume registers this activity as the task listener, turns off received-file notifications and
 * builds a fresh adapter. onPause undoes the listener and notification settings, so notifications
 * resume while the screen is hidden. A change in task count rebuilds the adapter, and a state
 * change only redraws the rows.
 */
package me.hada.share.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import me.hada.share.R;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;
import me.hada.util.LogEx;
import me.hada.util.Util;

public class ReceiveActivity extends BaseActivity implements IShareService.ITaskListener
{
	private IShareService		mShareService;

	private ListView			mListReceive;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.receive_list);

		mListReceive = (ListView) findViewById(R.id.list_receive);

		// Places the menu at the bottom with a 46 dp vertical offset, converted to pixels for this
		// screen.
		setMenuPosition(Gravity.BOTTOM, 0, Util.dpToPx(46, this));

		mShareService = ShareService.getInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mShareService != null)
		{
			mShareService.registerListener((IShareService.ITaskListener) null);
			mShareService.setNotifyReceivedFile(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (mShareService != null)
		{
			mShareService.registerListener(this);
			mShareService.setNotifyReceivedFile(false);
			
			mListReceive.setAdapter(new TransmissionActivity.TransAdapter(this, 
					mShareService.getRecvTasks(), TransmissionActivity.TransAdapter.MODE_RECEIVE));
		}
	}

	@Override
	public void onDestroy()
	{
		LogEx.v("enter");
		super.onDestroy();

		mShareService = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		LogEx.v("keyCode: " + keyCode);

		boolean bRet = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here and shows the disconnect dialog instead of finishing the
			// activity.
			BaseActivity.showDisconnectDialog(this);

			bRet = true;
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	@Override
	public void onTaskNumChange()
	{
		// A new adapter is built from getRecvTasks because the number of tasks changed.
		mListReceive.setAdapter(new TransmissionActivity.TransAdapter(this, 
				mShareService.getRecvTasks(), TransmissionActivity.TransAdapter.MODE_RECEIVE));
	}

	@Override
	public void onTaskStateChange()
	{
		((BaseAdapter) mListReceive.getAdapter()).notifyDataSetChanged();
	}
}
