/*
 * A background IntentService persists the cache given as a Parcelable extra. It serializes the
 * map's HashMap with Java object serialization, then broadcasts SAVED or ERROR with the same
 * FILENAME, in the format AudioCacheLoader reads back.
 */
package com.welreren.jan.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
		Intent result = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
		try
		{
			// MODE_PRIVATE replaces any earlier contents of the file rather than appending.
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try
			{
				// Only the HashMap is written; CacheItem is Serializable, which lets the loader
				// cast the result back to Map<String, CacheItem>.
				out.writeObject(cache.items);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Same reply intent with its action swapped, so FILENAME still goes out on failure.
			result.setAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
