/*
 * Holds the handler, interval and running flag that its callback reposts with; the constructor
 * links the callback back to this timer.
 */
package com.welreren.jan.app;

import android.os.Handler;

/**
 * Runs its callback every intervalMs while running; the episode screen starts and stops it.
 */
class ProgressTimer
{
	boolean running;
	final Handler handler = new Handler();
	final ProgressTimerCallback callback;
	final long intervalMs = 500;

	ProgressTimer(ProgressTimerCallback callback)
	{
		this.callback = callback;
		callback.timer = this;
	}
}
