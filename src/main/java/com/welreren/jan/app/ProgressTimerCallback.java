/*
 * Flips the current-time view between visible and invisible, then reposts itself after 500 ms on
 * the timer's handler, so it blinks until removed. ProgressTimer's constructor must set timer
 * first.
 */
package com.welreren.jan.app;

import android.view.View;

/**
 * Blinks the current time while playback is paused.
 */
class ProgressTimerCallback implements Runnable
{
	final Podcast16569_Episode activity;
	ProgressTimer timer;

	ProgressTimerCallback(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if (activity.currentTimeText != null)
		{
			activity.currentTimeText.setVisibility(
					activity.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
		timer.handler.postDelayed(this, timer.intervalMs);
	}
}
