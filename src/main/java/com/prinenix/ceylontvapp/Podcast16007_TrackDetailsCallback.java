/*
 * Receives the tag lookup for one item and turns it into the track info dialog of Podcast16007.
 * The waiting dialog is removed first, then every trackInfo field is rewritten and
 * showingTrackInfo set, and only then is the dialog shown.
 */
package com.prinenix.ceylontvapp;

/** Show the track details once they have been retrieved; the details
 * may be null, in which case empty values are shown
 */
final class Podcast16007_TrackDetailsCallback implements TrackDetailsCallback {

	final Podcast16007 outer;

	final AudioItem item;

	Podcast16007_TrackDetailsCallback(Podcast16007 podcast16007, AudioItem audioItem) {
		outer = podcast16007;
		item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		outer.removeDialog(Podcast16007.DIALOG_GETTING_TRACK_INFO);

		outer.trackInfoItem = null;

		/** Fill in the track details */
		outer.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog. Artist, album and year become empty strings rather
		// than keeping the previous track's values.
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.getArtist();
			outer.trackInfoAlbum = trackDetails.getAlbum();
			outer.trackInfoYear = trackDetails.getYear();
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on both branches.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.getDescription();

		// Reset so the new track's text starts at the top.
		outer.trackInfoScrollY = 0;

		/** Flag that the track details were shown */
		outer.showingTrackInfo = true;

		// The task reference is dropped only after the fields are filled, marking that no lookup
		// is running.
		outer.trackInfoTask = null;

		outer.showDialog(Podcast16007.DIALOG_TRACK_INFO);		
	}

}
