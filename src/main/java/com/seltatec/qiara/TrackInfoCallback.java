/*
 * Declares the single method that receives a TrackInfo once reading has finished.
 */
package com.seltatec.qiara;

/**
 * Receives the info read from a track's tag, on the main thread.
 */
interface TrackInfoCallback
{
    void onComplete(TrackInfo info);
}
