package com.zaldenex;

/**
 * What the audio cache keeps for one URL.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean keep;
    /**
     * An empty string means no temp path is recorded.
     */
    public String tempPath = "";

    /**
     * The item that stands for "no such item".
     */
    public static CacheItem empty()
    {
        // A new instance on every call, so changing it affects neither the map nor other callers.
        return new CacheItem();
    }
}
