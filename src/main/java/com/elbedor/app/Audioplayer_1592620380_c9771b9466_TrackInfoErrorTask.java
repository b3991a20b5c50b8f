/*
 * Error path for track info: it removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string, using the owner as the Context.
 */
package com.elbedor.app;

import android.widget.Toast;

final class Audioplayer_1592620380_c9771b9466_TrackInfoErrorTask
    implements Runnable
{

    Audioplayer_1592620380_c9771b9466_TrackInfoErrorTask(Audioplayer_1592620380_9066ee76db activity)
    {
        owner = activity;

    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and a long toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1592620380_9066ee76db owner;
}
