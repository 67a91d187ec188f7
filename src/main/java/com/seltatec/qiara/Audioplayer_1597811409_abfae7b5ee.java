package com.seltatec.qiara;

/**
 * The player screen with the track info fields of dialog 2: title, artist, album, year, comment
 * and location. It runs its jobs through its own callbacks, $16 to $19.
 */
public class Audioplayer_1597811409_abfae7b5ee extends Audioplayer_1597811810_c1b9ae7191
{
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
        return new Audioplayer_1597811409_abfae7b5ee$16(this, item);
    }

    /**
     * The track-loaded method: reads the loaded track's tag.
     */
    static void access$3300(Audioplayer_1597811409_abfae7b5ee activity, AudioItem item, TrackResult result)
    {
        activity.readTrackInfo(item, result, new Audioplayer_1597811409_abfae7b5ee$17(activity, item),
                new Audioplayer_1597811409_abfae7b5ee$18(activity, item), new Audioplayer_1597811409_abfae7b5ee$19(activity));
    }

    static void access$5300(Audioplayer_1597811409_abfae7b5ee activity)
    {
        activity.onStartPlay();
    }

    static void access$5100(Audioplayer_1597811409_abfae7b5ee activity)
    {
        activity.updateTrackInfo();
    }

    static void access$5500(Audioplayer_1597811409_abfae7b5ee activity)
    {
        activity.refreshPlayerState();
    }

    @Override
    String describeTrack()
    {
        return getString(R.string.track_info_details, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoComment, trackInfoLocation);
    }
}
