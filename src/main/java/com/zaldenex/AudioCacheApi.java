/*
 * Declares what a bound client can call on the audio cache service: start downloads, delete cached
 * files, query and update per-item state by file name or URL, and register one status listener.
 */
package com.zaldenex;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a bound client.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        /**
         * AudioCacheMap.setItemStatus calls this with the item's file name, not its URL, and only
         * when the status really changes.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean download(String strFromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUrl);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fileName);

    boolean isTracked(String fileNameOrUrl);

    boolean isCached(String fileNameOrUrl);

    String getCachePath(String fileNameOrUrl);

    String getFileName(String url);

    String getCacheDirectory();

    void setItemKeep(String item, boolean keep);

    void setItemSize(String strFileName, int itemSize);

    void setItemSizeAndStatus(String strFileName, int itemSize, CacheItem.Status status);

    void setItemStatus(String strFileName, CacheItem.Status status);

    void setStatusListener(StatusListener statusListener);
}
