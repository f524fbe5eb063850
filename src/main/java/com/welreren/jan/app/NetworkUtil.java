/*
 * Answers two environment checks: whether a connected network exists, and whether external storage
 * is mounted.
 */
package com.welreren.jan.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class NetworkUtil
{
	/**
	 * Set by PodcastApplication when the process starts.
	 */
	static Context context;

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable()
	{
		// context must be set before the first call; a null active network means no connection and
		// gives false.
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
