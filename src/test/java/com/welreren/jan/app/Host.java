/*
 * Each test creates one Host. Its constructor resets shared static state and builds the bound
 * services, which must exist before any screen binds. After each action, run drains started
 * intents until nothing is left, deliver hands them over without waiting for workers, and until
 * polls deliver for work on other threads. Services live in a map by class name; a finished
 * IntentService is destroyed and removed, so its next intent gets a new instance.
 */
package com.welreren.jan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves undone: it hands each started intent to a
 * real instance of its service (an IntentService's in turn, on its own worker), registers the
 * bound services' binders for bindService, mounts external storage, brings the network up, and
 * runs the main looper.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Counts start ids across all services, so each onStartCommand call gets a distinct id.
	 */
	private int startId;
	/**
	 * Robolectric records each bindService as a started intent too: these, and an intent both
	 * started and bound, are handed on once.
	 */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<Intent.FilterComparison>();
	/**
	 * The intent handed over last; if it comes back from the queue it is skipped, so one intent is
	 * never delivered twice.
	 */
	private Intent last;

	Host()
	{
		// Clears the static current playlist so none is carried over from an earlier test.
		Podcast16569_PlaylistManager.setCurrentPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(true);
		bound(AudioCacheService.class, null, "com.example.audioplayer.AudioCache.action.START");
		bound(AudioService.class, "com.example.audioplayer.audio.action.START");
		// The PLAY bind intent is taken out of bindOnly so a started PLAY intent still reaches the
		// service, while the other bind intents stay filtered.
		bindOnly.remove(bind(AudioService.class, "com.example.audioplayer.audio.action.PLAY"));
		bound(SoundboardService.class, (String)null);
		idle();
	}

	/**
	 * Robolectric matches a bind by the intent's action and component, so each action that the app
	 * binds with is registered.
	 */
	private void bound(Class<? extends Service> type, String... actions)
	{
		// Creating through Robolectric runs onCreate before any binder is taken from the instance.
		services.put(type.getName(), Robolectric.buildService(type).create().get());
		for (String action : actions)
			bind(type, action);
	}

	private Intent.FilterComparison bind(Class<? extends Service> type, String action)
	{
		Intent intent = new Intent(action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				services.get(type.getName()).onBind(intent));
		Intent.FilterComparison filter = new Intent.FilterComparison(intent);
		bindOnly.add(filter);
		return filter;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T)services.get(type.getName());
	}

	void network(boolean up)
	{
		ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands the started intents to their services without waiting for the workers.
	 */
	boolean deliver() throws Exception
	{
		boolean delivered = false;
		Intent intent;
		idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent == last || bindOnly.contains(new Intent.FilterComparison(intent)))
				continue;
			last = intent;
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			// A self-stopped IntentService is replaced before the next intent, as Android starts a
			// fresh instance for it.
			if (service instanceof IntentService && shadowOf(service).isStoppedBySelf())
				destroy(name);
			service = services.get(name);
			if (service == null)
			{
				service = Robolectric.buildService((Class<? extends Service>)Class.forName(name)).create().get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService && shadowOf(service).isStoppedBySelf())
				destroy(name);
			delivered = true;
			// Idling after each delivery lets the service's main-thread posts run before the next
			// intent.
			idle();
		}
		return delivered;
	}

	/**
	 * Delivers until no service is started any more, waiting for each worker and ending the
	 * IntentServices that have finished, as Android does.
	 */
	void run() throws Exception
	{
		boolean busy = true;
		while (busy)
		{
			busy = deliver();
			for (String name : services.keySet().toArray(new String[0]))
			{
				Service service = services.get(name);
				if (service instanceof IntentService)
				{
					// Drains the IntentService's own worker looper, read by reflection, which
					// idling the main looper does not reach, so its queued intents are handled
					// here.
					shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
					destroy(name);
					// Setting busy forces another pass, so the loop ends only after a pass that
					// delivers nothing and finds no IntentService left.
					busy = true;
				}
			}
			idle();
		}
	}

	private void destroy(String name)
	{
		services.remove(name).onDestroy();
	}

	/**
	 * Runs the host until the condition holds, for work on other threads; fails after 10 s.
	 */
	void until(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			deliver();
			// The 10 ms sleep gives real threads, such as the HTTP server's, time to progress
			// between checks.
			Thread.sleep(10);
		}
	}
}
