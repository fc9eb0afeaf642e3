package com.selvavel.baqarah;

import android.widget.Toast;

final class Audio30785$19
    implements Runnable {
    Audio30785$19(Audio30785 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast in place of the track info.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio30785 owner;
}
