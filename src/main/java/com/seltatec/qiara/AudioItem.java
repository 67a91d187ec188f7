/*
 * Holds one track's display and playback data in public fields, with every string starting out
 * empty rather than null.
 */
package com.seltatec.qiara;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    public String name = ""; //file name of the track
    public String title = "";
    public String location = ""; //file path or file: URI
    public int duration; //in seconds, 0 when unknown
    public String description = "";
    public String type = ""; //MIME type
}
