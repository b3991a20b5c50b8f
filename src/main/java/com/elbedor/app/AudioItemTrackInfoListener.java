/*
 * Callback that fills the player's info fields from a track's metadata and then opens dialog 2. It
 * closes dialog 3 and clears earlier info, takes title and location from the AudioItem and album,
 * artist and genre from the TrackInfo, applies them, marks the info ready and refreshes.
 */
package com.elbedor.app;

////////////////////////////////////////////////////////////////////////
//
// Shows the info dialog with the loaded track info
//
////////////////////////////////////////////////////////////////////////

final class AudioItemTrackInfoListener implements TrackInfoListener {
		
	final Audioplayer_1592620380_9066ee76db player;
	final AudioItem audioItem;
	
	AudioItemTrackInfoListener(Audioplayer_1592620380_9066ee76db audioplayer, AudioItem audioitem) {
		player = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		player.removeDialog(3);
		player.clearTrackInfo();
        player.infoTitle = audioItem.title;
        // A null trackinfo still opens the dialog, with blank album, artist and genre.
        if (trackinfo != null) {
        	player.infoAlbum = trackinfo.album;
        	player.infoArtist = trackinfo.artist;
        	player.infoGenre = trackinfo.genre;
        } else {
        	player.infoAlbum = "";
        	player.infoArtist = "";
        	player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoLocation = audioItem.location;
    	player.applyTrackInfo();
        // Set after applyTrackInfo, and dialog 2 is shown last, once its fields are filled.
        player.trackInfoReady = true;
        player.refreshTrackInfo();
        player.showDialog(2);
	}
	
}
