/*
 * Drives AudioService through started intents against lists of one-second tracks, then checks the
 * playback state, the current index and the broadcasts. setUp condenses each broadcast into an
 * "ACTION:value" string in events. send() delivers an intent and then advances the main looper by
 * a chosen number of milliseconds, so the player's prepare and completion events fire, or have not
 * yet fired, at known points. drain() hands over the events so far and clears them, so each
 * assertion sees only what the last steps produced.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyvinia.nissasabyan.AudioService.PlaybackState;
import com.cyvinia.nissasabyan.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound with START, commanded by started intents,
 * followed through its broadcasts and the shared playlist. The media player is Robolectric's
 * shadow; the test, as the host, tells it every source is a one-second track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String EXTRA = "com.cyvinia.nissasabyan.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private AudioService service;

	@Before
	public void setUp()
	{
		// The zero preparation delay lets a track reach Playing within the 10 ms that most sends
		// idle for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter("com.cyvinia.nissasabyan.broadcast.STATE_CHANGED");
		for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction("com.cyvinia.nissasabyan.broadcast." + action);
		}
		// An intent matches a filter only if each category it carries is listed there, so DEFAULT
		// is added in case the broadcasts carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				// Keeps the text after the last dot, for example "STATE_CHANGED". POSITION_CHANGED
				// records its int, or -1 if the extra is absent. TRACK_CHANGED records nothing
				// after the colon.
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String value = action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
					: action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
					: action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)
					: action.equals("ERROR") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : "";
				events.add(action + ":" + value);
			}
		}, filter);
		Intent start = new Intent("com.cyvinia.nissasabyan.audio.action.START", null, context, AudioService.class);
		start.putExtra(EXTRA + "PLAYER_TYPE", 0);
		service = Robolectric.buildService(AudioService.class, start).create().get();
		// The instance is replaced by the one the binder refers to, which is the object screens
		// use.
		service = (AudioService) ((ServiceBinder) service.onBind(start)).reference.get();
	}

	private Playlist playlist(String... files)
	{
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			titles[i] = "Track " + i;
		}
		Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(files, titles, null, null).build();
		service.setPlaylist(playlist);
		// errorCount and continuePlaying are reset for each new list, so errors from an earlier
		// list and its skipping behaviour do not carry over.
		service.errorCount = 0;
		service.setContinuePlaying(false);
		return playlist;
	}

	// Sends an intent as the screens do, then lets the player's posted events run for msec
	private void send(String action, int index, long msec)
	{
		Intent intent = new Intent(action, null, context, service.getClass());
		// -2 means no TRACK_INDEX extra at all; any other value, -1 included, is sent.
		if (index != -2)
		{
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		// idleFor advances the looper clock, so events posted within msec run. With 1010, for
		// example, the 1000 ms end of a track is passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	private List<String> drain()
	{
		List<String> copy = new ArrayList<String>(events);
		events.clear();
		return copy;
	}

	@Test
	public void playsAnAssetTrackAndARemoteTrack()
	{
		Playlist list = playlist("audio319208_1.wav", "http://localhost/remote.mp3");
		send(service.getPlayAction(), 0, 10);
		assertEquals(Arrays.asList("TRACK_CHANGED:", "NOW_PLAYING_TEXT_CHANGED:Track 0", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), drain());
		assertEquals(PlaybackState.Playing, list.playbackState);
		assertEquals("Track 0", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		// The asset track is not streaming; the http track played next is.
		assertFalse(service.isStreaming());

		send(service.getPlayAction(), 1, 10);
		assertTrue(drain().contains("STATE_CHANGED:Playing"));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying() && service.isStreaming());
	}

	@Test
	public void pausesResumesAndStops()
	{
		Playlist list = playlist("audio319208_1.wav", "audio319208_2.wav");
		send(service.getPlayAction(), -1, 300);
		send(service.getPauseAction(), -2, 300);
		assertEquals(PlaybackState.Paused, list.playbackState);
		int position = service.getPosition();
		// After 300 ms of play the paused position must lie between 300 and the 1000 ms length.
		assertTrue(position >= 300 && position < 1000);
		drain();
		// The screens' play button sends the current index: the paused track goes on
		send(service.getPlayAction(), list.getCurrentIndex(), 0);
		// Resuming emits only a state change, with no track change, and keeps the paused position.
		assertEquals(Arrays.asList("STATE_CHANGED:Playing"), drain());
		assertEquals(position, service.getPosition());

		send(service.getStopAction(), -2, 0);
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), drain());
		assertTrue(service.isStopped() && !service.hasTrack());
		// After stop, no track is held and the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousMoveAndPlay()
	{
		Playlist list = playlist("audio319208_1.wav", "audio319208_2.wav", "audio319208_3.wav");
		send(service.getPlayAction(), 0, 10);
		send(service.getNextAction(), -2, 10);
		assertEquals(1, list.getCurrentIndex());
		send(service.getNextAction(), -2, 10);
		assertEquals(2, list.getCurrentIndex());
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(PlaybackState.Playing, list.playbackState);
		send(service.getPreviousAction(), -2, 10);
		assertEquals(1, list.getCurrentIndex());
		assertEquals(list.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsTheRepeatMode()
	{
		Playlist list = playlist("audio319208_1.wav", "audio319208_2.wav");
		// 1010 ms passes the end of track 0, so the service moves on to track 1 and plays it.
		send(service.getPlayAction(), 0, 1010);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		send(service.getPlayAction(), 1, 1010);
		// With the repeat mode the list was built with, the end of the last track stops playback.
		assertEquals(PlaybackState.Stopped, list.playbackState);

		list.repeatMode = RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 1, 1010);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Track 1 restarted at 1000 ms and was 10 ms in when the last send returned. Another 1000
		// ms passes its end at 990 ms, and ALL_TRACKS wraps round to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aFailingTrackIsReportedAndSkippedOnlyWhileContinuePlaying()
	{
		Playlist list = playlist("missing.ogg", "audio319208_2.wav");
		send(service.getPlayAction(), 0, 10);
		// With continuePlaying off, the failure is reported and playback stops on the failing
		// index instead of moving on.
		assertTrue(drain().contains("ERROR:Unable to play Track 0"));
		assertEquals(0, list.getCurrentIndex());
		assertEquals(PlaybackState.Stopped, list.playbackState);

		service.errorCount = 0;
		service.setContinuePlaying(true);
		send(service.getPlayAction(), 0, 10);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		// The skip to track 1 succeeded, and errorCount is back to 0 after that successful track.
		assertEquals(0, service.errorCount);

		// Started by hand as the screens do, the service goes on by itself at the track's end: a
		// track that then fails is reported and skipped
		list = playlist("audio319208_1.wav", "missing.ogg", "audio319208_3.wav");
		send(service.getPlayAction(), 0, 1010);
		assertTrue(drain().contains("ERROR:Unable to play Track 1"));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		// A list where every track fails stops after one round instead of looping for ever
		list = playlist("missing.ogg", "missing2.ogg");
		list.repeatMode = RepeatMode.ALL_TRACKS;
		service.setContinuePlaying(true);
		send(service.getPlayAction(), 0, 10);
		// Both tracks fail once, so errorCount equals the list's length of 2 and the service
		// stops.
		assertEquals(2, service.errorCount);
		assertTrue(service.isStopped());
	}

	@Test
	public void seekMovesThePositionAndTellsIt()
	{
		playlist("audio319208_1.wav");
		send(service.getPlayAction(), 0, 10);
		drain();
		service.seekTo(600);
		shadowOf(Looper.getMainLooper()).idle();
		// A seek produces exactly one POSITION_CHANGED broadcast carrying the requested 600 ms.
		assertEquals(Arrays.asList("POSITION_CHANGED:600"), drain());
		assertEquals(600, service.getPosition());
	}
}
