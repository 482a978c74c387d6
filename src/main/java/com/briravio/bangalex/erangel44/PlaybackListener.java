package com.briravio.bangalex.erangel44;

/**
 * Forwards track data to playTrackData for its item.
 */
final class PlaybackListener implements TrackDataLoader.PlaybackCallback {
    final Audio487891 audio;
    final AudioItem item;

    PlaybackListener(Audio487891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData data) {
        audio.playTrackData(item, data);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 keep the message. Any other code leaves errorMessage unchanged.
        if (code == -1 || code == -3) {
            audio.errorMessage = message;
        }
    }
}
