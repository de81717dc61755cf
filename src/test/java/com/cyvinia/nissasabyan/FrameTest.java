/*
 * Checks the launcher list and its navigation, the playlist adapter's row binding and callbacks,
 * BlinkTimer's ticking, the minutes:seconds format of TimeFormatter, and the toolbar colours from
 * the app theme. Each test builds its own activity or object and advances the main looper only as
 * far as its assertions need.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTest
{
	@Test
	public void launcherListsTheScreensAndOpensTheOneTapped()
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		// The launcher lists 3 screens. Tapping position 1 must start the class whose title is at
		// that position.
		assertEquals(3, list.getCount());
		assertEquals(launcher.getString(R.string.Audio319228_activity_title), list.getItemAtPosition(1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("com.cyvinia.nissasabyan.Audio319228", shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// The screens' parent, which their Up opens, is the launcher.
		assertEquals(MainActivity.class.getName(), launcher.getResources().getStringArray(R.array.activity_000_classes)[0]);
	}

	@Test
	public void adapterBindsTitlesMarksTheCurrentRowAndReportsTapsAndLongPresses()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistBuilder("p", "P").addTracks(new String[] { "a.mp3", "b.mp3" },
				new String[] { "First", "Second" }, null, new String[] { "asset", "asset" }).build();
		// Row 1 is made current and paused, so only its state icon is expected to show, with the
		// pause drawable.
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		final List<String> calls = new ArrayList<String>();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new AudioListAdapter(activity, position -> calls.add("click " + position),
				(ContextMenu menu, int position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio319241));
		activity.setContentView(recycler);
		// Idling lets the RecyclerView lay out its rows before getChildAt reads them.
		shadowOf(Looper.getMainLooper()).idle();

		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("First", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.row_state).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.row_state).getVisibility());
		assertEquals(R.drawable.ic_pause, shadowOf(((android.widget.ImageView) second.findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());

		second.performClick();
		second.performLongClick();
		// A tap and a long press on the second row each report position 1, in that order.
		assertEquals("[click 1, menu 1]", calls.toString());
		assertEquals("Second", ((AudioListAdapter) recycler.getAdapter()).getItem(1).title);
	}

	@Test
	public void blinkTimerTicksOnceAPeriodHoweverOftenStartedAndStopsOnStop()
	{
		final int[] ticks = new int[1];
		BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
		timer.start();
		// Starting twice must not double the ticks: 1000 ms gives 2 ticks, and after stop a
		// further 1000 ms adds none.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);
	}

	@Test
	public void timesAreMinutesAndTwoDigitSeconds()
	{
		// 999 ms gives "0:00", so partial seconds are dropped, not rounded. 65000 gives a padded
		// "1:05", and 3660000 gives "61:00", with no hours field.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("61:00", TimeFormatter.format(3660000));
	}

	@Test
	public void toolbarThemeGivesDistinctActiveAndInactiveControlColours()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.AppTheme);
		// A non-zero id shows that AppTheme defines toolbar_theme. The dimmed toolbar colour must
		// then differ from the plain one, so inactive controls can be told apart from active ones.
		int style = ThemeAttributes.getThemeResId(activity, R.attr.toolbar_theme);
		assertNotEquals(0, style);
		Resources.Theme theme = ThemeAttributes.resolveTheme(activity, style);
		assertNotEquals(ThemeAttributes.getToolbarTextColor(theme), ThemeAttributes.getDimmedColor(theme, ThemeAttributes.getToolbarTextColor(theme)));
	}
}
