/*
 * Splash screen that initialises the shared transfer service, then after 1.5 seconds routes onward
 * and finishes. The delayed handler calls init again and acts on its result: on failure an error
 * toast is shown, otherwise the network state picks between the phone-connect screen and the
 * network settings screen.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import me.hada.netlib.Util;
import me.hada.share.R;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;
import me.hada.util.LogEx;

public class WelcomeActivity extends Activity {
    
    private static final int WELCOME_OVER = 100;
    
    private Handler m_handler;
       
    public static void launch(Context context) {
        Intent i = new Intent(context, WelcomeActivity.class);
        context.startActivity(i);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogEx.v("enter");
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.welcome_activity);
        ShareService.getInstance().init(this);
        m_handler = new Handler() {
        	
            @Override
            public void handleMessage(Message msg) {
            	// onDestroy nulls m_handler, so a message still queued after the screen is gone
            	// does nothing.
            	if (m_handler != null && msg.what == WELCOME_OVER) {

					if (IShareService.ResultCode.SUCC != ShareService.getInstance().init(WelcomeActivity.this)) {
						Toast.makeText(WelcomeActivity.this,
								"您的手机没有插入存储卡或存储卡不可访问。",
								Toast.LENGTH_LONG).show();
					} else {
                        if(Util.isNetWorkConnected(WelcomeActivity.this)) {
                            ConnectPhoneActivity.launch(WelcomeActivity.this);
                        } else {
                            NetSettingActivity.launch(WelcomeActivity.this);
                        }
					}
    				// Finishes on every outcome, the failure case included, so back cannot return
    				// here.
    				finish();
            	}
            }
        };
        
        m_handler.sendEmptyMessageDelayed(WELCOME_OVER, 1500);
    }
    
    @Override
    protected void onDestroy() {
        LogEx.v("enter");
    	super.onDestroy();
    	
    	m_handler = null;
    }
}
