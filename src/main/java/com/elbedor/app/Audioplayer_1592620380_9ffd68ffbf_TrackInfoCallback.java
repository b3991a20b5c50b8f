package com.elbedor.app;

/**
 * TrackInfoListener that shows one item's tags in dialog 2, while the title and description come
 * from the item itself.
 */
final class Audioplayer_1592620380_9ffd68ffbf_TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1592620380_9066ee76db audioplayer;

	final AudioItem item;
    
    Audioplayer_1592620380_9ffd68ffbf_TrackInfoCallback(Audioplayer_1592620380_9066ee76db audioplayer, AudioItem item)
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
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 shows the details.
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfo();
		 
		// Prepare all details
		audioplayer.infoTitle = item.title;
		if (info != null)
		{
			// A present TrackInfo can still hold null in single tags, because extractMetadata
			// gives null for a tag the file lacks.
			audioplayer.infoAlbum = info.album;
			audioplayer.infoArtist = info.artist;
			audioplayer.infoYear = info.year;
		 
		}
		else
		{
			// Empty strings are used instead of null when no info was returned, so the fields can
			// be shown directly.
			audioplayer.infoAlbum = "";
			audioplayer.infoArtist = "";
			audioplayer.infoYear = "";
		}
		// The path is always cleared on this path, even when info is present.
		audioplayer.infoLocation = "";
		audioplayer.infoDescription = item.description;
		
		audioplayer.applyTrackInfo();
				    	
		// The flag is set before the dialog is shown.
		audioplayer.trackInfoReady = true;

		// Runs after the fields and the flag are set, unlike in the reset task.
		audioplayer.refreshTrackInfo();
		audioplayer.showDialog(2);
	}
}
