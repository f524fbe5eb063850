/*
 * Reports the result of a file deletion for one cache entry back to AudioCacheService.
 */
package com.welreren.jan.app;

/**
 * A deleted file leaves its entry not downloaded and READY, and goes out as DELETED; a file that
 * could not be deleted goes out as ERROR.
 */
class DeleteCallback
{
	final AudioCacheService service;
	final String uri;
	final String path;

	DeleteCallback(AudioCacheService service, String uri, String path)
	{
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleteFinished(boolean deleted)
	{
		if (deleted)
		{
			// The downloaded flag is cleared before the status changes, so a listener told of
			// READY already sees the entry as not cached.
			service.setDownloaded(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		}
		else
		{
			// The failure message embeds the path through the string resource's format argument;
			// the entry itself is left unchanged.
			service.broadcastErrorMessage(uri, service.getString(R.string.error_unable_to_delete_file, path));
		}
	}
}
