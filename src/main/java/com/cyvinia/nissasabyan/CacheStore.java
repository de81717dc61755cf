/*
 * Declares the cache index as lookups by URI (the whole item, its state, whether it is downloaded,
 * its file path and name, and the cache directory) and setters for file path, progress, state and
 * the downloaded flag, alongside a listener hook and path generation.
 */
package com.cyvinia.nissasabyan;

/**
 * Access to the audio cache index: one CacheItem per URI.
 */
public interface CacheStore {
    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheState getState(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getCacheDirPath();

    void setFilePath(String uri, String filePath);

    void setProgress(String uri, int progress);

    void setProgressAndState(String uri, int progress, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);

    void setDownloaded(String uri, boolean isDownloaded);

    void setListener(CacheListener listener);

    String generatePath(String uri);
}
