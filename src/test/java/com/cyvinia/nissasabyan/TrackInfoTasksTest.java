/*
 * Runs the background tasks that fetch track information and checks what their callbacks receive
 * on the main thread. StreamInfoTask reads a stream's status page from a local HTTP server. It
 * hands streamCallback a StreamMetadata, or a status code followed by the empty metadata.
 * AssetMetadataTask and SourceMetadataTask read tags through Robolectric's MediaMetadataRetriever
 * shadow and hand tagCallback a TrackInfo, or null. Both callbacks append to one results list in
 * delivery order, and await() pumps the main looper until a task finishes.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	private HttpServer server;
	/**
	 * The server fields are volatile because tests set them on their own thread while the server
	 * answers on another; userAgent is written by the server.
	 */
	private volatile int status = HttpURLConnection.HTTP_OK;
	private volatile String page;
	private volatile String userAgent;
	private final CountDownLatch release = new CountDownLatch(1);
	private volatile boolean hold;
	/**
	 * Shared by both callbacks and by every task in a test, in delivery order, until a test clears
	 * it.
	 */
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /7.html is the only path served, yet streamUrl points at /;stream.mp3 and the page still
		// arrives, so StreamInfoTask fetches /7.html from the stream's host.
		server.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			try
			{
				// When hold is set, the answer waits up to 10 seconds for release; an interrupt
				// just lets it go out.
				if (hold) release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private String streamUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private final StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback()
	{
		public void onMetadata(StreamMetadata metadata)
		{
			// Callbacks must run on the main looper, which await pumps.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			results.add(metadata);
		}

		public void onStatus(String url, int code)
		{
			results.add(url + " " + code);
		}
	};

	private final MetadataCallback tagCallback = new MetadataCallback()
	{
		public void onTrackInfo(TrackInfo trackInfo)
		{
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			results.add(trackInfo);
		}
	};

	private void await(AsyncTask<?, ?, ?> task) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about 10 seconds; each round idles the main looper so the
		// task's results reach the callbacks.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	private List<Object> stream(String url) throws InterruptedException
	{
		StreamInfoTask task = new StreamInfoTask(streamCallback);
		task.execute(url);
		await(task);
		// The returned list is the shared results, not a copy.
		return results;
	}

	@Test
	public void statusPageIsParsedIntoStreamMetadata() throws Exception
	{
		// The body holds six numbers, then the song title, which keeps its own commas: here 12
		// current listeners, status 1, peak 40, max 100, unique 9 and bitrate 128.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, live, 2024</body></html>";
		List<Object> r = stream(streamUrl());
		assertEquals(1, r.size());
		StreamMetadata m = (StreamMetadata) r.get(0);
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.streamStatus);
		assertEquals(40, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Artist - Song, live, 2024", m.getSongTitle());
		// The request identifies itself with a browser-style User-Agent.
		assertTrue(userAgent.startsWith("Mozilla/"));
	}

	@Test
	public void noStatusGivesEmptyAndACode() throws Exception
	{
		page = "<html><body>Not a status</body></html>";
		String url = streamUrl();
		// A page without the numbers gives status -1, then the shared empty metadata instance.
		assertEquals(url + " -1", stream(url).get(0));
		assertSame(StreamMetadata.empty(), results.get(1));

		results.clear();
		page = "12,1,40,100,9,128,Song";
		status = HttpURLConnection.HTTP_NOT_FOUND;
		// A 404 gives -3 even though the body is a valid status line.
		assertEquals(url + " -3", stream(url).get(0));
		assertSame(StreamMetadata.empty(), results.get(1));

		results.clear();
		// Binding and closing a socket leaves a port nothing listens on, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		closed.close();
		String[] s = ((String) stream(unreachable).get(0)).split(" ");
		assertEquals(unreachable, s[0]);
		int code = Integer.parseInt(s[1]);
		// A failed connection gives a negative code different from the other two.
		assertTrue(code < 0 && code != -1 && code != -3);
		assertSame(StreamMetadata.empty(), results.get(1));
	}

	@Test
	public void tagsOfAnAssetAndAUrlComeBackAsTrackInfo() throws Exception
	{
		File file = File.createTempFile("track", ".mp3");
		OutputStream out = new FileOutputStream(file);
		out.write(new byte[64]);
		out.close();
		AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The metadata is registered under the same descriptor, offset and length the task's
		// retriever is given.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		// URL sources are keyed by the URL string.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");

		AssetMetadataTask assetTask = new AssetMetadataTask(tagCallback);
		assetTask.execute(afd);
		await(assetTask);
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
		// The task closes the asset's descriptor when done.
		assertTrue(!afd.getParcelFileDescriptor().getFileDescriptor().valid());

		SourceMetadataTask urlTask = new SourceMetadataTask(tagCallback);
		urlTask.execute(url);
		await(urlTask);
		assertEquals("Remote", ((TrackInfo) results.get(1)).artist);

		String broken = file.getPath();
		// The shadow throws for this path, and the task turns the failure into a null delivery.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		SourceMetadataTask brokenTask = new SourceMetadataTask(tagCallback);
		brokenTask.execute(broken);
		await(brokenTask);
		assertEquals(3, results.size());
		assertNull(results.get(2));
		file.delete();
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception
	{
		page = "1,1,1,1,1,128,Song";
		hold = true;
		StreamInfoTask task = new StreamInfoTask(streamCallback);
		task.execute(streamUrl());
		// Cancelling while the server holds the answer means the task never delivers, even after
		// release lets the response through.
		task.cancel(true);
		release.countDown();
		await(task);
		assertTrue(results.isEmpty());
	}
}
