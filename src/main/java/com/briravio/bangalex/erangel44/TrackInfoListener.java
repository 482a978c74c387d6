/*
 * Callback that copies title, artist and album from a loaded TrackInfo into the info fields on
 * audio for its item, then shows dialog 2. Unlike ShowTrackInfoTask, it refreshes the play button
 * after the fields are set.
 */
package com.briravio.bangalex.erangel44;

final class TrackInfoListener implements LoadCallback {
    final Audio487891 audio;
    final AudioItem item;

    TrackInfoListener(Audio487891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        audio.removeDialog(3);
        // The pending request ends before the fields below are set.
        audio.endTrackInfoRequest();
        audio.infoFileName = item.fileName;

        // A null info is treated as having no metadata: title, artist and album become empty
        // strings, not null.
        if (info != null) {
            audio.infoTitle = info.title;
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }

        audio.infoComment = "";
        audio.infoFilePath = item.path;
        audio.updateTrackFields();
        audio.infoDialogShown = true;
        audio.refreshPlayButton();
        audio.showDialog(2);
    }
}
