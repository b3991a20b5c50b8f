/*
 * Receives the track-info result for one audio item and fills outer's info fields. Title and
 * location always come from the audio item, while album, artist and year come from the result, or
 * are empty strings when it is null. It then applies the fields, marks them ready, refreshes, and
 * swaps dialog 3 for dialog 2.
 */
package com.elbedor.app;

//  Listener for track info results
final class TrackInfoCallback
implements TrackInfoListener {
    final Audioplayer_1592620380_9066ee76db outer;

    private final AudioItem audioItem;

//  Constructor

    TrackInfoCallback(Audioplayer_1592620380_9066ee76db outer, AudioItem audioItem) {
    	this.outer     = outer;
        this.audioItem = audioItem;
    }

//  TrackInfoListener interface methods

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.infoAlbum  = trackInfo.album;
            outer.infoArtist = trackInfo.artist;
            outer.infoYear   = trackInfo.year;
        } else {
            outer.infoAlbum  = "";
            outer.infoArtist = "";
            outer.infoYear   = "";
        }
      outer.infoComment  = "";
      outer.infoLocation = audioItem.location;
      outer.applyTrackInfo();
      outer.trackInfoReady = true;
      outer.refreshTrackInfo();
//    Show the track info dialog
      outer.showDialog(2);
    }
}
