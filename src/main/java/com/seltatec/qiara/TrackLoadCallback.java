package com.seltatec.qiara;

final class TrackLoadCallback implements TrackRequest.ResultCallback {
	
	final AudioItem item;
	final Audioplayer_1597811810_c1b9ae7191 outer;

	TrackLoadCallback(Audioplayer_1597811810_c1b9ae7191 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(final TrackResult result) {
		outer.onTrackLoaded(item, result);
	}
	
	@Override
	public final void onFailure(final String failureMessage, final int resultCode) {
		// Only result codes -3 and RESULT_UNREADABLE record the message. Every other failure is
		// dropped without a trace.
		if (resultCode == -3 
                || resultCode == TrackRequest.RESULT_UNREADABLE) {
            outer.lastErrorMessage = failureMessage;
        }
	}
}
