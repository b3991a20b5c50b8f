/*
 * Fills the player's info fields with only the AudioItem's title and location, blanking album,
 * artist, genre and comment, then shows dialog 2. Unlike AudioItemTrackInfoListener, it calls
 * refreshTrackInfo before the fields are set and applied, not after trackInfoReady is raised.
 */
package com.elbedor.app;

////////////////////////////////////////////////////////////////////////
//
// Shows the info dialog without track details
//
////////////////////////////////////////////////////////////////////////

final class AudioItemTrackInfoRunnable implements Runnable {
        			
	final Audioplayer_1592620380_9066ee76db player;
	final AudioItem audioItem;
	
	AudioItemTrackInfoRunnable(Audioplayer_1592620380_9066ee76db audioplayer, AudioItem audioitem) {
        player = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.refreshTrackInfo();
        player.infoTitle = audioItem.title;
        player.infoAlbum = "";
        player.infoArtist = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = audioItem.location;
    	player.applyTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
	}
	
}
