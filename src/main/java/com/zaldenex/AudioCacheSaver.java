/*
 * Persists a registered cache map to app-private storage from a foreground IntentService and
 * announces the outcome by local broadcast. onCreate promotes the service to the foreground before
 * any intent is handled. onHandleIntent fetches the map from AudioCacheService.getCacheMap by the
 * FILENAME extra and writes it through the static save, which AudioCacheUpdater also calls.
 */
package com.zaldenex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, in the
 * foreground, and reports SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    static void goForeground(android.app.Service service, int id)
    {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * MODE_PRIVATE replaces any earlier contents; writeTo flushes its writer, and closing the
     * stream completes the file.
     */
    static void save(Context context, String fileName, AudioCacheMap cacheMap) throws IOException
    {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            cacheMap.writeTo(out);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        goForeground(this, NOTIFICATION_ID);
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
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR stays when no map is registered under the name or the write throws; a destroyed
        // service reports CANCELLED without saving.
        String result = "ERROR";

        if (cancelled)
            result = "CANCELLED";
        else if (cacheMap != null)
        {
            try
            {
                save(this, fileName, cacheMap);
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }

        Intent intentResult = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed back, not the caller's other extras.
        intentResult.putExtra("com.example.app.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
