package com.briravio.bangalex.erangel44;

/**
 * Forwards track data to applyTrackData for its item.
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
        Audio487891.applyTrackData(audio, item, data);
    }

    @Override
    public final void onError(String tag, int focusChange) {
        // Only focus changes -1 and -3 record the tag. Any other value leaves lostFocusTag
        // unchanged.
        if (focusChange == -1 || focusChange == -3) {
            audio.lostFocusTag = tag;
        }
    }
}
