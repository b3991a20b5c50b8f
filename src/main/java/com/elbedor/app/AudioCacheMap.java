package com.elbedor.app;

import android.net.Uri;

import com.elbedor.app.CacheItem.CacheStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

// Download information of the cached audio files, kept by URI. Past its capacity the map drops its
// eldest entry and deletes that entry's file.
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
    // a map that holds nothing and is never used as a cache
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // listener told of the result of deleting the file of a dropped entry
    public interface DeleteListener
    {
        void onResult(String key, String path, boolean success);
    }

    CacheStatusListener statusListener;

    DeleteListener deleteListener;

    /**
     * Kept in insertion order, not access order, so the eldest entry is the first key added;
     * setting fields of a key already present does not renew it.
     */
    private final int capacity;

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
    {
        // With capacity 2, a third new key drops the first; with capacity 0, as in EMPTY, every
        // new key is dropped right after it is added.
        if (size() <= capacity) {
            return false;
        }
        String path = eldest.getValue().path;
        if (path != null && path.length() > 0)
        {
            File file = new File(path);
            // A file that no longer exists counts as deleted.
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onResult(eldest.getKey(), path, success);
            }
        }
        // The entry is dropped even when its file could not be deleted.
        return true;
    }

    // returns the item for the key, added to the map if it is not there yet
    private CacheItem obtain(String key)
    {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding a new key here can drop the eldest entry and delete its file.
            put(key, item);
        }
        return item;
    }

    public void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheStatus status)
    {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * Reads go through getItem, so an unknown key gives an empty item's value and adds no entry.
     */
    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getLocalPath(String key) {
        return getItem(key).path;
    }

    // the file that a download writes before it is complete
    public String getTempPath(String key) {
        String path = getLocalPath(key);
        // "/a/b.mp3" gives "/a/b.mp3.tmp"; an empty path gives "" rather than a bare ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    // returns a file path for the URI under the base path
    public String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI ending in "/song.mp3" gives "<hex of uri.hashCode()>_song.mp3"; the prefix tells
        // apart equal names from URIs whose hash codes differ.
        return new File(getBasePath(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    // the folder of the cached files: "audio" in the application's temporary (cache) folder
    public String getBasePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // returns the item for the key, or an empty item when there is none
    public CacheItem getItem(String key) {
        CacheItem item = get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return containsKey(key);
    }

    // adds the entries of the other map that this one lacks
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
            if (!containsKey(entry.getKey())) {
                // Items are put as the same objects, not copies; keys already here keep their own
                // item, and each addition can drop the eldest entry.
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
