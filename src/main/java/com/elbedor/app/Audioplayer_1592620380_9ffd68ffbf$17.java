package com.elbedor.app;

final class Audioplayer_1592620380_9ffd68ffbf$17 implements TrackInfoListener {

    final Audioplayer_1592620380_9ffd68ffbf audioplayer;

	final AudioItem item;
    
    Audioplayer_1592620380_9ffd68ffbf$17(Audioplayer_1592620380_9ffd68ffbf audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
     * Receives the track information and shows the track info dialog; empty details are used
     *  when no information was returned.
     * @param info	TrackInfo object with the track details, or <b>null</b>.
     */
	@Override
	public final void onAlbumInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 shows the details.
		audioplayer.removeDialog(3);
		Audioplayer_1592620380_9ffd68ffbf.access$5300(audioplayer);
		 
		// Prepare all details
		audioplayer.trackTitle = item.title;
		if (info != null)
		{
			audioplayer.trackAlbum = info.album;
			audioplayer.trackArtist = info.artist;
			audioplayer.trackYear = info.year;
		 
		}
		else
		{
			// Empty strings are used instead of null when no info was returned, so the fields can
			// be shown directly.
			audioplayer.trackAlbum = "";
			audioplayer.trackArtist = "";
			audioplayer.trackYear = "";
		}
		// The path is always cleared on this path, even when info is present.
		audioplayer.trackPath = "";
		audioplayer.trackDescription = item.description;
		
		Audioplayer_1592620380_9ffd68ffbf.access$5100(audioplayer);
				    	
		// The flag is set before the dialog is shown.
		audioplayer.showingTrackInfo = true;

		Audioplayer_1592620380_9ffd68ffbf.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
