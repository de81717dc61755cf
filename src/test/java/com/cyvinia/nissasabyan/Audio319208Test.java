/*
 * Drives the Audio319208 screen end to end under Robolectric. Each test starts from the first row
 * of MainActivity's list and follows the intent that the row starts into the screen. It then acts
 * through row clicks, buttons, options and context menus, and checks both AudioService and the
 * views. Helpers follow each user action with Host.deliver or a main-looper idle before anything
 * is checked. After each test, DataSource.reset clears the tag data given to the retriever shadow.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The jobs of the Audio319208 screen, opened from the launcher as the user does. Host plays
 * Android's part: the media player, the services and the screen's bind.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319208Test
{
	private MainActivity launcher;
	/**
	 * The controller is kept so tests can drive the lifecycle: the restart test destroys the
	 * screen and the recreation test recreates it.
	 */
	private ActivityController<Audio319208> controller;
	private Audio319208 screen;

	@Before
	public void openFromLauncher()
	{
		// Host is started before any activity is built.
		Host.start();
		launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		// Clicking launcher row 0 is what starts the screen, and the screen is built from the
		// intent that click fired, not from a hand-made one.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio319208.class, intent).setup();
		screen = controller.get();
		// Delivered once after setup, so a test's first service() call comes after the host has
		// run its part.
		Host.deliver();
	}

	@After
	public void resetHost()
	{
		// Clears the static data-source state that giveTags sets, so tags and the descriptor
		// transform from one test do not reach the next.
		DataSource.reset();
	}

	private AudioService service()
	{
		// The service is looked up on every call, not cached, so after openFromLauncher runs again
		// the checks reach the service current at that time.
		return Host.service(AudioService.class.getName());
	}

	private View row(int position)
	{
		// findViewHolderForAdapterPosition gives null for a row that is not laid out; the tests
		// only use positions 0 to 2.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void tap(int id)
	{
		screen.findViewById(id).performClick();
		Host.deliver();
	}

	private void play(int position)
	{
		row(position).performClick();
		Host.deliver();
	}

	/** The item of the row's context menu with the given title, as a long press builds it. */
	private MenuItem contextItem(int position, int titleId)
	{
		// The menu is built as a long press would build it; tests pass the found item straight to
		// onContextItemSelected instead of opening a popup.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			// Items are matched by their title text, so a title change in resources changes which
			// item is found.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
			{
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no item " + screen.getString(titleId));
	}

	/** Lets the background lookups finish and the main thread run what they posted. */
	private Dialog awaitDialog(Class<?> type) throws InterruptedException
	{
		// Up to 200 rounds of 10 ms, about two seconds. Each round idles the main looper first, so
		// results that background lookups posted get run.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a showing dialog of the asked type counts, so an earlier, dismissed dialog is
			// passed over.
			if (type.isInstance(dialog) && dialog.isShowing())
			{
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void opensFromTheLauncherWithItsTitleAndTracksAndUpReturns()
	{
		assertEquals(screen.getString(R.string.Audio319208_activity_title), screen.getTitle().toString());
		String[] titles = screen.getResources().getStringArray(R.array.Audio319208_track_titles);
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(titles[2], ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

		// Home acts as Up and starts MainActivity.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowPlaysItAndPauseReplacesPlay()
	{
		play(1);
		// Row 1 holds the track titled Second Tone.
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals("Second Tone", service().getCurrentItem().title);
		assertEquals("Second Tone", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseBlinksPreviousNextAndSeekBarSeeks()
	{
		play(0);
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		Set<Integer> seen = new HashSet<Integer>();
		// Four half-second steps of the main looper; a blinking time view must be seen both
		// visible and invisible within them.
		for (int i = 0; i < 4; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		assertTrue("the paused time blinks", seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));

		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// From the first track, next, next, prev ends on index 1.
		tap(R.id.next);
		assertEquals("Second Tone", text(screen, R.id.track_title));
		tap(R.id.next);
		tap(R.id.prev);
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertEquals("Second Tone", text(screen, R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag to 60000 ms would. The
		// position is checked within 1000 ms, and 60000 ms is 60 s, shown as 1:00 in m:ss.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60000, service().getPosition(), 1000);
		assertEquals("1:00", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts()
	{
		play(0);
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		// Shuffled again until the first track has moved: the rows show the new order, a tap plays the row's title
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// Each menu shuffle reorders again, and the order is random, so this may take several
		// rounds.
		while (adapter.getItem(0).title.equals("First Tone"))
		{
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			Host.deliver();
		}
		for (int i = 0; i < 3; i++)
		{
			assertEquals(adapter.getItem(i).title, ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		String shown = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
		play(0);
		assertEquals(shown, service().getCurrentItem().title);
		// One tap on the repeat indicator here gives one-track repeat, shown by the repeat-one
		// icon.
		tap(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		// The menu items set the modes directly; the sequence ends on SHUFFLE and ONE_TRACK, the
		// pair the restart must keep.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);

		// The app restarts: a new screen and a new service, which gets the screen's list.
		controller.pause().stop().destroy();
		// openFromLauncher is called by hand, so Host is started again and a new launcher and
		// screen are built.
		openFromLauncher();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void stopShareAndGoToCurrentTrackFromTheOptionsMenu()
	{
		play(1);
		// Stopping brings back the play button; the share text still names the last track.
		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.deliver();
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Second Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

		// After stop there is no current track, so going to it only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** The host's part: the bundled track's file descriptor is known to the tag reader by its offset. */
	private void giveTags(String asset) throws Exception
	{
		// The transform names every file descriptor by its offset. The key built here from the
		// asset's start offset therefore matches what the retriever sees when it opens the same
		// asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = screen.getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		// No album is given, so the dialog hides the album line.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	@Test
	public void contextMenuTrackInfoShareAndSetAsSound() throws Exception
	{
		giveTags("audio319208_2.wav");
		// Row 1 is Second Tone; its info dialog fills from the item and from the tags given above.
		screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_track_info));
		Dialog info = awaitDialog(AlertDialog.class);
		assertEquals("Second Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A bundled track in C", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_share));
		assertEquals(screen.getString(R.string.listening_to, "Third Tone"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Ringtone: the write-settings screen first, then storage; the system grants both and
		// SetRingtoneService gets the track.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes the write-settings check fail, so the ringtone item first asks in a
		// dialog and then opens the settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_ringtone));
		((AlertDialog) awaitDialog(AlertDialog.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// With the mode now allowed and the settings result returned, the screen moves on to ask
		// for the storage permission.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		int request = shadowOf(screen).getLastRequestedPermission().requestCode;
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code is read back from the request, so the result reaches the screen's
		// handler as the system's would.
		screen.onRequestPermissionsResult(request, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = shadowOf(screen.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// The extra keys are SetRingtoneService's prefix plus the extra name.
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals("First Tone", ((AudioItem) set.getParcelableExtra("com.cyvinia.nissasabyan.SetRingtoneService.AUDIO_ITEM")).title);

		// Granted now, the alarm sound goes straight to the service.
		screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_alarm_sound));
		// Both grants still stand, so no dialog or request comes before the service starts.
		assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(screen.getApplication()).getNextStartedService().getIntExtra("com.cyvinia.nissasabyan.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void recreationKeepsTheTrackInfoDialogAndNowPlayingLine() throws Exception
	{
		play(2);
		screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
		awaitDialog(AlertDialog.class);

		// recreate builds a new screen instance, so screen must be read again from the controller.
		controller.recreate();
		screen = controller.get();
		Host.deliver();
		// Robolectric keeps shown dialogs out of the saved state, so dialog 2 is shown again here as
		// Activity.restoreManagedDialogs does on a device, from what the new screen restored.
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Row 2, Third Tone, was played before the recreation, so both the dialog and the
		// now-playing line show it.
		assertEquals("Third Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Third Tone", text(screen, R.id.track_title));
	}
}
