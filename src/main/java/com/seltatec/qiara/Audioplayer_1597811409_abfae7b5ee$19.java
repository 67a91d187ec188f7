package com.seltatec.qiara;

import android.widget.Toast;

final class Audioplayer_1597811409_abfae7b5ee$19
	implements Runnable
{
	final Audioplayer_1597811409_abfae7b5ee this$0;
	
	Audioplayer_1597811409_abfae7b5ee$19(Audioplayer_1597811409_abfae7b5ee audioplayer_1597811409_abfae7b5ee)
	{
		this$0 = audioplayer_1597811409_abfae7b5ee;
	}
	
	/**
	 * Closes dialog 3 and shows the error. Duration 1 equals Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
