package com.elbedor.app;

// Download information of one file of the audio cache, kept under its URI.
public class CacheItem
{
    /**
     * A new item starts in READY, before any download is queued.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // local path of the downloaded file ("" while there is none)
    String path = "";

    // size of the file in bytes, as far as known
    int size;

    CacheStatus status = CacheStatus.READY;

    // whether the file was downloaded completely
    boolean downloaded;

    // returns an item that holds no download information
    public static CacheItem empty() {
        // Each call gives a new instance, so callers may change it freely.
        return new CacheItem();
    }
}
