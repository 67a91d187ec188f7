/*
 * Extends the player screen so that a picked track's info comes from its tag. It replaces the base
 * track callback with TrackCallback, whose success path calls onTrackDetailsLoaded. That method
 * gives the base readTrackInfo three handlers, one each for a readable tag, no tag and an
 * unreadable tag. The first two close dialog 3, start playback, fill the fields, update the info
 * line and open dialog 2, while the third only reports the error. describeTrack is overridden so
 * the info line and dialog 2 show these fields instead of the base ones.
 */
package com.seltatec.qiara;

import android.widget.Toast;

/**
 * The player screen with the track info fields of dialog 2: title, artist, album, year, comment
 * and location. It runs its jobs through its own callbacks, the nested classes below.
 */
public class Audioplayer_1597811409_abfae7b5ee extends Audioplayer_1597811810_c1b9ae7191
{
    /**
     * Empty until a handler fills them, and kept unchanged when a tag can't be read.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoComment = "";
    String trackInfoLocation = "";
    boolean trackInfoReady;

    @Override
    TrackRequest.ResultCallback createTrackCallback(AudioItem item)
    {
        // pickTrack in the base screen calls this, so every picked track goes through
        // TrackCallback.
        return new TrackCallback(this, item);
    }

    /**
     * The track-loaded method: reads the loaded track's tag.
     */
    final void onTrackDetailsLoaded(AudioItem item, TrackResult result)
    {
        // The handlers are static nested classes, so this screen and the item are passed to them
        // explicitly.
        readTrackInfo(item, result, new InfoCallback(this, item), new NoTagTask(this, item), new UnreadableTagTask(this));
    }

    @Override
    String describeTrack()
    {
        // Formats the six fields, in this order, into the track_info_details resource.
        return getString(R.string.track_info_details, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoComment, trackInfoLocation);
    }

    /**
     * Holds the screen and the item it was created for until the request calls back.
     */
    static final class TrackCallback implements TrackRequest.ResultCallback
    {
        final AudioItem item;
        final Audioplayer_1597811409_abfae7b5ee outer;

        TrackCallback(Audioplayer_1597811409_abfae7b5ee outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Passes the result, together with the item this callback was created for, to the outer class.
         */
        @Override
        public final void onSuccess(TrackResult trackresult)
        {
            outer.onTrackDetailsLoaded(item, trackresult);
        }

        /**
         * Only error codes -3 and RESULT_UNREADABLE keep their message in lastErrorMessage. Other
         * errors are ignored here.
         */
        @Override
        public final void onFailure(String errorMessage, int errorCode)
        {
            // A failure shows no dialog and starts no playback.
            if(errorCode == -3 || errorCode == TrackRequest.RESULT_UNREADABLE)
                outer.lastErrorMessage = errorMessage;
        }
    }

    static final class InfoCallback implements TrackInfoCallback
    {
        final AudioItem item;
        final Audioplayer_1597811409_abfae7b5ee outer;

        InfoCallback(Audioplayer_1597811409_abfae7b5ee outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Null info leaves artist, album and year as empty strings, never null. trackInfoReady is set
         * only once every field is filled, and dialog 2 is shown after that.
         */
        @Override
        public final void onComplete(TrackInfo info)
        {
            // Closes the dialog that readTrackInfo opened, then plays currentTrack, which
            // readTrackInfo set to this item.
            outer.removeDialog(3);
            outer.onStartPlay();
            // Title and location always come from the playlist item, not the tag, and the comment
            // is always blank.
            outer.trackInfoTitle = item.title;
            if(info != null)
            {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoComment = "";
            outer.trackInfoLocation = item.location;
            // Updates the on-screen info line; onPrepareDialog sets dialog 2's message again from
            // the same fields.
            outer.updateTrackInfo();
            outer.trackInfoReady = true;
            outer.refreshPlayerState();
            outer.showDialog(2);
        }
    }

    static final class NoTagTask implements Runnable
    {
        final Audioplayer_1597811409_abfae7b5ee outer;
        final AudioItem item;

        NoTagTask(Audioplayer_1597811409_abfae7b5ee outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fallback without track details: only the title and location come from the item, and the rest
         * are empty strings. Unlike the track-info callback, refreshPlayerState() runs here before the
         * fields are set.
         */
        @Override
        public final void run()
        {
            // A missing tag isn't treated as an error, so playback still starts.
            outer.removeDialog(3);
            outer.onStartPlay();
            outer.refreshPlayerState();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoComment = "";
            outer.trackInfoLocation = item.location;
            outer.updateTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    static final class UnreadableTagTask implements Runnable
    {
        final Audioplayer_1597811409_abfae7b5ee outer;

        UnreadableTagTask(Audioplayer_1597811409_abfae7b5ee outer)
        {
            this.outer = outer;
        }

        /**
         * Closes dialog 3 and shows the error.
         */
        @Override
        public final void run()
        {
            // No playback starts, and the fields keep the previous track's values.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
