/*
 * Returns the service instance given at construction on every getService call, and holds nothing
 * else.
 */
package com.welreren.jan.app;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class PlaybackBinder extends Binder
{
	private final Service service;

	PlaybackBinder(Service service)
	{
		this.service = service;
	}

	Service getService()
	{
		return service;
	}
}
