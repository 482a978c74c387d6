/*
 * Runnable that opens dialog 2 without loaded metadata. It removes dialog 3, ends the pending
 * request and refreshes the play button first, then keeps only the item's title and description
 * and blanks the other fields.
 */
package com.briravio.bangalex.erangel44;

final class Audio487557_BlankTrackInfo implements Runnable {

  Audio487557_BlankTrackInfo(Audio487557 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.endTrackInfoRequest();
    outer.refreshPlayButton();
    outer.itemTitle = item.title;
    outer.title = "";
    outer.artist = "";
    outer.album = "";
    outer.extraInfo = "";
    outer.itemDetail = item.description;
    outer.updateTrackFields();
    outer.trackInfoLoaded = true;
    outer.showDialog(2);
  }

  final Audio487557 outer;
  final AudioItem item;
}
