package com.welreren.jan.app;

/**
 * Replaces the screen's deleted message with the status that the cache holds.
 */
class DeletedMessageRunnable implements Runnable
{
	final Podcast16569_Episode$AudioCacheServiceReceiver receiver;

	DeletedMessageRunnable(Podcast16569_Episode$AudioCacheServiceReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void run()
	{
		receiver.activity.updateCacheStatus(receiver.activity.getCurrentUri());
	}
}
