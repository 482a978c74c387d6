package com.briravio.bangalex.erangel44;

/**
 * Callback for the track data of an audio item.
 */
final class AudioPlaybackCallback implements TrackDataLoader.PlaybackCallback {

    AudioPlaybackCallback(Audio487899 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    final Audio487899 audio;

    final AudioItem item;

    @Override
    public final void onTrackData(TrackData data) {
       audio.playTrackData(item, data);
    }

    /**
     * Other failure types return without touching playbackError, so any earlier message stays.
     */
    @Override
    public final void onError(String failureMsg, int failureType) {
        //Only these failure types keep the message
        if (failureType != -3 && failureType != -1) {
            return;
        }

        audio.playbackError = failureMsg;
    }

}
