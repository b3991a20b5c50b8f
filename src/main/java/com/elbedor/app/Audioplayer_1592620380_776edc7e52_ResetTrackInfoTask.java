package com.elbedor.app;

/**
 * Shows the track info dialog with only the item's own fields filled.
 */
final class Audioplayer_1592620380_776edc7e52_ResetTrackInfoTask implements Runnable {
    final Audioplayer_1592620380_9066ee76db player;
    final AudioItem item;
    Audioplayer_1592620380_776edc7e52_ResetTrackInfoTask(
            Audioplayer_1592620380_9066ee76db audioplayer, AudioItem item)
    {
        super();
        this.player = audioplayer;
        this.item = item;
    }
    
    /*
     * Updates local fields and calls showDialog to display
     * the dialog on the UI thread.
     */
    @Override
    public final void run() {
        // Remove the loading dialog
        player.removeDialog(3);
        // Also sets trackInfoReady to false, so dialog 2 cannot be built from half-set fields.
        player.clearTrackInfo();
        // Here the dialog is prepared before the fields are assigned, unlike the track info
        // listener, so it may show the previous track's values.
        player.refreshTrackInfo();
        player.infoTitle = item.title;
        // Artist, album and year are blanked, so only title and file come from the item.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        // Enable or disable buttons in the dialog
        player.applyTrackInfo();
        // Set only after applyTrackInfo, so a dialog built from now on has the finished text.
        player.trackInfoReady = true;
        // Show the track info dialog
        player.showDialog(2);
    }
}
