/*
 * Shows a playlist of audio tracks with a strip of player controls. Playback runs through a bound
 * AudioService, and the bound cache service handles downloads. The playlist is built at once from
 * resource arrays, or, when it is expandable, loaded and expanded by Audio319208_PlaylistManager.
 * The manager's broadcasts come back to PlaylistManagerReceiver, and the finished list is then
 * synced into the service. Service state reaches the screen through broadcasts to
 * AudioServiceReceiver and through a one-second position poll while a track plays. Shuffle and
 * repeat modes are stored in a shared preferences file and pushed to both the local and the
 * service playlist. Sound-setting context actions pass a write-settings check and then a storage
 * permission check before SetRingtoneService is started.
 */
package com.cyvinia.nissasabyan;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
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

import com.cyvinia.nissasabyan.AudioService.PlaybackState;
import com.cyvinia.nissasabyan.Playlist.RepeatMode;
import com.cyvinia.nissasabyan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays three listener roles: button clicks for the control strip, row clicks, and row context
 * menus from AudioListAdapter. refreshPlaylistView passes this activity to the adapter as context
 * and as both listeners.
 */
public class Audio319208 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and painted as the background of
     * the music_controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means not yet resolved. onCreate replaces it with ColorResolver's default, and the share
     * paths use its name as the fallback text when no track text can be built.
     */
    int themeColor = -1;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in the bundle so the title survives recreation, and it is compared with the no_track
     * string before the title is cleared on stop.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set only through cacheServiceConnection. Context actions 11, 12 and 19 fall back to starting
     * AudioCacheService with an intent when it is null, while action 13 does nothing without it.
     */
    private AudioCacheService cacheService;

    /**
     * Its adapter is created lazily by refreshPlaylistView, so every caller of getAdapter checks
     * for null before using it.
     */
    protected RecyclerView trackList;
    /**
     * Also used to save the first fully visible row on pause and to scroll back to that row when
     * the list is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means nothing is pending. The request is the menu group (1 ringtone, 2 notification, 3
     * alarm) and the position is the track chosen. Every path that ends the permission flow resets
     * both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * When true, the next point where both the playlist and the service are known starts track 0.
     * onServiceConnected and refreshPlaylistView reset it after use.
     */
    private boolean refreshPending;
    /**
     * These three receivers are registered in onStart only while null and are unregistered and
     * nulled in onStop, which keeps each one registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local list shown by the adapter. It is replaced by the service's list when the two match on
     * connect, and by the manager's list when a load or expand finishes.
     */
    private Playlist playlist;
    private CacheStore cacheStore;
    /**
     * These view references are looked up lazily by their setters. onStop clears trackTitleView
     * and seekBar so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of stacking a new one.
     */
    private Toast toast = null;
    /**
     * Both start as the same translucent white. applyThemeColors replaces activeColor with the
     * toolbar text color and inactiveColor with a dimmed form of it.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop. bindingRequested
     * marks a bindService call made before the connection arrives, so onStart does not bind twice;
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags gate the context menu entries added in onTrackContextMenu and the matching
     * actions in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar with its own icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareInToolbar = true;
    /**
     * Tells the blink runnable which visibility to set on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display, read once in onCreate when a display is available.
     */
    private int displayRotation = -1;


    /**
     * True while dialog 2 is on screen. The dialog's OK and cancel handlers clear it, and it is
     * saved so the dialog's content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2. updateTrackInfoViews fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These texts are filled by setTrackInfo and saved one by one in the bundle. An empty or null
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState, reapplied
     * after layout in updateTrackInfoViews, and reset to 0 when a new lookup is shown.
     */
    int trackInfoScrollY;


    /**
     * Item whose details are being fetched for dialog 3. onPrepareDialog reads it, and it is saved
     * as a parcelable so a lookup cut short by recreation can be started again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Created with the activity, so it posts onto the thread that built the activity; dialog
     * changes triggered by the metadata callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * The metadata task now running. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status page gave no status (StreamInfoTask codes -1 and
     * -3). differsFromLastBadStream uses it, and it is kept across recreation.
     */
    volatile String lastBadStreamUrl;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager service instead of being built in place.
     */
    private boolean playlistIsExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateUpdater cacheStateUpdater;
    /**
     * Remembers a request for the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu replays it and showRefreshItem clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set from
     * playlistIsExpandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built, and kept null when refresh is removed, so showRefreshItem and
     * hideRefreshItem check it before use.
     */
    private MenuItem refreshMenuItem;


    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // On connect, a non-empty service list that matches the local one replaces it, so the rows
        // show the service's live state. An empty or missing service list receives the local list
        // instead. A non-empty list that does not match is left alone. In both handover cases
        // errorCount is reset and continue-playing is turned off.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service returns a ServiceBinder that holds a reference to itself, so the cast
            // depends on binding within the same process.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updateProgressUi();
            // A service already paused on connect starts the blinking time display here, so the
            // paused look appears without waiting for a state broadcast.
            if (audioService.getPlaybackState() == PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // Example: a service list of five matching items is adopted as playlist. A service
                // list of size 0 is given the local list.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying(false);
                }
                // A refresh asked for before the service was bound starts from the first track
                // once the connection exists.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from stored preferences, which take priority over modes
            // held by either list.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's cache file each time it connects.
            cacheService.switchCache("Audio319208_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache store belongs to the bound cache service and is dropped with it.
            cacheStore = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view. When blinkVisible is false the view is hidden and the
        // flag turns true, so the next tick shows it again. Without a time view the flag is left
        // unchanged.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself on the seek bar every 1000 ms while the service reports playing. The loop
     * ends on the first tick after playback stops, or once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int msec = audioService.getPosition();
                    // A position of -1 means none is known; the text then reads 0:00 instead of a
                    // formatted time.
                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                    else
                    {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Uses audio_main as the screen layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio319208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reachability of the parent screen comes from the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Setup order matters. Controls and the list come first, then saved state is restored, because
     * showingTrackInfo and a pending lookup decide the cache age used when the playlist is loaded.
     * The playlist is started next, followed by volume, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319208_activity_title
        );

        // Set up the music controls, if they are visible.
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub when the stub exists; if inflation yields
        // no view, the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button gets this activity as its click listener only if the layout contains it, so
        // layouts without some controls still work.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }


        // Fixed size lets the RecyclerView skip relayout of itself when only item contents change.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);


        // Resolved only once, while still at the -1 sentinel.
        if (themeColor == -1)
        {
            themeColor = ColorResolver.getDefaultColor(this);
        }


        // True when dialog 3 was mid-lookup or dialog 2 was showing at the moment of recreation.
        boolean trackInfoNeeded = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read under the LastBad7Html key, the same key onSaveInstanceState writes. The value
            // survives so a stream that gave no status is not queried again.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoNeeded = true;
            }
            else
            {
                // With no pending item, the dialog needs rebuilding only if it was being shown.
                trackInfoNeeded = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored at once, before any playlist or service is ready, so the
            // control strip does not flash empty.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Refresh the playlist
        refreshPending = false;
        // Only when the manager is neither loading nor expanding does this screen start its own
        // load or build; otherwise it waits for the manager's broadcast.
        if (!Audio319208_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio319208_track_types, R.array.Audio319208_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                final long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                // On a plain start the limit is DateUtils.DAY_IN_MILLIS, one day, so a saved
                // playlist file up to a day old may be used. When track info must be shown again
                // after recreation, 0 is passed instead.
                loadPlaylistWithMaxAge((!showingTrackInfo && !trackInfoNeeded) ? maxAgeMilliseconds : 0);//24h cache
            }
            else
            {
                // A non-expandable list is built at once from the four resource arrays, using the
                // same id and stored modes that expandPlaylist gives its list, and is shown right
                // away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio319208/playlist_799887_679314_319208";
                builder = builder.fromResources(this, R.array.Audio319208_track_files, R.array.Audio319208_track_titles,
                        R.array.Audio319208_track_descriptions,
                        R.array.Audio319208_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // flag and needRefreshAction are kept as they were.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio319208_track_types, R.array.Audio319208_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // While the manager is expanding, the refresh spinner is shown, or requested for when
            // the menu appears.
            if (Audio319208_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }


        // -1 tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * Binding happens here and unbinding in onStop, so the service is bound only while the screen
     * is visible. The receivers follow the same start and stop pairing.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;

            // The START action with player type 0 is the intent used for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startServiceIntent = new Intent("com.cyvinia.nissasabyan.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and error all
            // go to AudioServiceReceiver.
            IntentFilter broadcastFilter = new IntentFilter("com.cyvinia.nissasabyan.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The manager's loaded, not-loaded, saved, expanded and error broadcasts go to
            // PlaylistManagerReceiver.
            IntentFilter broadcastFilter = new IntentFilter("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Until the connection arrives audioService may be null, and updateProgressUi then only
        // disables the seek bar.
        updateProgressUi();
    }


    /**
     * The playlist is saved first, while it is still intact. Then background work is cancelled,
     * the service unbound, the receivers removed and the cached views dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio319208_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStateUpdater != null)
        {
            cacheStateUpdater.cancel(true);
            cacheStateUpdater = null;
        }

        // Unbinding also covers a bind that has not connected yet. Both flags are then reset so
        // the next onStart binds again.
        if (serviceBound || bindingRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes updateProgressUi fetch the now-playing text again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is dropped while stopped; onRestart or onCreate can request it again.
        hideRefreshItem();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // The list scroll and player state are written on every pause, so they are current before
        // the activity can be stopped or killed.
        savePlaybackPosition();

        retainingInstance = false;
    }


    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled so it cannot report back to a destroyed activity.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }


    /**
     * For an expandable playlist, the manager's status on return decides the next step. EXPANDED
     * starts a new expand. SAVED loads the saved file with the one-day limit. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {

            AdLoader.resume();
            PlaylistStatus status = Audio319208_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAgeMilliseconds);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping this instance's data; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Every key written here is read back in onCreate. The pending item is written only when
     * present, and Bundle.getParcelable returns null for a missing key, so no lookup is restarted.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last captured value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }


    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when the
     * playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is started now that refreshMenuItem is
        // known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This screen always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so the refreshed list can scroll back to
            // it.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Each repeat choice applies only when a playlist exists; otherwise it falls through
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            // The share text is built from the service's now-playing text when the service has a
            // track, otherwise from the local current item, and finally from the theme color's
            // name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared. Example: "Song" becomes
                    // listening_to with "Song", then a space and the item's uri when the item is
                    // remote.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ColorResolver.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // These two cases set handled to false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is sent as an intent with the service's own stop action rather than as a direct
            // call.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu menuItems = shuffleModeItem.getSubMenu();
            if (menuItems != null)
            {
                MenuItem menuItem = null;

                ShuffleMode currentMode = loadShuffleMode();
                // Any stored mode other than SEQUENTIAL checks the "on" entry.
                if (currentMode == ShuffleMode.SEQUENTIAL)
                {
                    menuItem = menuItems.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    menuItem = menuItems.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu menuItems = repeatModeItem.getSubMenu();
            if (menuItems != null)
            {
                MenuItem menuItem = null;

                RepeatMode repeatMode = loadRepeatMode();
                // A repeat mode without its own case checks the "off" entry.
                switch (repeatMode)
                {
                    case OFF:
                        menuItem = menuItems.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = menuItems.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = menuItems.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = menuItems.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows lookup progress. Both exit paths of dialog 2
     * clear showingTrackInfo, so a later save does not mark it for rebuilding.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id)
        {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(Audio319208.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates it again and its preparation starts a fresh
                        // lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Managed dialogs are prepared every time they are shown. Dialog 2 is refilled from the
     * fields, and each showing of dialog 3 starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                updateTrackInfoViews();
                break;

            case 3:
                // Copied to a local because the field can be cleared before the task finishes.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        // A live stream is queried only when its URL differs from the last one
                        // whose status page gave no status. Asking again for that stream shows the
                        // dialog with empty metadata.
                        if (differsFromLastBadStream(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.Callback listener = new Audio319208_StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        MetadataCallback listener = new Audio319208_TrackInfoCallback(this, audioItem);

                        // Packaged asset files are opened through the AssetManager; any other uri
                        // is passed as a string to SourceMetadataTask.
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            AssetFileDescriptor afd = null;
                            try
                            {
                                String filename = audioItem.uri;
                                // Example: folder "audio" and file "a.mp3" open "audio/a.mp3". While
                                // the playlist is still loading after recreation, the assets root.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the failure runnable is posted instead of starting the task.
                                afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio319208_TrackInfoFailedRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            SourceMetadataTask sourceTask = new SourceMetadataTask(listener);
                            trackInfoTask = sourceTask;
                            sourceTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, the no-track runnable is posted to report it.
                    if (handler != null)
                    {
                        handler.post(new Audio319208_NoTrackRunnable(this));
                    }
                }
        }
    }


    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. Its result
     * code is not used; the permission is checked again. Example: ringtone (group 1) asked for on
     * row 4 leaves 1 and 4 pending, and once writing is allowed, runWithStoragePermission(1, 4)
     * continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
                    {
                        runWithStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                    }
                }
                else
                {
                    // A refusal drops the pending request so a later result cannot act on it.
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Each context item carries the track position as its item id and the action as its group id,
     * as added in onTrackContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to
     * 19 handle cache and playback. Anything unmatched goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId != -1)
        {
            handled = true;
            switch (item.getGroupId())
            {
                // Setting a sound needs both write-settings access and storage permission. Without
                // the first, the user is asked, and the request continues in onActivityResult.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runWithStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runWithStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runWithStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            // The row is shared with the same text building as the options-menu
                            // share. The theme color's name is used when that text is empty.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, ColorResolver.getName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The item is recorded and dialog 3 is shown; its preparation starts the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;



                // Group 11 downloads and plays, group 12 only downloads. The intent fallback's
                // AUTOPLAY extra matches the last argument given to the bound service. Live
                // streams and items that cannot be cached are skipped.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent contextIntent = new Intent("com.cyvinia.nissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                contextIntent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", audioItem.uri);
                                contextIntent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", true);
                                startService(contextIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent contextIntent = new Intent("com.cyvinia.nissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                contextIntent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", audioItem.uri);
                                contextIntent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", false);
                                startService(contextIntent);
                            }
                        }
                    }
                    break;

                // Cancelling a download works only with the bound cache service.
                case 13:
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 14:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the playlist the service holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setContinuePlaying(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setContinuePlaying(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    //untuk stop track
                    break;

                // Restart on the service's current track seeks to 0 and, with a bound cache
                // service, resets that uri's stored progress. On any other row, only the stored
                // progress is reset, and only when the cache service is bound. The rows are
                // redrawn whenever either happened.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (restarted)
                        {
                            audioService.errorCount = 0;
                            audioService.setContinuePlaying(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            restarted = true;
                        }
                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;


                // The cached copy is deleted directly when the cache service is bound, otherwise
                // through a DELETE intent to AudioCacheService.
                case 19:
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.cyvinia.nissasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

                default:
                    handled = false;
            }
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The body text color is passed on
     * either way, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(swatchBodyTextColor);
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so the check counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Remembers the request and the position before asking, because the answer arrives later in
     * onActivityResult. Declining or cancelling drops both.
     */
    private void requestSettingsPermission(int request, int position)
    {
        pendingPermissionRequest = request;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // The settings screen is opened for this package with request code 50, which
                    // onActivityResult handles.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.cyvinia.nissasabyan"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    // Cancel and any other button drop the pending request, as the cancel listener
                    // does.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }


    /**
     * A null url never differs. A null lastBadStreamUrl makes any non-null url differ.
     */
    private boolean differsFromLastBadStream(String url)
    {
        boolean hasNew = false;
        if (url != null)
        {
            if (!url.equals(lastBadStreamUrl))
            {
                hasNew = true;
            }
        }
        return hasNew;
    }

    /**
     * With metadata, the stream's song title goes two line breaks under the item title. For example,
     * title "Radio" and song "Song" give "Radio", a blank line, then "Song". The listener block
     * is built one value per line.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        // Compared by reference with the shared empty instance; that case and null both fall to
        // the plain title branch.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            String songTitle = metadata.getSongTitle();
            if (songTitle.length() > 0)
            {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }
            // Five lines are built: online or offline from streamStatus (nonzero means online),
            // current and unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        //not showing artist, album & year field
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task state at once on the calling thread, then posts the dialog swap. Done
     * through the handler, the progress dialog is removed and dialog 2 is shown from the message
     * queue instead of from inside the task's callback.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    // Set before showDialog because preparing dialog 2 calls updateTrackInfoViews,
                    // which fills the views only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadStream(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends a tag lookup as showTrackInfoDialog does, and clears the request after its result, so
     * a later onSaveInstanceState does not store a finished request.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields while it is shown; onPrepareDialog calls it
     * for dialog 2.
     */
    void updateTrackInfoViews()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView textView;

            // An empty or missing title is shown as the track_has_no_title text instead of a blank
            // line.
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows or hides its heading, divider and text together, so an
            // empty field leaves no stray heading.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out.
                    // Example: an offset of 300 saved before rotation scrolls back to 300. This
                    // happens only when a description is present.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts a newly shown dialog at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. The list and
     * service fallbacks run only if the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * The new mode goes to the service, the local list and the indicator, then is committed to
     * preferences synchronously. The menu path passes null text, so only the button cycle shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK has its own icon. OFF is drawn in the dimmed color and the repeating modes in the
     * active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(Audio319208.this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Reads PLAYLIST_MODE from the same preferences file, defaulting to SEQUENTIAL. Fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffling reorders the local list first. The service list is shuffled only when its order
     * differs from the local one. After onServiceConnected adopts the service list, both fields
     * name one object, which the first shuffle has already reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();

        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleServiceList = true;
                if (playlist != null)
                {
                    shuffleServiceList = !serviceList.hasSameOrder(playlist);

                }
                if (shuffleServiceList)
                {
                    serviceList.shuffle();
                }
            }
        }
        // Rows are redrawn because their order or highlighted entry may have changed.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.cyvinia.nissasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shares its branch with unknown values; SHUFFLE changes only the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.isSyncEnabled();
                // When the service already holds a list equal to the current local one, the index
                // search is skipped. Otherwise a service list that does not match the new list is
                // left in place and nothing is handed over.
                if (!serviceList.equalsPlaylist(playlist))
                {
                    if (!serviceList.matches(newList))
                    {
                        return;
                    }
                    // The service's current track is located in the new list. The service's own
                    // index is used while it still points at the item being played; otherwise the
                    // search is by item, then by uri. Example: an item with the same uri that sits
                    // at index 5 of the new list makes 5 current.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areEqual(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceIndex = newList.indexOf(serviceItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newList.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index unchanged.
                    if (newList.isValidIndex(serviceIndex))
                    {
                        newList.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state so its rows show what is really
                // playing.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * The list itself travels through the manager's static setCurrentPlaylist; the intent carries
     * only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.SAVE", null, Audio319208.this, Audio319208_PlaylistManager.class);
        saveIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", "Audio319208_playlist.json");
        Audio319208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Negative positions are ignored, as RecyclerView gives -1 for rows that are no longer bound.
     */
    @Override
    public final void onTrackClicked(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. Example: long-pressing row 2 on a phone adds info (6),
     * ringtone (1), notification (2), alarm (3) and share (4), each with id 2. Ringtone needs
     * telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }


            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }


            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * A color of -1 means the toolbar theme's text color is used. The inactive color is a dimmed
     * form of the active one. Without a toolbar theme, activeColor keeps its earlier value and
     * inactiveColor equals it. Transport controls, title and times take the active color, and the
     * two indicators the dimmed one.
     */
    private void applyThemeColors(int toolbarBodyTextColor)
    {
        if (toolbarBodyTextColor == -1)
        {
            int theme = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                activeColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.resolveTheme(this, theme));
            }
        }
        else
        {
            activeColor = toolbarBodyTextColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            android.content.res.Resources.Theme defaultColorTheme = ThemeAttributes.resolveTheme(this, theme);
            inactiveColor = ThemeAttributes.getDimmedColor(defaultColorTheme, activeColor);
        }

        ImageView controlView = findViewById(R.id.play);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = findViewById(R.id.pause);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        controlView = findViewById(R.id.prev);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = findViewById(R.id.next);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = findViewById(R.id.indicator_shuffle);
        if (controlView != null)
        {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = findViewById(R.id.indicator_repeat);
        if (controlView != null)
        {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }


    /**
     * Stores the first fully visible row, or 0 if no row is fully visible, plus the playback state
     * and current index when a playlist exists. It writes to this activity's own preferences, not
     * the shared modes file, and refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPosition()
    {
        int index = 0;

        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != RecyclerView.NO_POSITION)
            {
                index = firstVisible;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }



    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }


    /**
     * Most service-driven UI updates check this, so broadcasts about another playlist do not
     * change this screen.
     */
    private boolean serviceHasThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Request codes 1 to 3 match the sound type of the menu group, and the track position comes
     * from pendingPermissionPosition. The pending values are cleared for every request code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * The pending values are set first because the rationale dialog later uses
     * pendingPermissionRequest as its request code, and onRequestPermissionsResult reads the
     * position. When permission is already granted, the sound is set and the pending values are
     * cleared. Example: request 3 for row 7 sets row 7 as the alarm sound.
     */
    private void runWithStoragePermission(int request, int position)
    {
        pendingPermissionRequest = request;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Android returns true here only after an earlier refusal, so the explanation is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio319208.this, new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, request);
            }
        }
        else
        {
            switch (request)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }


    /**
     * The checks run in order: storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. Otherwise the item, the playlist
     * folder and the sound type are sent to SetRingtoneService.
     */
    private void setAsSound(int position, int whichSounds)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position))
                {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLive())
                    {
                        Toast.makeText(Audio319208.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSounds)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && whichSounds == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio319208.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setIntent = new Intent(Audio319208.this, SetRingtoneService.class);
                        setIntent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setIntent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE", whichSounds);
                        startService(setIntent);
                    }
                }
                else
                {
                    Toast.makeText(Audio319208.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio319208.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio319208.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSounds)), Toast.LENGTH_LONG).show();
        }
    }

    // Play track at specified index
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The local index moves first, so the list handed to the service already points at the
            // chosen track.
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
        {
            // The item is read through the adapter, so a position outside its rows gives no item
            // and nothing plays.
            selectedItem = ((AudioListAdapter) adapter)
                    .getItem(position);
        }
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                // The whole list is handed over before the play intent, which names the track by
                // TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setContinuePlaying(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio319208.this, audioService.getClass());
                startIntent.putExtra("com.cyvinia.nissasabyan.extra.TRACK_INDEX", position);

                startService(startIntent);

                // Clearing the cached title view makes the next updateProgressUi read the new
                // track's title from the service.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind. The connection then
                // syncs the lists and updates the UI.
                if (!serviceBound)
                {
                    bindingRequested = true;
                    bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }

                else
                {
                    updateProgressUi();
                }
            }
        }

    }

    /**
     * Accepts only the three RingtoneManager types passed by the sound paths; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name = null;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }


    /**
     * statusText is updated even when the view is absent, so the saved state holds the latest
     * title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }


    /**
     * The limit travels as MAX_AGE_MILLISECS. The outcome comes back as a LOADED or NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long milliseconds)
    {
        Intent loadIntent = new Intent("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.LOAD", null, Audio319208.this, Audio319208_PlaylistManager.class);
        loadIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", "Audio319208_playlist.json");
        loadIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(loadIntent);
    }


    /**
     * An empty list carrying the id, the stored modes and the owner class is passed to the
     * manager, along with the four resource array ids. SAVE_AFTER_EXPANDING asks the manager to
     * save the result. The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319208_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio319208/playlist_799887_679314_319208";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio319208_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319208_track_files);
        expandIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319208_track_titles);
        expandIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319208_track_descriptions);
        expandIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319208_track_types);

        expandIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME", "Audio319208_playlist.json");
        expandIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }


    /**
     * The adapter is created the first time and given the new list afterwards. The list then
     * scrolls to the saved row. A pending refresh starts track 0 only when the service is stopped,
     * or paused on a different playlist; in every case the flag is cleared.
     */
    private void refreshPlaylistView()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                trackList.setAdapter(new AudioListAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio319208));
            }
            else
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cyvinia.nissasabyan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Applies the manager's results. A loaded or expanded list becomes the local playlist, gets
     * the stored modes, is synced into the service and is shown. Only a loaded list is saved again
     * and updates the progress strip.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean handOverToService = true;
                // && binds tighter than ||, so handOverToService is false only when there is no
                // service, or when the service holds a non-null list that is not this playlist. This is
                // checked against the playlist field before the loaded list replaces it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    handOverToService = false;
                }

                // Modes are read from preferences and put on the new list, so the stored choice
                // wins over whatever modes the loaded list carries.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // The manager returns the list through its static holder. Null leaves the current
                // playlist untouched.
                Playlist loadedList = Audio319208_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist can hand the list over by itself. handOverToService,
                    // worked out earlier against the old list, adds a second handover that also
                    // resets errorCount.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Now that playlist is loaded, save it to the playlist JSON file
                    savePlaylist();

                    if (handOverToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateProgressUi();

                    // A service already paused on this list starts the time blink at once.
                    if (audioService != null && serviceHasThisPlaylist())
                    {
                        PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist is not loaded, so expand it, which will cause the playlist to load.
                expandPlaylist();
            }
            else if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load but without the save, which the expand request already
                // asked for, and without a progress update. The spinner is hidden even when no
                // list came back.
                boolean handOverToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    handOverToService = false;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedList = Audio319208_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (handOverToService)
                    {

                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                }

                hideRefreshItem();
            }
            else if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cyvinia.nissasabyan.Audio319208.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by hiding the spinner.
                String status = intent.getStringExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (serviceHasThisPlaylist())
            {
                if ("com.cyvinia.nissasabyan.broadcast.STATE_CHANGED".equals(action))
                {

                    String stateName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.STATE");
                    intent.getIntExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateName))
                    {
                        // A new track resets the seek bar and time to zero, stops the blink and
                        // shows the pause button.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(android.view.View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:

                            // updateProgressUi also restarts the one-second poll, because the
                            // service is playing again.
                            updateProgressUi();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(android.view.View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        // seekBar may have been cleared in onStop, so it is looked up again. The
                        // title is cleared unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(android.view.View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so their per-row play state follows
                    // the service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.cyvinia.nissasabyan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0.
                        int msec = intent.getIntExtra("com.cyvinia.nissasabyan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                }
                else if ("com.cyvinia.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows the no_track string. While stopped, new text is replaced by
                    // an empty title unless the title already shows no_track.
                    String title = intent.getStringExtra("com.cyvinia.nissasabyan.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.cyvinia.nissasabyan.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.cyvinia.nissasabyan.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Background pass that reconciles cache entries with files on disk and with what the service
     * plays. It returns whether the rows need redrawing.
     */
    final class CacheStateUpdater extends AsyncTask
    {
        Audio319208 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updatePlaylistAdapter;
            // Nothing is checked without both a playlist and a cache service; the result is then
            // false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean keepDownloaded = CachePreferences.isKeepDownloadsEnabled();
                boolean resumeDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // Get the playing item, if any
                    boolean serviceListAndPlaylistAreSame = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the lists differ, AudioItem.empty() is used, and the state branch below
                    // also requires the lists to match.
                    AudioItem playingItem = serviceListAndPlaylistAreSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    updatePlaylistAdapter = false;
                    int len = owner.playlist.size();
                    // The loop checks for cancellation on each item, so cancelling in onStop ends
                    // the work early.
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (owner.cacheService.contains(filename))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    // The downloaded flag is cleared when keeping downloads is off
                                    // or the cached file is gone. Example: keeping is on but
                                    // getFilePath names a file that does not exist, so the flag is
                                    // cleared and a redraw is requested.
                                    if (!keepDownloaded || owner.cacheService == null || filename == null || filename.length() <= 0
                                            || !(new File(owner.cacheService.getFilePath(filename))).exists())
                                    {
                                        owner.cacheService.setDownloaded(filename, false);
                                        updatePlaylistAdapter = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries are started again, except
                                // live or non-cacheable items.
                                if (resumeDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!serviceListAndPlaylistAreSame || !isPlayingItem)
                                    {
                                        owner.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                        updatePlaylistAdapter = true;
                                    }
                                }
                            }
                            // The playing row is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED. A stopped service leaves its mark unchanged.
                            if (serviceListAndPlaylistAreSame && isPlayingItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                        updatePlaylistAdapter = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                        updatePlaylistAdapter = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    updatePlaylistAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked.
                    updatePlaylistAdapter = false;
                    int len = owner.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            if (owner.cacheService.contains(filename))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    if (!keepDownloaded || owner.cacheService == null || filename == null || filename.length() <= 0
                                            || !(new File(owner.cacheService.getFilePath(filename))).exists())
                                    {
                                        owner.cacheService.setDownloaded(filename, false);
                                        updatePlaylistAdapter = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            else
            {
                updatePlaylistAdapter = false;
            }
            return updatePlaylistAdapter;
        }

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * Rows are redrawn only for a finished, uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean update = (Boolean) o;
            if (!isCancelled() && update && owner.trackList != null)
            {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The spinner replaces the refresh item's icon. If the menu does not exist yet, the request is
     * remembered in startProgressWhenReady, which onCreateOptionsMenu replays when the refresh
     * item is kept.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request as well, so a later menu rebuild does not start the spinner
     * again.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call. It is enabled only while the service holds this
     * playlist.
     */
    private void updateProgressUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && serviceHasThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Max and progress are both in milliseconds from the service. A position or
                // duration of -1 shows 0:00. The poll is scheduled only while playing.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when the cached view was cleared, by
                    // onStop or playTrackAt.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getPosition();
                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int maxMsec = audioService.getDuration();
                    if (maxMsec != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(maxMsec));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }


                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service holds this list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUserInteraction)
                    {
                        if (isUserInteraction)
                        {
                            if (audioService != null)
                            {
                                if (serviceHasThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);

            }

        }
    }

    /**
     * Adds whichever of artist, album and year exist in parentheses, separated by commas, then the
     * uri for remote items. Example: title "Song", artist "A", album "B" gives "Song (A, B)".
     * Without a title the uri is used alone. The result is always formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && serviceHasThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener
            cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the local list to the service and starts at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio319208.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.cyvinia.nissasabyan.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio319208.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio319208.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service when it holds this playlist. Otherwise
                // they only move the local index and redraw, without playing.
                if (serviceHasThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio319208.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio319208.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (serviceHasThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio319208.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio319208.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and announces the new one in a
                // toast.
                ShuffleMode shuffleMode = loadShuffleMode();
                String text = "";
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, text);
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Any other
                // stored mode returns without a change.
                RepeatMode repeatMode = loadRepeatMode();
                String text = "";
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, text);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
}
