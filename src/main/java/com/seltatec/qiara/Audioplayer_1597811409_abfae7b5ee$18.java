package com.seltatec.qiara;

final class Audioplayer_1597811409_abfae7b5ee$18
	implements Runnable
{
	final Audioplayer_1597811409_abfae7b5ee this$0;
	final AudioItem item;
	
	Audioplayer_1597811409_abfae7b5ee$18(Audioplayer_1597811409_abfae7b5ee audioplayer_1597811409_abfae7b5ee, AudioItem audioitem)
	{
		this$0 = audioplayer_1597811409_abfae7b5ee;
		item = audioitem;
	}
	
	/**
	 * Fallback without track details: only the title and location come from the item, and the rest
	 * are empty strings. Unlike the track-info callback, access$5500 runs here before the fields
	 * are set.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1597811409_abfae7b5ee.access$5300(this$0);
		Audioplayer_1597811409_abfae7b5ee.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoLocation = item.location;
		Audioplayer_1597811409_abfae7b5ee.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
