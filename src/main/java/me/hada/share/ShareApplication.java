/*
 * When the process starts, it stores itself in a static field and creates the shared ConfigManager
 * and a handle to the cache preferences file. Other code reaches both through instance().
 */
package me.hada.share;

import android.app.Application;
import android.content.SharedPreferences;

public class ShareApplication extends Application
{
    private static ShareApplication sInstance;
    private ConfigManager mConfigManager;
    private SharedPreferences m_cache_pref;

    private static final String CACHE_NAME = "cache.xml";

    @Override
    public void onCreate()
    {
        super.onCreate();

        sInstance = this;

        mConfigManager = new ConfigManager(this);

        m_cache_pref = getSharedPreferences (CACHE_NAME, 0);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static ShareApplication instance()
    {
        return sInstance;
    }

    public ConfigManager getConfigManager()
    {
        return mConfigManager;
    }

    public SharedPreferences getCachePreferences()
    {
        return m_cache_pref;
    }
}
