/*
 * Forwards track data for one AudioItem to its Audio487885 activity through playTrackData; on
 * errors it stores the message in trackErrorMessage only for codes -1 and -3 and drops all other
 * codes.
 */
package com.briravio.bangalex.erangel44;

import com.briravio.bangalex.erangel44.TrackDataLoader.PlaybackCallback;

final class Audio487885_PlaybackCallback implements PlaybackCallback {
    final Audio487885 outer;
    final AudioItem item;

    Audio487885_PlaybackCallback(Audio487885 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        outer.playTrackData(item, trackData);
    }

    /**
     * Keeps the message only for error codes -1 and -3.
     */
    @Override
    public final void onError(String errMsg, int errCode) {
        switch (errCode) {
        case -1:
        case -3:
            outer.trackErrorMessage = errMsg;
            break;
        }
    }
}
