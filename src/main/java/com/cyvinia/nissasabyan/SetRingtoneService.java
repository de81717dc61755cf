package com.cyvinia.nissasabyan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store and makes it the default sound of that type. The extras AUDIO_ITEM,
 * AUDIO_FOLDER (the asset folder of the playlist, may be null or empty) and RINGTONE_TYPE (a
 * RingtoneManager type) say what to set; RINGTONE_SET or ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.cyvinia.nissasabyan.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = PREFIX + "ERROR";
		try
		{
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			Uri uri;
			// Opened first, so a missing track registers nothing.
			InputStream in = open(item, folder);
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// Scoped storage: the media store creates the file, and the copy is written through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					copy(in, getContentResolver().openOutputStream(uri));
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
			}
			finally
			{
				in.close();
			}
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = PREFIX + "RINGTONE_SET";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * An asset is read from the folder when one is given; any other item is downloaded from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}
}
