package com.cyvinia.nissasabyan;

/**
 * Shows track info for an item with no lookup result: artist, album and year are empty. Here
 * prepareTrackInfoDialog runs before the fields are filled.
 */
final class Audio319208_TrackInfoFailedRunnable
	implements Runnable
{
	final Audio319208 activity;
	final AudioItem item;

	Audio319208_TrackInfoFailedRunnable(Audio319208 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
