/*
 * Applies player service broadcasts to the episode screen: playback state, seek position, track
 * changes and errors. State changes are applied only after a check that the service is on this
 * screen's track. Positions are matched by file and also stored in the audio cache. The
 * now-playing text action is received but changes nothing.
 */
package com.welreren.jan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes player broadcasts to the activity.
 */
public class EpisodeAudioServiceReceiver extends BroadcastReceiver 
{
	final Podcast16569_Episode  activity;

	public EpisodeAudioServiceReceiver(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String intentAction = intent.getAction();
		if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(intentAction)) {
			String stateText = intent.getStringExtra("com.example.audioplayer.extra.STATE");
			// A missing player type reads as 0, so such a broadcast always takes the stopped
			// branch below.
			int playerType = intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
			// A missing current item or a null playlist also leads to the stopped look.
			AudioItem currentItem = intent.getParcelableExtra("com.example.audioplayer.extra.CURRENT_ITEM");
			// A state change is applied only for player type 2, when the playlist's current index
			// is the shown track and the service's item is that same item. Any other state change
			// puts the screen in its stopped look: progress 0, play button, timer stopped.
			if (playerType == 2 &&
					activity.playlist != null &&
					currentItem != null &&
					activity.playlist.getCurrentIndex() == activity.trackIndex &&
					currentItem.isSameItem(activity.playlist.getCurrentItem())) {
				// The state extra must be the name of a PlaybackState constant, or valueOf throws.
				Podcast16569_Episode.applyPlaybackState(activity, PlaybackState.valueOf(stateText));
				// Only the Playing state refreshes the goto menu item; the name is parsed a second
				// time here and gives the same constant.
				if (PlaybackState.valueOf(stateText) == PlaybackState.Playing) {
					activity.updateGotoMenuItem();
				}
			}
			else {
				activity.resetProgressBar();
				Podcast16569_Episode.showPlayButton(activity);
				activity.stopProgressTimer();
			}
		} 
		else if ("com.example.audioplayer.broadcast.POSITION_CHANGED"
				.equals(intentAction)) {
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FILE");
			// Positions for other files are ignored. The position is stored as cache progress, so
			// a later play resumes from it.
			if (activity.isCurrentFile(uri)) {
				// The position is in milliseconds, as formatTime expects, so 83500 shows as 1:23.
				int position = intent.getIntExtra(
						"com.example.audioplayer.extra.SEEK_POSITION", 0);
				// Without a seek bar the time text is left alone too, but the position is still
				// stored in the cache below.
				if (activity.getSeekBar() != null) {
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(FormatUtils
							.formatTime(position));
				}
				if (activity.audioCache != null) {
					activity.audioCache.setProgress(uri, position);
				}
			}
		} 
		else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
			// Now-playing text changes are not shown on this screen
		} 
		else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(intentAction)) {
			int newTrackIndex = intent.getIntExtra(
					"com.example.audioplayer.extra.TRACK_INDEX", -1);
			// Reloads only when the index differs from the shown track; a missing extra gives -1.
			if (newTrackIndex != activity.trackIndex) {
				// changeTrack receives the new index as given, including -1 when the extra is
				// missing.
				Podcast16569_Episode.changeTrack(activity, newTrackIndex);
			}
		} 
		else if ("com.example.audioplayer.broadcast.ERROR".equals(intentAction)) {
			// Errors are shown only while the service is bound.
			if (activity.audioService != null) {
				Podcast16569_Episode.showCacheStatus(activity, CacheStatus.ERROR);
			}
		}
	}
}
