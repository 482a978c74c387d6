/*
 * Runnable that skips the metadata lookup for an item. It closes the pending info request and
 * refreshes the play button before it assigns the fields.
 */
package com.briravio.bangalex.erangel44;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, genre and comment are
 * blanked.
 */
final class Audio487563_BlankTrackInfo implements Runnable {
    final Audio487563 outer;
    final AudioItem item;

    Audio487563_BlankTrackInfo(Audio487563 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // removeDialog makes Android discard dialog 3 instead of caching it, so the next
        // showDialog(3) recreates it.
        outer.removeDialog(3);
        outer.endTrackInfoRequest();
        outer.refreshPlayButton();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackFields();
        // Assigned after updateTrackFields and just before showDialog(2), matching
        // Audio487563_TrackInfoCallback.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
