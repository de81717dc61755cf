package com.cyvinia.nissasabyan;

/**
 * Plays the screens' playlists (written in full by the playback issue).
 */
public class AudioService
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}
}
