/*
 * Routes the play button to the episode screen's static play method.
 */
package com.welreren.jan.app;

import android.view.View;

/**
 * Plays the shown episode in the screen's play mode.
 */
class PlayClickListener implements View.OnClickListener
{
	final Podcast16569_Episode activity;

	PlayClickListener(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		// playMode is read at each click, so a change to it applies from the next press.
		Podcast16569_Episode.playWithMode(activity, activity.playMode);
	}
}
