/*
 * Shake-to-connect home screen that drives the shared ShareService singleton and shows what the
 * service reports. Accelerometer samples go through onSensorChanged and shake, which calls
 * connect; the service answers through onConnectStateChange, and setState changes the images,
 * prompt text, loading animation, bottom panel and menu offset. Both the sensor listener and the
 * service listener are attached in onResume and detached in onPause, so neither drives the screen
 * while it is in the background. onCreate also starts an update checker, whose download progress
 * is shown in a status-bar notification held in the fields at the end of the class.
 */
package me.hada.share.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import me.hada.share.ConfigManager;
import me.hada.share.R;
import me.hada.share.ShareApplication;
import me.hada.share.pc.SessionManager;
import me.hada.share.service.IShareService;
import me.hada.share.service.ShareService;
import me.hada.ui.CustomMenu;
import me.hada.update.UpdateService;
import me.hada.util.LogEx;
import me.hada.util.Util;

/**
 * Home screen that starts a connection when the phone is shaken. It mirrors the share service's
 * connection state (IShareService.STATE_*) through setState.
 */
public class ConnectPhoneActivity extends BaseActivity implements SensorListener, IShareService.IConnectStateListener {
    /**
     * Compared in onSensorChanged with the scaled movement speed, not with a raw acceleration
     * value.
     */
    private static final int SHAKE_THRESHOLD = 2000;
    
    private SensorManager mSensorManager;   
    /**
     * Time of the last accepted sample, which is at least 100 ms after the one before. The stored
     * axis values below start at zero, so the first accepted sample is measured against an
     * all-zero reading.
     */
    private long mLastUpdate;
    float mLastX, mLastY, mLastZ;
    
    private IShareService mShareService;
    private ImageView mImageConnectState;
    private TextView mTextConnectPrompt;
    private ImageView mImageLoading;
    private AnimationDrawable mAnimationLoading;
    private View mLayoutPC;
    private View mLayoutFunction;
    private Button mBtnFunction;
    
    /**
     * Starts at 0, and setState ignores any value equal to the current one.
     */
    private int mState;
    /**
     * Updated on every over-threshold reading, even one that did not connect, so steady shaking
     * keeps pushing the 2-second window forward.
     */
    private long mLastShake;
    
    private static final int MENU_ID_SETTING_WIFI = 100; 
    
    public static void launch(Context context) {
        Intent intent = new Intent(context, ConnectPhoneActivity.class);
        context.startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogEx.v("enter");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_phone_activity);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initResBind();
        initUmeng();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        setMenuPosition(Gravity.BOTTOM, 0, Util.dpToPx(0, this));
        
        mShareService = ShareService.getInstance();
        // Used only by the download listener below to post, update and cancel the progress
        // notification.
        nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // When a newer version is found, the update service asks the user through its own dialog;
        // the listener below reports the download progress.
        updateService = new UpdateService(this, new UpdateService.NewVersionListener() {
            public void onGotNewVersionInfo() {
                updateService.showAskUpdateDlg();
            }
            
        }, this.getString(R.string.app_code), this.getString(R.string.app_name), new me.hada.netlib.Util.DownloadFileListener(){

    		@Override
    		public void donwloadProgress(long fileSize, long downloadSize) {
    			// A finished download cancels the notification and clears the field, so the next
    			// download creates a new one.
    			if(fileSize <= downloadSize){
    				if(notification != null){
    					notification = null;
    					nm.cancel(kNotifyUploadDownload);
    				}
    			}else if(notification == null){
    				// The first incomplete progress call only creates and posts the notification
    				// and resets progress; the bar starts moving on later calls.
    				notification = new Notification(R.drawable.icon, "下载更新包", System.currentTimeMillis());
    				notification.contentView = new RemoteViews(getPackageName(), R.layout.download_notify_layout);
    				
    				// The content intent wraps an Intent that has no target and no action.
    				Intent intent = new Intent();
    				PendingIntent ip = PendingIntent.getActivity(ConnectPhoneActivity.this, 0, intent, 0);
    				notification.contentIntent = ip;
    				progress = 0;
    				
    				nm.notify(kNotifyUploadDownload, notification);
    			}else{
    				// Whole percent, for example 500 of 2000 bytes gives 25. The multiply is done
    				// in long, and the notification is posted again only when the percent changes,
    				// so there are at most about 100 updates.
    				int tmpProgress = (int)((downloadSize * 100)/fileSize);
    				if(tmpProgress != progress){
	    				progress = tmpProgress;
						notification.contentView.setProgressBar(R.id.downloadProgress, 100, progress, false);
						nm.notify(kNotifyUploadDownload, notification);
    				}
    			}
    		}
        });
    }
    
    private void initUmeng(){
    	// Enables error reporting, checks for updates on any network rather than only Wi-Fi, shows
    	// new feedback replies as an alert dialog, and fetches the online config.
    	MobclickAgent.onError(this);
    	MobclickAgent.update(this);
    	MobclickAgent.setUpdateOnlyWifi(false);
    	UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
    	MobclickAgent.updateOnlineConfig(this);
    }

    @Override
    protected void addCustomMenuItem(CustomMenu menu) {
        // MENU_ID_SETTING is not handled in onCustomMenuItemSelected here, so it falls through to
        // the base class.
        menu.add(MENU_ID_SETTING, "设置", 0);
        // Opens the system wireless settings through onSettingWifiClicked.
        menu.add(MENU_ID_SETTING_WIFI, "Wi-Fi连接", 0);
    }

    @Override
    protected boolean onCustomMenuItemSelected(int item_id) {
        switch (item_id) {
            case MENU_ID_SETTING_WIFI: {
                onSettingWifiClicked();
                return true;
            }
        }

        return super.onCustomMenuItemSelected(item_id);
    }

    private void onSettingWifiClicked() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // mSensorManager can be null if the sensor service was not available, so both pause and
        // resume check it first.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }
        // Detaches this screen so that service state changes stop reaching setState while it is
        // paused.
        mShareService.registerListener((IShareService.IConnectStateListener) null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The location is requested again each time the screen comes to the front.
        ShareService.getInstance().requestLocation(this);
        if (mSensorManager != null) {
            // registerListener returns false when there is no accelerometer; in that case the
            // registration is undone and shaking does nothing.
            boolean accelerometer_supported = mSensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
            if (!accelerometer_supported) {
                mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
            }
        }
        mShareService.registerListener(this);
        // Resyncs with the service, because any changes made while paused were not delivered.
        setState(mShareService.getConnectState());
    }

    @Override
    protected void onDestroy() {
        LogEx.v("enter");
        super.onDestroy();
        // Closing the home screen tears down the connection, Bluetooth and the PC session.
        mShareService.disconnect(true);
        mShareService.tryCloseBluetooth();
        mShareService = null;
        SessionManager.getInstance().close();
    }

    private void initResBind() {
        mImageConnectState = (ImageView)findViewById(R.id.image_connect_state);
        mTextConnectPrompt = (TextView)findViewById(R.id.text_connect_prompt);
        mImageLoading = (ImageView)findViewById(R.id.image_loading);
        // The loading view's background must be an AnimationDrawable, or this cast fails. It is
        // set to loop until setState stops it.
        mAnimationLoading = (AnimationDrawable)mImageLoading.getBackground();
        mAnimationLoading.setOneShot(false);
        
        findViewById(R.id.btn_pc).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Without Wi-Fi, the PC button leads to the Wi-Fi setup screen; otherwise it leads
                // to the PC picker.
                if (!me.hada.netlib.Util.isWifiConnected(ConnectPhoneActivity.this)) {
                    WifiSettingActivity.launch(ConnectPhoneActivity.this);
                } else {
                    SelectPCActivity.launch(ConnectPhoneActivity.this);
                }
            }
        });  
        
        mLayoutPC = findViewById(R.id.layout_pc);
        mLayoutFunction = findViewById(R.id.layout_function);
        mBtnFunction = (Button)findViewById(R.id.btn_function);
        mBtnFunction.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onFunctionClick();
            }
        });
    }
    
    private void onFunctionClick() {
        // The function button acts as Cancel while connecting and as OK after a failure or a
        // broken link. In each case the screen goes back to STATE_NOT_CONNECT, and that state
        // makes setState call disconnect(false).
        LogEx.v("mState: " + mState);
        // back to the idle state
        setState(IShareService.STATE_NOT_CONNECT);
    }
    
    private void setState(int state) {
        LogEx.v("mState: " + mState + ", state: " + state);
        if (mState != state) {
            // The loading indicator is reset before every change of state, so only the CONNECTING
            // state shows it.
            mImageLoading.setVisibility(View.GONE);
            mAnimationLoading.stop();
            
            mState = state;
            switch (state) {
                case IShareService.STATE_NOT_CONNECT: {
                    // The service is disconnected whenever this state is entered, including when
                    // it comes from the service itself.
                    mShareService.disconnect(false);
                    mImageConnectState.setImageDrawable(getResources().getDrawable(R.drawable.image_not_connect));
                    mTextConnectPrompt.setText("与好友一起摇一摇，文件轻松互传");
                    
                    mLayoutPC.setVisibility(View.VISIBLE);
                    mLayoutFunction.setVisibility(View.GONE);
                    
                    // With the function bar hidden, the menu sits at the bottom edge; CONNECTING
                    // lifts it by 46 dp, and the failed and broken states keep whatever offset was
                    // set before.
                    setMenuPosition(Gravity.BOTTOM, 0, Util.dpToPx(0, this));
                } break;
                case IShareService.STATE_CONNECTING: {
                    mImageConnectState.setImageDrawable(getResources().getDrawable(R.drawable.image_connecting));
                    mTextConnectPrompt.setText("正在与你的好友建立连接，请稍候......");
                    mImageLoading.setVisibility(View.VISIBLE);
                    mAnimationLoading.start();
                    
                    mLayoutPC.setVisibility(View.GONE);
                    mLayoutFunction.setVisibility(View.VISIBLE);
                    mBtnFunction.setText("取消");
                    
                    setMenuPosition(Gravity.BOTTOM, 0, Util.dpToPx(46, this));
                } break;
                case IShareService.STATE_CONNECT_FAILED: {
                    mImageConnectState.setImageDrawable(getResources().getDrawable(R.drawable.image_connect_failed));
                    mTextConnectPrompt.setText("连接失败，请检查网络设置或重试");
                    
                    mLayoutPC.setVisibility(View.GONE);
                    mLayoutFunction.setVisibility(View.VISIBLE);
                    mBtnFunction.setText("确定");
                    
                    alert();
                } break;
                case IShareService.STATE_CONNECTED: {
                    // Only launches the transfer screen and leaves the views as they were. Because
                    // mState is now CONNECTED, a later resume that reports the same state does not
                    // launch it again.
                    TransmissionActivity.launch(this);
                } break;
                case IShareService.STATE_CONNECTION_BROKEN: {
                    mImageConnectState.setImageDrawable(getResources().getDrawable(R.drawable.image_connect_failed));
                    mTextConnectPrompt.setText("连接断开，再试一次吧......");
                    
                    mLayoutPC.setVisibility(View.GONE);
                    mLayoutFunction.setVisibility(View.VISIBLE);
                    mBtnFunction.setText("确定");
                    
                    alert();
                } break;
            }
        }
    }
    
    private void shake() {
        // ignore shakes while a connection is in progress
        if (mState != IShareService.STATE_CONNECTING) {
            long now = System.currentTimeMillis();
            // A connection starts only after a 2-second quiet gap. For example, shakes at 0 ms,
            // 1500 ms and 3000 ms start no new connect at 1500 ms or at 3000 ms, because each gap
            // is only 1500 ms.
            if (now - mLastShake > 2000) {
                mShareService.connect(this);
                playShakeSound();
            }
            mLastShake = now;
        }
    }

    private void playShakeSound() {
        try {
            // MediaPlayer.create returns null when it fails; the exception that follows is caught
            // below, so a missing sound does not affect the connect already requested.
            MediaPlayer mediaplayer = MediaPlayer.create(this, R.raw.shake);
            mediaplayer.setLooping(false);
            // each shake makes its own player, released once it has played
            mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mediaplayer.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            LogEx.v("error to play shake sound");
        }
    }
    
    private void alert() {
        ConfigManager config_mgr = ShareApplication.instance().getConfigManager();
        // Sound and vibration each follow their own setting in the application's config, so either
        // one, both or neither may happen.
        if (config_mgr.isSoundAlert()) {
            Util.playAlarmRing(this);
        }
        if (config_mgr.isVibrateAlert()) {
            Util.vibrate(200, this);
        }
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // Readings closer than 100 ms to the last accepted one are dropped without updating
            // the stored values.
            if ((curTime - mLastUpdate) > 100) {
                long diffTime = (curTime - mLastUpdate);
                mLastUpdate = curTime;

                float x = values[SensorManager.DATA_X];
                float y = values[SensorManager.DATA_Y];
                float z = values[SensorManager.DATA_Z];

                float deltaX = x - mLastX;
                float deltaY = y - mLastY;
                float deltaZ = z - mLastZ;
                
                // Movement per millisecond, times 10000. For example, a change of (24, 18, 0) over
                // 120 ms gives 30 / 120 * 10000 = 2500, which is above 2000 and counts as a shake.
                float speed = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 10000;                
                if (speed > SHAKE_THRESHOLD) {
                    shake();
                }
                
                mLastX = x;
                mLastY = y;
                mLastZ = z;
            }
        }        
    }

    @Override
    public void onConnectStateChange(int state) {
        LogEx.v("state: " + state);
        // This runs only while the screen is resumed, since onPause detaches the listener.
        setState(state);
    }
    
    
    /**
     * State for the update-download notification: the last percent shown, the fixed notification
     * id, and the notification, which is null when none is showing.
     */
    private int progress = 0;
    private final static int kNotifyUploadDownload = 0;
    private Notification notification;
    private NotificationManager nm;
    private UpdateService updateService;
}
