package com.cyvinia.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part Android plays around the app under Robolectric: media the player can open, the app's
 * services created once and handed the intents started for them, and AudioService's binder for
 * the screens that bind it.
 */
public final class Host
{
	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static int startId;

	/**
	 * Call before the first screen starts: every data source plays as a 3-minute track.
	 */
	public static void start()
	{
		services.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Application app = RuntimeEnvironment.getApplication();
		ComponentName audio = new ComponentName(app, "com.cyvinia.nissasabyan.AudioService");
		Service service = service(audio.getClassName());
		shadowOf(app).setComponentNameAndServiceForBindService(audio,
				service.onBind(new Intent("com.cyvinia.nissasabyan.audio.action.START").setComponent(audio)));
	}

	/**
	 * Runs the main looper and hands each started service intent to its service, until none is left.
	 */
	public static void deliver()
	{
		Application app = RuntimeEnvironment.getApplication();
		for (;;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			// An IntentService works on its own looper, as on a device: it finishes before the main looper runs.
			for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers())
			{
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
				{
					shadowOf(looper).idle();
				}
			}
		}
	}

	/**
	 * Sends the app's requests for the radio stand-in (localhost:8319, as the track arrays name it)
	 * to the test's server; returns the selector to put back.
	 */
	public static ProxySelector routeRadio(HttpServer server)
	{
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector()
		{
			public List<Proxy> select(URI uri)
			{
				return Collections.singletonList(uri.getPort() == 8319 ? proxy : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		return previous;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(String className)
	{
		Service service = services.get(className);
		if (service == null)
		{
			try
			{
				service = Robolectric.buildService((Class<T>) Class.forName(className).asSubclass(Service.class)).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return (T) service;
	}
}
