/*
 * Receives the track lookup result for one item and shows it in the activity's dialog 2, after
 * removing dialog 3 and clearing earlier track fields.
 */
package com.cyvinia.nissasabyan;

final class Audio319208_TrackInfoCallback implements MetadataCallback
{
	final Audio319208 activity;
	final AudioItem item;
	Audio319208_TrackInfoCallback(Audio319208 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year; title and
		// description come from the item either way.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
