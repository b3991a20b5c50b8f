package com.elbedor.app;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	final Audioplayer_1592620380_9066ee76db player;

	TrackInfoFailureRunnable(Audioplayer_1592620380_9066ee76db audioplayer) {
        player = audioplayer;
	}

	@Override
	public final void run() {
        player.removeDialog(3);
		// Dialog 3 is closed first so it does not stay open behind the message.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
