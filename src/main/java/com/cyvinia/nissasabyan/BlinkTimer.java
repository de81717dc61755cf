package com.cyvinia.nissasabyan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). Starting a running
 * timer changes nothing.
 */
public class BlinkTimer
{
	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
