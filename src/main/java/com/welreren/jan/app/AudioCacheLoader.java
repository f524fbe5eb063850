package com.welreren.jan.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the map that AudioCacheSaver wrote to the private file FILENAME and answers LOADED with it
 * in AUDIO_CACHE, or ERROR (a missing file among them).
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
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(filename)));
			try
			{
				AudioCacheMap cache = new AudioCacheMap();
				cache.items.putAll((Map<String, CacheItem>)in.readObject());
				result.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", cache);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			result.setAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
