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
 * Acts as its own click listener for the transport and indicator buttons, and as the track-click
 * and context-menu listener that createListAdapter passes to AudioListAdapter.
 */
public class Audio319228 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks "not resolved yet"; onCreate replaces it with ColorResolver.getDefaultColor only
     * while it still holds -1, and both share paths pass it to ColorResolver.getName for the
     * fallback text.
     */
    int defaultColor = -1;
    private int toolbarColor;

    /**
     * Read by differsFromLastBadStream to skip metadata lookups for one live stream uri, restored
     * in onCreate and written in onSaveInstanceState under the key "LastBad7Html"; volatile makes
     * a write from one thread visible to reads on another.
     */
    volatile String lastBadStreamUrl;

    /**
     * Set from the binder in onServiceConnected; onStop unbinds without clearing it and only
     * onDestroy sets it back to null, so a non-null value does not by itself prove a live binding.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so at most one instance of each is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by cacheServiceConnection; cacheService is the instance taken from that connection's
     * binder, and CacheSyncTask and the cache-related context menu groups use it whenever it is
     * non-null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private CacheStore cacheStore;
    /**
     * Cancelled with interruption and cleared in onStop so a background cache pass does not
     * outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist shown in the list; it can be replaced by the service's matching playlist on
     * connect, by the manager's current playlist after a load or expand, or by a freshly built
     * resource playlist in onCreate.
     */
    private Playlist playlist;
    /**
     * serviceBinding is set just before each bindService call and both flags are cleared in
     * onStop; onStart checks both so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The view fields here are looked up lazily by their setters; onStop nulls trackTitleView and
     * seekBar so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, even when no title view exists yet; it is saved in the
     * bundle and compared against the no_track string before titles are cleared.
     */
    private String statusText;

    /**
     * These flags gate the share action bar item and the ringtone, notification, alarm and share
     * context menu entries; nothing here sets them to false.
     */
    private boolean showShareAction = true;
    private boolean contextShareEnabled = true;

    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;

    /**
     * Each run flips currentTimeView between visible and invisible, so while the BlinkTimer keeps
     * calling it the elapsed time flashes; it is started on Paused and stopped on Preparing,
     * Stopped and Playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkOn starts false, so the first tick after a start hides the label and the
                // second shows it again.
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping after the update makes the next tick do the opposite; a null
                // currentTimeView skips the flip too, so the phase is kept.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True from the moment dialog 2 is shown until its OK button or cancel; it gates
     * updateTrackInfoViews and is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched for dialog 3; it is parcelled into the bundle so a
     * recreated activity knows a lookup was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup; onDestroy and the progress dialog's cancel listener cancel it,
     * and showTrackInfo and clearTrackInfo drop it once done.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info ScrollView; captured in onSaveInstanceState while dialog 2
     * is showing and re-applied by updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2; fillTrackInfo sets them from an AudioItem and optional stream
     * metadata, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Toggled only by the blinker runnable and never reset when blinking stops, so a restart can
     * begin in either phase.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted here run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is true for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * shows the spinner once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the resource track arrays describe a playlist that the playlist manager must expand;
     * it gates loading, saving on stop and the status check in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Held so showRefreshSpinner and hideRefreshSpinner can swap its action view; null whenever
     * the refresh item was removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * A single Toast is created on first use and reused, so a new message replaces the text of the
     * one already showing instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyTheme; accentColor tints active controls and dimColor
     * tints inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * -1 means no ringtone request is pending; the request methods store the group code (1
     * ringtone, 2 notification, 3 alarm) and the row position, and every result, refusal or cancel
     * resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receives playback broadcasts from AudioService and updates the controls, but only while the
     * service holds a playlist that matches this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A broadcast about another playlist that the same service is playing leaves this
            // screen untouched.
            if (serviceHasThisPlaylist())
            {
                if ("com.cyvinia.nissasabyan.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent
                            .getStringExtra("com.cyvinia.nissasabyan.extra.STATE");
                    intent.getIntExtra(
                            "com.cyvinia.nissasabyan.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold the name of an AudioService.PlaybackState
                    // constant; valueOf throws when the extra is null or unknown.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // A new track is about to play: the title is taken from the service, the
                        // buttons switch to the playing layout, and the seek bar and elapsed time
                        // are reset before any position arrives.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Ensure the play/pause buttons are correct
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView
                                            .setVisibility(View.VISIBLE);
                                }
                            }

                            // Reset seekbar
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        // After a stop the seek bar, the elapsed time and the buttons return to
                        // the idle look and blinking ends.
                        case Stopped:
                            // Reset seekbar
                            if (seekBar == null)
                            {
                                // onStop nulls seekBar, so after a restart it has to be looked up
                                // again before it can be reset.
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            // Written as a literal rather than through TimeFormatter so the idle
                            // label always reads 0:00.
                            setCurrentTime("0:00");

                            // Ensure the play/pause buttons are correct
                            updatePlayPauseButtons(false);

                            // Stop blinking the current time
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView
                                            .setVisibility(View.VISIBLE);
                                }
                            }

                            // Clear track title
                            if (statusText != null
                                    && !statusText
                                    .equals(getString(R.string.no_track)))
                            {
                                // The title is blanked only when it holds real text; a no_track
                                // message, or a null statusText, stays as it is.
                                setTrackTitle("");
                            }
                            break;

                        // Playing re-reads duration and position through updateSeekBar, which also
                        // schedules progressUpdater, so the bar starts moving without waiting for
                        // a POSITION_CHANGED broadcast.
                        case Playing:
                            // Also picks up a duration that was unknown while the track was still
                            // preparing.
                            updateSeekBar();

                            // Ensure the play/pause buttons are correct
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView
                                            .setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows the play button and makes the elapsed time blink until
                        // playback resumes or stops.
                        case Paused:
                            // Ensure the play/pause buttons are correct
                            updatePlayPauseButtons(false);

                            // Blink current time while paused
                            if (blinker != null)
                            {
                                // BlinkTimer drives the toggle runnable; the Playing, Preparing
                                // and Stopped branches stop it and force the label visible.
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Update the list item views
                    final RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();

                    // Every state change redraws all rows so each one is rebound against the new
                    // playback state.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cyvinia.nissasabyan.broadcast.POSITION_CHANGED".equals(action))
                {
                    // A position broadcast is dropped while seekBar is null, for example between
                    // onStop and the next updateSeekBar.
                    if (seekBar != null)
                    {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar sets from getDuration, and defaults to 0 when the extra is
                        // missing.
                        int position = intent.getIntExtra(
                                "com.cyvinia.nissasabyan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter
                                .format(position));
                    }
                }
                else if ("com.cyvinia.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // The text is normalised before display: empty or null becomes the no_track
                    // string, and real text arriving while the service is stopped may be blanked.
                    String title = intent
                            .getStringExtra("com.cyvinia.nissasabyan.extra.NOW_PLAYING_TEXT");

                    // Example: with "Song A" arriving while the service is Stopped and statusText
                    // "Song B", the title becomes empty; with statusText equal to no_track or
                    // null, "Song A" is shown.
                    if (title != null && title.length() != 0)
                    {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null
                                    && !statusText
                                    .equals(getString(R.string.no_track)))
                            {
                                // Keeps a stopped player from showing a stale track name over a
                                // title that was already real text.
                                title = "";
                            }
                        }
                    }
                    else
                    {
                        // A missing or empty text shows the no_track string, which later checks
                        // use to recognise the idle title.
                        title = getString(R.string.no_track);
                    }

                    // Goes through setTrackTitle so statusText is updated and saved along with the
                    // visible text.
                    setTrackTitle(title);
                }
                else if ("com.cyvinia.nissasabyan.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update for a track change
                }
                else if ("com.cyvinia.nissasabyan.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the current title in place; any other message replaces
                    // the track title until the next title update.
                    String errorMessage = intent
                            .getStringExtra("com.cyvinia.nissasabyan.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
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
     * Receives the playlist manager's results for this activity's playlist file and swaps the
     * loaded or expanded playlist into the list and, where allowed, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Decided against the old playlist before it is replaced: false when there is no
                // service or the service is busy with a different playlist, true when the service
                // has no playlist or one matching the old one.
                boolean refresh = true;

                // When this condition holds, the service keeps whatever it is playing.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)))
                {
                    refresh = false;
                }

                // Captured before playlist is reassigned so any fallback in getRepeatMode and
                // getShuffleMode still reads the old playlist; the results overwrite the modes
                // stored with the loaded one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result through a static field rather than the broadcast,
                // so this read must come after the PLAYLIST_LOADED broadcast arrives.
                final Playlist loadedPlaylist = Audio319228_PlaylistManager
                        .getCurrentPlaylist();

                // A null result leaves the current playlist and list untouched.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // May already push the new playlist into the service when the service is
                    // playing one that matches it; the refresh step below covers the remaining
                    // case.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager so the stored file
                    // carries the current modes.
                    savePlaylist();

                    // refresh can only be true when audioService was non-null at the check, so the
                    // calls below do not need their own null test.
                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Re-reads the service's position and duration now that the playlist identity
                    // may have changed.
                    updateSeekBar();

                    if (audioService != null)
                    {
                        // A Paused broadcast sent before the playlists matched was ignored, so
                        // blinking is started here when the service turns out to be paused on this
                        // playlist.
                        if (serviceHasThisPlaylist()
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A missing or expired stored playlist triggers a fresh expansion from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same decision as for a load, taken against the pre-expansion playlist.
                boolean refresh = true;

                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)))
                {
                    refresh = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio319228_PlaylistManager
                        .getCurrentPlaylist();

                // Unlike a load, no save follows here; expandPlaylist asks the manager to save
                // after expanding.
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hands the expanded playlist to a service that had none or was playing the
                    // previous version of it.
                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs even when the expanded playlist is null, so the refresh spinner always
                // stops once expansion finishes.
                hideRefreshSpinner();
            }
            else if ("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws on an
                // unknown name, while a null extra is skipped.
                String statusName = intent
                        .getStringExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);

                    switch (status)
                    {
                        // Only a failed expansion needs UI work, because it is the only status
                        // that leaves the spinner running.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri records with the playlist and the service's playback
     * in the background, and redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist, services
         * and helpers through it without a null check.
         */
        Audio319228 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed;

            // Without a playlist or cache service there is nothing to reconcile and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both preferences are read once per run, so a change during the pass takes effect
                // on the next one.
                boolean keepDownloaded = CachePreferences
                        .isKeepDownloadsEnabled();
                boolean autoDownload = CachePreferences
                        .isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the per-row checks that compare against it then take their not-current
                    // path.
                    boolean samePlaylist = activity.playlist
                            .matches(activity.audioService
                                    .getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    // The count is fixed at the start and the loop stops early once the task is
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist
                                .getItem(i);

                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            // Compared with isSameAs against the service's current item rather
                            // than by index, so it does not depend on the two playlists' current
                            // indices agreeing.
                            boolean isCurrentItem = playlistItem
                                    .isSameAs(currentItem);

                            // Rows without a cache record skip the download and state bookkeeping
                            // but can still be marked as the current item below.
                            if (activity.cacheService
                                    .contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);

                                // The downloaded flag is cleared unless keeping downloads is
                                // enabled and the file is still on disk: keep=false clears it
                                // always, keep=true with a missing file clears it, keep=true with
                                // the file present keeps it.
                                if (cacheItem.downloaded
                                        && !(keepDownloaded && activity
                                        .cachedFileExists(uri)))
                                {
                                    activity.cacheService
                                            .setDownloaded(
                                                    uri,
                                                    false);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only when auto-download is on, and
                                // the stale-state check below is then skipped for that row.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams and items that are not cacheable are never
                                    // auto-downloaded.
                                    if (playlistItem
                                            .isCacheable()
                                            && !playlistItem.type
                                            .isLive())
                                    {
                                        // Both flags false, the same arguments the context menu's
                                        // plain download uses.
                                        activity.cacheService
                                                .download(playlistItem.uri,
                                                        false,
                                                        false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem))
                                {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is reset to STOPPED so the list
                                    // stops showing it as active.
                                    activity.cacheService
                                            .setState(
                                                    uri,
                                                    CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped current item keeps its
                            // state. This runs whether or not the cache already holds the uri.
                            if (samePlaylist && isCurrentItem)
                            {
                                // isStreaming decides between the two active states.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService
                                                .setState(
                                                        uri,
                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService
                                                .setState(
                                                        uri,
                                                        CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService
                                        .isPaused())
                                {
                                    // Paused playback is recorded even when the row was already
                                    // PAUSED, so changed can be true without a visible difference.
                                    activity.cacheService
                                            .setState(
                                                    uri,
                                                    CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded-flag cleanup runs, since
                    // there is no current item to mark.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist
                                .getItem(i);

                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            // Same keep-downloads rule as the branch with a service.
                            if (activity.cacheService
                                    .contains(uri)
                                    && activity.cacheService
                                    .getItem(uri).downloaded
                                    && !(keepDownloaded && activity
                                    .cachedFileExists(uri)))
                            {
                                activity.cacheService
                                        .setDownloaded(
                                                uri,
                                                false);

                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // No playlist or cache service: report no change so onPostExecute skips the
                // redraw.
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;

            // A cancelled task or a screen without a list does not redraw.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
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
     * Receives the AudioService reference, then reconciles the activity playlist with the
     * service's playlist and refreshes seek bar and indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // Requires the service's binder to be a ServiceBinder; reference.get() supplies the
            // service instance.
            audioService = (AudioService) ((ServiceBinder) binder).reference
                    .get();
            serviceBound = true;

            // Runs first so seek bar, times and buttons reflect the service's current track right
            // away.
            updateSeekBar();

            // A service that was already paused when the screen attached starts the elapsed-time
            // blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Without an activity playlist there is nothing to reconcile, so only the indicators
            // below are refreshed.
            if (playlist != null && audioService != null)
            {
                // Are we sharing the same playlist?
                Playlist servicePlaylist = audioService
                        .getPlaylist();

                // A service with no playlist or an empty one is given this screen's playlist, with
                // the error count cleared and continuous playback off.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0)
                {
                    // Give the service the playlist
                    audioService.setPlaylist(playlist);

                    // Cleared whenever the service takes or keeps a playlist from this screen.
                    audioService.errorCount = 0;
                    // Called with false on both branches before any play request is made.
                    audioService.setContinuePlaying(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // The service playlist matches, so use it instead
                    // of the activity playlist.
                    playlist = servicePlaylist;

                    // playlist now refers to the service's instance, so index and state changes
                    // the service makes are seen directly by the list.
                    audioService.errorCount = 0;
                    audioService.setContinuePlaying(false);

                    // The adapter must be an AudioListAdapter, since createListAdapter installs
                    // only that type.
                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView
                            .getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Starts the first track once both the playlist and the service are available.
                if (pendingRefresh)
                {
                    // Start the first track
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators reflect the stored modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept, so its last reference stays usable until onDestroy or a new
            // connection.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service instance and switches it to this activity's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference
                    .get();
            cacheBound = true;

            // Every connection selects the "Audio319228_cache.dat" file so cache records stay
            // separate per playlist activity.
            cacheService.switchCache("Audio319228_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The store is tied to the connection and is dropped when the service goes away.
            cacheStore = null;
        }
    };

    /**
     * Polls the service position once a second while it is playing; each run reschedules itself on
     * the seek bar only if playback continues, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                // -1 means the service has no position to report.
                int position = audioService.getPosition();

                // Example: a position of 65000 is shown through TimeFormatter and placed on the
                // seek bar at that value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter
                            .format(position));
                }
                else
                {
                    // The bar is set to -1 while the label reads 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // A null seekBar after onStop also ends the loop, because the outer check fails on
                // the next run.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Dispatches the music control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands the activity playlist to the service and asks it to start at the
            // playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Passed even when playlist is null, so the service's playlist is replaced by
                    // whatever this screen holds.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // Built with the service's own play action and class, so startService delivers
                    // it to the running AudioService.
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, Audio319228.this,
                            audioService.getClass());

                    // The service starts from this index, so selecting rows or using previous and
                    // next before play decides the first track.
                    playIntent.putExtra("com.cyvinia.nissasabyan.extra.TRACK_INDEX",
                            (playlist != null ? playlist
                                    .getCurrentIndex() : 0));

                    playIntent
                            .putExtra(
                                    "com.cyvinia.nissasabyan.extra.PLAYER_TYPE",
                                    0);

                    // Delivered through startService even though the service is bound, so the play
                    // request goes through the service's start-command handling.
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent without checking which playlist the service holds, so
                // they act on whatever it is playing.
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio319228.this, audioService
                            .getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stop, like pause, needs only a service reference.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            Audio319228.this, audioService
                            .getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this playlist the service moves; otherwise only the
                // local selection moves and nothing starts playing.
                if (serviceHasThisPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio319228.this, audioService
                            .getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Only the playlist's current index changes; the list redraw shows the new
                        // selection.
                        playlist.previous();

                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Shown when there is no playlist to step through.
                        Toast.makeText(Audio319228.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Mirrors previous: the service advances its own playlist, or the local index
                // moves without playback.
                if (serviceHasThisPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio319228.this, audioService
                            .getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL tells the playlist the step came from the user rather than from a
                        // finished track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio319228.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes; anything other than SEQUENTIAL is treated as on
                // and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio319228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen that requestWriteSettingsPermission opens
     * with request code 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
            // The resultCode is not consulted; canWriteSettings is checked again instead.
            case 50:
            {
                if (canWriteSettings())
                {
                    // Permission was granted and a request is pending, so the flow continues to
                    // the storage permission step with the saved group code and row.
                    if (permissionRequestCode != -1
                            && permissionRequestPosition != -1)
                    {
                        requestFilePermissionForType(
                                permissionRequestCode,
                                permissionRequestPosition);
                    }
                }
                else
                {
                    // Still no permission: the pending request is dropped.
                    permissionRequestCode = -1;
                    permissionRequestPosition = -1;
                }

                break;
            }
        }

        // Runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and list, restores saved state, then either asks the playlist manager to
     * load or builds the playlist from resource arrays, before setting up ads, rotation and theme
     * colours.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Sets the toolbar title; setContentView is not called here.
        setToolbarTitle(R.string.Audio319228_activity_title);

        // The music controls are a ViewStub placeholder that is inflated here before any control
        // lookups.
        ViewStub controls = findViewById(R.id.music_controls);

        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout gives its root instead of replacing it
            // with the stub's id.
            controls.setInflatedId(View.NO_ID);

            // Hides the stub if no view is returned.
            if (controls.inflate() == null)
            {
                // If it didn't work, we might as well get rid
                // of the placeholder
                controls.setVisibility(View.GONE);
            }
        }

        // The field may already hold a view, so it is looked up only when null; the same lookup is
        // repeated in updatePlayPauseButtons.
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

        // Previous, next, shuffle and repeat are not kept in fields; they are found again whenever
        // they are needed.
        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is dereferenced without a null check here and
        // in later handlers.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (defaultColor == -1)
        {
            defaultColor = ColorResolver.getDefaultColor(this);
        }

        // Set when a GettingTrackInfo parcelable is restored, meaning a metadata lookup was under
        // way when the old instance went away.
        boolean hasCurrentTrackInfo = false;

        // Each key read here is written by onSaveInstanceState under the same name; a missing key
        // yields null, false or the given default.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean(
                    "ShowingTrackInfo");

            // The key name is the same one onSaveInstanceState writes.
            lastBadStreamUrl = bundle.getString(
                    "LastBad7Html");

            pendingTrackInfoItem = bundle
                    .getParcelable("GettingTrackInfo");

            // Only presence matters; onPrepareDialog uses the item itself if dialog 3 is shown
            // again.
            if (pendingTrackInfoItem != null)
            {
                hasCurrentTrackInfo = true;
            }

            trackInfoTitle = bundle.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = bundle.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = bundle.getString(
                    "TrackInfoArtist");
            trackInfoYear = bundle.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = bundle.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = bundle.getString(
                    "TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes this key only while dialog 2 was
            // showing.
            trackInfoScrollY = bundle.getInt(
                    "TrackInfoScrollY", 0);

            statusText = bundle.getString(
                    "StatusText");

            // Restores the title text before the service reconnects and sends fresh text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Kept so onCreateOptionsMenu can show a spinner that was requested before the menu
            // existed.
            startProgressWhenReady = bundle.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = bundle.getBoolean(
                    "PlaylistIsExpandable");
        }

        // No pending automatic start in a new instance.
        pendingRefresh = false;

        // If the manager is still loading or expanding from an earlier request, its result will
        // arrive by broadcast, so no new request is made here.
        if (!Audio319228_PlaylistManager
                .isLoadingOrExpanding(this))
        {
            // Decides from the track types and files arrays whether the playlist must be expanded
            // through the playlist manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio319228_track_types,
                    R.array.Audio319228_track_files);

            if (playlistExpandable)
            {
                // An expandable playlist can be refreshed from the menu.
                needRefreshAction = true;

                // Force a reload when track info was being shown
                long maxAge;

                // Either flag means a track info dialog was open or pending, which selects the 0
                // maximum age.
                if (showingTrackInfo
                        || hasCurrentTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    // Passed as the manager's maximum age in milliseconds; 0 accepts a stored
                    // playlist of any age.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled
                // by PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays, so no
                // manager round trip or spinner is needed.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);

                // The same id string is given to expanded playlists, so a resource-built and an
                // expanded playlist share this identifier.
                builder.id = "Audio319228/playlist_799887_679314_319228";

                // fromResources returns the builder whose fields are set below; the four arrays
                // are read together.
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio319228_track_files,
                        R.array.Audio319228_track_titles,
                        R.array.Audio319228_track_descriptions,
                        R.array.Audio319228_track_types);

                // Modes come from preferences, so the new playlist starts in the user's last
                // shuffle and repeat settings.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Records this activity's class name as the playlist's owner.
                resourceBuilder.ownerClassName = getClass().getName();

                // Later code reads this playlist, for example when the service connects and
                // receives it.
                playlist = resourceBuilder.build();

                // Creates the adapter on first use and scrolls to the saved row.
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags; after recreation the restored values are
            // kept.
            if (bundle == null)
            {
                playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Audio319228_track_types,
                                R.array.Audio319228_track_files);
                // Matches the expandable path above, so the refresh action appears exactly when
                // the playlist is expandable.
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner, deferred through
            // startProgressWhenReady if the menu is not built yet.
            if (Audio319228_PlaylistManager
                    .isExpanding(this))
            {
                // Sets startProgressWhenReady when the menu item does not exist yet.
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);

        // Loads ad content into contentAdLayout, even when the layout lookup returned null.
        AdLoader.load(this, layout);

        // Rotation is read once here; nothing else in the activity reads lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme read the accent from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Cancels any metadata lookup so its callback does not post dialogs to a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            // true allows the lookup thread to be interrupted.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The only place the service reference is cleared.
        audioService = null;
    }

    /**
     * Saves list scroll and playback position before the screen loses focus.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the saved row index and current track stay current.
        savePlaylistState();

        // Cleared once the screen pauses.
        retainingInstance = false;
    }

    /**
     * Marks the submenu items that match the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleItem = menu
                .findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            final SubMenu shuffleMenu = shuffleItem
                    .getSubMenu();

            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                final MenuItem subItem = shuffleMenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu
                .findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem
                    .getSubMenu();

            if (repeatMenu != null)
            {
                // Defaults to off; an unexpected mode also checks the off item.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem subItem = repeatMenu
                        .findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        // Returns whatever the base class decides.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds dialog 2, which shows track info, and dialog 3, a progress dialog shown while track
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The info view is inflated here and kept in trackInfoView so updateTrackInfoViews and
            // onSaveInstanceState can reach its children.
            case 2:
                final LayoutInflater inflater = LayoutInflater
                        .from(this);

                // Inflated with no parent; the dialog supplies one.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton)
                                    {
                                        // Closing the dialog either way ends the showing state, so
                                        // updateTrackInfoViews stops touching its views and the
                                        // next save records false.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(
                                            DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();

                break;

            // An indeterminate spinner that can be cancelled to abort the lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because metadata lookups give no progress fraction.
                progressDialog.setIndeterminate(true);

                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(
                                    DialogInterface dialog)
                            {
                                // Without a running task the cancel changes nothing and the dialog
                                // is not removed.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask
                                            .cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    // Removing the dialog makes the next showDialog(3) build a
                                    // fresh one and prepare it again.
                                    removeDialog(3);
                                }
                            }
                        });

                dialog = progressDialog;

                break;

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown; dialog 2 refreshes its views and dialog 3 starts
     * the metadata lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 reads the trackInfo strings, which fillTrackInfo sets before showDialog(2).
        if (id == 2)
        {
            updateTrackInfoViews();
        }
        else if (id == 3)
        {
            // Copied to a local so the lookup below is started for a stable item.
            final AudioItem item = pendingTrackInfoItem;

            // A null item means nothing was chosen, for example after a cancelled lookup, and a
            // posted runnable reports no track.
            if (item != null)
            {
                // A live stream whose uri equals lastBadStreamUrl gets no lookup and opens with empty
                // metadata.
                if (item.type.isLive())
                {
                    // A live item with a null uri also fails this test and opens with empty
                    // metadata.
                    if (differsFromLastBadStream(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        // The stream lookup runs in the background and reports to a callback bound
                        // to this activity and item.
                        StreamInfoTask liveTask = new StreamInfoTask(
                                new Audio319228_StreamInfoCallback(this, item));

                        // Stored so cancelling dialog 3 or destroying the activity can cancel it.
                        trackInfoTask = liveTask;

                        liveTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Skips the network lookup and opens dialog 2 with StreamMetadata.empty(),
                        // which fillTrackInfo treats as no metadata.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    // Asset and remote files share this callback type; only the task reading the
                    // metadata differs.
                    final MetadataCallback callback = new Audio319228_TrackInfoCallback(this, item);

                    // Bundled assets are opened through the AssetManager rather than by uri.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(
                                callback);

                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = item.uri;

                            // Assets sit under the playlist's folder when one is set.
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null
                                    && !"".equals(folder) ? folder
                                    + "/"
                                    + uri : uri;

                            // openFd throws IOException for a missing asset and, on common
                            // platform versions, for a compressed one, which lands in the catch
                            // below.
                            assetTask
                                    .execute(new AssetFileDescriptor[]{getAssets()
                                            .openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // The lookup fields are cleared before the failure runnable is posted,
                            // so the activity no longer counts this lookup as running.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                // Posting defers the failure handling until after onPrepareDialog
                                // returns.
                                handler.post(new Audio319228_TrackInfoFailedRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other item is read from its uri by SourceMetadataTask.
                        SourceMetadataTask urlTask = new SourceMetadataTask(
                                callback);

                        trackInfoTask = urlTask;

                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Also posted, so the no-track handling runs after the dialog is prepared.
                handler.post(new Audio319228_NoTrackRunnable(this));
            }
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo strings while it is shown.
     */
    void updateTrackInfoViews()
    {
        // Nothing is filled while the dialog is not showing or before its view has been inflated.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = trackInfoView
                    .findViewById(R.id.title_text);

            if (titleText != null)
            {
                // An empty or null title shows the track_has_no_title string instead of leaving
                // the field blank.
                if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0)
                {
                    titleText.setText(trackInfoTitle);
                }
                else
                {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
            View artistLine = trackInfoView
                    .findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView
                    .findViewById(R.id.artist_text);

            // Each optional field shows its heading, divider and text together, or hides all three
            // when the value is null or empty; album, year, shoutcast and description follow the
            // same rule.
            if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading
                            .setVisibility(View.VISIBLE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null)
                {
                    artistTextView
                            .setText(trackInfoArtist);
                    artistTextView
                            .setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView
                    .findViewById(R.id.album_heading);
            View albumLine = trackInfoView
                    .findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView
                    .findViewById(R.id.album_text);

            // Same rule as the artist block.
            if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading
                            .setVisibility(View.VISIBLE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView
                            .setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumTextView != null)
                {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView
                    .findViewById(R.id.year_heading);
            View yearLine = trackInfoView
                    .findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView
                    .findViewById(R.id.year_text);

            // Same rule as the artist block.
            if (trackInfoYear != null
                    && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView
                            .setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearTextView != null)
                {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView
                    .findViewById(R.id.shoutcast_text);

            // The shoutcast block holds the stream statistics built by fillTrackInfo; it is empty
            // for files, so those three views are hidden.
            if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading
                            .setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine
                            .setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null)
                {
                    shoutcastTextView
                            .setText(trackInfoShoutcast);

                    shoutcastTextView
                            .setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading
                            .setVisibility(View.GONE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine
                            .setVisibility(View.GONE);
                }

                if (shoutcastTextView != null)
                {
                    shoutcastTextView
                            .setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView
                    .findViewById(R.id.description_text);

            // The saved scroll offset is applied only when a description is shown.
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading
                            .setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine
                            .setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null)
                {
                    descriptionTextView
                            .setText(trackInfoDescription);

                    descriptionTextView
                            .setVisibility(View.VISIBLE);

                    // Set the scroll position
                    final ScrollView scrollView = trackInfoView
                            .findViewById(R.id.scrollview);

                    // Missing scroll view means no scroll restore.
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling before layout would have no content height to move into.
                        scrollView
                                .post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView
                                                .scrollTo(
                                                        0,
                                                        trackInfoScrollY);
                                    }
                                });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading
                            .setVisibility(View.GONE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine
                            .setVisibility(View.GONE);
                }

                if (descriptionTextView != null)
                {
                    descriptionTextView
                            .setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
     * requestFilePermissionForType, and permissionRequestPosition holds the chosen track position.
     * The pending request is cleared after every result, including a denial or an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Cases 1 to 3 set the matching sound type only when the first result is granted.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays
                // are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The position is read before the reset at the end of this method, so it still
                    // names the chosen row.
                    setRingtoneFromItem(permissionRequestPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays
                // are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(permissionRequestPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays
                // are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(permissionRequestPosition,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }

        // Runs after every case, including the base class path.
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    /**
     * Returning to a stopped screen re-reads the playlist manager's status for expandable
     * playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable playlists were built from resources in onCreate and need no reload.
        if (playlistExpandable)
        {
            // Ads resume only in this branch.
            AdLoader.resume();

            // The status is read from the manager, and only EXPANDED and SAVED lead to a request.
            PlaylistStatus status = Audio319228_PlaylistManager
                    .readStatus(this);

            // An expanded playlist is expanded again.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // A saved playlist is reloaded if it is under a day old; the result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        // When shown, share is pinned to the action bar with its share icon.
        if (showShareAction)
        {
            MenuItem shareItem = menu
                    .findItem(R.id.share);

            if (shareItem != null)
            {
                // Setting this twice has the same result as setting it once.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Without sharing, the item is removed instead of hidden.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered so the spinner can be placed on it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu
                    .findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            // Cleared so showRefreshSpinner falls back to setting startProgressWhenReady.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The three-argument base overload finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Handles the options menu; items that return false here also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio319228.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            // A refresh re-expands the playlist from its resource arrays and shows the spinner
            // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                // Saves the scroll row and current track first, so the rebuilt list scrolls back
                // to the same row.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // Shares a "listening to" line built from the service's now-playing text, or from the
            // activity playlist's current item when the service has no track.
            case R.id.share:
                String listeningToText = "";

                // A service with a track takes priority even if it is playing another playlist.
                if (audioService != null
                        && audioService.hasTrack())
                {
                    String currentTitle = audioService
                            .getNowPlayingText();

                    // The no_track placeholder never appears inside the shared text.
                    if (currentTitle != null
                            && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        listeningToText = getString(
                                R.string.listening_to,
                                currentTitle);
                    }

                    AudioItem currentItem = audioService
                            .getCurrentItem();

                    if (currentItem != null)
                    {
                        // Remote items add their uri after a space; example: title "Song" gives
                        // the listening_to text for "Song", then a space and the uri.
                        if (currentItem.isRemote())
                        {
                            if (listeningToText.length() > 0)
                            {
                                listeningToText += " ";
                            }

                            listeningToText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                {
                    // buildListeningText adds artist, album, year and a remote uri when present.
                    listeningToText = buildListeningText(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to filled with ColorResolver.getName for
                // defaultColor.
                if (listeningToText.length() == 0)
                {
                    listeningToText = getString(
                            R.string.listening_to,
                            ColorResolver.getName(this,
                                    defaultColor));
                }

                // A plain-text ACTION_SEND leaves the choice of target app to the system.
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        listeningToText);

                startActivity(shareIntent);

                result = true;
                break;

            // Shuffle items change the mode without a toast and return false, so the base class
            // also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                result = false;
                break;

            // Repeat items change the mode only when a playlist exists and report handled only
            // then.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            // Stop counts as handled even when there is no service to send it to.
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService
                            .getClass());

                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
        }

        // The base class is consulted only when the item was not handled here.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate that we're currently retaining an instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, flags and title under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Skipped when no lookup is pending, so onCreate then reads null.
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        // Written even when null.
        bundle.putString("LastBad7Html",
                lastBadStreamUrl);

        bundle.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The live scroll offset is captured only while dialog 2 is open; otherwise the key is
        // absent and restore uses 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView
                        .getScrollY();

                bundle.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        // The track info strings are kept so a recreated dialog 2 shows the same text.
        bundle.putString("TrackInfoTitle",
                trackInfoTitle);
        bundle.putString("TrackInfoAlbum",
                trackInfoAlbum);
        bundle.putString("TrackInfoArtist",
                trackInfoArtist);
        bundle.putString("TrackInfoYear",
                trackInfoYear);
        bundle.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        bundle.putString("TrackInfoDescription",
                trackInfoDescription);

        // The spinner and refresh flags let the menu be rebuilt in the same state after
        // recreation.
        bundle.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction",
                needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // The title is restored through setTrackTitle in onCreate.
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service if needed, registers the three receivers, and refreshes the seek
     * bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences
                .getPlayerType(this);

        // After a stop both flags are false, so each start binds again.
        if (!serviceBound)
        {
            // If we're in the process of binding, don't do
            // it again!
            if (!serviceBinding)
            {
                // Set before bindService so a second onStart before the connection arrives does
                // not bind twice.
                serviceBinding = true;

                // The bind intent carries the service's START action and player type 0;
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent startAudioServiceIntent = new Intent(
                        "com.cyvinia.nissasabyan.audio.action.START", null,
                        this, AudioService.class);
                startAudioServiceIntent
                        .putExtra(
                                "com.cyvinia.nissasabyan.extra.PLAYER_TYPE",
                                0);
                // The connection arrives asynchronously in serviceConnection.onServiceConnected.
                bindService(startAudioServiceIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // The filter covers every action AudioServiceReceiver handles.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyvinia.nissasabyan.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvinia.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvinia.nissasabyan.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvinia.nissasabyan.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvinia.nissasabyan.broadcast.ERROR");
            // Adds CATEGORY_DEFAULT to the filter; broadcasts that carry other categories do not
            // match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvinia.nissasabyan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        // Listens for every playlist manager result for this activity's playlist.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvinia.nissasabyan.Audio319228.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // If audioService survives from before the stop, the controls are refreshed immediately
        // instead of waiting for the new connection.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, stops background work, and releases the binding and receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist at the last possible
        // moment
        if (playlistExpandable
                && !Audio319228_PlaylistManager
                .isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding, since those requests write
            // the playlist themselves.
            savePlaylist();
        }

        // A running cache pass is cancelled so it cannot touch views after the stop.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding covers a bind still in progress, so a connection that never completed is
        // also released.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart creates and registers a fresh one.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh lookups after restart; setTrackTitle and updateSeekBar look them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred spinner request.
        hideRefreshSpinner();
    }

    /**
     * Applies the toolbar swatch colour to the control bar and the accent to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        // -1 means no swatch colour, so the control bar keeps its background.
        if (color != -1)
        {
            toolbarColor = color;

            // Found by the stub's id, so this only works if the inflated controls root carries
            // that id.
            LinearLayout controlBar = findViewById(R.id.music_controls);

            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        // An accent of -1 makes applyTheme take it from the toolbar theme instead.
        applyTheme(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Picks the accent and dimmed colours and tints the transport buttons, labels and indicators
     * with them.
     */
    private void applyTheme(int accentColorNew)
    {
        // With -1 the accent comes from the toolbar theme's text colour; if the theme attribute is
        // missing the previous accentColor stays.
        if (accentColorNew == -1)
        {
            int toolbarThemeResId = ThemeAttributes
                    .getThemeResId(this,
                            R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                accentColor = ThemeAttributes
                        .getToolbarTextColor(ThemeAttributes
                                .resolveTheme(this,
                                        toolbarThemeResId));
            }
        }
        else
        {
            // An explicit accent is used as given.
            accentColor = accentColorNew;
        }

        // dimColor equals the accent unless the toolbar theme supplies a dimmed version below.
        dimColor = accentColor;

        int dimToolbarThemeResId = ThemeAttributes
                .getThemeResId(this,
                        R.attr.toolbar_theme);

        // getDimmedColor derives the dimmed colour from the resolved toolbar theme and the accent.
        if (dimToolbarThemeResId != 0)
        {
            dimColor = ThemeAttributes.getDimmedColor(
                    ThemeAttributes.resolveTheme(this,
                            dimToolbarThemeResId),
                    accentColor);
        }

        // SRC_IN replaces every opaque pixel of the icon with the accent, keeping only its shape.
        ImageView playView = findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView previousView = findViewById(R.id.prev);

        if (previousView != null)
        {
            previousView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed; updateShuffleIndicator and updateRepeatIndicator later
        // switch them to the accent when active.
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(dimColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = findViewById(R.id.indicator_repeat);

        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(dimColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // The total time label uses the same accent as the other controls.
        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Formats one item into the listening_to string: title, then artist, album and year in
     * brackets, then the uri for remote items.
     */
    private String buildListeningText(AudioItem item)
    {
        String audioTitle = "";

        if (item != null)
        {
            String audioTrackTitle = item.title;
            String audioArtist = item.artist;
            String audioAlbum = item.album;
            String audioYear = item.year;

            // Only a titled item gets the bracketed details; without a title only the uri is used.
            if (audioTrackTitle != null
                    && audioTrackTitle.length() > 0)
            {
                audioTitle = audioTrackTitle;

                boolean hasArtistInfo = false, hasAlbumInfo = false, hasYearInfo = false;

                if (audioArtist != null
                        && audioArtist.length() > 0)
                {
                    hasArtistInfo = true;
                }

                if (audioAlbum != null
                        && audioAlbum.length() > 0)
                {
                    hasAlbumInfo = true;
                }

                if (audioYear != null
                        && audioYear.length() > 0)
                {
                    hasYearInfo = true;
                }

                // Example: title "Song", artist "A", no album, year "1999" give "Song (A, 1999)";
                // with only an album "B" it is "Song (B)".
                if (hasArtistInfo || hasAlbumInfo
                        || hasYearInfo)
                {
                    audioTitle += " (";

                    // Parts are joined with ", " in the fixed order artist, album, year, skipping
                    // the empty ones.
                    if (hasArtistInfo)
                    {
                        audioTitle += audioArtist;

                        if (hasAlbumInfo)
                        {
                            audioTitle += ", "
                                    + audioAlbum;
                        }

                        if (hasYearInfo)
                        {
                            audioTitle += ", " + audioYear;
                        }
                    }
                    else if (hasAlbumInfo)
                    {
                        audioTitle += audioAlbum;

                        if (hasYearInfo)
                        {
                            audioTitle += ", " + audioYear;
                        }
                    }
                    else if (hasYearInfo)
                    {
                        audioTitle += audioYear;
                    }

                    audioTitle += ")";
                }

                // Remote items add their uri after a space.
                if (item.isRemote())
                {
                    if (audioTitle.length() > 0)
                    {
                        audioTitle += " ";
                    }

                    audioTitle += item.uri;
                }
            }
            else
            {
                // An untitled item uses its uri, or an empty string when the uri is null or empty.
                final String episodeUrl = item.uri;

                if (episodeUrl != null
                        && episodeUrl.length() > 0)
                {
                    audioTitle = item.uri;
                }
                else
                {
                    audioTitle = "";
                }
            }
        }

        // The result is always run through the listening_to format, even when audioTitle is empty.
        return getString(
                R.string.listening_to, audioTitle);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Any other type throws, so callers must pass one of the three RingtoneManager
                // types above.
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Returns false for a null url and for the uri stored in lastBadStreamUrl; example:
     * lastBadStreamUrl null and url "x" gives true.
     */
    private boolean differsFromLastBadStream(String url)
    {
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    /**
     * Needs a cache service and a non-empty uri before asking the file system whether the cache
     * file exists at cacheService.getFilePath.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Writes the first fully visible row and the playlist's playback state and current index to
     * this activity's private preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, for example an empty list, and is stored as
            // 0.
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // getPreferences is private to this activity class, so these keys do not mix with the
            // mode preferences file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Playback state and current track are saved only when a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pushes an updated playlist into the service while keeping the service on the track it is
     * already playing.
     */
    private void syncServicePlaylist(Playlist playlistUpdate)
    {
        if (audioService != null && playlistUpdate != null)
        {
            // Are we sharing the same playlist?
            Playlist servicePlaylist = audioService
                    .getPlaylist();

            // A service without a playlist simply receives the update below.
            if (servicePlaylist != null)
            {
                Playlist.isSyncEnabled();

                // Compares the service playlist with the activity field, not with the parameter;
                // when they are equal the index search is skipped.
                if (!servicePlaylist
                        .equalsPlaylist(playlist))
                {
                    // Leave the service alone unless it is playing
                    // the updated playlist
                    if (!servicePlaylist
                            .matches(playlistUpdate))
                    {
                        // A service playing an unrelated playlist is left completely alone.
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item.
                    int currentIndex = servicePlaylist
                            .getCurrentIndex();

                    // Otherwise the current item is searched for in the update, first by item
                    // equality and then by uri.
                    if (currentIndex == -1
                            || !AudioItem
                            .areEqual(servicePlaylist
                                            .getItem(currentIndex),
                                    audioService
                                            .getCurrentItem()))
                    {
                        AudioItem currentItem = audioService
                                .getCurrentItem();

                        if (currentItem != null)
                        {
                            // Example: the service is on item X, the update holds X at index 5, so
                            // the update's current index becomes 5.
                            currentIndex = playlistUpdate
                                    .indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                // The uri fallback finds the same track even when other item
                                // fields changed during expansion.
                                currentIndex = playlistUpdate
                                        .indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            // No current item means no index to carry over.
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the update's own current index.
                    if (playlistUpdate
                            .isValidIndex(currentIndex))
                    {
                        playlistUpdate
                                .setCurrentIndex(currentIndex);
                    }
                }

                // The update takes the service's playback state so rows draw the right state.
                playlistUpdate.playbackState = audioService
                        .getPlaybackState();
            }

            // Sync the service's playlist with the current
            // value
            audioService.setPlaylist(playlistUpdate);

            // The service's error count restarts for the new playlist.
            audioService.errorCount = 0;
        }
    }

    /**
     * True only when both objects exist and the service's playlist matches this screen's; most
     * playback UI is gated on it.
     */
    private boolean serviceHasThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist
                .matches(audioService.getPlaylist()));
    }

    /**
     * Stores the text first so it is saved even when no title view is found.
     */
    private void setTrackTitle(String newStatusText)
    {
        // Kept even without a view, so onSaveInstanceState still saves the text.
        statusText = newStatusText;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(newStatusText);
        }
    }

    /**
     * Each time label is looked up lazily and the text is skipped silently if the view is absent.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed-time label.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Re-reads the service's duration and position, enables seeking only for this screen's
     * playlist, and starts progress polling while playing.
     */
    private void updateSeekBar()
    {
        // Get current track and update seek bar

        seekBar = findViewById(R.id.seekbar);

        // The seek bar is looked up again on every call because onStop nulls the field.
        if (seekBar != null)
        {
            // A service busy with another playlist gets a disabled bar.
            if (audioService != null && serviceHasThisPlaylist())
            {
                // Enabled only here, so the user can seek only while the service plays this
                // playlist.
                seekBar.setEnabled(true);

                // Without a track the bar sits at 0 and times are left as they were.
                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, in the same units as the position values.
                    seekBar.setMax(audioService.getDuration());

                    // After playTrack or onStop the title view field is null, so the service's
                    // now-playing text is applied while the view is looked up.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 position shows 0 on the bar and 0:00 on the label.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    // An unknown duration of -1 shows 0:00 as the total.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second position loop; it stops itself when playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // A service with no track resets the bar only.
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(
                            SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        // Only drags by the user seek; programmatic progress updates are ignored.
                        if (fromUser && audioService != null)
                        {
                            // The playlist is checked again at drag time because the service may
                            // have switched playlists since the listener was set.
                            if (serviceHasThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // The label follows the thumb even when no seek is sent.
                            setCurrentTime(TimeFormatter
                                    .format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons are synced only in this branch; with another playlist they keep their
                // current state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The bar is disabled but its progress is left unchanged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file; maxAge is in milliseconds and
     * the answer arrives by broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent(
                "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.action.LOAD",
                null, this, Audio319228_PlaylistManager.class);

        // The same file name is used for load, expand and save so they share one stored playlist.
        loadIntent.putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME",
                "Audio319228_playlist.json");
        loadIntent.putExtra(
                "com.cyvinia.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        // Asynchronous; PlaylistManagerReceiver handles PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it, and
     * broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Uses the application context as the intent's context.
        Intent expandIntent = new Intent(
                "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio319228_PlaylistManager.class);

        // A playlist carrying id, source, modes and owner is built with no tracks taken from
        // resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                this);

        builder.id = "Audio319228/playlist_799887_679314_319228";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set before the intent is sent so the manager finds this playlist when it handles the
        // EXPAND.
        Audio319228_PlaylistManager
                .setCurrentPlaylist(builder.build());

        // The four arrays are passed by resource id so the manager reads files, titles,
        // descriptions and track types itself.
        expandIntent
                .putExtra(
                        "com.cyvinia.nissasabyan.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio319228_track_files);
        expandIntent
                .putExtra(
                        "com.cyvinia.nissasabyan.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio319228_track_titles);
        expandIntent
                .putExtra(
                        "com.cyvinia.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio319228_track_descriptions);
        expandIntent
                .putExtra(
                        "com.cyvinia.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio319228_track_types);

        // The file name where the expanded playlist is saved.
        expandIntent
                .putExtra("com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME",
                        "Audio319228_playlist.json");
        // true makes the manager save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        expandIntent
                .putExtra(
                        "com.cyvinia.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        // Asynchronous; completion or failure arrives in PlaylistManagerReceiver.
        startService(expandIntent);

        // The spinner stays until the expanded broadcast or an ERROR_EXPANDING status.
        showRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager and asks it to write the playlist file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.cyvinia.nissasabyan.Audio319228.PlaylistManager.action.SAVE", null, this,
                Audio319228_PlaylistManager.class);

        saveIntent.putExtra(
                "com.cyvinia.nissasabyan.PlaylistManager.extra.FILENAME",
                "Audio319228_playlist.json");

        // Set before startService so the manager saves this playlist and not an older one.
        Audio319228_PlaylistManager.setCurrentPlaylist(playlist);

        // Completion is reported as PLAYLIST_SAVED, which needs no UI work.
        startService(saveIntent);
    }

    /**
     * StreamMetadata.empty() is compared by identity and means no metadata. A song title goes below
     * the item title after two line separators: "Radio" and "Tune" become "Radio", a blank line,
     * then "Tune". A nonzero streamStatus value selects the online status text.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Null metadata takes the same branch as the empty marker.
        if (metadata != null
                && metadata != StreamMetadata
                .empty())
        {
            // The platform line separator joins the title parts and the statistics lines.
            String lineSeparator = System.getProperty("line.separator");

            // An empty song title leaves the item title alone.
            if (metadata.getSongTitle()
                    .length() > 0)
            {
                trackInfoTitle = item.title
                        + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, each formatted by its string resource.
            String shoutcastInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator;
            shoutcastInfo += getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)
                    + lineSeparator;
            shoutcastInfo += getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + lineSeparator;
            shoutcastInfo += getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + lineSeparator;
            shoutcastInfo += getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate);

            trackInfoShoutcast = shoutcastInfo;
        }
        else
        {
            // Without metadata the shoutcast text is emptied, which hides that section of the
            // dialog.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so their sections are hidden in dialog
        // 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches.
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes; clears the lookup state now and posts the swap from progress
     * dialog 2 to info dialog 3... no: from progress dialog 3 to info dialog 2, so it runs on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata)
    {
        // Cleared immediately, before the posted swap, so a cancel in between finds no task to
        // cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Posting runs the dialog changes on the handler's thread even when the caller is on
            // another thread.
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // Dialog 3 is removed, not dismissed, so a later lookup builds a new one.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    // A newly opened info dialog starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so updateTrackInfoViews, called
                    // from onPrepareDialog, fills the views.
                    showDialog(2);

                    differsFromLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup, as showTrackInfo does before posting its swap.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A freshly opened track info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Example: isPlaying true but the service plays another playlist gives playing false, so
        // the play button shows.
        boolean playing = isPlaying && serviceHasThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // Play is hidden while this screen's playlist is playing.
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
     * Selects a row and asks the service to play it, binding first if needed.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set before the playlist is handed to the service, so the service sees
            // the new selection.
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter must be an AudioListAdapter; a null adapter or null item means no play
        // request is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();

        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        // The item is used only as a presence check; the service receives the index.
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this playlist object, so both share the same index and modes.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // Continuous playback is turned off for each explicit track selection.
                audioService.setContinuePlaying(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio319228.this, audioService
                        .getClass());

                // The index the service should play.
                playIntent.putExtra("com.cyvinia.nissasabyan.extra.TRACK_INDEX",
                        trackIndex);

                startService(playIntent);

                // Forces updateSeekBar to take the new now-playing text from the service.
                trackTitleView = null;

                // If the service is not bound, the play intent itself is used to bind so the
                // connection can update the UI when it arrives.
                if (!serviceBound)
                {
                    serviceBinding = true;

                    // serviceBinding is set first so onStart does not bind again meanwhile.
                    bindService(playIntent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Already bound: refresh the controls at once.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * requestCode picks the sound type: 1 ringtone, 2 notification, 3 alarm. position is the track
     * chosen in the context menu. When storage permission is already
     * granted, the sound is set at once and the request is cleared. Otherwise the answer arrives
     * in onRequestPermissionsResult.
     */
    private void requestFilePermissionForType(
            final int requestCode, int position)
    {
        // Stored before any check so the rationale dialog, onRequestPermissionsResult and the
        // granted branch all see the same pending request.
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        // Without storage write permission the system request follows, possibly after a rationale
        // dialog.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // One listener serves both buttons; which tells them apart.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so onRequestPermissionsResult can
                                        // tell which sound type to set.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio319228.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request.
                                        permissionRequestCode = -1;
                                        permissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(
                                    DialogInterface dialog)
                            {
                                // Dismissing the dialog drops the request too.
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(
                                Audio319228.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        }
        else
        {
            // Permission is already granted, so the sound is set immediately for codes 1 to 3;
            // other codes do nothing.
            switch (requestCode)
            {
                case 1: // Ringtone
                    setRingtoneFromItem(permissionRequestPosition,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification
                    setRingtoneFromItem(permissionRequestPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm
                    setRingtoneFromItem(permissionRequestPosition,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared once handled.
            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * Reports true unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            // PHONE_TYPE_NONE marks devices without a phone radio, where setting a ringtone is
            // refused.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Explains the need to change system settings, then opens the system screen for this package;
     * the answer comes back in onActivityResult as code 50.
     */
    private void requestWriteSettingsPermission(
            final int requestCode, int position)
    {
        // Stored so onActivityResult can continue the same request after the settings screen
        // closes.
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the
                                // user grants the write-settings permission.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri points the settings page at this app.
                                intent.setData(Uri
                                        .parse("package:com.cyvinia.nissasabyan"));

                                // 50 is the request code onActivityResult checks.
                                startActivityForResult(
                                        intent,
                                        50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request.
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(
                            DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Shows a message with OK and Cancel wired to the same click listener, plus a cancel listener
     * for back or outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Puts a progress view on the refresh item, or records the request when the item does not
     * exist yet.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Replaces the refresh icon with the refresh_progress layout.
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // onCreateOptionsMenu checks this flag and shows the spinner once the item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshMenuItem, (View) null);
        }

        // Cleared in both cases so a later menu build does not show a stale spinner.
        startProgressWhenReady = false;
    }

    /**
     * Builds the list adapter over the current playlist; this activity is passed twice, as track
     * click listener and as context-menu listener.
     */
    private void createListAdapter()
    {
        if (recyclerView != null)
        {
            // The row layout is specific to this activity.
            final AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio319228);

            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Creates or updates the adapter, scrolls to the saved row, and starts track 0 when an
     * automatic start is pending.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null)
            {
                createListAdapter();
            }
            else
            {
                // Any adapter installed here is an AudioListAdapter, so the cast holds.
                AudioListAdapter adapter = (AudioListAdapter) recyclerView
                        .getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row index comes from savePlaylistState, defaulting to 0.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final int listIndex = prefs.getInt(
                        "listIndex", 0);

                if (layoutManager != null)
                {
                    // scrollToPosition brings the saved row into view.
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start is consumed whether or not a track actually starts.
            if (pendingRefresh && playlist != null
                    && audioService != null)
            {
                boolean sameQueue = playlist
                        .matches(audioService.getPlaylist());

                // Starts only when the service is stopped, or paused on a different playlist, so
                // playback of this playlist is not interrupted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameQueue))
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared mode preferences, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // The mode preferences file is separate from this activity's getPreferences file.
        SharedPreferences prefs = getSharedPreferences(
                "com.cyvinia.nissasabyan.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // Reached only when no preferences object is returned; then the playlist, the service, and
        // OFF are tried in that order.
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
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.cyvinia.nissasabyan.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs
                    .getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Shows shuffle on as an accent tint and off as the shuffle icon in the dimmed colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (mode)
            {
                // Off resets the drawable to the shuffle icon and dims it.
                case SEQUENTIAL:
                    imageButton
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                // On keeps the current drawable and only switches the tint to the accent.
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity and service playlists, redraws the list, stores the
     * mode, and toasts when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText)
    {
        // Without a playlist only the service playlist and preferences change.
        if (playlist != null)
        {
            // Set the overall playlist mode
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders the playlist at once; switching to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service playlist is read even when it is the same object as the activity playlist.
        Playlist servicePlaylist = (audioService != null ? audioService
                .getPlaylist() : null);

        // The service playlist gets the same mode field.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service playlist is shuffled separately only when hasSameOrder says it is not the
            // activity playlist, so a shared playlist is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A shared playlist was already shuffled above, so only a differently ordered
                // service playlist is shuffled here.
                if (playlist == null
                        || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the list item views
        final RecyclerView.Adapter adapter = recyclerView
                .getAdapter();

        // recyclerView must be non-null here; onCreate sets it.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        // The indicator follows the requested mode, not a value read back from the playlist.
        updateShuffleIndicator(shuffleMode);

        // Stored so getShuffleMode returns the new mode on the next read.
        SharedPreferences prefs = getSharedPreferences(
                "com.cyvinia.nissasabyan.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by constant name, the form getShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());

                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button produces a toast.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Shows repeat off as the dimmed repeat icon, all tracks as the accent repeat icon, and one
     * track as the accent repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
                // Off uses the dimmed plain repeat icon.
                case OFF:
                    imageView
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                // All tracks uses the plain repeat icon in the accent colour.
                case ALL_TRACKS:
                    imageView
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    imageView
                            .setColorFilter(ThemeAttributes
                                    .getColor(
                                            Audio319228.this,
                                            R.attr.colorPrimary));
                    // This later setColorFilter replaces the earlier one, so the icon shows the
                    // accent tint.
                    imageView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                // One track swaps to the repeat-one icon.
                case ONE_TRACK:
                    imageView
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity playlist, updates the indicator,
     * stores the mode and toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText)
    {
        // The service receives the mode through its setter rather than through its playlist field.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // The activity playlist's field is set directly.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The indicator shows the requested mode.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.cyvinia.nissasabyan.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by constant name for getRepeatMode's valueOf.
                editor.putString("REPEAT_MODE",
                        repeatMode.name());

                editor.commit();
            }
        }

        // Only the indicator button passes toast text.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Ignores empty text and reuses one Toast so rapid changes replace each other.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created with empty text and filled below.
            if (toast == null)
            {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                // setText on the shared toast changes what it shows.
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks external storage, the playlist, the row, the item type and telephony, then asks
     * SetRingtoneService to install the item as the given sound type; each failed check shows a
     * toast.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        // External storage must be mounted, otherwise the unable_to_set_no_external_storage toast
        // names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // An out-of-range position leaves item null and leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // Live streams cannot become sounds; the toast names the type.
                    if (!item.type.isLive())
                    {
                        // Ringtones need a phone radio; notification and alarm sounds do not.
                        if (hasTelephony()
                                || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type, and answers with RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent setRingtoneIntent = new Intent(
                                    this,
                                    SetRingtoneService.class);

                            setRingtoneIntent
                                    .putExtra(
                                            "com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_ITEM",
                                            item);
                            // The folder lets the service locate bundled files the same way the
                            // asset path is built for metadata.
                            setRingtoneIntent
                                    .putExtra(
                                            "com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            setRingtoneIntent
                                    .putExtra(
                                            "com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE",
                                            type);

                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            // Shown only when a ringtone is asked for on a device without a phone
                            // radio.
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        // Live item: the toast names the requested sound type.
                        Toast.makeText(
                                Audio319228.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    // Shown for an invalid row or a null item.
                    Toast.makeText(
                            Audio319228.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No playlist means no item to use.
                Toast.makeText(Audio319228.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getRingtoneTypeName throws for a type other than the three RingtoneManager types.
            Toast.makeText(
                    Audio319228.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cased by getEventName.
     */
    private static final String EVENTTYPE_PREFIX = "Audio";

    /**
     * Returns "audio_event", built from the prefix.
     */
    private static String getEventName()
    {
        return EVENTTYPE_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Plays the tapped row; negative indices are ignored.
     */
    @Override
    public void onTrackClicked(int index)
    {
        // Rows report -1 or below when no valid position applies.
        if (index >= 0)
        {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the actions for one row; the menu group id names the action and the item id carries the
     * row index back to onContextItemSelected.
     */
    @Override
    public void onTrackContextMenu(ContextMenu itemMenu,
                                   int index)
    {
        if (playlist != null)
        {
            // Invalid rows get no entries at all.
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);

                if (item != null)
                {
                    // A valid item also gets the track info entry in group 6.
                    itemMenu.setHeaderTitle(item.title);
                    // Group 6, item id = row index, order 0.
                    itemMenu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    itemMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone is offered only on devices with a phone radio, matching the check in
                // setRingtoneFromItem.
                if (contextRingtoneEnabled && hasTelephony())
                {
                    itemMenu.add(
                            1,
                            index,
                            0,
                            R.string.audio_context_menu_ringtone);
                }

                if (contextNotificationEnabled)
                {
                    itemMenu.add(
                            2,
                            index,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (contextAlarmEnabled)
                {
                    itemMenu.add(
                            3,
                            index,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                // Share uses group 4.
                if (contextShareEnabled)
                {
                    itemMenu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the row from the item id and dispatches on the group id to ringtone, share, info,
     * download, playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        AudioItem audioItem = null;

        // The item id is the row index chosen in onTrackContextMenu.
        final int index = item.getItemId();

        // -1 means the item did not come from a row, so the base class handles it.
        if (index != -1)
        {
            int group = item.getGroupId();

            // Groups 1 to 3 choose the sound type, 4 share, 6 info, 11 to 19 download, play,
            // pause, stop, progress and delete.
            switch (group)
            {
                // Each sound type first needs write-settings permission, then storage permission;
                // onActivityResult resumes the second step after the first.
                case 1: // Ringtone
                    if (contextRingtoneEnabled)
                    {
                        // With write-settings granted, the flow goes straight to the storage step.
                        if (canWriteSettings())
                        {
                            requestFilePermissionForType(
                                    1,
                                    index);
                        }
                        else
                        {
                            // Without it the system settings screen is opened first.
                            requestWriteSettingsPermission(
                                    1,
                                    index);
                        }
                    }

                    break;

                case 2: // Notification
                    if (contextNotificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestFilePermissionForType(
                                    2,
                                    index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    2,
                                    index);
                        }
                    }

                    break;

                case 3: // Alarm
                    if (contextAlarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestFilePermissionForType(
                                    3,
                                    index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    3,
                                    index);
                        }
                    }

                    break;

                // Shares the row's listening text; nothing is sent when the row cannot be read.
                case 4: // Share
                    if (contextShareEnabled)
                    {
                        String listeningToText = "";
                        Intent shareIntent = null;

                        // The index is used without a range check here.
                        if (playlist != null)
                        {
                            audioItem = playlist
                                    .getItem(index);

                            if (audioItem != null)
                            {
                                listeningToText = buildListeningText(audioItem);

                                if (listeningToText.length() == 0)
                                {
                                    listeningToText = getString(
                                            R.string.listening_to,
                                            ColorResolver
                                                    .getName(
                                                            this,
                                                            defaultColor));
                                }
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        // audioItem stays null after either error toast, so no share intent is
                        // started.
                        if (audioItem != null)
                        {
                            shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    listeningToText);

                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Stores the item and shows progress dialog 3, whose preparation starts the
                // metadata lookup.
                case 6: // Track Info
                    if (playlist != null)
                    {
                        AudioItem trackInfoItem = playlist
                                .getItem(index);

                        if (trackInfoItem != null)
                        {
                            trackInfoItem.type.isLive();

                            // Must be set before showDialog, because onPrepareDialog reads it.
                            pendingTrackInfoItem = trackInfoItem;
                            // onPrepareDialog starts the metadata lookup for the stored item.
                            showDialog(3);
                        }
                    }

                    break;

                // Downloads only cacheable, non-live items; group 11 passes true as the third
                // argument and AUTOPLAY true.
                case 11: // Download
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);

                        if (downloadItem != null
                                && downloadItem.isCacheable() && !downloadItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                // A connected cache service is called directly.
                                cacheService.download(
                                        downloadItem.uri,
                                        false, true);
                            }
                            else
                            {
                                // Without a cache service reference the request goes to
                                // AudioCacheService as a start intent carrying the uri.
                                Intent downloadIntent = new Intent(
                                        "com.cyvinia.nissasabyan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent
                                        .putExtra(
                                                "com.cyvinia.nissasabyan.extra.FROM_URI",
                                                downloadItem.uri);
                                downloadIntent
                                        .putExtra(
                                                "com.cyvinia.nissasabyan.extra.AUTOPLAY",
                                                true);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same as group 11 but with false for the third argument and AUTOPLAY.
                case 12: // Download
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);

                        if (downloadItem != null
                                && downloadItem.isCacheable() && !downloadItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                // Arguments false, false.
                                cacheService.download(
                                        downloadItem.uri,
                                        false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.cyvinia.nissasabyan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent
                                        .putExtra(
                                                "com.cyvinia.nissasabyan.extra.FROM_URI",
                                                downloadItem.uri);
                                downloadIntent
                                        .putExtra(
                                                "com.cyvinia.nissasabyan.extra.AUTOPLAY",
                                                false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                // Cancel needs a cache service reference; without one nothing happens.
                case 13: // Cancel
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(index);

                        if (cancelItem != null)
                        {
                            cacheService
                                    .cancelDownload(cancelItem.uri);
                        }
                    }

                    break;

                // Groups 14 and 15 both play the row.
                case 14: // Play
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15: // Play
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing.
                case 16: // Pause
                {
                    boolean samePlaylist = (playlist != null && audioService != null && playlist
                            .matches(audioService.getPlaylist()));

                    // playlist is known non-null once samePlaylist is true.
                    if (samePlaylist && playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // Stop follows the same rule as pause.
                case 17: // Stop
                {
                    boolean samePlaylist = (playlist != null && audioService != null && playlist
                            .matches(audioService.getPlaylist()));

                    if (samePlaylist && playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setContinuePlaying(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // Resets the row's saved progress; for the row being played it also seeks the
                // service to 0.
                case 18: // Reset progress
                {
                    boolean refresh = false;
                    boolean samePlaylist = false;

                    if (playlist != null && audioService != null)
                    {
                        samePlaylist = playlist
                                .matches(audioService.getPlaylist());

                        // Current row: seek to 0 and clear its cached progress.
                        if (samePlaylist
                                && playlist.isCurrentIndex(index))
                        {
                            audioService.errorCount = 0;
                            audioService
                                    .setContinuePlaying(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(
                                        playlist.getUri(index),
                                        0);
                            }

                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            // Another row only has its cached progress cleared, which needs a
                            // cache service.
                            cacheService.setProgress(
                                    playlist.getUri(index),
                                    0);

                            refresh = true;
                        }

                        // The list is redrawn only when something was reset.
                        if (refresh)
                        {
                            final RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the row's cached file directly or through a DELETE intent to
                // AudioCacheService.
                case 19: // Delete
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(index);

                        if (deleteItem != null)
                        {
                            // A connected cache service deletes at once.
                            if (cacheService != null)
                            {
                                cacheService
                                        .deleteCachedFile(deleteItem.uri);
                            }
                            else
                            {
                                // Otherwise the DELETE action is sent with the uri.
                                Intent deleteIntent = new Intent(
                                        "com.cyvinia.nissasabyan.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent
                                        .putExtra(
                                                "com.cyvinia.nissasabyan.extra.FROM_URI",
                                                deleteItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;

                // Unknown groups go to the base class.
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else
        {
            // Items with id -1 are not row actions.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

}
