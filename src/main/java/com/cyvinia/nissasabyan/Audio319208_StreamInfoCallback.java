package com.cyvinia.nissasabyan;

/**
 * Forwards stream metadata for one item to the activity and records the stream's URL when its
 * status page gave no status.
 */
final class Audio319208_StreamInfoCallback implements StreamInfoTask.Callback
{
	final Audio319208 activity;
	final AudioItem item;
	Audio319208_StreamInfoCallback(Audio319208 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		activity.showTrackInfoDialog(item, metadata);
	}
	
	@Override
	public final void onStatus(String url, int code)
	{
		switch (code)
		{
		// Only codes -1 and -3 keep the url; every other code is ignored.
		case -1:
		case -3:
			activity.lastBadStreamUrl = url;
			break;
		}
	}
}
