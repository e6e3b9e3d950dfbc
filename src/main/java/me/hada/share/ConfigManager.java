/*
 * Loads three settings (an image threshold and sound and vibrate alert flags) from a private
 * preferences file into fields once, at construction, and getters return only those fields. Each
 * setter updates its field and then writes that one key back. Changes made to the file elsewhere
 * after construction are not seen, because the file is never re-read.
 */
package me.hada.share;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager
{
    private static final String CONFIG_NAME = "config.xml";
    private static final String KEY_IMAGE_THRESHOLD = "image_threshold";
    private static final String KEY_SOUND_ALERT = "sound_alert";
    private static final String KEY_VIBRATE_ALERT = "vibrate_alert";

    private int mImageThreshold;
    private boolean mIsSoundAlert;
    private boolean mIsVibrateAlert;
    private Context mContext;

    public ConfigManager(Context context)
    {
        mContext = context;

        SharedPreferences pref = mContext.getSharedPreferences (CONFIG_NAME, 0);

        // Defaults when a key is absent are a threshold of 100, sound alerts on and vibrate alerts
        // off.
        mImageThreshold = pref.getInt (KEY_IMAGE_THRESHOLD, 100);
        mIsSoundAlert = pref.getBoolean (KEY_SOUND_ALERT, true);
        mIsVibrateAlert = pref.getBoolean (KEY_VIBRATE_ALERT, false);
    }

    public int getImageThreshold()
    {
        return mImageThreshold;
    }

    public void setImageThreshold (int image_threshold)
    {
        // The field is set before the write, so the getter returns the new value even if the
        // commit fails.
        mImageThreshold = image_threshold;

        SharedPreferences pref = mContext.getSharedPreferences (CONFIG_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt (KEY_IMAGE_THRESHOLD, mImageThreshold);

        // commit writes synchronously, so the value is on disk when the setter returns.
        editor.commit();
    }

    public boolean isSoundAlert()
    {
        return mIsSoundAlert;
    }

    public void setSoundAlert (boolean bAlert)
    {
        mIsSoundAlert = bAlert;

        SharedPreferences pref = mContext.getSharedPreferences (CONFIG_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean (KEY_SOUND_ALERT, mIsSoundAlert);

        editor.commit();
    }

    public boolean isVibrateAlert()
    {
        return mIsVibrateAlert;
    }

    public void setVibrateAlert (boolean bAlert)
    {
        mIsVibrateAlert = bAlert;

        SharedPreferences pref = mContext.getSharedPreferences (CONFIG_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean (KEY_VIBRATE_ALERT, mIsVibrateAlert);

        editor.commit();
    }
}
