package com.cyvinia.nissasabyan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's folder) or a URL; the
 * artist, album and year tags are filled in once known.
 */
public class AudioItem implements Parcelable
{
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** Never null. */
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type == null ? TrackType.parse(null, uri) : type;
	}

	/** An item with no uri, which is the same as no real track. */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset()
	{
		return type.isAsset();
	}

	public boolean isRemote()
	{
		return type.isRemote();
	}

	public boolean isCacheable()
	{
		return type.isCacheable();
	}

	/** The same track: same uri and type. */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	/** True when both are null or both are the same track. */
	public static boolean areEqual(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
