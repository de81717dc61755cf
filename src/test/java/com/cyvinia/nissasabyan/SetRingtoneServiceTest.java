/*
 * Runs SetRingtoneService the way the screens start it and checks three things: the last broadcast
 * it sends, the media-store row behind the system default sound of the chosen type, and that row's
 * bytes. One test copies an asset to all three sound types. One downloads a track from a local
 * HTTP server. One shows a missing asset leaving the existing default as it was.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as the screens do and returns the action it broadcast. */
	private String set(AudioItem item, String folder, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE", type);
		// The intent goes both to the builder and to onHandleIntent, so the work runs on the test
		// thread before the broadcasts are read.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts accumulate across calls within a test, so the last one answers this call.
		Intent last = sent.get(sent.size() - 1);
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last.getAction();
	}

	/** The system default of that type: its media-store row is titled and flagged, and its content is the track. */
	private void assertDefault(int type, String title, String flag, String folder, byte[] track) throws Exception
	{
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE, flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(title, c.getString(0));
		// The type's flag column, e.g. IS_RINGTONE, must be 1 on that row.
		assertEquals(1, c.getInt(1));
		assertTrue(c.getString(2).startsWith(folder));
		c.close();
		InputStream in = app.getContentResolver().openInputStream(uri);
		// One spare byte shows content longer than the track: with a 10-byte track, 11 bytes read
		// make the copy 11 long and the comparison fail.
		byte[] copy = new byte[track.length + 1];
		int n = 0;
		// The loop stops at end of stream (-1) or when the buffer is full, where a read of length
		// 0 returns 0.
		for (int r; (r = in.read(copy, n, copy.length - n)) > 0; ) n += r;
		in.close();
		assertArrayEquals(track, java.util.Arrays.copyOf(copy, n));
	}

	@Test
	public void assetTrackBecomesTheRingtoneNotificationAndAlarmSound() throws Exception
	{
		InputStream in = app.getAssets().open("audio319208_1.wav");
		// available() is taken as the asset's size, and the single read must fill the whole array.
		byte[] track = new byte[in.available()];
		assertEquals(track.length, in.read(track));
		in.close();
		AudioItem item = new AudioItem("audio319208_1.wav", "Tone", "", TrackType.ASSET);
		String[][] types = {{"Ringtones", MediaStore.Audio.AudioColumns.IS_RINGTONE}, {"Notifications", MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, {"Alarms", MediaStore.Audio.AudioColumns.IS_ALARM}};
		int[] codes = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++)
		{
			// The folder is null for the ringtone and empty for the others; the row's path still
			// starts with the type's own directory, e.g. Alarms.
			assertEquals("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_SET", set(item, i == 0 ? null : "", codes[i]));
			assertDefault(codes[i], "Tone", types[i][1], types[i][0], track);
		}
	}

	@Test
	public void remoteTrackBecomesTheNotificationSound() throws Exception
	{
		final byte[] track = "ID3 remote track bytes".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/music/chime.mp3", exchange -> {
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/chime.mp3";
			// A null type with an http URL is fetched from the server, and the downloaded bytes
			// become the sound.
			AudioItem item = new AudioItem(url, "Chime", "", null);
			assertEquals("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_SET", set(item, "audio", RingtoneManager.TYPE_NOTIFICATION));
			// The "audio" folder given still leaves the row under Notifications.
			assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Chime", MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications", track);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void missingAssetIsAnErrorAndKeepsTheDefault()
	{
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		// A known default is set first so the test can see that the failed call leaves it
		// unchanged.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, before);
		AudioItem item = new AudioItem("missing.mp3", "Missing", "", TrackType.ASSET);
		assertEquals("com.cyvinia.nissasabyan.SetRingtoneService.ERROR", set(item, "audio", RingtoneManager.TYPE_RINGTONE));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
