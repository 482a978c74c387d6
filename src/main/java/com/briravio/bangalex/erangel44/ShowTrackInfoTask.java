/*
 * Runnable that fills the info fields on audio for one item, with only the file name and path set
 * and title, artist, album and comment left empty, then shows dialog 2.
 */
package com.briravio.bangalex.erangel44;

final class ShowTrackInfoTask implements Runnable {
    final Audio487891 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio487891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endTrackInfoRequest();
        audio.refreshPlayButton();
        audio.infoFileName = item.fileName;
        // The metadata fields are blanked so that values left by an earlier item do not appear in
        // this dialog.
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoFilePath = item.path;
        audio.updateTrackFields();
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
