/*
 * Settings screen that shows and edits values held by the shared config manager taken from the
 * application in onCreate. initResBind wires every control and paints its first state from that
 * config; each toggle click then writes the inverted value back and repaints. The image-size
 * filter is edited in a separate activity started for a result, and onActivityResult re-reads the
 * threshold to refresh its label.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import me.hada.share.ConfigManager;
import me.hada.share.R;
import me.hada.share.ShareApplication;

public class SettingActivity extends Activity {
    
    /**
     * Request code that ties the filter screen's result back to onActivityResult; any other code
     * is ignored there.
     */
    private final static int REQUEST_CODE_IMAGE_FILTER_SETTING = 1;
      
    private TextView mTextImageFilter;
    
    private View mRingAlert;
    private View mVibrateAlert;
    
    private ConfigManager mConfigManager;
    
    public static void launch(Context context) {
        Intent i = new Intent(context, SettingActivity.class);
        context.startActivity(i);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.setting_activity);
        
        // Must be set before initResBind, whose bindings read and write this config at once.
        mConfigManager = ShareApplication.instance().getConfigManager();
        
        initResBind();   
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
    	// Paired with onResume so the analytics agent sees each visible session.
    	MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	MobclickAgent.onResume(this);
    }
       
    private void initResBind() 
    {
    	((TextView)findViewById(R.id.text_title)).setText("设置");
    	
    	findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    	
    	findViewById(R.id.image_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ImageFilterSettingActivity.launchForResult(SettingActivity.this,REQUEST_CODE_IMAGE_FILTER_SETTING);
            }
        });
        mTextImageFilter = (TextView)findViewById(R.id.text_image_filter);
        updateImageFilter();
        
        mRingAlert = findViewById(R.id.image_exchange_failed_ring_alert);
        mRingAlert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the stored value rather than the view, so the config stays the single
				// source of the check state; true becomes false and false becomes true, then both
				// storage and row are updated.
				boolean isChecked = !mConfigManager.isSoundAlert();
				mConfigManager.setSoundAlert(isChecked);
				setCheckState(mRingAlert,isChecked);
			}
		});
        // First paint from the stored value; without it the row would show layout defaults until
        // first clicked.
        setCheckState(mRingAlert,mConfigManager.isSoundAlert());
        
        mVibrateAlert = findViewById(R.id.image_exchange_failed_vibrate_alert);
        mVibrateAlert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isChecked = !mConfigManager.isVibrateAlert();
				mConfigManager.setVibrateAlert(isChecked);
				setCheckState(mVibrateAlert,isChecked);
			}
		});
        setCheckState(mVibrateAlert,mConfigManager.isVibrateAlert());
        
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseActivity.exit(SettingActivity.this);
			}
		});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Refreshes regardless of resultCode, so a cancelled filter screen just redraws the
    	// unchanged threshold.
    	switch (requestCode) {
		case REQUEST_CODE_IMAGE_FILTER_SETTING:
			updateImageFilter();
			break;

		default:
			break;
		}
    }
    
    /**
     * Maps the stored threshold, counted in KB, to the label text; for example 1000 is shown as
     * 1MB rather than 1000KB, while 0, 50, 100 and 500 keep a KB suffix.
     */
    private void updateImageFilter()
    {
    	String filter = null;
    	switch (mConfigManager.getImageThreshold()) {
		case 0:
			filter = "0KB";
			break;
			
		case 50:
			filter = "50KB";
			break;
			
		case 100:
			filter = "100KB";
			break;
			
		case 500:
			filter = "500KB";
			break;
			
		case 1000:
			filter = "1MB";
			break;

		default:
			break;
		}
    	
    	mTextImageFilter.setText("显示大于" + filter + "的照片");
    }
    
    /**
     * Draws a row as checked or unchecked by swapping both the hook icon inside it and the row's
     * own background selector; the row must contain a child with id image_check.
     */
    private void setCheckState(View view,boolean bChecked)
    {
    	ImageView check = (ImageView) view.findViewById(R.id.image_check);    	
    	if (bChecked) {
    		check.setBackgroundResource(R.drawable.hook_checked);
    		view.setBackgroundResource(R.drawable.btn_30_selector);
    	}else {
    		check.setBackgroundResource(R.drawable.hook_unchecked);
    		view.setBackgroundResource(R.drawable.btn_10_selector);
    	}
    }
}
