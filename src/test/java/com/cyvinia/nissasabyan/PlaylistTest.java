/*
 * Checks Playlist and its builder on their own, with five tests. They cover shuffling, moving
 * through tracks under each repeat mode, comparing playlists, which resource arrays are
 * expandable, and expanding a PLS list fetched from a local HTTP server. Most tests build
 * playlists with playlist(), whose track files are t0.wav, t1.wav and so on.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

/** The Playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist playlist(String id, int size)
	{
		String[] files = new String[size];
		for (int i = 0; i < size; i++)
		{
			files[i] = "t" + i + ".wav";
		}
		// Null titles, descriptions and types are accepted by addTracks; the playlist's title is
		// null too.
		return new Playlist.PlaylistBuilder(id, null).addTracks(files, null, null, null).build();
	}

	@Test
	public void shuffleReordersAndKeepsTheCurrentItem()
	{
		// With 40 tracks an unchanged order after shuffling is practically impossible, so the
		// hasSameOrder check is stable.
		Playlist p = playlist("id", 40);
		p.setCurrentIndex(7);
		AudioItem current = p.getCurrentItem();
		p.shuffle();
		// The current item must be the same object after the shuffle, wherever it moved.
		assertSame(current, p.getCurrentItem());
		assertFalse(p.hasSameOrder(playlist("id", 40)));
		for (int i = 0; i < 40; i++)
		{
			// Every file is still present, so shuffling only reorders.
			assertNotEquals(-1, p.indexOfUri("t" + i + ".wav"));
		}
	}

	@Test
	public void advanceAndPreviousAtTheEndsFollowTheRepeatMode()
	{
		Playlist p = playlist("id", 3);
		assertEquals(0, p.getCurrentIndex());
		// With the default repeat mode, previous at index 0 and advance at the last index both
		// return false and leave the index.
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the current track when it ends, but a MANUAL advance still moves on,
		// here from 1 to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(1);
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: advance from 2 goes to 0 and previous from 0 goes back to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		Playlist empty = playlist("id", 0);
		// An empty playlist has index -1 and no current item.
		assertEquals(-1, empty.getCurrentIndex());
		assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
		assertNull(empty.getCurrentItem());
	}

	@Test
	public void matchesAcrossInstancesAndEqualsOnlyTheSameOrderAndIndex()
	{
		Playlist a = playlist("id", 3);
		Playlist b = playlist("id", 3);
		assertTrue(a.matches(b));
		assertTrue(a.equalsPlaylist(b));
		// matches goes by id alone, even against a one-track playlist, while equalsPlaylist needs
		// the same tracks, order and current index.
		assertTrue(a.matches(playlist("id", 1)));
		assertFalse(a.matches(playlist("other", 3)));
		assertFalse(a.matches(null));
		assertFalse(a.equalsPlaylist(null));
		b.setCurrentIndex(2);
		assertTrue(a.hasSameOrder(b));
		// Same order but a different current index is enough to break equalsPlaylist.
		assertFalse(a.equalsPlaylist(b));
		assertFalse(a.equalsPlaylist(playlist("id", 2)));
		// indexOf finds the equal item of another instance at the same position.
		assertEquals(1, b.indexOf(a.getItem(1)));
		assertEquals(2, b.indexOfUri("t2.wav"));
		assertEquals(-1, b.indexOfUri("none"));
		assertFalse(AudioItem.empty().isSameAs(a.getItem(0)));
	}

	@Test
	public void onlyTheArraysWithARemoteListAreExpandable()
	{
		assertFalse(Playlist.isExpandable(app, R.array.Audio319208_track_types, R.array.Audio319208_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio319228_track_types, R.array.Audio319228_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio319241_track_types, R.array.Audio319241_track_files));
		Playlist p = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio319228_track_files,
			R.array.Audio319228_track_titles, R.array.Audio319228_track_descriptions, R.array.Audio319228_track_types).build();
		assertTrue(p.getItem(0).type.isLive());
		assertFalse(p.getItem(0).isCacheable());
		assertTrue(p.getItem(1).isCacheable());
		// With an empty type string the type comes from the extension, whatever its case.
		assertEquals(TrackType.PLAYLIST, TrackType.parse("", "http://h/list.PLS"));
	}

	@Test
	public void expandsAPlsListAndGivesNullWhenItCannotBeFetched() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio.pls", exchange -> {
			// File1 is relative and File2 absolute; only entry 2 has a Title.
			byte[] body = "[playlist]\nNumberOfEntries=2\nFile1=a.mp3\nFile2=http://other/b.mp3\nTitle2=Bee\nVersion=2\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try
		{
			Playlist p = new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {base + "radio.pls"},
				new String[] {"Radio"}, new String[] {"d"}, new String[] {"playlist"}).build();
			assertEquals(2, p.size());
			// A relative entry is resolved against the list's URL, and an entry without a Title
			// takes the list track's title, Radio.
			assertEquals(base + "a.mp3", p.getUri(0));
			assertEquals("Radio", p.getItem(0).title);
			assertEquals("http://other/b.mp3", p.getUri(1));
			assertEquals("Bee", p.getItem(1).title);
			// missing.m3u has no context on the server, which answers 404, so build returns null.
			assertNull(new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {base + "missing.m3u"},
				null, null, null).build());
		}
		finally
		{
			server.stop(0);
		}
	}
}
