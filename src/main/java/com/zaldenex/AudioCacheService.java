/*
 * Keeps one in-memory audio cache index (an AudioCacheMap) for the current cache file, and drives
 * the helper services that load, save, download and update it, talking to them only through local
 * broadcasts. Requests come in as onStartCommand actions or as AudioCacheApi calls on a bound
 * instance. They start a helper and record progress in savingFile, loadingFile, pendingDownloads
 * and activeDownloads. Four inner receivers take the helpers' result broadcasts, update item
 * statuses and re-broadcast outcomes under AudioCache actions. Downloads run under one foreground
 * notification, which is removed, after a save if anything changed, once activeDownloads reaches
 * zero.
 */
package com.zaldenex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service (intent actions) and as a bound service, where callers reach the
 * public final methods through the ServiceBinder returned from onBind.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static map from cache file name to its AudioCacheMap, shared by every instance and created
     * on the first putCacheMap. startSaving publishes the map here before the saver is started
     * with only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to. Downloads are tagged with it, and the
     * downloader receiver compares against it to tell results for this cache from those for
     * another.
     */
    String currentFile = "";
    /**
     * A load waiting for the running save to end; each saver outcome starts it and then clears it.
     */
    private String queuedFile = "";

    /**
     * Name of the save in flight, which stops a second saver for the same name. It is cleared to
     * "" on every matched saver outcome and reset in onCreate and onDestroy.
     */
    private String savingFile;
    /**
     * Name of the load in flight, guarded and cleared like savingFile but by the loader receiver.
     */
    private String loadingFile;

    /**
     * lastSaveMillis is stamped when the saver reports SAVED, and lastChangeMillis on every status
     * change or adopted load. hasUnsavedChanges compares the two.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;

    /**
     * Number of notification raises not yet matched by a finish, cancel or error. Receivers clamp
     * it at zero and leave the foreground state when it gets there.
     */
    private int activeDownloads;
    /**
     * URIs started by download() or reported as downloading. It is set back to null whenever the
     * last one is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so PROGRESS updates change the same notification rather than build a
     * new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The single outside listener, called after the STATUS_CHANGE broadcast for every item status
     * change.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Each receiver is registered in onCreate only while its field is null, and is unregistered
     * and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The first constructor argument for every AudioCacheMap created in this service.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Every call raises activeDownloads by one. Calling startForeground again with the same id
     * replaces the shown notification rather than adding a second one.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Publishes or withdraws a map under a file name; a null or empty name is ignored. For
     * example, putCacheMap("a", map) stores it, and putCacheMap("a", null) removes the entry for
     * "a".
     */
    public static void putCacheMap(String currentFile, AudioCacheMap cacheMap)
    {
        if(currentFile != null && currentFile.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                // ConcurrentHashMap rejects null values, so a null map is turned into a removal
                // instead of a put.
                if (cacheMap != null)
                    cacheMaps.put(currentFile, cacheMap);
                else
                    cacheMaps.remove(currentFile);
            }
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the file name into the private "AudioCacheService"
     * preferences, so "x.cache" becomes key "notfound_x.cache". apply() writes the flag to disk in
     * the background.
     */
    private static void markNotFound(Context context, String currentFile)
    {
        if(currentFile != null && currentFile.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + currentFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name or a null map. Otherwise it publishes the map under the name,
     * then starts the saver as a foreground service with only the name as an extra.
     */
    private void startSaving(String strCacheFile, AudioCacheMap cacheMap)
    {
        if(strCacheFile != null && strCacheFile.length() > 0 && cacheMap != null)
        {
            // A repeat request for the file already being saved is dropped. A different name goes
            // ahead and overwrites savingFile, so a later saver result for the old name no longer
            // matches in the saver receiver.
            if (!strCacheFile.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(strCacheFile, cacheMap);
                intent.putExtra("com.example.app.extra.FILENAME", strCacheFile);
                // savingFile is set before the service starts, so a second startSaving for the
                // same name in the same pass is already blocked.
                savingFile = strCacheFile;
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been published, or when no entry exists.
     */
    public static AudioCacheMap getCacheMap(String currentFile)
    {
        AudioCacheMap result = null;

        if(currentFile != null && currentFile.length() > 0)
            if (cacheMaps != null)
                result = cacheMaps.get(currentFile);

        return result;
    }

    // Adopts the loaded cache as the current one, merging the previous entries into it, then deletes its file
    private boolean mergeAndDelete(String fileName)
    {
        // Rejecting the current file means the file that backs the active cache is never deleted
        // by this method.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
        {
            // Nothing happens, and false is returned, unless a map for fileName is already
            // published in the static map.
            AudioCacheMap loadedMap = getCacheMap(fileName);

            if(loadedMap != null)
            {
                // Reattaches this service's listeners, so changes in the adopted map stamp
                // lastChangeMillis and are broadcast.
                loadedMap.deleteListener = deleteListener;
                loadedMap.statusListener = itemStatusListener;

                // Entries move from the in-memory map into the loaded one, never the other way.
                // The identity check stops a map from being merged into itself.
                if (loadedMap != cacheMap && cacheMap != null)
                    loadedMap.mergeFrom(cacheMap);

                cacheMap = loadedMap;
                // The adopted map is published under currentFile, not under fileName; the fileName
                // entry is removed further down.
                putCacheMap(currentFile, cacheMap);

                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File fileStreamPath = getFileStreamPath(fileName);
                String absolutePath = fileStreamPath.getAbsolutePath();

                if (fileStreamPath.exists())
                {
                    // The delete runs in the background and its result is ignored, so a failed
                    // delete leaves no trace here.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleteResult(boolean result)
                        {
                        }
                    }).execute(absolutePath);
                }

                // The not-found flag is written whether or not the file existed, so the merged
                // file is recorded as gone either way.
                markNotFound(this, fileName);

                if (cacheMaps != null)
                    cacheMaps.remove(fileName);

                // A true result makes the loader receiver stamp lastChangeMillis and broadcast
                // LOADED, so the merged entries count as unsaved.
                return true;
            }
        }

        return false;
    }

    /**
     * The save is requested whenever a change is newer than the last completed save.
     */
    private void saveCacheIfChanged()
    {
        if(hasUnsavedChanges())
        {
            // The current name is used. startSaving ignores an empty name, so nothing is saved
            // before setCurrentFile has run.
            startSaving(this.currentFile, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the entry is cached and its file is still on disk.
     */
    private void broadcastAlreadyInCache(String strFromUri, String strToPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", strFromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", strToPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so equal stamps count as saved. For example, a change at 5000 and
     * a save at 5000 gives false; a change at 5001 gives true.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;

        return notificationBuilder;
    }

    private void addPendingDownload(String strFromUri)
    {
        // The set is recreated on demand because receivers null it when it empties. Adding a URI
        // that is already present changes nothing.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();

        pendingDownloads.add(strFromUri);
    }

    /**
     * Asks the updater to record a finished download in another cache file. All three strings must
     * be non-empty, or no updater is started.
     */
    private void startUpdater(String audioCacheFile, String strKey, String strPath, Intent source)
    {
        if (audioCacheFile != null && !audioCacheFile.isEmpty() && strKey != null && !strKey.isEmpty()
                && strPath != null && !strPath.isEmpty())
        {
            Intent intent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            // The source extras are copied first, so the three explicit puts below override any
            // same-named keys from the downloader's broadcast.
            if (source != null)
                intent.putExtras(source.getExtras());

            intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
            intent.putExtra("com.example.app.extra.KEY", strKey);
            intent.putExtra("com.example.app.extra.PATH", strPath);
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each of the three outcomes is ignored unless its file name equals savingFile, which drops
     * late results from a replaced save. Only SAVED moves lastSaveMillis.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String received = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (received != null && received.equals(savingFile))
                {
                    // Stamped when the save completes, not when it was requested.
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(received);
                    savingFile = "";

                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        // loadFile clears queuedFile itself when the names match. The next line
                        // only matters when loadFile skipped the request because that file was
                        // already loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String received = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (received != null && received.equals(savingFile))
                {
                    // A cancelled save leaves lastSaveMillis alone, so the changes still count as
                    // unsaved.
                    broadcastCancelled(received);
                    savingFile = "";

                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String received = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (received != null && received.equals(savingFile))
                {
                    // Sends a generic error with an empty FILE extra, because the saver's ERROR
                    // carries no message this code reads.
                    broadcastError();
                    savingFile = "";

                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the in-memory map under the given name without checking for changes, unlike
     * saveCacheIfChanged.
     */
    final void saveCache(String currentFile)
    {
        startSaving(currentFile, cacheMap);
    }

    /**
     * These setters forward to cacheMap and do nothing once onDestroy has cleared it.
     */
    public final void setItemSize(String strFileName, int itemSize)
    {
        if (cacheMap != null)
            cacheMap.setItemSize(strFileName, itemSize);
    }

    public final void setItemSizeAndStatus(String strFileName, int itemSize, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setItemSizeAndStatus(strFileName, itemSize, status);
    }

    public final void setItemStatus(String strFileName, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setItemStatus(strFileName, status);
    }

    final void broadcastDownloaded(String strFromUri, String strToPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", strFromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", strToPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is published for the name, a fresh empty map is created, published and a load is
     * started. When LOADED for this name arrives, the receiver calls this method again with
     * reloading true and picks up whatever map is then published.
     */
    final void setCurrentFile(String currentFile, boolean reloading)
    {
        AudioCacheMap cacheMap = getCacheMap(currentFile);

        if(cacheMap == null)
        {
            // The previous in-memory map is dropped here without being merged into the new one.
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = itemStatusListener;
            // Add to Map if new
            putCacheMap(currentFile, this.cacheMap);

            // Runs while this.currentFile still holds the old name, but LOADED is only checked
            // against the name later, after the assignment below.
            loadFile(currentFile);
        }
        else
        {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = itemStatusListener;

            // Merging happens only on a reload. A plain switch to a file whose map is already
            // known discards the old entries. If the published entry is still the map created on
            // the first pass, the identity check skips merging it into itself.
            if (reloading && this.cacheMap != null && cacheMap != this.cacheMap) // reloading only
                cacheMap.mergeFrom(this.cacheMap);

            this.cacheMap = cacheMap;
        }

        this.currentFile = currentFile;
    }

    /**
     * This field must stay above the cacheMap field, because Java runs field initializers in
     * textual order and cacheMap's initializer reads it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String strFromUri, String strToPath, boolean deleted)
        {
            // A failed delete becomes an ERROR broadcast whose message is formatted from a string
            // resource with the path.
            if(deleted)
                broadcastDeleted(strFromUri, strToPath);
            else
                broadcastErrorFor(strFromUri, getString(R.string.unable_to_delete_file, strToPath));
        }
    };

    /**
     * itemStatusListener is declared below, so it is still null when this map is built. onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every item status change makes the cache unsaved, broadcasts STATUS_CHANGE and then calls
     * the outside listener, if one is set.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String strFileName, CacheItem.Status status)
        {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum's name is sent so it can be read back with valueOf, as the SET_ITEM action
            // does.
            intent.putExtra("com.example.app.extra.STATUS", status.name());
            intent.putExtra("com.example.app.extra.FILE", strFileName);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(strFileName, status);
        }
    };

    /**
     * The foreground notification is shown, and activeDownloads raised, only when the downloader is
     * started, so each raise is paired with a receiver's decrement.
     */
    public final boolean download(final String strFromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI that is already pending returns true at once, without a second downloader or a
        // second notification raise.
        if(isPending(strFromUri))
            return true;

        if(cacheMap != null && strFromUri != null && strFromUri.length() > 0)
        {
            // A cached entry short-circuits only when its file is still on disk. An entry whose
            // file is gone falls through to a fresh download.
            if(!overwrite && cacheMap.isCached(strFromUri))
            {
                String strToPath = cacheMap.getCachePath(strFromUri);

                if (new File(strToPath).exists())
                {
                    // Set to READY even when the entry already had that status, which still stamps
                    // lastChangeMillis through the listener.
                    cacheMap.setItemStatus(strFromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(strFromUri, strToPath);
                    return true;
                }
            }

            // When offline, the method returns false and the entry's status is left untouched.
            if (NetworkUtils.isOnline())
            {
                cacheMap.setItemStatus(strFromUri, CacheItem.Status.QUEUED);

                String strToPath;

                // The result of mkdirs is ignored, because it also returns false when the
                // directory already exists.
                new File(cacheMap.getCacheDirectory()).mkdirs();

                strToPath = cacheMap.getTempPath(strFromUri);
                // The entry records the temp path, while the downloader below is given the final
                // cache path as TO_PATH.
                cacheMap.setTempPath(strFromUri, strToPath);

                Intent intentDownload = new Intent(this, FileDownloader.class);
                intentDownload.putExtra("com.example.app.extra.FROM_URI", strFromUri);
                intentDownload.putExtra("com.example.app.extra.TO_PATH", cacheMap.getCachePath(strFromUri));
                intentDownload.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intentDownload.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that asked for it. If the current file changes
                // before the download ends, the result is routed to the updater.
                intentDownload.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                // Stamps the download request with the time it was sent.
                intentDownload.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null)
                    intentDownload.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);

                intentDownload.putExtra("com.example.app.extra.OVERWRITE", overwrite);

                // HTML pages aren't valid audio files
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intentDownload.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", list);

                NotificationCompat.Builder builder = getNotificationBuilder();
                // The notification is raised before the downloader starts, with empty text until
                // the first PROGRESS broadcast.
                showForegroundNotification(builder.setContentText("").build());
                startService(intentDownload);

                // Marked pending only after the start, which is what stops a repeat request for
                // the same URI above.
                addPendingDownload(strFromUri);

                return true;
            }
        }

        // Reached with no map, an empty URI, or no network.
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUrl)
    {
        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true as soon as the entry is cached, even if the path is empty or the delete later
     * fails. The outcome arrives only as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (NetworkUtils.isOnline())
            {
                if (cacheMap.isCached(fromUri))
                {
                    final String strToPath = cacheMap.getCachePath(fromUri);

                    if(strToPath != null && strToPath.length() > 0)
                    {
                        if (new File(strToPath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean result)
                                {
                                    // Only a successful delete clears keep and sets READY. A
                                    // failure leaves the entry as it was.
                                    if (result) {
                                        cacheMap.setItemKeep(fromUri, false);
                                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, strToPath);
                                    }
                                    else
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, strToPath));
                                }
                            }).execute(strToPath);
                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setItemKeep(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fileName)
    {
        CacheItem item;

        if (cacheMap != null)
            item = cacheMap.getItem(fileName);
        else
            item = CacheItem.empty();

        return item;
    }

    /**
     * These lookups give false or "" once cacheMap has been cleared by onDestroy.
     */
    public final boolean isTracked(String fileNameOrUrl)
    {
        if (cacheMap != null)
            return cacheMap.isTracked(fileNameOrUrl);

        return false;
    }

    public final boolean isCached(String fileNameOrUrl)
    {
        if (cacheMap != null)
            return cacheMap.isCached(fileNameOrUrl);

        return false;
    }

    public final String getCachePath(String fileNameOrUrl)
    {
        if (cacheMap != null)
            return cacheMap.getCachePath(fileNameOrUrl);

        return "";
    }

    public final String getFileName(String url)
    {
        if (cacheMap != null)
            return cacheMap.getFileName(url);

        return "";
    }

    public final String getCacheDirectory()
    {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();

        return "";
    }

    final void loadFile(String fileName)
    {
        // A repeat load of the name already loading is dropped. loadingFile is cleared only by the
        // loader receiver.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.app.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);

            // This load stands for the queued one, so the queue entry is cleared and the saver
            // receiver will not start it again.
            if(fileName.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * LOADED with the merge flag adopts another file's contents through mergeAndDelete. Without
     * the flag, only a load of the current file is taken up. No branch for a merged load clears
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String received = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (received != null && received.length() > 0)
                {
                    if (merge)
                    {
                        if (mergeAndDelete(received))
                        {
                            // Marks the merged data as unsaved, so the next save writes it back
                            // under the current file.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(received);
                        }
                    }
                    else if (received.equals(currentFile))
                    {
                        // reloading true merges the in-memory entries, gathered while the load
                        // ran, into the loaded map.
                        setCurrentFile(received, true);

                        if (received.equals(queuedFile))
                            queuedFile = "";

                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(received);
                        // Clearing the name allows the same file to be loaded again later.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String received = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (received != null && received.equals(loadingFile))
                {
                    // Only a cancel for the load in flight is reported; stale ones are ignored.
                    broadcastCancelled(received);
                    loadingFile = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String received = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only flagged in preferences, with no error broadcast.
                // markNotFound ignores a null name.
                if (merge)
                    AudioCacheService.markNotFound(AudioCacheService.this, received);
                else if (received != null && received.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String received = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped silently. Only an error for the load in
                // flight is reported.
                if (!merge && received != null && received.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Broadcast helpers: each one sends a local broadcast with the default category and the given
     * extras.
     */
    final void broadcastLoaded(String currentFile)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", currentFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String currentFile)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", currentFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String strFromUri, String strToPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", strFromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", strToPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as an empty string, so listeners find the same extra key as in broadcastErrorFor,
     * just without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String strFile, String strMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", strMessage);
        intent.putExtra("com.example.app.extra.FILE", strFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String currentFile)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", currentFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when the set is null, which is the state whenever nothing is pending.
     */
    final boolean isPending(String strFromUri)
    {
        return pendingDownloads != null && strFromUri != null && pendingDownloads.contains(strFromUri);
    }

    /**
     * currentCache is true when the broadcast's cache name equals currentFile. Otherwise only URIs
     * the current map tracks are handled here, and a finished download for another cache is also
     * passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = audioCacheFile != null && audioCacheFile.equals(currentFile);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (strFromUri != null && strFromUri.length() > 0)
                    if(currentCache || cacheMap.isTracked(strFromUri))
                    {
                        String strToPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setItemStatus(strFromUri, CacheItem.Status.DOWNLOADING);
                        // A URI reported as downloading becomes pending, so a later download()
                        // call for it returns early.
                        addPendingDownload(strFromUri);

                        broadcastDownloading(strFromUri, strToPath);
                    }
            } else if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (strFromUri != null && strFromUri.length() > 0)
                {
                    String strToPath;

                    if (currentCache || cacheMap.isTracked(strFromUri))
                    {
                        strToPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        // A finished download is marked keep and DOWNLOADED, and each change
                        // stamps lastChangeMillis.
                        cacheMap.setItemKeep(strFromUri, true);
                        cacheMap.setItemStatus(strFromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                        if(autoplay)
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                            if(pi != null)
                                try
                                {
                                    // A cancelled autoplay target is ignored, and the download
                                    // still counts as done.
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                        }

                        // Read before the removal below, which would otherwise make isPending
                        // false.
                        boolean pending = currentCache || isPending(strFromUri);

                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(strFromUri);

                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(strFromUri, strToPath);

                        // Counts a finish toward the notification. For example, two downloads give
                        // activeDownloads 2: the first DOWNLOADED leaves 1 with the notification
                        // shown, and the second reaches 0, which saves if anything changed and
                        // removes the notification.
                        if (pending)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                // Reset to zero so a surplus decrement does not leave the count
                                // negative.
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache goes to the updater even when the
                    // current map also tracks the URI, so both indexes can take it.
                    if (!currentCache)
                    {
                        strToPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        startUpdater(audioCacheFile, strFromUri, strToPath, intent);
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (strFromUri != null && strFromUri.length() > 0)
                    if(currentCache || cacheMap.isTracked(strFromUri))
                    {
                        long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        if(fileName != null)
                        {
                            // Keeps only the last path segment for the notification, so
                            // "/a/b/song.mp3" shows as "song.mp3". The backslash is tried only
                            // when there is no '/'.
                            int ind = fileName.lastIndexOf('/');

                            if (ind < 0)
                                ind = fileName.lastIndexOf('\\');

                            if (ind >= 0)
                                fileName = fileName.substring(ind + 1);
                        }
                        else
                            fileName = "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) length, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (strFromUri != null && strFromUri.length() > 0)
                {
                    if(currentCache || cacheMap.isTracked(strFromUri))
                    {
                        // The entry is marked CANCELLED even when this service never counted it as
                        // pending.
                        cacheMap.setItemStatus(strFromUri, CacheItem.Status.CANCELLED);

                        // Only counted downloads release a notification raise, under the same
                        // pending-removal and clamp rules as DOWNLOADED.
                        if(currentCache || isPending(strFromUri))
                        {
                            if(pendingDownloads != null)
                            {
                                pendingDownloads.remove(strFromUri);

                                if(pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (strFromUri != null && strFromUri.length() > 0)
                {
                    if(currentCache || cacheMap.isTracked(strFromUri))
                    {
                        // The downloader's message is forwarded when present; otherwise a generic
                        // error is sent.
                        cacheMap.setItemStatus(strFromUri, CacheItem.Status.ERROR);

                        String error = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");

                        if(error != null && error.length() > 0)
                            broadcastErrorFor(strFromUri, error);
                        else
                            broadcastError();

                        if(currentCache || isPending(strFromUri))
                        {
                            if(pendingDownloads != null)
                            {
                                pendingDownloads.remove(strFromUri);

                                if(pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Also reached for URIs started outside this service, as long as the current map tracks them.
     */
    final void broadcastDownloading(String strFromUri, String strToPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", strFromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", strToPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key extra is the source URI. This receiver only does pending and notification
     * bookkeeping and broadcasting; it never changes cacheMap, since the updated index belongs to
     * another file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String strFromUri;

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                strFromUri = intent.getStringExtra("com.example.app.extra.KEY");

                if (strFromUri != null && strFromUri.length() > 0)
                {
                    String strToPath = intent.getStringExtra("com.example.app.extra.PATH");
                    // Autoplay is read back from this broadcast's own extras; the updater intent
                    // copied the downloader's extras.
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                    if(autoplay)
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                        if (pi != null)
                            try
                            {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending URI also releases a
                    // notification raise.
                    if(isPending(strFromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(strFromUri);

                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(strFromUri, strToPath);

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(strFromUri, strToPath);
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                strFromUri = intent.getStringExtra("com.example.app.extra.KEY");

                if (strFromUri != null && strFromUri.length() > 0)
                {
                    // A cancelled or failed update sends no broadcast. It only releases the
                    // pending slot and the notification count.
                    if(isPending(strFromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(strFromUri);

                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                strFromUri = intent.getStringExtra("com.example.app.extra.KEY");

                if (strFromUri != null && strFromUri.length() > 0)
                {
                    if(isPending(strFromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(strFromUri);

                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one listener; each call replaces the previous one, and null clears it.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener statusListener)
    {
        this.statusListener = statusListener;
    }

    public final void setItemKeep(String item, boolean keep)
    {
        if (cacheMap != null)
            cacheMap.setItemKeep(item, keep);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when new clients bind after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Both managers are set first, because the receivers and broadcast helpers registered
        // below use them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, for a
            // quiet download indicator.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map. This replaces a null map or the EMPTY
        // sentinel with a fresh one.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // Attached here because the cacheMap field is built before itemStatusListener exists.
        cacheMap.statusListener = itemStatusListener;

        if(downloaderReceiver == null)
        {
            final IntentFilter filterDownload = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filterDownload.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filterDownload.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filterDownload.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filterDownload.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filterDownload.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filterDownload);
        }

        if(saverReceiver == null)
        {
            final IntentFilter filterSave = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filterSave.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filterSave.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filterSave.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filterSave);
            // Starting from an empty name means the first save is not mistaken for a duplicate.
            savingFile = "";
        }

        if(loaderReceiver == null)
        {
            final IntentFilter filterLoad = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filterLoad.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoad.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filterLoad.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filterLoad.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filterLoad);
            // Likewise, the first load is never blocked by a stale name.
            loadingFile = "";
        }

        if(updaterReceiver == null)
        {
            final IntentFilter filterSave = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filterSave.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filterSave.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filterSave.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filterSave);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; an action that matches none of these does nothing.
        final String action = intent.getAction();

        if(action.equals("com.example.app.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
        {
            String strFilename = intent.getStringExtra("com.example.app.extra.FILENAME");

            // An empty or missing name falls back to the current file.
            if((strFilename == null || strFilename.length() == 0) && currentFile != null && currentFile.length() > 0)
                strFilename = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // completed save. Without it, the save always runs.
            if(!onlyIfChanged || hasUnsavedChanges())
                saveCache(strFilename);
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
        {
            String currentFile = intent.getStringExtra("com.example.app.extra.FILENAME");

            if((currentFile == null || currentFile.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
                currentFile = this.currentFile;

            loadFile(currentFile);
        }
        else if(action.equals("com.example.app.AudioCache.action.SET_ITEM"))
        {
            String strFile = intent.getStringExtra("com.example.app.extra.FILE");
            // STATUS must be an exact enum name, as STATUS_CHANGE sends it. An unknown name makes
            // valueOf throw IllegalArgumentException, and a missing one makes it throw
            // NullPointerException.
            setItemStatus(strFile, CacheItem.Status.valueOf(intent.getStringExtra("com.example.app.extra.STATUS")));
        }
        else if(action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
        {
            String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            // The download result is not reported back to the caller of this action.
            download(strFromUri, overwrite, autoplay, pi);
        }
        else if(action.equals("com.example.app.AudioCache.action.DELETE"))
        {
            String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCachedFile(strFromUri);
        }

        // START_NOT_STICKY stops the system from restarting the service after a kill with no
        // intent pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so no helper result can reach cacheMap after it is cleared below.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A save for unsaved changes still starts, but its outcome goes unheard, since the saver
        // receiver is already unregistered.
        saveCacheIfChanged();

        if (cacheMap != null)
        {
            // Detaching the listeners stops a map still held in the static map from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }
}
