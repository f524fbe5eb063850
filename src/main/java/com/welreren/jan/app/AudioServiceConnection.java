/*
 * Bound to AudioService, it stores the service on the Podcast16569_Episode screen and then lets
 * the screen apply its track and seek bar.
 */
package com.welreren.jan.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the episode screen its player, hands a player without a playlist the screen's one, and
 * brings the screen in line with the player's state.
 */
class AudioServiceConnection implements ServiceConnection
{
	final Podcast16569_Episode activity;

	AudioServiceConnection(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		activity.audioService = (AudioService)((PlaybackBinder)binder).getService();
		activity.serviceBound = true;
		// A playlist already held by the service is kept, so reopening the screen does not
		// interrupt it.
		if (activity.audioService.getPlaylist() == null)
		{
			activity.audioService.setPlaylist(activity.playlist);
		}
		// Both calls run after audioService is set above, because they act on the bound player.
		Podcast16569_Episode.changeTrack(activity, activity.trackIndex);
		activity.setupSeekBar();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// serviceBound false tells the screen not to use the player until it is bound again.
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
