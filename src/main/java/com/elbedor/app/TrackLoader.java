package com.elbedor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

//  Gets an item's file into the audio cache through the bound AudioCacheApi and the AudioCache
//  broadcasts. A failure is told to onError (-1 the download failed, -3 no network), and every
//  load ends in onTrackLoaded, with no file when it failed.
final class TrackLoader extends BroadcastReceiver {

    interface TrackLoadListener {
        void onTrackLoaded(LoadedTrack loadedTrack);

        void onError(String error, int exceptionType);
    }

    private final Context context;
    private final AudioCacheApi audioCache;
    private final AudioItem audioItem;
    private final TrackLoadListener listener;

    TrackLoader(Context context, AudioCacheApi audioCache, AudioItem audioItem, TrackLoadListener listener) {
        this.context    = context;
        this.audioCache = audioCache;
        this.audioItem  = audioItem;
        this.listener   = listener;
    }

    void start() {
        // Registered before queueDownload, so a broadcast sent during the call is not missed.
        IntentFilter filter = new IntentFilter("com.elbedor.app.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.elbedor.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.elbedor.app.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // false means the download could not even be queued. The network check only picks the
        // message and the code.
        if (!audioCache.queueDownload(audioItem.location)) {
            if (NetworkUtils.isNetworkAvailable()) {
                finish(context.getString(R.string.unable_to_download, audioItem.location), -1);
            } else {
                finish(context.getString(R.string.no_network), -3);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.elbedor.app.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
            // ERROR names the file under FILE, not FROM_URI. Errors of other files are ignored.
            if (audioItem.location.equals(intent.getStringExtra("com.elbedor.app.extra.FILE"))) {
                finish(intent.getStringExtra("com.elbedor.app.extra.ERROR_MESSAGE"), -1);
            }
        } else if (audioItem.location.equals(intent.getStringExtra("com.elbedor.app.extra.FROM_URI"))) {
            // Unregistered first, so a later broadcast for the same location can't report a second
            // time.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onTrackLoaded(new LoadedTrack(new File(intent.getStringExtra("com.elbedor.app.extra.TO_PATH"))));
        }
    }

    private void finish(String error, int exceptionType) {
        // onError always comes before onTrackLoaded with a null file, so a listener has the
        // message before the load ends.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onError(error, exceptionType);
        listener.onTrackLoaded(new LoadedTrack(null));
    }
}
