package com.cyvinia.nissasabyan;

import java.util.Locale;

/**
 * What a track entry is, as named in the *_track_types arrays ("asset", "remote", "live",
 * "playlist"). An empty or unknown name is inferred from the file: an http(s) URL ending in .m3u or
 * .pls is a PLAYLIST, another URL is REMOTE, anything else an ASSET.
 */
public enum TrackType
{
	/** A file bundled in the app's assets, relative to the playlist's folder. */
	ASSET,
	/** An audio file on a web server; it can be downloaded to the cache. */
	REMOTE,
	/** A live stream on a web server; it has no end and is never cached. */
	LIVE,
	/** A remote .m3u or .pls list; expanding it turns each of its entries into a REMOTE track. */
	PLAYLIST;

	public boolean isLive()
	{
		return this == LIVE;
	}

	public boolean isAsset()
	{
		return this == ASSET;
	}

	public boolean isRemote()
	{
		return this != ASSET;
	}

	public boolean isCacheable()
	{
		return this == REMOTE;
	}

	public boolean isExpandable()
	{
		return this == PLAYLIST;
	}

	/** Never null. */
	public static TrackType parse(String name, String file)
	{
		if (name != null)
		{
			for (TrackType type : values())
			{
				if (type.name().equalsIgnoreCase(name.trim()))
				{
					return type;
				}
			}
		}
		String lower = file == null ? "" : file.toLowerCase(Locale.US);
		if (!lower.startsWith("http://") && !lower.startsWith("https://"))
		{
			return ASSET;
		}
		return lower.endsWith(".m3u") || lower.endsWith(".pls") ? PLAYLIST : REMOTE;
	}
}
