package com.welreren.jan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache status and re-sends them under the AudioCache actions.
 * Events for a uri that is not in the cache are dropped. service.cache is used without a null
 * check, so it relies on being registered only between onCreate and the unregister in onDestroy.
 */
class FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
				service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(uri, path);
			}
		}
		if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
				// The flag and the status are both set before DOWNLOADED is broadcast.
				service.cache.setDownloaded(uri, true);
				service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, path, autoPlay);
			}
		}
		else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				// A cancellation only updates the status. No AudioCache broadcast is sent.
				service.cache.setStatus(uri, CacheStatus.CANCELLED);				
			}
		}
		else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				service.cache.setStatus(uri, CacheStatus.ERROR);
				String error = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				// ERROR carries the uri in FROM_URI and the downloader's message, if any, in ERROR_MESSAGE.
				service.broadcastErrorMessage(uri, error);
			}
		}
	}
}
