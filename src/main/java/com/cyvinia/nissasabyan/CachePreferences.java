package com.cyvinia.nissasabyan;

/**
 * Cache settings, fixed when the app is built: caching is on.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * Whether new downloads into the cache may start.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether downloaded files are kept; when off, the screens clear the downloaded flags.
     */
    public static boolean isKeepDownloadsEnabled() {
        return true;
    }

    /**
     * Whether downloads still queued are started again by the screens.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
