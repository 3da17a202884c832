/*
 * Loads a saved cache map in a background IntentService and announces the outcome by local
 * broadcast. onHandleIntent reads the FILENAME extra and calls the static load, which builds an
 * empty map and fills it through AudioCacheMap.readFrom. Unless the service was destroyed
 * meanwhile, it then hands the map to AudioCacheService.putCacheMap. The result word becomes the
 * suffix of the broadcast action. AudioCacheUpdater reuses load.
 */
package com.zaldenex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it under that name, and
 * reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the extras it was given.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * A missing file surfaces as FileNotFoundException from openFileInput, which callers handle
     * apart from other IOExceptions; the new map has no delete listener.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        try (InputStream in = context.openFileInput(fileName))
        {
            cacheMap.readFrom(in);
        }

        return cacheMap;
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
        String result;

        try
        {
            AudioCacheMap cacheMap = load(this, fileName);

            // A map that finishes loading after onDestroy is dropped rather than registered.
            if (cancelled)
                result = "CANCELLED";
            else
            {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent intentResult = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
