/*
 * Pauses playback on the episode screen when the pause button is pressed.
 */
package com.welreren.jan.app;

import android.view.View;

class PauseClickListener implements View.OnClickListener
{
	final Podcast16569_Episode activity;

	PauseClickListener(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.pausePlayback();
	}
}
