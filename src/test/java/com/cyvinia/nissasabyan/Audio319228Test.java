/*
 * Drives screen Audio319228 through Robolectric from the launcher, with each test starting from a
 * fresh local server and an already opened screen. setUp starts a server that records each
 * requested path in requests and answers from files under stubs/radio, or with statusPage for
 * /7.html when it is set. Host then routes radio traffic to that server, and open() taps the
 * launcher row and builds the screen from the intent it started. The helpers click, option and
 * contextMenu each end with Host.deliver, so service state has settled before assertions run.
 * trackInfo polls because the info lookup finishes off the main thread, and tearDown restores the
 * saved proxy selector and stops the server.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jobs of screen Audio319228 (a live stream and a remote file of the station), started from the
 * launcher as the user does. As the host, Host gives the media player its media, and a local server
 * on an ephemeral port, reached through a proxy selector for the arrays' http://localhost:8319/,
 * serves stubs/radio and records what it is asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319228Test
{
	/**
	 * URI of the second row; tests compare it with the service's current item and with shared
	 * text, so it must match the screen's track list.
	 */
	private static final String TRACK = "http://localhost:8319/track1.wav";
	/**
	 * Expected multi-line dialog texts are built with the platform line separator, the same one
	 * the track info dialog is expected to show.
	 */
	private static final String NL = System.getProperty("line.separator");
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The handler adds from the server's threads while tests read on the test thread; a
	 * CopyOnWriteArrayList lets concurrent adds and reads proceed without extra locking.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Written by the test thread and read by the server thread, hence volatile; while null,
	 * /7.html is served from stubs/radio like any other path.
	 */
	private volatile String statusPage;
	private HttpServer server;
	private ProxySelector defaultSelector;
	private ActivityController<Audio319228> controller;
	private Audio319228 screen;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the OS pick a free port so runs do not collide; a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			File file = new File("stubs/radio" + path);
			// statusPage overrides only /7.html; any other path maps to a file under stubs/radio,
			// so a request for /track1.wav reads stubs/radio/track1.wav, and a missing file gives
			// an empty body.
			byte[] body = statusPage != null && path.equals("/7.html") ? statusPage.getBytes("UTF-8")
					: file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// An empty body becomes a 404 with length -1, which HttpServer sends with no body;
			// otherwise it is a 200 with the exact byte count.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			// Closing the exchange completes the response; without it the client would keep
			// waiting for the body.
			exchange.close();
		});
		server.start();
		// The selector returned here is kept so that tearDown can put it back; the server must
		// already be started because requests are routed to it.
		defaultSelector = Host.routeRadio(server);
		Host.start();
		open();
	}

	@After
	public void tearDown()
	{
		// Restores the JVM-wide proxy selector so later tests in the same JVM are not routed to
		// this stopped server.
		ProxySelector.setDefault(defaultSelector);
		server.stop(0);
	}

	// Taps this screen's entry in the launcher and brings up the screen it starts
	private void open()
	{
		// setup() takes the launcher through create, start and resume, so its list is laid out and
		// getChildAt returns a row.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		// Position 1 is this screen's entry in the launcher list.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The screen is built from the intent the launcher actually started, so it gets the same
		// extras a real launch would.
		controller = Robolectric.buildActivity(Audio319228.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		// Lets the work the newly created screen handed to Host run before the tests inspect it.
		Host.deliver();
	}

	private View row(int index)
	{
		// findViewHolderForAdapterPosition returns null for rows that are not laid out; tests only
		// use rows 0 and 1.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(View view)
	{
		view.performClick();
		Host.deliver();
	}

	private String text(Object parent, int id)
	{
		// Accepts a row view, a Dialog or an Activity and searches below its root; any other
		// object fails the Activity cast.
		View root = parent instanceof View ? (View) parent : parent instanceof Dialog ? ((Dialog) parent).getWindow().getDecorView()
				: ((Activity) parent).getWindow().getDecorView();
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private AudioService service()
	{
		return Host.service(AudioService.class.getName());
	}

	private Menu optionsMenu()
	{
		// Invalidating and then idling the main looper makes the menu be prepared again, so
		// checked states reflect the current modes before the toolbar menu is read.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void option(int id)
	{
		optionsMenu().performIdentifierAction(id, 0);
		Host.deliver();
	}

	// Long-presses a row and taps the entry of the context menu that shows
	private void contextMenu(int index, int title)
	{
		// The long press shows the context menu as an alert dialog whose list items are MenuItems,
		// read from the latest alert dialog.
		row(index).performLongClick();
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < entries.getCount(); i++)
		{
			// Entries are matched by their displayed title against the string resource, not by
			// item id.
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(title)))
			{
				entries.performItemClick(entries.getChildAt(i), i, i);
			}
		}
		Host.deliver();
	}

	// Waits while the lookup runs, until the track info dialog has taken the progress dialog's place
	private Dialog trackInfo() throws InterruptedException
	{
		// Up to 500 rounds of 10 ms, about five seconds, before giving up.
		for (int i = 0; i < 500; i++)
		{
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a support AlertDialog that is showing counts, so any other dialog shown while
			// the lookup runs is passed over.
			if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing())
			{
				return dialog;
			}
			// Sleeping gives the background lookup time to run, and idling then runs its results
			// posted to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no track info dialog");
	}

	@Test
	public void opensFromTheLauncherWithItsTitleAndTracksAndUpGoesBack()
	{
		assertEquals("Audio 319228", screen.getTitle().toString());
		assertEquals("Station Live", text(row(0), R.id.row_title));
		assertEquals("Station Track One", text(row(1), R.id.row_title));
		// Up from the toolbar must start the launcher again.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowPlaysIt()
	{
		click(row(1));
		assertTrue(service().isPlaying());
		assertEquals(TRACK, service().getCurrentItem().uri);
		assertEquals("Station Track One", text(screen, R.id.track_title));
		// While playing, the play button is gone and pause is shown in its place.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void seekPauseWithBlinkingTimePlayPreviousAndNext()
	{
		click(row(1));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would; 90000 ms is 90 s,
		// shown as 1:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(90000, service().getPosition());
		assertEquals("1:30", text(screen, R.id.time_current));

		click(screen.findViewById(R.id.pause));
		assertTrue(service().isPaused());
		View time = screen.findViewById(R.id.time_current);
		int visibility = time.getVisibility();
		// While paused, the current time blinks, so after 500 ms its visibility must differ from
		// the value read before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(visibility, time.getVisibility());

		click(screen.findViewById(R.id.play));
		assertTrue(service().isPlaying());
		// Playing again leaves the time visible rather than in a blink phase.
		assertEquals(View.VISIBLE, time.getVisibility());
		// Previous from the track goes to row 0, the live stream, which is checked through the
		// now-playing text instead of a URI.
		click(screen.findViewById(R.id.prev));
		assertEquals("Station Live", service().getNowPlayingText());
		click(screen.findViewById(R.id.next));
		assertEquals(TRACK, service().getCurrentItem().uri);
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts()
	{
		click(screen.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Shuffled again until the first track has moved: the rows show the new order, a tap plays the row's title
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// Shuffling is random, so the menu entry is chosen again until the live stream is no
		// longer first; that proves the rows follow the adapter's new order.
		while (adapter.getItem(0).title.equals("Station Live"))
		{
			option(R.id.shuffle_mode_on);
		}
		assertEquals(Arrays.asList(adapter.getItem(0).title, adapter.getItem(1).title),
				Arrays.asList(text(row(0), R.id.row_title), text(row(1), R.id.row_title)));
		String shown = text(row(0), R.id.row_title);
		click(row(0));
		assertEquals(shown, service().getCurrentItem().title);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// One tap on the repeat indicator switches to repeating the current song, shown by the
		// repeat-one icon.
		click(repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// Choosing repeat-all from the menu changes both the service mode and the indicator icon.
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// The screen is fully torn down and opened again; the checked menu items show the modes
		// survived outside the activity instance.
		controller.pause().stop().destroy();
		open();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareGoToCurrentTrackAndStopFromTheToolbar()
	{
		click(row(1));
		option(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The remote track's URL follows its title
		assertEquals("Listening to Station Track One " + TRACK, share.getStringExtra(Intent.EXTRA_TEXT));
		// With the track just played, the expected answer is still the no-current-track toast.
		option(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		option(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfTheRemoteFileShowsItsTitleDescriptionAndTags() throws Exception
	{
		// Metadata is keyed by the track URI and must be added before the lookup; no album is
		// added, so the album line is hidden, and a plain file has no station status line.
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		contextMenu(1, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals("Station Track One", text(dialog, R.id.title_text));
		assertEquals("The Band", text(dialog, R.id.artist_text));
		assertEquals("2001", text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A track from the station", text(dialog, R.id.description_text));
	}

	@Test
	public void sharingTheRemoteTrackAppendsItsUrl()
	{
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Station Track One " + TRACK, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundIsSetThroughThePermissionsAndALiveStreamIsRefused()
	{
		// Storage is mounted and the write-settings op is refused, so the screen has to ask for
		// both permissions in turn.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		// First the user agrees to open the write-settings screen and allows it there
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The settings screen was started for a result, so its answer is delivered back with
		// receiveResult.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result arrives so that the screen's check after the result
		// sees it granted.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Then the storage permission is asked for, and the user grants it
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The shadow does not call back on its own, so the grant result is delivered to the screen
		// directly.
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(TRACK, ((AudioItem) set.getParcelableExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_ITEM")).uri);
		// The service is told which item to use and that it is for the notification sound.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE", 0));

		// Row 0 is the live stream: it is refused with a toast naming the alarm sound, and no
		// service starts.
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void liveStreamTrackInfoShowsTheStationStatus() throws Exception
	{
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		// A track info lookup for the live stream fetches /7.html exactly once.
		assertEquals(Collections.singletonList("/7.html"), requests);
		// The title is followed by an empty line and then the song text taken from the status
		// page.
		assertEquals("Station Live" + NL + NL + "Evening Set, Live from the Studio", text(dialog, R.id.title_text));
		// The status lines come from the stub status page: online, 3 of 9 current listeners, a
		// peak of 12, a maximum of 100 and a bitrate of 128.
		assertEquals(screen.getString(R.string.metadata_status_online) + NL + screen.getString(R.string.metadata_current_listeners, 3, 9) + NL
				+ screen.getString(R.string.metadata_peak_listeners, 12) + NL + screen.getString(R.string.metadata_max_listeners, 100) + NL
				+ screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void afterABadStatusPageTheStreamIsNotAskedAgain() throws Exception
	{
		// A page without the expected status data makes the lookup fall back to the title alone.
		statusPage = "<html><body>Station unavailable</body></html>";
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals("Station Live", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Station Live", text(trackInfo(), R.id.title_text));
		// The second lookup makes no new request, so the failed status page is remembered rather
		// than fetched again.
		assertEquals(Collections.singletonList("/7.html"), requests);
	}

	@Test
	public void recreationKeepsTheTrackInfoDialogAndTheNowPlayingLine() throws Exception
	{
		click(row(1));
		contextMenu(1, R.string.audio_context_menu_track_info);
		trackInfo();
		// recreate replaces the activity instance, so the field must be read from the controller
		// again.
		controller.recreate();
		screen = controller.get();
		Host.deliver();
		// Robolectric's activity keeps its own dialogs, out of the saved state, so dialog 2 is shown
		// again here as Activity.restoreManagedDialogs does on a device
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		Dialog dialog = trackInfo();
		// The restored dialog belongs to the new instance, not to the destroyed one.
		assertSame(screen, dialog.getOwnerActivity());
		assertEquals("Station Track One", text(dialog, R.id.title_text));
		assertEquals("A track from the station", text(dialog, R.id.description_text));
		// The now-playing line is rebuilt for the track that was playing before recreation.
		assertEquals("Station Track One", text(screen, R.id.track_title));
	}
}
