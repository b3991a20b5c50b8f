package com.elbedor.app;

//  Listener for the results of loading an audio item
final class TrackLoadCallback
implements TrackLoader.TrackLoadListener {
    final Audioplayer_1592620380_9066ee76db outer;

    private final AudioItem audioItem;

//  Constructor

    TrackLoadCallback(Audioplayer_1592620380_9066ee76db outer, AudioItem audioItem) {
    	this.outer     = outer;
        this.audioItem = audioItem;
    }

//  TrackLoadListener interface methods

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        outer.handleTrackLoaded(audioItem, loadedTrack);
    }

    @Override
    public final void onError(String error, int exceptionType) {
//		Only these error types are kept for the player
        if (exceptionType == -3
        ||  exceptionType == -1) {
            // Only the error text is stored; no dialog or other UI is updated from here.
            outer.trackLoadError = error;
        }
    }
}
