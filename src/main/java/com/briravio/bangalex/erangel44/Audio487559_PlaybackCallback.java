/*
 * Passes loaded track data to the player's playTrackData together with the item the callback was
 * made for. On error, it keeps the message in the player's lastErrorMessage only for codes -3 and
 * -1, and ignores every other code.
 */
package com.briravio.bangalex.erangel44;

final class Audio487559_PlaybackCallback implements TrackDataLoader.PlaybackCallback {
    final Audio487559 outer;
    final AudioItem item;
    
    Audio487559_PlaybackCallback(Audio487559 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackData(TrackData trackdata)
    {
        outer.playTrackData(item, trackdata);
    }
    
    @Override
    public final void onError(String message, int code)
    {
        // only these error codes keep the message
        switch (code)
        {
        case -3: 
        case -1: 
            outer.lastErrorMessage = message;
            break;
        default:
            break;
        }
        return;
    }
}
