/*
 * Tab content listing outgoing transfer tasks from the shared transfer service, drawn with
 * TransmissionActivity's adapter in share mode. It listens to the service only while resumed,
 * rebuilding the list from a fresh task array on resume. Count changes rebuild the adapter, while
 * state changes only redraw rows; a tips panel appears whenever the list is empty.
 */
package me.hada.share.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import me.hada.share.R;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;
import me.hada.util.LogEx;
import me.hada.util.Util;

public class ShareActivity extends BaseActivity implements IShareService.ITaskListener {

	private ListView		mListShare;

	private View mLayoutTips;
	
	private IShareService	mShareService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_list);

		mListShare = (ListView) findViewById(R.id.list_share);
		
		mLayoutTips = findViewById(R.id.layout_tips);
		findViewById(R.id.btn_tips).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExchangeActivity.launch(ShareActivity.this);
			}
		});
		
		setMenuPosition(Gravity.BOTTOM, 0, Util.dpToPx(46, this));
		
		mShareService = ShareService.getInstance();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mShareService != null) {
			// The cast picks the listener overload for null; clearing it stops callbacks reaching
			// a paused screen.
			mShareService.registerListener((IShareService.ITaskListener) null);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mShareService != null) {
			mShareService.registerListener(this);
			
			mListShare.setAdapter(new TransmissionActivity.TransAdapter(this, mShareService.getSendTasks(),
				TransmissionActivity.TransAdapter.MODE_SHARE));
			// Visible only for zero tasks, so the tips replace an empty list.
			mLayoutTips.setVisibility(mListShare.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		LogEx.v("enter");
		super.onDestroy();
		
		mShareService = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogEx.v("keyCode: " + keyCode);
		boolean retval = true;
		// Back never leaves directly: it opens the disconnect dialog and returns true to consume
		// the key; other keys go to the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDisconnectDialog(this);
			break;

		default:
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	@Override
	public void onTaskNumChange() {
		// The adapter holds a fixed array, so a changed count needs a new array and a new adapter
		// rather than a notify.
		mListShare.setAdapter(new TransmissionActivity.TransAdapter(this, mShareService.getSendTasks(),
				TransmissionActivity.TransAdapter.MODE_SHARE));
		mLayoutTips.setVisibility(mListShare.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onTaskStateChange() {
		((BaseAdapter) mListShare.getAdapter()).notifyDataSetChanged();
	}
}
