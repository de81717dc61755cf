package com.cyvinia.nissasabyan;

/**
 * Callback for one item's track info lookup. On success it shows the info dialog for that item.
 */
final class Audio319241_StreamInfoCallback implements StreamInfoTask.Callback {

    final Audio319241 audio;
    final AudioItem item;

    Audio319241_StreamInfoCallback(Audio319241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.cyvinia.nissasabyan.StreamInfoTask.Callback
     * #onMetadata(com.cyvinia.nissasabyan.StreamMetadata)
     */
    @Override
    public final void onMetadata(final StreamMetadata info) {
        audio.showTrackInfoDialog(this.item, info);
    }

    /* (non-Javadoc)
     * @see com.cyvinia.nissasabyan.StreamInfoTask.Callback
     * #onStatus(java.lang.String, int)
     */
    @Override
    public final void onStatus(final String html, final int exc) {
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
