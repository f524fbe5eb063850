/*
 * Passes each URI and new status unchanged to AudioCacheService.broadcastStatusChange, the only
 * thing this listener does.
 */
package com.welreren.jan.app;

/**
 * Sends the status changes of the service's map out as STATUS_CHANGE.
 */
class ServiceCacheListener implements CacheListener
{
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status)
	{
		service.broadcastStatusChange(uri, status);
	}
}
