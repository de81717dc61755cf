/*
 * Drives each screen's playlist manager through its intents and checks three results: the
 * broadcasts it sends, the STATUS it leaves in shared preferences and the playlist it holds. Each
 * test builds a fresh manager by reflection and calls its onHandleIntent directly on the test
 * thread, or on a worker thread when a cancel must arrive mid-expand. It then drains the recorded
 * broadcasts with broadcasts(). The current playlist is reached through static methods, so a
 * playlist set before EXPAND or SAVE and read after any handle is the same across manager
 * instances. A local HTTP server serves the stub files EXPAND fetches, and is started before and
 * stopped after each test.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The four jobs of each playlist manager, through the intents its screen sends. The arrays name
 * http://localhost:8319/; a proxy selector sends those requests to a local server on an ephemeral
 * port that serves stubs/radio.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of every extra key the managers read and write; a suffix such as FILENAME or STATUS
	 * completes it.
	 */
	private static final String EXTRA = "com.cyvinia.nissasabyan.PlaylistManager.extra.";

	/**
	 * Each row becomes one run of every test, with the screen name shown in that run's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {{"Audio319208"}, {"Audio319228"}, {"Audio319241"}});
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ProxySelector defaultSelector;
	/**
	 * Set by the cancel test and read on the server's thread, hence volatile; while null the
	 * server answers at once, otherwise it waits up to 10 seconds for the latch.
	 */
	private volatile CountDownLatch hold;
	/**
	 * Opened by the first request the server receives, so the cancel test knows the expand has
	 * reached the network before it sends CANCEL.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);

	public PlaylistManagerTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.countDown();
			try
			{
				// A timeout or an interrupt just lets the answer go out, so the handler cannot
				// hang a test.
				if (hold != null) hold.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			// The request path is resolved under stubs/radio in the working directory, e.g.
			// /track1.wav reads stubs/radio/track1.wav.
			File file = new File("stubs/radio" + exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// HttpServer takes -1 as "no body" and 0 as "chunked", so an empty body, whether for a
			// missing file (404) or an empty one (200), is sent with -1.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		// The selector returned here is put back in stopServer.
		defaultSelector = Host.routeRadio(server);
	}

	@After
	public void stopServer()
	{
		// ProxySelector's default is JVM-wide, so it is restored before the next test runs; the
		// server then stops without waiting.
		ProxySelector.setDefault(defaultSelector);
		server.stop(0);
	}

	private IntentService manager() throws Exception
	{
		// The screen name picks the manager class, e.g. Audio319208 gives
		// Audio319208_PlaylistManager; create() runs its onCreate.
		Class<? extends IntentService> c = Class.forName("com.cyvinia.nissasabyan." + screen + "_PlaylistManager").asSubclass(IntentService.class);
		return Robolectric.buildIntentService(c).create().get();
	}

	private void setCurrentPlaylist(Playlist p) throws Exception
	{
		// Invoked with no receiver, so setCurrentPlaylist is static and the playlist it sets is
		// seen by every manager instance of that screen.
		Class.forName("com.cyvinia.nissasabyan." + screen + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, p);
	}

	private Playlist currentPlaylist() throws Exception
	{
		return (Playlist) Class.forName("com.cyvinia.nissasabyan." + screen + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private String filename()
	{
		return screen + "_playlist.json";
	}

	private Intent intent(String action)
	{
		// For Audio319208 and LOAD this is
		// com.cyvinia.nissasabyan.Audio319208.PlaylistManager.action.LOAD; the FILENAME extra
		// names the private file the manager loads or saves.
		Intent intent = new Intent("com.cyvinia.nissasabyan." + screen + ".PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename());
		return intent;
	}

	/** The screens' expandPlaylist: an empty seed playlist, then EXPAND of Audio319241's arrays. */
	private Intent expandIntent() throws Exception
	{
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		// The id is asserted after expanding, so EXPAND keeps the seed's id, e.g.
		// Audio319208/playlist.
		seed.id = screen + "/playlist";
		seed.source = Playlist.PlaylistSource.AUTOMATIC;
		setCurrentPlaylist(seed.build());
		Intent intent = intent("EXPAND");
		// The Audio319241 arrays are the expandable ones, as PlaylistTest shows, so every screen's
		// manager is given them.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio319241_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio319241_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio319241_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio319241_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private void handle(IntentService service, Intent intent) throws Exception
	{
		// getDeclaredMethod finds only methods declared by the concrete class, so each manager
		// must declare onHandleIntent itself; the call runs on the caller's thread and returns
		// when handling ends.
		service.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
	}

	/** The broadcasts sent, as "ACTION" or "ACTION STATUS". */
	private List<String> broadcasts()
	{
		// Idling the main looper lets posted broadcasts be recorded before they are read.
		shadowOf(app.getMainLooper()).idle();
		java.util.ArrayList<String> list = new java.util.ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
		{
			// Only the last dot-separated part of the action is kept, e.g. an ERROR action with
			// STATUS ERROR_EXPANDING becomes "ERROR ERROR_EXPANDING".
			String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
			list.add(i.hasExtra(EXTRA + "STATUS") ? action + " " + i.getStringExtra(EXTRA + "STATUS") : action);
		}
		// Clearing makes each call return only what was sent since the previous call.
		shadowOf(app).clearBroadcastIntents();
		return list;
	}

	private String status()
	{
		// Mode 0 is MODE_PRIVATE; null means no STATUS was ever written for this screen.
		return app.getSharedPreferences("com.cyvinia.nissasabyan." + screen + ".PlaylistManager", 0).getString("STATUS", null);
	}

	@Test
	public void expandFetchesTheM3uAndSavesTheResult() throws Exception
	{
		handle(manager(), expandIntent());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals("SAVED", status());
		Playlist p = currentPlaylist();
		assertEquals(screen + "/playlist", p.id);
		assertEquals(2, p.size());
		assertEquals("http://localhost:8319/track1.wav", p.getUri(0));
		assertEquals("Station Track Two", p.getItem(1).title);
		assertTrue(p.getItem(1).isCacheable());
		assertTrue(app.getFileStreamPath(filename()).isFile());

		// With no context left the server answers 404 to every path, so the second expand fails
		// and nothing is saved.
		server.removeContext("/");
		handle(manager(), expandIntent());
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
	}

	@Test
	public void loadGivesAFreshFileBackAndRefusesStaleAndMissingOnes() throws Exception
	{
		Playlist saved = new Playlist.PlaylistBuilder("id", "Title").addTracks(new String[] {"a.wav", "http://h/b.wav"},
			new String[] {"A", "B"}, new String[] {"dA", "dB"}, new String[] {"asset", "remote"}).build();
		saved.setCurrentIndex(1);
		saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		new Playlist.PlaylistStore(saved).write(app, filename());

		// 86400000 ms is one day; the same intent is reused for all three loads.
		Intent load = intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		handle(manager(), load);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
		Playlist p = currentPlaylist();
		assertTrue(p.equalsPlaylist(saved));
		assertEquals("dB", p.getItem(1).description);
		assertEquals(TrackType.ASSET, p.getItem(0).type);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);

		// Two days old is past the one-day limit, so the file exists but is refused as STALE.
		app.getFileStreamPath(filename()).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		handle(manager(), load);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());

		app.deleteFile(filename());
		handle(manager(), load);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithNone() throws Exception
	{
		Playlist p = new Playlist.PlaylistBuilder("id", "Title").addTracks(new String[] {"a.wav"}, null, null, null).build();
		setCurrentPlaylist(p);
		handle(manager(), intent("SAVE"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.open(app, filename());
		assertTrue(store.read(app).equalsPlaylist(p));

		// With no current playlist, SAVE reports ERROR_SAVING instead of writing.
		setCurrentPlaylist(null);
		handle(manager(), intent("SAVE"));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts());
	}

	@Test
	public void cancelWhileExpandingEndsCancelled() throws Exception
	{
		final IntentService service = manager();
		final Intent expand = expandIntent();
		// Makes the server hold its answer, keeping the expand inside onHandleIntent on the worker
		// thread.
		hold = new CountDownLatch(1);
		Thread worker = new Thread(() -> {
			try
			{
				handle(service, expand);
			}
			catch (Exception e)
			{
				// An exception here only ends the worker thread; the test notices it through the
				// assertions that follow.
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// Once the server has the request, the manager has recorded EXPANDING and is waiting for
		// the answer.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		assertEquals("EXPANDING", status());
		// CANCEL arrives through onStartCommand on the test thread while onHandleIntent is still
		// blocked on the worker thread.
		service.onStartCommand(new Intent("com.cyvinia.nissasabyan." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
		// Releases the held answer so the expand resumes and must see the cancel.
		hold.countDown();
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
		// The empty seed playlist stays current, so there is no current item.
		assertNull(currentPlaylist().getCurrentItem());

		// a cancel that comes before the expand is handled ends it cancelled too, with one error
		IntentService cancelledFirst = manager();
		// hold is already released and requested already open, so this expand is not held by the
		// server.
		cancelledFirst.onStartCommand(new Intent("com.cyvinia.nissasabyan." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
		handle(cancelledFirst, expandIntent());
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals("CANCELLED_EXPANDING", status());
	}
}
