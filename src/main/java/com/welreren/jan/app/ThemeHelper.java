/*
 * Resolves the colour by name at run time through Resources.getIdentifier in the app's own
 * package, so no compile-time R constant is involved.
 */
package com.welreren.jan.app;

import android.content.Context;

/**
 * Maps a theme name to the colour resource of its action bar, named actionbar_&lt;theme&gt;.
 */
public class ThemeHelper
{
	/**
	 * Returns 0 for a theme that has no colour resource.
	 */
	public int getThemeResource(Context context, String name)
	{
		return context.getResources().getIdentifier("actionbar_" + name, "color", context.getPackageName());
	}
}
