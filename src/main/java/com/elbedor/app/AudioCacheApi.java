/*
 * Declares what the audio cache offers its clients: it records an item's size, progress, status
 * and downloaded flag by URI, queues, starts and cancels downloads, switches to another cache
 * file, and looks up items, their local and temporary paths and the base folder by key.
 */
package com.elbedor.app;

import android.app.PendingIntent;

import com.elbedor.app.CacheItem.CacheStatus;

// What a client of the audio cache may ask of it, once bound to AudioCacheService.
public interface AudioCacheApi
{
    void setItemSize(String uri, int length);

    void setItemProgress(String uri, int length, CacheStatus status);

    void setItemStatus(String uri, CacheStatus status);

    void setItemFlag(String uri, boolean downloaded);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    void switchCache(String filename);

    String getBasePath();

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getLocalPath(String key);

    String getTempPath(String key);
}
