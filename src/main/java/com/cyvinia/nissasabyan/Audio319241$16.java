package com.cyvinia.nissasabyan;

/**
 * Callback for one item's track info lookup. On success it shows the info dialog for that item.
 */
final class Audio319241$16 implements TrackInfoLoader.Callback {

    final Audio319241 audio;
    final AudioItem item;

    Audio319241$16(Audio319241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.cyvinia.nissasabyan.TrackInfoLoader.Callback
     * #onTrackInfoLoaded(com.cyvinia.nissasabyan.TrackInfo2)
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 info) {
        audio.showTrackInfoDialog(this.item, info);
    }

    /* (non-Javadoc)
     * @see com.cyvinia.nissasabyan.TrackInfoLoader.Callback
     * #onLoadError(java.lang.String, int)
     */
    @Override
    public final void onLoadError(final String html, final int exc) {
        // keep the unparsed response for these error codes
        switch (exc) {
            case -3:
            case -1: {
                // Overwrites any earlier response; other codes leave lastBadHtml unchanged.
                audio.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
