/*
 * Tests AudioCacheService against a local HTTP server that serves an audio file, an HTML page and
 * an audio file that pauses halfway through. Each test starts commands the way a screen does,
 * through send(), and then runs the queued IntentService by hand with runNext(). It then checks
 * the results through the broadcasts in received, the files on disk and the service's own queries.
 * The service is reached through its binder. Background work is awaited by polling while the main
 * looper idles, because broadcasts arrive only when that looper runs.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String P = "com.cyvinia.nissasabyan.";
	private static final byte[] SONG = new byte[50000];

	/**
	 * Every broadcast that matches the filter in setUp is appended here, in order of delivery;
	 * this happens only when the main looper is idled.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Counts requests to all three handlers, not only the song, so a second fetch of any path
	 * shows up.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	/**
	 * Opened by the stalling handler once the first half of its body is flushed; the cancel test
	 * waits on it before cancelling.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);
	/**
	 * The stalling handler waits on this for up to 10 s before sending the rest, so the test
	 * decides when the transfer can finish.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Incremented for each started command, so every command gets a distinct id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception
	{
		// A counting pattern of 50000 bytes (it wraps every 256), so a truncated or misordered
		// copy fails assertArrayEquals.
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
		// Port 0 lets the system pick a free port; url() reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", reply("audio/mpeg", SONG, false));
		server.createContext("/page", reply("text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), false));
		server.createContext("/slow.mp3", reply("audio/mpeg", SONG, true));
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"ERROR", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "STATUS_CHANGE"})
			filter.addAction(P + "AudioCache.broadcast." + a);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		// The same controller instance is later used for startCommand and destroy, so commands and
		// teardown reach the service under test.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// as a screen gets it: through the binder
		service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).reference.get();
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Sends the full length in the headers but writes the body in two halves, 25000 and 25000
	 * bytes for SONG. When stall is set, it flushes the first half, opens halfSent and blocks on
	 * resume, so the client sees a transfer that is still open. If the handler is interrupted, it
	 * returns without writing the rest.
	 */
	private HttpHandler reply(final String type, final byte[] body, final boolean stall)
	{
		return new HttpHandler()
		{
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				songRequests.incrementAndGet();
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body, 0, body.length / 2);
				out.flush();
				if (stall)
				{
					halfSent.countDown();
					try
					{
						resume.await(10, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
				ex.close();
			}
		};
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String key, String value)
	{
		// Every command also carries AUTOPLAY set to true, which the download test expects to find
		// echoed in the DOWNLOADED broadcast.
		Intent i = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		i.putExtra(key, value);
		i.putExtra(P + "extra.AUTOPLAY", true);
		controller.withIntent(i).startCommand(0, ++startId);
		// Idling here delivers any broadcast the service posted while it handled the command.
		idle();
	}

	/** The system parcels a started service's intent, then runs the IntentService on it. */
	private IntentService runNext() throws Exception
	{
		// Writing the intent to a Parcel and reading it back serialises the extras as a real start
		// would, so extras that cannot survive a parcel fail here.
		Intent next = shadowOf(app).getNextStartedService();
		assertNotNull(next);
		Parcel p = Parcel.obtain();
		next.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Without the test's class loader, Parcelable extras of app classes could not be
		// unmarshalled from the copy.
		delivered.setExtrasClassLoader(getClass().getClassLoader());
		@SuppressWarnings("unchecked")
		Class<IntentService> type = (Class<IntentService>) Class.forName(next.getComponent().getClassName());
		IntentService s = Robolectric.buildIntentService(type, delivered).create().get();
		// onHandleIntent is protected, so it is called reflectively, and synchronously on the test
		// thread; the caller therefore sees its full effect when runNext returns.
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(s, delivered);
		idle();
		return s;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the condition first, then every 10 ms for up to 5000 ms, and idles the main looper
	 * each time so broadcasts from worker threads get delivered. The test fails with "timed out"
	 * once the deadline passes.
	 */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/**
	 * Scans from the newest entry, so an action broadcast several times gives its latest intent;
	 * it returns null if that action never arrived.
	 */
	private Intent last(String action)
	{
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) return received.get(i);
		return null;
	}

	private String download(String uri) throws Exception
	{
		send("DOWNLOAD", P + "extra.FROM_URI", uri);
		runNext();
		// The path is returned whether or not the download succeeded; the HTML test relies on this
		// to check that no file was left.
		return service.getFilePath(uri);
	}

	@Test
	public void downloadStoresFileInCacheFolderOnceOnly() throws Exception
	{
		String uri = url("/song.mp3");
		String path = download(uri);
		File file = new File(path);
		assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertFalse(new File(path + ".part").exists());
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(uri));
		Intent done = last("DOWNLOADED");
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));

		// The second request is answered from the cache: an ALREADY_IN_CACHE broadcast, no
		// downloader started, and still one request on the server.
		send("DOWNLOAD", P + "extra.FROM_URI", uri);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, songRequests.get());

		// asked to overwrite, it downloads again and tells the downloader so
		assertTrue(service.download(uri, true, false));
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(P + "extra.OVERWRITE", false));
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception
	{
		String uri = url("/page");
		String path = download(uri);
		// The ERROR broadcast names the rejected content type, and neither the final file nor the
		// .part file remains.
		assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
		assertFalse(service.isDownloaded(uri));
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception
	{
		final String uri = url("/slow.mp3");
		send("DOWNLOAD", P + "extra.FROM_URI", uri);
		final Intent next = shadowOf(app).getNextStartedService();
		// Built here rather than through runNext, because onHandleIntent blocks while the server
		// stalls and must run on its own thread.
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, next).create().get();
		Thread worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				downloader.onHandleIntent(next);
			}
		});
		worker.start();
		// The wait for DOWNLOADING makes sure the cancel reaches a transfer that is under way, not
		// one still queued.
		assertTrue(halfSent.await(5, TimeUnit.SECONDS));
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return service.getState(uri) == CacheItem.CacheState.DOWNLOADING;
			}
		});

		service.cancelDownload(uri);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		// The CANCEL intent is given to the same running downloader instance through
		// onStartCommand, while its worker thread is still stalled.
		downloader.onStartCommand(cancel, 0, 2);
		// The server is released only after the cancel was delivered; releasing it earlier could
		// let the download complete first.
		resume.countDown();
		worker.join(5000);
		idle();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getState(uri));
		assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
		String path = service.getFilePath(uri);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception
	{
		final String uri = url("/song.mp3");
		String path = download(uri);
		// The outcome of a delete is awaited by polling instead of being read straight after send.
		send("DELETE", P + "extra.FROM_URI", uri);
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return last("DELETED") != null;
			}
		});
		assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));

		// a path that cannot be deleted (a folder with a file in it) leaves the item downloaded
		download(uri);
		File file = new File(path);
		assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
		send("DELETE", P + "extra.FROM_URI", uri);
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return last("ERROR") != null;
			}
		});
		// A failed delete reports the path in its message and the uri in FILE.
		assertEquals("Unable to delete file " + path, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
		assertTrue(service.isDownloaded(uri));

		// a delete that ends after the service is destroyed still reports the file gone
		assertTrue(new File(file, "x").delete() && file.delete() && file.createNewFile());
		// Clearing the list ensures the DELETED found below belongs to this last delete and not to
		// the first one.
		received.clear();
		service.deleteCachedFile(uri);
		// The service is destroyed right after the delete is requested, before its result could be
		// delivered.
		controller.destroy();
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return last("DELETED") != null;
			}
		});
		assertFalse(file.exists());
	}

	@Test
	public void switchCacheSavesAndLoadsIndexFiles() throws Exception
	{
		String uri = url("/song.mp3");
		service.switchCache("one.dat");
		runNext(); // loader: no such file yet, so an empty map
		assertEquals("one.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		String path = download(uri);

		service.switchCache("two.dat");
		// On switching, the current index is saved first, then the new one is loaded, so the first
		// queued service must be the saver.
		assertTrue(runNext() instanceof AudioCacheSaver);
		runNext();
		assertEquals("two.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		// two.dat never held this uri, so the loaded map lacks it.
		assertFalse(service.contains(uri));

		service.switchCache("one.dat");
		// Switching back again runs a save of two.dat and then a load of one.dat, which restores
		// the downloaded item and its path.
		runNext();
		runNext();
		assertEquals("one.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isDownloaded(uri));
		assertEquals(path, service.getFilePath(uri));
		// the loaded map reports state changes again
		service.setState(uri, CacheItem.CacheState.PLAYING);
		idle();
		assertEquals("PLAYING", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

		// an unreadable index is an ERROR and keeps the map in use
		FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE);
		out.write(new byte[] {0, 0, 0, 5, 1});
		out.close();
		send("LOAD_CACHE", P + "extra.FILENAME", "bad.dat");
		runNext();
		// Loading bad.dat fails, and the failure is reported as an ERROR broadcast.
		assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE"));
		assertTrue(service.isDownloaded(uri));
	}
}
