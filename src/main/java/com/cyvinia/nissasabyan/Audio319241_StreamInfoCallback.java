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
    public final void onMetadata(final StreamMetadata metadata) {
        audio.showTrackInfoDialog(this.item, metadata);
    }

    /* (non-Javadoc)
     * @see com.cyvinia.nissasabyan.StreamInfoTask.Callback
     * #onStatus(java.lang.String, int)
     */
    @Override
    public final void onStatus(final String uri, final int code) {
        // keep the stream's uri for these error codes
        switch (code) {
            case -3:
            case -1: {
                // Overwrites any earlier uri; other codes leave lastBadStreamUrl unchanged.
                audio.lastBadStreamUrl = uri;
                break;
            }
            default:
                break;
        }
    }
}
