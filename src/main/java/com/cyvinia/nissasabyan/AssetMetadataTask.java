/*
 * Opens a MediaMetadataRetriever on the asset's bytes, reads its tags through
 * SourceMetadataTask.readTags and hands the TrackInfo to the callback in onPostExecute, where a
 * failed read arrives as null.
 */
package com.cyvinia.nissasabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final MetadataCallback callback;

	public AssetMetadataTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Assets can share one underlying file, so the start offset and length mark off this
			// asset's bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return SourceMetadataTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// A retriever failure yields null, which the callback receives like any other result.
			return null;
		}
		finally
		{
			// This runs on both paths, so the retriever and the descriptor are closed whether or
			// not tags were read, and the descriptor cannot be reused after execution.
			SourceMetadataTask.release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result)
	{
		callback.onTrackInfo(result);
	}
}
