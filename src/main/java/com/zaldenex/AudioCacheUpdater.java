/*
 * Records a completed download in a cache map and writes that map back to app-private storage,
 * from a foreground IntentService. It prefers the map registered with AudioCacheService, falls
 * back to reading the file through AudioCacheLoader.load, and starts from an empty map when no
 * file exists yet. The outcome is broadcast locally with the caller's extras.
 */
package com.zaldenex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as downloaded and kept in the cache file that it was started for (the
 * registered map, else the file), saves that file, and reports SAVED, ERROR or CANCELLED with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action are dropped without a broadcast.
        if (!"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String strKey = intent.getStringExtra("com.example.app.extra.KEY");
        String result = "ERROR";

        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

            if (cacheMap == null)
            {
                try
                {
                    cacheMap = AudioCacheLoader.load(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error: saving the updated map creates it.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            if (cancelled)
                result = "CANCELLED";
            else
            {
                // Both setters create the item under strKey when it is absent, so the key may be
                // new; a null or empty key changes nothing, yet the map is still saved. The status
                // change reaches the map's status listener only if one is set and the status
                // differs.
                cacheMap.setItemKeep(strKey, true);
                cacheMap.setItemStatus(strKey, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, cacheMap);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
        }

        Intent intentResult = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
