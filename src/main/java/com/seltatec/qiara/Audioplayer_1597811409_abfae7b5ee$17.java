package com.seltatec.qiara;

final class Audioplayer_1597811409_abfae7b5ee$17
	implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1597811409_abfae7b5ee this$0;
	
	Audioplayer_1597811409_abfae7b5ee$17(Audioplayer_1597811409_abfae7b5ee audioplayer_1597811409_abfae7b5ee, AudioItem audioitem)
	{
		this$0 = audioplayer_1597811409_abfae7b5ee;
		item = audioitem;
	}
	
	/**
	 * Null info leaves artist, album and year as empty strings, never null. trackInfoReady is set
	 * only once every field is filled, and dialog 2 is shown after that.
	 */
	@Override
	public final void onComplete(TrackInfo info)
	{
		this$0.removeDialog(3);
		Audioplayer_1597811409_abfae7b5ee.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		if(info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoLocation = item.location;
		Audioplayer_1597811409_abfae7b5ee.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1597811409_abfae7b5ee.access$5500(this$0);
		this$0.showDialog(2);
	}
}
