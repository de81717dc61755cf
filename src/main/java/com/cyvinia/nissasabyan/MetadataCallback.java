package com.cyvinia.nissasabyan;

/**
 * Receives the tags of a file on the main thread: null when the file could not be read.
 */
public interface MetadataCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
