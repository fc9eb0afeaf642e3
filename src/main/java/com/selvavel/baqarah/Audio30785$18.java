package com.selvavel.baqarah;

final class Audio30785$18
    implements Runnable {
    Audio30785$18(Audio30785 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelLookupAlarm();
        owner.closeEditPlaylistCursor();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fixData();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio30785 owner;
}
