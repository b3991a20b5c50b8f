/*
 * Passes a finished track load, together with the AudioItem given at construction, to the owner's
 * handleTrackLoaded.
 */
package com.elbedor.app;

final class Audioplayer_1592620380_c9771b9466_TrackLoadCallback implements TrackLoader.TrackLoadListener
{
    final Audioplayer_1592620380_9066ee76db owner;
    final AudioItem item;

    Audioplayer_1592620380_c9771b9466_TrackLoadCallback(Audioplayer_1592620380_9066ee76db owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;


    }

    @Override
    public final void onTrackLoaded(LoadedTrack track)
    {
        this.owner.handleTrackLoaded(this.item, track);
    }

    @Override
    public final void onError(String error, int errCode)
    {
        // Only error codes -3 and -1 store the message in trackLoadError; any other code is
        // ignored.
        if (errCode == -3 || errCode == -1)
        {
            this.owner.trackLoadError  = error;
        }
    }

}
