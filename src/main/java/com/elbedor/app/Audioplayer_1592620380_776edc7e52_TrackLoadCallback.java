/*
 * Passes track-load results to the player: a loaded track goes to handleTrackLoaded together with
 * the item this callback was built for, while an error only records its message.
 */
package com.elbedor.app;

/**
 * Listens for loaded track results and shows the track information.
 */
final class Audioplayer_1592620380_776edc7e52_TrackLoadCallback implements TrackLoader.TrackLoadListener {
    final Audioplayer_1592620380_9066ee76db player;
    final AudioItem item;
    Audioplayer_1592620380_776edc7e52_TrackLoadCallback(
            Audioplayer_1592620380_9066ee76db player, AudioItem item)
    {
        super();
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        player.handleTrackLoaded(item, track);
    }
    
    @Override
    public final void onError(String msg, int errorCode) {
        // Only these error codes keep the message
        switch (errorCode) {
        // Only codes -3 and -1 store the message in trackLoadError; any other code leaves the
        // previous value unchanged.
        case -3:
            player.trackLoadError = msg;
            break;
        case -1:
            player.trackLoadError = msg;
            break;
        }
    }
}
