package com.welreren.jan.app;

import android.content.Context;
import android.content.Intent;

/**
 * ActionBarSherlock's share provider under the short names the episode screen calls.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider
{
	public ShareActionProvider(Context context)
	{
		super(context);
	}

	public void a(String shareHistoryFile)
	{
		setShareHistoryFileName(shareHistoryFile);
	}

	public void a(Intent shareIntent)
	{
		setShareIntent(shareIntent);
	}
}
