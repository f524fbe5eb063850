/*
 * Hands each status change to the receiver's service, which broadcasts it with its uri; the
 * listener keeps no state of its own.
 */
package com.welreren.jan.app;

/**
 * Sends the status changes of a loaded map out as STATUS_CHANGE.
 */
class LoaderCacheListener implements CacheListener
{
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status)
	{
		receiver.service.broadcastStatusChange(uri, status);
	}
}
