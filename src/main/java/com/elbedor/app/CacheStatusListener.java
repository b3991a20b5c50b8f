package com.elbedor.app;

import com.elbedor.app.CacheItem.CacheStatus;

// Listener told of every status change of an item in an audio cache map.
public interface CacheStatusListener
{
    /**
     * key names the item whose status has just become the given one.
     */
    void onStatusChanged(String key, CacheStatus status);
}
