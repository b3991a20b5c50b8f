/*
 * Links one audio item to a track load: the loaded track is handed back with that item to the
 * audioplayer, and some errors leave their message on it.
 */
package com.elbedor.app;

final class Audioplayer_1592620380_9ffd68ffbf_TrackLoadCallback implements TrackLoader.TrackLoadListener {

    final Audioplayer_1592620380_9066ee76db audioplayer;

	final AudioItem item;
    
    Audioplayer_1592620380_9ffd68ffbf_TrackLoadCallback(Audioplayer_1592620380_9066ee76db audioplayer,
			AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		audioplayer.handleTrackLoaded(item, track);
	}

	@Override
	public final void onError(String error, int code) {
	    // Keep the message only for these error codes
	    if (code == -3 || code == -1)
        {
            // Any other code skips this, so a message stored earlier stays in trackLoadError.
            audioplayer.trackLoadError = error;
        }
	}
}
