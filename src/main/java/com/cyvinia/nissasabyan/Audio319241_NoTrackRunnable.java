/*
 * Runnable that removes dialog 3 from the given Audio319241 and shows a long toast saying track
 * info could not be obtained.
 */
package com.cyvinia.nissasabyan;

import android.widget.Toast;

final class Audio319241_NoTrackRunnable implements Runnable {

    final Audio319241 audio;

    /**
     * Ctor.
     */
    Audio319241_NoTrackRunnable(Audio319241 audio) {
        this.audio = audio;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
}
