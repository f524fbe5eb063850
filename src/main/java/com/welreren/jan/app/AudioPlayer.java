/*
 * Wraps the platform player and tracks a prepared flag, so callers can ask for position and
 * duration or seek only once media is loaded.
 */
package com.welreren.jan.app;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows whether it holds prepared media, which seeking needs.
 */
class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener
{
	private boolean prepared;
	private OnPreparedListener preparedListener;

	boolean isPrepared()
	{
		return prepared;
	}

	/**
	 * Every feature is treated as available once media is prepared, and none before.
	 */
	boolean supports(PlayerFeature feature)
	{
		return prepared;
	}

	/**
	 * The wrapper installs itself as the real listener, so it can set prepared before the caller's
	 * listener runs.
	 */
	@Override
	public void setOnPreparedListener(OnPreparedListener listener)
	{
		preparedListener = listener;
		super.setOnPreparedListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		prepared = true;
		if (preparedListener != null)
			preparedListener.onPrepared(player);
	}

	@Override
	public void reset()
	{
		// Cleared before the platform reset, so isPrepared is false from the moment the media is
		// dropped.
		prepared = false;
		super.reset();
	}
}
