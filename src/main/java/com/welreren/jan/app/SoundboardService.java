/*
 * Specialises AudioService for short soundboard clips. It binds with a PlaybackBinder, supplies
 * its own action strings and notification ids, and leaves the notification and playback hooks
 * empty. onStartCommand sends each action to the matching playback call, and starting a clip while
 * one is playing first seeks back to zero. Audio focus is requested only when it is not already
 * held.
 */
package com.welreren.jan.app;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return new PlaybackBinder(this);
	}
	
	// Unused notification methods
	@Override
	protected final void updateNotificationTitle(String title)
	{
	}
	
	@Override
	protected final void updateNotificationProgress(String title, long progress)
	{
	}
	
	@Override
	final int getNotificationId()
	{
		return 1;
	}
	
	@Override
	final int getAlternateNotificationId()
	{
		return 2;
	}
	
	// Actions
	@Override
	public final String getPlayAction()
	{
		return "com.examplepublisher.jan.app.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "com.examplepublisher.jan.app.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.examplepublisher.jan.app.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction()
	{
		return "com.examplepublisher.jan.app.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction()
	{
		return "com.examplepublisher.jan.app.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onPlaybackStart()
	{
	}
	
	@Override
	protected final void onPlaybackEnd()
	{
	}
	
	@Override
	protected final void onPlaybackResume()
	{
	}
	
	@Override
	protected final void onPlaybackPause()
	{
	}
	
	@Override
	final void gainAudioFocus()
	{
		// Request audio focus if it isn't already held
		if (focusState != FocusState.Focused && audioFocusHelper != null)
		{
			// focusState changes only when the request is granted, so a refused request is tried
			// again on the next call.
			if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
			{
				focusState = FocusState.Focused;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent caller, int flags, int startid)
	{
		if (caller != null)
		{
			String action = caller.getAction();
			
			if (getPlayAction().equals(action))
			{
				startPlayback(caller);
			}
			else if (getPauseAction().equals(action))
			{
				pause(true);
			}
			else if (getSkipAction().equals(action))
			{
				skip();
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getRewindAction().equals(action))
			{
				rewind();
			}
			else if ("com.examplepublisher.jan.app.soundboard.action.URL".equals(action))
			{
				playUrl(caller);
			}
			else if ("com.examplepublisher.jan.app.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.examplepublisher.jan.app.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(caller);
			}
		}
		
		// The service should not be restarted if it's killed
		return START_NOT_STICKY;
	}
	
	@Override
	final void startPlayback(Intent caller)
	{
		// Restart from the beginning if a sound is already playing
		if (playbackState == PlaybackState.Playing && player != null && player
				.supports(PlayerFeature.SEEK_TO))
		{
			player.seekTo(0);
		}
		
		super.startPlayback(caller);
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Runs when the MediaPlayer has finished preparing. The state becomes Playing, a
		// notification shows the track title with a playing label, and only after that does the
		// player start.
		setPlaybackState(PlaybackState.Playing);

		// Indicate that the resource is playing
		showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startMediaPlayer();
	}
}
