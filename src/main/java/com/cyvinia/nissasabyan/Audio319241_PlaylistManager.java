/*
 * An IntentService that loads, expands, saves and cancels a Playlist off the main thread,
 * reporting each outcome by broadcast and recording the latest PlaylistStatus in a private
 * SharedPreferences file. onHandleIntent handles LOAD, EXPAND and SAVE. LOAD reads through a
 * PlaylistStore and, if the file is fresh enough, publishes the result in the static
 * currentPlaylist. EXPAND rebuilds currentPlaylist with tracks taken from string-array resources
 * and can then save it, and SAVE writes currentPlaylist to a file. CANCEL is acted on in
 * onStartCommand, which flags the running store and builder so the work stops, while the static
 * status helpers read the persisted state without binding to the service.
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

/**
 * As an IntentService, intents passed to super.onStartCommand are queued and handled one at a time
 * on a single worker thread, in arrival order.
 */
public class Audio319241_PlaylistManager extends IntentService {

    // Keys used to read/update preferences:
    private static final String PREFS_PLAYLISTMANAGER = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager";
    /**
     * The single key under which setStatus stores the enum constant's name(); getStatus parses it
     * back with valueOf.
     */
    private static final String PKEY_PLAYLISTMANAGER_LAST_STATUS = "STATUS";

    // Actions that this Intent-Service can perform:
    private static final String ACTION_CANCEL = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.action.SAVE";

    // Extras that we expect to find in an Intent, to reliably identify the Intent's performance parameters:
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinia.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.cyvinia.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
    /**
     * When this extra is absent, LOAD uses one day; zero or a negative value turns the staleness
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinia.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyvinia.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Saving after expanding needs this set to true and a filename that is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinia.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.cyvinia.nissasabyan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.cyvinia.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinia.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcasts we dispatch in order to communicate status:
    private static final String BROADCAST_ERROR = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // The Intent-Service's interface to holding objects which perform Playlist actions:
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Both fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker. Each load, expand or save replaces the instance, so a
     * cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    
    // The Intent-Service's current playlist:
    private static volatile Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, which is sent as EXTRA_STATUS. A new instance starts at
     * UNKNOWN even if the preference file holds another value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it affects every later intent
     * this instance handles.
     */
    private volatile boolean cancelled;

    public Audio319241_PlaylistManager() {
        super("Audio319241_PlaylistManager");
    }

    // EXPOSED UTILITY METHODS
    // =======================

    // Discovering hence controlling access to the current playlist...

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Discovering the Intent-Service's status...
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Read the current playlist status from a Preference file:
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // With no stored key, UNKNOWN is returned. Values are written only as name(), so valueOf
        // matches a constant.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTMANAGER,  Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PKEY_PLAYLISTMANAGER_LAST_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PKEY_PLAYLISTMANAGER_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // BUILT-IN METHOD OVERRIDES FOR STANDARD INTENT SERVICE BEHAVIOR
    // ==============================================================

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A store that is loading or saving while another
        // status is current is told to stop through stopReason.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving()))
        {
            playlistStore.stopReason = Playlist.PlaylistStore.StopReason.CANCELLED;
        }
        // The builder is cancelled only if its work has not finished.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // load a Playlist from the file specified in the Intent, and then broadcast the result:
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends LOAD with ERROR_LOADING. For null, the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns and outranks its result.
                    // Any of the three flags reports CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    } else if (playlist == null) {
                        // Loading failed or the saved Playlist was stale:
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        // Save the loaded Playlist to currentPlaylist, and broadcast that loading succeeded:
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static once, so a concurrent setCurrentPlaylist cannot change the
                // playlist being expanded partway through.
                Playlist incompletePlaylist = currentPlaylist;
                String playlistId = null;
                if (incompletePlaylist != null) {
                    playlistId = incompletePlaylist.id;
                    // Expand the Playlist, then save it if necessary:
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            (!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    );
                    // Cancellation is checked before any resources are read, so a cancelled
                    // service ends the expansion early.
                    if (cancelled) {
                        // Leave expanding unfinished:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, incompletePlaylist.id);
                        return;
                    } else if (incompletePlaylist != null) {
                        Resources res = getResources();
                        // With no Resources, playlist stays null and the code below reports
                        // ERROR_EXPANDING.
                        if (res == null) {
                            // Do nothing.
                        } else {
                            // The new builder is stored in the field before building, so
                            // onStartCommand or onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
                            if (expander != null) {
                                String[] trackFiles = res.getStringArray(trackFilesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = incompletePlaylist.author;
                                expander.artwork = incompletePlaylist.artwork;
                                expander.description = incompletePlaylist.description;
                                expander.category = incompletePlaylist.category;
                                // The rebuilt playlist keeps the id, title, author, artwork,
                                // description and category of the incomplete one and adds tracks
                                // from the four parallel arrays.
                                playlist = expander.addTracks(trackFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancelled state is tested before the null check, so a
                    // cancelled build reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, incompletePlaylist.id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, incompletePlaylist.id);
                    } else {
                        // EXPANDED is set before broadcasting. If saving follows, savePlaylist
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Save the expanded Playlist to currentPlaylist, and broadcast that expanding succeeded:
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Reached only when currentPlaylist was null. playlistId is still null, so the
                    // error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null or the filename is missing or empty, savePlaylist
                // ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled by onStartCommand(), below, so do nothing now.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, ahead of any
            // queued work, so this is where a cancel can reach a load or expansion already
            // running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.stopReason = Playlist.PlaylistStore.StopReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service whatever other starts are
                // pending, which leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // PRIVATE UTILITIES FOR THIS INTENT SERVICE
    // =========================================

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel from onStartCommand or onDestroy can
        // set its stopReason.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before open() so that time spent loading is not added to the file's age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // If the store failed or was cancelled, nothing is read and the status
                // stays LOADING. The caller's cancel checks then decide the result.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.lastModified;
                    // A non-positive maximum age means any saved Playlist is fresh enough:
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If read throws, FRESH is never set and the IOException handler sets
                        // ERROR_LOADING with playlist still null.
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saveSucceeded = false;
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlistToSave);

            if (playlistStore == null) {
                return;
            }
            try {
                // SAVED and its broadcast happen only after write returns. An IOException skips
                // both and leaves saveSucceeded false.
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                saveSucceeded = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Covers both the rejected-input case and an IOException from write().
        if (!saveSucceeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    /**
     * The field is set first so broadcasts use the new value. commit() writes the preference
     * synchronously, so getStatus in another component sees the change once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Remember the new playlist status and persist it to the Preference file:
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLISTMANAGER,  Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PKEY_PLAYLISTMANAGER_LAST_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Receivers tell error kinds apart by the status name sent here. The filename and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
