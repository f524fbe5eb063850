/*
 * Works with ProgressRunnable through the seek bar's message queue: touching removes its pending
 * posts, letting go posts it again.
 */
package com.welreren.jan.app;

import android.widget.SeekBar;

/**
 * Shows the time under the user's finger, and seeks the player when the user lets go, if it is on
 * the shown episode. The progress updates pause while the user holds the thumb.
 */
class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{
	final Podcast16569_Episode activity;

	SeekBarChangeListener(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser)
			activity.setTimeCurrent(FormatUtils.formatTime(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Without this, the runnable would keep resetting the bar to the player position while the
		// user drags.
		seekBar.removeCallbacks(activity.progressRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		AudioService service = activity.audioService;
		if (service != null && activity.playlist != null && activity.playlist.matches(service.getPlaylist())
				&& service.getCurrentTrackIndex() == activity.trackIndex)
		{
			service.seekTo(seekBar.getProgress());
		}
		// Posted whether or not the seek happened; the runnable checks playback itself and stops
		// reposting if nothing matching plays.
		seekBar.post(activity.progressRunnable);
	}
}
