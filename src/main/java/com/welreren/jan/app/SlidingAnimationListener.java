/*
 * Keeps a reference to its SlidingPanel, but each of the three animation callbacks has an empty
 * body, so attaching it changes no behaviour.
 */
package com.welreren.jan.app;

import android.view.animation.Animation;

/**
 * The panel's animation listener. The panel attaches it to no animation yet, so it does nothing.
 */
class SlidingAnimationListener implements Animation.AnimationListener
{
	final SlidingPanel panel;

	SlidingAnimationListener(SlidingPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
