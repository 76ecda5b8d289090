/*
 * Runnable that swaps the "getting track info" dialog for the track info dialog of Podcast16007,
 * filled only from the item itself. It clears the pending lookup, rewrites every trackInfo field
 * and sets showingTrackInfo before calling showDialog, so the fields are in place when the dialog
 * opens.
 */
package com.prinenix.ceylontvapp;

/** Show the track details using only the title and description of the
 * audio item.
 */
final class Podcast16007_BasicTrackInfo implements Runnable {

	final Podcast16007 outer;

	final AudioItem item;

	Podcast16007_BasicTrackInfo(Podcast16007 podcast16007, AudioItem audioItem) {
		outer = podcast16007;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Podcast16007.DIALOG_GETTING_TRACK_INFO);

		// Dropping the pending item and task marks the lookup as finished.
		outer.trackInfoItem = null;

    	outer.trackInfoTask = null;

		/** Fill in the track details */
		outer.trackInfoTitle = item.getTitle();
		// No remote details are used on this path. Every field except title and description is
		// cleared, so nothing from an earlier track is left.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.getDescription();

		// A new track opens at the top of its text, not where the previous one was scrolled.
		outer.trackInfoScrollY = 0;

		/** Flag that track details being shown */
		outer.showingTrackInfo = true;

		outer.showDialog(Podcast16007.DIALOG_TRACK_INFO);
	}

}
