/*
 * Reposts itself each second only while the service plays the same playlist and track that the
 * screen shows, so the loop ends by itself once playback pauses, stops or moves elsewhere.
 */
package com.welreren.jan.app;

/**
 * Moves the seek bar and the current time with the player each second while it plays the shown
 * episode.
 */
class ProgressRunnable implements Runnable
{
	final Podcast16569_Episode activity;

	ProgressRunnable(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		AudioService service = activity.audioService;
		if (service != null && service.isPlaying() && activity.playlist != null
				&& activity.playlist.matches(service.getPlaylist())
				&& service.getCurrentTrackIndex() == activity.trackIndex && activity.getSeekBar() != null)
		{
			int position = service.getCurrentPosition();
			activity.seekBar.setProgress(position);
			activity.setTimeCurrent(FormatUtils.formatTime(position));
			// Removing before posting keeps one pending copy, even when the seek bar's listener
			// has also posted it.
			activity.seekBar.removeCallbacks(this);
			activity.seekBar.postDelayed(this, 1000);
		}
	}
}
