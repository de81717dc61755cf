/*
 * Tests screen Audio319241, whose single entry is a remote .m3u list that expands into two tracks
 * and is saved to a file. The local server counts list fetches in listRequests and answers every
 * request with a 404 while broken is set. Unlike the screen tests that open in setup, each test
 * calls open and close itself, so restarts and a stale saved list can be checked. settle runs
 * Host.deliver, then 100 ms of the main looper, then Host.deliver again, so both the services'
 * work and the callbacks it posts finish before assertions.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of screen Audio319241, opened from the launcher as the user does. Its one track is the
 * remote list http://localhost:8319/station.m3u; a proxy selector sends that port to a local
 * server on an ephemeral port that serves stubs/radio (404 while broken is set).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319241Test
{
	/**
	 * URI of the first track of the expanded list.
	 */
	private static final String TRACK1 = "http://localhost:8319/track1.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ProxySelector defaultSelector;
	/**
	 * Incremented on the server's threads and read by tests, hence atomic.
	 */
	private final AtomicInteger listRequests = new AtomicInteger();
	/**
	 * Read by the handler on the server's threads, hence volatile.
	 */
	private volatile boolean broken;
	private ActivityController<Audio319241> controller;
	private Audio319241 screen;

	@Before
	public void startRadio() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File("stubs/radio" + exchange.getRequestURI().getPath());
			// Only .m3u fetches are counted, and they are counted even while broken turns them
			// into 404s.
			if (file.getName().endsWith(".m3u"))
			{
				listRequests.incrementAndGet();
			}
			// A missing file or broken gives an empty body and so a 404 with no body.
			byte[] body = file.isFile() && !broken ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			// Closing the body stream also finishes the exchange.
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		defaultSelector = Host.routeRadio(server);
		Host.start();
	}

	@After
	public void stopRadio()
	{
		// Puts back the JVM-wide proxy selector so later tests are not routed to this stopped
		// server.
		ProxySelector.setDefault(defaultSelector);
		server.stop(0);
	}

	/** The user taps the screen's title in the launcher; Android starts it and its services. */
	private Audio319241 open()
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		// Position 2 is this screen's entry in the launcher list.
		list.performItemClick(list.getChildAt(2), 2, 2);
		controller = Robolectric.buildActivity(Audio319241.class, shadowOf(launcher).getNextStartedActivity()).setup();
		// Settling before reading lets the list expansion and the services finish first.
		settle();
		return screen = controller.get();
	}

	private void close()
	{
		controller.pause().stop().destroy();
		settle();
	}

	/** Runs the started services and the main looper until the screen is idle. */
	private void settle()
	{
		Host.deliver();
		// Runs messages due within 100 ms; the second deliver handles work those messages started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Host.deliver();
	}

	private AudioService service()
	{
		return Host.service(AudioService.class.getName());
	}

	private List<String> rows()
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		java.util.ArrayList<String> titles = new java.util.ArrayList<String>();
		// Reads only attached child views, so the result is in layout order and lists just the
		// rows on screen.
		for (int i = 0; i < recycler.getChildCount(); i++)
		{
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private View view(int id)
	{
		return screen.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id)
	{
		view(id).performClick();
		settle();
	}

	private MenuItem option(int id)
	{
		// Looks the item up without performing it, so tests can check its action view while a
		// refresh runs.
		return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
	}

	private void choose(int id)
	{
		((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		settle();
	}

	/** Long-presses row position and picks the context menu entry with the given title. */
	private void contextMenu(int position, int title)
	{
		// The menu is built directly from the row and handed to onContextItemSelected, as the
		// framework does after a long press, without showing a dialog.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
			{
				screen.onContextItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails loudly when no entry has that title, instead of silently doing nothing.
		throw new AssertionError("no entry " + screen.getString(title));
	}

	/** Waits for a track info task running on AsyncTask's threads. */
	private Dialog awaitDialog() throws InterruptedException
	{
		// Up to 200 rounds of 20 ms, about four seconds; on timeout the latest dialog is still
		// returned, so the caller's assertions fail.
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void opensFromTheLauncherExpandingTheRemoteListAndSavingItThenUpReturns()
	{
		open();
		assertEquals(screen.getString(R.string.Audio319241_activity_title), screen.getTitle().toString());
		assertEquals(java.util.Arrays.asList("Station Track One", "Station Track Two"), rows());
		// Opening fetched the list once and saved the expanded result to the file.
		assertEquals(1, listRequests.get());
		assertTrue(app.getFileStreamPath("Audio319241_playlist.json").isFile());

		// A RoboMenuItem with the home id stands in for the Up button; the screen starts the
		// launcher and finishes itself.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aSecondOpenWithinADayLoadsTheSavedListAndAnOlderOneExpandsAgain()
	{
		open();
		close();
		open();
		assertEquals(java.util.Arrays.asList("Station Track One", "Station Track Two"), rows());
		// The second open within a day reuses the saved file, so the fetch count stays at 1.
		assertEquals(1, listRequests.get());
		close();

		// Dating the file back 2 × 86400000 ms, which is 48 hours, makes it old enough that the
		// next open fetches again, raising the count to 2.
		app.getFileStreamPath("Audio319241_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		open();
		assertEquals(2, listRequests.get());
		assertEquals(2, rows().size());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerAndAFailureKeepsTheList()
	{
		open();
		// The refresh item has no action view when idle; it gets one, the spinner, while expanding
		// and loses it once settled.
		assertNull(option(R.id.refresh).getActionView());
		((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(option(R.id.refresh).getActionView());
		settle();
		assertNull(option(R.id.refresh).getActionView());
		assertEquals(2, listRequests.get());

		// With broken set the fetch gets a 404: the status preference records the error and the
		// rows already shown are kept.
		broken = true;
		((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(option(R.id.refresh).getActionView());
		settle();
		assertEquals("ERROR_EXPANDING", app.getSharedPreferences("com.cyvinia.nissasabyan.Audio319241.PlaylistManager", 0).getString("STATUS", null));
		assertNull(option(R.id.refresh).getActionView());
		assertEquals(java.util.Arrays.asList("Station Track One", "Station Track Two"), rows());
	}

	@Test
	public void tappingARowPlaysIt()
	{
		open();
		((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		settle();
		assertTrue(service().isPlaying());
		assertEquals("http://localhost:8319/track2.wav", service().getCurrentItem().uri);
		assertTrue(text(R.id.track_title).contains("Station Track Two"));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void playPauseBlinksPreviousNextAndTheSeekBarSeeks()
	{
		open();
		// Play with no row chosen starts the first track.
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(TRACK1, service().getCurrentItem().uri);

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		int before = view(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While paused the time blinks, so its visibility must change within 500 ms.
		assertFalse(before == view(R.id.time_current).getVisibility());

		click(R.id.next);
		assertEquals("http://localhost:8319/track2.wav", service().getCurrentItem().uri);
		click(R.id.prev);
		assertEquals(TRACK1, service().getCurrentItem().uri);

		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// The label updates as soon as the listener runs; the service position is checked after
		// idling and with >= since playback may have moved on.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		assertEquals("1:00", text(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service().getPosition() >= 60000);
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossRestarts()
	{
		open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Shuffled again until the first track has moved: the rows show the new order, a tap plays the row's title
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
		// Shuffling is random, so it is chosen again until the first track has moved.
		while (adapter.getItem(0).title.equals("Station Track One"))
		{
			choose(R.id.shuffle_mode_on);
		}
		assertEquals(java.util.Arrays.asList(adapter.getItem(0).title, adapter.getItem(1).title), rows());
		String shown = rows().get(0);
		((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		settle();
		assertEquals(shown, service().getCurrentItem().title);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		choose(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// Turning shuffle off and on again leaves it on, which must be kept across the restart.
		choose(R.id.shuffle_mode_off);
		choose(R.id.shuffle_mode_on);
		close();

		open();
		Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
		// Calls onPrepareOptionsMenu directly so the checked states are set from the saved modes
		// before they are read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
	}

	@Test
	public void stopShareAndGoToCurrentTrackFromTheOptions()
	{
		open();
		click(R.id.play);
		choose(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text starts with the listening_to prefix formatted with an empty title and ends with
		// a space and the track URI.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "")));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + TRACK1));

		choose(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

		choose(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuShowsTrackInfoSurvivingRotationAndSharesTheTrack() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitDialog();
		assertEquals("Station Track One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Station", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("The station's tracks", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

		// recreate replaces the activity; the field is read again after settling.
		controller.recreate();
		settle();
		screen = controller.get();
		// Robolectric's activity shadow keeps shown dialogs out of the saved state, so dialog 2 is
		// shown again here as Activity.restoreManagedDialogs does on a device.
		assertTrue(screen.showingTrackInfo);
		// Dialog 2 is shown again by hand, as on a device; showingTrackInfo is what tells the new
		// instance to restore it.
		screen.showDialog(2);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Station Track One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Station", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(java.util.Arrays.asList("Station Track One", "Station Track Two"), rows());
		dialog.dismiss();

		contextMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Station Track Two http://localhost:8319/track2.wav",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsSoundGoesThroughBothPermissionsToSetRingtoneService()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		contextMenu(1, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings screen is opened for this app's own package.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// No service starts until the storage permission is granted too.
		assertNull(shadowOf(app).peekNextStartedService());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code and permissions are taken from the recorded request, so the result
		// matches whatever the screen asked with.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSetRingtone("http://localhost:8319/track2.wav", RingtoneManager.TYPE_RINGTONE);

		// Both granted: the next sound is set at once.
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertSetRingtone(TRACK1, RingtoneManager.TYPE_ALARM);
	}

	/**
	 * Takes the next started service intent and checks it targets SetRingtoneService with the
	 * given item URI and type; the default of -1 makes a missing type extra fail.
	 */
	private void assertSetRingtone(String uri, int type)
	{
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(uri, ((AudioItem) set.getParcelableExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(type, set.getIntExtra("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE", -1));
	}
}
