package com.cyvinia.nissasabyan;

/**
 * Forwards stream metadata for one item to the activity and records the stream's URL for
 * selected status codes.
 */
final class Audio319228_StreamInfoCallback implements StreamInfoTask.Callback
{
	final Audio319228 activity;
	final AudioItem item;
	Audio319228_StreamInfoCallback(Audio319228 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onStatus(String url, int code)
	{
		switch (code)
		{
		// Only codes -1 and -3 keep the URL; every other code is ignored.
		case -1:
		case -3:
			activity.lastBadStreamUrl = url;
			break;
		}
	}
}
