/*
 * Keeps one cache entry as four public mutable fields that start as an empty file name, size zero,
 * not cached and READY; empty() returns a fresh entry with exactly those values.
 */
package com.seltatec.qiara;

/**
 * One entry of an AudioCacheMap: the local file that holds a remote audio file, and its state.
 */
public class CacheItem
{
    public enum CacheState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = ""; //name of the cached file inside the cache directory
    public int size; //size in bytes
    public boolean cached; //whether the file has been downloaded into the cache
    public CacheState state = CacheState.READY;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
