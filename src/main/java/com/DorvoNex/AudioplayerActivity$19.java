package com.DorvoNex;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; no track fields are changed.
 */
final class AudioplayerActivity$19 implements Runnable {

    AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
