/*
 * Static helpers give every screen the same action bar and app-wide menu. Two string arrays act as
 * one table, section classes and section titles, matched by index. A screen finds its index by
 * class name, shows that section's title, styles the bar, and lets handleMenuItem handle Home and
 * About before its own items.
 */
package com.welreren.jan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's sections are the activity class names in R.array.section_classes, with their titles
 * at the same index in R.array.section_titles. The home item opens the first section.
 */
public class ActionBarHelper
{
	/**
	 * Scans the class names in array order and compares them by exact string equality, so the
	 * first match wins. It returns -1 when no entry matches; getSectionTitle turns that -1 into an
	 * empty title.
	 */
	public static int getSectionIndex(Context context, String className)
	{
		String[] classes = context.getResources().getStringArray(R.array.section_classes);
		for (int index = 0; index < classes.length; index++)
		{
			if (classes[index].equals(className))
				return index;
		}
		return -1;
	}

	/**
	 * Returns an empty string for an index outside the sections.
	 */
	public static String getSectionTitle(Context context, int index)
	{
		String[] titles = context.getResources().getStringArray(R.array.section_titles);
		// The bounds check covers -1 from getSectionIndex and any index past the end of the titles
		// array, which can be shorter than the classes array.
		return index >= 0 && index < titles.length ? titles[index] : "";
	}

	/**
	 * A colour resource of 0 leaves the theme's background.
	 */
	public static void applyActionBarStyle(ActionBar actionBar, boolean showTitle, int colorResource)
	{
		// The colour is read through the bar's themed context, so the resource resolves against
		// the bar's theme.
		if (colorResource != 0)
		{
			int color = actionBar.getThemedContext().getResources().getColor(colorResource);
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
		}
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public static void setActionBarTitle(ActionBar actionBar, String title)
	{
		actionBar.setTitle(title);
	}

	public static void setHomeOptions(ActionBar actionBar, boolean showHome, boolean homeAsUp)
	{
		actionBar.setDisplayShowHomeEnabled(showHome);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Unlike setActionBarTitle, this turns title display back on, undoing applyActionBarStyle(...,
	 * false, ...).
	 */
	public static void setTitle(ActionBar actionBar, String title)
	{
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	public static void inflateMenuExtras(MenuInflater inflater, Menu menu, boolean showAbout)
	{
		// With showAbout false nothing is inflated, so no About item exists and handleMenuItem
		// never sees R.id.about.
		if (showAbout)
		{
			inflater.inflate(R.menu.menu_extras, menu);
		}
	}

	/**
	 * Returns false for an item that is not one of the app-wide entries.
	 */
	@SuppressWarnings("deprecation")
	public static boolean handleMenuItem(Activity activity, MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// An explicit intent is built from the first section's class name, read at click time,
			// so Home always leads to whatever class is listed first.
			Intent intent = new Intent();
			intent.setClassName(activity, activity.getResources().getStringArray(R.array.section_classes)[0]);
			// CLEAR_TOP closes the activities above an existing instance of that section instead
			// of stacking a new one on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		case R.id.about:
			// Opens the activity's own managed dialog with id 0, so each activity that shows the
			// About item must build that dialog.
			activity.showDialog(0);
			return true;
		default:
			return false;
		}
	}
}
