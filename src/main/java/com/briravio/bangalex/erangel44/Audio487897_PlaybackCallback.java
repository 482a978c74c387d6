/*
 * Hands loaded track data for one fixed AudioItem to the owner's playTrackData, and records some
 * error descriptions as the owner's status message.
 */
package com.briravio.bangalex.erangel44;

final class Audio487897_PlaybackCallback implements TrackDataLoader.PlaybackCallback {
    final Audio487897 owner;

    final AudioItem item;

    Audio487897_PlaybackCallback(Audio487897 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData track) {
        owner.playTrackData(item, track);
    }

    @Override
    public final void onError(String statusDescription, int reason) {
        // Only reasons -1 and -3 set the message; any other reason is ignored.
        switch (reason) {
            case -1:
            case -3: 
                owner.statusMessage = statusDescription;
                break;
        }
    }
}
