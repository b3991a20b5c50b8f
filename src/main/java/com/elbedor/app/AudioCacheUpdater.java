package com.elbedor.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service, started in the foreground, that marks KEY as downloaded at PATH in the cache file
// AUDIO_CACHE_FILENAME (a cache other than the current one) and saves that file. It broadcasts
// SAVED with KEY, PATH and the extras it was given, CANCELLED or ERROR.
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra("com.elbedor.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elbedor.app.extra.KEY");
        String path = intent.getStringExtra("com.elbedor.app.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing or empty file name, is answered with ERROR.
        if ("com.elbedor.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0)
        {
            try {
                // the cache in memory, if that file is registered, else the one stored in the file
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A map built here is not registered; it serves this one save only.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        // No loader is passed, so this read cannot be cancelled; a damaged file
                        // ends in the catch below as ERROR.
                        AudioCacheLoader.load(this, filename, cache, null);
                    }
                    catch (FileNotFoundException exc) {
                        // no file yet: it is created with this item
                    }
                }
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                // Cancellation is checked once, before the write, which then runs to the end.
                result = (!cancelled && AudioCacheSaver.save(this, filename, cache, null)) ? "SAVED" : "CANCELLED";
            }
            catch (IOException | IllegalArgumentException exc) {
                exc.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.elbedor.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so KEY, PATH and the file name come back with every
        // result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
