package com.cyvinia.nissasabyan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems with a current index (-1 for none), its play modes and the state
 * of its playback. Asset items are relative to folder (null or "" is the assets root).
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** Where a playlist comes from: AUTOMATIC is built from a screen's resource arrays. */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** Why advance is called: MANUAL for the next control, TRACK_ENDED when a track played out. */
	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String artwork;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** Never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/** True when the track arrays hold an entry that must be expanded (a remote .m3u or .pls). */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < files.length; i++)
		{
			if (TrackType.parse(i < types.length ? types[i] : null, files[i]).isExpandable())
			{
				return true;
			}
		}
		return false;
	}

	/** Whether a screen hands its new list over to the service keeping the playing track. */
	public static boolean isSyncEnabled()
	{
		return true;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/** Null when there is none. */
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The first index holding the same track, or -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** Reorders the tracks at random; the current item stays current. */
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
		{
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the previous track; before the first it wraps to the last under ALL_TRACKS and
	 * otherwise stays on the first. Returns false when it did not move.
	 */
	public boolean previous()
	{
		if (currentIndex > 0)
		{
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
		{
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the next track. At a track's end ONE_TRACK keeps the current one. After the last
	 * track ALL_TRACKS wraps to the first; otherwise the index stays and false is returned, which
	 * tells the player to stop.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
		{
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Loose: the same playlist by id, whatever its tracks. False for null. */
	public boolean matches(Playlist other)
	{
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameAs(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/** Strict: the same playlist with the same tracks in the same order and the same current index. */
	public boolean equalsPlaylist(Playlist other)
	{
		return other == this || matches(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
	}

	/**
	 * Builds a Playlist. Screens use new PlaylistBuilder(context) and fromResources; the playlist
	 * managers use new PlaylistBuilder(id, title) and addTracks, which fetches each expandable
	 * entry and turns its entries into tracks (build() then gives null if one could not be had).
	 */
	public static class PlaylistBuilder
	{
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

		public String id;
		public String title;
		public String description;
		public String author;
		public String category;
		public String artwork;
		public String ownerClassName;
		public PlaylistSource source;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the four parallel string arrays. */
		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** Adds one track per entry, expanding each remote playlist entry over the network. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			running = true;
			pending = false;
			for (int i = 0; files != null && i < files.length && !cancelled; i++)
			{
				TrackType type = TrackType.parse(at(types, i), files[i]);
				if (!type.isExpandable())
				{
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
				else if (!expand(files[i], at(titles, i), at(descriptions, i)))
				{
					failed = true;
				}
			}
			running = false;
			return this;
		}

		private static String at(String[] array, int index)
		{
			return array != null && index < array.length ? array[index] : null;
		}

		/** Reads an .m3u (with #EXTINF titles) or a .pls list; entries resolve against its URL. */
		private boolean expand(String url, String title, String description)
		{
			List<String> uris = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			Map<String, String> plsTitles = new HashMap<String, String>();
			boolean pls = false;
			HttpURLConnection connection = null;
			try
			{
				URL base = new URL(url);
				connection = (HttpURLConnection) base.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try
				{
					String name = null;
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine())
					{
						line = line.trim();
						Matcher matcher = PLS_LINE.matcher(line);
						if (line.equalsIgnoreCase("[playlist]"))
						{
							pls = true;
						}
						else if (pls && matcher.matches() && matcher.group(1).equalsIgnoreCase("file"))
						{
							uris.add(matcher.group(3).trim());
							names.add(matcher.group(2));
						}
						else if (pls && matcher.matches())
						{
							plsTitles.put(matcher.group(2), matcher.group(3).trim());
						}
						else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
						{
							name = line.substring(line.indexOf(',') + 1).trim();
						}
						else if (!pls && line.length() > 0 && !line.startsWith("#"))
						{
							uris.add(line);
							names.add(name);
							name = null;
						}
					}
				}
				finally
				{
					reader.close();
				}
				for (int i = 0; i < uris.size(); i++)
				{
					String name = pls ? plsTitles.get(names.get(i)) : names.get(i);
					items.add(new AudioItem(new URL(base, uris.get(i)).toString(),
						name == null || name.length() == 0 ? title : name, description, TrackType.REMOTE));
				}
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		/** Called from the main thread; an expansion under way stops at its next line or entry. */
		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/** True while addTracks runs. */
		public boolean isRunning()
		{
			return running;
		}

		/** True until addTracks starts. */
		public boolean isPending()
		{
			return pending;
		}

		/** Null when cancelled or when an entry could not be expanded. */
		public Playlist build()
		{
			if (cancelled || failed)
			{
				return null;
			}
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files. open reads and parses
	 * the file (FileNotFoundException when it is missing) and sets lastModified; read gives the
	 * playlist. A file that is no playlist leaves the store failed.
	 */
	public static class PlaylistStore
	{
		public enum StopReason
		{
			NONE, CANCELLED, FAILED
		}

		/** Set to CANCELLED from the main thread to stop a load. */
		public volatile StopReason stopReason = StopReason.NONE;
		public volatile long lastModified;
		private volatile boolean loading;
		private volatile boolean saving;
		private Playlist playlist;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void open(Context context, String filename) throws IOException
		{
			loading = true;
			try
			{
				InputStream in = context.openFileInput(filename);
				lastModified = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer))
					{
						bytes.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}
				if (!isCancelled())
				{
					playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				stopReason = StopReason.FAILED;
			}
			finally
			{
				loading = false;
			}
		}

		/** The playlist that open read, or the one given to be written. */
		public Playlist read(Context context)
		{
			return playlist;
		}

		public void write(Context context, String filename) throws IOException
		{
			saving = true;
			try
			{
				byte[] data = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				saving = false;
			}
		}

		public boolean isLoading()
		{
			return loading;
		}

		public boolean isSaving()
		{
			return saving;
		}

		public boolean isCancelled()
		{
			return stopReason == StopReason.CANCELLED;
		}

		public boolean hasFailed()
		{
			return stopReason == StopReason.FAILED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("category", playlist.category);
			json.put("artwork", playlist.artwork);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("source", playlist.source == null ? null : playlist.source.name());
			json.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("type", item.type.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.category = json.optString("category", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
					entry.optString("description", null), TrackType.valueOf(entry.getString("type")));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.year = entry.optString("year", null);
				playlist.items.add(item);
			}
			playlist.currentIndex = json.optInt("currentIndex", -1);
			return playlist;
		}
	}
}
