package com.cyvinia.nissasabyan;

/**
 * The cache entry of one URI: where its file is, whether it is downloaded, and its state.
 */
public class CacheItem {
    /**
     * States are broadcast and stored by name.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String filePath = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
