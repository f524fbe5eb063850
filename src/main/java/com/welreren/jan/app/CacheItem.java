/*
 * A mutable record for one cache entry, serialized by AudioCacheSaver and read back by
 * AudioCacheLoader.
 */
package com.welreren.jan.app;

import java.io.Serializable;

/**
 * One uri's entry in the cache. progress is the stored play position; targetPath the file name in
 * the cache directory.
 */
public class CacheItem implements Serializable
{
	/**
	 * A fixed id keeps saved cache files readable after rebuilds, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	String targetPath = "";
	boolean downloaded;
	CacheStatus status = CacheStatus.NONE;
	int progress;

	static CacheItem empty()
	{
		// A new object each time, so callers may change it without affecting any other entry.
		return new CacheItem();
	}
}
