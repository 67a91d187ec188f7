/*
 * Fills the track fields of Audioplayer_1597811810_c1b9ae7191 from the AudioItem alone: its name
 * and duration, with performer, title, lyrics and artwork set to empty strings. It removes dialog
 * 3, starts playback and refreshes the player state first, and shows dialog 2 last, after
 * trackInfoShown is set.
 */
package com.seltatec.qiara;

final class TrackInfoFallbackTask implements Runnable {
    
	final AudioItem item;
	final Audioplayer_1597811810_c1b9ae7191 outer;

	TrackInfoFallbackTask(Audioplayer_1597811810_c1b9ae7191 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.onStartPlay();
        outer.refreshPlayerState();
        
        outer.trackName = item.name;
        outer.trackPerformer = "";
        outer.trackTitle = "";
        outer.trackLyrics = "";
        outer.trackArtworkUrl = "";
        outer.trackDuration = item.duration;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
	}
}
