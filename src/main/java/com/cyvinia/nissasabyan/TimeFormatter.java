package com.cyvinia.nissasabyan;

/**
 * Formats a playback time in milliseconds as m:ss.
 */
public class TimeFormatter
{
	public static String format(int milliseconds)
	{
		int seconds = milliseconds / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
