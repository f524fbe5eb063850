/*
 * Each public method names one step and hands it to log. log writes the activity's simple class
 * name and that step at debug level under the Lifecycle tag, such as Podcast16569 onCreate.
 */
package com.welreren.jan.app;

import android.app.Activity;
import android.util.Log;

/**
 * Writes one log line for each lifecycle step of an activity.
 */
public class LifecycleLogger
{
	private static final String TAG = "Lifecycle";

	private static void log(Activity activity, String step)
	{
		Log.d(TAG, activity.getClass().getSimpleName() + " " + step);
	}

	public static void logCreate(Activity activity)
	{
		log(activity, "onCreate");
	}

	public static void logStart(Activity activity)
	{
		log(activity, "onStart");
	}

	public static void logResume(Activity activity)
	{
		log(activity, "onResume");
	}

	public static void logPause(Activity activity)
	{
		log(activity, "onPause");
	}

	public static void logStop(Activity activity)
	{
		log(activity, "onStop");
	}

	public static void logDestroy(Activity activity)
	{
		log(activity, "onDestroy");
	}

	public static void logBackPressed(Activity activity)
	{
		log(activity, "onBackPressed");
	}

	/**
	 * Writes the same line as logStop, so the two calls give identical output.
	 */
	public static void onActivityStop(Activity activity)
	{
		logStop(activity);
	}
}
