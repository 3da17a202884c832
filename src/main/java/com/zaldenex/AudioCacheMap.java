package com.zaldenex;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items, keyed by URL, least recently used first. Past its capacity the least
 * recently used item goes, and its file with it. Names given to it may be a URL or an item's file
 * name in the cache folder.
 */
public class AudioCacheMap
{
    /**
     * Told only of evictions whose file existed. deleted is false if that file could not be
     * removed.
     */
    public interface DeleteListener
    {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0, every put is evicted at once, so this map stays empty. A setter that
     * creates an item here also deletes that item's file if it exists.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;

    /**
     * Access order: every get, including lookups by getItem and isTracked, moves the item to the
     * most recently used end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Runs after each put, so at most one item goes per put and size never exceeds
            // capacity afterwards.
            if (size() <= capacity)
                return false;

            // Deletes the file on the calling thread while the map's lock is held.
            File file = new File(getCacheDirectory(), eldest.getValue().fileName);

            if (file.exists())
            {
                boolean deleted = file.delete();

                if (deleteListener != null)
                    deleteListener.onDelete(eldest.getKey(), file.getPath(), deleted);
            }

            // The entry is dropped even when its file was missing or could not be deleted.
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The URL of the item that the name stands for: the name itself, or the URL of the item whose
     * file name it is.
     */
    private String keyOf(String fileNameOrUrl)
    {
        // A URL key wins over a file name. The scan is linear, and a name that matches nothing
        // comes back unchanged.
        if (!items.containsKey(fileNameOrUrl))
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                if (entry.getValue().fileName.equals(fileNameOrUrl))
                    return entry.getKey();

        return fileNameOrUrl;
    }

    private CacheItem find(String fileNameOrUrl)
    {
        // A null name yields null. get refreshes the item's recency.
        return fileNameOrUrl == null ? null : items.get(keyOf(fileNameOrUrl));
    }

    private CacheItem obtain(String fileNameOrUrl)
    {
        CacheItem item = find(fileNameOrUrl);

        // Null and empty names create nothing, so setters ignore them.
        if (item == null && fileNameOrUrl != null && fileNameOrUrl.length() > 0)
        {
            item = new CacheItem();
            item.fileName = getFileName(fileNameOrUrl);
            // The name is stored as given. An untracked file name becomes a key in its own right.
            // This put may evict the eldest item.
            items.put(fileNameOrUrl, item);
        }

        return item;
    }

    /**
     * The item's file name in the cache folder: a hash of the URL, then the URL's last path segment.
     */
    public synchronized String getFileName(String url)
    {
        CacheItem item = find(url);

        if (item != null)
            return item.fileName;

        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public String getCacheDirectory()
    {
        // The folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    public synchronized String getCachePath(String fileNameOrUrl)
    {
        return new File(getCacheDirectory(), getFileName(fileNameOrUrl)).getPath();
    }

    /**
     * The file that a download writes before it is complete: the recorded one, else the cache path
     * with ".tmp" added.
     */
    public synchronized String getTempPath(String fileNameOrUrl)
    {
        CacheItem item = find(fileNameOrUrl);

        // An empty tempPath means none has been recorded.
        if (item != null && item.tempPath.length() > 0)
            return item.tempPath;

        // This matches FileDownloader's temporary file when TO_PATH is the cache path.
        return getCachePath(fileNameOrUrl) + ".tmp";
    }

    public synchronized void setTempPath(String fileNameOrUrl, String tempPath)
    {
        CacheItem item = obtain(fileNameOrUrl);

        if (item != null)
            item.tempPath = tempPath;
    }

    public synchronized CacheItem getItem(String fileNameOrUrl)
    {
        CacheItem item = find(fileNameOrUrl);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String fileNameOrUrl)
    {
        return find(fileNameOrUrl) != null;
    }

    /**
     * Downloaded and kept: the keep flag is set when a download completes and cleared on delete.
     */
    public synchronized boolean isCached(String fileNameOrUrl)
    {
        CacheItem item = find(fileNameOrUrl);
        return item != null && item.keep;
    }

    public synchronized void setItemKeep(String fileNameOrUrl, boolean keep)
    {
        CacheItem item = obtain(fileNameOrUrl);

        if (item != null)
            item.keep = keep;
    }

    public synchronized void setItemSize(String fileNameOrUrl, int size)
    {
        CacheItem item = obtain(fileNameOrUrl);

        if (item != null)
            item.size = size;
    }

    /**
     * Held under one lock, so no other caller sees the new size with the old status.
     */
    public synchronized void setItemSizeAndStatus(String fileNameOrUrl, int size, CacheItem.Status status)
    {
        setItemSize(fileNameOrUrl, size);
        setItemStatus(fileNameOrUrl, status);
    }

    public synchronized void setItemStatus(String fileNameOrUrl, CacheItem.Status status)
    {
        CacheItem item = obtain(fileNameOrUrl);

        // The listener runs while the map's lock is held.
        if (item != null && item.status != status)
        {
            item.status = status;

            if (statusListener != null)
                statusListener.onStatusChanged(item.fileName, status);
        }
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> others;

        // The copy is taken under the other map's lock, which is released before this map's lock
        // is taken. The two are never held together, so maps merging into each other cannot
        // deadlock.
        synchronized (other)
        {
            others = new LinkedHashMap<>(other.items);
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes a line for each item, least recently used first: URL, file name, size, status, keep
     * and temp path, separated by tabs.
     */
    public synchronized void writeTo(OutputStream out) throws IOException
    {
        // Left open and only flushed; the caller owns the stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // Fields must contain no tab or newline, or the line will not read back.
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.status.name()
                    + "\t" + item.keep + "\t" + item.tempPath + "\n");
        }

        writer.flush();
    }

    /**
     * Reads what writeTo wrote into this map.
     */
    public synchronized void readFrom(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;

        while ((line = reader.readLine()) != null)
        {
            // The -1 limit keeps trailing empty fields. Without it, an empty temp path would give
            // 5 fields and the line would be rejected.
            String[] fields = line.split("\t", -1);

            if (fields.length != 6)
                throw new IOException("Bad cache line: " + line);

            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            item.tempPath = fields[5];
            // Anything other than "true" (ignoring case) reads as false, with no error.
            item.keep = Boolean.parseBoolean(fields[4]);

            try
            {
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Bad cache line: " + line, e);
            }

            // Lines come least recently used first, so putting them in file order restores the
            // order. A repeated URL keeps its last line. Lines before a bad one stay in the map.
            items.put(fields[0], item);
        }
    }
}
