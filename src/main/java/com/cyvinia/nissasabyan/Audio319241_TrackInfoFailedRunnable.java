/*
 * Does what Audio319241_TrackInfoCallback does for a null TrackInfo: item title and description,
 * blank other fields, then swaps dialog 3 for dialog 2.
 */
package com.cyvinia.nissasabyan;

final class Audio319241_TrackInfoFailedRunnable implements Runnable {

    final Audio319241 audio;
    final AudioItem item;

    Audio319241_TrackInfoFailedRunnable(Audio319241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the callback, this prepares the dialog before the fields are set and the views
        // updated.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
