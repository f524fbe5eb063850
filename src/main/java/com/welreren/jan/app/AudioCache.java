/*
 * Cache entries are keyed by the audio uri string. Each entry holds a file name, a downloaded
 * flag, a CacheStatus and a stored play position, and status changes are reported to a single
 * listener.
 */
package com.welreren.jan.app;

/**
 * Download and playback state of each audio uri, and where its file is kept.
 */
public interface AudioCache
{
	CacheItem getItem(String uri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String uri, int position);

	void setStateAndProgress(String uri, int position, CacheStatus status);

	void setStatus(String uri, CacheStatus status);

	void setTargetPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	boolean contains(String uri);

	/**
	 * In AudioCacheMap this answers from the downloaded flag alone, whatever the status.
	 */
	boolean isCached(String uri);

	int getProgress(String uri);

	CacheStatus getStatus(String uri);

	String getFilePath(String uri);

	String getName(String uri);

	/**
	 * Only builds a name; callers store it with setTargetPath before getFilePath can use it.
	 */
	String makeFileName(String uri);
}
