/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the outer
 * activity as the Context.
 */
package com.seltatec.qiara;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	final Audioplayer_1597811810_c1b9ae7191 outer;

	UnableToGetTrackInfoTask(final Audioplayer_1597811810_c1b9ae7191 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
		
	}
}
