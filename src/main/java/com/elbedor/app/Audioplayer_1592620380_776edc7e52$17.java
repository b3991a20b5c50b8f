package com.elbedor.app;

/**
 * TrackInfoListener called when the track information 
 * has been loaded.
 */
final class Audioplayer_1592620380_776edc7e52$17 implements TrackInfoListener {
    final Audioplayer_1592620380_776edc7e52 player;
    final AudioItem val$item;
    Audioplayer_1592620380_776edc7e52$17(
            Audioplayer_1592620380_776edc7e52 audioplayer, AudioItem item)
    {
        super();
        this.player = audioplayer;
        this.val$item = item;
    }
    
    /*
     * Updates local fields and calls showDialog to display
     * the dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Remove the loading dialog
        player.removeDialog(3);
        player.setPlayerControlsEnabled();
        player.trackTitle = val$item.title;
        // Null info clears artist, album and year so values from a previously shown track do not
        // remain.
        if (info != null) {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackYear = info.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackFile = val$item.file;
        // Enable or disable buttons in the dialog
        player.setTrackInfoDialogButtonsEnabled();
        player.showingTrackInfo = true;
        // Prepared after the fields are set so the dialog shows this track's values.
        player.prepareTrackInfoDialog();
        // Show the track info dialog
        player.showDialog(2);
    }
}
