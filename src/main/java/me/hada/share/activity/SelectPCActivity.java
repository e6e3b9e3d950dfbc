/*
 * Lists the PC sessions found by the SessionManager singleton and connects to the one the user
 * checks. onCreate starts the manager and onDestroy closes it. Between onResume and onPause this
 * activity is the manager's listener. Each sessionsUpdate callback, and each resume, reloads the
 * array into PCListAdapter. setList switches between the empty layout and the list with its
 * Connect button, and keeps the single-choice state in range. Connect passes the checked session
 * to selectSession and opens ConnectPCActivity.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.hada.share.R;
import me.hada.share.pc.ISession;
import me.hada.share.pc.ISessionManager;
import me.hada.share.pc.SessionManager;
import me.hada.util.LogEx;

public class SelectPCActivity extends Activity implements ISessionManager.Listener
{
	private View		mLayoutNoPC;
	private Button		mButtonConnect;
	private ListView	mListPC;
	private PCListAdapter mListPCAdapter;

	public static void launch(Context context)
	{
		Intent i = new Intent(context, SelectPCActivity.class);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_pc_activity);

		SessionManager.getInstance().start(this);

		initResBind();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		SessionManager.getInstance().register(this);
		
		refreshList();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Clears the listener so that no updates are delivered while the activity is in the
		// background.
		SessionManager.getInstance().register(null);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		SessionManager.getInstance().close();
	}

	private void initResBind()
	{
		((TextView) findViewById(R.id.text_title)).setText("选择需要连接的电脑");

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		View btn_refresh = findViewById(R.id.btn_refresh);
		
		btn_refresh.setVisibility(View.VISIBLE);
		
		btn_refresh.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Only asks the manager to search again; the list changes later, when
				// sessionsUpdate is called.
				SessionManager.getInstance().refresh();
			}
		});

		mLayoutNoPC = findViewById(R.id.layout_no_pc);

		mListPC = (ListView) findViewById(R.id.list_select_pc);
		mListPC.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mListPCAdapter = new PCListAdapter();

		mListPC.setAdapter(mListPCAdapter);

		
		mButtonConnect = (Button) findViewById(R.id.btn_connect_pc);
		mButtonConnect.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				int pos = mListPC.getCheckedItemPosition();
				// Nothing happens when no row is checked.
				if (pos != ListView.INVALID_POSITION)
				{
					ISession session = (ISession) mListPCAdapter.getItem(pos);
					if (session != null)
					{
						LogEx.v("pos: " + pos+", session: "+session);
						
						SessionManager.getInstance().selectSession(session);
						
						ConnectPCActivity.launch(SelectPCActivity.this);
					}
				}
			}
		});
	}

	private void refreshList()
	{
		ISession[] sessions = SessionManager.getInstance().getSessions();
					
		mListPCAdapter.setList(sessions);
	}
	
	public void sessionsUpdate()
	{
		refreshList();
	}

	class PCListAdapter extends BaseAdapter
	{
		private ISession[] mPCSession = null;

		/**
		 * Holds the array as given. getCount treats null the same as an empty list.
		 */
		public void setList(ISession[] sessions)
		{			
			mPCSession = sessions;
			
			notifyDataSetChanged();
			
			int count = getCount();
			// With no sessions, the list and the Connect button are hidden and any checked
			// position is dropped, so a later list does not start with a stale choice.
			if (count == 0)
			{
				mLayoutNoPC.setVisibility(View.VISIBLE);
				mListPC.clearChoices();
				mListPC.setVisibility(View.GONE);
				mButtonConnect.setVisibility(View.GONE);
			}
			else
			{
				mLayoutNoPC.setVisibility(View.GONE);
				mListPC.setVisibility(View.VISIBLE);
				mButtonConnect.setVisibility(View.VISIBLE);
				// and after the list shrinks past the checked row
				if (mListPC.getCheckedItemPosition() >= count)
					mListPC.clearChoices();
			}
			
			// A single session is checked automatically so the user can press Connect at once. For
			// example, if one PC is found, row 0 is checked.
			if (count == 1)
				mListPC.setItemChecked(0, true);
		}

		public int getCount()
		{
			return mPCSession == null ? 0 : mPCSession.length;
		}

		public Object getItem(int position)
		{
			// The position is not range-checked; callers pass positions below getCount.
			return mPCSession == null ? null : mPCSession[position];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			View view = convertView;
			if (view == null)
			{
				view = View.inflate(SelectPCActivity.this, R.layout.pc_list_item, null);

				holder = new ViewHolder();
				holder.mPCName = (TextView) view.findViewById(R.id.text_pc_name);
				holder.mSelect = (ImageView) view.findViewById(R.id.image_check);

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// Row views are reused through ViewHolder, so the name and the check image must both
			// be set on every call.
			ISession session = mPCSession[position];
			
			holder.mPCName.setText(session.name());

			// The check image follows the ListView's choice state and is refreshed whenever rows
			// are redrawn, for example after notifyDataSetChanged.
			if (mListPC.isItemChecked(position))
				holder.mSelect.setBackgroundResource(R.drawable.btn_check_buttonless_on);
			else
				holder.mSelect.setBackgroundResource(R.drawable.btn_check_buttonless_off);

			return view;
		}

		class ViewHolder
		{
			TextView	mPCName;
			ImageView	mSelect;
		}
	}
}
