package com.elbedor.app;

/**
 * TrackInfoListener called when the track information 
 * has been loaded.
 */
final class Audioplayer_1592620380_776edc7e52_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1592620380_9066ee76db player;
    final AudioItem item;
    Audioplayer_1592620380_776edc7e52_TrackInfoCallback(
            Audioplayer_1592620380_9066ee76db audioplayer, AudioItem item)
    {
        super();
        this.player = audioplayer;
        this.item = item;
    }
    
    /*
     * Updates local fields and calls showDialog to display
     * the dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Remove the loading dialog
        player.removeDialog(3);
        // Genre and description stay empty from here; only artist, album and year are taken from
        // info.
        player.clearTrackInfo();
        player.infoTitle = item.title;
        // Null info clears artist, album and year so values from a previously shown track do not
        // remain.
        if (info != null) {
            // Null values from info do no harm: appendInfo skips them like empty ones.
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoLocation = item.location;
        // Enable or disable buttons in the dialog
        player.applyTrackInfo();
        // Must be true before showDialog(2), since onCreateDialog builds that dialog only when it
        // is set.
        player.trackInfoReady = true;
        // Prepared after the fields are set so the dialog shows this track's values.
        player.refreshTrackInfo();
        // Show the track info dialog
        player.showDialog(2);
    }
}
