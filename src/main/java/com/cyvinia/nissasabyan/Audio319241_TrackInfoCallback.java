/*
 * Fills the Audio319241 track-info fields from a TrackInfo result and the bound AudioItem, then
 * refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.cyvinia.nissasabyan;

final class Audio319241_TrackInfoCallback implements MetadataCallback {

    final Audio319241 audio;
    final AudioItem item;

    Audio319241_TrackInfoCallback(Audio319241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.cyvinia.nissasabyan.MetadataCallback#onTrackInfo
     *  (com.cyvinia.nissasabyan.TrackInfo)
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Title and description always come from the item, so both are set even when info is null.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            // No metadata: leave the fields empty.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both branches.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is prepared only after the fields and views are filled.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
