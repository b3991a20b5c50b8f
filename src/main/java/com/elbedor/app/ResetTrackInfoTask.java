package com.elbedor.app;

//  Shows the track info dialog with empty tag fields
final class ResetTrackInfoTask
implements Runnable {
    final Audioplayer_1592620380_9066ee76db outer;

    private final AudioItem audioItem;

//  Constructor

    ResetTrackInfoTask(Audioplayer_1592620380_9066ee76db outer, AudioItem audioItem) {
    	this.outer     = outer;
        this.audioItem = audioItem;
    }

//  Runnable interface method

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      // This refresh runs before the fields are filled in, unlike TrackInfoCallback, which
      // refreshes after applyTrackInfo.
      outer.refreshTrackInfo();
      // Only the title and location come from the item; all tag fields are left blank.
      outer.infoTitle    = audioItem.title;
      outer.infoAlbum    = "";
      outer.infoArtist   = "";
      outer.infoYear     = "";
      outer.infoComment  = "";
      outer.infoLocation = audioItem.location;
      outer.applyTrackInfo();
      outer.trackInfoReady = true;
//      Show the track info dialog
      outer.showDialog(2);
    }
}
