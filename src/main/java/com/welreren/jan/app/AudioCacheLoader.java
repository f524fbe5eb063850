/*
 * A background IntentService loads the persisted cache when a FILENAME intent arrives. It
 * deserializes the saved HashMap into a fresh AudioCacheMap, resets transient statuses, and
 * broadcasts the result. The reply always carries FILENAME back, so a receiver can match the reply
 * to its request.
 */
package com.welreren.jan.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.EnumSet;
import java.util.Map;

/**
 * Reads the map that AudioCacheSaver wrote to the private file FILENAME and answers LOADED with it
 * in AUDIO_CACHE (an empty one for a missing file), or ERROR. Nothing runs after a restart, so an
 * entry saved queued, downloading or playing comes back downloaded when its file was complete, else
 * ready.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		Intent result = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
		try
		{
			// openFileInput throws FileNotFoundException when the file has never been saved. The
			// first catch below handles that, so a first run yields an empty cache rather than
			// ERROR.
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(filename)));
			try
			{
				AudioCacheMap cache = new AudioCacheMap();
				// The file holds the HashMap that AudioCacheSaver writes with writeObject, not the
				// AudioCacheMap wrapper, so the listener is never restored.
				cache.items.putAll((Map<String, CacheItem>)in.readObject());
				for (CacheItem item : cache.items.values())
				{
					if (EnumSet.of(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.PLAYING, CacheStatus.STREAMING,
							CacheStatus.PAUSED).contains(item.status))
						item.status = item.downloaded ? CacheStatus.DOWNLOADED : CacheStatus.READY;
				}
				result.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", cache);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			result.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", new AudioCacheMap());
		}
		catch (IOException | ClassNotFoundException e)
		{
			// Swapping the action turns the reply into ERROR, and no AUDIO_CACHE extra is
			// attached.
			result.setAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
		}
		// The DEFAULT category lets receivers whose intent filters declare that category match the
		// broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
