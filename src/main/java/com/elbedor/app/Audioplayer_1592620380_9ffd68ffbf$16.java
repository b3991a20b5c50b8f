package com.elbedor.app;

final class Audioplayer_1592620380_9ffd68ffbf$16 implements TrackLoader.TrackLoadListener {

    final Audioplayer_1592620380_9ffd68ffbf audioplayer;

	final AudioItem item;
    
    Audioplayer_1592620380_9ffd68ffbf$16(Audioplayer_1592620380_9ffd68ffbf audioplayer,
			AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(LoadedTrack item)
	{
		// Passes both the requested AudioItem and the loaded details.
		Audioplayer_1592620380_9ffd68ffbf.access$3300(audioplayer, this.item, item);
	}

	@Override
	public final void onLoadError(String error, int code) {
	    // Keep the message only for these error codes
	    if (code == -3 || code == -1)
        {
            audioplayer.trackErrorMessage = error;
        }
	}
}
