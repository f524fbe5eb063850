/*
 * Restores the screen's normal cache status line after a deletion notice.
 */
package com.welreren.jan.app;

/**
 * Replaces the screen's deleted message with the status that the cache holds.
 */
class DeletedMessageRunnable implements Runnable
{
	final EpisodeAudioCacheServiceReceiver receiver;

	DeletedMessageRunnable(EpisodeAudioCacheServiceReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void run()
	{
		// The uri is read when this runs, not when it was created, so it shows the track that is
		// current at that moment.
		receiver.activity.updateCacheStatus(receiver.activity.getCurrentUri());
	}
}
