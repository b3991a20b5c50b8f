package com.elbedor.app;

final class Audioplayer_1592620380_c9771b9466$17 implements TrackInfoListener
{
    final Audioplayer_1592620380_c9771b9466 owner;
    final AudioItem item;

    Audioplayer_1592620380_c9771b9466$17(Audioplayer_1592620380_c9771b9466 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;


    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 shows the track info.
        this.owner.removeDialog(3);
        Audioplayer_1592620380_c9771b9466.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // When there is no ID3 info, empty strings are used so the dialog never shows null.
        if(trackInfo != null) //to get rid of Null's in ID3 Context
        {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        // The comment field is always cleared, whether or not track info was loaded.
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1592620380_c9771b9466.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1592620380_c9771b9466.access$5500(this.owner);
        this.owner.showDialog(2);
    }

}
