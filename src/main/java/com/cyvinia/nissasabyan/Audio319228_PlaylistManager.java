package com.cyvinia.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread, in the order
 * they arrive. CANCEL is acted on in onStartCommand instead, so it can reach a job that is already
 * running. Status is kept in shared preferences so the static is* methods can read it with just a
 * context.
 */
public class Audio319228_PlaylistManager extends IntentService {

    public Audio319228_PlaylistManager() {
        super(Audio319228_PlaylistManager.class.getSimpleName());
    }

    /* ---- Public constants ---- */

    /** Action for LOAD intent. */
    public static final String ACTION_LOAD =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.action.LOAD";

    /** Action for CANCEL intent. */
    public static final String ACTION_CANCEL =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.action.CANCEL";

    /** Action for SAVE intent. */
    public static final String ACTION_SAVE =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.action.SAVE";

    /** Action for EXPAND intent. */
    public static final String ACTION_EXPAND =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.action.EXPAND";

    /** Broadcast action when a playlist is loaded and parsed. */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action when a playlist is not loaded. */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action when the playlist is saved. */
    public static final String ACTION_PLAYLIST_SAVED =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action when the playlist is expanded. */
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action when an error occurs. */
    public static final String ACTION_ERROR =
            "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.ERROR";

    /*
     * Public intent extras.
     */

    /** Filename passed into load/save intents or returned in broadcasts */
    public static final String EXTRA_FILENAME =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME";

    /** playlist maximum age in milliseconds (passed into load intent) */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** resource ID for file array */
    public static final String EXTRA_FILES_RES_ID =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.FILES_RES_ID";

    /** resource ID for titles array */
    public static final String EXTRA_TITLES_RES_ID =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";

    /** resource ID for descriptions array */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** resource ID for track types string-array */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Indicates the current playlist should be saved after expanding */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Indicates the current status of the playlist manager */
    public static final String EXTRA_STATUS =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.STATUS";

    /** bundle key for the ID of the playlist a broadcast refers to */
    public static final String EXTRA_PLAYLIST_ID =
            "com.cyvinia.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";

    /* ---- Private states ---- */

    /**  Playlist loader.  */
    private volatile Playlist.PlaylistStore loader;

    /** Playlist expander. */
    private volatile Playlist.PlaylistBuilder expander;

    /** cancelation requested */
    private volatile boolean cancelRequested;

    /** The current status of the PlaylistManager service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current resident playlist. */
    private static volatile Playlist currentPlaylist;

    /**
     * Set the current persistent playlist status in a shared preference.
     *
     * @param s PlaylistStatus
     */
    private void setStatus(final PlaylistStatus s) {
        // The field is set first so that broadcasts built later in the same call carry the new
        // status. commit() writes synchronously, so readStatus sees the value as soon as this
        // returns.
        Audio319228_PlaylistManager.this.status = s;
        SharedPreferences prefs = getSharedPreferences(
                "com.cyvinia.nissasabyan.Audio319228.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the static status value of the Audio319228_PlaylistManager service by reading a
     * persistent shared preference.
     *
     * @param context ContextWrapper
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned until setStatus has written a value at least once.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.cyvinia.nissasabyan.Audio319228.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name with no matching constant.
            // Renaming or removing a PlaylistStatus constant breaks reading a value stored under
            // the old name.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Static method. Returns true if the playlist manager is expanding.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        // Reads the persisted value, which stays as last written until the service writes another,
        // even when the service is not running.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Static method. Returns true if the playlist manager is loading or
     * expanding.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Static method. Returns true if the playlist manager is saving or
     * expanding.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Static method. Returns the current Playlist, or null if no playlist
     * has been set yet. Make sure the playlist is not null before use!
     *
     * @return Playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it is shared by every instance of the service and outlives
        // any one of them in the process. It stays null until a LOAD or EXPAND succeeds or
        // setCurrentPlaylist is called.
        Playlist result = null;
        if (currentPlaylist != null) {
            result = currentPlaylist;
        }
        return result;
    }

    /**
     * Static method. Sets the current Playlist.
     *
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Passing null clears the current playlist.
        currentPlaylist = playlist;
    }

    /* ---- Local methods ---- */

    /**
     * Broadcasts an error message carrying the current status.
     *
     * @param filename String
     * @param playlistID String
     */
    private void broadcastError(final String filename, final String playlistID) {
        // Carries the status by name, so callers set the failure status before calling this. The
        // filename and playlist ID extras are left out when null, so receivers must allow for
        // their absence.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Loads the specified playlist file and parses it into a Playlist object.
     *
     * @param filename String
     * @param maxAgeMillis long, if 0 no restriction is made on the maximum
     *            lifespan of a playlist file
     * @return Playlist, or null if an error occured or the file is too old
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {
        // Returns null when open() ends cancelled or failed; in that case the status is left
        // unchanged here.
        Playlist result = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before open(), so the age is measured from when the request
                // started.
                long loaded = System.currentTimeMillis();
                loader.open(Audio319228_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default 24 h limit, a file modified 25 h ago gives 90,000,000 >
                    // 86,400,000, so it is STALE and null is returned. A modification time in the
                    // future (negative lifespan) is also STALE. A limit of 0 or less skips the
                    // check.
                    long lifeSpan = loaded - loader.lastModified;
                    if (maxAgeMillis > 0 && (lifeSpan < 0 || lifeSpan > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(Audio319228_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the specified playlist to the file specified by the
     * filename parameter.
     *
     * @param playlist Playlist
     * @param filename String
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(Audio319228_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent =
                        new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);

                // Returning here skips the error tail; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /* ---- Override methods ---- */

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader used for saving is left running; only load work and expansion are cancelled
        // here.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.stopReason = Playlist.PlaylistStore.StopReason.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(
     *  android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 h = 86,400,000 ms; an extra of 0 disables the age
                // check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // A cancel wins over a successful load: the parsed playlist is dropped and
                    // currentPlaylist is left unchanged.
                    if (cancelRequested || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            /*
                             * Notify listeners that a playlist was loaded.
                             */
                            Intent loadedIntent =
                                    new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            /*
                             * Make the loaded playlist the current one.
                             */
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when open() failed.
                        Intent notLoadedIntent =
                                new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * Expands the current playlist.
                 */
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // while expanding.
                final Playlist oldplaylist = currentPlaylist;
                /* resource IDs for arrays */
                int files = 0;
                int titles = 0;
                int descriptions = 0;
                int trackTypes = 0;
                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                if (oldplaylist != null) {
                    // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename with the flag set still attempts a save, which savePlaylist
                    // reports as ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldplaylist.id);
                        return;
                    } else if (oldplaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    oldplaylist.id, oldplaylist.title);
                            if (expander != null) {
                                String[] fileArray = r.getStringArray(files);
                                String[] titleArray = r.getStringArray(titles);
                                String[] descArray = r.getStringArray(descriptions);
                                String[] trackTypeArray = r.getStringArray(trackTypes);

                                // Description, author, category and artwork are carried over from the
                                // old playlist; only the entries come from the resource arrays.
                                expander.description = oldplaylist.description;
                                expander.author = oldplaylist.author;
                                expander.category = oldplaylist.category;
                                expander.artwork = oldplaylist.artwork;

                                newPlaylist = expander.addTracks(
                                        fileArray,
                                        titleArray,
                                        descArray,
                                        trackTypeArray).build();
                            }
                        }
                    }
                    // A cancel that arrives while building wins over a playlist that was built.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldplaylist.id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            /*
                             * Notify we've expanded the current playlist.
                             */
                            Intent expandedIntent =
                                    new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            /*
                             * Make the expanded playlist the current one.
                             */
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving happens after currentPlaylist is replaced and the expanded
                        // broadcast is sent. The status moves EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            /*
                             * Save the expanded (new)
                             * playlist.
                             */
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldplaylist.id);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /* (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand
     *  (android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId) {
        // This runs on the main thread before the intent is queued, which is what lets CANCEL
        // reach work already inside onHandleIntent. The CANCEL intent is still passed on and
        // queued, where onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.stopReason = Playlist.PlaylistStore.StopReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
