/*
 * Loads a saved audio cache file into an AudioCacheMap on the IntentService worker thread, one
 * intent at a time. onHandleIntent gets the map registered under the file name, or creates and
 * registers one, then calls load. load reads a record count and then, for each record, a key,
 * path, size, status name and downloaded flag. That is the same layout AudioCacheSaver.save
 * writes. The cancelled flag, set in onDestroy, lets load stop between records, and the entries
 * read so far stay in the map.
 */
package com.elbedor.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.app.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Service that reads the private file FILENAME into the cache map registered under that name,
// registering one when there is none, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
// with MERGE_AND_DELETE passed back.
public class AudioCacheLoader extends IntentService
{
    /**
     * Volatile because onDestroy sets it on the main thread while load reads it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // This map has no delete listener, so if it passes its capacity while loading,
                // files of dropped entries are deleted with no report.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.registerCache(filename, cache);
            }
            // The map is registered before loading, so a cancelled load leaves a partly filled map
            // registered and still broadcasts, as CANCELLED.
            result = load(this, filename, cache, this) ? "LOADED" : "CANCELLED";
        }
        catch (FileNotFoundException exc) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException exc) {
            exc.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.elbedor.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FILENAME", filename);
        broadcast.putExtra("com.elbedor.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elbedor.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // reads the private file into the cache; returns false when the loader was cancelled meanwhile
    static boolean load(Context context, String filename, AudioCacheMap cache, AudioCacheLoader loader) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            // A count of zero or less reads no records. A file that ends before count records
            // raises EOFException, an IOException, which onHandleIntent reports as ERROR.
            for (int count = in.readInt(); count > 0; count--)
            {
                // loader is null when AudioCacheUpdater calls this, so that load cannot be
                // cancelled.
                if (loader != null && loader.cancelled) {
                    return false;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                // A key read twice keeps the later item, and a put past the map's capacity drops
                // the eldest entry and deletes its file.
                cache.put(key, item);
            }
        }
        return true;
    }
}
