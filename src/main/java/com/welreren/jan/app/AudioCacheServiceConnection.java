/*
 * Bound to AudioCacheService, it copies the service into the Podcast16569_Episode fields and
 * triggers the one-time load of the saved cache.
 */
package com.welreren.jan.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the episode screen its cache. The screen's saved cache file is requested once for each
 * screen, so the downloads of an earlier run are known again.
 */
class AudioCacheServiceConnection implements ServiceConnection
{
	final Podcast16569_Episode activity;

	AudioCacheServiceConnection(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The binder is a PlaybackBinder, and here its service is cast to AudioCacheService, so
		// this connection must only be used to bind that service.
		activity.audioCache = (AudioCacheService)((PlaybackBinder)binder).getService();
		activity.cacheServiceBound = true;
		// cacheLoaded is not cleared on disconnect, so a rebind of the same screen does not ask
		// for the file again.
		if (!activity.cacheLoaded)
		{
			activity.audioCache.requestFile("Podcast16569_cache.dat");
			activity.cacheLoaded = true;
		}
		// The status and menu could not reflect the cache before it was bound, so both are
		// refreshed now.
		activity.updateCacheStatus(activity.getCurrentUri());
		activity.updateCacheMenuItems();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		activity.audioCache = null;
		activity.cacheServiceBound = false;
	}
}
