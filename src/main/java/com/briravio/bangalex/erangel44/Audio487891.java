package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487891: its playlist comes from Audio487891_PlaylistManager.
 */
public class Audio487891 extends AudioPlaylistActivity {
    String lostFocusTag;
    String infoFileName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoFilePath;
    boolean infoDialogShown;

    static void applyTrackData(Audio487891 audio, AudioItem item, TrackData data) {
        audio.playTrackData(item, data);
    }

    static void clearTrackInfo(Audio487891 audio) {
        audio.endTrackInfoRequest();
    }

    static void updateTrackFields(Audio487891 audio) {
        audio.showTrackFields(audio.infoFileName, audio.infoTitle, audio.infoArtist, audio.infoAlbum, null, audio.infoComment, audio.infoFilePath);
    }

    static void prepareView(Audio487891 audio) {
        audio.refreshPlayButton();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487891_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487891_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487891_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new PlaybackListener(this, item);
    }

    @Override
    String keptError() {
        return lostFocusTag;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new UnableToGetInfoTask(this);
    }
}
