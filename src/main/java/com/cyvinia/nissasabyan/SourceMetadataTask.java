/*
 * Reads the artist, album and year tags in the background with a MediaMetadataRetriever and hands
 * the TrackInfo, or null when reading fails, to the callback on the main thread. readTags and
 * release are package-visible static helpers that doInBackground uses in that order, releasing the
 * retriever whatever happened.
 */
package com.cyvinia.nissasabyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or remote URL, executed with its path or URL.
 */
public class SourceMetadataTask extends TrackInfoTask<String, TrackInfo>
{
	private final MetadataCallback callback;

	public SourceMetadataTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		String source = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An http or https source goes through the overload with a header map, here empty;
			// anything else is taken as a path.
			if (source.startsWith("http://") || source.startsWith("https://"))
			{
				retriever.setDataSource(source, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(source);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result)
	{
		callback.onTrackInfo(result);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
