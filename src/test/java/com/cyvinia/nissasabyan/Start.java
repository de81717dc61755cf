/*
 * Launches MainActivity, optionally opens one screen from its list and taps one of that screen's
 * rows. It then prints the title, the visible rows and the now-playing text, and saves the window
 * as a PNG. The screen and row come from the screen and play system properties, and Host.deliver()
 * is called after each step that may start work.
 */
package com.cyvinia.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would: the launcher, then the screen named by -Dscreen (optionally
 * tapping row -Dplay), printing what it shows and writing target/<name>.png.
 * Not a test of its own; run it with
 * mvn -B test -Dtest=Start -Dscreen=Audio319208 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		Host.start();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity shown = launcher;
		String screen = System.getProperty("screen", "");
		// The position of the screen's class name in MainActivity.SCREENS is used as its list row,
		// so the two must be in the same order; an empty or unknown name gives -1 and leaves only
		// the launcher.
		int index = java.util.Arrays.asList(MainActivity.SCREENS).indexOf("com.cyvinia.nissasabyan." + screen);
		if (index >= 0)
		{
			ListView list = launcher.getListView();
			// The click makes the launcher start an activity, whose intent is taken from the
			// shadow and used to build and set up that screen.
			list.performItemClick(list.getChildAt(index), index, index);
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			Host.deliver();
			String play = System.getProperty("play");
			if (play != null)
			{
				RecyclerView rows = shown.findViewById(R.id.recycler);
				// play is an adapter position; its view holder must already be laid out, or this
				// throws.
				rows.findViewHolderForAdapterPosition(Integer.parseInt(play)).itemView.performClick();
				Host.deliver();
				// Advances the main looper's clock by two seconds so delayed posts after the tap
				// run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				Host.deliver();
			}
		}
		System.out.println("Title: " + shown.getTitle());
		View rows = index >= 0 ? shown.findViewById(R.id.recycler) : launcher.getListView();
		// Only attached child views are printed, so rows out of sight are not listed.
		for (int i = 0; i < ((android.view.ViewGroup) rows).getChildCount(); i++)
		{
			View row = ((android.view.ViewGroup) rows).getChildAt(i);
			// On the launcher each row is itself a TextView; on a screen the title is the row's
			// row_title view.
			TextView title = (TextView) (index >= 0 ? row.findViewById(R.id.row_title) : row);
			System.out.println("Row " + i + ": " + title.getText());
		}
		TextView nowPlaying = shown.findViewById(R.id.track_title);
		if (nowPlaying != null)
		{
			System.out.println("Now playing: " + nowPlaying.getText());
		}
		View decor = shown.getWindow().getDecorView();
		// The qualifiers give a 360×640 dp screen at xhdpi, two pixels per dp; NATIVE graphics
		// mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// e.g. target/Audio319208.png, or target/launcher.png when no screen was opened; the
		// target directory must exist.
		File png = new File("target", (index >= 0 ? screen : "launcher") + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality argument is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
