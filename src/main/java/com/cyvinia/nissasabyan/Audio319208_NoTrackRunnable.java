/*
 * When run, removes the activity's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.cyvinia.nissasabyan;

import android.widget.Toast;

final class Audio319208_NoTrackRunnable
	implements Runnable
{
	final Audio319208 activity;

	Audio319208_NoTrackRunnable(Audio319208 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
