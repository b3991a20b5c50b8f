package com.elbedor.app;

/**
 * Runnable that shows dialog 2 with only the item's own title and description, after clearing
 * every other detail.
 */
final class Audioplayer_1592620380_9ffd68ffbf_ResetTrackInfoTask implements Runnable {

    final Audioplayer_1592620380_9066ee76db audioplayer;

	final AudioItem item;
    
    Audioplayer_1592620380_9ffd68ffbf_ResetTrackInfoTask(Audioplayer_1592620380_9066ee76db audioplayer,
			AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfo();
		// Here refreshTrackInfo runs before the fields are filled, while in the info listener it runs
		// after.
		audioplayer.refreshTrackInfo();
		
		// Prepare all empty details
		audioplayer.infoTitle = item.title;
		// This path never has album info, so every detail except title and description is empty.
		audioplayer.infoAlbum = "";
		audioplayer.infoArtist = "";
		audioplayer.infoYear = "";
		audioplayer.infoLocation = "";
		audioplayer.infoDescription = item.description;
		
		audioplayer.applyTrackInfo();

		// Raised only after applyTrackInfo has taken the filled fields.
		audioplayer.trackInfoReady = true;

		audioplayer.showDialog(2);
	}
}
