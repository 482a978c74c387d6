/*
 * Runnable that opens dialog 2 for an item without looking up metadata. It removes dialog 3, ends
 * the pending request and refreshes the play button first. Then it keeps the item's title and file
 * name and blanks artist, album, genre and comment.
 */
package com.briravio.bangalex.erangel44;

final class Audio487897_BlankTrackInfo implements Runnable {
    final Audio487897 owner;

    final AudioItem item;

    Audio487897_BlankTrackInfo(Audio487897 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoRequest();
        owner.refreshPlayButton();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        // On this screen the last slot is the item's file name, not a path or description.
        owner.trackFileName = item.fileName;
        owner.updateTrackFields();
        // Set before showDialog so the dialog is built with the info view enabled.
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
