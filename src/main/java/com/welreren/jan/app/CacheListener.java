/*
 * AudioCacheMap.setStatus calls it only when an entry's status actually changes, passing the uri
 * and new status.
 */
package com.welreren.jan.app;

public interface CacheListener
{
	void onStatusChanged(String uri, CacheStatus status);
}
