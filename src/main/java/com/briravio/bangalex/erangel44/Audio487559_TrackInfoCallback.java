/*
 * When a track-info load finishes, fills the player's info fields and shows them. It first removes
 * dialog 3 and ends the request. Title and description come from the item; artist, album and genre
 * come from the result, or become empty strings if it is null. The fields are then applied and
 * dialog 2 is shown.
 */
package com.briravio.bangalex.erangel44;

final class Audio487559_TrackInfoCallback implements LoadCallback {

    final Audio487559 outer;
    final AudioItem item;

    Audio487559_TrackInfoCallback(Audio487559 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.endTrackInfoRequest();
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackFields();
        outer.showingTrackInfo = true;
        outer.refreshPlayButton();
        outer.showDialog(2);
    }
}
