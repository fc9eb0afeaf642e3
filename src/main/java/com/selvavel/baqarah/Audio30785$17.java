package com.selvavel.baqarah;

final class Audio30785$17
    implements TrackInfoLookupListener {
    Audio30785$17(Audio30785 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLookupFinished(TrackInfoResult result) {
        // Dialog 3 and the lookup alarm are cleared before the track info fields are filled and
        // dialog 2 is shown.
        owner.removeDialog(3);
        owner.cancelLookupAlarm();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fixData();
        owner.showingTrackInfo = true;
        owner.closeEditPlaylistCursor();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio30785 owner;
}
