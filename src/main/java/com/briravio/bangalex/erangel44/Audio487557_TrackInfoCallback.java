/*
 * Fills the Audio487557 activity's track fields when track info arrives. It closes dialog 3, ends
 * the request, and copies the title, artist and album, using blanks when the info is null, along
 * with the item's title and description. It then refreshes the fields and the play button, and
 * opens dialog 2.
 */
package com.briravio.bangalex.erangel44;

final class Audio487557_TrackInfoCallback implements LoadCallback {

  Audio487557_TrackInfoCallback(Audio487557 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.endTrackInfoRequest();
    outer.itemTitle = item.title;
    if (trackinfo != null)
    {
      outer.title = trackinfo.title;
      outer.artist = trackinfo.artist;
      outer.album = trackinfo.album;
    } else
    {
      outer.title = "";
      outer.artist = "";
      outer.album = "";
    }
    outer.extraInfo = "";
    outer.itemDetail = item.description;
    outer.updateTrackFields();
    outer.trackInfoLoaded = true;
    outer.refreshPlayButton();
    outer.showDialog(2);
  }

  final Audio487557 outer;
  final AudioItem item;
}
