/*
 * Forwards a fetch's results to an Audio30785 screen: the track info together with the item it was
 * fetched for, and the HTML of some responses, which is kept on the screen's lastBadHtml field.
 */
package com.selvavel.baqarah;

final class TrackInfoFetchCallback implements TrackInfoFetchTask.Callback {
  TrackInfoFetchCallback(Audio30785 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onResponse(String htmlPart, int responseCode) {
    // Only codes -3 and -1 keep the HTML fragment on the owner; other codes are ignored.
    switch (responseCode) {
      case -3:
      case -1:
        this.owner.lastBadHtml = htmlPart;
        break;
    }
  }

  final Audio30785 owner;
  final AudioItem item;
}
