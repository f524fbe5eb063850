/*
 * Requests permanent music focus on behalf of AudioService and records focus loss in the service's
 * focusState field.
 */
package com.welreren.jan.app;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for audio focus for the service and marks it lost when another player takes it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;

	AudioFocusHelper(AudioService service)
	{
		this.service = service;
	}

	@SuppressWarnings("deprecation")
	boolean requestFocus(int streamType)
	{
		AudioManager audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
		// Only a granted request counts as success; AudioService.gainAudioFocus then marks itself
		// Focused.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Every change other than a full gain, transient losses included, sets NoFocus, so the
		// next prepare asks for focus again; playback itself is left running.
		if (focusChange != AudioManager.AUDIOFOCUS_GAIN)
			service.focusState = FocusState.NoFocus;
	}
}
