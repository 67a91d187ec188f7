/*
 * Keeps a location and its bytes in final fields; the array is stored as passed, with no copy
 * made.
 */
package com.seltatec.qiara;

/**
 * What a TrackRequest loaded: the track's location and its bytes.
 */
final class TrackResult
{
    final String location;
    final byte[] data;

    TrackResult(String location, byte[] data)
    {
        this.location = location;
        this.data = data;
    }
}
