/*
 * Shows the app's preference screen and makes the saved default play mode available to other code
 * through a static helper. While the activity is resumed, it listens for preference changes. On
 * each change it replaces a list preference's summary with the label of the chosen entry, so the
 * screen shows a readable description rather than the raw stored value.
 */
package com.welreren.jan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	/**
	 * Reads DEFAULT_PLAY_MODE from the default SharedPreferences and turns the stored name back
	 * into a PlayMode with valueOf. STREAM is returned when no value is stored.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (prefs != null)
		{
			String mode = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			playMode = PlayMode.valueOf(mode);
		}
		
		return playMode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			ActionBarHelper.setHomeOptions(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}
		
		// Kept so onResume can set its summary before any change event has fired.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Set here because the change listener only fires on later edits, not for the value
		// already stored.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so no change callbacks arrive while the
		// activity is paused.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		Preference preference = findPreference(key);
		
		// Instead of displaying the current value, show a description of what
		// the current value actually means
		if (preference instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference)preference;
			preference.setSummary(listPref.getEntry());
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		LifecycleLogger.onActivityStop(this);
	}
}
