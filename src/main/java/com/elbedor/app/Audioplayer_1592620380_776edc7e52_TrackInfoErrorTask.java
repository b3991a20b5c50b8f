package com.elbedor.app;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user that the
 * track information could not be got.
 */
final class Audioplayer_1592620380_776edc7e52_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1592620380_9066ee76db player;
    Audioplayer_1592620380_776edc7e52_TrackInfoErrorTask(
            Audioplayer_1592620380_9066ee76db audioplayer)
    {
        super();
        this.player = audioplayer;
    }
    
    /**
     * Posted with runOnUiThread when the loaded track has no file; removeDialog and Toast need the
     * UI thread.
     */
    @Override
    public final void run() {
        // Dismisses the loading dialog so the toast is not left behind an open progress dialog.
        player.removeDialog(3);
        Toast.makeText(player, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
             .show();
    }
}
