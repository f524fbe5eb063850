/*
 * Reads the app's version name from the package manager and puts it in the about message, so the
 * dialog shows the installed version.
 */
package com.welreren.jan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the about box: the app's name and version, with an OK button.
 */
public class DialogFactory
{
	public static Dialog createDialog(Activity activity)
	{
		// If the package lookup throws, the exception is dropped and the message is formatted with
		// this empty version.
		String version = "";
		try
		{
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.about_version, version))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
