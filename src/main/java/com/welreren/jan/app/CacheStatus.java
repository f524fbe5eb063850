/*
 * The statuses a cache entry can have, each tied to the string resource shown for it on screen.
 */
package com.welreren.jan.app;

import android.content.Context;

public enum CacheStatus
{
	/**
	 * Saved data refers to these constants by name, through Parcel and Java serialization, so
	 * renaming or removing one breaks loading of older data.
	 */
	NONE(R.string.status_none),
	READY(R.string.status_ready),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	CANCELLED(R.string.status_cancelled),
	ERROR(R.string.status_error),
	PLAYING(R.string.status_playing),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped),
	STREAMING(R.string.status_streaming);

	private final int textId;

	CacheStatus(int textId)
	{
		this.textId = textId;
	}

	public String getDisplayText(Context context)
	{
		// The text is looked up on each call, so it follows the context's current locale.
		return context.getString(textId);
	}
}
