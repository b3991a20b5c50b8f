package com.elbedor.app;

/**
 * Shows the track info dialog with only the item's own fields filled.
 */
final class Audioplayer_1592620380_776edc7e52$18 implements Runnable {
    final Audioplayer_1592620380_9066ee76db player;
    final AudioItem val$item;
    Audioplayer_1592620380_776edc7e52$18(
            Audioplayer_1592620380_9066ee76db audioplayer, AudioItem item)
    {
        super();
        this.player = audioplayer;
        this.val$item = item;
    }
    
    /*
     * Updates local fields and calls showDialog to display
     * the dialog on the UI thread.
     */
    @Override
    public final void run() {
        // Remove the loading dialog
        player.removeDialog(3);
        player.clearTrackInfo();
        // Here the dialog is prepared before the fields are assigned, unlike the track info
        // listener, so it may show the previous track's values.
        player.refreshTrackInfo();
        player.infoTitle = val$item.title;
        // Artist, album and year are blanked, so only title and file come from the item.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = val$item.location;
        // Enable or disable buttons in the dialog
        player.applyTrackInfo();
        player.trackInfoReady = true;
        // Show the track info dialog
        player.showDialog(2);
    }
}
