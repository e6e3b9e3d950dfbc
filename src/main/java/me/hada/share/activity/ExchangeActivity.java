/*
 * Tabbed picker that collects the files to send while a connection is up. Each tab activity is
 * started with the selection ShareList as an extra and adds or removes entries in it, and each
 * change updates the count on the share button. Pressing share turns every entry into a send task
 * on the ShareService and closes the screen. The screen also closes whenever the service reports
 * any state other than STATE_CONNECTED, both when it starts and on each later callback.
 */
package me.hada.share.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import me.hada.share.R;
import me.hada.share.service.IShareService;
import me.hada.share.service.IShareTask;
import me.hada.share.service.ShareService;
import me.hada.util.LogEx;
import me.hada.util.image.IImage;

public class ExchangeActivity extends TabActivity implements IShareService.IConnectStateListener {
	private static final String TAG_TAB_IMAGE = "tab_image";
    private static final String TAG_TAB_VIDEO = "tab_video";
    private static final String TAG_TAB_MUSIC = "tab_music";
    private static final String TAG_TAB_DOC   = "tab_doc";
    private static final String TAG_TAB_APP   = "tab_app";
    
    public static final String EXTRA_SHARE_LIST = "share_list";
    
    
    /**
     * A LinkedHashMap keeps entries in the order they were picked, so send tasks are created in
     * that order.
     */
    private ShareList mShareList = new ShareList();
    private IShareService mShareService;
    private Button mBtnShare;
    
	public static void launch(Context context) {
		Intent intent = new Intent(context, ExchangeActivity.class);
        context.startActivity(intent);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    LogEx.v("enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_activity);
		
		initRes();
		
	    AddTab(R.drawable.tab_selector_image, TAG_TAB_IMAGE, ImageActivity.class);
	    AddTab(R.drawable.tab_selector_video, TAG_TAB_VIDEO, VideoActivity.class);
	    AddTab(R.drawable.tab_selector_music, TAG_TAB_MUSIC, MusicActivity.class);
	    AddTab(R.drawable.tab_selector_doc, TAG_TAB_DOC, DocActivity.class);
	    AddTab(R.drawable.tab_selector_app, TAG_TAB_APP, AppActivity.class);
        
        mShareService = ShareService.getInstance();
	}
	
	private void initRes() {
		mBtnShare = (Button)findViewById(R.id.btn_share);
		mBtnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty selection only shows a hint; otherwise the send tasks are queued and
				// the picker closes.
				if (mShareList.mList.isEmpty()) {
					Toast toast = Toast.makeText(ExchangeActivity.this, "你还没有勾选想要分享的资源", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					createSendTask();
					finish();
				}
			}
		});
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Toast toast = Toast.makeText(this, "点击选择你要分享的资源", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	
	private void createSendTask() {
	    Iterator<Map.Entry<Object, ShareList.FileInfo>> iter = mShareList.mList.entrySet().iterator(); 
        while (iter.hasNext()) { 
            Map.Entry<Object, ShareList.FileInfo> entry = iter.next(); 
            ShareList.FileInfo info = entry.getValue();
            switch (info.m_type) {
                // entries keyed by an image object
                case IShareTask.TYPE_PIC:
                case IShareTask.TYPE_VIDEO: {
                    // The key must be an IImage for these types, or this cast fails.
                    IImage image = (IImage)entry.getKey();
                    mShareService.createSendTask(image.getDataPath(), info.m_type, null, image.miniThumbBitmap());
                } break;
                // entries keyed by a file path
                case IShareTask.TYPE_MUSIC:
                case IShareTask.TYPE_APK:
                case IShareTask.TYPE_OTHER_FILE: {
                    String path = (String)entry.getKey();
                    // Path entries send their display name and no thumbnail. Other types are
                    // skipped.
                    mShareService.createSendTask(path, info.m_type, info.m_show_name, null);
                } break;
            }
        }
	}
	
	@Override
	public void onDestroy() {
	    LogEx.v("enter");
		super.onDestroy();
		mShareService = null;
	}
	
	/**
	 * Each tab gets an icon-only indicator and an Intent that carries the shared selection under
	 * EXTRA_SHARE_LIST.
	 */
	protected void AddTab(int tab_icon_id, String tag, Class<?> tab_activity) {
	    TabHost tab_host = getTabHost();
	    View tab_page = View.inflate(this, R.layout.tab_page, null);
	    ((ImageView)tab_page.findViewById(R.id.tab_icon)).setImageResource(tab_icon_id);
	    
	    Intent intent = new Intent(this, tab_activity);
	    intent.putExtra(EXTRA_SHARE_LIST, mShareList);
	    TabHost.TabSpec spec = tab_host.newTabSpec(tag).setIndicator(tab_page).setContent(intent);
	    
	    tab_host.addTab(spec);
	}
	
	@Override
	protected void onStart() {
	    LogEx.v("enter");
		super.onStart();
		// The check against the current state runs right away, so a picker opened without a
		// connection closes as soon as it starts.
		mShareService.registerListener(this);
	    onConnectStateChange(mShareService.getConnectState());
	}
	
    @Override
    public void onConnectStateChange(int state) {
        LogEx.v("state: " + state);
        // leave as soon as the connection is no longer established
        if (IShareService.STATE_CONNECTED != state) {
            finish();
        }
    }
	
    /**
     * Selection set keyed by an IImage for TYPE_PIC and TYPE_VIDEO, or by a path String for the
     * other types.
     */
    interface IShareList {
        void add(Object file, int type, String show_name);
        void remove(Object file);
        boolean contains(Object file);
    }
    
    class ShareList implements IShareList, Serializable {
        private static final long serialVersionUID = 1L;
        private LinkedHashMap<Object, FileInfo> mList = new LinkedHashMap<Object, FileInfo>();

        @Override
        public void add(Object file, int type, String show_name) {
            // Adding a key that is already present replaces its FileInfo and keeps its original
            // position in the order.
            mList.put(file, new FileInfo(type, show_name));
            update();
        }

        @Override
        public void remove(Object file) {
            mList.remove(file);
            // The label is refreshed even if the key was not present.
            update();
        }

        @Override
        public boolean contains(Object file) {
            return mList.containsKey(file);
        }
        
        private void update() {
            // The share button shows the entry count, for example 3 entries give "分享(3)".
            mBtnShare.setText("分享(" + mList.size() + ")");
        }
        
        private class FileInfo {
            /**
             * The type is fixed at creation; the display name is sent only for entries keyed by a
             * path.
             */
            public FileInfo(int type, String show_name) {
                this.m_type = type;
                this.m_show_name = show_name;
            }
            public String m_show_name;
            public final int m_type;
        }
    }
}
