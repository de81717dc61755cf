package com.cyvinia.nissasabyan;

/**
 * Artist, album and year tags of one audio file; a tag the file lacks is null.
 */
public class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
