package com.cyvinia.nissasabyan;

/**
 * Told when the state of a cached URI changes.
 */
public interface CacheListener {
    void onStateChanged(String uri, CacheItem.CacheState state);
}
