/*
 * Holds the cache in memory as a HashMap from uri to CacheItem. Reads of an unknown uri get a
 * throwaway empty item and never add an entry; writes create the entry on demand. The map crosses
 * process and intent boundaries as a Parcelable with a flat field layout. It also exposes items so
 * AudioCacheLoader and AudioCacheSaver can serialize the HashMap itself.
 */
package com.welreren.jan.app;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from uri to entry. Setting anything on an unknown uri adds its entry. Files
 * are kept in the app's folder on external storage.
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Package-private so the loader and saver reach the raw HashMap directly; keys are uris and
	 * are unique.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Every setter goes through here, so calling any setter on an unknown uri adds a default entry
	 * (status NONE, empty path, not downloaded, progress 0).
	 */
	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri)
	{
		// The empty item is new on each call and is not stored, so reads never add entries, and
		// changes made to the returned object are lost.
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory()
	{
		// Built fresh on each call from the external storage root, so a different root is picked
		// up the next time this runs.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welreren.jan.app/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int position)
	{
		entry(uri).progress = position;
	}

	@Override
	public void setStateAndProgress(String uri, int position, CacheStatus status)
	{
		// Progress is stored before the status, so a listener told of the new status already reads
		// the new position.
		setProgress(uri, position);
		setStatus(uri, status);
	}

	/**
	 * The listener hears of a status only when it differs from the stored one.
	 */
	@Override
	public void setStatus(String uri, CacheStatus status)
	{
		CacheItem item = entry(uri);
		if (item.status != status)
		{
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public void setTargetPath(String uri, String path)
	{
		entry(uri).targetPath = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded)
	{
		entry(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri)
	{
		return getItem(uri).downloaded;
	}

	@Override
	public int getProgress(String uri)
	{
		return getItem(uri).progress;
	}

	@Override
	public CacheStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri)
	{
		// For an unknown uri the target path is "", so this returns the cache directory itself
		// rather than a file.
		return new File(getCacheDirectory(), getItem(uri).targetPath).getPath();
	}

	@Override
	public String getName(String uri)
	{
		return getItem(uri).targetPath;
	}

	/**
	 * Example: two uris both ending in "ep1.mp3" get different hex prefixes from their different
	 * hash codes, so their files don't overwrite each other.
	 */
	@Override
	public String makeFileName(String uri)
	{
		// The uri's hash keeps apart the files of uris that end in the same name.
		return Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The layout is a count, then per entry: uri, path, downloaded as 0 or 1, status name,
		// progress. createFromParcel reads these in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.targetPath);
			out.writeInt(item.downloaded ? 1 : 0);
			// The status goes out by name and comes back through valueOf, so renaming an enum
			// constant breaks unparcelling of older data.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			// The rebuilt map has no listener; the receiver must set its own.
			AudioCacheMap cache = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = cache.entry(in.readString());
				item.targetPath = in.readString();
				item.downloaded = in.readInt() != 0;
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
