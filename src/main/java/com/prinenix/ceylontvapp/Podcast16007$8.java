package com.prinenix.ceylontvapp;

/** Show the track details once they have been retrieved; the details
 * may be null, in which case empty values are shown
 */
final class Podcast16007$8 implements TrackDetailsCallback {

	final Podcast16007 outer;

	final AudioItem item;

	Podcast16007$8(Podcast16007 podcast16007, AudioItem audioItem) {
		outer = podcast16007;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
		outer.removeDialog(3);

		Podcast16007.access$4800(outer);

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

		Podcast16007.access$4400(outer);

		/** Flag that the track details were shown */
		outer.showingTrackInfo = true;

		Podcast16007.access$5100(outer);

		outer.showDialog(2);		
	}

}
