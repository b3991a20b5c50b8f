/*
 * Writes the audio cache map registered under FILENAME to that private file, in the foreground, on
 * the IntentService worker thread. save writes the entry count, then each entry's key, path, size,
 * status name and downloaded flag, which AudioCacheLoader.load reads back in the same order. The
 * cancelled flag, set in onDestroy, stops the write between entries. save and savingNotification
 * are static so that AudioCacheUpdater can use them without this service.
 */
package com.elbedor.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

// Service, started in the foreground, that writes the cache map registered under FILENAME to that
// private file, and broadcasts SAVED, CANCELLED or ERROR.
public class AudioCacheSaver extends IntentService
{
    /**
     * Volatile because onDestroy runs on the main thread while save checks it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Started in the foreground before anything else, so the service stays in the foreground
        // for the whole write; stopForeground(true) at the end also removes the notification.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or when the write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                result = save(this, filename, cache, this) ? "SAVED" : "CANCELLED";
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.elbedor.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FILENAME", filename);
        // TIMESTAMP is copied from the request unchanged, 0 when the request had none.
        broadcast.putExtra("com.elbedor.app.extra.TIMESTAMP", intent.getLongExtra("com.elbedor.app.extra.TIMESTAMP", 0L));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    // the notification of a service that saves a cache file in the foreground
    static Notification savingNotification(Context context)
    {
        // Uses the same "audio_cache" channel as AudioService's playing notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    // writes the cache to the private file; returns false when the saver was cancelled meanwhile
    static boolean save(Context context, String filename, AudioCacheMap cache, AudioCacheSaver saver) throws IOException
    {
        // The entries are copied first, so the count written and the records that follow come from
        // one list.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(cache.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                if (saver != null && saver.cancelled) {
                    return false;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF rejects a null path with NullPointerException; CacheItem starts with ""
                // rather than null. A string longer than 65535 encoded bytes throws
                // UTFDataFormatException, an IOException.
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
            }
        }
        return true;
    }
}
