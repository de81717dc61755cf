package com.cyvinia.nissasabyan;

import android.content.Context;

/**
 * The playback settings the screens read when they start.
 */
public class PodcastPreferences
{
	// STREAM is the only player type the app has
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
