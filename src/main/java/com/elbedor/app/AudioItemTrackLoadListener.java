/*
 * Passes a finished load to the player's handleTrackLoaded together with the AudioItem this
 * listener was created for, and keeps some error messages in player.trackLoadError.
 */
package com.elbedor.app;

////////////////////////////////////////////////////////////////////////
//
// AudioItem as TrackLoadListener implementation
//
////////////////////////////////////////////////////////////////////////

final class AudioItemTrackLoadListener implements TrackLoader.TrackLoadListener {
	
    final Audioplayer_1592620380_9066ee76db player;
    final AudioItem audioItem;

    AudioItemTrackLoadListener(Audioplayer_1592620380_9066ee76db audioplayer, AudioItem audioitem) {
        player = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedtrack) {
		player.handleTrackLoaded(audioItem, loadedtrack);
	}

	@Override
	public final void onError(String s, int errorCode) {
        // Only codes -3 and -1 store the message; any other code is dropped and the previous
        // trackLoadError stays.
        if (errorCode == -3 || errorCode == -1)
        	player.trackLoadError = s;
	}
	
}
