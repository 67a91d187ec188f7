/*
 * Handles the result of a track info lookup. It removes dialog 3, starts playback, and takes the
 * name and duration from the AudioItem. Performer, title and lyrics come from the TrackInfo, or
 * are set to empty strings when it is null. Artwork is always empty. Player state is refreshed
 * after the track info update, then dialog 2 is shown.
 */
package com.seltatec.qiara;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1597811810_c1b9ae7191 outer;

	TrackInfoLoadCallback(Audioplayer_1597811810_c1b9ae7191 outer,
						final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onComplete(final TrackInfo info) {
		outer.removeDialog(3);
		outer.onStartPlay();
	    outer.trackName = item.name;
        // A null result gives the same fields as the fallback task, so dialog 2 still opens.
        if (info != null) {
            outer.trackPerformer = info.artist;
            outer.trackTitle = info.title;
            outer.trackLyrics = info.lyrics;
        }
        else {
            outer.trackPerformer = "";
            outer.trackTitle = "";
            outer.trackLyrics = "";
        }
        outer.trackArtworkUrl = "";
        outer.trackDuration = item.duration;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.refreshPlayerState();
        outer.showDialog(2);
		
	}
}
