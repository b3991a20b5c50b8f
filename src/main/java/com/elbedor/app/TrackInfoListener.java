package com.elbedor.app;

//  Listener for the tags read from a track's file
interface TrackInfoListener {
    /**
     * trackInfo may be null. Implementations then show empty details.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
