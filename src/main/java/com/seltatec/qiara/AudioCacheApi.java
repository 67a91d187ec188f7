/*
 * Declares the listener that a cache map calls with an item's key and its new state after each
 * state change.
 */
package com.seltatec.qiara;

/**
 * What an audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheApi
{
    /**
     * Told of every item state change in a cache.
     */
    interface AudioCacheListener
    {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
