/*
 * Fills the owner's info fields when track info arrives and then shows the info dialog. The title
 * and description come from the AudioItem; artist, album and genre come from trackInfo, or are set
 * to empty strings when it is null.
 */
package com.elbedor.app;

final class Audioplayer_1592620380_c9771b9466_TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1592620380_9066ee76db owner;
    final AudioItem item;

    Audioplayer_1592620380_c9771b9466_TrackInfoCallback(Audioplayer_1592620380_9066ee76db owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;


    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.infoTitle = this.item.title;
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
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.applyTrackInfo();
        this.owner.trackInfoReady = true;
        // This refresh runs only after the fields are applied and trackInfoReady is set.
        this.owner.refreshTrackInfo();
        this.owner.showDialog(2);
    }

}
