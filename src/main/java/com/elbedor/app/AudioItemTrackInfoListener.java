package com.elbedor.app;

////////////////////////////////////////////////////////////////////////
//
// Shows the info dialog with the loaded track info
//
////////////////////////////////////////////////////////////////////////

final class AudioItemTrackInfoListener implements TrackInfoListener {
		
	final Audioplayer_1592620483_236ad29638 player;
	final AudioItem audioItem;
	
	AudioItemTrackInfoListener(Audioplayer_1592620483_236ad29638 audioplayer, AudioItem audioitem) {
		player = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Closes dialog 3 before showing info dialog 2.
		player.removeDialog(3);
		player.refreshView();
        player.infoTitle = audioItem.title;
        // With no track info, the fields are cleared so values from the previous track are not
        // shown.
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
        player.infoPath = audioItem.path;
    	player.showInfo();
        // Set after showInfo, and dialog 2 is shown last, once its fields are filled.
        player.infoReady = true;
        player.setView();
        player.showDialog(2);
	}
	
}
