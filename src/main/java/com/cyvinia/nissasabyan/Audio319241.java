/*
 * Drives a screen that lists one set of audio tracks and plays them through a bound AudioService,
 * with a bar of play, pause, previous, next, shuffle and repeat controls, a seek bar and a
 * now-playing title. The playlist is either built at once from resource arrays or, when those
 * arrays are expandable, obtained from Audio319241_PlaylistManager: the activity sends it LOAD,
 * EXPAND or SAVE intents, passes playlists through its static current-playlist slot, and learns
 * the outcome from broadcasts. onStart binds the service and registers three receivers, and onStop
 * undoes each, so the service, receivers and cached views are live only between those calls.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the local playlist
 * and the service's playlist. A per-track context menu leads to info dialogs filled by background
 * metadata tasks, to cache commands, and to a set-as-sound flow that passes through write-settings
 * and storage permission steps.
 */
package com.cyvinia.nissasabyan;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons, for taps on list rows and for row context
 * menus, so AudioListAdapter reports row events back into onTrackClicked and onTrackContextMenu.
 */
public class Audio319241 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean autoLoadEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text put in the title bar by setTrackTitle, kept even when the view is missing. It is
	 * saved as "StatusText", restored in onCreate, and compared with the no_track string when
	 * playback stops.
	 */
	private String statusText;
    /**
     * True when the track arrays must go through the playlist manager. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next adapter update or service connection starts track 0 and then clears it;
     * onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved as "listIndex" by savePlaybackState and scrolled
     * back to by updateAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the refresh item is found. It survives recreation through the saved
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * Track info dialog state. The flag is true from showTrackInfoDialog until the dialog's OK or
     * cancel, and together with the texts and scroll offset it is saved and restored so a
     * recreated dialog shows the same content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Root of the inflated track info layout; null until onCreateDialog builds dialog 2, so
     * updateTrackInfoViews and onSaveInstanceState check it first.
     */
    private View trackInfoView;
    /**
     * Item whose info lookup is running; null when no lookup is pending. It is saved as a
     * parcelable so a recreated activity can resume the lookup.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream URI whose info is not fetched again; onPrepareDialog opens the dialog with empty
     * metadata for it. Declared volatile, so a write from any thread is seen by later reads here.
     */
    volatile String lastBadStreamUrl;
    
    /**
     * Local playlist shown by the list. It can be replaced by the service's own instance when they
     * match, or by the manager's result after a load or expand.
     */
    private Playlist playlist;

    private CacheStore cacheStore;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means no set-as-sound request is pending. The code and position are always set and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Toolbar swatch color last applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * Default until applyThemeColors replaces it from the toolbar theme or from a swatch text
     * color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors sets it
     * from the main color or from the theme's dimmed variant.
     */
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind whose callback has not arrived yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects. Cache actions call it directly while it is non-null and
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Gates for the context menu entries and the share option; both the menu builders and
     * onContextItemSelected check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Receivers registered in onStart and unregistered in onStop; a null field means not
     * registered, which stops a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Bound playback service; null before the first connection and after onDestroy, and most
     * controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Cached view lookups filled lazily by their setters; onStop nulls the title and seek bar so
     * they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Asks the shared checker with this activity and a fixed key.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * -1 until onCreate resolves the theme default; its name is the share text used when no track
     * text is available.
     */
    int themeColor = -1;

    /**
     * Runtime write-settings permission exists only from Android M on, so earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A null manager counts as telephony present; only PHONE_TYPE_NONE reports no telephony. The
     * ringtone menu item and setAudioAsType both depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the set-as-sound flow. requestCode picks the sound type (1 ringtone, 2
     * notification, 3 alarm) and position is the track position. Both are kept in the
     * pending fields until the storage grant arrives, and every exit path resets them to -1.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        // With the storage grant missing, either explain first through a dialog or ask directly;
        // either way onRequestPermissionsResult finishes the job.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, because
                                        // the dialog answer arrives later.
                                        // onRequestPermissionsResult then reads pendingTrackPosition
                                        // for the track.
                                        ActivityCompat.requestPermissions(Audio319241.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // The sound-type code doubles as the permission request code, so
                // onRequestPermissionsResult can pick the sound type by switching on it.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Storage is already granted, so the sound is set at once and the pending pair is
            // cleared here, because no permission callback will follow.
            switch (requestCode) {
                case 1:
                    setAudioAsType(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2:
                    setAudioAsType(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:
                    setAudioAsType(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * First step of the set-as-sound flow when system settings cannot be written. The pending pair
     * is stored and the system screen opens with request code 50; onActivityResult then re-checks
     * the grant and, if it is given, moves on to requestStoragePermissionAndSet with the stored
     * pair. A negative answer or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.cyvinia.nissasabyan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Null never differs, so a missing URI is treated like the known bad stream. Example:
     * lastBadStreamUrl "a" and uri "b" give true, while uri "a" gives false.
     */
    private boolean differsFromLastBadStream(final String uri) {
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    /**
     * Builds the share text for one item. A non-empty title gets a bracket with album, artist and
     * year in that order, skipping empty parts, and a remote item then gets its URI appended. With
     * an empty title the URI alone is used. Example: title "Song", album "Live", no artist, year
     * "2001", remote URI "u" gives "Song (Live, 2001) u", passed through the listening_to format.
     * A null item gives an empty title inside that format.
     */
    private String getNowPlayingText(final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title == null ? "" : item.title;
            if (title.length() > 0) {
                // Add album, artist and year in parentheses
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                final String uri = item.uri == null ? "" : item.uri;
                if (uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; a back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Null or empty messages are dropped; the toast is created once with blank text and then only
     * has its text replaced.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen. If the grant is now present and a request is
     * pending, the flow moves on to the storage step with the stored code and position; if not,
     * the pending pair is dropped so a later request starts clean.
     */
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts it at the
     * playlist's current index. Previous and next go through the service only when it already
     * holds this playlist; otherwise they move just the local cursor and redraw the list. Shuffle
     * toggles between its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The error count is reset before each user-started play.
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio319241.this, audioService.getClass());
                    // With no playlist, play starts at index 0.
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.cyvinia.nissasabyan.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio319241.this.getAnalyticsEventName();
                    Audio319241.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio319241.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio319241.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Only forward the command when the service plays this same playlist, otherwise it
                // would skip inside another list.
                if (serviceHasThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio319241.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHasThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio319241.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default: break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the track position, set in onTrackContextMenu, and the group
        // id chooses the action. An id of -1 is left to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            boolean allowCache;
            // Group ids 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 start or cancel
            // downloads, 14 and 15 play, 16 to 18 pause, stop or rewind, and 19 deletes the cached
            // file.
            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    // Each set-as-sound choice first needs system settings write access; without
                    // it the flow detours through the settings screen before the storage step.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share with
                    // Shares the item's now-playing text as plain text; a missing playlist or item
                    // shows an error toast and sends nothing.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String statusMessage = getNowPlayingText(playlistItem);
                                if (statusMessage.length() == 0) {
                                    statusMessage = getString(R.string.listening_to,
                                            ColorResolver.getName(Audio319241.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Info
                    // Stores the item and opens progress dialog 3; the actual lookup starts in
                    // onPrepareDialog when that dialog is shown.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            playlistItem.type.isLive();
                            gettingTrackInfoItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise the download is started by intent with
                        // autoplay on, so this path still works before the cache connection
                        // exists.
                        if (playlistItem != null && playlistItem.isCacheable() &&
                                (!playlistItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cyvinia.nissasabyan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Audio319241.this.getAnalyticsEventName();
                            Audio319241.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isCacheable() &&
                                (!playlistItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cyvinia.nissasabyan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        final AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    Audio319241.this.getAnalyticsEventName();
                    Audio319241.this.getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    allowCache = false;
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track, so a menu on another row never pauses the current
                    // one.
                    if (audioService != null && playlist != null) {
                        allowCache = playlist.matches(audioService.getPlaylist());
                        allowCache = allowCache && playlist.isCurrentIndex(position);
                    }
                    if (allowCache) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio319241.this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    allowCache = false;
                    if (audioService != null && playlist != null) {
                        allowCache = playlist.matches(audioService.getPlaylist());
                        allowCache = allowCache && playlist.isCurrentIndex(position);
                    }
                    if (allowCache) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio319241.this, audioService.getClass()));
                    }
                    break;
                case 18: // Reset position
                    // On the current track of this playlist the service seeks to 0 and the cached
                    // progress is zeroed; on any other row only the cached progress is zeroed, and
                    // only when the cache service is bound. The list is redrawn only when one of
                    // these happened.
                    if (audioService != null && playlist != null) {
                        allowCache = playlist.matches(audioService.getPlaylist());
                        allowCache = allowCache && playlist.isCurrentIndex(position);
                        if (allowCache) {
                            audioService.errorCount = 0;
                            audioService.setContinuePlaying(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            allowCache = true;
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        if (allowCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    // Deletes through the bound cache service, or by a DELETE intent when it is
                    // not bound.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.cyvinia.nissasabyan.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return straight away with the superclass result instead of the
                // true set below.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio319241_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub exists only on first inflation; afterwards findViewById no longer finds it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not cached, then registered with this activity as the
        // click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // The list keeps a fixed size, so content changes do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet, so the theme's default color is used.
        if (themeColor == -1) {
            themeColor = ColorResolver.getDefaultColor(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog both count as restoring, which makes the
            // playlist load below skip its age limit.
            restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Refills the title bar with the saved text before the service connects.
                setTrackTitle(statusText); // Restore what the text was saying when we saved it
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist later.
        boolean managerIdle = !Audio319241_PlaylistManager.isLoadingOrExpanding(Audio319241.this);
		if(managerIdle == false) {
			if(savedInstanceState == null) {
				// Only a fresh start computes the flags, since after recreation they come from the
				// bundle.
				playlistExpandable = needRefreshAction =
                    Playlist.isExpandable(this, R.array.Audio319241_track_types, R.array.Audio319241_track_files);
			}

			if(Audio319241_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation(); // Expanding now
			}
		} else {
            // Manager idle: an expandable playlist is loaded from its saved file with an age
            // limit, and its result arrives through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio319241_track_types, R.array.Audio319241_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when track info is being restored
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
				// The playlist id matches the one expandPlaylist uses, so both paths give the
				// playlist the same identity.
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio319241.this);
				playlistBuilder.id = "Audio319241/playlist_799887_679314_319241";
				final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(Audio319241.this,
                            R.array.Audio319241_track_files,
                            R.array.Audio319241_track_titles, R.array.Audio319241_track_descriptions,
                            R.array.Audio319241_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the saved preferences so the new playlist starts with the user's
				// last choice.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();
                updateAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adWrapper = findViewById(R.id.contentAdLayout);
        // Ads are loaded into the content ad container.
        AdLoader.load(this, adWrapper);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog infoDialog;
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK or cancel both clear the flag, so the dialog is not restored
                            // after recreation.
                            public void onClick(DialogInterface dialog, int id) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        });
                infoDialog = builder.create();
                break;
            case 3: // Getting info...
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the lookup and removes the managed
                    // dialog, so the next info request builds it fresh.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                infoDialog = progressDialog;
                break;
            default:
                infoDialog = super.onCreateDialog(id);
        }
        return infoDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves scroll and playback state before expanding replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                Audio319241.this.getAnalyticsEventName();
                Audio319241.this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text when it has a track,
                // skipping the no_track placeholder, and appends the URI of a remote item. Without
                // a service track it uses the playlist's current item, and with nothing at all it
                // names the theme color.
                String statusMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (statusMessage.length() > 0) {
                                statusMessage += " ";
                            }
                            statusMessage += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMessage = getNowPlayingText(playlist.getCurrentItem());
                }
                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to,
                            ColorResolver.getName(Audio319241.this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio319241.this, audioService.getClass()));
                }
                break;
            }
            default:
                result = false;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track info
            updateTrackInfoViews();
        } else if (id == 3) { // Getting track info
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live uri that equals lastBadStreamUrl is not queried again, and the dialog
                    // opens with empty metadata instead.
                    if (differsFromLastBadStream(item.uri)) {
                        gettingTrackInfoItem = item;
                        Audio319241_StreamInfoCallback callback = new Audio319241_StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Audio319241_TrackInfoCallback callback = new Audio319241_TrackInfoCallback(this, item);
                    // Asset paths are relative to the playlist folder when it is set. Example:
                    // folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or empty folder
                    // opens "a.mp3".
                    if (item.isAsset()) { // Internal asset file
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String parentFolder = playlist != null ? playlist.folder : null;
                            if (parentFolder != null && !("".equals(parentFolder))) {
                                assetPath = parentFolder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio319241_TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        SourceMetadataTask task = new SourceMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, a posted runnable handles the empty case.
                if (handler != null) {
                    handler.post(new Audio319241_NoTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int optionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleMenu.findItem(optionId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        optionId = R.id.repeat_mode_off; break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatOption = repeatMenu.findItem(optionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio319241_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cyvinia.nissasabyan.audio.action.START", null,
                    Audio319241.this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then fills audioService.
            intent.putExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyvinia.nissasabyan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvinia.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvinia.nissasabyan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvinia.nissasabyan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvinia.nissasabyan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvinia.nissasabyan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
			if (!Audio319241_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * textColor -1 takes the main color from the toolbar theme when one is set, and otherwise
     * keeps the previous value. The accent starts equal to the main color and is replaced only by
     * a theme's own accent.
     */
    private void applyThemeColors(final int textColor) {
        // Main text color comes from the toolbar theme unless a color is given
        if (textColor == -1) {
            int themeStyle = ThemeAttributes.getThemeResId(Audio319241.this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                primaryColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.resolveTheme(Audio319241.this, themeStyle));
            }
        } else {
            primaryColor = textColor;
        }
        // And accent color by default is primary color
        accentColor = primaryColor;
        // But, if theme has custom accent, then load and use that instead
        int themeStyle = ThemeAttributes.getThemeResId(Audio319241.this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            accentColor = ThemeAttributes.getDimmedColor(
                    ThemeAttributes.resolveTheme(Audio319241.this, themeStyle), primaryColor);
        }

        // Colors for playback button icons
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Colors for track title text
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryColor);
        }
        // Colors for current time text
        TextView currentTimeLabel = findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }
        // Colors for previous and next buttons
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Colors for shuffle and repeat indicators
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Colors for total time text
        TextView totalTimeLabel = findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            playTrack(position);
            Audio319241.this.getAnalyticsEventName();
            Audio319241.this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Build context menu for audio item
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist. Example: the service
        // playing another list gives showPause false, so play stays visible.
        boolean showPause = isPlaying && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(final String title) {
        // The text is stored before the view check so it can be saved even when the view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Toggles the current time on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Alternates visible and invisible on each tick, which makes the current time
                // blink.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private final Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time text, then reposts itself one
        // second later while the service is still playing, so updates stop on their own once
        // playback ends. A position of -1 shows "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean serviceHasThisPlaylist() {
        // True only when both exist and the service's playlist matches the local one; most player
        // commands and broadcast handling depend on it.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference. If the service already holds a non-empty
        // playlist that matches, the activity adopts that instance so both share one object; if
        // the service has none, it receives the local playlist. A different non-empty playlist on
        // the service is left in place.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).reference.get();
            serviceBound = true;
            updateSeekBar();

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    // Connecting while paused resumes the blinking time display.
                    blinkTimer.start(); // Blink the current time while paused
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // Use the service's playlist instance
                        playlist = serviceList;

                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter) adapter).setPlaylist(playlist);
                        }
                    }
                } else {
                    // Otherwise, set playlist for the first time.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying(false);
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are updated after the playlist exchange.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder boundService) {
            // Connecting switches the cache service to this activity's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).reference.get();
            cacheBound = true;

            cacheService.switchCache("Audio319241_cache.dat"); // Open this activity's cache
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Background pass that reconciles cache entries with the disk and with the player. The
     * activity field must be set before execute. It returns whether anything changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319241 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepDownloaded;
                boolean autoDownload;
                keepDownloaded = CachePreferences.isKeepDownloadsEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise an empty item is used, so no row counts as current.
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int playlistSize = activity.playlist.size();
                    String uri;
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it early.
                    for (int index = 0; index < playlistSize && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // When downloaded files are not kept, every downloaded flag is
                                // cleared. When they are kept, a flag is cleared only when the
                                // cached file is no longer on disk.
                                if (cacheItem.downloaded) {
                                    boolean clearDownloaded = true;
                                    if (keepDownloaded) {
                                        clearDownloaded = false;
                                        boolean exists = false;
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                exists = new File(activity.cacheService.getFilePath(uri)).exists();
                                            }
                                        }
                                        if (!exists) {
                                            clearDownloaded = true;
                                        }
                                    }
                                    if (clearDownloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-live items are
                                // started.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isLive())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A row still marked playing or streaming that is not the
                                    // current track of this playlist is reset to stopped.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isCurrentItem) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's cache state follows the service: streaming,
                            // playing or paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; playback states
                    // are left as they are.
                    final int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean clearDownloaded = true;
                                    if (keepDownloaded) {
                                        clearDownloaded = false;
                                        boolean exists = false;
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                exists = new File(activity.cacheService.getFilePath(uri)).exists();
                                            }
                                        }
                                        if (!exists) {
                                            clearDownloaded = true;
                                        }
                                    }
                                    if (clearDownloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this playlist, so another list's
         * playback never changes this screen. The state extra must be a PlaybackState name,
         * because valueOf turns it into the enum.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if (serviceHasThisPlaylist()) {
                if ("com.cyvinia.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.cyvinia.nissasabyan.extra.STATE");
                    intent.getIntExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title, shows pause, stops blinking and rewinds
                        // the bar to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        // Paused shows play and starts the blinking current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // The bar may have been dropped by onStop, so it is looked up again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked after a stop unless it already shows the
                            // no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default: break;
                    }
                    // Any state change redraws the list so row indicators follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyvinia.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cyvinia.nissasabyan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cyvinia.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.cyvinia.nissasabyan.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, a non-empty text is
                    // blanked unless the title already shows no_track.
                    if (statusMessage == null || statusMessage.length() == 0) {
                        statusMessage = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        statusMessage = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(statusMessage);
                } else if (!"com.cyvinia.nissasabyan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cyvinia.nissasabyan.broadcast.ERROR".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.cyvinia.nissasabyan.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        setTrackTitle(statusMessage);
                    }
                }
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // Sequential mode uses the dimmer accent tint and shuffle uses the main color, so an
        // active shuffle stands out.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF uses the accent tint, while ONE_TRACK and ALL_TRACKS use the main color, with a
        // separate icon for repeating one track.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.getColor(
                            Audio319241.this,
                            R.attr.colorPrimary
                    ));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffling reorders the local list. The service's list is shuffled too, unless hasSameOrder
     * reports it matches the local list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean match = false;
                if (playlist != null) {
                    match = serviceList.hasSameOrder(playlist);
                }
                if (!match) {
                    serviceList.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is saved as "PLAYLIST_MODE", which getShuffleMode reads back; commit writes
        // synchronously.
        SharedPreferences preferences =
                getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putString("PLAYLIST_MODE",
                    shuffleMode.name());
            editor.commit();
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // The mode goes to the service and to the local playlist, then is saved as "REPEAT_MODE"
        // for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences =
                getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private String getRingtoneTypeName(final int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void setAudioAsType(final int position, final int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and telephony for ringtones. Each failure shows its own toast, and only when all
        // pass is SetRingtoneService started with the item, its folder and the sound type.
        String storageState = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean isLive = item.type.isLive();
                    if (isLive) {
                        Toast.makeText(Audio319241.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (impossibleToSetRingtone(hasTelephony(), type)) {
                            Toast.makeText(Audio319241.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio319241.this, SetRingtoneService.class);
                            intent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio319241.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio319241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio319241.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean impossibleToSetRingtone(final boolean devicePhone, final int ringtoneType) {
        // Only ringtones need telephony. Example: false and TYPE_RINGTONE give true, so the set is
        // refused, while false and TYPE_ALARM give false.
        return !devicePhone && ringtoneType == RingtoneManager.TYPE_RINGTONE;
    }

    private void playTrack(final int itemIndex) {
        // Moves the local cursor, then plays only if the adapter returns an item and the service
        // exists; otherwise just the cursor moves.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((AudioListAdapter) adapter).getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setContinuePlaying(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio319241 .this, audioService.getClass());
            intent.putExtra("com.cyvinia.nissasabyan.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            trackTitleView = null; // Looked up again on the next update
            // The play intent is reused to bind, so a service that was not yet bound gets
            // connected and onServiceConnected refreshes the bar; a bound service refreshes it at
            // once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        // The lookup state is cleared right away, and the dialog work is posted so it runs on the
        // UI thread whatever thread delivers the result.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog goes first, then the fields are filled
                    // and the scroll reset before dialog 2 is shown, because onPrepareDialog reads
                    // those fields.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * A finished lookup drops its task and item, so neither is cancelled or saved afterwards.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields while it is shown; onPrepareDialog calls it
     * for dialog 2.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // Each section hides its heading, divider and text together when its value is empty,
            // and shows all three with the value otherwise. An empty title falls back to the
            // no-title text instead.
            TextView label = trackInfoView.findViewById(R.id.title_text);
            if (label != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    label.setText(trackInfoTitle);
                } else {
                    label.setText(getString(R.string.track_has_no_title));
                }
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View upperDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView text = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            upperDivider = trackInfoView.findViewById(R.id.album_line);
            text = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            upperDivider = trackInfoView.findViewById(R.id.year_line);
            text = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            upperDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            text = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            upperDivider = trackInfoView.findViewById(R.id.description_line);
            text = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (upperDivider != null) {
                    upperDivider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the description height is
                    // known; it restores a saved offset after recreation.
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * A new info dialog opens at the top, as in showTrackInfoDialog. Only a recreated one restores
     * the saved scroll.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Metadata counts only when it is non-null and not the same object as
        // StreamMetadata.empty(). Then a song title is added after a blank line, e.g. "Radio" and
        // "Song" give "Radio", an empty line, then "Song", and the status block lists online
        // state, listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so their dialog sections stay hidden,
        // and the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvinia.nissasabyan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void updateAdapter() {
        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap its playlist. The list is then scrolled to the saved "listIndex", and a pending
        // refresh plays track 0 when the service is stopped, or paused on another playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319241));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Application.MODE_PRIVATE);
            if (preferences != null) {
                int startingIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startingIndex);
                }
            }
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    boolean playlistsMatch =
                            playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!playlistsMatch))) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    private void savePlaybackState() {
        // The first fully visible row is saved; -1, such as an empty list, is stored as 0. The
        // playlist's playback state name and current index are saved alongside it.
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Application.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio319241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	private void savePlaylist() {
		// The playlist is passed to the manager through its static slot before the service starts,
		// since only the file name travels in the intent.
		Intent intent = new Intent("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.action.SAVE",
				null, Audio319241.this, Audio319241_PlaylistManager.class);
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", "Audio319241_playlist.json");
		Audio319241_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void startRefreshAnimation() {
        // Without the menu item the request is deferred through startProgressWhenReady and picked
        // up by onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
	}
	
	private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a deferred spinner request is dropped
        // too.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
	}
	
	private void loadPlaylist(final long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand from resources instead.
		Intent intent = new Intent("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.action.LOAD",
				null, Audio319241.this, Audio319241_PlaylistManager.class);
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", "Audio319241_playlist.json");
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}
	
	private void expandPlaylist() {
		// The manager is seeded with a new playlist carrying the shared id, modes and owner, and
		// receives the resource array ids to fill it. It saves the result after expanding, and the
		// spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio319241_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio319241.this);
		playlistBuilder.id = "Audio319241/playlist_799887_679314_319241";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = Audio319241.this.getClass().getName();
		Audio319241_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319241_track_files);
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319241_track_titles);
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319241_track_descriptions);
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319241_track_types);
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", "Audio319241_playlist.json");
		intent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        startRefreshAnimation();
	}

    // Keeps the current track when the service already plays an equivalent playlist
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Both receivers call this after assigning newPlaylist to the playlist field, so the
        // equality test compares the service list with the new one. When they are equal only the
        // playback state is copied over. Otherwise a non-matching service list stops everything,
        // and a matching one gives its current index to the new list, found again by item and then
        // by URI when the service index no longer points at the service's current item. Unless it
        // returned early, the service then receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isSyncEnabled();
                if (!serviceList.equalsPlaylist(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service index is 3 but its current item now sits at index 5 of
                    // the new list, so indexOf gives 5; -1 from both searches leaves the new
                    // list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areEqual(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results. Whether the service holds the old playlist is decided
		 * before the field is replaced, and the repeat and shuffle modes are carried over from
		 * preferences so loading never resets them.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameUris = true;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList != null) && (!serviceList.matches(playlist))) {
						sameUris = false;
					}
				} else {
					// The flag is false whenever the service is missing, so the later setPlaylist
					// call only runs with a non-null service.
					sameUris = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode(); // Preserve repeat mode
				final Playlist.ShuffleMode shuffleMode = getShuffleMode(); // Preserve shuffle mode

				Playlist newPlaylist = Audio319241_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

                    updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again straight away.
					savePlaylist();
					if (sameUris) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					if (audioService != null && serviceHasThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start(); // Blink the current time while paused
                            }
                        }
					}
				}
			} else if("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved file falls back to expanding from the resource arrays.
				expandPlaylist();
			} else if("com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = true;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && (!serviceList.matches(playlist))) {
                        playlistsMatch = false;
                    }
                } else {
                    playlistsMatch = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode(); // Preserve repeat mode
                final Playlist.ShuffleMode shuffleMode = getShuffleMode(); // Preserve shuffle mode

                Playlist newPlaylist = Audio319241_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// As in the load branch, the flag can only be true with a non-null service.
					if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
                stopRefreshAnimation();
			} else if(!"com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cyvinia.nissasabyan.Audio319241.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    private Playlist.ShuffleMode getShuffleMode() {
        // The preference default is SEQUENTIAL, so the playlist and service fallbacks below are
        // used only when no preferences object is returned. A stored value must be a ShuffleMode
        // name, because valueOf converts it.
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences =
                getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Application.MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same rule as getShuffleMode, with OFF as the default and "REPEAT_MODE" as the key.
        Playlist.RepeatMode result = null;
        SharedPreferences preferences =
                getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Application.MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private void updateSeekBar() {
        // The bar is looked up again on every call. It is enabled only while the service holds
        // this playlist: its maximum becomes the track duration, the title is filled only when the
        // title view is not cached, and periodic updates start if the service is playing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (serviceHasThisPlaylist()) {
                                // Skip to the point the user dragged to
                                audioService.seekTo(progress);
                            }
                            // Update time text to where the user dragged to
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
}
