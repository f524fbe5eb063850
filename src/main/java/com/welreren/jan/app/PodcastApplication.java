/*
 * Gives NetworkUtil its static context at process start, before any activity or service exists.
 */
package com.welreren.jan.app;

import android.app.Application;

/**
 * Hands NetworkUtil the application context that its checks read.
 */
public class PodcastApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkUtil.context = this;
	}
}
