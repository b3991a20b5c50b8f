/*
 * Runnable that, when run, removes the audioplayer's dialog 3 and then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.elbedor.app;

import android.widget.Toast;

final class Audioplayer_1592620380_9ffd68ffbf_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1592620380_9066ee76db audioplayer;

    Audioplayer_1592620380_9ffd68ffbf_TrackInfoErrorTask(Audioplayer_1592620380_9066ee76db audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	/**
	 * Closes the dialog and displays an error message.
	 */
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		// The audioplayer itself serves as the Context for the toast.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
