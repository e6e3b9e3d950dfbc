/*
 * Hosts two tabs, share and receive, each backed by its own activity, plus a button that opens the
 * exchange screen. On start it registers with the shared transfer service as a connection listener
 * and checks the current state at once, so it closes if the connection is already gone. An intent
 * carrying the notify extra switches to the receive tab, both on start and when the running
 * instance gets a new intent. The nested adapter draws transfer tasks for both tab activities,
 * with a mode flag that enables opening received files and deleting them along with the task.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import me.hada.share.R;
import me.hada.share.service.IShareService;
import me.hada.share.service.IShareTask;
import me.hada.share.service.ShareService;
import me.hada.share.view.TransThumbnail;
import me.hada.util.LogEx;
import me.hada.util.file.FileList;

/**
 * Tab host with share and receive tabs. It finishes itself whenever the connection state is
 * anything but STATE_CONNECTED.
 */
public class TransmissionActivity extends TabActivity 
	implements IShareService.IConnectStateListener {
	
	/**
	 * Tab tags; the receive tab is added second, so it is index 1 for setCurrentTab.
	 */
	private static final String TAG_TAB_SHARE = "tab_share";
	private static final String TAG_TAB_RECEIVE = "tab_receive";
	
	private IShareService mShareService;

	public static void launch(Context context) {
		Intent i = new Intent(context, TransmissionActivity.class);
		context.startActivity(i);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transmission_activity);
		
		// Order matters: the index 1 used for notify intents refers to the second tab added.
		AddTab(R.drawable.tab_selector_share, TAG_TAB_SHARE, ShareActivity.class);
		AddTab(R.drawable.tab_selector_receive, TAG_TAB_RECEIVE, ReceiveActivity.class);
		
		initResBind();
		mShareService = ShareService.getInstance();
		
		FileList.getInstance(0);
	}
	
	
	private void initResBind() 
	{
		findViewById(R.id.btn_add_files).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				ExchangeActivity.launch(TransmissionActivity.this);
			}
		});
	}

	/**
	 * Builds a tab whose indicator is an inflated tab_page view showing the given icon and whose
	 * content is the given activity started by intent; each call appends one tab.
	 */
	@SuppressWarnings("deprecation")
	protected void AddTab(int tab_icon_id, String tag, Class<?> tab_activity) {
		TabHost tab_host = this.getTabHost();

		View tab_page = View.inflate(this, R.layout.tab_page, null);
		ImageView tab_item_icon = (ImageView) tab_page
				.findViewById(R.id.tab_icon);
		tab_item_icon.setImageResource(tab_icon_id);

		Intent intent = new Intent(this, tab_activity);

		TabHost.TabSpec spec = tab_host.newTabSpec(tag).setIndicator(tab_page)
				.setContent(intent);

		tab_host.addTab(spec);
	}
	
	@Override
	protected void onStart() {
		LogEx.v("enter");
		super.onStart();
		
		Intent intent = getIntent();
		LogEx.v("from notify: " + intent.getBooleanExtra("notify", false));
		// Defaults to false, so a plain launch keeps the current tab.
		if (intent.getBooleanExtra("notify", false)) {
			getTabHost().setCurrentTab(1);
		}
		
		// Registering and then feeding in the current state right away covers a disconnect that
		// happened while this screen was stopped.
		mShareService.registerListener(this);
		onConnectStateChange(mShareService.getConnectState());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// onNewIntent does not replace getIntent, so the extra is checked here too for an instance
		// already running.
		LogEx.v("from notify: " + intent.getBooleanExtra("notify", false));
		if (intent.getBooleanExtra("notify", false)) {
			getTabHost().setCurrentTab(1);
		}
	}


	@Override
	public void onConnectStateChange(int state) {
		LogEx.v("state: " + state);
		// leave unless the connection is established
		if (IShareService.STATE_CONNECTED != state) {
			finish();
		}
	}
	
	/**
	 * Row adapter shared by the share and receive tabs; it wraps a task array that it never
	 * replaces, so callers build a new adapter when the task set changes.
	 */
	static class TransAdapter extends BaseAdapter {
		
		public static final int MODE_SHARE = 1;
		public static final int MODE_RECEIVE = 2;
		
		/**
		 * Must match the number of values getItemViewType returns so recycled views come back only
		 * to rows of the same layout.
		 */
		private static final int TYPE_COUNT = 2;
		
		private static final int TYPE_LEFT_THUMBNAIL = 0;
		private static final int TYPE_RIGHT_THUMBNAIL = 1;

		Activity mActivity;
		private IShareTask[] mShareTasks;
		private int mMode;
		
		public TransAdapter(Activity activity, IShareTask[] tasks, int mode) 
		{
			mActivity = activity;
			mShareTasks = tasks;

			mMode = mode;
		}

		@Override
		public int getCount() 
		{
			// A null array counts as empty, which lets callers show their empty-state tips.
			return mShareTasks == null ? 0 : mShareTasks.length;
		}

		@Override
		public Object getItem(int position) 
		{
			return mShareTasks == null ? null : mShareTasks[position];
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Even positions use the left-thumbnail layout and odd ones the right; for example row
			// 3 gets the right layout, giving an alternating list.
			return position % 2 == 0 ? TYPE_LEFT_THUMBNAIL : TYPE_RIGHT_THUMBNAIL;
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		final boolean isReceiveMode() {
			return mMode == MODE_RECEIVE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{			
	
			View view = convertView;
			ViewHolder holder;
			// A fresh row inflates the layout for its type and caches its child views in a holder
			// on the tag; a recycled row reuses that holder, which matches because recycling
			// respects the view type.
			if (view == null) {
				
				int layout = getItemViewType(position) == TYPE_LEFT_THUMBNAIL ? 
						R.layout.transmission_list_item_left : R.layout.transmission_list_item_right;
				view = View.inflate(mActivity, layout, null);
				
				holder = new ViewHolder();
				holder.mThumbnail = (TransThumbnail) view.findViewById(R.id.image_thumbnail);
				holder.mFileName = (TextView) view.findViewById(R.id.text_file_name);
				holder.mTransProgress = (ProgressBar) view.findViewById(R.id.progress_trans);
				// Progress is kept as a percentage from 0 to 100.
				holder.mTransProgress.setMax(100);
				holder.mFileSize = (TextView) view.findViewById(R.id.text_file_size);
				holder.mTransSpeed = (TextView) view.findViewById(R.id.text_trans_speed);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final IShareTask task = mShareTasks[position];
			IShareTask.TaskState state = task.getState();
			holder.mThumbnail.setThumbnail(task.getThumbnail(), task.getType());
			holder.mThumbnail.updataState(state.m_status);
			// Listeners are set on every bind because a recycled row may now show a different
			// task; the final task is captured for them.
			holder.mThumbnail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// In share mode tapping does nothing; only received files open.
					if (isReceiveMode()) {
						openFile(task);
					}
				}
			});

			holder.mThumbnail.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle(task.getName());
					
					menu.add("删除任务").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							ShareService.getInstance().deleteTask(task, false);
							return true;
						}
					});
					
					// Deleting the files as well is offered only for received tasks; the second
					// deleteTask argument is true only here.
					if (isReceiveMode()) {
						menu.add("删除任务及文件").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								ShareService.getInstance().deleteTask(task, true);
								return true;
							}
						});
					}
					
					menu.add("打开").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							openFile(task);
							return true;
						}
					});

					menu.add("详情").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							BaseActivity.details(mActivity, task);
							return true;
						}
					});
				}
			});
			
			holder.mFileName.setText(task.getName());
			
			holder.mFileSize.setText(Formatter.formatFileSize(mActivity, state.m_file_size));
			if (task.getState().m_status == IShareTask.TaskState.STATUS_SUCC) {
				holder.mTransSpeed.setText("已完成");
			} else {
				holder.mTransSpeed.setText(state.m_speed + "KB/S");
			}
			// Computed in double so a partial transfer doesn't truncate to zero before scaling;
			// for example 512 of 2048 bytes gives 25.
			holder.mTransProgress.setProgress((int)(state.m_trans_size * 100.0 / state.m_file_size));
			
			return view;
		}
		
		
		/**
		 * Opens only finished tasks, meaning STATUS_SUCC, and picks the MIME type from the task
		 * type. For an unknown type, VIEW is sent with no data. If no app can handle the intent,
		 * the error is only logged.
		 */
		final void openFile(IShareTask task) {
			if (task != null && task.getState().m_status == IShareTask.TaskState.STATUS_SUCC) {
				int type = task.getType();
				
				String path = task.getPath();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				switch (type) {
				case IShareTask.TYPE_PIC:
					intent.setDataAndType(Uri.fromFile(new File(path)), "image/*"); 
	                break;
	                
				case IShareTask.TYPE_VIDEO:
					intent.setDataAndType(Uri.fromFile(new File(path)), "video/*"); 
					break;
				
				case IShareTask.TYPE_MUSIC:
					intent.putExtra("oneshot", 0); 
	                intent.putExtra("configchange", 0); 
	                intent.setDataAndType(Uri.fromFile(new File(path)), "audio/*");
	                break;
	                
				case IShareTask.TYPE_APK:
					intent.setDataAndType(Uri.fromFile(new File(path)),  
	                        "application/vnd.android.package-archive"); 
					break;
					
				case IShareTask.TYPE_OTHER_FILE:
					intent.setDataAndType(Uri.fromFile(new File(path)),  
							"text/plain"); 
					break;
				}
				 
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Holds a row's child views so rebinding skips findViewById.
		 */
		class ViewHolder {
			TransThumbnail mThumbnail;
			TextView mFileName;
			ProgressBar mTransProgress;
			TextView mFileSize;
			TextView mTransSpeed;
		}
	}
}
