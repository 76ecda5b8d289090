/*
 * Routes the outcome of a Shoutcast status lookup for one item back to Podcast16007: a status goes
 * to showTrackInfo together with the item, and an error may record the stream URL in lastBadUrl.
 */
package com.prinenix.ceylontvapp;

final class Podcast16007_ShoutcastInfoCallback implements ShoutcastInfoTask.ShoutcastInfoCallback {

	final Podcast16007 outer;

	final AudioItem item;

	Podcast16007_ShoutcastInfoCallback(Podcast16007 podcast16007, AudioItem audioItem) {
		outer = podcast16007;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the failing URL. Any other code leaves
		// lastBadUrl unchanged.
		switch(errorCode) {
		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_BAD_URL:
			/** Remember the address that failed for these error codes */
			outer.lastBadUrl = url;
			
			break;

		default:
			// Do nothing
			break;
		}
	}

}
