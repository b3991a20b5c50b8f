/*
 * Runnable run when a track-info request fails: it removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info string over outer.
 */
package com.elbedor.app;

import android.widget.Toast;

//  Error handler for track info requests
final class TrackInfoErrorTask
implements Runnable {
    final Audioplayer_1592620380_9066ee76db outer;

//  Constructor

    TrackInfoErrorTask(Audioplayer_1592620380_9066ee76db outer) {
        this.outer = outer;
    }

//  Runnable interface method

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
                .show();
    }
}
