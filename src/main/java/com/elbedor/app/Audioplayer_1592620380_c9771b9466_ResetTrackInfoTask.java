package com.elbedor.app;

/**
 * Runnable that shows dialog 2 with the item's title and description only, because no tags are
 * read on this path.
 */
final class Audioplayer_1592620380_c9771b9466_ResetTrackInfoTask
    implements Runnable
{

    Audioplayer_1592620380_c9771b9466_ResetTrackInfoTask(Audioplayer_1592620380_9066ee76db activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;


    }

    @Override
    public final void run()
    {
        // Same dialog change as the info listener, but artist, album and genre are always empty,
        // and refreshTrackInfo runs before the fields are set.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfo();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfo();
        // Set only after applyTrackInfo has taken the filled fields.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    final Audioplayer_1592620380_9066ee76db owner;
    final AudioItem item;
}
