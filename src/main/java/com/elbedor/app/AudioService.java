package com.elbedor.app;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

// Service that plays a cached track file with MediaPlayer, in the foreground, under a notification
// that names the playlist the playlist managers handed to it.
public class AudioService extends Service implements MediaPlayer.OnCompletionListener
{
    static final String ACTION_PLAY = "com.elbedor.app.AudioService.action.PLAY";

    // playlist in use, handed by the playlist managers
    static volatile Playlist playlist;

    MediaPlayer player;

    // a playlist was loaded from its file
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // a playlist was expanded; the expanded playlist is handed
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            String path = intent.getStringExtra("com.elbedor.app.extra.PATH");
            // A second PLAY releases the playing track before starting the new one.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(path);
                player.prepare();
                player.start();
                // the channel is the one that AudioCacheService, started with the player screen, creates
                Playlist current = playlist;
                // Shown only after playback has started; current holds a single read of the
                // volatile field, so the null check and the name agree.
                startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(current != null ? current.name : getString(R.string.app_name))
                        .setContentText(new File(path).getName())
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true)
                        .build());
            }
            catch (IOException exc) {
                // The failed player stays in the field until onDestroy releases it.
                exc.printStackTrace();
                stopSelf();
            }
        }
        // Not restarted after the process is killed, so playback does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service can only be started, not bound.
        return null;
    }
}
