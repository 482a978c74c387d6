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
        // Clearing comes first so the fields set below are not wiped.
        Audio487891.clearTrackInfo(audio);
        audio.infoFileName = item.fileName;

        // When no info was loaded, empty strings are used so the fields are never null. The
        // comment is always cleared.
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
        Audio487891.updateTrackFields(audio);
        audio.infoDialogShown = true;
        Audio487891.prepareView(audio);
        audio.showDialog(2);
    }
}
