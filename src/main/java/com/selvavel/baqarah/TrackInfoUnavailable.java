/*
 * A Runnable bound to an Audio30785 screen that tells the user a track-info lookup failed.
 */
package com.selvavel.baqarah;

import android.widget.Toast;

final class TrackInfoUnavailable
    implements Runnable {
    TrackInfoUnavailable(Audio30785 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Closes the wait dialog and shows a long toast in place of the track info.
        owner.removeDialog(Audio30785.DIALOG_PLEASE_WAIT);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio30785 owner;
}
