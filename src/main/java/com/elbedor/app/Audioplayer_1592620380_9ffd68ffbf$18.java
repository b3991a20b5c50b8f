package com.elbedor.app;

final class Audioplayer_1592620380_9ffd68ffbf$18 implements Runnable {

    final Audioplayer_1592620380_9ffd68ffbf audioplayer;

	final AudioItem item;
    
    Audioplayer_1592620380_9ffd68ffbf$18(Audioplayer_1592620380_9ffd68ffbf audioplayer,
			AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Audioplayer_1592620380_9ffd68ffbf.access$5300(audioplayer);
		// Here access$5500 runs before the fields are filled, while in the info listener it runs
		// after.
		Audioplayer_1592620380_9ffd68ffbf.access$5500(audioplayer);
		
		// Prepare all empty details
		audioplayer.trackTitle = item.title;
		// This path never has album info, so every detail except title and description is empty.
		audioplayer.trackAlbum = "";
		audioplayer.trackArtist = "";
		audioplayer.trackYear = "";
		audioplayer.trackPath = "";
		audioplayer.trackDescription = item.description;
		
		Audioplayer_1592620380_9ffd68ffbf.access$5100(audioplayer);

		audioplayer.showingTrackInfo = true;

		audioplayer.showDialog(2);
	}
}
