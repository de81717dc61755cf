/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it, handling one LOAD, EXPAND or SAVE intent at a time on
 * the IntentService worker thread. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static getStatus and is… helpers can report progress to other
 * components without a service instance. Results go out as broadcasts carrying the filename,
 * playlist id or status. The playlist itself is shared through a static field that a successful
 * load or expand replaces. A CANCEL intent is acted on at once in onStartCommand, on the main
 * thread, by setting a cancelled flag and stopping the active store or builder.
 */
package com.cyvinia.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319208_PlaylistManager extends IntentService
{
	/**
	 * Store for the load or save in progress; volatile because onStartCommand and onDestroy run on
	 * the main thread and set its stop reason while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Builder for the expand in progress, volatile for the same reason, so a CANCEL or onDestroy
	 * can cancel it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast, so
	 * callers must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD checks it after reading and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so activities can read the playlist the service produced.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio319208_PlaylistManager ()
	{
		// The name is given to the IntentService worker thread.
		super ("Audio319208_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file opens, the store reports neither cancel nor failure,
	 * and the file is fresh; if the store is cancelled or failed, no status is set here and it
	 * stays as the caller left it.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStore ();
		if (null != loader)
		{
			try
			{
				final long now = System.currentTimeMillis ();
				loader.open (this, filename);
				if (!loader.isCancelled () && !loader.hasFailed ())
				{
					// Checking if the playlist hasn't expired
					final long fileAge = now - loader.lastModified;
					// A maxAge of zero or less skips the age check, and a negative age, a file
					// dated in the future, counts as stale; with maxAge one day (86,400,000 ms), a
					// file written two days ago has age 172,800,000, so it is STALE and null is
					// returned.
					if (maxAge <= 0 || !(fileAge < 0 || fileAge > maxAge))
					{
						playlist = loader.read (this);
						setStatus (PlaylistStatus.FRESH);
					}
					else
					{
						setStatus (PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{	
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status from preferences, not from a service field, so it works from any component;
	 * with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences (
			"com.cyvinia.nissasabyan.Audio319208.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains ("STATUS"))
		{
			status = PlaylistStatus.valueOf (preferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
		}
		return status;
	}
	
	/**
	 * Lets other components supply the playlist that EXPAND builds on and SAVE writes.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
	 * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals (filename))
		{
			setStatus (PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore (playlist);
			if (null == loader)
			{
				return;
			}
			try
			{
				// Never taken; keeps the catch below valid
				if (false)
				{
					throw new IOException ("Testing error saving");
				}
				loader.write (this, filename);
				setStatus (PlaylistStatus.SAVED);
				Intent savedIntent = new Intent ();
				savedIntent.setAction ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast (savedIntent);
				// Returning here skips the error status and broadcast below, which every other
				// path reaches.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns a getStatus call from another component
	 * already sees the new value.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences (
			"com.cyvinia.nissasabyan.Audio319208.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit ();
			if (null != editor)
			{
				editor.putString ("STATUS", status.name ());
				editor.commit ();
			}
		}
	}
	
	/**
	 * Takes the status from the field, so it reports whatever setStatus stored just before.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent errorIntent = new Intent ();
		errorIntent.setAction ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.STATUS", status.name ());
		if (null != filename)
		{
			errorIntent.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)
		{
			errorIntent.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast (errorIntent);
	}
	
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus (contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus (contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy ()
	{
		// A store that is loading or saving is told to stop unless the status is SAVING, which
		// lets a save in progress finish.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isLoading () || loader.isSaving ()))
		{
			loader.stopReason = Playlist.PlaylistStore.StopReason.CANCELLED;
		}
		if (null != expander && (expander.isPending () || expander.isRunning ()))
		{
			expander.cancel ();
		}
		super.onDestroy ();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.LOAD".equals (action))
			{
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra a saved playlist stays fresh for one day.
				final long maxAge = intent.getLongExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (null != filename && !"".equals (filename))
				{
					final Playlist playlist = loadPlaylist (filename, maxAge);
					
					// A playlist read while any cancel took effect is discarded and reported as
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled ()) && (expander == null || !expander.isCancelled ()))
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								Intent loadedIntent = new Intent ();
								loadedIntent
									.setAction ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast (loadedIntent);
							}
						}
						else
						{
							// The status extra tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND.
							Intent notLoadedIntent = new Intent ();
							notLoadedIntent
								.setAction ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.STATUS", status.name ());
							notLoadedIntent.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast (notLoadedIntent);
						}
					}
					else
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
				}
				else
				{
					// A missing or empty filename is treated as a load error without touching any
					// file.
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			}
			else if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.EXPAND".equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expanding needs a current playlist; without one the result is ERROR_EXPANDING
				// with no playlist id.
				final Playlist sourcePlaylist = getCurrentPlaylist ();
				if (null != sourcePlaylist)
				{
					playlistId = sourcePlaylist.id;
					final int filesResourceId = intent.getIntExtra (
						"com.cyvinia.nissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra (
						"com.cyvinia.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra (
						"com.cyvinia.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra (
						"com.cyvinia.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String dataFile = intent.getStringExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME");
					// An empty filename forces no save; otherwise the SAVE_AFTER_EXPANDING extra
					// decides, default false.
					final boolean saveAfterExpanding = (!"".equals (dataFile)
						? intent.getBooleanExtra (
							"com.cyvinia.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
					
					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, sourcePlaylist.id);
						return;
					}
					else if (null != sourcePlaylist)
					{
						Resources resources = getResources ();
						if (null != resources)
						{
							// The new playlist keeps the source's id, title, description, author,
							// category and artwork and gets tracks from four parallel string
							// arrays.
							expander = new Playlist.PlaylistBuilder (sourcePlaylist.id, sourcePlaylist.title);
							if (null != expander)
							{
								final String[] files = resources.getStringArray (filesResourceId);
								final String[] titles = resources.getStringArray (titlesResourceId);
								final String[] descriptions = resources.getStringArray (descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray (trackTypesResourceId);
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.category = sourcePlaylist.category;
								builder.artwork = sourcePlaylist.artwork;
								playlist = builder.addTracks (files, titles, descriptions, trackTypes).build ();
							}
						}
					}
					// If resources were unavailable the expander was never made, so this test
					// passes and the null playlist gives ERROR_EXPANDING.
					if (null == expander || !expander.isCancelled ())
					{
						if (null != playlist)
						{
							// EXPANDED is stored and broadcast before saving, after which
							// savePlaylist moves the status on to SAVED or ERROR_SAVING.
							setStatus (PlaylistStatus.EXPANDED);
							if (null != playlist)
							{
								Intent expandedIntent = new Intent ();
								expandedIntent
									.setAction ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent
									.putExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast (expandedIntent);
							}
							if (saveAfterExpanding)
							{
								savePlaylist (playlist, dataFile);
							}
						}
						else
						{
							setStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, playlistId);
						}
					}
					else
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.SAVE".equals (action))
			{
				setStatus (PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist (currentPlaylist, intent.getStringExtra ("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.CANCEL".equals (action))
			{
				// Do nothing, cancelled is already true;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// IntentService runs this on the main thread before queueing, so CANCEL takes effect at
		// once instead of waiting behind the job being handled.
		if (null != intent)
		{
			final String action = intent.getAction ();
			if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.CANCEL".equals (action))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.stopReason = Playlist.PlaylistStore.StopReason.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel ();
				}
				stopSelf ();
			}
		}
		// A CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand (intent, flags, startId);
	}
	
}
