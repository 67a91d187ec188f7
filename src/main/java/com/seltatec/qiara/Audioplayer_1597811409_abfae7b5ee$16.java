package com.seltatec.qiara;

final class Audioplayer_1597811409_abfae7b5ee$16
	implements TrackRequest.ResultCallback
{
	final AudioItem item;
	final Audioplayer_1597811409_abfae7b5ee this$0;
	
	Audioplayer_1597811409_abfae7b5ee$16(Audioplayer_1597811409_abfae7b5ee audioplayer_1597811409_abfae7b5ee, AudioItem audioitem)
	{
		this$0 = audioplayer_1597811409_abfae7b5ee;
		item = audioitem;
	}
	
	/**
	 * Passes the result, together with the item this callback was created for, to the outer class.
	 */
	@Override
	public final void onSuccess(TrackResult trackresult)
	{
		Audioplayer_1597811409_abfae7b5ee.access$3300(this$0, item, trackresult);
	}
	
	/**
	 * Only error codes -3 and -1 keep their message in lastErrorMessage. Other errors are ignored
	 * here.
	 */
	@Override
	public final void onFailure(String errorMessage, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
			this$0.lastErrorMessage = errorMessage;
	}
}
