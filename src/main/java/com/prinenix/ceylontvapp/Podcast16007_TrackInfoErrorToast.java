/*
 * Runnable that ends a failed track info lookup in Podcast16007: it removes the waiting dialog and
 * shows a long toast saying the details could not be got.
 */
package com.prinenix.ceylontvapp;

import android.widget.Toast;

/** Display a message when the details about the podcast track could not
 * be retrieved
 */
final class Podcast16007_TrackInfoErrorToast implements Runnable {

	final Podcast16007 outer;

	Podcast16007_TrackInfoErrorToast(Podcast16007 podcast16007) {
		outer = podcast16007;
	}

	@Override
	public final void run() {
		// Toast needs a thread with a Looper, so this Runnable has to run on the UI thread.
		outer.removeDialog(Podcast16007.DIALOG_GETTING_TRACK_INFO);

		 /** Show error message */
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
