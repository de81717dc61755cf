package com.cyvinia.nissasabyan;

/**
 * Shows track info for an item with no lookup result: artist, album and year are empty. Here
 * access$5300 runs before the fields are filled.
 */
final class Audio319228$18
	implements Runnable
{
	final Audio319228 activity;
	final AudioItem item;

	Audio319228$18(Audio319228 audio319228, AudioItem audioitem)
	{
		activity = audio319228;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio319228.access$5100(activity);
		Audio319228.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio319228.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
