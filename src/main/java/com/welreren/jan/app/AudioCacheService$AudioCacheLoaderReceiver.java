package com.welreren.jan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. A result for any file other than loadingFile is ignored, so a
 * stale load cannot replace the current map.
 */
class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.loadedFile = filename;
				// The map delivered with the result replaces the service's cache. The listener is
				// attached to this replacement below.
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingFile))
					service.pendingFile = "";
				service.cache.setListener(new LoaderCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
